/*
 * Lists prenatal checkup records held as JSON objects and lets the user tick each one done or
 * change its date. Both changes are written to the pregnancy_care table and back into the row's
 * JSON object. Each bind fills in the count, key point and date, shows an overdue marker for dates
 * before today, and picks the check glyph from p_status. Tapping the check glyph flips the status,
 * and tapping the edit glyph opens a SlideDateTimePicker whose result is stored and redrawn. Each
 * handler that writes to the database opens it through DatabaseHelper and closes it before
 * returning.
 */
package com.pelbevio.index.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.slidedatetimepicker.SlideDateTimeListener;
import com.pelbevio.common.slidedatetimepicker.SlideDateTimePicker;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckTimeAdapter extends RecyclerView.Adapter<CheckTimeAdapter.CheckTimeViewHolder> {
    private Context context;
    private JSONArray items;
    /**
     * The date picker is shown through this FragmentManager.
     */
    private FragmentManager fragmentManager;
    private ItemClickListener itemClickListener;

    public CheckTimeAdapter(Context context, ItemClickListener iItemClickListener, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.itemClickListener = iItemClickListener;
        this.items = new JSONArray();
    }

    @Override
    public CheckTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.checktime_item, viewGroup, false);
        CheckTimeViewHolder viewHolder = new CheckTimeViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CheckTimeViewHolder holder, int position) {
        // Both click listeners capture this object and write the status and date back into it, so
        // a later rebind shows the edited values.
        final JSONObject object = this.items.optJSONObject(position);

        // This row key is the argument of every "id=?" update below.
        final String p_id = object.optString("p_id");
        holder.examineCountView.setText(object.optString("p_examinecount"));
        holder.keyPointView.setText(object.optString("p_keypoint"));
        String p_date = object.optString("p_date");
        holder.spaceView.setText(p_date);

        //时间到期与否
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and reparsing today drops the time of day, so both sides are at midnight. A
        // checkup dated today is not marked overdue; only earlier dates are. An unparsable p_date
        // hides the marker.
        Date currentTime = new Date();
        try {
            Date currentDate = df.parse(df.format(currentTime));
            Date checktDate = df.parse(p_date);
            if (checktDate.before(currentDate)) {
                holder.outOfTimeView.setVisibility(View.VISIBLE);
            } else {
                holder.outOfTimeView.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) {
            holder.outOfTimeView.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
        final TextView checkView = holder.checkView;
        int p_status = object.optInt("p_status");
        // p_status 1 shows the check glyph. Any other value, including a missing field read as 0,
        // shows the unchecked glyph.
        if (p_status == 1) {
            checkView.setText(R.string.fa_check);
        } else {
            checkView.setText(R.string.fa_nocheck);
        }

        // The listeners are set again on every bind, so a recycled holder acts on its current
        // row's object and p_id.
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatabaseHelper dbManager = new DatabaseHelper(context);
                SQLiteDatabase database = dbManager.openDatabase(R.raw.pregnancycare, "pregnancycare.db");

                String selectText = context.getResources().getString(R.string.fa_check);
                // The state is read from the glyph text, not from object, so a tap always inverts
                // what the user sees.
                if (TextUtils.equals(checkView.getText(), selectText)) {
                    // Unticking stores 0 in both the table and the JSON object.
                    checkView.setText(R.string.fa_nocheck);
                    ContentValues values = new ContentValues();
                    values.put("p_status", 0);
                    database.update("pregnancy_care", values, "id=?", new String[]{p_id});
                    try {
                        object.putOpt("p_status", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Ticking stores 1 in both places, then shows a short toast.
                    checkView.setText(R.string.fa_check);
                    ContentValues values = new ContentValues();
                    values.put("p_status", 1);
                    database.update("pregnancy_care", values, "id=?", new String[]{p_id});
                    try {
                        object.putOpt("p_status", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast toast = Toast.makeText(context, "完成一次产检,棒棒哒!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                // Closed after either branch, so the database handle lasts only for this tap.
                dbManager.closeDatabase();
            }
        });

        holder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so the picker starts from the most recently picked date rather
                // than the one seen at bind time.
                String p_date = object.optString("p_date");
                final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                SlideDateTimePicker.SlideDateTimePickerBuilder sdtp = new SlideDateTimePicker.SlideDateTimePickerBuilder(fragmentManager);
                sdtp.setTitle("选择日期");

                sdtp.setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        // The picked date is stored as yyyy-MM-dd, the same pattern the bind code
                        // parses.
                        String brithdateStr = df.format(date);

                        DatabaseHelper dbManager = new DatabaseHelper(context);
                        SQLiteDatabase db = dbManager.openDatabase(R.raw.pregnancycare, "pregnancycare.db");

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("p_date", brithdateStr);
                        db.update("pregnancy_care", contentValues, "id=?", new String[]{p_id});

                        try {
                            object.putOpt("p_date", brithdateStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sets the shown date directly, with no adapter notify.
                        holder.spaceView.setText(brithdateStr);

                        Date currentTime = new Date();
                        // Same overdue rule as in binding. The string was just produced by df, so
                        // parsing it succeeds.
                        try {
                            Date currentDate = df.parse(df.format(currentTime));
                            Date checktDate = df.parse(brithdateStr);
                            if (checktDate.before(currentDate)) {
                                holder.outOfTimeView.setVisibility(View.VISIBLE);
                            } else {
                                holder.outOfTimeView.setVisibility(View.INVISIBLE);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        dbManager.closeDatabase();

                    }
                });
                // If p_date does not parse, the catch skips setInitialDate, so the picker opens
                // with no initial date set.
                Date bd = null;
                try {
                    bd = df.parse(p_date);
                    if (bd != null) {
                        sdtp.setInitialDate(bd);
                    } else {
                        sdtp.setInitialDate(new Date());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                sdtp.build()
                        .show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    /**
     * Keeps the passed array itself; the click handlers edit its objects in place.
     */
    public void setItems(JSONArray stringArrayList) {
        items = stringArrayList;
        notifyDataSetChanged();
    }

    public JSONArray getItems() {
        return this.items;
    }

    /**
     * Holds one row's views. The check and edit views get their listeners in onBindViewHolder;
     * only a tap on the table layout goes through this holder's onClick.
     */
    class CheckTimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView examineCountView;
        TextView outOfTimeView;
        TextView keyPointView;
        TextView spaceView;
        TextView checkView;
        TextView editView;
        TableLayout checkTimeLayout;

        public CheckTimeViewHolder(View v) {
            super(v);

            examineCountView = (TextView) v.findViewById(R.id.p_examinecount_id);
            outOfTimeView = (TextView) v.findViewById(R.id.p_outoftime_id);
            keyPointView = (TextView) v.findViewById(R.id.p_keypoint_id);
            spaceView = (TextView) v.findViewById(R.id.p_space_id);
            checkView = (TextView) v.findViewById(R.id.id_fa_check);
            editView = (TextView) v.findViewById(R.id.p_edit_id);
            // The fa_check and fa_nocheck strings on these two views are drawn in the font from
            // iconfont_pelbevio.ttf.
            IconFontUtil.applyTypeface(context, editView, "iconfont_pelbevio.ttf");
            checkView.setTextColor(ContextCompat.getColor(context, R.color.colorControlNormal));
            IconFontUtil.applyTypeface(context, checkView, "iconfont_pelbevio.ttf");

            checkTimeLayout = (TableLayout) v.findViewById(R.id.checkTimeId);
            // Made clickable so that taps on the table area reach onClick.
            checkTimeLayout.setClickable(true);
            checkTimeLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick2(view, getAdapterPosition());
        }
    }
}
