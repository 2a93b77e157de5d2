package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class AnimationView extends View {
    private Icon icon;
    private ViewGroup parent;
    private ViewAnim anim;
    private int width; // individual frame width

    public static Animation getBulkAnimation(AnimationView[] anims) {
        return new BulkAnimation(anims);
    }

    public AnimationView(Context context, Icon icon, ViewGroup parent, int x,
                         int y, int width, int height) {
        super(context);
        this.icon = icon;
        this.parent = parent;
        this.width = width;
        anim = new ViewAnim();
        // One animation frame per icon frame. The view is positioned by layout here because no
        // parent layout places it.
        anim.setMaxFrames(icon.frames);
        this.setMinimumHeight(height);
        this.setMinimumWidth(width);
        this.layout(x, y, x + width, y + height);
    }

    public Animation getViewAnimation() {
        return anim;
    }

    public Animation getAppearAnimation(GameView gv, int stepsBeforeAppear) {
        anim.gameView = gv;
        anim.appearStep = stepsBeforeAppear;
        return anim;
    }

    /**
     * The view joins the parent only while its animation runs and leaves it again in stop.
     */
    public void start() {
        parent.addView(this);
        this.setVisibility(VISIBLE);
    }

    public void stop() {
        this.setVisibility(INVISIBLE);
        parent.removeView(this);
    }

    /*******************************************************************************
     * Paints a clipped portion of an image.
     *
     * param grp - frame about to be drawn to
     * param b - source image to take clipped portion from
     * param x - x offset in frame to draw image portion at
     * param y - y offset in frame to draw image portion at
     * param xframe - x frame #, starting at 0
     * param yframe - y frame #, starting at 0
     * param framewidth - clipped portion width
     * param frameheight - clipped portion height
     */
    void drawFrame(Canvas grp, Bitmap b, int x, int y, int xframe, int yframe,
                  int framewidth, int frameheight) {
        // Save and restore keep the clip from affecting later drawing. Shifting the bitmap left
        // selects a frame: with framewidth 32 and xframe 2, it is drawn at x-64, so source columns
        // 64 to 95 fall inside the clip.
        grp.save();
        grp.clipRect(x, y, x + framewidth, y + frameheight);
        grp.drawBitmap(b, x - xframe * framewidth, y - yframe * frameheight,
                null);
        grp.restore();
    }

    @Override
    public void onDraw(Canvas pen) {
        // The modulo keeps the frame column within the strip even if the frame count passes
        // icon.frames.
        this.drawFrame(pen, icon.bitmap, 0, 0,
                (anim.getFrame()) % icon.frames, 0, width,
                icon.bitmap.getHeight());
    }

    // Amalgamates multiple animations into one.
    private static class BulkAnimation extends Animation {
        private AnimationView[] views;

        /**
         * The length comes from the first view only, so an empty array throws, and all views are
         * expected to share that frame count.
         */
        public BulkAnimation(AnimationView[] views) {
            super(Animation.TYPE_VIEW);
            setMaxFrames(views[0].getViewAnimation().getMaxFrames());
            this.views = views;
        }

        public void start() {
            super.start();
            for (int i = 0; i < views.length; i++) {
                views[i].getViewAnimation().start();
            }
        }

        public void stop() {
            for (int i = 0; i < views.length; i++) {
                views[i].getViewAnimation().stop();
            }
        }

        /**
         * Each view advances its own counter. The return value comes from this animation's counter
         * alone.
         */
        public boolean step() {
            for (int i = 0; i < views.length; i++) {
                views[i].getViewAnimation().step();
            }
            return super.step();
        }
    }

    private class ViewAnim extends Animation {
        GameView gameView = null;
        int appearStep = 0;

        public ViewAnim() {
            super(Animation.TYPE_VIEW);
        }

        public boolean step() {
            AnimationView.this.invalidate();
            if (gameView != null) {
                // This is checked before the frame advances, so appearStep 0 makes the unit appear
                // on the first step. It only fires after getAppearAnimation set gameView.
                if (getFrame() == appearStep) {
                    gameView.makeCreatedUnitAppear();
                }
            }
            return super.step();
        }

        public void start() {
            super.start();
            AnimationView.this.start();
        }

        public void stop() {
            AnimationView.this.stop();
        }
    }
}
