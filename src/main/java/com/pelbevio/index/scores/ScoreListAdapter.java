/*
 * Lists scoring tasks with header rows between them, choosing one of three layouts per row from
 * the row object's TYPE_KEY value, where a missing key means a task row. Task rows show a name, a
 * description and a status label. isCompleted works out the label from the task's type and its
 * counters, and only an unfinished task's label takes clicks. A click goes from the view holder to
 * the supplied listener with the row's adapter position, so the caller looks the task up in the
 * array returned by getScores.
 */
package com.pelbevio.index.scores;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreListAdapter extends RecyclerView.Adapter<ScoreListAdapter.ScoreViewHolder> {
    private Context context;
    private JSONArray scores = new JSONArray();
    /**
     * Receives clicks on unfinished task labels through ScoreViewHolder.onClick.
     */
    private ItemClickListener clickListener;

    ScoreListAdapter(Context context, AccumulateScoresActivity.ScoreItemListener scoreItemOnClickListener) {
        this.context = context;
        clickListener = scoreItemOnClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject scoreInfo = scores.optJSONObject(position);
        // For example, {"TYPE_KEY":0} gives a header, an object without the key gives 1, and any
        // other number gives the empty layout.
        return scoreInfo.has("TYPE_KEY")
                ? scoreInfo.optInt("TYPE_KEY")
                : 1;
    }

    @Override
    public ScoreViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 1: score item, 0: tag header, otherwise an empty view
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType == 1 ? R.layout.score_item
                        : (viewType == 0 ? R.layout.item_tag : R.layout.view_nothing), viewGroup, false);
        return new ScoreViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ScoreViewHolder viewHolder, int position) {
        // Recomputes the type from the same object, so it matches the layout created for this
        // holder. Rows of any type other than 1 or 0 bind nothing.
        int type = getItemViewType(position);
        JSONObject scoreInfo = scores.optJSONObject(position);
        if (type == 1) {
            viewHolder.nameText.setText(scoreInfo.optString("name"));
            viewHolder.descriptionText.setText(scoreInfo.optString("description"));
            // The status label is set only when the object has a type key.
            if (scoreInfo.has("type")) updateStatus(scoreInfo, viewHolder);
        } else if (type == 0) {
            viewHolder.nameText.setText(scoreInfo.optString("name"));
        }
    }

    /**
     * Count tasks are complete once num reaches number: num 3 with number 3 is complete. Rid
     * tasks are complete when rid > 0. Missing keys or any other type count as not complete.
     */
    private boolean isCompleted(JSONObject scoreInfo) {
        if (scoreInfo.has("type")) {
            int type = scoreInfo.optInt("type");
            if (type == ScoreNavigator.TYPE_COUNT) {
                if (scoreInfo.has("num") && scoreInfo.has("number")) {
                    int num = scoreInfo.optInt("num");
                    int number = scoreInfo.optInt("number");
                    return num >= number;
                }
            } else if (type == ScoreNavigator.TYPE_RID) {
                if (scoreInfo.has("rid")) {
                    int rid = scoreInfo.optInt("rid");
                    return rid > 0;
                }
            }
        }
        return false;
    }

    private void updateStatus(JSONObject scoreInfo, ScoreViewHolder viewHolder) {
        TextView status = viewHolder.statusText;
        boolean complete = isCompleted(scoreInfo);
        // A finished task loses its rounded background and click listener and reads "已完成"
        // (completed). An unfinished one gets the round_bg drawable, sends clicks to the holder,
        // and reads "去完成" (go complete).
        if (complete) {
            // setBackground exists from API 16, and older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                status.setBackground(null);
            } else {
                status.setBackgroundDrawable(null);
            }
            status.setOnClickListener(null);
            status.setText("已完成");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                status.setBackground(ContextCompat.getDrawable(context,R.drawable.round_bg));
            } else {
                status.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.round_bg));
            }
            status.setOnClickListener(viewHolder);
            status.setText("去完成");
        }
    }

    @Override
    public int getItemCount() {
        return scores.length();
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public JSONArray getScores() {
        return scores;
    }

    public void setScores(JSONArray data) {
        // Stored by reference, and every row is redrawn.
        scores = data;
        notifyDataSetChanged();
    }

    class ScoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private TextView descriptionText;
        private TextView statusText;

        ScoreViewHolder(View v, int viewType) {
            super(v);
            // Task rows look up all three views and header rows only the title. In any other
            // holder the fields stay null.
            if (viewType == 1) {
                nameText = (TextView) v.findViewById(R.id.name);
                descriptionText = (TextView) v.findViewById(R.id.description);
                statusText = (TextView) v.findViewById(R.id.status);
            } else if (viewType == 0) {
                nameText = (TextView) v.findViewById(R.id.id_text_title);
                // Header titles are set to 12 sp.
                nameText.setTextSize(12.0f);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the moment of the click, which can
            // differ from the position it was bound at.
            clickListener.onItemClick2(v, getAdapterPosition());
        }
    }
}
