package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbevio.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feeds a ListView-style widget from a JSON array of group objects, showing each entry's name in a
 * single label. One position is marked as selected: its row gets a colorControlNormal background
 * with white text, while the other rows are white with black text. setSelectedPosition and
 * addItems both change the state and then ask the list to redraw.
 */
public class GroupAdapter extends BaseAdapter {
    private Context context;
    /**
     * Row to highlight; getView compares it with each row position.
     */
    private Integer selectedPosition;
    private JSONArray items;

    /**
     * Uses the caller's array directly as the backing data, so addItems also grows that array.
     */
    public GroupAdapter(Context context, JSONArray list, Integer pos) {
        this.selectedPosition = pos;
        this.context = context;
        this.items = list;
    }

    public GroupAdapter(Context context, Integer pos) {
        this.context = context;
        this.selectedPosition = pos;
        this.items = new JSONArray();
    }

    /**
     * Moves the highlight and redraws all rows. For example, moving from 0 to 2 repaints row 0
     * white and row 2 colorControlNormal.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void addItems(JSONArray data) {

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            this.items.put(obj);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable across data changes.
        return position;
    }

    static class GroupViewHolder {
        TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        GroupViewHolder holder;
        // Reuses a recycled row and takes its holder from the tag; a new row is inflated only when
        // none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_item_view, null);
            holder = new GroupViewHolder();
            convertView.setTag(holder);
            holder.label = (TextView) convertView.findViewById(R.id.groupItem);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Both branches set the background and the text color, so a recycled row never keeps the
        // previous row's highlight.
        if (selectedPosition == position) {
            holder.label.setBackgroundColor(ContextCompat.getColor(context, R.color.colorControlNormal));
            holder.label.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.label.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.label.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        // Each element must be a JSON object; a missing name key shows an empty label.
        holder.label.setText(items.optJSONObject(position).optString("name"));
        return convertView;
    }
}
