/*
 * Feeds a RecyclerView with one attendance-summary row per JSON object, showing a member name
 * beside total, real-count and residue strings in four equal columns. setData swaps in a whole
 * JSONArray and rebinds every row. onBindViewHolder reads the object at each position and takes
 * the name from nickName, or from childName when that key is absent. Each view holder sizes its
 * columns from the display width and sends row taps to the shared ItemClickListener with the
 * adapter position.
 */
package com.pelbevio.index.sigin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级考勤
 */
public class CircleMemberSigninAdapter extends RecyclerView.Adapter<CircleMemberSigninAdapter.MemberViewHolder> {

    private String tag = getClass().getSimpleName();

    private Context context;
    private ItemClickListener listener;

    /**
     * Starts as an empty array so getItemCount returns 0 before setData runs; setData expects a
     * non-null array, since getItemCount calls length() on it.
     */
    private JSONArray datas;

    public CircleMemberSigninAdapter(Context context, ItemClickListener mCircleMemberSigninItemClickListener) {
        this.context = context;
        this.listener = mCircleMemberSigninItemClickListener;
        this.datas = new JSONArray();
    }

    /**
     * Keeps the caller's array rather than a copy, so later edits to that array appear at the next
     * bind; notifyDataSetChanged redraws every row.
     */
    public void setData(JSONArray mDatas) {
        this.datas = mDatas;
        this.notifyDataSetChanged();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_member_sign_total_item, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // optJSONObject returns null for a non-object entry, so every entry is expected to be a
        // JSONObject.
        JSONObject object = datas.optJSONObject(position);
        String name = "";
        // The choice rests on has(), so an object with a nickName key uses it even when that value
        // is empty; otherwise childName is used, and optString yields "" if that is missing too.
        if(object.has("nickName")){
            name = object.optString("nickName");
        }else {
            name = object.optString("childName");
        }
        // optString returns "" for a missing key, so a record without counts shows blank cells
        // rather than zeros.
        String realnum = object.optString("realnum");
        String residue = object.optString("residue");
        String total = object.optString("total");

        holder.nameText.setText(name);
        holder.totalText.setText(total);
        holder.realText.setText(realnum);
        holder.noText.setText(residue);
    }

    @Override
    public int getItemCount() {
        return datas.length();
    }

    public JSONObject getItem(int position) {
        return datas.optJSONObject(position);
    }

    class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView nameText;
        private TextView totalText;
        private TextView realText;
        private TextView noText;

        private LinearLayout itemLayout;

        public MemberViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.id_name);
            totalText = (TextView) view.findViewById(R.id.id_total);
            realText = (TextView) view.findViewById(R.id.id_real);
            noText = (TextView) view.findViewById(R.id.id_no);

            itemLayout = (LinearLayout) view.findViewById(R.id.sign_total_item);
            // Only the item layout gets a click listener; taps on it reach onClick.
            itemLayout.setOnClickListener(this);

            // Column width comes from the full display width, not the RecyclerView's width: on a
            // 1080-pixel display each of the four columns gets 270 pixels.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels / 4;
            nameText.setWidth(width);
            totalText.setWidth(width);
            realText.setWidth(width);
            noText.setWidth(width);
        }


        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) during a pending layout or removal, and
            // that value is passed to the listener unchanged.
            listener.onItemClick2(view, this.getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(view, this.getAdapterPosition());
            return true;
        }
    }
}
