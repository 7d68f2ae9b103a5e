/*
 * Two device checks: whether the main weather app's package is installed, judged by getPackageInfo
 * succeeding or throwing NameNotFoundException, and whether the screen is interactive, through
 * PowerManager.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

public class DeviceUtils {

    /** 是否安装了天气主app */
    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 亮屏时才刷新 */
    public static boolean shouldRefresh(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}
