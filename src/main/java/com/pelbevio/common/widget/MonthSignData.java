package com.pelbevio.common.widget;

import java.util.ArrayList;
import java.util.Date;

/**
 * One month of sign-in data: the year, the 0-based month (as Calendar.MONTH) and the signed days.
 */
public class MonthSignData {

    private int year;
    private int month;
    private ArrayList<Date> signDates = new ArrayList<>();

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public ArrayList<Date> getSignDates() {
        return signDates;
    }

    public void setSignDates(ArrayList<Date> signDates) {
        this.signDates = signDates;
    }
}
