/*
 * Tests each widget job end to end with Robolectric. A fresh HomeScreen performs actions as a user
 * or the system would, and the test then checks the widget's texts, visibility, icons, alarm and
 * started activity. answer() changes what the main app returns for the rest of the test through
 * the weather.json system property, and the @After hook clears it so the next test gets the
 * default answer. Most tests install the main app before adding the widget, so the first draw
 * already has data.
 */
package com.brinedor.weather.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.host.HomeScreen;
import com.brinedor.weather.widget.host.MainApp;
import com.brinedor.weather.widget.util.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of the widget, run through the stand-in home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    static final String STORE = "market://details?id=com.brinedor.temperature.weather";
    /**
     * A field, so JUnit's new instance per test method gives every test its own HomeScreen.
     */
    final HomeScreen home = new HomeScreen();

    /** Makes the main app answer stubs/weather.json with one replacement. */
    static void answer(String from, String to) throws Exception {
        // replace changes every occurrence, so a string repeated in the file changes everywhere;
        // the relative path resolves against the working directory.
        String json = new String(Files.readAllBytes(Paths.get("stubs/weather.json")), StandardCharsets.UTF_8);
        File file = File.createTempFile("weather", ".json");
        // The file is removed only when the JVM exits, so each call leaves one temp file until
        // then.
        file.deleteOnExit();
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        System.setProperty("weather.json", file.getPath());
    }

    @After
    public void defaultAnswer() {
        System.clearProperty("weather.json");
    }

    static int iconOf(ImageView view) {
        // Compares resource ids rather than pixels, using the id Robolectric recorded when the
        // drawable was loaded.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addingWidgetSchedulesAlarmAndDrawsAnswer() throws Exception {
        home.perform("install");
        home.perform("add");
        // 30 * 60 * 1000 = 1,800,000 ms, a 30-minute repeat interval.
        assertEquals(30 * 60 * 1000, home.alarms.peekNextScheduledAlarm().interval);
        assertEquals("Lisbon", home.text(R.id.city));
    }

    @Test
    public void showsWeatherInTheMainAppsUnit() throws Exception {
        home.perform("install");
        home.perform("add");
        assertEquals("Few clouds", home.text(R.id.weather_des));
        assertEquals("14°/8°", home.text(R.id.max_min));
        assertFalse(home.shows(R.id.loading_error));
        ViewGroup rows = home.view().findViewById(R.id.linearLayout);
        // Four rows are drawn, although the answer holds seven days (see weatherSurvivesAParcel).
        assertEquals(4, rows.getChildCount());
        assertEquals("Thu", ((TextView) rows.getChildAt(1).findViewById(R.id.item_week)).getText());
        assertEquals("12°/7°", ((TextView) rows.getChildAt(1).findViewById(R.id.item_temp)).getText());
        assertEquals(R.mipmap.rain, iconOf(rows.getChildAt(1).findViewById(R.id.item_weather)));

        // Only the unit changes; the alarm makes a new request, and every temperature is redrawn
        // in Fahrenheit.
        answer("\"temperatureUnit\": 0", "\"temperatureUnit\": 1");
        home.perform("alarm");
        assertEquals("58°/46°", home.text(R.id.max_min));
        // Looked up again because HomeScreen has the host recreate the views on each update, which
        // leaves the old rows detached.
        rows = home.view().findViewById(R.id.linearLayout);
        assertEquals("54°/45°", ((TextView) rows.getChildAt(1).findViewById(R.id.item_temp)).getText());
    }

    @Test
    public void alarmBringsNewData() throws Exception {
        home.perform("install");
        home.perform("add");
        // Changed before the alarm, so Porto can appear only through a new request.
        answer("Lisbon", "Porto");
        home.perform("alarm");
        assertEquals("Porto", home.text(R.id.city));
    }

    @Test
    public void refreshButtonShowsSpinnerAndRequests() throws Exception {
        home.perform("install");
        home.perform("add");
        answer("Lisbon", "Porto");
        home.perform("refresh");
        assertEquals("Porto", home.text(R.id.city));
        // With the main app gone, the request gets no answer: the spinner replaces the refresh
        // icon and the old city stays.
        home.perform("uninstall");
        home.perform("refresh");
        assertTrue(home.shows(R.id.progress));
        assertFalse(home.shows(R.id.iv_refresh));
        assertEquals("Porto", home.text(R.id.city));
        // After six seconds the refresh icon is back in place of the spinner, still without new
        // data.
        home.perform("wait");
        assertFalse(home.shows(R.id.progress));
        assertTrue(home.shows(R.id.iv_refresh));
        assertEquals("Porto", home.text(R.id.city));
    }

    @Test
    public void skinButtonBlursTheWallpaperIntoTheBackground() throws Exception {
        home.perform("install");
        home.perform("add");
        home.perform("skin");
        // The same key that WeatherClientService.saveWallpaper writes.
        String path = PrefsUtils.getString(home.app, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(80, saved.getWidth());
        ImageView background = home.view().findViewById(R.id.widget_background);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
        // Equal size but a different pixel shows that the background was processed, not copied as
        // is.
        assertNotEquals(saved.getPixel(7, 20), shown.getPixel(7, 20));
        assertEquals("Lisbon", home.text(R.id.city));
        // A later redraw keeps the background at full width.
        home.perform("alarm");
        background = home.view().findViewById(R.id.widget_background);
        assertEquals(80, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
    }

    /** Taps the view with the main app installed, then removed: its launcher, then the store. */
    private void assertOpensMainAppOrStore(String tap) throws Exception {
        // The widget is added before install, so the first tap comes right after the main app
        // appears.
        home.perform("add");
        home.perform("install");
        home.perform(tap);
        assertEquals(MainApp.PACKAGE, home.startedActivity.getComponent().getPackageName());
        home.perform("uninstall");
        home.perform(tap);
        assertEquals(STORE, home.startedActivity.getDataString());
    }

    @Test
    public void settingsButtonOpensMainAppOrStore() throws Exception {
        assertOpensMainAppOrStore("setting");
    }

    @Test
    public void tappingWeatherOpensMainAppOrStore() throws Exception {
        assertOpensMainAppOrStore("content");
    }

    @Test
    public void firstInstallActivatesOnce() throws Exception {
        home.perform("add");
        // Without the main app, the first draw shows the loading error.
        assertTrue(home.shows(R.id.loading_error));
        home.perform("install");
        // The first install sends INSTALLED_MAINAPP, opens the main app and draws its answer.
        assertTrue(sentActivation());
        assertEquals(MainApp.PACKAGE, home.startedActivity.getComponent().getPackageName());
        assertEquals("Lisbon", home.text(R.id.city));
        assertEquals(R.mipmap.icon_settings, iconOf(home.view().findViewById(R.id.iv_setting)));

        // Forgets earlier broadcasts, so sentActivation sees only what the second install sends.
        home.system.clearBroadcastIntents();
        answer("Lisbon", "Porto");
        home.perform("install");
        assertFalse(sentActivation());
        assertNull(home.startedActivity);
        // Still Lisbon although the answer now says Porto: a repeated install triggers no request.
        assertEquals("Lisbon", home.text(R.id.city));

        home.perform("uninstall");
        assertEquals(R.mipmap.weather_logo, iconOf(home.view().findViewById(R.id.iv_setting)));
    }

    private boolean sentActivation() {
        // Scans every broadcast the shadow application has recorded since the last clear.
        return home.system.getBroadcastIntents().stream()
                .anyMatch(i -> "com.weather.widget.WeatherWidgetClockFreeBang.INSTALLED_MAINAPP".equals(i.getAction()));
    }

    @Test
    public void screenOnRefreshesOnceInTenMinutes() throws Exception {
        home.perform("install");
        home.perform("add");
        answer("Lisbon", "Porto");
        home.perform("screen-on");
        assertEquals("Porto", home.text(R.id.city));
        answer("Lisbon", "Faro");
        home.perform("screen-on");
        // A second screen-on right after the first makes no request, so Faro never shows.
        assertEquals("Porto", home.text(R.id.city));
    }

    @Test
    public void screenOnWithoutMainAppSendsRefresh() throws Exception {
        home.perform("add");
        // Without the main app, screen-on still starts a refresh, which shows the spinner.
        home.perform("screen-on");
        assertTrue(home.shows(R.id.progress));
    }

    @Test
    public void removingLastWidgetStopsServiceAndAlarm() throws Exception {
        home.perform("install");
        home.perform("add");
        assertTrue(home.serviceRunning());
        // Deleting the only widget must stop the service and cancel the periodic alarm.
        home.perform("delete");
        assertFalse(home.serviceRunning());
        assertNull(home.alarms.peekNextScheduledAlarm());
    }
}
