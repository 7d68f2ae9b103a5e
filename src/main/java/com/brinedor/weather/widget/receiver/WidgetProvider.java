/*
 * Draws and refreshes the home-screen weather widget for every instance of this provider using
 * RemoteViews. Weather data arrives as a parcel in an update broadcast, or comes from
 * WeatherDataManager's cached model in onUpdate. updateWidget sends one full update with the text,
 * then partial updates for background, icons, temperatures, forecast rows and click bindings.
 * Clicks go to WeatherClientService as actions, and the provider also handles refresh, skin and
 * main-app installed or removed broadcasts by rebinding the setting icon and content click. Adding
 * the first instance starts the 30-minute alarm; removing the last stops the service and the
 * alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.ColorUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 桌面widget广播接收器
 *
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * updateWidget sets this to true once a weather model is present; while it is true in this
     * instance, onUpdate skips its cached redraw.
     */
    private boolean updatingWeather = false;
    /**
     * Holds the last path read by applyBackground; only that method uses it.
     */
    private String backgroundPath;

    /**
     * 发送广播
     * @param context
     * @param action
     */
    public static void sendBroadcast (Context context, String action){
        // The intent carries only the action, with no component or package; any exception from
        // sending is caught and printed, not rethrown.
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 根据收到的Action更新widget
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive (Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled, onDeleted and
        // onDisabled; the switch then handles this app's own actions, and any other action falls
        // through with no effect.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.WeatherWidgetClockFreeBang.ACTION_UPDATE_WEATHER":
                // updateWidget ignores the -1 id and redraws every instance; a missing extra
                // yields null, and updateWidget returns at once.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context,-1,weatherSetModel);
                break;
            case "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.weather.widget.WeatherWidgetClockFreeBang.CLICK_SKIN":
                applyBackground(context);
                break;
            // When the main app is installed, the setting icon and content click switch to the
            // main-app bindings; when it is removed, the logo and fallback bindings come back.
            case "com.weather.widget.WeatherWidgetClockFreeBang.INSTALLED_MAINAPP"://安装天气主app了
                bindSettingsClick(context);
                bindContentClick(context);
                break;
            case "com.weather.widget.WeatherWidgetClockFreeBang.REMOVE_MAINAPP"://移除天气主app了
                EventLogger.logEvent("移除主天气app");
                bindLogoClick(context);
                bindContentClickWithFallback(context);
                break;
        }
    }

    /**
     * 设置widget的背景
     * @param context
     */
    private void applyBackground(Context context) {
        // Nothing is drawn when no path is stored or the path is empty, so the widget keeps its
        // current background.
        backgroundPath = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (null != backgroundPath && !backgroundPath.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap originBit = BitmapUtils.loadBitmap(backgroundPath);
            Bitmap blurBit = BitmapUtils.blur(originBit, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background,blurBit);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetProvider.class);
            // A partial update of every instance of this provider keeps what the widgets show.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
        }
    }

    /**
     * 更新所有的的widget
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When the config is enabled, startAlarm also starts an immediate service request, so each
        // widget update asks for fresh data besides redrawing from the cache.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        //激活定时器
        PeriodicRefreshReceiver.startAlarm(context);
        // The cached model lets the widget draw at once; with no cache, the widget keeps its
        // layout until a data broadcast arrives.
        if (!updatingWeather) {
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (null != weatherSetModel) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled (Context context) {
        // The framework calls this for the first instance added; it logs the event and starts the
        // refresh alarm.
        super.onEnabled(context);

        // 周期性刷新
        EventLogger.logEvent("添加桌面小部件");

        //激活定时器
        PeriodicRefreshReceiver.startAlarm(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 删除时触发，将定时器取消
     *
     * @param context
     */
    @Override
    public void onDisabled (Context context) {
        // Called when the last instance is removed; the service is stopped and the alarm cancelled
        // so no refresh runs with no widget left to show it.
        EventLogger.logEvent("移除桌面小部件");

        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelAlarm(context);

        super.onDisabled(context);
    }

    /** 点击刷新按钮 */
    private void refreshWidget (Context context) {
        // Swaps the refresh icon for a spinner on every instance for a fixed 5 seconds; the
        // spinner is not tied to when data actually arrives.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName widget = new ComponentName(context, WidgetProvider.class);

        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // When the config is enabled, this triggers the immediate request and pushes the next
        // periodic one to 30 minutes from now.
        PeriodicRefreshReceiver.startAlarm(context);

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread; it builds its own
                // RemoteViews to restore the icon and hide the spinner on every instance.
                timer.cancel();
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName widget = new ComponentName(context, WidgetProvider.class);

                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
            }
        };
        // Each click creates a new Timer whose thread ends after the task. 5000 ms until the icon
        // is restored.
        timer.schedule(timerTask, 5000);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);

    }

    /**
     * 用天气数据更新widget
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        // Returns with no change when there is no data set, no current weather or no config; if
        // the config check is the one that fails, the flag has already been set.
        if (null == weatherSetModel) {
            return;
        }
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (null == weatherModel) {
            return;
        }
        // set to flag of loading new data
        updatingWeather = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (null == config) {
            return;
        }
        ComponentName widget =new ComponentName(context, WidgetProvider.class);
        // These visibility and text settings go out as a full update, showing the weather layout
        // and hiding the loading error view.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        // The full update goes out before the helpers' partial ones, which it would otherwise wipe.
        AppWidgetManager.getInstance(context).updateAppWidget(widget, remoteViews);
        //保证获取最新的桌面背景
        applyBackground(context);
        // The text size for the temperature, which is drawn as a bitmap image rather than set as
        // text.
        int widget_sp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // Unit 0 selects getCurrentTemp and any other value getCurrentTempFah; the int cast
        // truncates toward zero, so 21.7 shows as 21° and -3.8 as -3°.
        if (config.getTemperatureUnit() == 0) {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), ColorUtils.getTextStyle(), widget_sp, Color.WHITE));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), ColorUtils.getTextStyle(), widget_sp, Color.WHITE));
        }
        // set onClick function
        bindClickIntents(context, remoteViews);
        // 最多显示5天，第一天的温度显示在顶部
        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        // With no daily data, this update leaves the max/min text and the row container untouched.
        if (null != weatherDailyModel && null != weatherDailyModel.getWeathers()) {
            // Keeps at most 5 days. Example: 7 days give 5, the first filling the top max/min text
            // and the other 4 becoming rows; a single day fills only the top text and adds no
            // rows.
            List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfoList = weatherDailyModel.getWeathers().size() > 5 ? weatherDailyModel.getWeathers().subList(0, 5) : weatherDailyModel.getWeathers();
            // addView appends to the container, so clearing it first stops rows from earlier
            // updates from accumulating.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < weatherDailyInfoList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = weatherDailyInfoList.get(i);
                // Day 0 uses the same unit choice for the top text and adds no row.
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    continue;
                }
                RemoteViews itemRemoteViews = new RemoteViews(context.getPackageName(), R.layout.item);
                if (config.getTemperatureUnit() == 0) {
                    itemRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                } else {
                    itemRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                }
                itemRemoteViews.setTextViewText(R.id.item_week, DateUtils.getWeekDay(info.getDt()));
                itemRemoteViews.setImageViewResource(R.id.item_weather,getWeatherIconRes(info.getWeatherIconID()));
                remoteViews.addView(R.id.linearLayout, itemRemoteViews);
            }
        }

        // One partial update for every instance, adding icons, rows and the skin and refresh clicks.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), remoteViews);
    }

    /**
     * 根据天气id映射天气图标
     * @param iconId
     * @return
     */
    public int getWeatherIconRes(int iconId) {
        // Any id outside 1–19, including 0 and negatives, falls back to clear. Several ids share
        // an icon: 6 and 7 brokenclouds, 8 and 9 fog, 11–14 and 19 rain, 15, 17 and 18 snow.
        int curIconRes = R.mipmap.clear;
        switch (iconId) {
            case 1:
                curIconRes = R.mipmap.nt_clear;
                break;
            case 2:
                curIconRes = R.mipmap.fewclouds;
                break;
            case 3:
                curIconRes = R.mipmap.nt_fewclouds;
                break;
            case 4:
                curIconRes = R.mipmap.scatteredclouds;
                break;
            case 5:
                curIconRes = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                curIconRes = R.mipmap.brokenclouds;
                break;
            case 7:
                curIconRes = R.mipmap.brokenclouds;
                break;
            case 8:
                curIconRes = R.mipmap.fog;
                break;
            case 9:
                curIconRes = R.mipmap.fog;
                break;
            case 10:
                curIconRes = R.mipmap.hazy;
                break;
            case 11:
                curIconRes = R.mipmap.rain;
                break;
            case 12:
                curIconRes = R.mipmap.rain;
                break;
            case 13:
                curIconRes = R.mipmap.rain;
                break;
            case 14:
                curIconRes = R.mipmap.rain;
                break;
            case 15:
                curIconRes = R.mipmap.snow;
                break;
            case 16:
                curIconRes = R.mipmap.tstorms;
                break;
            case 17:
                curIconRes = R.mipmap.snow;
                break;
            case 18:
                curIconRes = R.mipmap.snow;
                break;
            case 19:
                curIconRes = R.mipmap.rain;
                break;
        }
        return curIconRes;
    }

    /**
     * 唤醒主天气app
     *
     * @param context
     */
    public void openMainApp(Context context) {
        // getLaunchIntentForPackage returns null when the main app is absent; the resulting
        // exception is caught and printed, so the call does nothing.
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 没有安装天气主app时，显示logo并绑定点击事件
     *
     * @param context
     */
    public void bindLogoClick(Context context) {
        // Only the setting slot changes: its image becomes the logo and its click sends
        // CLICK_WIDGET to the service, applied at once as a partial update on every instance.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // Every service PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT; they
            // stay distinct only because their actions differ, so bindings with the same action
            // share one PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockFreeBang.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
    }

    /**
     *  安装了天气主app时，显示设置按钮并绑定点击事件
     * @param context
     */
    public void bindSettingsClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Clicking the settings icon sends CLICK_SETTING to the service instead of CLICK_WIDGET.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context,WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockFreeBang.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
    }

    /**
     * 没有安装天气主app时，为widget内容绑定点击事件
     *
     * @param context
     */
    public void bindContentClickWithFallback(Context context) {
        // Binds the whole content area to the same CLICK_WIDGET service intent as
        // bindContentClick, but catches and prints exceptions.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockFreeBang.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
    }

    /**
     *  安装了天气主app时，为widget内容绑定点击事件
     * @param context
     */
    public void bindContentClick(Context context) {
        // Same binding as the fallback variant but without the catch, so any exception reaches the
        // caller.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0,
                        new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockFreeBang.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
    }
    /**
     * 为widget上的按钮绑定点击事件
     *
     * @param context
     * @param remoteViews
     */
    private void bindClickIntents(Context context, RemoteViews remoteViews) {
        // The setting and content helpers each send their own partial update right away. The skin
        // and refresh bindings below only join the passed RemoteViews and reach the widget with
        // updateWidget's final partial update.
        if (!DeviceUtils.isMainAppInstalled(context)) {
            bindLogoClick(context);
        }else {
            bindSettingsClick(context);
        }

        if (!DeviceUtils.isMainAppInstalled(context)) {
            //没有安装天气主app
            bindContentClickWithFallback(context);
        } else {
            bindContentClick(context);
        }
        Intent changeSkinIntent = new Intent(context, WeatherClientService.class);
        changeSkinIntent.setAction("com.weather.widget.WeatherWidgetClockFreeBang.CLICK_SKIN");
        PendingIntent skinPendingIntent = PendingIntent.getService(context, 0, changeSkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A skin click reaches the service with CLICK_SKIN; the provider's own CLICK_SKIN case
        // redraws the background only when that action arrives here as a broadcast.
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, skinPendingIntent);

        // 为刷新按钮注册PendingIntent
        Intent intentRefresh = new Intent(context, WeatherClientService.class);
        intentRefresh.setAction("com.weather.widget.WeatherWidgetClockFreeBang.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        // A refresh click goes to the service as CLICK_REFRESH; the spinner in refreshWidget shows
        // only when a CLICK_REFRESH broadcast reaches this provider.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);
    }
}
