/*
 * Plays a timed text banner. The constructor builds an unattached View that fills itself with the
 * given colour and centres the text. start lays that view across the vertical middle of the game
 * view and posts it to the handler. stop posts the same view to the handler again under a
 * different code.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

/**
 * Shows a text on a coloured band across the middle of the game view for 25 steps (about a second).
 */
public class MessageAnimation extends Animation {
    private static final int BANNER_HEIGHT = 60;

    private View banner;
    private GameView gameView;
    private Handler addhandler;

    public MessageAnimation(Context context, final String text, final int color, GameView gameView, Handler addhandler) {
        super(Animation.TYPE_MESSAGE);
        setMaxFrames(25);
        this.gameView = gameView;
        this.addhandler = addhandler;
        banner = new View(context) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            public void onDraw(Canvas canvas) {
                canvas.drawColor(color);
                paint.setColor(Color.WHITE);
                paint.setTextSize(32);
                paint.setFakeBoldText(true);
                paint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative, so this baseline centres the glyphs: a height of 60, an
                // ascent of -30 and a descent of 8 give (60 + 30 - 8) / 2 = 41.
                canvas.drawText(text, getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
            }
        };
    }

    public void start() {
        super.start();
        // GameView lays out nothing, so the banner places itself.
        int top = (gameView.getHeight() - BANNER_HEIGHT) / 2;
        // The view is laid out before it is posted, so it arrives already placed; a 320 px tall
        // game view gives a band from 130 to 190.
        banner.layout(0, top, gameView.getWidth(), top + BANNER_HEIGHT);
        addhandler.obtainMessage(-9, banner).sendToTarget();
    }

    public void stop() {
        super.stop();
        addhandler.obtainMessage(-8, banner).sendToTarget();
    }
}
