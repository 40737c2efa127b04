/*
 * Lets the user pick which of the seven weekdays apply and returns the choice as a comma-separated
 * string under CameraControlEditActivity.WORKDATE_KEY. The starting selection comes from the same
 * key in the launching intent. getWorkDates parses it into the list that WorkDateAdapter both
 * shows and edits. A tap on a row or its mark goes from WeekDayViewHolder through
 * WorkDateClickListener to toggleDay, which changes that list and redraws the row. The send button
 * serializes the list and returns it with RESULT_OK.
 */
package com.pelbevio.index.cameraManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.IconFontUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraWorkDateEditActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ItemClickListener itemClickListener;
    private WorkDateAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initActivity so that view lookups made afterwards find this
        // screen's views.
        setContentView(R.layout.activity_camera_workdate_edit);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.id_fa_send).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        itemClickListener = new WorkDateClickListener();
        // The adapter works on the list built by getWorkDates itself, and toggleDay edits that
        // list in place.
        adapter = new WorkDateAdapter(getWorkDates());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Splits the incoming string into day labels, e.g. "1,3,5" becomes ["1","3","5"]; an empty
     * string gives no labels. Returns null when the extras lack WORKDATE_KEY.
     */
    private ArrayList getWorkDates() {
        Bundle bundle = getIntent().getExtras();
        ArrayList weekDays = null;
        if (bundle.containsKey(CameraControlEditActivity.WORKDATE_KEY)) {
            String[] workDateStrs = bundle.getString(CameraControlEditActivity.WORKDATE_KEY).split(",");
            weekDays = new ArrayList<String>();
            for (String weekDay : workDateStrs) {
                // Skips empty pieces, such as the middle one in "1,,3".
                if (!weekDay.isEmpty()) weekDays.add(weekDay);
            }
        }
        return weekDays;
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back:
                // Back finishes without setting a result, so the caller receives RESULT_CANCELED.
                finish();
                break;
            case R.id.id_fa_send:
                Intent intent = new Intent();
                // The days are sorted and joined, e.g. "1,3,5", at the moment send is pressed.
                intent.putExtra(CameraControlEditActivity.WORKDATE_KEY, adapter.serializeDays());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * A tap counts only when the reported view's id is the row root (workDateItemLayout) or the
     * mark (selectedFlag). Long clicks do nothing.
     */
    class WorkDateClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View itemView, int position) {
            switch (itemView.getId()) {
                case R.id.selectedFlag:
                case R.id.workDateItemLayout:
                    adapter.toggleDay(position);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemLongClick(View itemView, int position) {
        }
    }

    class WeekDayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView weekDayName;
        private TextView selectedFlag;

        public WeekDayViewHolder(View itemView) {
            super(itemView);
            weekDayName = (TextView) itemView.findViewById(R.id.weekDayName);
            selectedFlag = (TextView) itemView.findViewById(R.id.selectedFlag);

            IconFontUtil.setIconFont(CameraWorkDateEditActivity.this.getApplicationContext(), selectedFlag, "iconfont_pelbevio.ttf");

            itemView.setOnClickListener(this);
            // A tap on the mark reports the mark itself, whose selectedFlag id the click listener
            // also accepts.
            selectedFlag.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the listener field at click time, so it must be set before the first tap, as
            // initViews does.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    /**
     * Always shows seven rows, positions 0 to 6, labelled by FriendlyDateUtils.toChineseWeekday.
     * Row p stands for the label "p+1" in weekDays.
     */
    class WorkDateAdapter extends RecyclerView.Adapter<WeekDayViewHolder> {

        /**
         * Holds the selected day labels "1" to "7" as strings, in the order they were added.
         */
        List<String> weekDays;

        public WorkDateAdapter(List weekDays) {
            this.weekDays = weekDays;
        }

        @Override
        public WeekDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.work_date_item, parent, false);
            WeekDayViewHolder weekDayViewHolder = new WeekDayViewHolder(view);
            return weekDayViewHolder;
        }

        @Override
        public void onBindViewHolder(WeekDayViewHolder holder, int position) {
            holder.weekDayName.setText(FriendlyDateUtils.toChineseWeekday(position));
            updateDayColor(holder, position);
        }

        /**
         * Colours the row's mark with colorAccent when its label is selected and with lightgrey
         * when it is not.
         */
        private void updateDayColor(WeekDayViewHolder holder, int position) {
            String weekDay = dayLabel(position);
            for (int i = 1; i <= 7; i++) {
                if (weekDays.contains(weekDay)) {
                    holder.selectedFlag.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                } else {
                    holder.selectedFlag.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.lightgrey));
                }
            }
        }

        private String dayLabel(int position) {
            // Position 0 gives "1" and position 6 gives "7", matching the labels stored in
            // weekDays.
            return String.valueOf((position + 1));
        }

        @Override
        public int getItemCount() {
            return 7;
        }

        /**
         * Removes the label when present and adds it when absent, e.g. tapping position 2 toggles
         * "3". The last remaining day is never removed: a toast is shown and the list stays
         * unchanged.
         */
        private void toggleDay(int position) {
            String weekDay = dayLabel(position);
            if (weekDays.contains(weekDay)) {
                if (weekDays.size() == 1) {
                    Toast.makeText(getApplicationContext(), R.string.noCameraPlayWorkDate, Toast.LENGTH_SHORT).show();
                } else {
                    weekDays.remove(weekDay);
                }
            } else {
                // New labels go at the end, so the order is only restored by the sort in
                // serializeDays.
                weekDays.add(weekDay);
            }
            // Redraws the row even when nothing changed, which is harmless.
            notifyItemChanged(position);
        }

        /**
         * Sorts as strings, which matches numeric order only because labels are single digits "1"
         * to "7". The trailing comma is cut off, e.g. ["5","1"] gives "1,5". No entry gives "".
         */
        private String serializeDays() {
            Collections.sort(weekDays);
            StringBuffer stringBuffer = new StringBuffer();
            for (String weekDay : weekDays) {
                stringBuffer.append(weekDay).append(",");
            }
            return stringBuffer.length() > 0 ? stringBuffer.substring(0, stringBuffer.length() - 1) : "";
        }
    }
}
