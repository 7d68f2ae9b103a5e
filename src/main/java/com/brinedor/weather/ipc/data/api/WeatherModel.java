/*
 * Serialized current weather from the main app: city, description, icon id and the temperature in
 * both scales. No serialVersionUID is declared, so the field layout must match the sender's class.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前天气，由天气主app提供
 */
public class WeatherModel implements Serializable {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;
    private double currentTempFah;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }
}
