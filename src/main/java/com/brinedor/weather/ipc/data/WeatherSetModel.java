/*
 * Pairs the current weather with the daily forecast for transport from the main app. The
 * Parcelable wrapper is what a Bundle carries, while both members travel inside it as Java
 * serialization. The constructor must read in the order writeToParcel writes: current weather
 * first, then the forecast.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * 天气主app传来的天气数据：当前天气和每日预报
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    protected WeatherSetModel(Parcel in) {
        weatherModel = (WeatherModel) in.readSerializable();
        dailyModel = (WeatherDailyModel) in.readSerializable();
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Java serialization needs the class on both sides to match, and neither api class
        // declares a serialVersionUID.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
    }
}
