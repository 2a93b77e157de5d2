/*
 * Gathers static helpers used across the game: debug logging under one tag, byte arrays kept in
 * SharedPreferences as Base64 text, a mirrored copy of a bitmap, a package's version name, and
 * text drawn inside a rounded grey box. The two box painters share textPaint and BOX_PADDING. The
 * centred painter measures the box the same way as the corner painter and then calls it, so both
 * always agree on the box's size.
 */
package com.larvalabs.sidekick;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.View;

/**
 * Static helpers shared by the whole game: logging, byte settings, bitmaps and boxed text.
 */
public class Util {

    /**
     * Where a boxed text goes inside a view.
     */
    public enum Location {
        CENTER
    }

    private static final String TAG = "Tactics";
    private static final int BOX_PADDING = 8;
    private static final int BOX_COLOR = 0xC0505050;

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static byte[] readBytesFromSettings(SharedPreferences settings, String key) {
        // Passing null as the default is what lets a missing key be told apart from a stored
        // value.
        String text = settings.getString(key, null);
        if (text == null) {
            return null;
        }
        // Decoding with Base64.DEFAULT also accepts the unwrapped text that writeBytesToSettings
        // stores.
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Stores the bytes as Base64 text and commits; null removes the key.
     */
    public static void writeBytesToSettings(SharedPreferences settings, String key, byte[] bytes) {
        SharedPreferences.Editor editor = settings.edit();
        if (bytes == null) {
            editor.remove(key);
        } else {
            // NO_WRAP keeps the whole encoding on one line, with no line breaks added.
            editor.putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        // commit writes synchronously, so a read right after this call sees the new value.
        editor.commit();
    }

    public static Bitmap flipBitmapHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A horizontal scale of -1 mirrors left to right. createBitmap applies the matrix to the
        // whole bitmap, without filtering, and returns a new bitmap of the same size.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static String getVersionNumber(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            debug("No package info for " + packageName, e);
            // A package that cannot be found gives an empty version name instead of an exception.
            return "";
        }
    }

    private static Paint textPaint(Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        // Both painters measure and draw at this one size, so the box always matches the text.
        paint.setTextSize(20);
        return paint;
    }

    /**
     * Draws the text in white inside a grey rounded box whose top left corner is x, y.
     */
    public static void paintTextInGreySquare(Canvas canvas, String text, int x, int y, Typeface typeface) {
        Paint paint = textPaint(typeface);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Example: text 100 pixels wide at x 10 gives a box from 10 to 126, which is the text plus
        // 8 pixels of padding on each side. The height is the font's ascent-to-descent span plus
        // 16.
        RectF box = new RectF(x, y, x + paint.measureText(text) + 2 * BOX_PADDING,
                y + metrics.descent - metrics.ascent + 2 * BOX_PADDING);
        paint.setColor(BOX_COLOR);
        canvas.drawRoundRect(box, BOX_PADDING, BOX_PADDING, paint);
        paint.setColor(Color.WHITE);
        // ascent is negative, so subtracting it puts the baseline one ascent below the padded top,
        // and the tallest glyphs start 8 pixels inside the box.
        canvas.drawText(text, x + BOX_PADDING, y + BOX_PADDING - metrics.ascent, paint);
    }

    /**
     * The same box, centred in the view's bounds.
     */
    public static void paintTextInGreySquare(Canvas canvas, String text, Location location, View view, Typeface typeface) {
        Paint paint = textPaint(typeface);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Widths are truncated to int here, so the centring can differ by under a pixel from the
        // float box that is drawn.
        int width = (int) paint.measureText(text) + 2 * BOX_PADDING;
        int height = (int) (metrics.descent - metrics.ascent) + 2 * BOX_PADDING;
        // Example: a 480 by 320 view and a 116 by 40 box give a top left corner of 182, 140. A box
        // larger than the view gets a negative corner.
        paintTextInGreySquare(canvas, text, (view.getWidth() - width) / 2, (view.getHeight() - height) / 2, typeface);
    }
}
