/*
 * Returns the light sans-serif system typeface used for temperature text.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class ColorUtils {

    /** 温度文字的字体 */
    public static Typeface getTextStyle() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
