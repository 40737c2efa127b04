package com.pelbevio.common.slidedatetimepicker;

import java.util.Date;

/**
 * <p>
 * This class is the controller/manager for lifecycle of the
 * SlideDateTimeDialogFragment. In order to use the SlideDateTimePicker a
 * user must create:
 * 
 * <ul>
 * <li>a new SlideDateTimePicker by using a builder or using a constructor</li>
 * <li>a new SlideDateTimeListener that implements onDateTimeSet()</li>
 * <li>pass a FragmentManager to the SlideDateTimePicker</li>
 * <li>bind the SlideDateTimeListener to the SlideDateTimePicker</li>
 * <li>call show()</li>
 * </ul>
 * 
 * For example:
 * 
 * <pre>
 * <code>SlideDateTimePicker picker = new SlideDateTimePicker(fm);
 * picker.setListener(listener);
 * picker.show();
 * </code>
 * or
 * <code>
 * SlideDateTimePicker picker = new SlideDateTimePickerBuilder(fm)
 * 		.setListener(listener)
 * 		.build();
 * picker.show();
 * </code>
 * </pre>
 * 
 *
 */
public class SlideDateTimePicker {

    /**
     * If the client chooses to build SlideDateTimePickers this class contains
     * functionality to manage the building of a SlideDateTimePicker.
     * 
     * For example:
     * 
     * <pre>
     * <code>
     * SlideDateTimePicker picker = new SlideDateTimePickerBuilder(fm)
     * 		.setListener(listener)
     * 		.build();
     * picker.show();
     * </code>
     * </pre>
     * 
     * Note that this builder does not automatically show the picker. The client
     * must call show() explicitly
     */
    public static class SlideDateTimePickerBuilder {
        private SlideDateTimeListener listener;
        private android.support.v4.app.FragmentManager fragmentManager;
        private Date initialDate;
        private Date minDate;
        private Date maxDate;
        private boolean is24HourTime;
        private boolean clientSpecified24HourTime;
        private int theme;
        private int indicatorColor;
        private String title;

