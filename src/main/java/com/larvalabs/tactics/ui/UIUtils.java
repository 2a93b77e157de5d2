/*
 * Draws text with a black outline: first a stroke pass in black at the given thickness, then the
 * paint's own color, style and stroke width are restored and the text is drawn again on top.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class UIUtils {
    public static void outlineText(Canvas canvas, Paint paint, String text,
                                   int x, int y, float thickness) {
        int textColor = paint.getColor();
        paint.setColor(0xFF000000);
        Paint.Style textStyle = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        float outlineThickness = paint.getStrokeWidth();
        paint.setStrokeWidth(thickness);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(textStyle);
        paint.setStrokeWidth(outlineThickness);
        paint.setColor(textColor);
        canvas.drawText(text, x, y, paint);
    }
}
