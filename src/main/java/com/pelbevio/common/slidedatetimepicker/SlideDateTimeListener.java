package com.pelbevio.common.slidedatetimepicker;

import java.util.Date;

/**
 * This class is an abstract class and clients must provide
 * an implementation for onDateTimeSet() and may override
 * onCancelled if necessary.
 */
public abstract class SlideDateTimeListener {

    /**
     * Triggered when a date and time was selected.
     * 
     * @param date
     *            the date that was selected by the user
     */
    public abstract void onDateTimeSet(final Date date);

    /**
     * Triggered when a date and time was NOT selected.
     */
    public void onCancelled() {
    }
}
