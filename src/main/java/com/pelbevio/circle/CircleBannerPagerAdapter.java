/*
 * Splits a JSONArray of shop types into pages of four and gives each page to a new
 * CircleBannerFragment. The page count is fixed when the adapter is constructed.
 */
package com.pelbevio.circle;

import android.support.v4.app.Fragment;

import org.json.JSONArray;

public class CircleBannerPagerAdapter extends android.support.v4.app.FragmentPagerAdapter{
    private JSONArray data;
    private int pageCount;
    public CircleBannerPagerAdapter(android.support.v4.app.FragmentManager fm, JSONArray data) {
        super(fm);
        this.data = data;
        // Rounds up so a partial page is kept; for example 10 items give ceil(2.5) = 3 pages, and
        // a later change to the array's length does not change this count.
        pageCount = (int) Math.ceil(data.length() / 4.0);
    }

    @Override
    public Fragment getItem(int position) {
        JSONArray jsonArray = new JSONArray();
        // Page 2 of 10 items covers indices 8 to 11, and opt returns null for 10 and 11, so only
        // items 8 and 9 are copied.
        for (int j = position * 4; j < (position * 4 + 4); j++) {
            if (data.opt(j) != null) {
                jsonArray.put(data.opt(j));
            }
        }
       // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for
       // that position, so each page's slice is built then.
       return CircleBannerFragment.newInstance(jsonArray);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
