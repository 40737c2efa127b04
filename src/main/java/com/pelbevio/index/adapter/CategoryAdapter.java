/*
 * Lists categories from a JSONArray, each row with an icon resource id and a name, and highlights
 * the selected row in whitesmoke while the others are white. The selection is kept in
 * selectedPosition and mirrored in selectedType. selectPosition changes both and redraws, and
 * onBindViewHolder rewrites them whenever it binds the selected row. A tap on a row's icon first
 * reports the position to the ItemClickListener, then moves the selection.
 */
package com.pelbevio.index.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.widget.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private ItemClickListener itemClickListener;
    private JSONArray types;
    /**
     * Defaults to 0, so the first row is highlighted until selectPosition runs.
     */
    private int selectedPosition;
    /**
     * Null until the selected row is bound or setSelectedType is called.
     */
    private JSONObject selectedType;

    public CategoryAdapter(JSONArray mData, ItemClickListener itemClickListener) {
        this.types = mData;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Redraws every row, although the highlight follows selectedPosition, not this value.
     */
    public void setSelectedType(JSONObject mSelectedArticleType) {
        selectedType = mSelectedArticleType;
        notifyDataSetChanged();
    }

    /**
     * Order matters: record the position, store its type and redraw, then call notifyItemChanged() with the same
     * position.
     */
    public void selectPosition(int mSelectedPosition) {
        this.selectedPosition = mSelectedPosition;
        setSelectedType(getType(selectedPosition));
        notifyItemChanged(mSelectedPosition);
    }

    /**
     * Returns null past the end; an element that is not a JSONObject throws ClassCastException.
     */
    public JSONObject getType(int position) {
        return (JSONObject) this.types.opt(position);
    }

    @Override
    public CategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_type_item, parent, false);
        CategoryViewHolder vh = new CategoryViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // position is always below types.length() here because getItemCount returns that length,
        // so the modulo leaves it unchanged.
        JSONObject object = (JSONObject) types.opt(position % types.length());
        // img is read as a drawable resource id.
        holder.iconView.setImageResource(object.optInt("img"));
        holder.titleView.setText(object.optString("name"));
        if (selectedPosition == position) {
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.whitesmoke));
            selectedType = getType(position);
            selectedPosition = position;
        } else {
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.white));
        }

    }

    @Override
    public int getItemCount() {
        return this.types.length();
    }

    public void setTypes(JSONArray data) {
        this.types = data;
        notifyDataSetChanged();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView iconView;
        public TextView titleView;

        public CategoryViewHolder(View v) {
            super(v);
            iconView = (CircleImageView) v.findViewById(R.id.id_image);
            titleView = (TextView) v.findViewById(R.id.id_text_title);
            // Only the icon takes taps, not the rest of the row.
            iconView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener runs before selectPosition, so while it runs the adapter still holds
            // the previous selection.
            itemClickListener.onItemClick2(v, getAdapterPosition());
            selectPosition(getAdapterPosition());
        }

    }
}
