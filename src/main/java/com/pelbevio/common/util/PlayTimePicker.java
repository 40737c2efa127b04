/*
 * Lets the user pick a begin and end clock time within one half of the day, using four number
 * pickers in a dialog, and writes the result back as HH:mm-HH:mm text. The constructor builds
 * two-digit labels for the chosen half and seeds the begin/end hour and minute fields from the
 * TextView's current text. show2 then inflates the pickers, sets their ranges before their values
 * and labels, and shows the dialog. One shared listener copies each scroll into those fields, and
 * the confirm button checks that end is after begin before formatting them into the TextView.
 */
package com.pelbevio.common.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.common.R;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.widget.QNumberPicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class PlayTimePicker {

    private TextView displayView;
    private Activity activity;
    /**
     * Label arrays with one entry per value of a picker's range, in order: 12 for hours and 60 for
     * minutes.
     */
    private String[] beginHourValues;
    private String[] beginMinuteValues;
    private String[] endHourValues;
    private String[] endMinuteValues;
    private QNumberPicker beginHourPicker;
    private QNumberPicker beginMinutePicker;
    private QNumberPicker endHourPicker;
    private QNumberPicker endMinutePicker;
    /**
     * Hour of day (0–23) and minute, seeded by parseTimeRange, overwritten by the listener as
     * pickers scroll, and read by isValidRange and applySelection. They persist after a cancel, so
     * a second show2 starts from the last scrolled values rather than from the TextView text.
     */
    private int beginHour;
    private int beginMinute;
    private int endHour;
    private int endMinute;
    /**
     * 0 表示选择上半天时间（0-11 时），1 表示选择下半天时间（12-23 时）
     */
    private int mode = 0;
    private String tag = this.getClass().getSimpleName();

    /**
     * The display text is read only here, so later changes to the TextView are not picked up by
     * this instance.
     */
    public PlayTimePicker(Activity context, int type, TextView currentDisplayComp) {
        this.activity = context;
        this.mode = type;
        displayView = currentDisplayComp;
        initValues(mode);
        parseTimeRange(currentDisplayComp);
    }

    public void initValues(int type) {
        beginHourValues = buildHourValues(type);
        endHourValues = buildHourValues(type);
        beginMinuteValues = buildMinuteValues();
        endMinuteValues = buildMinuteValues();
    }

    /**
     * Any type other than 0 gives afternoon labels: type 0 yields "00".."11" and type 1 yields
     * "12".."23", with one-digit hours zero-padded.
     */
    private String[] buildHourValues(int type) {
        String[] result = new String[12];
        int hour = 0;
        for (int i = 0; i < 12; i++) {
            if (type == 0) {
                hour = i;
            } else {
                hour = i + 12;
            }
            if ((hour / 10) > 0) {
                result[i] = String.valueOf(hour);
            } else {
                result[i] = "0" + String.valueOf(hour);
            }
        }
        return result;
    }

    /**
     * Labels "00" through "59", where each index equals its minute.
     */
    private String[] buildMinuteValues() {
        String[] result = new String[60];
        for (int i = 0; i < 60; i++) {
            if ((i / 10) > 0) {
                result[i] = String.valueOf(i);
            } else {
                result[i] = "0" + String.valueOf(i);
            }
        }
        return result;
    }

    /**
     * Expects "HH:mm-HH:mm". An empty side, or a text without "-", leaves that field at its
     * current value (0 at construction).
     */
    private void parseTimeRange(TextView currentDisplayComp) {
        String timeRange = currentDisplayComp.getText().toString();
        if (timeRange != null) {
            String[] times = timeRange.split("-");
            String beginTime = times[0];
            String endTime = times.length > 1 ? times[1] : "";
            // Only the hour of day and minute of each parsed Date are used, read through a
            // Calendar in the default time zone.
            Calendar calendar = Calendar.getInstance();
            if (!TextUtils.isEmpty(beginTime)) {
                calendar.setTime(FriendlyDateUtils.parseClockTime(beginTime));
                beginHour = calendar.get(Calendar.HOUR_OF_DAY);
                beginMinute = calendar.get(Calendar.MINUTE);
            }
            if (!TextUtils.isEmpty(endTime)) {
                calendar.setTime(FriendlyDateUtils.parseClockTime(endTime));
                endHour = calendar.get(Calendar.HOUR_OF_DAY);
                endMinute = calendar.get(Calendar.MINUTE);
            }
        }
    }

    public String[] getBeginHourValues() {
        return beginHourValues;
    }

    public String[] getBeginMinuteValues() {
        return beginMinuteValues;
    }

    public String[] getEndHourValues() {
        return endHourValues;
    }

    public String[] getEndMinuteValues() {
        return endMinuteValues;
    }

    /**
     * Must run before setupPickers, because setValue keeps a value within the current range and
     * setDisplayedValues rejects an array shorter than the range. Picker values are real hours, so
     * in mode 1 the value 14 shows label index 2, "14"; a mode other than 0 or 1 leaves the hour
     * ranges as they were.
     */
    private void configureRanges() {
        if (mode == 0) {
            beginHourPicker.setMinValue(0);
            beginHourPicker.setMaxValue(11);
            endHourPicker.setMinValue(0);
            endHourPicker.setMaxValue(11);
        } else if (mode == 1) {
            beginHourPicker.setMinValue(12);
            beginHourPicker.setMaxValue(23);
            endHourPicker.setMinValue(12);
            endHourPicker.setMaxValue(23);
        }
        beginMinutePicker.setMinValue(0);
        beginMinutePicker.setMaxValue(59);
        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);
    }

    /**
     * One listener serves all four pickers and tells them apart by comparing against the picker
     * fields, so show2 must assign those fields before this runs. Blocking descendant focus keeps
     * the pickers' child views from taking focus.
     */
    private void setupPickers(QNumberPicker beginHourComp, QNumberPicker beginMinuteComp, QNumberPicker endHourComp,
            QNumberPicker endMinuteComp) {
        beginHourComp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        beginMinuteComp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endHourComp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endMinuteComp.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        PlayTimeOnChangeListener playTimeOnChangeListener = new PlayTimeOnChangeListener();
        beginHourComp.setOnValueChangedListener(playTimeOnChangeListener);
        beginHourComp.setDisplayedValues(getBeginHourValues());
        beginHourComp.setValue(beginHour);
        // Reading the value back makes beginHour match what the picker actually holds when the
        // parsed hour lies outside the mode's range, such as a begin hour of 0 from empty text
        // while mode is 1.
        beginHour = beginHourComp.getValue();
        setDividerColor(beginHourComp);

        beginMinuteComp.setOnValueChangedListener(playTimeOnChangeListener);
        beginMinuteComp.setValue(beginMinute);
        beginMinuteComp.setDisplayedValues(getBeginMinuteValues());
        setDividerColor(beginMinuteComp);

        endHourComp.setOnValueChangedListener(playTimeOnChangeListener);
        endHourComp.setValue(endHour);
        // The same read-back applies to the end hour; minutes always fit 0–59, so they are not
        // read back.
        endHour = endHourComp.getValue();
        endHourComp.setDisplayedValues(getEndHourValues());
        setDividerColor(endHourComp);

        endMinuteComp.setOnValueChangedListener(playTimeOnChangeListener);
        endMinuteComp.setValue(endMinute);
        endMinuteComp.setDisplayedValues(getEndMinuteValues());
        setDividerColor(endMinuteComp);
    }

    // Recolors the picker's selection divider through its private field
    private void setDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        // Stops at the first field with that name. If NumberPicker has no such field, the divider
        // keeps its default and nothing is reported, and a failing set is only printed.
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(ContextCompat.getColor(activity, R.color.bright_foreground_material_light)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Each call inflates new pickers and replaces the picker fields, so the listener and setup act
     * on the dialog being built.
     */
    public void show2() {
        LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater().inflate(
                com.pelbevio.R.layout.view_camera_playtime_picker, null);
        beginHourPicker = (QNumberPicker) dateTimeLayout.findViewById(com.pelbevio.R.id.playBeginHour);
        beginMinutePicker = (QNumberPicker) dateTimeLayout.findViewById(com.pelbevio.R.id.playBeginMinute);
        endHourPicker = (QNumberPicker) dateTimeLayout.findViewById(com.pelbevio.R.id.playEndHour);
        endMinutePicker = (QNumberPicker) dateTimeLayout.findViewById(com.pelbevio.R.id.playEndMinute);
        configureRanges();
        setupPickers(beginHourPicker, beginMinutePicker, endHourPicker, endMinutePicker);

        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(activity);
        builder.setTitle(com.pelbevio.R.string.selectTime);
        builder.setContentView(dateTimeLayout);
        // The dialog is dismissed before validation, so an invalid range shows its toast after the
        // dialog has closed and leaves the TextView unchanged.
        builder.setPositiveButton(com.pelbevio.R.string.complete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                applySelection();
            }
        });
        // Cancel only dismisses: the TextView stays as it was, but values scrolled into the fields
        // are kept.
        builder.setNegativeButton(com.pelbevio.R.string.cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private boolean isValidRange() {
        // Times are built without zero padding, e.g. "9:5", before being passed to parseClockTime.
        String beginTimeStr = beginHour + ":" + beginMinute;
        String endTimeStr = endHour + ":" + endMinute;
        Date beginTime = FriendlyDateUtils.parseClockTime(beginTimeStr);
        Date endTime = FriendlyDateUtils.parseClockTime(endTimeStr);
        // Accepts only an end strictly later than the begin, so equal times such as 10:30 to 10:30
        // are rejected. Both times fall on the same day, so in mode 0 a range from 11:00 to 01:00
        // is rejected too.
        return endTime.compareTo(beginTime) == 1;
    }

    private void applySelection() {
        if (!isValidRange()) {
            Toast.makeText(activity, com.pelbevio.R.string.invalidTimes, Toast.LENGTH_SHORT).show();
        } else {
            StringBuffer date = new StringBuffer();
            String beginPlayAsHour;
            String beginPlayAsMinute;
            String endPlayAsHour;
            String endPlayAsMinute;

            // Pads each field to two digits: begin 9:5 and end 10:0 become "09:05-10:00", the form
            // parseTimeRange reads.
            if (beginHour / 10 <= 0) {
                beginPlayAsHour = "0" + beginHour;
            } else {
                beginPlayAsHour = String.valueOf(beginHour);
            }
            if (beginMinute / 10 <= 0) {
                beginPlayAsMinute = "0" + beginMinute;
            } else {
                beginPlayAsMinute = String.valueOf(beginMinute);
            }

            if (endHour / 10 <= 0) {
                endPlayAsHour = "0" + endHour;
            } else {
                endPlayAsHour = String.valueOf(endHour);
            }

            if (endMinute / 10 <= 0) {
                endPlayAsMinute = "0" + endMinute;
            } else {
                endPlayAsMinute = String.valueOf(endMinute);
            }

            date.append(beginPlayAsHour).append(":").append(beginPlayAsMinute);
            date.append("-");
            date.append(endPlayAsHour).append(":").append(endPlayAsMinute);
            
            displayView.setText(date);
        }
    }

    /**
     * A non-static inner class, so it can write the enclosing object's fields. newVal is the
     * picker's value, the real hour or minute, not the label index.
     */
    class PlayTimeOnChangeListener implements NumberPicker.OnValueChangeListener {

        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (picker == beginHourPicker) {
                beginHour = newVal;
            } else if (picker == beginMinutePicker) {
                beginMinute = newVal;
            } else if (picker == endHourPicker) {
                endHour = newVal;
            } else if (picker == endMinutePicker) {
                endMinute = newVal;
            }
        }
    }
}
