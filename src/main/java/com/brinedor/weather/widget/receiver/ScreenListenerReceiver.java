/*
 * Starts a weather refresh when the screen turns on, at most once every ten minutes, and keeps the
 * last handled time in preferences. If the main app is installed it restarts the periodic alarm,
 * which also requests data at once. Otherwise it broadcasts the refresh-click action for the
 * widget provider.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * 用于监听锁屏和解锁的广播接收器
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";

    /**unit: 毫秒 */
    private static final long MIN_INTERVAL_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON://手机开屏了
                    refreshOnScreenOn(context);
                    break;
                case Intent.ACTION_SCREEN_OFF://手机锁屏了
                    break;
            }
        }
    }

    /**
     * 手机开屏时刷新widget
     * @param context
     */
    private void refreshOnScreenOn(Context context) {
        // With the 0 default, the first screen-on always passes. Example: stored 1,000,000 and now
        // 1,500,000 give 500,000 < 600,000, so nothing runs and the stored time stays.
        long lastScreenOn = PrefsUtils.getLong(context, "screen_on", 0L);
        long currentMillis = System.currentTimeMillis();
        //每隔10分钟执行一次
        if (currentMillis - lastScreenOn >= MIN_INTERVAL_MS) {
            //存储开屏的时间
            PrefsUtils.putLong(context, "screen_on", currentMillis);
            //启动service获取网络数据
            if (DeviceUtils.isMainAppInstalled(context)) {
                //开启定时器
                PeriodicRefreshReceiver.startAlarm(context);
            } else {
                //直接发送广播，等待刷新
                WidgetProvider.sendBroadcast(context, "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_REFRESH");
            }
        }
    }
}
