/*
 * Shows a JSONArray of profile entries in a RecyclerView, one kindergarten_profile_item row per
 * element. setData swaps the array and refreshes every row. onCreateViewHolder inflates a row
 * whose holder forwards clicks to the ItemClickListener, and onBindViewHolder fills in the name,
 * the summary and the "bigImg" picture loaded with Glide.
 */
package com.pelbevio.index.kindergarten;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class KindergartenProfileAdapter extends RecyclerView.Adapter {
    private BaseActivity activity;
    /**
     * Starts as an empty array, so getItemCount returns 0 before setData. It must not be null,
     * since getItemCount calls length() on it.
     */
    private JSONArray data;
    private ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final KindergartenProfileViewHolder viewHolder = (KindergartenProfileViewHolder) holder;
        bindProfile(viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        KindergartenProfileViewHolder viewHolder = inflateViewHolder(viewGroup, i);
        return viewHolder;
    }

    class KindergartenProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageTitle;
        TextView title;
        TextView description;

        public KindergartenProfileViewHolder(View itemView) {
            super(itemView);
            imageTitle = (ImageView) itemView.findViewById(R.id.id_image_title);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks go to the listener passed to the constructor, with the clicked view and getAdapterPosition().
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    public KindergartenProfileAdapter(BaseActivity activity, ItemClickListener itemClickListener) {
        this.activity = activity;
        this.data = new JSONArray();
        this.itemClickListener = itemClickListener;
    }

    /**
     * Keeps the given array reference rather than copying it, and notifyDataSetChanged rebinds all
     * rows. Changes made later to the same array appear only after another refresh.
     */
    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public KindergartenProfileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.kindergarten_profile_item, parent, false);
        KindergartenProfileViewHolder viewHolder = new KindergartenProfileViewHolder(itemView);
        return viewHolder;
    }

    /**
     * optJSONObject returns null for an index past the end or for an element that is not a
     * JSONObject, and bindProfile treats that as nothing to show.
     */
    public JSONObject getProfile(int position) {
        return data.optJSONObject(position);
    }

    public void bindProfile(final KindergartenProfileViewHolder holder, int position) {
        final JSONObject kindergartenProfile = getProfile(position);

        // Each field is set only when its key is present, so for a missing key a recycled row
        // keeps the text or image from its previous binding.
        if(kindergartenProfile != null) {
            if(kindergartenProfile.has("name")) {
                holder.title.setText(kindergartenProfile.optString("name"));
            }

            if (kindergartenProfile.has("summary")) {
                holder.description.setText(kindergartenProfile.optString("summary"));
            }

            // load Image
            if(kindergartenProfile.has("bigImg")) {
                String imageUrl = kindergartenProfile.optString("bigImg");
                // Glide shows fade_logo while the URL loads, then cross-fades to the loaded image.
                Glide.with(activity).load(imageUrl)
                        .placeholder(R.drawable.fade_logo)
                        .crossFade()
                        .into(holder.imageTitle);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }
}
