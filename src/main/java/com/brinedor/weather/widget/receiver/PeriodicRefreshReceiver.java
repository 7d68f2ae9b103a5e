/*
 * Schedules and handles the recurring weather refresh. startAlarm asks WeatherClientService for
 * weather at once. It then replaces any earlier alarm with an inexact repeating one every 30
 * minutes, whose PendingIntent targets that service with PERIODIC_ALARM_ACTION. cancelAlarm
 * rebuilds a PendingIntent with the same request code, component and action to cancel it. When
 * that action is delivered here, onReceive also starts the service request, gated by the config
 * and device checks.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.ConfigChecker;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 用于周期性刷新的广播接收器
 *
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    /** 1秒 */
    public static final int ONE_SECOND_MS = 1000;
    /** 1分钟 */
    public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    /** 1小时 */
    public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    /** 很长的时间间隔 */
    public static final long LONG_DELAY_MS = 1000000L;

    /**
     * Shared by the alarm PendingIntent and the switch in onReceive; both must use the same
     * string.
     */
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherWidgetClockFreeBang.receiver.action.widget.PERIODIC_ALARM";
    @Override
    public void onReceive (Context context, Intent intent) {
        // If any check fails, the broadcast is dropped and no request is made; the two static
        // checks run before the intent is tested.
        if (!ConfigChecker.isEnabled() ||
                !DeviceUtils.shouldRefresh(context) ||
                intent == null) {
            return;
        }

        String action = intent.getAction();
        if (null != action) {
            switch (action) {
                case PERIODIC_ALARM_ACTION:
                    //启动service进行网络请求
                    WeatherClientService.startWithAction(context, "com.weather.widget.WeatherWidgetClockFreeBangservice.REQUEST_WEATHER_DAT");
                    break;
            }
        }
    }

    /**
     * 调起天气数据更新定时器
     * @param context
     */
    public static void startAlarm (Context context) {
        // With the config disabled nothing happens, neither the immediate request nor the alarm.
        // Each call restarts the countdown: the old alarm is cancelled and the first trigger is
        // set 1,800,000 ms (30 × 60,000) from now on the elapsed-realtime clock, which wakes the
        // device.
        if (ConfigChecker.isEnabled()) {
            // 周期性刷新
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // 激活service进行网络请求
            WeatherClientService.startWithAction(context, "com.weather.widget.WeatherWidgetClockFreeBangservice.REQUEST_WEATHER_DAT");
            //30分钟请求一次天气
            PendingIntent alarmIntent = PendingIntent.getService(
                    context, 0,
                    new Intent(context, WeatherClientService.class).
                            setAction(PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //取消之前的定时器
            alarmManager.cancel(alarmIntent);
            //发送非精准alarm
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + ONE_MINUTE_MS * 30,// 30分钟后首次激活
                    ONE_MINUTE_MS * 30,//30分钟请求一次天气
                    alarmIntent);
        }
    }

    /**
     * 停止天气数据更新定时器
     * @param context
     */
    public static void cancelAlarm (Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Must match the intent built in startAlarm by component, action and request code 0, or
        // the cancel finds no alarm.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0,
                new Intent(context, WeatherClientService.class).
                        setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // 停止定时器
        alarmManager.cancel(pendingIntent);
    }
}
