/*
 * Shows each JSON object in a JSONArray as one text row with its name field. A tap anywhere on a
 * row is passed to the ItemClickListener with the row's adapter position.
 */
package com.pelbevio.index.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.TextViewHolder> {

    private ItemClickListener itemClickListener;
    private JSONArray items;

    /**
     * mData must not be null, because getItemCount calls length() on it.
     */
    public TextAdapter(JSONArray mData, ItemClickListener itemClickListener) {
        this.items = mData;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns null past the end of the array.
     */
    public JSONObject getItem(int position) {
        return (JSONObject) this.items.opt(position);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_text_item, parent, false);
        TextViewHolder vh = new TextViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        // Every element must be a JSONObject; for any other element this is null.
        JSONObject object = (JSONObject) items.optJSONObject(position);
        holder.textView.setText(object.optString("name"));
    }

    /**
     * Keeps the passed array itself and redraws every row.
     */
    public void setItems(JSONArray data) {
        this.items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView textView;

        public TextViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.text);
            // The listener is set on the whole row view.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }

    }

}
