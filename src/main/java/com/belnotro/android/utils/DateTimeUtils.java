package com.belnotro.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

    public static String getWeekOfDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * A time given in seconds, told as people say it: "刚刚" within a minute, "n分钟前" within an
     * hour, "今天 HH:mm" earlier today, else the date and time.
     */
    public static String fixTime2(String seconds) {
        long time = Long.parseLong(seconds) * 1000;
        long diff = System.currentTimeMillis() - time;
        if (diff >= 0 && diff < 60 * 1000) {
            return "刚刚";
        }
        if (diff >= 0 && diff < 60 * 60 * 1000) {
            return (diff / 60000) + "分钟前";
        }
        Date date = new Date(time);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        if (day.format(date).equals(day.format(new Date()))) {
            return new SimpleDateFormat("今天 HH:mm").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
