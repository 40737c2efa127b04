/*
 * Shows a mixed list of circle rows in which each item's integer "type" picks both its layout and
 * its behaviour. getItemViewType reads that field. createCircleViewHolder inflates a layout for
 * it, and the CircleViewHolder constructor, given the same type, finds only the views that layout
 * has and attaches listeners. bindCircleViewHolder reads the type again to decide which fields to
 * fill. Types 0, 2 and 4 load a cover image through Glide, type 5 shows fixed notice text and an
 * icon, type 1 shows a count, and type 3 has no data to bind.
 */
package com.pelbevio.circle;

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
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widget.BadgeView;

import org.json.JSONArray;
import org.json.JSONObject;

//加载圈子列表的适配器
public class CircleAdapter extends RecyclerView.Adapter{
    private JSONArray data;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;

    public CircleAdapter(Context context, JSONArray datas, ItemClickListener itemClickListener){
        data = datas;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
         this.itemClickListener = itemClickListener;
    }
    /**
     * Replaces the array reference and redraws every row; the new array's "type" values decide the
     * layouts from then on.
     */
    public void setData(JSONArray mDatas){
        data = mDatas;
        notifyDataSetChanged();
    }
    public Object getItem(int position){
        return data.opt(position);
    }
    @Override
    public int getItemCount(){
        return data.length();
    }
    @Override
    public int getItemViewType(int position){
        JSONObject circle = (JSONObject) data.opt(position);
        return circle.optInt("type");
    }

    // the view type is the "type" field of each item
    public CircleViewHolder createCircleViewHolder(ViewGroup parent, int viewType){
        View view = null;
        switch (viewType){
            // Types 0 and 4 share one layout and 2 and 5 share another; the holder constructor
            // sets them up differently.
            case 0:
            case 4:
                view = inflater.inflate(R.layout.circle_item, parent, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.my_cricle_tag, parent, false);
                break;
            case 2:
            case 5:
                view = inflater.inflate(R.layout.my_circle_item, parent, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.join_cricle_tag, parent, false);
                break;
        }
        CircleViewHolder circleViewHolder = new CircleViewHolder(view, viewType);

        return circleViewHolder;
    }
    /**
     * Only types 2 and 5 create a BadgeView in the holder, so this is called only for those rows.
     */
    void updateBadge(CircleViewHolder holder, int badgeCount){
        holder.badge.setBadgeCount(badgeCount);
    }

    public void bindCircleViewHolder(CircleViewHolder holder, int position){
        JSONObject circle = (JSONObject) getItem(position);
        String titleImgUrl;
        int viewType = getItemViewType(position);
        switch(viewType){
            case 0:
                holder.titleText.setText(circle.optString("name"));
                holder.descriptionText.setText(circle.optString("description"));
                titleImgUrl = circle.optString("image");
                Glide.with(context)
                        .load(titleImgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.pelbevio_video)
                        .crossFade()
                        .into(holder.coverImage);
                break;
            case 1:
                // For example a count of 7 shows as "(7)".
                String circleCountText = "(" + circle.optString("count") + ")";
                holder.circlesCountText.setText(circleCountText);
                break;
            case 2:
                holder.titleText.setText(circle.optString("name"));
                holder.descriptionText.setText(circle.optString("description"));
                updateBadge(holder, circle.optInt("badgeCount"));
                titleImgUrl = circle.optString("image");

                // Glide shows the placeholder until the image loads and crops the image to fill
                // the cover view.
                Glide.with(context)
                        .load(titleImgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.pelbevio_video)
                        .crossFade()
                        .into(holder.coverImage);
                break;
            case 3:
                break;
            case 5:
                // Notice rows ignore the item's name, description and image and use fixed
                // resources; only the badge count comes from the data.
                holder.titleText.setText(R.string.circle_notice);
                holder.descriptionText.setText(R.string.my_notice);
                holder.coverImage.setImageResource(R.drawable.notice_view_icon);
                updateBadge(holder, circle.optInt("badgeCount"));
                break;
            case 4:
                holder.titleText.setText(circle.optString("name"));
                holder.descriptionText.setText(circle.optString("description"));
                titleImgUrl = circle.optString("image");
                Glide.with(context)
                        .load(titleImgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.pelbevio_video)
                        .crossFade()
                        .into(holder.coverImage);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCircleViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCircleViewHolder((CircleViewHolder) holder, position);
    }

    /**
     * Which fields are set depends on the view type given to the constructor; fields for other
     * types stay null, so the bind switch must only touch views that the matching constructor case
     * looked up.
     */
    class CircleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        ImageView coverImage;
        TextView titleText;
        TextView descriptionText;
        BadgeView badge;
        TextView circlesCountText;
        TextView joinCircleHint;
        TextView joinButton;
        public CircleViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType){
                case 0:
                    findBannerViews();
                    joinButton = (TextView) itemView.findViewById(R.id.fa_join_circle);
                    // The join button in this layout is hidden but still takes up its space.
                    joinButton.setVisibility(View.INVISIBLE);
                    itemView.setOnClickListener(this);
                    break;
                case 1:
                    circlesCountText = (TextView) itemView.findViewById(R.id.circlesCount);
                    break;
                case 2:
                    findBannerViews();
                    itemView.setOnClickListener(this);
                    // Type 2 rows alone take long presses as well as taps.
                    itemView.setOnLongClickListener(this);
                    initBadge(coverImage);
                    break;
                case 3:
                    joinCircleHint = (TextView) itemView.findViewById(R.id.joinCircleHint);
                    IconFontUtil.applyIconFont(context, itemView.findViewById(R.id.fa_joinCircle), "iconfont_pelbevio.ttf");
                    // Only the hint text is clickable, not the whole row.
                    joinCircleHint.setOnClickListener(this);
                    break;
                case 5:
                    findBannerViews();
                    initBadge(coverImage);
                    itemView.setOnClickListener(this);
                    break;
                case 4:
                    findBannerViews();
                    joinButton = (TextView) itemView.findViewById(R.id.fa_join_circle);
                    IconFontUtil.applyIconFont(context, joinButton, "iconfont_pelbevio.ttf");
                    // Only the join button is clickable; the row itself gets no click listener.
                    joinButton.setOnClickListener(this);
                    break;
            }
        }

        private void initBadge(View target) {
            badge = new BadgeView(context);
            // The badge is configured before being attached to the cover image.
            badge.setHideOnNull(true);
            badge.setTargetView(target);
        }

        private void findBannerViews() {
            coverImage = (ImageView)itemView.findViewById(R.id.circle_banner_image);
            titleText = (TextView) itemView.findViewById(R.id.title);
            descriptionText = (TextView)itemView.findViewById(R.id.description);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick2(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            itemClickListener.onItemLongClick(view, getAdapterPosition());
            // Returning true marks the long press as handled.
            return true;
        }
    }
}
