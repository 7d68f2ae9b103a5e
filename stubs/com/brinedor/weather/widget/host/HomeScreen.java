/*
 * Drives the widget as a phone and launcher would, with Robolectric. perform runs one named
 * action; settle then delivers the queued service starts and stops and idles the main looper;
 * describe reports the widget's texts, visibility, started activity and alarm.
 */
package com.brinedor.weather.widget.host;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone and its home screen, and the start of the widget:
 * mvn -B test -Dtest=HomeScreen -Dactions=install,add,refresh -Dwallpaper=stubs/wallpaper.png
 * The screen is on, the wallpaper is the given image, and each action is done as Android would,
 * then one line tells what the widget shows. At the end the widget is drawn into target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication system = shadowOf(app);
    public final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final WidgetHostShadow host = (WidgetHostShadow) shadowOf(AppWidgetManager.getInstance(app));
    private ServiceController<WeatherClientService> service;
    private int startId;
    private int widgetId = -1;
    /** The activity the app started during the last action, or null. */
    public Intent startedActivity;

    public HomeScreen() {
        Robolectric.setupContentProvider(MainApp.class, MainApp.AUTHORITY);
        // Robolectric registers manifest receivers with their actions only; the manifest's
        // <data android:scheme="package"/> is what lets package broadcasts reach them.
        for (ShadowApplication.Wrapper receiver : system.getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
                receiver.getIntentFilter().addDataScheme("package");
            }
        }
        host.setAlwaysRecreateViewsDuringUpdate(true);
        screen(true);
        WallpaperShadow.setHomeScreen(BitmapFactory.decodeFile(System.getProperty("wallpaper", "stubs/wallpaper.png")));
    }

    @Test
    public void start() throws Exception {
        for (String action : System.getProperty("actions", "install,add").split(",")) {
            System.out.println(perform(action.trim()));
        }
        View view = view();
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 320, 160);
            Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    public String perform(String action) throws InterruptedException {
        switch (action) {
            case "install":
                MainApp.install(app);
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MainApp.PACKAGE)));
                break;
            case "uninstall":
                MainApp.uninstall(app);
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MainApp.PACKAGE)));
                break;
            case "add":
                widgetId = host.createWidget(WidgetProvider.class, R.layout.weather_widget);
                break;
            case "delete":
                host.removeWidget(widgetId);
                new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
                // DISABLED follows every delete here, since only one widget is tracked; Android
                // sends it only when the provider's last instance is removed.
                new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
                widgetId = -1;
                break;
            case "refresh":
                view().findViewById(R.id.iv_refresh).performClick();
                break;
            case "skin":
                view().findViewById(R.id.iv_skin).performClick();
                break;
            case "setting":
                view().findViewById(R.id.iv_setting).performClick();
                break;
            case "content":
                view().findViewById(R.id.relativeLayout).performClick();
                break;
            case "alarm":
                if (alarms.peekNextScheduledAlarm() != null) {
                    // fireAlarm delivers the alarm at once; on a device it comes only at its
                    // trigger time.
                    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                }
                break;
            case "screen-on":
            case "screen-off":
                screen(action.equals("screen-on"));
                app.sendBroadcast(new Intent(action.equals("screen-on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            case "wait":
                Thread.sleep(6000);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        settle();
        return describe(action);
    }

    /** Delivers every service start and stop the app asked for, and runs the main looper. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent start; (start = system.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (service == null) {
                service = Robolectric.buildService(WeatherClientService.class).create();
            }
            service.withIntent(start).startCommand(0, ++startId);
        }
        if (system.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        startedActivity = system.getNextStartedActivity();
    }

    /** The widget's view on the home screen, or null when none is placed. */
    public View view() {
        return widgetId < 0 ? null : host.getViewFor(widgetId);
    }

    public String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    public boolean shows(int id) {
        return view().findViewById(id).getVisibility() == View.VISIBLE;
    }

    public boolean serviceRunning() {
        return service != null;
    }

    private void screen(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
    }

    private String describe(String action) {
        StringBuilder line = new StringBuilder(String.format("%-10s", action));
        if (view() == null) {
            line.append(" no widget |");
        } else {
            line.append(' ').append(text(R.id.city)).append(" | ").append(text(R.id.weather_des))
                    .append(" | ").append(text(R.id.max_min)).append(" |");
            ViewGroup rows = view().findViewById(R.id.linearLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                line.append(' ').append(((TextView) rows.getChildAt(i).findViewById(R.id.item_week)).getText())
                        .append(' ').append(((TextView) rows.getChildAt(i).findViewById(R.id.item_temp)).getText());
            }
            line.append(" | loading_error ").append(shows(R.id.loading_error) ? "shown" : "hidden")
                    .append(", progress ").append(shows(R.id.progress) ? "shown" : "hidden").append(" |");
        }
        if (startedActivity != null) {
            line.append(" started ").append(startedActivity.getComponent() != null
                    ? startedActivity.getComponent().flattenToShortString() : startedActivity.getDataString()).append(" |");
        }
        return line.append(" alarm ").append(alarms.peekNextScheduledAlarm() != null ? "scheduled" : "none").toString();
    }
}
