/*
 * Splits the expressions named in the expression_name string array into pages of 20, each shown by
 * an ExpressionFragment. The constructor pairs the i-th name with the drawable named expression_i
 * and marks it type 1. getItem cuts one page out of that list and appends a type 0 clear entry, so
 * a page holds up to 21 items.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelbevio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private JSONArray expressions = new JSONArray();
    private int pageCount;


    public ExpressionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        String[] periodName = context.getResources().getStringArray(R.array.expression_name);
        // Rounds up so a partial page is kept. With 45 names there are 3 pages, and the last one
        // holds names 41 to 45.
        pageCount = (periodName.length + 19) / 20;
        for (int i = 1; i <= periodName.length; i++) {
            JSONObject item = new JSONObject();
            String name = "expression_" + i;
            // The drawable is resolved by name at runtime, and a name with no matching drawable
            // gives id 0.
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            try {
                item.putOpt("name", periodName[i - 1]);
                item.putOpt("id", resId);
                item.putOpt("type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            expressions.put(item);
        }
    }

    @Override
    public Fragment getItem(int position) {
        JSONArray jsonArray = new JSONArray();
        // For page 2 of 45 expressions this copies indices 40 to 44, and the clear entry then
        // brings the page to six items.
        for (int i = position * 20; i < Math.min(position * 20 + 20, expressions.length()); i++) {
            jsonArray.put(expressions.opt(i));
        }
        // Each page ends with a "clear" entry
        JSONObject clearExp = new JSONObject();
        try {
            clearExp.putOpt("type", 0);
            clearExp.putOpt("name", "clear");
            clearExp.putOpt("id", R.drawable.im_clear_expression);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(clearExp);
        ExpressionFragment expressionFragment = ExpressionFragment.newInstance(jsonArray);
        return expressionFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no titles.
        return null;
    }
}
