/*
 * Shows the scoring rules, one row per JSON object in the held array, each with a name, a
 * description, points, maximum points and a type label. setRules swaps in the whole array by
 * reference and redraws every row.
 */
package com.pelbevio.index.scores;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreRuleAdapter extends RecyclerView.Adapter<ScoreRuleAdapter.RuleViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 before setRules.
     */
    private JSONArray rules;
    private Context context;

    public ScoreRuleAdapter(Context mContext) {
        context = mContext;
        rules = new JSONArray();
    }

    public void setRules(JSONArray data) {
        rules = data;
        notifyDataSetChanged();
    }

    @Override
    public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.score_rule_item, null);
        return new RuleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RuleViewHolder holder, int position) {
        // optJSONObject gives null for an element that is not an object, so every element is
        // expected to be an object.
        JSONObject scoreInfo = rules.optJSONObject(position);
        // Each field is set on every bind; a missing key shows empty text rather than the text the
        // view already holds.
        holder.nameText.setText(scoreInfo.optString("name"));
        holder.descriptionText.setText(scoreInfo.optString("description"));
        // optString turns numbers into text, so a points value of 5 shows "5". maxPoint works the
        // same way.
        holder.pointsText.setText(scoreInfo.optString("points"));
        holder.maxPointText.setText(scoreInfo.optString("maxPoint"));
        // This key is upper case, unlike the others.
        holder.typeText.setText(scoreInfo.optString("TYPE"));
    }

    @Override
    public int getItemCount() {
        return rules.length();
    }

    /**
     * Holds the five text views, looked up once per inflated row.
     */
    class RuleViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView descriptionText;
        private TextView pointsText;
        private TextView maxPointText;
        private TextView typeText;

        public RuleViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.name);
            descriptionText = (TextView)itemView.findViewById(R.id.description);
            pointsText = (TextView)itemView.findViewById(R.id.score);
            maxPointText = (TextView)itemView.findViewById(R.id.maxPoint);
            typeText = (TextView)itemView.findViewById(R.id.type);
        }
    }
}
