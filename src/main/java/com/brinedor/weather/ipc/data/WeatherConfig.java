/*
 * Carries the main app's settings between processes as a Parcelable holding one int, the
 * temperature unit. The constructor reads exactly what writeToParcel writes, so the two must
 * change together.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 天气主app的设置
 */
public class WeatherConfig implements Parcelable {
    /** 0：摄氏度，其他：华氏度 */
    private int temperatureUnit;

    /**
     * Protected, so code outside this package gets instances only through CREATOR, when a Parcel
     * or Bundle is read.
     */
    protected WeatherConfig(Parcel in) {
        temperatureUnit = in.readInt();
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in);
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
    }
}
