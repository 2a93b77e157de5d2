/*
 * Full-screen offer view that acts on presses only. A press inside a fixed button rectangle opens
 * the game's catalog listing, and any other press hides the view and moves on to first-time help.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

/**
 * Asks the user if they want to buy the game or not.
 */
public class BuyNowView extends View {
    private Tactics mainClass;
    private Rect closeRect = new Rect(57, 398, 266, 448);

    public BuyNowView(Context context, Tactics main) {
        super(context);
        this.mainClass = main;

        this.setBackgroundResource(R.drawable.buy_full_version);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Util.debug("Buy now view got touch event: " + ev.getX() + ", "
                    + ev.getY());

            // The box spans x 226..383 and y 260..300, so a press at (300, 280) opens the listing
            // while one at (100, 280) closes the view.
            Rect buyRect = new Rect(226, 260, 226 + 157, 260 + 40);

            if (buyRect.contains((int) ev.getX(), (int) ev.getY())) {
                Util.debug("Sending user to market");
                mainClass.showRealGameinCatalog();
                result = true;
            } else {
                Util.debug("Closing buy view.");
                this.setVisibility(INVISIBLE);
                mainClass.showFirstTimeHelpIfNeeded();
                result = true;
            }
        } else {
            // Moves and releases fall through to the default View handling.
            result = super.onTouchEvent(ev);
        }
        return result;
    }

}
