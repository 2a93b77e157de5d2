/*
 * Holds per-type unit stats in parallel tables indexed by unit type, plus the state of one unit:
 * owner, type, position, health, a moved flag and, for cargo types, a list of carried units. Each
 * accessor reads the tables with the current type on every call. Attack tables are indexed by the
 * target's group, reached through GROUP. Movement is indexed by terrain category, reached through
 * Terrain.TYPE. Size is health scaled to tenths of the type's ARMOR, and attack size is built from
 * it.
 */
package com.larvalabs.tactics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Unit implements MapItem {

    public static final int TOTAL_MOVEMENT = 100;

    /**
     * Groups index the columns of ATTACK and ATTACK_CLASS and are compared against STORE_GROUPS.
     */
    public static final int GROUP_SOLDIER = 0;
    public static final int GROUP_ROBOT = 1;
    public static final int GROUP_BOAT = 2;
    public static final int GROUP_SPACESHIP = 3;

    /**
     * Both arguments are cast to Unit. Two units that are both ranged, or both not, compare equal,
     * so a stable sort such as Collections.sort keeps their order within each half.
     */
    public static Comparator RANGE_COMPARE = new Comparator() {

        // A range attacker compares as smaller than any other unit, so range attackers sort first.
        public int compare(Object o, Object o1) {
            Unit unit1 = (Unit) o;
            Unit unit2 = (Unit) o1;
            return (unit1.isRangeAttack() ? 0 : 1) - (unit2.isRangeAttack() ? 0 : 1);
        }
    };

    // Unit names, indexed by unit type
    public static final String[] NAMES = new String[] {
            "Soldier",
            "Elite Soldier",
            "SniperBot",
            "TransBot",
            "WarBot",
            "BombBot",
            "MegaBot",
            "RocketBot",
            "LaserBot",
            "TechBot",
            "Cargo Boat",
            "Attack Boat",
            "Gun Boat",
            "Doom Boat",
            "Combat Pod",
            "Battle Pod",
            "Flying City",
    };
    /**
     * Sound resource IDs, one per unit type, in the same order as NAMES.
     */
    public static final int[] ATTACK_SOUNDS = new int[] {
            R.raw.gunshots1,
            R.raw.rocket,
            R.raw.gunshots1,
            R.raw.gunshots1,
            R.raw.tankshot1,
            R.raw.tankshot1,
            R.raw.tankshot1,
            R.raw.rocket,
            R.raw.laser1,
            R.raw.laser1,
            R.raw.gunshots1,
            R.raw.tankshot1,
            R.raw.tankshot1,
            R.raw.tankshot1,
            R.raw.laser1,
            R.raw.laser1,
            R.raw.laser1,
    };
    public static final int[] MOVE_SOUNDS = new int[] {
            R.raw.footsteps1,
            R.raw.footsteps1,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.robotmove,
            R.raw.boat2,
            R.raw.boat2,
            R.raw.boat2,
            R.raw.boat2,
            R.raw.spaceshipmove,
            R.raw.spaceshipmove,
            R.raw.spaceshipmove,
    };
    /**
     * Every per-type table here has 17 entries, one for each name.
     */
    public static final int NUM_UNITS = NAMES.length;
    // 0: Road, 1: Sand, 2: Water, 3: Hills, 4: Forest, 5: Bridge
    public static final int[][] MOVEMENT = new int[][]{
            {25, 30, -1, 50, 40, 25},
            {30, 40, -1, 50, 40, 30},
            {14, 15, -1, -1, 30, 14},
            {15, 20, -1, -1, 40, 15},
            {20, 25, -1, -1, 40, 20},
            {25, 30, -1, -1, 40, 25},
            {25, 30, -1, -1, 50, 25},
            {25, 30, -1, -1, 50, 25},
            {25, 30, -1, -1, 50, 25},
            {25, 25, 30, 50, 30, 25},
            {-1, -1, 25, -1, -1, 25},
            {-1, -1, 15, -1, -1, 15},
            {-1, -1, 20, -1, -1, 20},
            {-1, -1, 25, -1, -1, 25},
            {14, 14, 14, 14, 14, 14},
            {15, 15, 15, 15, 15, 15},
            {25, 25, 25, 25, 25, 25},
    };

    /**
     * Types 0-1 are soldiers, 2-9 robots, 10-13 boats and 14-16 spaceships.
     */
    public static final int[] GROUP = new int[] {GROUP_SOLDIER, GROUP_SOLDIER, GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT,
            GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT, GROUP_BOAT, GROUP_BOAT, GROUP_BOAT, GROUP_BOAT,
            GROUP_SPACESHIP, GROUP_SPACESHIP, GROUP_SPACESHIP};

    /**
     * Cargo capacity. Only types 3, 9, 10 and 16 are above zero, and only they get a cargo list.
     */
    public static final int[] STORAGE = new int[] {0, 0, 0, 2, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 4};
    /**
     * Highest group a type may carry, checked with >= in canStoreType. Type 3 takes only soldiers,
     * types 9, 10 and 16 take soldiers and robots, and -1 rejects every group.
     */
    public static final int[] STORE_GROUPS = new int[] {-1, -1, -1, 0, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, 1};
    /**
     * Maximum health per type. The constructor starts health here, and getSizeForHealth divides by
     * it.
     */
    public static final int[] ARMOR = new int[] {1000, 1000, 1000, 1000, 1500, 1000, 3000, 800, 1200,
            800, 1000, 1000, 1400, 2000, 1200, 1500, 2000};

    public static final int[] ARMOR_CLASS = new int[] {1, 1, 1, 2, 3, 2, 5, 1, 3, 1, 2, 2, 3, 4, 3, 3, 4};
    /**
     * Rows are attacker types and columns are target groups. The value is what getAttackStrength
     * returns, and -1 makes canAttack false for that group.
     */
    public static final int[][] ATTACK = new int[][]{
            {50, 20, -1, -1},
            {30, 40, -1, 40},
            {70, 20, -1, -1},
            {-1, -1, -1, -1},
            {40, 80, -1, -1},
            {50, 90, 40, -1},
            {60, 120, -1, -1},
            {80, 140, 60, -1},
            {-1, -1, 50, 80},
            {-1, -1, -1, -1},
            {-1, -1, -1, -1},
            {-1, -1, 100, -1},
            {40, 90, 40, -1},
            {80, 130, -1, -1},
            {-1, -1, -1, 80},
            {30, 80, 50, 40},
            {60, 100, 100, -1},
    };

    /**
     * Same shape as ATTACK, holding 0 exactly where ATTACK holds -1.
     */
    public static final int[][] ATTACK_CLASS = new int[][]{
            {2, 1, 0, 0},
            {1, 2, 0, 2},
            {4, 1, 0, 0},
            {0, 0, 0, 0},
            {2, 3, 0, 0},
            {3, 3, 2, 0},
            {3, 4, 0, 0},
            {4, 4, 3, 0},
            {0, 0, 2, 4},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 4, 0},
            {2, 3, 2, 0},
            {3, 4, 0, 0},
            {0, 0, 0, 4},
            {2, 3, 3, 2},
            {3, 4, 4, 0},
    };

    public static final int[] COST = new int[] {20, 30, 40, 50, 60, 80, 150, 200, 180, 100, 80, 100, 150, 300, 125, 200,
            500};
    public static final float[] MAX_RANGE = new float[] {1f, 1f, 1f, 1f, 1f, 3f, 1f, 5f, 4.5f, 1f, 1f, 1f, 3.5f,
            5f, 1f, 1f, 4.5f};
    /**
     * A nonzero minimum range is what makes isRangeAttack true, which holds for types 5, 7, 8, 12,
     * 13 and 16.
     */
    public static final float[] MIN_RANGE = new float[] {0f, 0f, 0f, 0f, 0f, 1.1f, 0f, 2.5f, 2f, 0f, 0f, 0f,
            1.5f, 2.5f, 0f, 0f, 2f};
    /**
     * Only type 9 has a repair amount.
     */
    public static final int[] REPAIR_AMOUNT = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0};

    private int owner;
    private int type;
    /**
     * Null for types without storage, so getStoredUnits returns null for them.
     */
    private ArrayList units;
    private int x;
    private int y;
    private int health;
    private boolean moved;

    public Unit(int owner, int type) {
        this.owner = owner;
        this.type = type;
        if (isStorage()) {
            this.units = new ArrayList(STORAGE[type]);
        } else {
            this.units = null;
        }
        // A position of -1, -1 stands until setX and setY are called.
        x = -1;
        y = -1;
        health = ARMOR[type];
        moved = false;
    }

    /**
     * Owners 1, 2 and 3 each get a bonus of 1 for robots, boats and spaceships respectively. Any
     * other owner, or a unit outside its owner's group, gets 0.
     */
    public int getTeamBonus() {
        boolean bonus = false;

        switch (owner) {
            case 1:
                bonus = getGroup() == GROUP_ROBOT;
                break;
            case 2:
                bonus = getGroup() == GROUP_BOAT;
                break;
            case 3:
                bonus = getGroup() == GROUP_SPACESHIP;
                break;
        }

        return bonus ? 1 : 0;
    }

    public boolean hasMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    /**
     * Size is health in tenths of maximum health, rounded up.
     */
    public int getSize() {
        return getSizeForHealth(health);
    }

    /**
     * Computes the ceiling of health*10/ARMOR with integer arithmetic. For type 0 (ARMOR 1000) at
     * health 250, 2500 % 1000 is 500, so the result is 2 + 1 = 3. Health 0 gives 0.
     */
    public int getSizeForHealth(int health) {
        return health * 10 % ARMOR[type] != 0 ? ((health * 10 / ARMOR[type]) + 1) : (health * 10 / ARMOR[type]);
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

    /**
     * Later lookups use the new type at once, but the cargo list made in the constructor stays as
     * it was.
     */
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

    public int getMaxHealth() {
        return Unit.ARMOR[type];
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public int[] getMovement() {
        return MOVEMENT[type];
    }

    public String toString() {
        return "Type: " + type + ", Owner: " + owner + " [" + x + ", " + y + "].";
    }

    /**
     * Takes the target's unit type and maps it to its group. Type 11 against type 10 reads
     * ATTACK[11][2] = 100, so the result is true.
     */
    public boolean canAttack(int unitType) {
        return ATTACK[type][GROUP[unitType]] != -1;
    }

    /**
     * False only when all four group columns are -1, as for types 3, 9 and 10.
     */
    public boolean canAttack() {
        return ATTACK[type][0] != -1 || ATTACK[type][1] != -1 || ATTACK[type][2] != -1 || ATTACK[type][3] != -1;
    }

    public int getAttackStrength(int unitType) {
        return ATTACK[type][GROUP[unitType]];
    }

    /**
     * Decided by minimum range alone, not maximum range.
     */
    public boolean isRangeAttack() {
        return MIN_RANGE[type] != 0;
    }


    public boolean isRepair() {
        return REPAIR_AMOUNT[type] > 0;
    }

    public float getMinRange() {
        return MIN_RANGE[type];
    }

    public float getMaxRange() {
        return MAX_RANGE[type];
    }

    public int getRepairAmount() {
        return REPAIR_AMOUNT[type];
    }

    public int getGroup() {
        return GROUP[type];
    }

    public boolean isStorage() {
        return STORAGE[type] > 0;
    }

    public int getCapacity() {
        return STORAGE[type];
    }

    /**
     * The capacity test comes first because units is null for non-storage types.
     */
    public boolean hasSpace() {
        if (STORAGE[type] == 0) {
            // Not a storage type unit.
            return false;
        }
        return units.size() < STORAGE[type];
    }

    /**
     * The unit != this check stops a carrier from being loaded onto itself. Capacity, group and
     * owner are checked by the overload.
     */
    public boolean canLoadUnit(Unit unit) {
        int unitOwner = unit.owner;
        int unitType = unit.type;
        // Can't load a unit onto itself
        if (STORAGE[type] > 0 && unit != this) {
            return canLoadUnit(unitType, unitOwner);
        } else {
            return false;
        }
    }

    public boolean canLoadUnit(int unitType, int unitOwner) {
        // The carried unit must have the same owner, a storable group, and room in the carrier.
        return hasSpace() && canStoreType(unitType) && owner == unitOwner;
    }

    public boolean canStoreType(int unitType) {
        // Type 10 (STORE_GROUPS 1) accepts groups 0 and 1 but not boats (2).
        return STORE_GROUPS[type] >= GROUP[unitType];
    }

    public List getStoredUnits() {
        return units;
    }

    public void loadUnit(Unit unit) {
        // Makes no capacity, group or owner check; on a type without storage units is null and
        // this throws NullPointerException.
        units.add(unit);
    }

    public Unit unloadUnit(int unitNumber) {
        // Removes by index, so later units shift down one place, and an index out of range throws
        // IndexOutOfBoundsException.
        return (Unit) units.remove(unitNumber);
    }

    public int getAttackSize(int defenderHealth) {
        // Scales the defender's health by this unit's own ARMOR. For type 0, defender health 700
        // gives size 7 and then (7 + 1) / 2 = 4.
        int defenderSize = getSizeForHealth(defenderHealth);
        return (defenderSize + 1) / 2;
    }

    public int getMovement(int terrainType) {
        // Takes a tile index and converts it to a terrain category before reading MOVEMENT.
        return MOVEMENT[type][Terrain.TYPE[terrainType]];
    }

    public String getName() {
        return NAMES[type];
    }

    public int getAttackSoundID() {
        return ATTACK_SOUNDS[type];
    }

    public int getMoveSoundID() {
        return MOVE_SOUNDS[type];
    }
}
