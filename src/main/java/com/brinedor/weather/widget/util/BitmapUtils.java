/*
 * Bitmap helpers for the widget: loading a saved image, a box blur computed over a copy of the
 * pixels, and rendering a string into a bitmap that fits it exactly. blur never modifies its
 * source; it returns a new bitmap, or null for null input.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtils {

    /** 读取图片文件，读不了时返回null */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 均值模糊：每个像素取周围 (2 * radius + 1)² 个像素的平均值，返回新的图片
     */
    public static Bitmap blur(Bitmap source, int radius) {
        if (null == source) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // A separate output buffer: averaging in place would feed already blurred pixels into
        // their neighbours.
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n shrinks. With radius 2, the corner
                // pixel (0,0) averages only the 3×3 = 9 pixels in range.
                for (int dy = Math.max(0, y - radius); dy <= Math.min(height - 1, y + radius); dy++) {
                    for (int dx = Math.max(0, x - radius); dx <= Math.min(width - 1, x + radius); dx++) {
                        int c = in[dy * width + dx];
                        // The unsigned shift >>> keeps alpha positive; with >> an opaque pixel's
                        // alpha would come out negative.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                // Integer division truncates: one white pixel among 24 black ones gives 255 / 25 =
                // 10 per channel.
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /** 把文字画成刚好放得下的图片 */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Rounded up and kept at least 1, because createBitmap rejects a zero size; empty text
        // still gives a 1×1 bitmap.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Putting the baseline at -ascent places the glyph tops at y = 0. For example, ascent
        // -20.5 and descent 5.2 give a height of ceil(25.7) = 26 and a baseline of 20.5.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
