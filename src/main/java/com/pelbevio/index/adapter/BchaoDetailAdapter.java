/*
 * Shows a list of JSON objects as text rows, one per object, using each object's name field. A tap
 * on the name text is passed with the row position to the ItemClickListener, and the list starts
 * empty until setItems replaces it.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class BchaoDetailAdapter extends RecyclerView.Adapter<BchaoDetailAdapter.DetailViewHolder> {
    private Context context;
    private ItemClickListener itemClickListener;
    /**
     * Starts as an empty array, so getItemCount is 0 before any data arrives.
     */
    private JSONArray items;
    public BchaoDetailAdapter(Context context,ItemClickListener iItemClickListener){
        this.context=context;
        this.itemClickListener=iItemClickListener;
        this.items=new JSONArray();
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.bchao_detail_item, viewGroup, false);
        DetailViewHolder viewHolder=new DetailViewHolder(v);
        return  viewHolder;
    }

    @Override
    public void onBindViewHolder(DetailViewHolder detailViewHolder, int position) {
        // An element that is not a JSONObject gives null here.
        JSONObject jsonObject = this.items.optJSONObject(position);
        detailViewHolder.nameView.setText(jsonObject.optString("name"));
    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    /**
     * Keeps the passed array itself, not a copy, and redraws every row.
     */
    public void setItems(JSONArray stringArrayList){
        items=stringArrayList;
        notifyDataSetChanged();
    }
    /**
     * Returns the live array. Changes made through it reach the RecyclerView only after a notify
     * call.
     */
    public JSONArray getItems(){
        return this.items;
    }

    class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        public DetailViewHolder(View v) {
            super(v);
            this.nameView=(TextView)v.findViewById(R.id.bchao_detail_id);
            // Only the name text takes taps, not the whole row.
            this.nameView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick2(view, getAdapterPosition());
        }
    }
}
