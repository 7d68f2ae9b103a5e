/*
 * Holds in memory the last weather set answered by the main app: WeatherClientService writes it
 * after each request, and readers share the one instance. It is null until then and is lost when
 * the process dies.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * 缓存最近一次从天气主app收到的天气数据
 */
public class WeatherDataManager {
    private static WeatherDataManager instance;

    private WeatherSetModel weatherSetModel;

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized WeatherDataManager getInstance(Context context) {
        if (null == instance) {
            instance = new WeatherDataManager();
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        this.weatherSetModel = weatherSetModel;
    }
}
