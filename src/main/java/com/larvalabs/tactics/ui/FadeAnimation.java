/*
 * Plays a four-frame fade as an Animation, and decodes its bitmaps from Tactics.res each time one
 * is constructed.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

/**
 * Darkens the screen through fade1 to fade4, one tile per frame.
 */
public class FadeAnimation extends Animation {
    private static final int[] IDS = {R.drawable.fade1, R.drawable.fade2, R.drawable.fade3, R.drawable.fade4};

    private Bitmap[] bitmaps = new Bitmap[IDS.length];

    public FadeAnimation() {
        super(Animation.TYPE_FADE);
        setMaxFrames(IDS.length);
        for (int i = 0; i < IDS.length; i++) {
            bitmaps[i] = BitmapFactory.decodeResource(Tactics.res, IDS[i]);
        }
    }

    public Bitmap getBitmap() {
        // Clamping to the last index keeps the darkest bitmap showing if the frame counter runs
        // past the end.
        return bitmaps[Math.min(getFrame(), IDS.length - 1)];
    }
}
