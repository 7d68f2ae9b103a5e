/*
 * Reacts to the system's package added and removed broadcasts, acting only when the changed
 * package is the main weather app. On the first install it sees, recorded by a stored flag, it
 * logs the event, broadcasts so the widget provider rebinds its setting and content clicks,
 * launches the main app and starts the periodic refresh alarm. On removal it logs and broadcasts
 * so the provider switches back to the logo and fallback clicks.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * 安装/卸载主天气应用广播接收器
 *
 */
public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package in a package: data URI, so without data there is
        // nothing to compare.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    // The removal branch never clears this flag, so after a reinstall the
                    // broadcast, the launch and the alarm are all skipped.
                    if (!PrefsUtils.getBoolean(context, "first_installed", false)) {
                        PrefsUtils.putBoolean(context, "first_installed", true);
                        EventLogger.logEvent("激活天气主app");
                        //安装完天气主app发送广播
                        WidgetProvider.sendBroadcast(context, "com.weather.widget.WeatherWidgetClockFreeBang.INSTALLED_MAINAPP");
                        //打开主app并激活定时器
                        if (DeviceUtils.isMainAppInstalled(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                // getLaunchIntentForPackage returns null when the package has no
                                // launcher activity; that exception, like a failed start, is
                                // swallowed, so the alarm below still starts.
                                Intent activationIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                activationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(activationIntent);
                            } catch (Exception e) {
                            }
                            PeriodicRefreshReceiver.startAlarm(context);
                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventLogger.logEvent("移除主天气app");
                    //卸载app发送广播
                    WidgetProvider.sendBroadcast(context, "com.weather.widget.WeatherWidgetClockFreeBang.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
