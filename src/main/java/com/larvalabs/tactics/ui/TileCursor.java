/*
 * A View that draws one 60-pixel square frame of a horizontal sprite strip and cycles through four
 * frames as stepAnimation increments animationIndex and forces a redraw. placeAt lays it out from
 * 10 pixels above and left of the given point to 50 pixels past it.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class TileCursor extends View  {
    
    private Icon cursor;

    private int animationIndex = 0;

    public TileCursor(Context context, Icon cursor){
        super(context);
        this.cursor = cursor;
    }

    public Icon getCursor() {
        return cursor;
    }

    public void setCursor(Icon cursor) {
        this.cursor = cursor;
    }

    void drawFrame(Canvas canvas, Bitmap image, int destx, int desty, int framex, int framey, int width, int height) {
        canvas.save();
        canvas.clipRect(destx, desty, destx + width, desty + height);
        // Here framex is a frame number, not a pixel offset: frame 2 with width 60 draws the strip
        // at destx - 120.
        canvas.drawBitmap(image, destx - framex * width, desty - framey * height, null);
        canvas.restore();
    }

    public void onDraw(Canvas canvas) {
        drawFrame(canvas, cursor.bitmap, 0, 0, animationIndex % 4, 0, CURSOR_SIZE, CURSOR_SIZE);
    }

    public void stepAnimation() {
        animationIndex++;
        invalidate();
    }
    
    public void placeAt(int x, int y) {
        layout(x+CURSOR_OFFSET, y+CURSOR_OFFSET, x+CURSOR_OFFSET+CURSOR_SIZE, y+CURSOR_OFFSET+CURSOR_SIZE);
    }

    public static final int CURSOR_SIZE = 60;
    public static final int CURSOR_OFFSET = -10;
}
