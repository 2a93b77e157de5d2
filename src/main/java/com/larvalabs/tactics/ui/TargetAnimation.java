/*
 * Holds the attacker and target coordinates of one TYPE_TARGET animation; one created with user
 * true gets 0 as its maximum frame count, any other gets MAX_FRAMES, which is 25.
 */
package com.larvalabs.tactics.ui;

import com.larvalabs.tactics.Coord;

public class TargetAnimation extends Animation {

    public static final int CURSOR_RATE = 5;
    public static final int MAX_FRAMES = 5 * 5;

    private boolean user;

    private Coord attacker;
    private Coord target;

    public TargetAnimation(Coord attacker, Coord target, boolean user){
        super(Animation.TYPE_TARGET);
        this.user = user;
        this.attacker = attacker;
        this.target = target;
        if (user) {
            setMaxFrames(0);
        }
        else {
            setMaxFrames(MAX_FRAMES);
        }
    }

    public boolean isUser() {
        return user;
    }

    public Coord getAttacker() {
        return attacker;
    }

    public Coord getTarget() {
        return target;
    }
}
