/*
 * Binds a JSON array of food entries into RecyclerView rows. Each row shows a name, a component
 * line, a thumbnail loaded through Glide and four status icons for pregnant, confinement,
 * lactation and baby. Callers fill the backing array either with setItems, which replaces it and
 * refreshes, or with addItems, which appends to it in place. Each bind reads its entry by
 * position, sets the texts and image, maps every status code to a color and an icon-font glyph,
 * and then applies the icon font to the four status views. Taps on a row's item layout go to the
 * shared ItemClickListener with the row's adapter position.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodListAdapter extends RecyclerView.Adapter<FoodListAdapter.FoodListViewHolder> {


    /**
     * Receives every row tap; the inner view holder class reads it directly.
     */
    private final ItemClickListener clickListener;
    private final Context context;
    //内容列表
    private JSONArray items;

    /**
     * Starts with an empty array, so getItemCount is 0 until items are supplied.
     */
    public FoodListAdapter(Context context,ItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.items = new JSONArray();
    }

    @Override
    public FoodListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context)
                .inflate(R.layout.foodlist_item, parent, false);

        return new FoodListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FoodListViewHolder holder, int position) {
        // optJSONObject returns null for an index that does not hold a JSON object, so every
        // element must be an object for the optString calls below to work.
        final JSONObject jsonObject = this.items.optJSONObject(position);
        // optString returns an empty string for a missing key, so an absent status field reaches
        // the default branch of its switch below.
        String name = jsonObject.optString("name");
        String component = jsonObject.optString("component");
        String smallImage = jsonObject.optString("smallImage");
        String babyCaneat = jsonObject.optString("babyCaneat");
        String lactationCaneat = jsonObject.optString("lactationCaneat");
        String pregnantCaneat = jsonObject.optString("pregnantCaneat");
        String confinementCaneat = jsonObject.optString("confinementCaneat");
        // Views are looked up on each bind inside the holder's content layout rather than cached
        // in the holder.
        TextView nameText = (TextView) holder.contentLayout.findViewById(R.id.foodListNameId);
        nameText.setText(name);
        TextView componentText = (TextView) holder.contentLayout.findViewById(R.id.foodListComponentId);
        componentText.setText(component);

        // fade_logo replaces the thumbnail when the load fails; centerCrop fills the image view.
        Glide.with(this.context).load(smallImage).centerCrop().crossFade().error(R.drawable.fade_logo).into(holder.imageView);
        LinearLayout statusLinearLayout = (LinearLayout) holder.contentLayout.findViewById(R.id.foodListStatusId);

        TextView pregnant = (TextView) statusLinearLayout.findViewById(R.id.id_img_pregnantCaneat);
        TextView confinement = (TextView) statusLinearLayout.findViewById(R.id.id_img_confinementCaneat);
        TextView lactation = (TextView) statusLinearLayout.findViewById(R.id.id_img_lactationCaneat);
        TextView baby = (TextView) statusLinearLayout.findViewById(R.id.id_img_babyCaneat);
        // Each of the four switches maps a code the same way. "1" gives colorAccent with
        // fa_duihao, "2" gives viewfinder_laser with fa_gantanhao, and any other value, including
        // an empty string, gives red with fa_jianhao. For example, a pregnantCaneat of "2" turns
        // the pregnant view to the viewfinder_laser color.
        switch (pregnantCaneat){
            case "1": { // 允许食用
                pregnant.setTextColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                pregnant.setText(R.string.fa_duihao);
                break;
            }
            case "2":  { // 谨慎食用
                pregnant.setTextColor(ContextCompat.getColor(this.context, R.color.viewfinder_laser));
                pregnant.setText(R.string.fa_gantanhao);
                break;
            }
            default: { // 禁止食用
                pregnant.setTextColor(ContextCompat.getColor(this.context, R.color.red));
                pregnant.setText(R.string.fa_jianhao);
                break;
            }
        }

        switch (confinementCaneat){
            case "1": { // 允许食用
                confinement.setTextColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                confinement.setText(R.string.fa_duihao);
                break;
            }
            case "2": { // 谨慎食用
                confinement.setTextColor(ContextCompat.getColor(this.context, R.color.viewfinder_laser));
                confinement.setText(R.string.fa_gantanhao);
                break;
            }
            default: { // 禁止食用
                confinement.setTextColor(ContextCompat.getColor(this.context, R.color.red));
                confinement.setText(R.string.fa_jianhao);
                break;
            }
        }

        switch (lactationCaneat){
            case "1": { // 允许食用
                lactation.setTextColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                lactation.setText(R.string.fa_duihao);
                break;
            }
            case "2": { // 谨慎食用
                lactation.setTextColor(ContextCompat.getColor(this.context, R.color.viewfinder_laser));
                lactation.setText(R.string.fa_gantanhao);
                break;
            }
            default: { // 禁止食用
                lactation.setTextColor(ContextCompat.getColor(this.context, R.color.red));
                lactation.setText(R.string.fa_jianhao);
                break;
            }
        }

        switch (babyCaneat){
            case "1": { // 允许食用
                baby.setTextColor(ContextCompat.getColor(this.context, R.color.colorAccent));
                baby.setText(R.string.fa_duihao);
                break;
            }
            case "2":  {// 谨慎食用
                baby.setTextColor(ContextCompat.getColor(this.context, R.color.viewfinder_laser));
                baby.setText(R.string.fa_gantanhao);
                break;
            }
            default: { // 禁止食用
                baby.setTextColor(ContextCompat.getColor(this.context, R.color.red));
                baby.setText(R.string.fa_jianhao);
                break;
            }
        }

        // The icon font is set on every bind so that the glyph strings set above render as icons;
        // all four views use the same font file.
        IconFontUtil.setIconFont(this.context,pregnant,"iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this.context,confinement,"iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this.context,lactation,"iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this.context,baby,"iconfont_pelbevio.ttf");

    }

    /**
     * Appends each element of mDatas to the existing array in order without calling any notify
     * method, so the new rows show only after the adapter is notified elsewhere. Duplicates are
     * appended as given.
     */
    public void addItems(JSONArray mDatas) {
        for (int i=0;i<mDatas.length();i++){
            this.items.put(mDatas.opt(i));
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Replaces the backing array with the given one and redraws every row; later changes made to
     * that array are read by the adapter.
     */
    public void setItems(JSONArray stringArrayList) {
        this.items = stringArrayList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing array, not a copy.
     */
    public JSONArray getItems() {
        return items;
    }

    /**
     * Inner, non-static holder, so it can use the adapter's context and click listener.
     */
    class FoodListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final LinearLayout itemLayout;
        final LinearLayout contentLayout;
        final TextView rightText;
        public FoodListViewHolder(View v) {
            super(v);
            itemLayout = (LinearLayout) v.findViewById(R.id.foodList_item_id);
            // Only the item layout receives the tap, with this holder as its listener.
            itemLayout.setOnClickListener(this);
            imageView = (ImageView) v.findViewById(R.id.foodListImgId);
            contentLayout = (LinearLayout) v.findViewById(R.id.foodListContentId);
            rightText = (TextView)v.findViewById(R.id.id_pic_right);
            // The right-hand icon gets its font once at creation, because onBindViewHolder never
            // touches it.
            IconFontUtil.setIconFont(context,rightText,"iconfont_pelbevio.ttf");
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; the value goes to the listener unchanged.
            clickListener.onItemClick2(view, getAdapterPosition());
        }
    }


}
