/*
 * Shows meal recipes from a JSONArray, optionally preceded by a header view the caller supplies.
 * When a header is set, getItemViewType marks position 0 as type 0, getItemCount adds one row, and
 * getAdjustedPosition subtracts one so recipe rows still index the array from zero. Each recipe
 * row gets an image sized to the height passed to the constructor and loaded with Glide. It also
 * gets text for the review, ingredients, method and tips, plus a heading built from the name. Taps
 * on recipe rows go to the ItemClickListener.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailMealsAdapter extends RecyclerView.Adapter<DetailMealsAdapter.DetailMealsViewHolder>{
    private String tag = getClass().getSimpleName();
    private Context context;
    private ItemClickListener itemClickListener;
    private JSONArray items;
    /**
     * Height in pixels applied to every recipe image on bind.
     */
    private int imageHeight;
    /**
     * Optional header; while it is null, every row is a recipe.
     */
    private View headerView;

    public DetailMealsAdapter(Context context, int imgHeight, ItemClickListener mdtailMealsItemClickListener) {
        this.context = context;
        this.itemClickListener =  mdtailMealsItemClickListener;
        this.items = new JSONArray();
        this.imageHeight = imgHeight;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 becomes the header, and only while one is set.
        return (headerView != null && position == 0)? 0:1;
    }

    public View getHeaderView() {
        return headerView;
    }


    /**
     * Setting or clearing the header shifts every position, so the whole list is redrawn.
     */
    public void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }


    public void setData (JSONArray mDatas) {
        this.items = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public DetailMealsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header View instance itself becomes the holder's item view; it is not inflated.
        if(headerView != null && viewType == 0){
            DetailMealsViewHolder viewHolder = new DetailMealsViewHolder(headerView);
            return viewHolder;

        }
        else{
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.detail_meals_item, parent, false);
            DetailMealsViewHolder viewHolder = new DetailMealsViewHolder(itemView);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(DetailMealsViewHolder holder, int position) {
        // For the header row pos is -1 and optJSONObject returns null, but detail is only read in
        // the non-header branch. Example: with a header set, position 3 maps to array index 2.
        int pos = getAdjustedPosition(holder);

        JSONObject detail = items.optJSONObject(pos);
        int type = getItemViewType(position);
        if(type != 0) {
            //餐食图片
            String img = detail.optString("img");
            ImageView imageView = holder.mealImage;

            //重置餐食图片高度
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
            int marginLefgt = (int) context.getResources().getDimension(R.dimen.padding);
            layoutParams.setMargins(marginLefgt, 0, marginLefgt, 0);
            imageView.setLayoutParams(layoutParams);
            Glide.with(context).load(img).crossFade().into(imageView);

            // A fixed suffix is appended to the dish name to form the heading.
            String name = detail.optString("name") + "的做法";
            String review = detail.optString("review");
            String material = detail.optString("material");
            String method = detail.optString("method");
            String tips = detail.optString("tips");

            holder.reviewText.setText(review);
            holder.materialText.setText(material);
            holder.methodText.setText(method);
            holder.tipsText.setText(tips);
            holder.practiceText.setText(name);
        }
    }

    // 去掉头部后的数据下标
    public int getAdjustedPosition(RecyclerView.ViewHolder holder){
        // Uses the layout position, which matches the row as drawn on screen, then removes the
        // header's slot.
        int position = holder.getLayoutPosition();
        if(headerView != null){
            position--;
        }

        return position;
    }

    @Override
    public int getItemCount() {

        // With a header and 5 recipes, this returns 6.
        return (headerView == null)? items.length():items.length() + 1;
    }

    class DetailMealsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView breakfastContent;
        private TextView middleContent;
        private TextView daytimeContent;
        private TextView dinnerContent;
        private TextView eveningContent;

        public ImageView mealImage;
        public TextView reviewText;
        public TextView materialText;
        public TextView methodText;
        public TextView tipsText;
        public TextView practiceText;

        public DetailMealsViewHolder(View view) {
            super(view);

            // The holder recognises the header by identity with headerView, so it must be the same
            // object that onCreateViewHolder received.
            if(itemView == headerView){
                breakfastContent = (TextView) view.findViewById(R.id.id_breakfast_content);
                middleContent = (TextView) view.findViewById(R.id.id_middle_content);
                daytimeContent = (TextView) view.findViewById(R.id.id_daytime_content);
                dinnerContent = (TextView) view.findViewById(R.id.id_dinner_content);
                eveningContent = (TextView) view.findViewById(R.id.id_evening_content);
            } else{
                mealImage = (ImageView) view.findViewById(R.id.meals_img_id);
                reviewText = (TextView) view.findViewById(R.id.id_review);
                materialText = (TextView) view.findViewById(R.id.id_material);
                methodText = (TextView) view.findViewById(R.id.id_method);
                tipsText = (TextView) view.findViewById(R.id.id_tips);
                practiceText = (TextView) view.findViewById(R.id.id_practice);
                // Only recipe rows register a click handler.
                view.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View v) {
            // The position passed on counts the header row when one is set.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }
}
