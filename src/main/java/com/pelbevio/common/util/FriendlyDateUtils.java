/*
 * Turns timestamp strings into Dates and into Chinese display labels for a message list: clock
 * time, 昨天, weekday, month-day or full date, plus the time left on a mute and weekday names. The
 * accepted forms are yyyy-MM-dd HH:mm:ss.SSS, yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, MM月dd日 and HH:mm.
 * Most methods reuse the one static formatter, so each sets its own pattern with applyPattern
 * right before it parses or formats. Helpers such as parseDateTime and formatIsoDate leave that
 * formatter on a different pattern, which is why callers set theirs again after calling one.
 * Parsing usually tries the millisecond pattern first and then the seconds-only one. Unparsable
 * input yields null, except in normalizeToDate and toIsoDateString, which hand the input string
 * back.
 */
package com.pelbevio.common.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendlyDateUtils {
    /**
     * Shared by most methods below. Its pattern is whatever the last applyPattern call set, so it
     * must be set again before each parse or format.
     */
    static private final SimpleDateFormat formatter = new SimpleDateFormat();
    static String tag = "FriendlyDateUtils";

    // 格式化相对时间，inAnotherDate 为前一条消息的时间，间隔过短时返回null
    public static String formatRelativeTime(String inMessageDate, String inAnotherDate){
        // A local formatter is used here so that the pattern switch in the fallbacks below does
        // not change the shared formatter.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Date nDate = new Date(); //获取手机的此时此刻的时间
        Date cDate = null; //当前消息的日期
        Date pDate = null; //前一条消息的日期

        Calendar nCalendar = Calendar.getInstance(); //日历类，获取此时此刻的时间
        Calendar cCalendar = Calendar.getInstance(); //日历类，获取当前消息的日期
        Calendar pCalendar = Calendar.getInstance(); //日历类，获取前一条消息的日期

        String rDateString = null; //最后处理过后得到的结果

        // parse(String) only needs the start of the text to match. After the switch to the
        // seconds-only pattern, both forms are accepted, and the pattern stays switched for the
        // previous-message parse below.
        try {
            cDate = mDateFormat.parse(inMessageDate); //解析当前消息的日期
        }catch (ParseException e){
            mDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss"); //带毫秒的格式解析失败，然后再尝试不带毫秒的格式
            try {
                cDate = mDateFormat.parse(inMessageDate); //获取消息里面精确到秒的日期
            }catch (ParseException e1){
                return null;
            }
        }
        // Uses whichever pattern is current. If the current message needed the fallback, the
        // previous one is read with the seconds-only pattern, which also accepts a millisecond
        // string by ignoring the trailing .SSS. If either date fails to parse, the method returns
        // null.
        try {
            pDate = mDateFormat.parse(inAnotherDate); //解析前一条消息的日期
        }catch (ParseException e){
            mDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss"); //带毫秒的格式解析失败，然后再尝试不带毫秒的格式
            try {
                pDate = mDateFormat.parse(inAnotherDate); //获取消息里面精确到秒的日期
            }catch (ParseException e1){
                return null;
            }
        }

        if(cDate != null && pDate != null){
            nCalendar.setTime(nDate); //获取手机系统的此时此刻
            cCalendar.setTime(cDate); //获取消息的系统日期
            pCalendar.setTime(pDate); //获取消息的系统日期

            int nCalendarYear = nCalendar.get(Calendar.YEAR); //手机系统的此时此刻读取年份
            int nCalendarDayOther = nCalendar.get(Calendar.DAY_OF_MONTH); //这个日期是在这个月中的第几设，是距离1号的天数

            int cCalendarYear = cCalendar.get(Calendar.YEAR); //传过来的消息的年份
            int cCalendarDayOther = cCalendar.get(Calendar.DAY_OF_MONTH); //这个日期是在这个月中的第几设，是距离1号的天数
            int pCalendarDayOther = pCalendar.get(Calendar.DAY_OF_MONTH); //这个日期是在这个月中的第几设，是距离1号的天数

            if(nCalendarYear == cCalendarYear){ //如果今年和消息的时间年是一样的
                // 604800000 is 7 × 86,400,000 ms. A message time later than now gives a negative
                // difference, so it also falls into this branch.
                if((nDate.getTime() - cDate.getTime()) < 604800000){ //如果当前时间和消息时间不超过一周
                    // Only DAY_OF_MONTH is compared here and in the next branch, so within the
                    // week window a day is matched by its number in the month.
                    if(nCalendarDayOther == cCalendarDayOther){ //如果当前日期和时间是同一天，只显示时间

                        // minGapMillis is 300,000 ms. A previous message at 10:00:00 and a current
                        // one at 10:04:59 give 299,000, which leaves null, so no label is shown. A
                        // current one at 10:05:01 gives 301,000 and yields 10:05, since %tR is
                        // 24-hour HH:mm.
                        long gap = cDate.getTime() - pDate.getTime();
                        if(gap > minGapMillis) {
                            rDateString = String.format("%1$tR", cCalendar);
                        }
                    }else if((nCalendarDayOther - cCalendarDayOther) == 1){ //往前推一天，昨天
                        long gap = cDate.getTime() - pDate.getTime();
                        if(gap > minGapMillis) {
                            rDateString = "昨天" + " " + String.format("%1$tR", cCalendar);
                        }
                    }else if(cCalendarDayOther == pCalendarDayOther){
                        long gap = cDate.getTime() - pDate.getTime();
                        if(gap > minGapMillis) {
                            rDateString = toWeekdayName(cCalendar.get(Calendar.DAY_OF_WEEK)) + " " + String.format("%1$tR", cCalendar);
                        }
                    }else{
                        // A message on a different day from the previous one always gets a weekday
                        // label, whatever the gap.
                        rDateString = toWeekdayName(cCalendar.get(Calendar.DAY_OF_WEEK)) + " " + String.format("%1$tR", cCalendar);
                    }
                }else{ //超过一周的消息，例如：8-12 11:12
                    // %tm and %td give a zero-padded two-digit month and day.
                    rDateString = String.format("%1$tm-%1$td", cCalendar) + " " + String.format("%1$tR", cCalendar);
                }
            }else{ //如果不是今年就显示：年 月 日 时 分
                // Unlike the branch above, month and day are appended unpadded. Calendar.MONTH is
                // 0-based, so a MONTH of 2 is written as 3.
                StringBuffer sb = new StringBuffer(cCalendarYear + "年");
                int tempInt = cCalendar.get(Calendar.MONTH) + 1;
                sb.append(tempInt + "月").append(cCalendarDayOther + "日" + " ").append(String.format("%1$tR", cCalendar));
                rDateString = sb.toString();
            }
        }
        // Null when a gap check failed, which here covers both failed parses and messages too
        // close to the previous one.
        return rDateString;
    }


    /**
     * Returns null for null or empty input, and when neither pattern matches. The MM月dd日 fallback
     * carries no year, so the Date gets the formatter's default epoch year.
     */
    public static Date parsePublishTime(String pubishTime) {
        if (!TextUtils.isEmpty(pubishTime)) {
            formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = formatter.parse(pubishTime);
                return date;
            } catch (ParseException e) {
                formatter.applyPattern("MM月dd日");

                try {
                    Date date = formatter.parse(pubishTime);
                    return date;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the String 今天 when DateUtils.isToday says the parsed time falls on the current day.
     * Otherwise it returns a JSONObject with Month and DayOfMonth, or null when parsePublishTime
     * fails, so callers must check the runtime type.
     */
    public static Object describePublishTime(String pubishTime) {
        Date parsedDate = parsePublishTime(pubishTime);

        if(parsedDate != null) {
            Object post;
            if(DateUtils.isToday(parsedDate.getTime())){
                post = "今天";
            }else {
                JSONObject monthDay = monthDayJson(parsedDate);
                post = monthDay;
            }
            return post;
        }
        return null;
    }

    /**
     * Returns month/day JSON for pubLishTime when its month or day of month differs from
     * anotherDate's. It returns null when both match or when either fails to parse. Years are not
     * compared, so the same month and day in different years also gives null.
     */
    public static Object  describeDateChange(String pubLishTime,String anotherDate){
        JSONObject monthDay = null;
        Date dateCurrent = FriendlyDateUtils.parsePublishTime(pubLishTime);
        Date dateAnother = FriendlyDateUtils.parsePublishTime(anotherDate);
        formatter.applyPattern("MM月dd日");

        if(dateCurrent != null && dateAnother != null){
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateCurrent);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(dateAnother);

            int c_month = cal.get(Calendar.MONTH); //传过来的消息的月份从0开始算的
            int a_month = cal2.get(Calendar.MONTH); //前后消息的系统月份
            int c_day = cal.get(Calendar.DAY_OF_MONTH); //传过来的消息这个月的某天
            int a_day = cal2.get(Calendar.DAY_OF_MONTH); //传过来的消息这个月的某天
            if (c_month == a_month) {
                if (c_day != a_day) {
                    monthDay = monthDayJson(dateCurrent);
                }
            } else {
                monthDay = monthDayJson(dateCurrent);
            }
        }
        return monthDay;
    }

    // Datetimes
    public static String toWeekdayName(int day) {
        // Takes a Calendar.DAY_OF_WEEK value. Any value outside SUNDAY to SATURDAY returns just
        // the 星期 prefix.
        String week = "星期";
        switch (day) {
            case Calendar.MONDAY:
                week += "一";
                break;
            case Calendar.TUESDAY:
                week += "二";
                break;
            case Calendar.WEDNESDAY:
                week += "三";
                break;
            case Calendar.THURSDAY:
                week += "四";
                break;
            case Calendar.FRIDAY:
                week += "五";
                break;
            case Calendar.SATURDAY:
                week += "六";
                break;
            case Calendar.SUNDAY:
                week += "日";
                break;

        }
        return week;
    }

    /**
     * Converts Calendar.DAY_OF_WEEK, where SUNDAY is 1 and MONDAY is 2, to Monday-first numbering
     * from 1 to 7. So SUNDAY becomes 7 and MONDAY becomes 1, and any other input is returned
     * unchanged.
     */
    public static int toIsoWeekday(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }

        return day;
    }

    public static String currentTimestamp() {
        return currentTimestampFormatted();
    }

    /**
     * Produces 17 digits with no separators: a 4-digit year, then two digits each for month, day,
     * 24-hour hour, minute and second, then 3 digits of milliseconds.
     */
    public static String currentTimestampFormatted() {
        return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", new Date());
    }

    /**
     * The output matches the first pattern that parseDateTime and formatMessageTime try, so these
     * strings can be parsed back.
     */
    public static String nowDateTimeString() {
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return formatter.format(new Date());
    }

    public static String normalizeToDate(String inMessageDate) {
        Date date = parseDateTime(inMessageDate);

        formatter.applyPattern("yyyy-MM-dd");

        // When parseDateTime returned null, format throws and the catch retries with the
        // seconds-only pattern. If that also fails, the input string is returned unchanged.
        try {
            inMessageDate = formatter.format(date);

        } catch (Exception e) {
            formatter.applyPattern("yyyy-MM-dd HH:mm:ss");


            try {
                Date parseDate = formatter.parse(inMessageDate);
                formatter.applyPattern("yyyy-MM-dd");

                inMessageDate = formatter.format(parseDate);

            } catch (ParseException e1) {

            }
        }

        return inMessageDate;
    }

    /**
     * Returns null when neither the millisecond nor the seconds-only pattern matches. Otherwise
     * the parsed Date is labelled by formatRelativeDate.
     */
    public static String formatMessageTime(String inMessageDate){
        String rDateString = null;
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            rDateString = formatRelativeDate(formatter.parse(inMessageDate));
        } catch (ParseException e) {
            formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
            try {
                rDateString = formatRelativeDate(formatter.parse(inMessageDate));
            } catch (ParseException e1) {

            }
        }

        return rDateString;
    }

    /**
     * Uses the same labelling as formatRelativeTime but without the previous-message gap checks.
     * Every branch assigns a label, so the result is never null.
     */
    public static String formatRelativeDate(Date messageDate) {


        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date());

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);

        int nowCalendarYear = nowCalendar.get(Calendar.YEAR); //手机系统的此时此刻读取年份
        int messageCalendarYear = messageCalendar.get(Calendar.YEAR); //传过来的消息的年份

        int nowCalendarDayOfMonth = nowCalendar.get(Calendar.DAY_OF_MONTH); //手机系统的此时此刻的日
        int messageCalendarDayOfMonth = messageCalendar.get(Calendar.DAY_OF_MONTH); //传过来的消息这个月的某天

        String rDateString = null;

        if(nowCalendarYear == messageCalendarYear){ //如果今年和消息的时间年是一样的

            if((nowCalendar.getTime().getTime() - messageDate.getTime()) < 604800000){ //如果当前时间和消息时间不超过一周
                if(nowCalendarDayOfMonth == messageCalendarDayOfMonth){ //如果当前日期和时间是同一天，只显示时间

                    rDateString = String.format("%1$tR", messageCalendar);
                }
                else if((nowCalendarDayOfMonth - messageCalendarDayOfMonth) == 1){
                    rDateString = "昨天" + " " + String.format("%1$tR", messageCalendar);
                }
                else{
                    rDateString = toWeekdayName(messageCalendar.get(Calendar.DAY_OF_WEEK))+ " " + String.format("%1$tR", messageCalendar);
                }


            } else{ //超过一周的消息，例如：8-12 11:12
                rDateString = String.format("%1$tm-%1$td", messageCalendar) + " " + String.format("%1$tR", messageCalendar);
            }

        }else{ //如果不是今年就显示：年 月 日 时 分
            StringBuffer sb = new StringBuffer(messageCalendarYear + "年");
            int dayTempInt2 = messageCalendar.get(Calendar.MONTH) + 1;
            sb.append(dayTempInt2 + "月").append(messageCalendarDayOfMonth + "日" + " ").append(String.format("%1$tR", messageCalendar));
            rDateString = sb.toString();
        }

        return rDateString;
    }


    /**
     * Returns null when the input does not start with yyyy-MM-dd HH:mm:ss. Any text after the
     * seconds, such as .SSS, is ignored by parse.
     */
    public static String formatChineseDateTime(String inMessageDate){
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
        Date currentDate = null; //解析后的消息日期
        String rDateString = null; //最后处理过后得到的结果
        try {
            currentDate = formatter.parse(inMessageDate); //解析消息的日期
        }catch (ParseException e){
            return rDateString;
        }
        // Month, day and hour are zero-padded, so a MONTH of 2 prints as 03.
        formatter.applyPattern("yyyy年MM月dd日 HH:mm");
        rDateString = formatter.format(currentDate);


        return rDateString;
    }

    /**
     *
     * @param inMessageDate
     * @return yyyy-MM-dd 格式的日期字符串
     */
    public static String formatIsoDate(Date inMessageDate){
        // Leaves the shared formatter on yyyy-MM-dd, so any caller must set its own pattern again
        // before its next parse.
        formatter.applyPattern("yyyy-MM-dd");
        return formatter.format(inMessageDate);
    }

    /**
     * Returns null when the input does not start with yyyy-MM-dd. A full datetime string parses to
     * midnight of its day. The formatter is lenient by default, so a day of 32 rolls into the next
     * month.
     */
    public static Date parseIsoDate(String inMessageDate){
        Date rDate = null;
        formatter.applyPattern("yyyy-MM-dd");

        try {
            rDate = formatter.parse(inMessageDate);
        } catch (ParseException e) {
        }

        return rDate;
    }

    /**
     * 判断给出的日期是不是今天
     * @param inMessageDate
     * @return 是今天时返回"今天"，否则返回null
     */
    public static String todayLabelOf(Date inMessageDate){
        Calendar nowCalendar = Calendar.getInstance();
        Calendar messageCalendar = Calendar.getInstance();

        nowCalendar.setTime(new Date());
        messageCalendar.setTime(inMessageDate);

        String rString = null;
        if(nowCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR) && nowCalendar.get(Calendar.DAY_OF_YEAR) == messageCalendar.get(Calendar.DAY_OF_YEAR)){
            rString = "今天";
        }

        return rString;
    }

    /**
     * 用来格式化日期标题，今天显示"今天"，否则显示年月日
     * @param inMessageDate:当前消息时间
     * @return
     */
    public static String formatDateTitle(String inMessageDate){ //默认是yyyy-MM-dd这种格式
        Date otherCurrentDate = parseDateOnly(inMessageDate); //格式化日期
        // The pattern must be set after parseDateOnly, which applies its own. todayLabelOf does
        // not touch the formatter, so this pattern still holds at the format call below.
        formatter.applyPattern("yyyy年MM月dd日");
        String rDateString;

        rDateString = todayLabelOf(otherCurrentDate);
        if(TextUtils.isEmpty(rDateString)){

            rDateString = formatter.format(otherCurrentDate);
        }

        return rDateString;
    }


    /**
     * 将时间字符串转换为日期字符串，默认是yyyy-MM-dd
     * @param inMessageDate:yyyy-MM-dd HH:mm:ss.SSS 或 yyyy-MM-dd HH:mm:ss 格式的字符串，解析失败时原样返回
     * @return
     */
    public static String toIsoDateString(String inMessageDate){
        // Tries the millisecond pattern and then the seconds-only one. On success, formatIsoDate
        // turns the Date into yyyy-MM-dd.
        Date currentDate = null; //解析后的消息日期
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String rDateString; //最后处理过后得到的结果
        try {
            currentDate = formatter.parse(inMessageDate); //解析消息的日期
            rDateString = formatIsoDate(currentDate);

        }catch (ParseException e){

            formatter.applyPattern("yyyy-MM-dd HH:mm:ss");

            try{
                currentDate = formatter.parse(inMessageDate); //解析消息的日期
                rDateString = formatIsoDate(currentDate);

            }catch (ParseException e1){

                // Unparsable input comes back unchanged rather than as null.
                rDateString = inMessageDate;
            }
        }

        return rDateString;
    }

    /**
     * Behaves the same as parseIsoDate: it returns null on failure and needs the text to start
     * with yyyy-MM-dd.
     */
    public static Date parseDateOnly(String inMessageDate){
        Date rDate = null;
        formatter.applyPattern("yyyy-MM-dd");
        try {
            rDate = formatter.parse(inMessageDate);
        } catch (ParseException e) {
        }
        return rDate;
    }

    /**
     * Returns toTime minus fromTime in milliseconds, which is negative when toTime is earlier.
     * fromTime is tried with the seconds-only pattern first, which also accepts a millisecond
     * string but drops its milliseconds. toTime goes through parseDateTime and keeps them.
     */
    public static long elapsedMillis(String fromTime, String toTime){
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
        Date fromDate, toDate;
        try {
            fromDate = formatter.parse(fromTime);

        } catch (ParseException e) {
            fromDate = parseDateTime(fromTime);

        }

        toDate = parseDateTime(toTime);

        return toDate.getTime() - fromDate.getTime();
    }

    /**
     * Returns null when the cut-off does not parse. Otherwise it returns a JSONObject with
     * millisMuteInFuture, which is the cut-off minus now and becomes negative once the cut-off has
     * passed, and a duration label.
     */
    public static  JSONObject muteDurationInfo(String inMessageDate){
        JSONObject rJSONObject = null;
        Date cutOff ; //截止时间
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
        try {
            cutOff = formatter.parse(inMessageDate); //解析截止时间

        }catch (ParseException e){
            return rJSONObject;
        }

        Date now = new Date();

        long millisMuteInFuture = cutOff.getTime() - now.getTime();
        String duration = null;


        // Each unit truncates toward zero: 90,000,000 ms gives 1天, 5,400,000 ms gives 1小时 and
        // 150,000 ms gives 2分钟. At 60,000 ms or less, including past cut-offs, duration stays
        // null.
        if(millisMuteInFuture > (long)24 * 60 * 60 * 1000){
            duration = Long.toString(millisMuteInFuture / (long)(24 * 60 * 60 * 1000)) + "天";

        }else if(millisMuteInFuture > 60 * 60 * 1000){
            duration = Long.toString(millisMuteInFuture / (long)(60 * 60 * 1000)) + "小时";

        }
        else if(millisMuteInFuture > 60 * 1000){
            duration = Long.toString(millisMuteInFuture / (60 * 1000)) + "分钟";
        }

        try {
            rJSONObject = new JSONObject();
            // Android's JSONObject removes the key for a null value, so when under a minute
            // duration is absent rather than null.
            rJSONObject.put("duration", duration);
            rJSONObject.put("millisMuteInFuture", millisMuteInFuture);
        }catch (JSONException e){
            rJSONObject = null;
        }


        return rJSONObject;
    }

    /**
     * Only hour and minute are set, and the date fields keep the formatter's epoch defaults, so
     * two results differ only by their time of day.
     */
    public static Date parseClockTime(String inMessageDate){ //需要格式为：【HH:mm】
        Date rDate = null;
        formatter.applyPattern("HH:mm");

        try {
            rDate = formatter.parse(inMessageDate);
        } catch (ParseException e) {
        }

        return rDate;
    }

    /**
     * Tries yyyy-MM-dd HH:mm:ss.SSS, then yyyy-MM-dd HH:mm:ss, and returns null if both fail. The
     * formatter is left on whichever pattern ran last.
     */
    public static Date parseDateTime(String inMessageDate){
        Date rDate = null;
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");

        try {
            rDate = formatter.parse(inMessageDate);
        } catch (ParseException e) {
            formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
            try {
                rDate = formatter.parse(inMessageDate);
            } catch (ParseException e1) {
            }
        }

        return rDate;
    }

    /**
     * yyMMddHHmmssSSS格式
     * @return
     */
    public static String nowShortTimestamp() {
        return formatShortTimestamp(new Date());
    }

    /**
     * Works like currentTimestampFormatted but with a 2-digit year, giving 15 digits.
     */
    public static String formatShortTimestamp(Date date) {
        return String.format("%1$ty%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", date);
    }

    /**
     * Takes a 0-based index where 0 is Monday and 6 is Sunday, unlike the 1-based values that
     * toWeekdayNames reads. Any other value gives just 周.
     */
    public static String toChineseWeekday(int weekday) {
        String week = "周";
        switch (weekday) {
            case 0:
                week += "一";
                break;
            case 1:
                week += "二";
                break;
            case 2:
                week += "三";
                break;
            case 3:
                week += "四";
                break;
            case 4:
                week += "五";
                break;
            case 5:
                week += "六";
                break;
            case 6:
                week += "日";
                break;

        }
        return week;
    }

    /**
     * Holds 300,000 ms, the gap that formatRelativeTime requires between a message and the
     * previous one before it shows a label.
     */
    static long minGapMillis = 5 * 60 * 1000;
    /**
     * 将用逗号分隔的周几字符串（1为周一，7为周日）转换为中文显示
     * @param workDate
     * @return
     */
    public static String toWeekdayNames(String workDate){
        String rString = null;
        if(TextUtils.isEmpty(workDate)){
            return rString;
        }

        StringBuffer sb = new StringBuffer();

        // Each entry goes through Integer.valueOf, so entries must be bare digits, and spaces or
        // other text throw NumberFormatException. Values outside 1 to 7 add nothing.
        String[] weekdays = workDate.split(",");
        for(String day:weekdays){

            switch (Integer.valueOf(day)){
                case 1:
                    sb.append("周一,");
                    break;
                case 2:
                    sb.append("周二,");
                    break;
                case 3:
                    sb.append("周三,");
                    break;
                case 4:
                    sb.append("周四,");
                    break;
                case 5:
                    sb.append("周五,");
                    break;
                case 6:
                    sb.append("周六,");
                    break;
                case 7:
                    sb.append("周日,");
                    break;
            }
        }

        String rResult = sb.toString();
        // Drops the trailing comma, so 1,3,7 becomes 周一,周三,周日. This needs at least one value from
        // 1 to 7, since an empty buffer gives substring(0, -1).
        rString = rResult.substring(0,rResult.length() - 1);
        return rString;
    }

    /**
     * Month is shifted from Calendar's 0-based value, so a MONTH of 0 gives Month 1. A null date
     * gives null.
     */
    private static JSONObject monthDayJson(Date date) {
        JSONObject dynamicTimeStamp = null;


        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            dynamicTimeStamp = new JSONObject();
            try {
                dynamicTimeStamp.put("Month", month);
                dynamicTimeStamp.put("DayOfMonth", day);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dynamicTimeStamp;
    }




}
