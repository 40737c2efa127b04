/*
 * Feeds a RecyclerView from a JSONArray in which each object's "type" field picks one of two row
 * layouts: camera rows show a name, a viewing-time window and optional work days, and tag rows
 * show only a name. setData swaps in a new array and redraws every row. getItemViewType,
 * onCreateViewHolder and the holder constructor all branch on that same type value, so each holder
 * only looks up the views of its own layout. formatTimeRange builds the time text from four
 * optional HH:mm fields, and isCurrentTimeInRange checks the present time against the morning or
 * afternoon window. Clicks and long clicks on camera rows go to the supplied ItemClickListener
 * with the adapter position.
 */
package com.pelbevio.index.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.FriendlyDateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.CameraViewHolder>{
    private String tag = getClass().getSimpleName();
    private Context context;
    private ItemClickListener itemClickListener;
    private JSONArray items;
    /**
     * Values expected in each item's "type" field; any other value leaves onCreateViewHolder with
     * no layout to inflate.
     */
    public static int TYPE_CAMERA = 1;
    public static int TYPE_TAG = 2;
    public CameraAdapter(Context context, ItemClickListener mVideoItemClickListener) {
        this.context = context;
        this.itemClickListener =  mVideoItemClickListener;
        this.items = new JSONArray();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is read straight from the data, so the element at every valid position must
        // be a JSONObject; optInt yields 0 when "type" is missing.
        JSONObject item = (JSONObject) items.opt(position);
        return item.optInt("type");
    }

    /**
     * Keeps the given array reference rather than copying it, then redraws all rows.
     */
    public void setData (JSONArray mDatas) {
        this.items = mDatas;
        notifyDataSetChanged();
    }

    /**
     * Starts from a localized prefix and appends the times. When all four fields are set and the
     * morning end equals the afternoon start, the two windows merge: 07:30-12:00 plus 12:00-23:00
     * gives prefix + "07:30-23:00". Otherwise each present value is appended on its own, so
     * 08:00-11:00 and 14:00-18:00 give prefix + "08:00-11:00  14:00-18:00", with two spaces
     * between the windows. Missing fields are skipped.
     */
    public String formatTimeRange(JSONObject cameraInfo){
        StringBuffer timeRange = new StringBuffer(context.getResources().getString(R.string.timeBucket));

        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");

        boolean isamBeginTimeNULL = TextUtils.isEmpty(amBeginTime);
        boolean isamEndTimeNULL = TextUtils.isEmpty(amEndTime);
        boolean ispmBeginTimeNULL = TextUtils.isEmpty(pmBeginTime);
        boolean ispmEndTimeNULL = TextUtils.isEmpty(pmEndTime);

        //判断是否是连续时间段 07:30-12:00和12:00-23:00，即amBegin amEnd pmBegin pmEnd连续
        if(!isamEndTimeNULL && !ispmBeginTimeNULL && amEndTime.equals(pmBeginTime)
                && !isamBeginTimeNULL && !ispmEndTimeNULL){
            timeRange.append(amBeginTime);
            timeRange.append("-");
            timeRange.append(pmEndTime);

            return timeRange.toString();
        }

        if(!TextUtils.isEmpty(amBeginTime)){
            timeRange.append(amBeginTime);
            timeRange.append("-");
        }
        if(!TextUtils.isEmpty(amEndTime)){
            timeRange.append(amEndTime);
            timeRange.append("  ");
        }
        if(!TextUtils.isEmpty(pmBeginTime)){
            timeRange.append(pmBeginTime);
            timeRange.append("-");
        }
        if(!TextUtils.isEmpty(pmEndTime)){
            timeRange.append(pmEndTime);
        }

        return timeRange.toString();
    }

    //判断当前时间是否在时间段内
    public boolean isCurrentTimeInRange(JSONObject cameraInfo){
        // Only one window is consulted, chosen by Calendar.AM_PM: the morning pair before noon and
        // the afternoon pair from noon on. If either field of that pair is empty, the result stays
        // false.
        boolean result = false;

        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");

        boolean isamBeginTimeNULL = TextUtils.isEmpty(amBeginTime);
        boolean isamEndTimeNULL = TextUtils.isEmpty(amEndTime);
        boolean ispmBeginTimeNULL = TextUtils.isEmpty(pmBeginTime);
        boolean ispmEndTimeNULL = TextUtils.isEmpty(pmEndTime);

        long beginTime;
        long endTime;
        long current;
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        int AM_PM = now.get(Calendar.AM_PM);      //0: AM    1:PM
        try {
            // Formatting now as HH:mm and parsing it back drops the date and the seconds. That
            // puts current on the same base day as the parsed window bounds, so the three
            // millisecond values compare as times of day.
            current = sdf.parse(sdf.format(new Date())).getTime();
            if(AM_PM == Calendar.AM){
                if(!isamBeginTimeNULL && !isamEndTimeNULL){
                    beginTime = sdf.parse(amBeginTime).getTime();
                    endTime = sdf.parse(amEndTime).getTime();
                    // Bounds are exclusive at minute precision: with 08:00-11:30, 09:15 gives
                    // true, but exactly 08:00 or 11:30 gives false.
                    if(beginTime < current && current < endTime){
                        result = true;
                    }
                }
            }
            else if(AM_PM == Calendar.PM){
                if(!ispmBeginTimeNULL && !ispmEndTimeNULL){
                    beginTime = sdf.parse(pmBeginTime).getTime();
                    endTime = sdf.parse(pmEndTime).getTime();
                    if(beginTime < current && current < endTime){
                        result = true;
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Only the two known types inflate a layout; the type is passed on so the holder looks up
        // the matching views.
        if(viewType == TYPE_CAMERA){
             itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.camera_item, parent, false);
        }
        if(viewType == TYPE_TAG){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.camera_tag_item, parent, false);
        }
        return new CameraViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, int position) {
        int type = getItemViewType(position);
        if(type == TYPE_CAMERA) {
            //普通item
            JSONObject camera = (JSONObject) items.opt(position);
            holder.titleText.setText(camera.optString("name"));
            holder.timeRange.setText(formatTimeRange(camera));

            //工作日期
            if(camera.has("workDate")){
                String workDate = camera.optString("workDate");

                // toWeekdayNames turns the stored workDate value into display text; an empty
                // result hides the line.
                String workDates = FriendlyDateUtils.toWeekdayNames(workDate);
                if(!TextUtils.isEmpty(workDates)){
                    holder.workDate.setVisibility(View.VISIBLE);
                    holder.workDate.setText(workDates);
                }
                else{
                    holder.workDate.setVisibility(View.GONE);
                }
            }
            else{
                holder.workDate.setVisibility(View.GONE);
            }
        }
        // Tag rows carry only a title, so nothing else is bound for them.
        if(type == TYPE_TAG){
            JSONObject camera = (JSONObject) items.opt(position);
            holder.titleText.setText(camera.optString("name"));
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public Object getItem(int position) {

        return items.opt(position);
    }
    class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView imageTitle;
        private TextView titleText;
        private TextView timeRange;
        private ImageView playIcon;
        private TextView workDate;


        public CameraViewHolder(View view, int viewType) {
            super(view);

            if(viewType == TYPE_CAMERA){
                Resources resources = view.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                // The title image spans the row width and is made half the screen width tall,
                // computed from the display metrics when the holder is created.
                int width = dm.widthPixels/2;
                imageTitle = (ImageView) view.findViewById(R.id.id_image_title);
                titleText = (TextView) view.findViewById(R.id.id_text_title);
                timeRange = (TextView) view.findViewById(R.id.timeRange);
                workDate = (TextView) view.findViewById(R.id.workDate);
                playIcon =  (ImageView) view.findViewById(R.id.playIcon);
                imageTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
                // Only camera rows get click handlers, so tag rows report no clicks.
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            if(viewType == TYPE_TAG){
                titleText = (TextView) view.findViewById(R.id.id_text_title);
            }
        }

        @Override
        public void onClick(View v) {
            // The listener receives the adapter position, which getItem maps back to the JSON
            // object.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true marks the long press as handled, so no regular click follows it.
            return true;
        }
    }
}
