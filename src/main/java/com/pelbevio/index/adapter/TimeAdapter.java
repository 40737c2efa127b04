/*
 * Lists numbered entries from a JSONArray, each with a radio button, and checks at most one of
 * them: the row whose position equals selectedPosition. A tap on the radio button or the number
 * area reports the position to the ItemClickListener, then calls setSelectedPosition. That method
 * stores the position, copies its entry into selectedDate and redraws every row, so the old radio
 * button is unchecked.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.TimeViewHolder> {
    private String className = getClass().getSimpleName();

    private JSONArray items;

    private int selectedPosition = 39;

    private ItemClickListener itemClickListener;
    /**
     * The JSON entry at selectedPosition, set by setSelectedPosition and refreshed whenever the
     * selected row is bound.
     */
    private JSONObject selectedDate;

    private Context context;

    public TimeAdapter(Context context, JSONArray mData, ItemClickListener mBchaoTimeItemClickListener, int mSelectedPosition) {
        this.context = context;
        itemClickListener = mBchaoTimeItemClickListener;
        items = mData;
        this.selectedPosition = mSelectedPosition;
    }

    /**
     * An out-of-range position gives a null selectedDate and leaves no radio button checked.
     */
    public void setSelectedPosition(int mSelectedPosition) {
        this.selectedPosition = mSelectedPosition;
        setSelectedDate(getItem(selectedPosition));
    }

    public JSONObject getItem(int position) {
        return (JSONObject) this.items.opt(position);
    }

    public void setSelectedDate(JSONObject mSelectedDate) {
        selectedDate = mSelectedDate;
        notifyDataSetChanged();
    }

    @Override
    public TimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bchao_time_item, parent, false);
        TimeViewHolder vh = new TimeViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TimeViewHolder holder, int position) {

        // Each element must be a JSONObject; num shows as empty text when absent.
        String num = this.items.optJSONObject(position).optString("num");
        holder.numText.setText(num);

        // The checked state comes only from this comparison, which is why a selection change
        // redraws every row rather than one.
        if (this.selectedPosition==position){
            holder.radioButton.setChecked(true);
            this.selectedDate = getItem(position);
            this.selectedPosition = position;
        }else {
            holder.radioButton.setChecked(false);
        }

    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    class TimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RadioButton radioButton;
        private LinearLayout numLayout;
        private TextView numText;

        public TimeViewHolder(View view) {
            super(view);
            radioButton = (RadioButton) view.findViewById(R.id.radioGroupButton);
            numLayout = (LinearLayout) view.findViewById(R.id.id_num);
            radioButton.setOnClickListener(this);
            numLayout.setOnClickListener(this);
            numText = (TextView) view.findViewById(R.id.id_num_text);
        }

        @Override
        public void onClick(View view) {
            // The listener runs first, so while it runs the adapter still holds the previous
            // selection.
            itemClickListener.onItemClick2(view, getAdapterPosition());
            TimeAdapter.this.setSelectedPosition(getAdapterPosition());
        }
    }
}
