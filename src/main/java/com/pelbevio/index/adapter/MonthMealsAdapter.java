package com.pelbevio.index.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a list of period entries from a JSON array, each row displaying its periodName. One
 * selected row is drawn with shape_btn_monthmeals and white text. selectedPosition marks that row,
 * and a tap first reports to the ItemClickListener and then moves the selection, which records the
 * selected entry and redraws all rows. Binding the selected row records it again as selectedDate.
 */
public class MonthMealsAdapter extends RecyclerView.Adapter<MonthMealsAdapter.MonthMealsViewHolder> {
    private String tag= getClass().getSimpleName();
    /**
     * Starts at 41, so on first bind the row at position 41 is highlighted if the list has at
     * least 42 entries, and no row is highlighted otherwise.
     */
    private int selectedPosition = 41;
    /**
     * Entry of the highlighted row; setSelectedDate sets it, and so does each bind of the selected
     * row.
     */
    private JSONObject selectedDate;
    private JSONArray items;
    private final ItemClickListener clickListener;
    /**
     * Keeps the given array as the backing data.
     */
    public MonthMealsAdapter(JSONArray myDataset,ItemClickListener clickListener) {
        this.items = myDataset;
        this.clickListener=clickListener;
    }

    /**
     * Looks up the entry at the new position and hands it to setSelectedDate, which triggers the
     * redraw. A position outside the array gives a null date, since opt returns null there.
     */
    public void setSelectedPosition(int mSelectedPosition) {
        selectedPosition = mSelectedPosition;
        setSelectedDate(getItem(selectedPosition));
    }

    public void setSelectedDate(JSONObject mSelectedDate) {
        selectedDate = mSelectedDate;
        notifyDataSetChanged();
    }

    @Override
    public MonthMealsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.month_meals_item, parent, false);

        return new MonthMealsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MonthMealsViewHolder holder, int position) {
        JSONObject object = (JSONObject)this.items.opt(position);
        try {
            // getString throws when periodName is missing. The catch then clears the text from the
            // recycled view.
            holder.dayText.setText(object.getString("periodName"));
        } catch (JSONException e) {
            holder.dayText.setText("");
            e.printStackTrace();
        }

        // Both branches set the background and the colors, so recycled rows lose an old highlight.
        if (selectedPosition ==position){
            holder.dayContainer.setBackgroundResource(R.drawable.shape_btn_monthmeals);
            holder.dayText.setTextColor(holder.dayContainer.getResources().getColor(R.color.white));
            holder.titleText.setTextColor(holder.titleText.getResources().getColor(R.color.white));
            // Rebinding the selected row stores its entry and position again, so selectedDate
            // follows whatever object now sits at that index.
            this.selectedDate = getItem(position);
            this.selectedPosition = position;
        } else {
            holder.dayContainer.setBackgroundColor(holder.dayContainer.getResources().getColor(R.color.banner_bg));
            holder.dayText.setTextColor(holder.dayContainer.getResources().getColor(R.color.black));
            holder.titleText.setTextColor(holder.titleText.getResources().getColor(R.color.black));
        }

    }
    public JSONObject getItem(int position) {
        return (JSONObject)this.items.opt(position);
    }
    @Override
    public int getItemCount() {
        return items.length();
    }

    class MonthMealsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout dayContainer;
        public TextView dayText;
        public TextView titleText;
        public MonthMealsViewHolder(View v) {
            super(v);
            dayText=(TextView)v.findViewById(R.id.id_text_day);
            dayContainer=(LinearLayout)v.findViewById(R.id.id_item_day);
            titleText=(TextView)v.findViewById(R.id.id_text_title);
            dayContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener runs before the selection moves, so during the callback
            // selectedPosition still holds the previously selected row.
            clickListener.onItemClick2(view, getAdapterPosition());
            // getAdapterPosition may be -1 (NO_POSITION); then no row matches and selectedDate
            // becomes null.
            setSelectedPosition(getAdapterPosition());
        }
    }

}
