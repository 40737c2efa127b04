/*
 * Shows a grid of shop-type entries, each a round logo and a name read from one JSON object of the
 * array. onCreateViewHolder and onBindViewHolder hand off to the banner-specific create and bind
 * methods. Taps on the logo send the adapter position to the ItemClickListener, which can fetch
 * the item with getItem.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.widget.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

//圈子页上面banner的适配器
public class CircleBannerAdapter extends RecyclerView.Adapter{
    private JSONArray data;
    private Context context;
    private ItemClickListener itemClickListener;

    public CircleBannerAdapter(Context context, JSONArray data, ItemClickListener itemClickListener){
        this.context = context;
        this.data = data;
        this.itemClickListener = itemClickListener;
    }

    public CircleBannerViewHolder createBannerViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.circle_banner_item, parent, false);
        CircleBannerViewHolder holder = new CircleBannerViewHolder(itemView, viewType);
        return holder;
    }

    public void bindBannerViewHolder(CircleBannerViewHolder holder, int position) {
        // Null elements and positions past the end are skipped, leaving the holder's views
        // unchanged; the cast assumes each element is a JSONObject.
        if (data.opt(position) != null){
            JSONObject shopType = (JSONObject) data.opt(position);
            holder.nameText.setText(shopType.optString("name"));
            String logoImg = shopType.optString("logoImg");
            // Glide is called only when a logo URL is present.
            if (!TextUtils.isEmpty(logoImg)){
                Glide.with(context)
                        .load(logoImg)
                        .into(holder.logoImage);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBannerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBannerViewHolder((CircleBannerViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    public  Object getItem(int position) {
        return data.opt(position);
    }

    /**
     * Replaces the array reference and redraws every cell.
     */
    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    class CircleBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CircleImageView logoImage;
        TextView nameText;
        public CircleBannerViewHolder(View itemView, int viewType) {
            super(itemView);
            logoImage = (CircleImageView) itemView.findViewById(R.id.circle_banner_image);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            // Only the logo image is clickable; taps elsewhere in the cell are not reported.
            logoImage.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick2(view, getAdapterPosition());
        }
    }
}
