/*
 * Runs the widget's jobs that need a Service. onStartCommand reads the intent's action and then
 * either asks the main weather app for data, hands alarm, refresh and skin taps back to
 * WidgetProvider as broadcasts, or opens the main app or its store page. A data request stores the
 * config in App and the weather in WeatherDataManager before broadcasting the update, so receivers
 * find both in place. Every start is handled synchronously on the main thread.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * widget与天气主app通信的客户端
 */
public class WeatherClientService extends Service {

    /**
     * Each call sends one more start to the single running instance, creating it if needed; the
     * action picks the job in onStartCommand.
     */
    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, is ignored.
        String action = null == intent ? null : intent.getAction();
        if (null != action) {
            switch (action) {
                case "com.weather.widget.WeatherWidgetClockFreeBangservice.REQUEST_WEATHER_DAT":
                    // ContentResolver.call is synchronous, so this blocks the main thread until
                    // the main app answers or the call fails.
                    requestWeatherData();
                    break;
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                case "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_REFRESH":
                    // The same action goes back to WidgetProvider as a broadcast; nothing is
                    // fetched here.
                    WidgetProvider.sendBroadcast(this, action);
                    break;
                case "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_SKIN":
                    // Saved first and synchronously, so the file and its path in prefs exist
                    // before WidgetProvider receives the skin broadcast.
                    saveWallpaper();
                    WidgetProvider.sendBroadcast(this, action);
                    break;
                case "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_SETTING":
                    // No install check here, unlike the tap on the widget body below.
                    new WidgetProvider().openMainApp(this);
                    break;
                case "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_WIDGET":
                    if (DeviceUtils.isMainAppInstalled(this)) {
                        new WidgetProvider().openMainApp(this);
                    } else {
                        //去应用市场下载天气主app
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brinedor.temperature.weather"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
            }
        }
        // If the process is killed, the system does not restart the service; the next start call
        // brings it back.
        return START_NOT_STICKY;
    }

    /** 向天气主app请求天气数据，没有回应时什么都不变 */
    private void requestWeatherData() {
        Bundle result;
        // Any failure of the call, such as no provider under that authority while the main app is
        // missing, is printed and leaves the cached data and the widget untouched.
        try {
            result = getContentResolver().call(Uri.parse("content://com.brinedor.temperature.weather.ipc"), "REQUEST_WEATHER_DATA", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (null == result) {
            return;
        }
        // Without the app's class loader, the Bundle cannot find WeatherSetModel and WeatherConfig
        // when it unparcels them.
        result.setClassLoader(getClassLoader());
        WeatherSetModel weatherSetModel = result.getParcelable("INTENT_KEY_DATA");
        WeatherConfig config = result.getParcelable("INTENT_KEY_CONFIG");
        // The config is stored before the broadcast, so a receiver reading App.getWeatherConfig
        // sees the unit that came with this data.
        App.getInstance().setWeatherConfig(config);
        WeatherDataManager.getInstance(this).setWeatherSetModel(weatherSetModel);
        Intent intent = new Intent("com.weather.widget.WeatherWidgetClockFreeBang.ACTION_UPDATE_WEATHER");
        // The model also rides in the extra, so a receiver can draw without going through
        // WeatherDataManager.
        intent.putExtra("INTENT_KEY_DATA", weatherSetModel);
        sendBroadcast(intent);
    }

    /** 保存当前桌面壁纸，widget用它做模糊背景 */
    private void saveWallpaper() {
        try {
            Drawable drawable = WallpaperManager.getInstance(this).getDrawable();
            // Drawn at its intrinsic size; a drawable with no intrinsic size (-1) makes
            // createBitmap throw, and the catch below absorbs that like any other failure.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            // A fixed name in the app's files dir, so each skin tap overwrites the previous image.
            File file = new File(getFilesDir(), "widget_background.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Runs after try-with-resources has closed the stream; an exception while writing
            // skips it and keeps the old path.
            PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
