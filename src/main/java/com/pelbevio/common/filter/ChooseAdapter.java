/*
 * Adapts an array of strings to rows made of a single TextView, with a selected background and
 * selection tracked by value. Each row stores its position as its tag. A click reads that tag
 * back, stores the index and value, refreshes the list and then calls the ItemClickListener.
 * Values come from the items list when it is not null, and otherwise from the array given to the
 * constructor. getView highlights every row whose text equals the selected value.
 */
package com.pelbevio.common.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.List;

public class ChooseAdapter extends ArrayAdapter<String> {

    private int selectedPosition = -1;
    private String selectedValue = "";
    private Context context;
    private List<String> items;
    private String arrayData[];
    private int normalBackgroundRes;
    private Drawable selectedBackground;

    public ChooseAdapter(Context context, String items[], int sId, int nId) {
        // ArrayAdapter keeps the array as well and supplies getCount and getItem from it.
        super(context, R.string.no_data, items);
        this.context = context;
        this.arrayData = items;
        selectedBackground = this.context.getResources().getDrawable(sId);
        normalBackgroundRes = nId;

        createClickListener();
    }


    private View.OnClickListener itemClickListener;

    private void createClickListener() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This reads the position that getView stores as the row's tag on every bind.
                selectedPosition = (int) view.getTag();
                selectPosition(selectedPosition);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, selectedPosition);
                }

            }
        };
    }

    /**
     * Stores the index even when it is out of range, and never refreshes, which suits setup before
     * the adapter is attached.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        if (items != null && pos < items.size()) {
            selectedValue = items.get(pos);
        } else if (arrayData != null && pos < arrayData.length) {
            selectedValue = arrayData[pos];
        }
    }

    /**
     * Changes nothing unless the index fits the source currently in use.
     */
    public void selectPosition(int pos) {

        if (items != null && pos < items.size()) {
            selectedPosition = pos;
            selectedValue = items.get(pos);
            notifyDataSetChanged();
        } else if (arrayData != null && pos < arrayData.length) {
            selectedPosition = pos;
            selectedValue = arrayData[pos];
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView textView;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(context).inflate(R.layout
                    .choose_item, parent, false);
        } else {
            textView = (TextView) convertView;
        }

        // Reset on every bind, so a recycled view reports the position it now shows.
        textView.setTag(position);

        String mString = "";

        if (items != null) {

            if (position < items.size()) {
                mString = items.get(position);
            }
        } else if (arrayData != null && position < arrayData.length) {
            mString = arrayData[position];
        }

        // Any entry containing this marker text shows the marker alone, while selection still
        // compares the full entry.
        if (mString.contains("不限")) {
            textView.setText("不限");
        } else {
            textView.setText(mString);
        }

        // Duplicate strings both match the selected value, so all of their rows are highlighted
        // together.
        if (selectedValue != null && selectedValue.equals(mString)) {
            textView.setBackgroundDrawable(selectedBackground);
        } else {
            textView.setBackgroundDrawable(context.getResources().getDrawable(normalBackgroundRes));
        }

        textView.setOnClickListener(itemClickListener);

        return textView;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemClickListener onItemClickListener;

    public void setOnItemClickListener(ItemClickListener l) {
        onItemClickListener = l;
    }

}
