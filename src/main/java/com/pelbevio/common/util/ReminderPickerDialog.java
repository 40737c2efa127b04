/*
 * Shows wheel-picker dialogs that set reminder times for vaccines and prenatal checkups, or that
 * choose a year and month. One constructor prepares time mode (reminder type, hour and minute,
 * tied to a user id), and the other prepares date mode (year and month). Each show method inflates
 * its layout and wires the pickers so that scrolling updates the selection fields; those fields
 * are acted on only when the confirm button is pressed. Confirming a reminder writes each chosen
 * value to the user's row in a database opened from a raw resource and updates the caller's text
 * views. The vaccine dialog also broadcasts a computed trigger time, and the date dialog
 * broadcasts the sign-total action.
 */
package com.pelbevio.common.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelbevio.common.R;
import com.pelbevio.common.service.RemindService;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.widget.QNumberPicker;
import com.pelbevio.index.sigin.CircleSignTotalActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class ReminderPickerDialog {

    /**
     * Matched against the userid column in every update; the date-mode constructor sets it to an
     * empty string.
     */
    private final String userId;
    private final Activity activity;
    /**
     * Labels for the type picker. The picker value is an index into this array, and the vaccine
     * dialog compares the chosen label to pick a day offset.
     */
    private final String[] typeNames;
    /**
     * Labels for the hour and minute pickers, indexed from 0, so hourNames[8] is the label shown
     * for value 8.
     */
    private final String[] hourNames;
    private final String[] minuteNames;
    private String[] monthNames;
    private String[] yearNames;
    /**
     * Each show call reassigns the picker fields from a freshly inflated layout.
     */
    private QNumberPicker yearPicker;
    private QNumberPicker monthPicker;
    private QNumberPicker hourPicker;
    private QNumberPicker minutePicker;
    private QNumberPicker valuePicker;
    /**
     * Current selections hold picker values, not labels; the constructor seeds them, and the
     * change listeners overwrite them.
     */
    private Integer selectedType;
    private Integer selectedHour;
    private Integer selectedMinute;
    private Integer selectedYear;
    private Integer selectedMonth;

    /**
     * Time mode: selectedType, selectedHour and selectedMinute must be non-null, because
     * initTimePickers unboxes them into setValue.
     */
    public ReminderPickerDialog(Activity activity,String userId, Integer selectedType, Integer selectedHour, Integer selectedMinute, String[] typeNames, String[] hourNames, String[] minuteNames) {

        this.activity = activity;
        this.selectedType=selectedType;
        this.selectedHour=selectedHour;
        this.selectedMinute=selectedMinute;
        this.userId=userId;
        this.typeNames=typeNames;
        this.hourNames=hourNames;
        this.minuteNames=minuteNames;
    }

    /**
     * Date mode: the time arrays are empty, and selectedYear and selectedMonth must be non-null
     * for the same unboxing reason in initDatePickers.
     */
    public ReminderPickerDialog(Activity activity, String [] yearNames, String[] monthNames, Integer selectedYear, Integer selectedMonth) {
        this.activity=activity;
        this.monthNames=monthNames;
        this.yearNames=yearNames;
        this.userId="";
        this.selectedYear=selectedYear;
        this.selectedMonth=selectedMonth;
        this.typeNames=new String[0];
        this.hourNames=new String[0];
        this.minuteNames=new String[0];
    }

    /**
     * Shifts a date by whole calendar days using Calendar, keeping the clock time: -3 gives three
     * days earlier. A null date or 0 days returns the argument itself.
     */
    private static Date addDays(Date date, int days) {
        if (date == null || days == 0) {
            return date;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);

        return cal.getTime();
    }

    private void initTimePickers(QNumberPicker valuePicker,QNumberPicker hourPicker, QNumberPicker minutePicker) {
        // Blocking descendant focus stops the picker's inner text field from taking focus, so
        // values change only by scrolling the wheel.
        valuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Each change listener stores the new value directly in its selection field, which the
        // confirm button reads later.
        valuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedType = newVal;
            }
        });
        valuePicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }

            }
        });
        // The type picker spans 0 to typeNames.length - 1, one value per label; an empty
        // typeNames, as the date-mode constructor leaves it, gives a maximum of -1.
        valuePicker.setDisplayedValues(typeNames);
        valuePicker.setMinValue(0);
        valuePicker.setMaxValue(typeNames.length-1);
        valuePicker.setValue(selectedType);
        setDividerColor(valuePicker);

        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedHour = newVal;
            }
        });
        hourPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }

            }
        });
        // With n labels the hour values run 0 to n - 1, and the label array length matches max -
        // min + 1.
        hourPicker.setMaxValue(hourNames.length -1);
        hourPicker.setMinValue(0);
        // selectedHour serves as the index into hourNames and, on confirm, as the clock hour for
        // the stored value and the millisecond offset.
        hourPicker.setValue(selectedHour);
        hourPicker.setDisplayedValues(hourNames);
        setDividerColor(hourPicker);

        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMinute = newVal;
            }
        });
        minutePicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }

            }
        });
        minutePicker.setMaxValue(minuteNames.length - 1);
        minutePicker.setMinValue(0);
        minutePicker.setValue(selectedMinute);
        minutePicker.setDisplayedValues(minuteNames);
        setDividerColor(minutePicker);
    }

    private void initDatePickers(QNumberPicker yearPicker,QNumberPicker monthPicker){
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedYear = newVal;
            }
        });
        yearPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }

            }
        });
        yearPicker.setDisplayedValues(yearNames);
        // Year values are the years themselves, 2000 through 2099 (100 values), so yearNames[0]
        // labels 2000 and selectedYear holds a real year, not an index.
        yearPicker.setMinValue(2000);
        yearPicker.setMaxValue(2099);
        yearPicker.setValue(selectedYear);
        setDividerColor(yearPicker);

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMonth = newVal;
            }
        });
        monthPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                switch (scrollState) {
                    case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }

            }
        });
        // Months run from 1 to 12, so monthNames[0] labels month 1 and selectedMonth holds the
        // month number.
        monthPicker.setMaxValue(12);
        monthPicker.setMinValue(1);
        monthPicker.setValue(selectedMonth);
        monthPicker.setDisplayedValues(monthNames);
        setDividerColor(monthPicker);
    }

    // Replaces the picker's private selection divider drawable via reflection
    private void setDividerColor(NumberPicker picker) {
        // Finds the divider field by name among the declared fields; the loop stops at the first
        // match, and nothing changes if no such field exists.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // If the reflective set throws, the exception is only printed and the field
                    // keeps its previous drawable.
                    pf.set(picker, new ColorDrawable(
                            ContextCompat.getColor(activity, R.color.bright_foreground_material_light)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public void showVaccineReminderDialog(final TextView typeView, final TextView hoursView, final TextView minutesView, final DatabaseHelper dbHelper, final Date remindDate) {
        // Each call builds a new layout and new pickers, so every dialog starts from the current
        // selection fields, not from earlier picker state.
        LinearLayout dateTimeLayout=(LinearLayout)activity.getLayoutInflater().inflate(com.pelbevio.R.layout.view_picker_number, null);
        hourPicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.hour_picker_id);
        minutePicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.minute_picker_id);
        valuePicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.value_picker_id);
        initTimePickers(valuePicker,hourPicker, minutePicker);

        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(activity);
        builder.setTitle("疫苗提醒");
        builder.setContentView(dateTimeLayout);
        // On confirm, each non-null selection is saved in its own open, update and close cycle on
        // the vaccine_alarm row for userId.
        builder.setPositiveButton("完成",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        long datetime=0;
                        long hourms=0;
                        long minutems=0;
                        // The chosen label sets the trigger day to three days before remindDate,
                        // one day before, or the day itself; any other label leaves datetime at 0.
                        if (selectedType != null) {
                            SQLiteDatabase database = dbHelper.openDatabase(com.pelbevio.R.raw.vaccine,"vaccine.db");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", selectedType);
                            database.update("vaccine_alarm", contentValues, "userid=?", new String[]{userId});

                            String mtype=typeNames[selectedType];
                            typeView.setText(mtype);
                            if ("疫苗前三天".equals(mtype)){
                                // remindDate must be non-null here: addDays returns null for a
                                // null date, and getTime on it would throw.
                                datetime=ReminderPickerDialog.addDays(remindDate,-3).getTime();
                            }
                            if ("疫苗前一天".equals(mtype)){
                                datetime=ReminderPickerDialog.addDays(remindDate,-1).getTime();
                            }
                            if ("疫苗当天".equals(mtype)){
                                datetime=remindDate.getTime();
                            }
                            dbHelper.closeDatabase();
                        }
                        if (selectedHour != null) {
                            String hourstr;
                            // Values below 10 get a leading zero, so 7 is shown as 07.
                            if (selectedHour < 10) {
                                hourstr = "0" + String.valueOf(selectedHour);
                            } else {
                                hourstr = selectedHour.toString();
                            }
                            hoursView.setText(hourstr);
                            SQLiteDatabase database = dbHelper.openDatabase(com.pelbevio.R.raw.vaccine,"vaccine.db");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("hour", selectedHour);
                            database.update("vaccine_alarm", contentValues, "userid=?", new String[]{userId});
                            // Hours become milliseconds in int arithmetic: 8 gives 28,800,000, and
                            // even 23 gives only 82,800,000, well inside the int range.
                            hourms=selectedHour*60*60*1000;
                            dbHelper.closeDatabase();
                        }
                        if (selectedMinute != null) {
                            String minutemsStr;
                            if (selectedMinute < 10) {
                                minutemsStr = "0" + String.valueOf(selectedMinute);
                            } else {
                                minutemsStr = selectedMinute.toString();
                            }
                            minutesView.setText(minutemsStr);
                            SQLiteDatabase database = dbHelper.openDatabase(com.pelbevio.R.raw.vaccine,"vaccine.db");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("minute", selectedMinute);
                            database.update("vaccine_alarm", contentValues, "userid=?", new String[]{userId});
                            // Minutes become milliseconds: 30 gives 1,800,000.
                            minutems=selectedMinute*60*1000;
                            dbHelper.closeDatabase();
                        }
                        // The trigger time is remindDate shifted by the day offset, plus
                        // 30,600,000 ms for 08:30. If no type was selected, datetime stays 0 and
                        // only the hour and minute offsets are sent.
                        long result=datetime+hourms+minutems;
                        // The sum is broadcast with RemindService.ACTION under the extra key
                        // result.
                        Intent remind = new Intent();
                        remind.putExtra("result",result);
                        remind.setAction(RemindService.ACTION);
                        activity.sendBroadcast(remind);
                    }
                });

        // Cancel only dismisses the dialog, leaving the database and views untouched; the
        // selection fields keep whatever was scrolled to.
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Follows the vaccine dialog's flow, but on pregnancy_alarm in the pregnancycare database,
     * with no day offset and no broadcast.
     */
    public void showPregnancyReminderDialog(final TextView typeView, final TextView hoursView, final TextView minutesView, final DatabaseHelper dbHelper) {
        LinearLayout dateTimeLayout=(LinearLayout)activity.getLayoutInflater().inflate(com.pelbevio.R.layout.view_picker_number, null);
        hourPicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.hour_picker_id);
        minutePicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.minute_picker_id);
        valuePicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.value_picker_id);
        initTimePickers(valuePicker,hourPicker, minutePicker);

        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(activity);
        builder.setTitle("产检提醒");
        builder.setContentView(dateTimeLayout);
        builder.setPositiveButton("完成",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (selectedType != null) {
                            SQLiteDatabase database = dbHelper.openDatabase(com.pelbevio.R.raw.pregnancycare,"pregnancycare.db");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("type", selectedType);
                            database.update("pregnancy_alarm", contentValues, "userid=?", new String[]{userId});
                            // typeView shows the chosen label, while the database stores its
                            // index.
                            typeView.setText(typeNames[selectedType]);
                            dbHelper.closeDatabase();
                        }
                        if (selectedHour != null) {
                            String hourstr;
                            if (selectedHour < 10) {
                                hourstr = "0" + String.valueOf(selectedHour);
                            } else {
                                hourstr = selectedHour.toString();
                            }
                            hoursView.setText(hourstr);
                            SQLiteDatabase database = dbHelper.openDatabase(com.pelbevio.R.raw.pregnancycare,"pregnancycare.db");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("hour", selectedHour);
                            database.update("pregnancy_alarm", contentValues, "userid=?", new String[]{userId});
                            dbHelper.closeDatabase();
                        }
                        if (selectedMinute != null) {
                            String minutemsStr;
                            if (selectedMinute < 10) {
                                minutemsStr = "0" + String.valueOf(selectedMinute);
                            } else {
                                minutemsStr = selectedMinute.toString();
                            }
                            minutesView.setText(minutemsStr);
                            SQLiteDatabase database = dbHelper.openDatabase(com.pelbevio.R.raw.pregnancycare,"pregnancycare.db");
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("minute", selectedMinute);
                            database.update("pregnancy_alarm", contentValues, "userid=?", new String[]{userId});
                            dbHelper.closeDatabase();
                        }
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Needs the date-mode constructor: it reads selectedYear and selectedMonth, which the
     * time-mode constructor leaves null.
     */
    public void showDatePickerDialog(final TextView dateView) {
        LinearLayout dateTimeLayout=(LinearLayout)activity.getLayoutInflater().inflate(com.pelbevio.R.layout.view_picker_date, null);
        yearPicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.year_picker_id);
        monthPicker=(QNumberPicker)dateTimeLayout.findViewById(com.pelbevio.R.id.month_picker_id);
        initDatePickers(yearPicker,monthPicker);

        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(activity);
        builder.setTitle("选择日期");
        builder.setContentView(dateTimeLayout);
        builder.setPositiveButton("完成",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        String date;
                        // Builds a year-month string with a zero-padded month, so month 3 is
                        // written as -03 after the year.
                        if (selectedMonth < 10) {
                            date = String.valueOf(selectedYear) + "-0" + String.valueOf(selectedMonth);
                        } else {
                            date = String.valueOf(selectedYear) + "-" + String.valueOf(selectedMonth);
                        }
                        dateView.setText(date);
                        // The broadcast carries no extras; the chosen value appears only in
                        // dateView's text.
                        activity.sendBroadcast(new Intent(CircleSignTotalActivity.SIGN_TOTAL_ACTION));
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

}
