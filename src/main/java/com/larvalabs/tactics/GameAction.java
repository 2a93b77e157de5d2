/*
 * Describes one player command (build, move, capture, load, unload, recycle, destroy or combat) as
 * a mutable record and converts it to and from a binary stream. The static factories fill only the
 * fields each command uses and leave the rest at zero or null. write and read must stay in step:
 * six ints, then an optional MovePath, then a count of unload entries, each made of x, y and an
 * index.
 */
package com.larvalabs.tactics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GameAction {
    /**
     * Indexed by the TYPE_ constants below, so the order of names must match their values;
     * toString looks up its label this way.
     */
    public static final String[] TYPES = new String[] { "BUILD", "MOVE", "CAPTURE", "LOAD", "UNLOAD", "RECYCLE", "DESTROY", "COMBAT" };
    public static final int TYPE_BUILD = 0;
    public static final int TYPE_MOVE = 1;
    public static final int TYPE_CAPTURE = 2;
    public static final int TYPE_LOAD = 3;
    public static final int TYPE_UNLOAD = 4;
    public static final int TYPE_RECYCLE = 5;
    public static final int TYPE_DESTROY = 6;
    public static final int TYPE_COMBAT = 7;

    public int actionType;
    public int x, y; // FROM
    public int targetX, targetY; // TARGET
    public MovePath path;
    /**
     * Parallel to unloadIndices: entry i of each list describes one unloaded unit, giving its
     * target Coord and its index.
     */
    public ArrayList unloadCoords;
    public ArrayList unloadIndices;
    /**
     * Holds the unit type for build actions; the other factories leave it at 0.
     */
    public int index;

    public String toString() {
        String str = TYPES[actionType] + "-> i: " + index + "  x,y:" + x + "," + y + "  targetX,Y:" + targetX + "," + targetY + "  path:" + path;
        if (unloadCoords != null) {
            str += " Unloads:";
            for (int i = 0; i < unloadCoords.size(); i++) {
                Coord coord = (Coord) unloadCoords.get(i);
                Integer index = (Integer) unloadIndices.get(i);
                str += index + " " + coord + " ";
            }
        }
        return str;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(actionType);
        out.writeInt(index);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(targetX);
        out.writeInt(targetY);
        // A flag comes before the path so that read can tell when no path is present;
        // MovePath.read consumes this flag itself.
        if (path == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            path.write(out);
        }
        // A null unload list and an empty one are both written as a count of 0.
        if (unloadCoords != null) {
            int numUnloads = unloadCoords.size();
            out.writeInt(numUnloads);
            for (int i = 0; i < numUnloads; i++) {
                Coord unloadCoord = (Coord) unloadCoords.get(i);
                out.writeInt(unloadCoord.x);
                out.writeInt(unloadCoord.y);
                // The value is cast and unboxed, so unloadIndices must hold Integer values and be
                // at least as long as unloadCoords.
                out.writeInt((Integer) unloadIndices.get(i));
            }
        } else {
            out.writeInt(0);
        }
    }

    public static GameAction read(DataInputStream in) throws IOException {
        GameAction action = new GameAction();
        action.actionType = in.readInt();
        action.index = in.readInt();
        action.x = in.readInt();
        action.y = in.readInt();
        action.targetX = in.readInt();
        action.targetY = in.readInt();
        // Reads the path presence flag and, if it is set, the whole parent chain.
        action.path = MovePath.read(in);
        int numUnloads = in.readInt();
        // With a count of 0 both lists stay null, so an empty list that was written out comes back
        // as null.
        if (numUnloads > 0) {
            action.unloadCoords = new ArrayList();
            action.unloadIndices = new ArrayList();
            for (int i = 0; i < numUnloads; i++) {
                int x = in.readInt();
                int y = in.readInt();
                action.unloadCoords.add(new Coord(x, y));
                action.unloadIndices.add(new Integer(in.readInt()));
            }
        }
        return action;
    }

    /**
     * The building's position becomes the source and the unit type goes into index; no path or
     * target is set.
     */
    public static GameAction createBuildAction(Building building, int unitType) {
        GameAction gameAction = new GameAction();
        gameAction.x = building.getX();
        gameAction.y = building.getY();
        gameAction.index = unitType;
        gameAction.actionType = TYPE_BUILD;
        return gameAction;
    }

    public static GameAction createMoveAction(int startX, int startY, MovePath move) {
        GameAction gameAction = new GameAction();
        gameAction.path = move;
        gameAction.x = startX;
        gameAction.y = startY;
        gameAction.actionType = TYPE_MOVE;
        return gameAction;
    }

    public static GameAction createCaptureAction(int startX, int startY, MovePath move) {
        GameAction gameAction = new GameAction();
        gameAction.path = move;
        gameAction.x = startX;
        gameAction.y = startY;
        gameAction.actionType = TYPE_CAPTURE;
        return gameAction;
    }

    public static GameAction createLoadAction(int startX, int startY, MovePath move) {
        GameAction gameAction = new GameAction();
        gameAction.path = move;
        gameAction.x = startX;
        gameAction.y = startY;
        gameAction.actionType = TYPE_LOAD;
        return gameAction;
    }

    public static GameAction createUnloadAction(int startX, int startY, MovePath move, ArrayList unloadIndices, ArrayList unloadCoords) {
        GameAction gameAction = new GameAction();
        gameAction.path = move;
        gameAction.x = startX;
        gameAction.y = startY;
        gameAction.actionType = TYPE_UNLOAD;
        gameAction.unloadCoords = unloadCoords;
        gameAction.unloadIndices = unloadIndices;
        return gameAction;
    }

    public static GameAction createCombatAction(int startX, int startY, MovePath move, Unit enemy) {
        GameAction gameAction = new GameAction();
        gameAction.path = move;
        gameAction.x = startX;
        gameAction.y = startY;
        // The target is copied from the enemy's position when the action is created, so later
        // moves of that unit do not change it.
        gameAction.targetX = enemy.getX();
        gameAction.targetY = enemy.getY();
        gameAction.actionType = TYPE_COMBAT;
        return gameAction;
    }


}
