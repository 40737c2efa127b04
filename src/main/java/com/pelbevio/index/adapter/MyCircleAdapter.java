/*
 * Lists circles from a JSONArray as rows with a title, a description and a center-cropped banner
 * image loaded with Glide. setData swaps in the array and redraws, and onBindViewHolder reads
 * name, description and image for each position. Taps on a row call the ItemClickListener with the
 * adapter position, which getItem maps back to the circle object.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCircleAdapter extends RecyclerView.Adapter<MyCircleAdapter.MyCircleViewHolder>{
    private String tag = getClass().getSimpleName();
    private Context context;
    private ItemClickListener itemClickListener;
    private JSONArray items;

    public MyCircleAdapter(Context context, ItemClickListener mCircleItemClickListener) {
        this.context = context;
        this.itemClickListener =  mCircleItemClickListener;
        this.items = new JSONArray();
    }

    /**
     * Keeps the given array reference and redraws every row.
     */
    public void setData (JSONArray mDatas) {
        this.items = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public MyCircleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_circle_item, parent, false);

        return new MyCircleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyCircleViewHolder holder, int position) {
        JSONObject circle = items.optJSONObject(position);

        //圈子banner
        String title = circle.optString("name");
        holder.titleText.setText(title);
        holder.descriptionText.setText(circle.optString("description"));
        // The placeholder shows until the banner loads, and the loaded image is cropped to fill
        // the view.
        Glide.with(context).load(circle.optString("image")) .centerCrop()
                .placeholder(R.drawable.fade_logo).crossFade().into(holder.bannerImage);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public Object getItem(int position) {

        // Returns the raw element, or null when the position is out of range.
        return items.opt(position);
    }

    class MyCircleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleText;
        public TextView descriptionText;
        public ImageView bannerImage;

        public MyCircleViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title);
            descriptionText = (TextView) view.findViewById(R.id.description);
            bannerImage = (ImageView) view.findViewById(R.id.circle_banner_image);

            // The whole row is the click target.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position passed here indexes the same array that getItem reads.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }
    }
}
