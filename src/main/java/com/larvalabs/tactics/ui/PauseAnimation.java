/*
 * Adds nothing to Animation but its type and a five-frame length, so it only takes up time.
 */
package com.larvalabs.tactics.ui;

/**
 * A short wait (5 steps, about 200 ms) that lets the screen catch up.
 */
public class PauseAnimation extends Animation {

    public PauseAnimation() {
        super(Animation.TYPE_PAUSE);
        setMaxFrames(5);
    }
}
