package com.brinedor.weather.widget.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the home screen's wallpaper. It replaces Robolectric's own WallpaperManager shadow,
 * which does not load on SDK 35, and answers getDrawable with the bitmap the phone was given.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    private static Bitmap homeScreen;

    public static void setHomeScreen(Bitmap bitmap) {
        homeScreen = bitmap;
    }

    @Implementation
    protected Drawable getDrawable() {
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), homeScreen);
    }
}
