/*
 * Wraps a sprite sheet bitmap together with its frame width and the number of whole frames that
 * fit across it.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;

/**
 * A sprite sheet: frames side by side, each size pixels wide; rows, where a sheet has them, are
 * picked by the caller.
 */
public class Icon {
    public Bitmap bitmap;
    public int frames;
    public int size;

    public Icon(Bitmap bitmap, int size) {
        this.bitmap = bitmap;
        this.size = size;
        // Integer division drops any partial frame: a 170-pixel sheet with size 40 has 4 frames.
        frames = bitmap.getWidth() / size;
    }
}
