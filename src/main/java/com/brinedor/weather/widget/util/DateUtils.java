/*
 * Formats a time in seconds as the short weekday name in the device's locale and time zone; dt is
 * multiplied by 1000 because Date takes milliseconds.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * @param dt 秒
     * @return 星期几的简写，如 Mon
     */
    public static String getWeekDay(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
