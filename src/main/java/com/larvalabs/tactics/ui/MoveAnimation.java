/*
 * Turns a MovePath chain into positions for each frame. The constructor flattens the parent chain
 * into a start-to-end tile list and derives the frame count from its length. doCoordsForFrame maps
 * the current frame to a pair of neighbouring tiles and a pixel point between them.
 */
package com.larvalabs.tactics.ui;

import com.larvalabs.tactics.Coord;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Unit;

import java.util.ArrayList;

/**
 * Walks a unit from the start of a path to its last tile, FRAMES_PER_TILE frames per tile.
 */
public class MoveAnimation extends Animation {
    public static final int FRAMES_PER_TILE = 4;

    private Unit unit;
    private ArrayList tiles = new ArrayList();

    public MoveAnimation(MovePath path, Unit unit) {
        super(Animation.TYPE_UNIT_MOVE);
        this.unit = unit;
        // The chain runs from the last tile back to the start.
        for (MovePath p = path; p != null; p = p.parent) {
            tiles.add(0, p);
        }
        // Frames 1 to (n - 1) * FRAMES_PER_TILE are drawn; the last one is on the final tile.
        setMaxFrames((tiles.size() - 1) * FRAMES_PER_TILE + 1);
    }

    public Unit getAnimatingUnit() {
        return unit;
    }

    /**
     * Fills coords[0] and coords[1] with the map tiles the unit spans in this frame and coords[2]
     * with its pixel position in a view scrolled to (viewX, viewY).
     */
    public void doCoordsForFrame(int viewX, int viewY, Coord[] coords) {
        int last = tiles.size() - 1;
        // The clamp keeps the index in range; on the last tile from and to are the same tile, so
        // any leftover part adds nothing.
        int index = Math.min(getFrame() / FRAMES_PER_TILE, last);
        int part = getFrame() - index * FRAMES_PER_TILE;
        MovePath from = (MovePath) tiles.get(index);
        MovePath to = (MovePath) tiles.get(Math.min(index + 1, last));
        coords[0].x = from.x;
        coords[0].y = from.y;
        coords[1].x = to.x;
        coords[1].y = to.y;
        // Tiles are 40 px here: with three tiles, frame 6 gives index 1 and part 2, so x lies half
        // a tile (20 px) past tile 1 toward tile 2.
        coords[2].x = (from.x - viewX) * 40 + (to.x - from.x) * 40 * part / FRAMES_PER_TILE;
        coords[2].y = (from.y - viewY) * 40 + (to.y - from.y) * 40 * part / FRAMES_PER_TILE;
    }
}
