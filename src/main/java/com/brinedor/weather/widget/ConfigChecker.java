/*
 * Says whether any WidgetProvider widget is placed, by asking AppWidgetManager for its ids; it
 * needs App.onCreate to have run.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class ConfigChecker {

    /**
     * 桌面上至少有一个widget时才刷新
     */
    public static boolean isEnabled() {
        App app = App.getInstance();
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WidgetProvider.class));
        return ids != null && ids.length > 0;
    }
}
