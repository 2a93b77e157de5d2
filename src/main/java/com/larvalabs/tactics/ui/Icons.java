/*
 * Loads every sprite in the game once, as static fields filled during class initialisation, and
 * hands them out by terrain tile, building type or unit type. Java runs static initialisers from
 * top to bottom. That is why ROAD is loaded before TERRAIN wraps it, and why UNITS and FIRING are
 * loaded before their mirrored copies are built; moving a field above one it reads would hand it
 * null. Left-facing sprites come from whole-sheet mirrors made with Util.flipBitmapHorizontally.
 * Every bitmap stays decoded for as long as the class is loaded.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

/**
 * Every sprite, decoded from Tactics.res when the class is first used, so Tactics.res must be set
 * by then. Frames are 40 pixels wide unless said.
 */
public class Icons {
    /**
     * Cursors use TileCursor's size instead of 40 as their frame width.
     */
    public static final Icon CURSOR_SELECT = new Icon(load(R.drawable.iconcursor), TileCursor.CURSOR_SIZE);
    public static final Icon CURSOR_VIEW = new Icon(load(R.drawable.iconcursorview), TileCursor.CURSOR_SIZE);
    public static final Icon CURSOR_ATTACKER = icon(R.drawable.iconcursorattacker);
    public static final Icon CURSOR_TARGET = icon(R.drawable.iconcursortarget);
    public static final Icon ANIM_APPEAR = icon(R.drawable.animappear);
    public static final Icon ANIM_DISAPPEAR = icon(R.drawable.animdisappear);
    /**
     * This sheet's frames are 60 pixels wide.
     */
    public static final Icon ANIM_CREATED = new Icon(load(R.drawable.animcreated), 60);

    public static final Bitmap MENU_ATTACK = load(R.drawable.menuattack);
    public static final Bitmap MENU_REPAIR = load(R.drawable.menurepair);
    public static final Bitmap MENU_HOLD = load(R.drawable.menuhold);
    public static final Bitmap MENU_CAPTURE = load(R.drawable.menucapture);
    public static final Bitmap MENU_LOAD = load(R.drawable.menuload);
    public static final Bitmap MENU_UNLOAD = load(R.drawable.menuunload);
    public static final Bitmap MENU_DESTROY = load(R.drawable.menudestroy);
    public static final Bitmap MENU_END_TURN = load(R.drawable.menuendturn);
    public static final Bitmap MENU_HELP = load(R.drawable.menuhelp);
    public static final Bitmap MENU_CONFIRM = load(R.drawable.menuconfirm);

    /** Columns: direction or piece; rows: start, straight, corner, head (MoveMap.doCoordsForArrows). */
    public static final Bitmap ARROWS = load(R.drawable.iconarrows);
    /** One column per neighbour mask, N=1, E=2, S=4, W=8. */
    public static final Bitmap ROAD = load(R.drawable.tileroad);
    /** 20-pixel cells: column by which sides are land, row by corner. */
    public static final Bitmap SHORE_1 = load(R.drawable.tileshore1);
    public static final Bitmap SHORE_2 = load(R.drawable.tileshore2);
    /** One row per stored unit count, from 1. */
    public static final Bitmap STORAGE = load(R.drawable.iconstorage);
    public static final Bitmap SHADED = load(R.drawable.iconshaded);
    public static final Bitmap TREE_OVERLAY = load(R.drawable.tiletree1overlay);

