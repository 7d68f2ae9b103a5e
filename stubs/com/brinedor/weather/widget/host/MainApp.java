package com.brinedor.weather.widget.host;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.DeviceUtils;
import com.google.gson.Gson;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the main weather app: its package with a launcher activity, and its IPC provider,
 * which answers REQUEST_WEATHER_DATA with the weather and settings read from the JSON file named
 * by the system property weather.json (default stubs/weather.json) on every call.
 */
public class MainApp extends ContentProvider {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final String AUTHORITY = PACKAGE + ".ipc";

    public static void install(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // An app that is not installed answers nothing.
        if (!"REQUEST_WEATHER_DATA".equals(method) || !DeviceUtils.isMainAppInstalled(getContext())) {
            return null;
        }
        String json;
        try {
            json = new String(Files.readAllBytes(Paths.get(System.getProperty("weather.json", "stubs/weather.json"))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putParcelable("INTENT_KEY_DATA", new Gson().fromJson(json, WeatherSetModel.class));
        answer.putParcelable("INTENT_KEY_CONFIG", new Gson().fromJson(json, WeatherConfig.class));
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
