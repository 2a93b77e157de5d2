/*
 * Shows a dialog as a two-frame alert animation: start plays any start sound and shows it, and the
 * first step shows it again.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;

public class AlertAnimation extends Animation {

    private Dialog alert;

    public AlertAnimation(Dialog alert) {
        super(Animation.TYPE_ALERT);
        setMaxFrames(2);
        this.alert = alert;
    }

    public void start() {
        super.start();
        alert.show();
    }

    public boolean step() {
        if (getFrame() == 0) {
            alert.show();
        }
        return super.step();
    }

}
