/*
 * Holds one map building's owner, type and tile position, and looks up its name, defence and
 * buildable unit groups from parallel tables indexed by type.
 */
package com.larvalabs.tactics;

public class Building implements MapItem {
    // Constants
    public static final int TYPE_HQ = 0;
    public static final int TYPE_CITY = 1;
    public static final int TYPE_FACTORY = 2;
    public static final int TYPE_NAVY = 3;
    public static final int TYPE_SPACEPORT = 4;
    public static final int TYPE_RESEARCH = 5;
    /**
     * NAMES, EARNINGS, DEFENCE and GUIDE_BITMAP_IDS are parallel arrays indexed by the TYPE_
     * values 0 to 5, so a new type needs an entry in each at the same position.
     */
    public static final String[] NAMES = {"Command", "City", "Factory", "Navy", "Spaceport", "Research"};
    public static final int[] EARNINGS = { 20, 10, 10, 10, 10, 10};
    /**
     * Combat.doCombat uses this value instead of the terrain defence when a non-spaceship defender
     * stands on the building.
     */
    public static final int[] DEFENCE = { 50, 30, 30, 30, 30, 30};

    public static final int GUIDE_BITMAP_IDS[] = new int[] {
            R.drawable.buildingguidehq,
            R.drawable.buildingguidecity,
            R.drawable.buildingguidefactory,
            R.drawable.buildingguidenavy,
            R.drawable.buildingguidespaceport,
            R.drawable.buildingguideresearch,
    };

    // Fields
    private int owner;
    private int type;
    private int x;
    private int y;

    public Building(int owner, int type, int x, int y) {
        this.owner = owner;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        // Any type outside 0 to 5 makes this and getDefence throw ArrayIndexOutOfBoundsException.
        return NAMES[type];
    }

    public boolean isNeutral() {
        // An owner of -1 marks an unowned building.
        return owner == -1;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getDefence() {
        return DEFENCE[type];
    }

    public boolean canBuild(int unitType) {
        // Factories accept the soldier and robot groups, navy yards boats and spaceports
        // spaceships; HQ, city and research build nothing.
        if (type == TYPE_FACTORY) {
            return Unit.GROUP[unitType] == Unit.GROUP_SOLDIER || Unit.GROUP[unitType] == Unit.GROUP_ROBOT;
        } else if (type == TYPE_NAVY) {
            return Unit.GROUP[unitType] == Unit.GROUP_BOAT;
        } else if (type == TYPE_SPACEPORT) {
            return Unit.GROUP[unitType] == Unit.GROUP_SPACESHIP;
        }
        return false;
    }
}
