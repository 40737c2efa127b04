package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists recipients from a JSON array by nickName, each with an icon-font flag colored colorAccent
 * when selected and lightgrey otherwise. Selection is stored inside each recipient object under
 * the SELECTED_KEY key: 1 means selected, and 0 or an absent key means not selected.
 * toggleSelection flips that value and redraws one row, and getSelectedItems collects every object
 * whose value is 1. Taps on the row or on its flag both go to the ItemClickListener with the
 * adapter position.
 */
public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.RecipientViewHolder> {
    private Context context;
    private JSONArray items;
    private ItemClickListener clickListener;
    private String tag=getClass().getSimpleName();

    class RecipientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private TextView selectedFlag;

        public RecipientViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.name);
            this.selectedFlag = (TextView) itemView.findViewById(R.id.selectedFlag);
            IconFontUtil.setIconFont(context, this.selectedFlag, "iconfont_pelbevio.ttf");
            itemView.setOnClickListener(this);
            // The row and its flag share this holder as listener, so the listener tells them apart
            // by the view argument.
            selectedFlag.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick2(view, getAdapterPosition());
        }
    }

    /**
     * Starts empty; rows appear once setItems supplies an array.
     */
    public RecipientAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.items = new JSONArray();
        this.clickListener = itemClickListener;
    }

    @Override
    public RecipientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.recipient_item, parent, false);

        return new RecipientViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecipientViewHolder holder, int position) {
        JSONObject recipient = items.optJSONObject(position);
        holder.nameText.setText(recipient.optString("nickName"));
        // Rows without the key show the unselected flag color.
        if(recipient.has("SELECTED_KEY")) {
            // Any value other than 1 counts as not selected; for example, 0 and 2 both give
            // lightgrey.
            boolean selected = recipient.optInt("SELECTED_KEY") == 1;
            holder.selectedFlag.setTextColor(ContextCompat.getColor(context, selected ? R.color.colorAccent : R.color.lightgrey));
        } else {
            holder.selectedFlag.setTextColor(ContextCompat.getColor(context, R.color.lightgrey));
        }

    }

    public JSONObject getItem(int position) {
        return items.optJSONObject(position);
    }

    /**
     * Flips the flag in place on the stored object: a missing key or 0 becomes 1, and 1 becomes 0.
     * The position must hold a JSON object, since getItem returns null otherwise.
     */
    public void toggleSelection(int position) {
        JSONObject recipient = getItem(position);
        try {
            recipient.put("SELECTED_KEY", recipient.optInt("SELECTED_KEY") == 1 ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Redraws only that row so its flag color follows the new value.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Replaces the backing array; any SELECTED_KEY values already in its objects are shown as they
     * are.
     */
    public void setItems(JSONArray recipientsJsonArray) {
        this.items = recipientsJsonArray;
        notifyDataSetChanged();
    }

    /**
     * Builds a new array holding the same recipient objects, in list order, whose SELECTED_KEY is
     * 1; the array is empty when none are selected.
     */
    public JSONArray getSelectedItems() {
        JSONArray selectedRecipient = new JSONArray();
        for(int i = 0 ; i < items.length() ; i++) {
            JSONObject recipient = this.items.optJSONObject(i);
            if(recipient.optInt("SELECTED_KEY") == 1)
                selectedRecipient.put(recipient);
        }
        return selectedRecipient;
    }
}
