/*
 * Shows a selectable list of price options, each with a name, a month count and an amount, and
 * keeps track of which one is chosen. The chosen row is tracked by selectedPosition, which starts
 * at 0, and selectedItem, the JSON object for that row. selectPosition changes both and redraws
 * every row. Binding also re-applies the check colour and refreshes selectedItem from whatever row
 * now sits at selectedPosition. setData replaces the backing array and appendData grows it in
 * place, and row taps go to the ItemClickListener.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPriceAdapter extends RecyclerView.Adapter{
    private JSONArray data;
    private Context context;
    /**
     * Defaults to 0, so the first row is highlighted, and becomes selectedItem once it is bound,
     * before any call to selectPosition.
     */
    private int selectedPosition;
    private ItemClickListener itemClickListener;
    private JSONObject selectedItem;
    public CameraPriceAdapter(JSONArray mData, Context context, ItemClickListener itemClickListener){
        data = mData;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public JSONObject getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(JSONObject mSelectCameraPrice) {
        this.selectedItem = mSelectCameraPrice;
    }

    /**
     * Stores the index and its object, then redraws every row so the old check turns grey and the
     * new one takes the highlight colour.
     */
    public void selectPosition(int mSelectCameraPricePosition) {
        selectedPosition = mSelectCameraPricePosition;
        setSelectedItem((JSONObject) getItem(mSelectCameraPricePosition));
        notifyDataSetChanged();
    }

    public CameraPriceViewHolder createPriceViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cameraprice_item,null);
        CameraPriceViewHolder holder = new CameraPriceViewHolder(view);
        return holder;
    }

    public void bindPriceViewHolder(CameraPriceViewHolder holder, int position) {
        JSONObject shop = data.optJSONObject(position);
        if (shop != null){
            holder.nameText.setText(shop.optString("name"));
            holder.descriptionText.setText(shop.optString("month") + "个月");
            holder.moneyText.setText(shop.optString("money"));

            // Setting selectedItem during bind keeps it matched to the current data after setData
            // or appendData changes what sits at selectedPosition.
            if (position == selectedPosition){
                holder.checkIcon.setTextColor(holder.checkIcon.getResources().getColor(R.color.colorControlNormal));
                setSelectedItem(shop);
            }
            else{
                holder.checkIcon.setTextColor(holder.checkIcon.getResources().getColor(R.color.lightgrey));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPriceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPriceViewHolder((CameraPriceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    public void setData(JSONArray mData) {
        data = mData;
        notifyDataSetChanged();
    }

    /**
     * Puts each element into the current array, which changes the same JSONArray passed to the
     * constructor or setData, then redraws every row.
     */
    public void appendData(JSONArray mDatas) {
        for (int i=0; i<mDatas.length(); i++){
            data.put(mDatas.opt(i));
        }
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return data.opt(position);
    }

    class CameraPriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView rmbIcon;
        TextView nameText;
        TextView descriptionText;
        TextView checkIcon;
        TextView moneyText;
        public CameraPriceViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(true);
            nameText = (TextView) itemView.findViewById(R.id.id_text_title);
            descriptionText = (TextView) itemView.findViewById(R.id.id_text_description);
            rmbIcon = (TextView) itemView.findViewById(R.id.id_fa_rmb);
            checkIcon = (TextView) itemView.findViewById(R.id.id_fa_check);
            // Both icon text views use the bundled icon font, so their text shows glyphs, not
            // letters.
            IconFontUtil.applyIconFont(context, checkIcon, "iconfont_pelbevio.ttf");
            IconFontUtil.applyIconFont(context, rmbIcon, "iconfont_pelbevio.ttf");
            moneyText = (TextView) itemView.findViewById(R.id.id_text_money);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only taps are handled here; changing the selection is left to the listener, for
            // example through selectPosition.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }
}
