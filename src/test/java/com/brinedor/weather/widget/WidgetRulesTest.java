/*
 * Checks the rules under the widget's jobs: the icon id mapping and its fallback, no refresh
 * without a widget or with the screen off, keeping the last data when no answer comes, a Parcel
 * round trip of the weather set, and the box blur's numbers. The tests reuse WidgetJobsTest.answer
 * and clear its property after each test.
 */
package com.brinedor.weather.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.host.HomeScreen;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.BitmapUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brinedor.weather.widget.WidgetJobsTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The rules and error paths the widget's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    final HomeScreen home = new HomeScreen();

    @After
    public void defaultAnswer() {
        System.clearProperty("weather.json");
    }

    @Test
    public void iconIdsMapToTheirGroupsAndFallBackToClear() {
        WidgetProvider provider = new WidgetProvider();
        // Pairs of icon id and expected resource; 0 and 20 lie outside every group and fall back
        // to clear.
        int[][] expected = {{1, R.mipmap.nt_clear}, {3, R.mipmap.nt_fewclouds}, {5, R.mipmap.nt_scatteredclouds},
                {7, R.mipmap.brokenclouds}, {9, R.mipmap.fog}, {10, R.mipmap.hazy}, {14, R.mipmap.rain},
                {19, R.mipmap.rain}, {18, R.mipmap.snow}, {16, R.mipmap.tstorms}, {0, R.mipmap.clear}, {20, R.mipmap.clear}};
        for (int[] pair : expected) {
            // The message names the id, so a failure points at the pair that broke.
            assertEquals("icon id " + pair[0], pair[1], provider.getWeatherIconRes(pair[0]));
        }
    }

    @Test
    public void nothingRefreshesWithoutAWidget() throws Exception {
        home.perform("install");
        // No widget is placed, so ConfigChecker.isEnabled is false when the alarm broadcast
        // arrives; the alarm must then be gone and no service started.
        PeriodicRefreshReceiver.startAlarm(home.app);
        home.app.sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        // Broadcasts are delivered only when the main looper runs, which settle does.
        home.settle();
        assertNull(home.alarms.peekNextScheduledAlarm());
        assertFalse(home.serviceRunning());
    }

    @Test
    public void alarmDoesNotRefreshWithTheScreenOff() throws Exception {
        home.perform("install");
        home.perform("add");
        answer("Lisbon", "Porto");
        // The alarm fires with the screen marked off, and Porto must not be fetched.
        home.perform("screen-off");
        home.perform("alarm");
        assertEquals("Lisbon", home.text(R.id.city));
    }

    @Test
    public void noAnswerLeavesTheWidgetAsItWas() throws Exception {
        home.perform("install");
        home.perform("add");
        // With the main app removed, the request fails; the widget keeps its data and shows no
        // error.
        home.perform("uninstall");
        home.perform("alarm");
        assertEquals("Lisbon", home.text(R.id.city));
        assertFalse(home.shows(R.id.loading_error));
    }

    @Test
    public void weatherSurvivesAParcel() throws Exception {
        home.perform("install");
        home.perform("add");
        Parcel parcel = Parcel.obtain();
        WeatherDataManager.getInstance(home.app).getWeatherSetModel().writeToParcel(parcel, 0);
        // Rewinds before reading, because after the write the position sits at the end.
        parcel.setDataPosition(0);
        WeatherSetModel copy = WeatherSetModel.CREATOR.createFromParcel(parcel);
        assertEquals("Lisbon", copy.getWeatherModel().getCity());
        assertEquals(7, copy.getDailyModel().getWeathers().size());
        // Delta 0: serialization keeps the double's exact bits.
        assertEquals(14.6, copy.getDailyModel().getWeathers().get(0).getTempMax(), 0);
    }

    @Test
    public void blurMixesNeighboursIntoANewBitmap() {
        assertNull(BitmapUtils.blur(null, 2));
        // An 8×8 black bitmap with one white pixel at (4,4), blurred with radius 2, i.e. 5×5
        // windows.
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        source.setPixel(4, 4, Color.WHITE);
        Bitmap blurred = BitmapUtils.blur(source, 2);
        // The source is unchanged, so blur wrote a new bitmap.
        assertEquals(Color.WHITE, source.getPixel(4, 4));
        // The window of (2,2) spans 0..4 on both axes, so it reaches the white pixel.
        assertNotEquals(Color.BLACK, blurred.getPixel(2, 2));
        // At (4,4) the window covers 25 pixels, one of them white: 255 / 25 = 10 per channel, and
        // alpha stays 255.
        assertEquals(Color.rgb(10, 10, 10), blurred.getPixel(4, 4));
        // The window of (1,1) spans 0..3 and misses the white pixel, so it stays black.
        assertEquals(Color.BLACK, blurred.getPixel(1, 1));
    }
}
