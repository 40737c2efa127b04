/*
 * Shows food categories from a JSON array as RecyclerView rows, each with a name and a
 * Glide-loaded image. setItems swaps in a new array and redraws all rows, and taps on a row's
 * image report its position to the ItemClickListener.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodTypeAdapter extends RecyclerView.Adapter<FoodTypeAdapter.FoodTypeViewHolder> {

    private JSONArray items;
    private final ItemClickListener clickListener;
    private final Context context;
    public FoodTypeAdapter(Context context,ItemClickListener clickListener) {
        this.context=context;
        this.clickListener=clickListener;
        this.items = new JSONArray();
    }

    @Override
    public FoodTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context)
                .inflate(R.layout.foodtype_item, parent, false);

        return new FoodTypeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FoodTypeViewHolder holder, int position) {
        try {
            // getJSONObject throws when the element is not an object; the catch only logs, so the
            // row keeps whatever a recycled holder showed before.
            JSONObject jsonObject = this.items.getJSONObject(position);
            String name = jsonObject.optString("name");
            String typeImage = jsonObject.optString("typeImage");
            holder.text.setText(name);
            // fade_logo is shown if the image fails to load.
            Glide.with(this.context).load(typeImage).centerCrop().crossFade().error(R.drawable.fade_logo).into(holder.image);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Replaces the backing array with the given one and redraws every row.
     */
    public void setItems(JSONArray stringArrayList) {
        this.items = stringArrayList;
        notifyDataSetChanged();
    }

    public  JSONArray getItems() {
        return items;
    }

    class FoodTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        final ImageView image;
        public FoodTypeViewHolder(View v) {
            super(v);
            image = (ImageView)v.findViewById(R.id.view_circle_id);
            // Only the image is clickable; taps on the name text do not reach the listener.
            image.setOnClickListener(this);
            text = (TextView) v.findViewById(R.id.view_eat_id);
        }

        @Override
        public void onClick(View view) {
            // Sends the tapped view and the holder's current adapter position, which is -1
            // (NO_POSITION) while the adapter is updating.
            clickListener.onItemClick2(view, getAdapterPosition());
        }
    }

}
