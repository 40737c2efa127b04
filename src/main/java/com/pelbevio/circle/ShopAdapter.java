/*
 * Lists shops from a JSON array in a RecyclerView, each row showing a name, rating, area, distance
 * and a logo loaded by Glide. setData replaces the array and addData appends to it, and both
 * redraw the whole list. A row click forwards the view and its adapter position to the
 * ItemClickListener, and getItem returns the JSON element at that position.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopAdapter extends RecyclerView.Adapter {
	private final String tag = getClass().getSimpleName();
	private Context context;
	private ItemClickListener itemClickListener;
	private JSONArray shops;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindViewHolder((ShopViewHolder) viewHolder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createShopViewHolder(parent, viewType);
	}

	public ShopAdapter(Context context, ItemClickListener itemClickListener) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		// Starts empty so that getItemCount returns 0 before any data is set.
		shops = new JSONArray();
	}

	public void setData(JSONArray data) {
		shops = data;
		notifyDataSetChanged();
	}

	public void addData(JSONArray data) {
		// Elements are copied one by one onto the current array, so a page of 5 added to 10 shops
		// gives 15 rows in the same order.
		for (int i = 0; i < data.length(); i++) {
			shops.put(data.opt(i));
		}
		notifyDataSetChanged();
	}

	public ShopViewHolder createShopViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.shop_item, null);
		return new ShopViewHolder(itemView, viewType);
	}

	public void bindViewHolder(ShopViewHolder holder, int position) {
		// Each element must be a JSON object, since it is cast here.
		JSONObject object = (JSONObject) shops.opt(position);
		holder.titleText.setText(object.optString("name"));
		// The default logo is set first, so a recycled row shows it instead of the previous shop's
		// logo while the new image loads.
		holder.logoImage.setImageResource(R.drawable.fade_logo);
		// A missing or non-numeric grade gives 0, which shows an empty rating.
		holder.ratingBar.setRating(object.optInt("grade"));
		holder.areaText.setText(object.optString("area"));
		holder.distanceText.setText(object.optString("distance"));

		String url = object.optString("headImg");
		Glide.with(context).load(url).centerCrop().placeholder(R.drawable.fade_logo).crossFade().into(holder.logoImage);
	}

	@Override
	public int getItemCount() {
		return shops.length();
	}

	public Object getItem(int position) {
		return (shops.opt(position));
	}

	class ShopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView logoImage;
		private TextView titleText;
		private RatingBar ratingBar;
		private TextView areaText;
		private TextView distanceText;

		public ShopViewHolder(View itemView, int viewType) {
			super(itemView);

			logoImage = (ImageView) itemView.findViewById(R.id.id_image_title);
			titleText = (TextView) itemView.findViewById(R.id.id_text_title);
			ratingBar = (RatingBar) itemView.findViewById(R.id.id_ratingBar_shop);
			areaText = (TextView) itemView.findViewById(R.id.id_text_area);
			distanceText = (TextView) itemView.findViewById(R.id.id_text_distance);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			itemClickListener.onItemClick2(view, getAdapterPosition());
		}
	}
}
