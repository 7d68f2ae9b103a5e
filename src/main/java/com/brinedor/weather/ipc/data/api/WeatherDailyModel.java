/*
 * Plain serialized data from the main app: a list of days, each with a time in seconds that
 * DateUtils.getWeekDay turns into a weekday, the high and low in both Celsius and Fahrenheit, and
 * an icon id that WidgetProvider.getWeatherIconRes maps to a drawable. Fields have getters only,
 * so their values come from deserialization.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 每日天气预报，由天气主app提供
 */
public class WeatherDailyModel implements Serializable {
    /**
     * Null if the sender sent no list; getWeathers hands out this list itself, not a copy.
     */
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /** 一天的预报 */
    public static class WeatherDailyInfo implements Serializable {
        /** 秒 */
        private long dt;
        private double tempMax;
        private double tempMin;
        private double tempMaxFah;
        private double tempMinFah;
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
