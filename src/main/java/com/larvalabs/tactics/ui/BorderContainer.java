/*
 * Wraps one child view in a solid colored frame: the group sizes itself to the child plus
 * borderSize on every side, places the child inset by borderSize, and paints a filled rounded
 * rectangle over its whole area behind the child.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;

public class BorderContainer extends ViewGroup {
    private int color;
    private int width;
    private int height;
    Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Left empty because the constructor positions the child directly.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right,
                         int bottom) {
    }

    public BorderContainer(Context context, View container, int borderSize,
                           int color) {
        super(context);
        Util.debug("In Constructor of BorderContainer");

        this.color = color;
        // A view group skips its own onDraw unless drawing is switched on.
        setWillNotDraw(false);
        // Uses the child's current size, so a 100x50 child with borderSize 4 gives a 108x58
        // container with the child at 4..104 by 4..54.
        this.width = borderSize * 2 + container.getWidth();
        this.height = borderSize * 2 + container.getHeight();
        this.setMinimumHeight(height);
        this.setMinimumWidth(width);
        this.layout(0, 0, width, height);

        addView(container);
        container.layout(borderSize, borderSize, width - borderSize, height
                - borderSize);
        container.setVisibility(VISIBLE);
        Util.debug("Size of BorderContainer width=" + width + ", height="
                + height);
        Util.debug("Exit Constructor of BorderContainer");
    }

    @Override
    public void onDraw(Canvas pen) {
        mpaint.setColor(color);
        pen.drawRoundRect(new RectF(0, 0, width, height), 1, 1, mpaint);
    }
}
