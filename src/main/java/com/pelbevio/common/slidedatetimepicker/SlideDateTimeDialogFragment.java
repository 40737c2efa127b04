/*
 * Builds the whole dialog in code: an optional title and colored line, then a date picker above a
 * time picker in a scroll view, then Cancel and OK buttons. newInstance sets fields directly
 * rather than arguments, and the fragment is retained so those fields survive a configuration
 * change. OK turns the pickers' values into a Date through getSelectedDate and reports it. Cancel
 * and cancelling the dialog report onCancelled. Each button dismisses the dialog after reporting.
 */
package com.pelbevio.common.slidedatetimepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelbevio.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog of SlideDateTimePicker: a date picker over a time picker, both starting at the initial
 * date. OK reports the chosen date and time (seconds 0) to the listener's onDateTimeSet; Cancel,
 * back or a touch outside report onCancelled.
 */
public class SlideDateTimeDialogFragment extends DialogFragment {

    /**
     * These fields are set only by newInstance and are not saved in arguments or instance state.
     */
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    /**
     * When false, is24HourTime is ignored and the device's 12/24-hour setting decides.
     */
    private boolean isClientSpecified24HourTime;
    private boolean is24HourTime;
    private int theme;
    private int indicatorColor;
    private String title;

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * @param minDate                     earliest selectable date, or null
     * @param maxDate                     latest selectable date, or null
     * @param isClientSpecified24HourTime whether is24HourTime applies; otherwise the system setting does
     * @param theme                       dialog theme, or 0 for the default
     * @param indicatorColor              color of the line under the title, or 0 for none
     * @param title                       dialog title, or null for none
     */
    public static SlideDateTimeDialogFragment newInstance(SlideDateTimeListener listener,
            Date initialDate, Date minDate, Date maxDate, boolean isClientSpecified24HourTime,
            boolean is24HourTime, int theme, int indicatorColor, String title) {
        SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
        fragment.listener = listener;
        fragment.initialDate = initialDate;
        fragment.minDate = minDate;
        fragment.maxDate = maxDate;
        fragment.isClientSpecified24HourTime = isClientSpecified24HourTime;
        fragment.is24HourTime = is24HourTime;
        fragment.theme = theme;
        fragment.indicatorColor = indicatorColor;
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener and dates live only in this instance.
        setRetainInstance(true);
        // setStyle has to run before the dialog is created, which happens after onCreate.
        if (theme != 0) {
            setStyle(STYLE_NORMAL, theme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be dropped before the dialog gets its content, which is set
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getActivity();
        // 16dp in pixels, e.g. 32 at density 2.
        int padding = dip(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(padding, padding, padding, padding / 2);
            root.addView(titleView);
        }
        if (indicatorColor != 0) {
            View indicator = new View(context);
            indicator.setBackgroundColor(indicatorColor);
            root.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(2)));
        }

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.VERTICAL);
        Calendar calendar = Calendar.getInstance();
        // initialDate is required: both pickers start from its year, month, day, hour and minute.
        calendar.setTime(initialDate);

        datePicker = new DatePicker(context);
        // Calendar.MONTH is 0-based, as DatePicker expects, so no adjustment is needed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        if (minDate != null) {
            // Limits are in milliseconds; days outside them cannot be picked.
            datePicker.setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTime());
        }
        pickers.addView(datePicker);

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(isClientSpecified24HourTime ? is24HourTime : DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        pickers.addView(timePicker);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(pickers);
        // Height 0 with weight 1 lets the scroll view take only the space left by the title and
        // buttons, so the buttons stay on screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.slide_date_time_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not go through onCancel, so the listener hears onCancelled only
                // once.
                listener.onCancelled();
                dismiss();
            }
        });
        Button okButton = new Button(context);
        okButton.setText(R.string.slide_date_time_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDateTimeSet(getSelectedDate());
                dismiss();
            }
        });
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        return root;
    }

    private Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time's milliseconds, so a pick of 14:05 gives exactly
        // 14:05:00.000 on the picked day.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        return calendar.getTime();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the dialog is cancelled, e.g. with back, but not on dismiss, so it never
        // repeats the Cancel button's report.
        listener.onCancelled();
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private int dip(float value) {
        // The cast truncates: 2dp at density 1.5 is 3.0, giving 3, and 16dp at 1.5 gives 24.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
