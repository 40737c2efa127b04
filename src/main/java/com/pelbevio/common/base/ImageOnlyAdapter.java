/*
 * Shows each JSON object of a JSONArray as a square image, loading its attachUrl with Glide and
 * falling back to a placeholder. It is built for an outer list row: the row's ViewHolder supplies
 * the context, which must be a BaseActivity. Its adapter position is reported together with the
 * tapped item to an OnDynamicItemClickListener. setData replaces the array and redraws everything.
 */
package com.pelbevio.common.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.index.dynamic.OnDynamicItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageOnlyAdapter extends RecyclerView.Adapter<ImageOnlyAdapter.ImageViewHolder> {

    /**
     * The enclosing row's holder; its adapter position, not this adapter's, goes to the click
     * listener.
     */
    RecyclerView.ViewHolder holder;
    private BaseActivity activity;
    /**
     * Starts empty so getItemCount is 0 before setData.
     */
    private JSONArray data = new JSONArray();

    private final OnDynamicItemClickListener clickListener;
    private int imageSize;

    public ImageOnlyAdapter(final RecyclerView.ViewHolder vh, final OnDynamicItemClickListener clickListener, int imageSize) {
        this.holder = vh;
        this.clickListener = clickListener;
        this.activity = (BaseActivity) vh.itemView.getContext();
        this.imageSize = imageSize;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.image_only_item, parent, false);

        return new ImageViewHolder(itemView);
    }

    // Positions wrap around the data length
    private JSONObject getItem(int position) {
        // getItemCount equals data.length(), so bound positions are below the length and keep
        // their value, e.g. position 2 of 3 stays 2. A non-JSONObject entry fails the cast.
        return (JSONObject) data.opt(position % data.length());
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        JSONObject d = getItem(position);
        // Items without attachUrl show the placeholder image.
        if (d != null && d.has("attachUrl")) {
            String imageUrl = d.optString("attachUrl");
            Glide.with(activity).load(imageUrl).centerCrop().placeholder(R.drawable.fade_logo).crossFade().into(holder.imageView);
        } else {
            // Clearing cancels any Glide load still pending for this recycled view, so it can't
            // overwrite the placeholder.
            Glide.clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.fade_logo);
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    public void setData(JSONArray mData) {
        data = mData;
        notifyDataSetChanged();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;

        public ImageViewHolder(View v) {
            super(v);

            imageView = (ImageView) v.findViewById(R.id.id_image);

            // Each image is imageSize by imageSize pixels.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageView.setLayoutParams(params);

            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the outer row's position with the item at this holder's own position.
            ImageOnlyAdapter.this.clickListener.onItemClick(v, ImageOnlyAdapter.this.holder.getAdapterPosition(), getItem(getAdapterPosition()));
        }
    }
}