    /** Indexed by tile; the road is one frame, its masks come from ROAD. */
    private static final Icon[] TERRAIN = {
            icon(R.drawable.tilewater), icon(R.drawable.tilesand1), icon(R.drawable.tilesand2),
            icon(R.drawable.tilesand3), icon(R.drawable.tilesand4), new Icon(ROAD, ROAD.getWidth()),
            icon(R.drawable.tilemountain), icon(R.drawable.tilemountain2), icon(R.drawable.tiletree1),
            icon(R.drawable.tiletree2), icon(R.drawable.tilebridgeew), icon(R.drawable.tilebridgens)};
    /** 10-pixel overhangs of tiles 6 to 9. */
    private static final Icon[] TERRAIN_TOPS = icons(new int[] {R.drawable.tilemountaintop,
            R.drawable.tilemountaintop2, R.drawable.tiletree1top, R.drawable.tiletree2top});
    /** Rows are owner + 1; tops have 10-pixel rows. */
    private static final Icon[] BUILDINGS = icons(new int[] {R.drawable.iconhq, R.drawable.iconcity,
            R.drawable.iconfactory, R.drawable.iconnavyyard, R.drawable.iconspaceport,
            R.drawable.iconresearchcenter});
    /**
     * Indexed by building type, in the same order as BUILDINGS.
     */
    private static final Icon[] BUILDING_TOPS = icons(new int[] {R.drawable.iconhqtop,
            R.drawable.iconcitytop, R.drawable.iconfactorytop, R.drawable.iconnavyyardtop,
            R.drawable.iconspaceporttop, R.drawable.iconresearchcentertop});
    /** Rows 0-3 by owner, 4-7 the same owners after moving. */
    private static final Icon[] UNITS = icons(new int[] {R.drawable.unitsoldier,
            R.drawable.unitelitesoldier, R.drawable.unitsniperbot, R.drawable.unittransbot,
            R.drawable.unitwarbot, R.drawable.unitbombbot, R.drawable.unitmegabot,
            R.drawable.unitrocketbot, R.drawable.unitlaserbot, R.drawable.unittechbot,
            R.drawable.unitcargoboat, R.drawable.unitattackboat, R.drawable.unitgunboat,
            R.drawable.unitdoomboat, R.drawable.unitcombatpod, R.drawable.unitbattlepod,
            R.drawable.unitflyingcity});
    /** Rows by owner; the cargo boat never fires and shows its plain sheet. */
    private static final Icon[] FIRING = icons(new int[] {R.drawable.unitsoldierfire,
            R.drawable.unitelitesoldierfire, R.drawable.unitsniperbotfire,
            R.drawable.unittransbotfire, R.drawable.unitwarbotfire, R.drawable.unitbombbotfire,
            R.drawable.unitmegabotfire, R.drawable.unitrocketbotfire, R.drawable.unitlaserbotfire,
            R.drawable.unittechbotfire, R.drawable.unitcargoboat, R.drawable.unitattackboatfire,
            R.drawable.unitgunboatfire, R.drawable.unitdoomboatfire, R.drawable.unitcombatpodfire,
            R.drawable.unitbattlepodfire, R.drawable.unitflyingcityfire});
    /**
     * Mirroring a whole sheet reverses the order of its frames as well as each frame, so frame 0
     * of a left-facing sheet sits at its right end. Rows stay in place.
     */
    private static final Icon[] UNITS_LEFT = flipped(UNITS);
    private static final Icon[] FIRING_LEFT = flipped(FIRING);
    /**
     * Filled by the static block below, with one bitmap per entry of Building.GUIDE_BITMAP_IDS.
     */
    private static final Bitmap[] BUILDINGS_COMPLETE = new Bitmap[Building.GUIDE_BITMAP_IDS.length];

    static {
        // This block runs after all the field initialisers above, in textual order.
        for (int i = 0; i < BUILDINGS_COMPLETE.length; i++) {
            BUILDINGS_COMPLETE[i] = load(Building.GUIDE_BITMAP_IDS[i]);
        }
    }

    public static Icon getTerrain(int tile) {
        return TERRAIN[tile];
    }

    public static Icon getTerrainTop(int tile) {
        // Tiles 6 to 9 map to indices 0 to 3. Every other tile gets null, which callers must allow
        // for.
        return tile >= 6 && tile <= 9 ? TERRAIN_TOPS[tile - 6] : null;
    }

    public static Icon getBuilding(int type) {
        // Indexed by building type. GuideMenu cuts owner 0's picture from row 1, because rows are
        // owner + 1.
        return BUILDINGS[type];
    }

    public static Icon getBuildingTop(int type) {
        return BUILDING_TOPS[type];
    }

    public static Bitmap getBuildingComplete(int type) {
        return BUILDINGS_COMPLETE[type];
    }

    /** right is false for the mirrored sheet, facing left. */
    public static Icon getUnit(int type, boolean right) {
        // Both arrays are indexed by unit type, because they are built from the same list in the
        // same order.
        return (right ? UNITS : UNITS_LEFT)[type];
    }

    public static Icon getFiringUnit(int type, boolean right) {
        return (right ? FIRING : FIRING_LEFT)[type];
    }

    private static Bitmap load(int id) {
        // Needs Tactics.res to be set, and decoding runs on whichever thread first touches the
        // class.
        return BitmapFactory.decodeResource(Tactics.res, id);
    }

    private static Icon icon(int id) {
        return new Icon(load(id), 40);
    }

    private static Icon[] icons(int[] ids) {
        Icon[] icons = new Icon[ids.length];
        for (int i = 0; i < ids.length; i++) {
            icons[i] = icon(ids[i]);
        }
        return icons;
    }

    /**
     * Makes a new mirrored sheet for every entry, so the unit and firing sprites are held twice in
     * memory.
     */
    private static Icon[] flipped(Icon[] icons) {
        Icon[] flipped = new Icon[icons.length];
        for (int i = 0; i < icons.length; i++) {
            // The mirrored copy keeps a frame width of 40, matching the sheets it was made from.
            flipped[i] = new Icon(Util.flipBitmapHorizontally(icons[i].bitmap), 40);
        }
        return flipped;
    }
}
