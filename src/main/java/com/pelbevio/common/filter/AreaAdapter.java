/*
 * Adapts a JSONArray of area objects to a list, with one row per element showing its name and
 * count fields and a background that marks the selection. Selection is tracked by name. A row
 * click reads the position stored on the view, records that element's name, refreshes the list and
 * then notifies the ItemClickListener. getView paints every row whose name equals the stored name
 * with the selected drawable, and every other row with the normal one. setData keeps the stored
 * name, so an element in the new array with the same name stays highlighted.
 */
package com.pelbevio.common.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbevio.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaAdapter extends BaseAdapter {

    private final String className = this.getClass().getSimpleName();
    private Context context;
    private JSONArray data;
    /**
     * Set by clicks and by both select methods, but row highlighting compares selectedName rather
     * than this index.
     */
    private int selectedPosition = -1;
    /**
     * The initial empty value matches rows without a name field, because optString returns an
     * empty string for a missing key.
     */
    private String selectedName = "";

    private int normalBackgroundRes;
    private Drawable selectedBackground;

    public AreaAdapter(Context context, JSONArray data, int sId, int nId) {
        this.context = context;
        this.data = data;
        // The selected drawable is loaded once and that same instance is set on each selected row;
        // the normal background is resolved anew for every row.
        selectedBackground = this.context.getResources().getDrawable(sId);
        normalBackgroundRes = nId;
        createClickListener();
    }

    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    private View.OnClickListener itemClickListener;

    private void createClickListener() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getView sets this tag on each bind, so it matches the row currently shown even
                // after recycling.
                selectedPosition = (int) view.getTag(R.id.tag_first);
                selectPosition(selectedPosition);
                // The listener runs after the refresh is requested, so the new selection is
                // already stored when it is called.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, selectedPosition);
                }

            }
        };
    }

    /**
     * Stores the selection without refreshing the list. Unlike selectPosition, it keeps the index
     * even when the index is out of range or the element is not an object.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        if (data != null && pos < data.length()) {
            JSONObject jsonItem = data.optJSONObject(pos);
            if (jsonItem != null) {
                selectedName = jsonItem.optString("name");
            }
        }
    }

    /**
     * Does nothing when data is null or the index is past the end. If the element is not a JSON
     * object, the index is stored but neither the name nor the list is updated.
     */
    public void selectPosition(int pos) {
        if (data != null && pos < data.length()) {
            selectedPosition = pos;
            JSONObject jsonItem = data.optJSONObject(pos);
            if (jsonItem != null) {
                selectedName = jsonItem.optString("name");
                notifyDataSetChanged();
            }
        }
    }


    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int i) {
        return data.opt(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViweHolder;
        if (convertView == null) {

            mViweHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.area_item, parent, false);
            mViweHolder.nameView = (TextView) convertView.findViewById(R.id.id_text_area);
            mViweHolder.countView = (TextView) convertView.findViewById(R.id.id_text_count);
            // The holder is kept under tag_second, leaving tag_first free for the row position
            // that the click listener reads.
            convertView.setTag(R.id.tag_second, mViweHolder);

        } else {
            mViweHolder = (ViewHolder) convertView.getTag(R.id.tag_second);
        }

        // Set on every bind, not only on inflate, because a recycled view may now show a different
        // position.
        convertView.setTag(R.id.tag_first, position);

        String mString = "";

        if (data != null && position < data.length()) {

            // Try to get valid json items
            JSONObject jsonItem = data.optJSONObject(position);
            // When the element is not an object, a recycled row keeps the texts from its previous
            // binding.
            if (jsonItem != null) {
                mString = jsonItem.optString("name");
                mViweHolder.nameView.setText(mString);

                String count = jsonItem.optString("count");
                // Empty text, or the literal text null that optString can give for a JSON null, is
                // shown as 0.
                if (TextUtils.isEmpty(count) || count.equalsIgnoreCase("null")) {
                    mViweHolder.countView.setText("0");
                } else {
                    mViweHolder.countView.setText(count);
                }

            }

        }

        if (selectedName != null && selectedName.equals(mString)) {
            // setBackground exists from API 16 onward; older releases use setBackgroundDrawable
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                convertView.setBackground(selectedBackground);
            } else {
                convertView.setBackgroundDrawable(selectedBackground);
            }
        } else {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                convertView.setBackground(ContextCompat.getDrawable(context, normalBackgroundRes));
            } else {
                convertView.setBackgroundDrawable(ContextCompat.getDrawable(context, normalBackgroundRes));
            }

        }
        // A single listener instance is shared by all rows; it tells rows apart only by their tag.
        convertView.setOnClickListener(itemClickListener);

        return convertView;
    }


    class ViewHolder {
        TextView nameView;
        TextView countView;
    }

    private ItemClickListener onItemClickListener;

    public void setOnItemClickListener(ItemClickListener l) {
        onItemClickListener = l;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