        /**
         * The manager is only stored here. The picker constructor receives it in build(), so the
         * existing-tag cleanup runs at build() time, not now.
         */
        public SlideDateTimePickerBuilder(
                android.support.v4.app.FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public SlideDateTimePickerBuilder setListener(
                SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public SlideDateTimePickerBuilder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePickerBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call makes a new picker through the public constructor, so the tag cleanup runs
         * again. Listener, initial date and title pass through as given, null included. show()
         * rejects a null listener and fills in a null date.
         */
        public SlideDateTimePicker build() {
            SlideDateTimePicker picker = new SlideDateTimePicker(fragmentManager);
            picker.setListener(listener);
            picker.setInitialDate(initialDate);
            picker.setMinDate(minDate);
            picker.setMaxDate(maxDate);
            picker.set24HourTime(is24HourTime);
            // After set24HourTime, which marks a client choice: the builder's own flag decides.
            picker.setClientSpecified24HourTime(clientSpecified24HourTime);
            picker.setTheme(theme);
            picker.setIndicatorColor(indicatorColor);
            picker.setTitle(title);
            return picker;
        }
    }

    /**
     * The SlideDateTimePicker must have a listener of type
     * SlideDateTimeListener to get the user's selection. It is bound with
     * setListener() and must be set before show() is called.
     */
    private SlideDateTimeListener listener;

    /**
     * The SlideDateTimePicker is shown as a dialog fragment and must have a
     * fragment manager
     */
    private android.support.v4.app.FragmentManager fragmentManager;

    /**
     * This is the date that the picker is initialized with. It may be supplied
     * through setInitialDate(); otherwise the current date is used.
     */
    private Date initialDate;

    /**
     * Defines the minimum time (selectable date) - optional
     */
    private Date minDate;

    /**
     * Defines the maximum time (selectable date) - optional
     */
    private Date maxDate;

    /**
     * Defines whether the client explicitly chose between 24hour and 12hour
     * time display
     */
    private boolean clientSpecified24HourTime;

    /**
     * This is a utility flag that lets the dialog fragment know whether it
     * should display date with 24hr time or with AM/PM and 1-12h time field
     */
    private boolean is24HourTime;

    /**
     * Defines the optional theme that can be used to display the dialog date
     * picker.
     */
    private int theme;

    /**
     * Defines the background color of the tab indicator
     */
    private int indicatorColor;

    /**
     * Defines the title of the SlideDateTimePicker
     */
    private String title;

    /**
     * Constructs a date time picker and provides the FragmentManager for
     * managing the picker
     * 
     * @param fragmentManager
     */
    public SlideDateTimePicker(android.support.v4.app.FragmentManager fragmentManager) {
        // Remove the current dialog fragment if previously instantiated
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        // This tag must stay identical to the one passed in show(), or an earlier dialog is not
        // found here.
        android.support.v4.app.Fragment prev = fragmentManager.findFragmentByTag("tagSlideDateTimeDialogFragment");
        // With no earlier fragment under that tag, nothing more happens before the manager is
        // stored.
        if (prev != null) {

            // Remove the existing dialog fragment and replace with new one
            ft.remove(prev);
            ft.commit();
        }
        this.fragmentManager = fragmentManager;
    }

    /**
     * Bind a listener to the SlideDateTimePicker at a later time
     * 
     * @param listener
     */
    public void setListener(SlideDateTimeListener listener) {
        // Not checked here; a null listener is accepted until show(), which throws.
        this.listener = listener;
    }

    /**
     * On passing a Date object, the date and time picker will be initialized
     * with the date
     * 
     * @param initialDate
     *            the Date object that the picker is initialized with
     */
    public void setInitialDate(Date initialDate) {
        // Null is allowed; show() replaces it with the current time.
        this.initialDate = initialDate;
    }

    /**
     * Sets the minimum date (time) that can be selected
     * 
     * @param minDate
     *            The minimum date (time) that can be selected
     */
    public void setMinDate(Date minDate) {
        // Not compared with maxDate; a minimum later than the maximum is stored unchanged.
        this.minDate = minDate;
    }

    /**
     * Sets the maximum date (time) that can be selected
     * 
     * @param maxDate
     *            The maximum date (time) that can be selected
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Private, so only set24HourTime() and the builder reach it. A client cannot mark a choice
     * without also setting is24HourTime.
     */
    private void setClientSpecified24HourTime(boolean clientSpecified24HourTime) {
        this.clientSpecified24HourTime = clientSpecified24HourTime;
    }

    /**
     * Call this method to choose between 12h and 24h time display; it also
     * marks the choice as specified by the client
     * 
     * @param is24HourTime
     *            true to use 24hr time; false to use 12 hr time (AM/PM)
     */
    public void set24HourTime(boolean is24HourTime) {
        // Passing false marks a client choice just as true does.
        setClientSpecified24HourTime(true);
        this.is24HourTime = is24HourTime;
    }

    /**
     * Call this method to set the theme for the date and time picker
     * 
     * @param theme
     *            the integer representing the theme for the dialog
     */
    public void setTheme(int theme) {
        this.theme = theme;
    }

    /**
     * The title of the picker
     * 
     * @param title
     *            the title of the picker
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Call this method to set the background color for the indicator on the
     * tab of the dialog date time picker
     * 
     * @param indicatorColor
     *            the background color of the date time picker indicator
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    /**
     * This is a required method call to display the date and time picker.
     * A listener must be bound before calling it.
     */
    public void show() {
        // Checked before the date default and dialog creation, so a failed call leaves initialDate
        // and the fragment manager untouched.
        if (this.listener == null) {
            throw new NullPointerException(
                    "Attempting to bind null listener to SlideDateTimePicker");
        }
        // The default is written back to the field. A second show() on the same picker reuses the
        // first call's time rather than the current one.
        if (this.initialDate == null) {
            this.setInitialDate(new Date());
        }
        // All settings are read at this moment; setters called after show() do not reach this
        // dialog.
        SlideDateTimeDialogFragment dialogFragment = SlideDateTimeDialogFragment
                .newInstance(listener, initialDate, minDate,
                        maxDate, clientSpecified24HourTime, is24HourTime,
                        theme, indicatorColor, title);
        // Same tag the constructor looks for; the two strings must change together.
        dialogFragment.show(fragmentManager, "tagSlideDateTimeDialogFragment");
    }

}
