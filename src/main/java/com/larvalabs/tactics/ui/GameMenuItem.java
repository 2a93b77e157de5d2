/*
 * Holds one menu entry: its label, optional extra text, icon, the id its listener receives, and
 * whether it can be picked. GameMenu reads the package-private fields directly.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;

/**
 * One row of a GameMenu. The icon is a 40x40 bitmap or a whole unit sheet, whose row the menu
 * picks with its icon offset.
 */
public class GameMenuItem {
    String name;
    /**
     * Drawn after the names in gold, or null for none.
     */
    String extra;
    Bitmap icon;
    public int id;
    public boolean enabled;
    /** The size digit drawn on the icon, or null for a whole unit. */
    public String damage;

    public GameMenuItem(String name, String extra, Bitmap icon, int id, boolean enabled) {
        this.name = name;
        this.extra = extra;
        this.icon = icon;
        this.id = id;
        this.enabled = enabled;
    }

    public String toString() {
        return name + " (" + id + ")";
    }
}
