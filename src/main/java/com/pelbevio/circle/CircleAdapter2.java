/*
 * Feeds a RecyclerView from a JSONArray of circle objects and binds each object's name,
 * description and image URL into a circle_item row. The array is held by reference. setCircles and
 * removeItem change what getItemCount and onBindViewHolder read, and each then notifies the view.
 * A tap on a row's join icon goes to the shared ItemClickListener with the holder's current
 * adapter position.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.os.Build;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CircleAdapter2 extends RecyclerView.Adapter<CircleAdapter2.CircleViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied. getItemCount reads its length, so it must be non-null before
     * the list is shown.
     */
    private JSONArray circles;
    private ItemClickListener itemClickListener;

    /**
     * 获取圈子列表的适配器
     *
     * @param context
     */
    public CircleAdapter2(Context context,JSONArray circles,ItemClickListener itemClickLinstener) {
        this.circles = circles;
        this.context = context;
        this.itemClickListener = itemClickLinstener;
    }

    public void setCircles(JSONArray circles) {
        this.circles = circles;
        notifyDataSetChanged();
    }

    /**
     * opt returns null for an index outside the array instead of throwing.
     */
    public Object getItem(int position) {
        return circles.opt(position);
    }
    
    public void removeItem(int position){
    	// JSONArray.remove(int) exists only from API 19 (KitKat). On older devices the slot is
    	// overwritten with null, and onBindViewHolder then binds nothing for it.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			circles.remove(position);
		} else {
			try {
				circles.put(position, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	// Tells the view that only the row at position went away, so the rows below move up
    	// instead of every row rebinding.
    	notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return circles.length();
    }

    @Override
    public CircleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.circle_item, parent, false);
        return new CircleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CircleViewHolder holder, int position) {
        // optJSONObject yields null for a missing index or a non-object entry. Such a row is not
        // written, so the holder keeps what it last showed.
        JSONObject circle = circles.optJSONObject(position);
        if (circle != null) {
            holder.title.setText(circle.optString("name"));
            holder.description.setText(circle.optString("description"));
            String headUrl = circle.optString("image");
            // fade_logo shows until the banner arrives. Loading into the same ImageView replaces
            // any earlier request made for that recycled view.
            Glide.with(context).load(headUrl).centerCrop().placeholder(R.drawable.fade_logo).crossFade().into(holder.circleBannerImage);
        }
    }

    class CircleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    	private ImageView circleBannerImage;// 圈子banner照片
    	private TextView title;// 圈子名称
    	private TextView description;// 介绍
    	private TextView joinCircleIcon;//加圈图标
        
        public CircleViewHolder(View v) {
            super(v);
            circleBannerImage = (ImageView) v.findViewById(R.id.circle_banner_image);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
            joinCircleIcon = (TextView) v.findViewById(R.id.fa_join_circle);
            // Being a non-static inner class lets the holder read the adapter's context and
            // listener. The custom font makes the join icon's text render as a glyph.
            IconFontUtil.setIconFont(context, joinCircleIcon, "iconfont_pelbevio.ttf");
            
            joinCircleIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        	// getAdapterPosition gives the row's current index, or NO_POSITION (-1) while the
        	// holder is being removed. The listener receives it unchecked.
        	itemClickListener.onItemClick2(v, getAdapterPosition());
        }

    }

}
