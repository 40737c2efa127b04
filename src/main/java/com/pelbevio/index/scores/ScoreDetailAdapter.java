/*
 * Shows a list of score records in a RecyclerView, one row per JSON object in a held array, with a
 * name, a time and signed points. setDetails replaces the array and appendDetails adds to it, and
 * both then redraw every row. Binding reads each row's object by its position in the array.
 */
package com.pelbevio.index.scores;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreDetailAdapter extends RecyclerView.Adapter<ScoreDetailAdapter.DetailViewHolder> {

    /**
     * Held by reference, so after setDetails, appendDetails writes into the caller's array.
     */
    private JSONArray details;
    private Context context;

    public ScoreDetailAdapter(Context mContext) {
        context = mContext;
        details = new JSONArray();
    }

    public void setDetails(JSONArray data) {
        details = data;
        notifyDataSetChanged();
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.score_detail_item, null);
        return new DetailViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position) {
        JSONObject scoreInfo = details.optJSONObject(position);
        holder.nameText.setText(scoreInfo.optString("name"));
        holder.timeText.setText(scoreInfo.optString("addtime"));
        if (scoreInfo.has("points")) {
            int points = scoreInfo.optInt("points");
            // Positive values get a plus sign and black text, and anything else is written as a
            // minus and the magnitude in red. For example, 5 shows "+5", -3 shows "- 3", and 0
            // shows "- 0".
            holder.pointsText.setText(points>0?"+"+points:"- "+(0-points));
            holder.pointsText.setTextColor(ContextCompat.getColor(context,points>0? R.color.black:R.color.red));
        } else {
            // Cleared so that a recycled row does not keep the points of an earlier record.
            holder.pointsText.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return details.length();
    }

    /**
     * Adds to the current array and rebinds, so the new rows show.
     */
    public void appendDetails(JSONArray data) {
        for(int i=0; i<data.length(); i++) details.put(data.opt(i));
        notifyDataSetChanged();
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView pointsText;

        public DetailViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.name);
            timeText = (TextView)itemView.findViewById(R.id.time);
            pointsText = (TextView)itemView.findViewById(R.id.score);
        }
    }
}
