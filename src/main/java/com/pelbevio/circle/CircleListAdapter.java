/*
 * Adapts a JSONArray of circle objects to circle_item rows and supports paged loading. setCircles
 * replaces the backing array, appendCircles adds entries to the end of the current one, and each
 * ends with a full refresh. Binding fills the name, description and banner image. Only the join
 * icon is clickable, and it reports the row's adapter position to the shared ItemClickListener.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子列表适配器
 */
public class CircleListAdapter extends RecyclerView.Adapter<CircleListAdapter.CircleListViewHolder> {

    private Context context;

    private JSONArray circles;

    private ItemClickListener itemClickListener;

    /**
     * 获取圈子列表的适配器
     *
     * @param context
     * @param circles
     * @param itemClickListener
     */
    public CircleListAdapter(Context context, JSONArray circles, ItemClickListener itemClickListener) {
        this.context = context;
        this.circles = circles;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Appends into the array held now, so after setCircles(x) the caller's x grows too. For
     * example, 10 held plus 5 passed gives 15 rows. A null mDatas throws NullPointerException at
     * length().
     */
    public void appendCircles(JSONArray mDatas) {
        for (int i = 0; i < mDatas.length(); i++) {
            // Each entry is copied as it is, including non-object values, which later bind
            // nothing.
            circles.put(mDatas.opt(i));
        }
        // Every row rebinds, although only the tail changed.
        notifyDataSetChanged();
    }

    /**
     * Keeps the passed array itself, and later appendCircles calls write into it.
     */
    public void setCircles(JSONArray mDatas) {
        this.circles = mDatas;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return circles.opt(position);
    }

    @Override
    public int getItemCount() {
        return circles.length();
    }

    @Override
    public CircleListViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.circle_item, parent, false);
        return new CircleListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CircleListViewHolder holder, int position) {
        JSONObject circle = circles.optJSONObject(position);//防止越界
        // An entry that is not an object is skipped, and the holder keeps its earlier content.
        if (circle != null) {
            holder.title.setText(circle.optString("name"));
            holder.description.setText(circle.optString("description"));
            Glide.with(context).load(circle.optString("image")).centerCrop().placeholder(R.drawable.fade_logo).crossFade().into(holder.circleBannerImage);
        }
    }

    class CircleListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView circleBannerImage;// 圈子banner照片
        TextView title;// 圈子名称
        TextView description;// 介绍
        TextView joinCircleIcon;//加圈图标

        public CircleListViewHolder(View itemView) {
            super(itemView);
            circleBannerImage = (ImageView) itemView.findViewById(R.id.circle_banner_image);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            joinCircleIcon = (TextView) itemView.findViewById(R.id.fa_join_circle);
            // Loads the custom icon font so the join icon's text renders as a glyph.
            IconFontUtil.setIconFont(context, joinCircleIcon, "iconfont_pelbevio.ttf");

            joinCircleIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION (-1) is passed on unchanged if the holder is being removed.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }

    }

}
