/*
 * Holds a mutable tile position and prints it as, for example, (3, 5).
 */
package com.larvalabs.tactics;

/**
 * A map position, in tiles.
 */
public class Coord {
    public int x;
    public int y;

    public Coord(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
