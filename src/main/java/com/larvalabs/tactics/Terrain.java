/*
 * Sorts map tile indices into six terrain categories and keeps per-category names and defence
 * values, so a tile's defence takes two table lookups: tile to category, then category to defence.
 */
package com.larvalabs.tactics;

import android.graphics.Color;

public class Terrain {

    public static final int ROAD = 0;
    public static final int DIRT = 1;
    public static final int WATER = 2;
    public static final int MOUNTAIN = 3;
    public static final int FOREST = 4;
    public static final int BRIDGE = 5;

    public static final int TILE_WATER = 0;

    public static final Color[] COLORS = new Color[] {
            new Color(), new Color(), new Color(), new Color(), new Color(), new Color()
    };

    public static final String[] NAMES = new String[] {
            "Road", "Sand", "Water", "Hills", "Forest", "Bridge"
    };

    /**
     * Maps a tile index (0 to 11) to its terrain category, with several tile indices sharing one
     * category.
     */
    public static final int[] TYPE = new int[] {
            WATER, // Water
			DIRT,
            DIRT,
			DIRT,
			DIRT,
			ROAD,
			MOUNTAIN, // Mountains
			MOUNTAIN,
			FOREST,// Trees
			FOREST,
			BRIDGE, // Bridges
			BRIDGE,
    };

    public static final int[] DEFENCE = new int[] {
            0, 10, 10, 40, 20, 0
    };

    /**
     * Takes a tile index, not a category: tile 6 maps to MOUNTAIN (3), which gives a defence of
     * 40.
     */
    public static int getDefence(int terrain) {
        return DEFENCE[TYPE[terrain]];
    }

}
