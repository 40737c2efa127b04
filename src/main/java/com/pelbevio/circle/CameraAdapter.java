/*
 * Renders a list of camera entries from a JSONArray of objects, each showing a name, an
 * opening-hours label and an optional weekday line. The list calls onCreateViewHolder and
 * onBindViewHolder, which hand off to createCameraViewHolder and bindCameraViewHolder; binding
 * reads the row object by position and builds the hours label with formatTimeRange. isInTimeRange
 * compares the current clock time with the same four hour fields but is not called from this
 * class. Row taps and long presses go to the injected ItemClickListener with the adapter position.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class CameraAdapter extends RecyclerView.Adapter{
    /**
     * The array is held by reference, not copied, so position lookups and getItemCount always
     * reflect the caller's current array.
     */
    private JSONArray data;
    private Context context;
    private ItemClickListener itemClickListener;
    public CameraAdapter(Context context, JSONArray mData, ItemClickListener mShopItemClickListener){
        this.context = context;
        itemClickListener = mShopItemClickListener;
        data = mData;
    }

    /**
     * Builds the label from the timeBucket string followed by the morning and afternoon hours;
     * fields that are missing or empty are skipped.
     */
    public String formatTimeRange(JSONObject cameraInfo) {
        StringBuffer timeRange = new StringBuffer(context.getResources().getString(R.string.timeBucket));
        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");

        boolean isamBeginTimeNULL =  TextUtils.isEmpty(amBeginTime);
        boolean isamEndTimeNULL =  TextUtils.isEmpty(amEndTime);
        boolean ispmBeginTimeNULL = TextUtils.isEmpty(pmBeginTime);
        boolean ispmEndTimeNULL =  TextUtils.isEmpty(pmEndTime);

        // When all four times are present and the morning end equals the afternoon start, the day
        // is shown as one span; for example 08:00-12:00 and 12:00-18:00 become "08:00-18:00".
        if (!isamEndTimeNULL && !ispmBeginTimeNULL && amEndTime.equals(pmBeginTime) && !isamBeginTimeNULL && !ispmEndTimeNULL){
            timeRange.append(amBeginTime);
            timeRange.append("-");
            timeRange.append(pmEndTime);
        }
        else{
            // Each part is appended on its own; 08:00-11:30 and 13:00-18:00 give "08:00-11:30
            // 13:00-18:00", and a begin time with no end keeps its trailing dash, such as
            // "08:00-".
            if (!TextUtils.isEmpty(amBeginTime)) {
                timeRange.append(amBeginTime);
                timeRange.append("-");
            }
            if (!TextUtils.isEmpty(amEndTime)){
                timeRange.append(amEndTime);
                timeRange.append("  ");
            }
            if (!TextUtils.isEmpty(pmBeginTime)){
                timeRange.append(pmBeginTime);
                timeRange.append("-");
            }
            if (!TextUtils.isEmpty(pmEndTime)){
                timeRange.append(pmEndTime);
            }
        }

        return timeRange.toString();
    }

    /**
     * Returns true only when the current time lies strictly inside the range for the current half
     * of the day: the morning pair before noon, the afternoon pair after. Returns false if that
     * pair is incomplete or cannot be parsed.
     */
    public boolean isInTimeRange(JSONObject cameraInfo) {
        boolean isInTimeRange = false;
        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");
        boolean isamBeginTimeNULL =  TextUtils.isEmpty(amBeginTime);
        boolean isamEndTimeNULL =  TextUtils.isEmpty(amEndTime);
        boolean ispmBeginTimeNULL = TextUtils.isEmpty(pmBeginTime);
        boolean ispmEndTimeNULL =  TextUtils.isEmpty(pmEndTime);
        Calendar now = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        int AM_PM = now.get(Calendar.AM_PM);
        try {
            // Formatting the current time to "HH:mm" and parsing it back drops the date, so it
            // falls on the same reference day as the parsed range times and the millisecond values
            // can be compared.
            long current = simpleDateFormat.parse(simpleDateFormat.format(new Date())).getTime();
            if (AM_PM == Calendar.AM){
                if (!isamBeginTimeNULL && !isamEndTimeNULL) {
                    long beginTime = simpleDateFormat.parse(amBeginTime).getTime();
                    long endTime = simpleDateFormat.parse(amEndTime).getTime();
                    // The bounds are exclusive, so at exactly 08:00 with a range of 08:00-12:00
                    // the result is false.
                    isInTimeRange = beginTime < current && current < endTime;
                }
            }
            else if (AM_PM == Calendar.PM){
                if (!ispmBeginTimeNULL && !ispmEndTimeNULL) {
                    long beginTime = simpleDateFormat.parse(pmBeginTime).getTime();
                    long endTime = simpleDateFormat.parse(pmEndTime).getTime();
                    isInTimeRange = beginTime < current && current < endTime;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isInTimeRange;
    }

    public CameraViewHolder createCameraViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false lets the row take its layout params
        // from the RecyclerView without being added to it yet.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_item,parent, false);
        CameraViewHolder holder = new CameraViewHolder(itemView);
        return holder;
    }

    public void bindCameraViewHolder(CameraViewHolder holder, int position) {
        // The cast assumes every array element is a JSONObject; opt returns null for an index out
        // of range.
        JSONObject object = (JSONObject) data.opt(position);
        holder.titleText.setText(object.optString("name"));
        holder.timeRangeText.setText(formatTimeRange(object));
        // The weekday line is shown only when the work-date field exists and FriendlyDateUtils
        // turns it into non-empty text; otherwise it is cleared, and hidden when the field is
        // present but converts to nothing.
        if (object.has("workDate")){
            String workDate = object.optString("workDate");
            String workDates = FriendlyDateUtils.toWeekdayNames(workDate);
            if (!TextUtils.isEmpty(workDates)){
                holder.workDateText.setText(workDates);
                holder.workDateText.setVisibility(View.VISIBLE);
            }
            else{
                holder.workDateText.setText("");
                holder.workDateText.setVisibility(View.GONE);
            }
        }
        else{
            holder.workDateText.setText("");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCameraViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCameraViewHolder((CameraViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    public  Object getItem(int position) {
        return data.opt(position);
    }


    /**
     * Holds the row's views and sends both tap and long press on the whole row to the adapter's
     * listener.
     */
    class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView workDateText;
        private ImageView titleImage;
        private TextView titleText;
        private TextView timeRangeText;
        public CameraViewHolder(View itemView) {
            super(itemView);
            Resources resources = itemView.getResources();
            // Half the screen width in pixels, used below as the banner image height so the image
            // stays at a fixed ratio to the screen.
            int screenWidth = resources.getDisplayMetrics().widthPixels/2;
            titleImage = (ImageView) itemView.findViewById(R.id.id_image_title);
            titleText = (TextView) itemView.findViewById(R.id.id_text_title);
            timeRangeText = (TextView) itemView.findViewById(R.id.timeRange);
            workDateText = (TextView) itemView.findViewById(R.id.workDate);
            // Sets the image's layout params directly to full width and the computed height.
            titleImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,screenWidth));
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick2(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            itemClickListener.onItemLongClick(view, getAdapterPosition());
            // Returning true marks the long press as handled.
            return true;
        }
    }
}
