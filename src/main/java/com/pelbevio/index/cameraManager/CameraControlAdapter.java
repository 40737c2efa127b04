/*
 * Shows a list of JSON entries in a RecyclerView as one of two row kinds, chosen by each entry's
 * "type" field: control rows show a name, a time range, a weekday line and an on/off switch, and
 * tag rows show only a name. setData swaps in a new array and redraws. getItemViewType,
 * onCreateViewHolder and onBindViewHolder then pick the layout and fill it from the same entry. On
 * control rows, clicks, long clicks and switch changes go to the ItemClickListener passed to the
 * constructor, together with the row's adapter position. Row clicks and switch changes both arrive
 * as onItemClick2, so the receiver tells them apart by the view it is given.
 */
package com.pelbevio.index.cameraManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.FriendlyDateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraControlAdapter extends RecyclerView.Adapter<CameraControlAdapter.CameraControlViewHolder> {

    /**
     * Compared against the "type" field of each entry: 1 selects the control layout and 2 the tag
     * layout.
     */
    public static int TYPE_CONTROL = 1;
    public static int TYPE_TAG = 2;

    private Context context;
    private String logTag = getClass().getSimpleName();
    /**
     * Starts as an empty array, so getItemCount is 0 until setData is called.
     */
    private JSONArray dataArray;
    private ItemClickListener listener;

    public CameraControlAdapter(Context context, ItemClickListener mVideoItemClickListener) {
        super();
        this.context = context;
        listener = mVideoItemClickListener;
        dataArray = new JSONArray();
    }

    @Override
    public int getItemViewType(int position) {
        // The "type" field of the entry at this position; an entry without it gives 0, which
        // matches neither row kind.
        return ((JSONObject) dataArray.opt(position)).optInt("type");
    }

    /**
     * Keeps the caller's array itself rather than a copy and redraws every row.
     */
    public void setData(JSONArray mDatas) {
        dataArray = mDatas;
        notifyDataSetChanged();
    }

    /**
     * Prefixes the timeBucket string to the morning and afternoon spans. optString gives "" for a
     * missing key, so a missing time counts as empty.
     */
    public String buildTimeRange(JSONObject cameraInfo) {

        StringBuffer timeRange = new StringBuffer(context.getResources().getString(R.string.timeBucket));

        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");

        boolean isamBeginTimeNULL = TextUtils.isEmpty(amBeginTime);
        boolean isamEndTimeNULL = TextUtils.isEmpty(amEndTime);

        boolean ispmBeginTimeNULL = TextUtils.isEmpty(pmBeginTime);
        boolean ispmEndTimeNULL = TextUtils.isEmpty(pmEndTime);


        // When all four times are set and the morning end equals the afternoon start, the two
        // spans merge into one, e.g. 08:00-12:00 and 12:00-18:00 give 08:00-18:00.
        if (!isamEndTimeNULL && !ispmBeginTimeNULL && (amEndTime.equals(pmBeginTime))
                && !isamBeginTimeNULL && !ispmEndTimeNULL) {
            timeRange.append(amBeginTime);
            timeRange.append("-");
            timeRange.append(pmEndTime);
            return timeRange.toString();
        } else {
            if (!TextUtils.isEmpty(amBeginTime)) {
                timeRange.append(amBeginTime);
                timeRange.append("-");
            }
            if (!TextUtils.isEmpty(amEndTime)) {
                timeRange.append(amEndTime);
                timeRange.append("  ");
            }
            if (!TextUtils.isEmpty(pmBeginTime)) {
                timeRange.append(pmBeginTime);
                timeRange.append("-");
            }
            if (!TextUtils.isEmpty(pmEndTime)) {
                timeRange.append(pmEndTime);
            }
            return timeRange.toString();
        }
    }

    @Override
    public CameraControlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == TYPE_CONTROL) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_play_control_item, parent, false);
        }
        if (viewType == TYPE_TAG) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_tag_item, parent, false);
        }
        // The holder looks up only the views that exist in the layout chosen for this view type.
        CameraControlViewHolder cameraControlViewHolder = new CameraControlViewHolder(view, viewType);
        return cameraControlViewHolder;
    }

    @Override
    public void onBindViewHolder(CameraControlViewHolder holder, int position) {
        // The view type decides which holder fields exist: only control rows have timeRangeView,
        // workDateView and statusSwitch.
        int vType = getItemViewType(position);
        if (vType == TYPE_CONTROL) {
            JSONObject jsonObject = (JSONObject) dataArray.opt(position);
            holder.titleView.setText(jsonObject.optString("name"));
            holder.timeRangeView.setText(buildTimeRange(jsonObject));

            if (jsonObject.has("status")) {
                // The listener is detached while the checked state is set, so binding a recycled
                // row does not fire onCheckedChanged as if the user had toggled it. It is attached
                // again right after.
                holder.statusSwitch.setOnCheckedChangeListener(null);
                // A status of 0 means off; any other value means on.
                holder.statusSwitch.setChecked(jsonObject.optInt("status") == 0 ? false : true);
                holder.statusSwitch.setOnCheckedChangeListener(holder);
            }
            if (jsonObject.has("workDate")) {
                String workDate = jsonObject.optString("workDate");
                // The raw workDate value is turned into weekday names, and the line is hidden when
                // the result is empty.
                String workDates = FriendlyDateUtils.toWeekdayNames(workDate);
                if (!TextUtils.isEmpty(workDates)) {
                    holder.workDateView.setText(workDates);
                    holder.workDateView.setVisibility(View.VISIBLE);
                } else {
                    holder.workDateView.setVisibility(View.GONE);
                }
            }
        }
        if (vType == TYPE_TAG) {
            JSONObject jsonObject = (JSONObject) dataArray.opt(position);
            holder.titleView.setText(jsonObject.optString("name"));
        }
    }

    @Override
    public int getItemCount() {
        return dataArray.length();
    }

    /**
     * Returns the raw entry, or null when the position is outside the array.
     */
    public Object getItem(int position) {
        return dataArray.opt(position);
    }

    /**
     * Fields the row kind does not use stay null, and tag rows register no listeners.
     */
    public class CameraControlViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
        public TextView titleView;
        public TextView timeRangeView;
        public TextView workDateView;

        public SwitchCompat statusSwitch;

        public CameraControlViewHolder(View itemView, int type) {
            super(itemView);
            if (type == TYPE_CONTROL) {
                titleView = (TextView) itemView.findViewById(R.id.id_text_title);
                timeRangeView = (TextView) itemView.findViewById(R.id.timeRange);
                workDateView = (TextView) itemView.findViewById(R.id.workDate);
                statusSwitch = (SwitchCompat) itemView.findViewById(R.id.status_switch);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            if (type == TYPE_TAG) {
                titleView = (TextView) itemView.findViewById(R.id.id_text_title);
            }
        }

        @Override
        public void onClick(View itemView) {
            // The position is read at click time, so it reflects moves since binding. It can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            listener.onItemClick2(itemView, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View itemView) {
            listener.onItemLongClick(itemView, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // A switch change is reported like a row click, but with the switch as the view
            // instead of the row.
            listener.onItemClick2(compoundButton, getAdapterPosition());
        }
    }
}
