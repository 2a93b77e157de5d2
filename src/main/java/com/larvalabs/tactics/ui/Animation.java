/*
 * Base for animations that a caller drives frame by frame: start plays an optional sound, step
 * advances a counter until the frame limit, and stop plays an optional end sound. Subclasses
 * override these hooks and call the superclass to keep the sounds and counting.
 */
package com.larvalabs.tactics.ui;

import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Tactics;

/**
 * Animation superclass.
 */
public abstract class Animation {
    public static final int TYPE_PAUSE = 0;
    public static final int TYPE_FADE = 1;
    public static final int TYPE_UNIT_MOVE = 2;
    public static final int TYPE_VIEW = 3;
    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_TARGET = 5;
    public static final int TYPE_ALERT = 6;

    private int type;
    private boolean started;
    private int maxFrames;
    /**
     * A sound ID of 0 means no sound; start and stop skip playback for it.
     */
    private int startSoundID = 0;
    private int endSoundID = 0;
    private int frame;

    protected Animation(int type) {
        this.type = type;
        this.frame = 0;
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setMaxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public int getType() {
        return type;
    }

    // Returns true if animation ready for another step.
    public boolean step() {
        // Incrementing before the check means that with maxFrames 2 the first step returns true
        // (frame 1) and the second returns false (frame 2); a maxFrames left at 0 stops after the
        // first step.
        frame++;
        return (frame < maxFrames);
    }

    public int getFrame() {
        return frame;
    }

    public int getStartSoundID() {
        return startSoundID;
    }

    public void setStartSoundID(int startSoundID) {
        this.startSoundID = startSoundID;
    }

    public int getEndSoundID() {
        return endSoundID;
    }

    public void setEndSoundID(int endSoundID) {
        this.endSoundID = endSoundID;
    }

    public void start() {
        if (startSoundID != 0) {
            GameSounds.playSound(Tactics.context, startSoundID, false);
        }
    }

    public void stop() {
        if (endSoundID != 0) {
            GameSounds.playSound(Tactics.context, endSoundID, false);
        }
    }
}
