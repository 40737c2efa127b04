/*
 * Shows a short strip of circle members from a JSONArray; each row is a nickname plus an avatar
 * loaded with Glide, except the row at position 7, which becomes a "more" tile. For that slot the
 * avatar ImageView is removed and an icon-font TextView is inserted in its place. getItemViewType
 * gives position 7 its own view type, so the altered holder is kept apart from ordinary member
 * rows. Taps on a row's layout go to the ItemClickListener with the adapter position.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleLessMemberAdapter extends RecyclerView.Adapter<CircleLessMemberAdapter.CircleLessMemberViewHolder>{
    private String tag = getClass().getSimpleName();
    private Context context;
    private ItemClickListener itemClickListener;
    private JSONArray items;

    public CircleLessMemberAdapter(Context context, ItemClickListener mCircleLessMemberItemClickListener) {
        this.context = context;
        this.itemClickListener =  mCircleLessMemberItemClickListener;
        this.items = new JSONArray();
    }

    /**
     * Returns the live array held by the adapter, the same reference that was passed to setData.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setData (JSONArray mDatas) {
        this.items = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public CircleLessMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_less_member_item, parent, false);
        return new CircleLessMemberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CircleLessMemberViewHolder holder, int position) {
        // Position 7 still reads its JSON element, but only ordinary rows use the nickName and
        // headImg fields.
        JSONObject user = items.optJSONObject(position);
        String nickName = user.optString("nickName");
        if(position == 7){  //更多
            holder.titleText.setText("更多");
            holder.memberLayout.setGravity(Gravity.CENTER);
            // A holder already turned into the more tile has its ImageView detached; returning
            // here keeps a second more TextView from being added when it is bound again.
            if (holder.circleImage.getParent() == null) {
                return;
            }
            holder.memberLayout.removeView(holder.circleImage);

            //添加布局
            TextView more = new TextView(context);
            // The replacement tile takes the avatar's width and height dimensions, with the
            // standard padding as margins on all sides, so it fills the same spot.
            int imgWidth = (int) context.getResources().getDimension(R.dimen.cricle_item_img_width);
            int imgHeight = (int) context.getResources().getDimension(R.dimen.cricle_item_img_height);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
            int marginLefgt = (int) context.getResources().getDimension(R.dimen.padding);
            layoutParams.setMargins(marginLefgt, marginLefgt, marginLefgt, marginLefgt);
            more.setLayoutParams(layoutParams);

            //设置内容
            more.setText(R.string.fa_more_member);
            more.setGravity(Gravity.CENTER);
            more.setTextSize(37);
            more.setBackgroundResource(R.drawable.shape_btn_member);
            more.setSingleLine();
            more.setEllipsize(TextUtils.TruncateAt.END);
            // The text is an icon-font glyph from a string resource, so it needs the custom
            // typeface to draw as intended.
            IconFontUtil.setTypeface(context, more, "iconfont_pelbevio.ttf");
            // Index 0 puts the tile first in the member layout.
            holder.memberLayout.addView(more, 0);
        }
        else{
            holder.titleText.setText(nickName);

            //头像
            Glide.with(context).load(user.optString("headImg")).centerCrop()
                    .placeholder(R.drawable.fade_user_headimg).crossFade().into(holder.circleImage);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The separate type for position 7 keeps its modified holder in its own recycle pool,
        // apart from the avatar rows.
        return position == 7 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public JSONObject getItem(int position) {
        return items.optJSONObject(position);
    }

    class CircleLessMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView circleImage;
        private TextView titleText;
        private LinearLayout memberLayout;

        public CircleLessMemberViewHolder(View view) {
            super(view);
            circleImage = (ImageView) view.findViewById(R.id.circle_image);
            titleText = (TextView) view.findViewById(R.id.id_text_title);
            memberLayout = (LinearLayout) view.findViewById(R.id.circle_less_member_item);

            // The click handler sits on the inner member layout rather than the root item view.
            memberLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }
    }
}
