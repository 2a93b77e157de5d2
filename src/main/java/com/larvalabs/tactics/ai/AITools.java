/*
 * Answers the computer player's planning questions: which buildings, units and targets are nearest
 * or best, and which MovePath on a unit's MoveMap it should move along. Most helpers are linear
 * scans over all units, buildings or tiles that keep the first best match, so ties go to whichever
 * comes earliest in iteration order. The path helpers filter tiles through canStop and compare
 * them through nearer. getBestRoute walks parents back to a stoppable tile, and getBestRouteRange
 * falls back on it. A MoveMap from getMoveMap has to be built from the current game state before
 * any path helper reads it.
 */
package com.larvalabs.tactics.ai;

import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.MoveMap;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Unit;

import java.util.List;

/**
 * Planning helpers for ComputerPlayer. Every MovePath returned for a move is one the unit can stop
 * on this turn, so the recorded actions replay the same way on the real game.
 */
public class AITools {

    /**
     * Reachable this turn, a legal end point, and empty (the start tile, the path without parent,
     * is the moving unit's own).
     */
    private static boolean canStop(Game game, MovePath p) {
        // A null path means the tile has no route at all.
        return p != null && p.reachable && p.endPoint && (p.parent == null || game.getUnit(p.x, p.y) == null);
    }

    /**
     * True if p is nearer to x, y than best, or as near and cheaper, or best is null.
     */
    private static boolean nearer(MovePath p, MovePath best, int x, int y) {
        if (best == null) return true;
        // Example: p 2 tiles from x, y and best 3 tiles away give d -1, so p wins whatever its
        // cost.
        int d = Game.getDistance(p.x, p.y, x, y) - Game.getDistance(best.x, best.y, x, y);
        return d < 0 || (d == 0 && p.cost < best.cost);
    }

    public static Building getHQ(Game game, int player) {
        for (Building b : game.getAllBuildings()) {
            if (b.getType() == Building.TYPE_HQ && b.getOwner() == player) return b;
        }
        return null;
    }

    public static Unit getNearestFriendlyNonNavalUnit(Game game, int x, int y, int player) {
        Unit best = null;
        for (Unit u : game.getAllUnits()) {
            if (u.getOwner() == player && u.getGroup() != Unit.GROUP_BOAT
                    && (best == null || getDistance(x, y, u.getX(), u.getY()) < getDistance(x, y, best.getX(), best.getY()))) {
                best = u;
            }
        }
        return best;
    }

    public static MoveMap getMoveMap(Game game, Unit unit) {
        MoveMap moveMap = new MoveMap(game.getWidth(), game.getHeight());
        moveMap.computeMoveMap(unit.getX(), unit.getY(), unit.getType(), game.getMap(), game.getUnitMap(),
                game.getBuildingMap(), unit.getOwner(), true);
        return moveMap;
    }

    public static void getUnitsInRange(Game game, Unit unit, List targets) {
        // Fills targets in place; the caller owns and clears the list.
        game.getUnitsInRange(unit, targets, false);
    }

    public static void getUnitsInDrivingRange(Game game, Unit unit, MoveMap moveMap, List targets) {
        for (Unit t : game.getAllUnits()) {
            // Each enemy that the unit can hit is added at most once: the labelled break ends the
            // tile scan at the first tile the unit can stop on and fire from.
            if (t.getOwner() != unit.getOwner() && unit.canAttack(t.getType())) {
                search:
                for (int y = 0; y < game.getHeight(); y++) {
                    for (int x = 0; x < game.getWidth(); x++) {
                        // Every tile is scanned for every enemy, so the cost grows with the number
                        // of units times the map's area.
                        if (canStop(game, moveMap.getMovePath(x, y)) && Game.isUnitInRange(unit, x, y, t)) {
                            targets.add(t);
                            break search;
                        }
                    }
                }
            }
        }
    }

    public static Unit getNearestTargetableEnemyUnit(Game game, Unit unit) {
        Unit best = null;
        int x = unit.getX();
        int y = unit.getY();
        for (Unit u : game.getAllUnits()) {
            if (u.getOwner() != unit.getOwner() && unit.canAttack(u.getType())
                    && (best == null || getDistance(x, y, u.getX(), u.getY()) < getDistance(x, y, best.getX(), best.getY()))) {
                best = u;
            }
        }
        return best;
    }

    /**
     * Boats heal only at a Navy yard, other units at any other own building.
     */
    public static boolean isHealingBuilding(Building building, int player, boolean isWater) {
        // Example: a city owned by player 1 heals player 1's soldier (isWater false) but not that
        // player's boats, and a navy yard heals only the boats.
        return building.getOwner() == player && isWater == (building.getType() == Building.TYPE_NAVY);
    }

    public static Building getNearestHealingPoint(Game game, int x, int y, int player, boolean isWater) {
        Building best = null;
        for (Building b : game.getAllBuildings()) {
            if (isHealingBuilding(b, player, isWater)
                    && (best == null || getDistance(x, y, b.getX(), b.getY()) < getDistance(x, y, best.getX(), best.getY()))) {
                best = b;
            }
        }
        return best;
    }

    /**
     * For a melee unit (range 1) the nearest free tile to a target it can reach in range is in
     * range, so the caller can attack from it.
     */
    public static MovePath getClosestPath(Game game, MoveMap moveMap, int x, int y) {
        MovePath best = null;
        for (int ty = 0; ty < game.getHeight(); ty++) {
            for (int tx = 0; tx < game.getWidth(); tx++) {
                MovePath p = moveMap.getMovePath(tx, ty);
                // Scanning every tile keeps the stoppable route nearest to x, y; among equally
                // near routes, the cheaper one wins.
                if (canStop(game, p) && nearer(p, best, x, y)) best = p;
            }
        }
        return best;
    }

    public static Building getBestInvadableBuilding(Game game, MoveMap moveMap, int x, int y, int player) {
        Building best = null;
        int bestScore = 0;
        for (Building b : game.getAllBuildings()) {
            // Any building the player does not own, neutral or enemy, counts if the unit can stop
            // on its tile this turn.
            if (b.getOwner() != player && canStop(game, moveMap.getMovePath(b.getX(), b.getY()))) {
                // Enemy Command buildings score below any distance, so they come first.
                int score = getDistance(x, y, b.getX(), b.getY());
                // Example: on a 20 by 15 map, an enemy HQ 10 tiles away scores 10 - 35 = -25 and
                // beats a city 1 tile away.
                if (b.getType() == Building.TYPE_HQ && !b.isNeutral()) score -= game.getWidth() + game.getHeight();
                if (best == null || score < bestScore) {
                    best = b;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * The exchange is the damage dealt less the damage taken back.
     */
    public static Unit getBestTarget(Unit unit, Game game, List targets) {
        Unit best = null;
        // bestGain is compared only after best is set, so a first target with a negative exchange
        // is still taken. An empty list gives null.
        int bestGain = 0;
        for (Object o : targets) {
            Unit t = (Unit) o;
            // The defender's terrain and building are looked up at the defender's tile. The map
            // array is indexed by row, then column.
            Combat c = Combat.doCombat(unit, t, game.getMap()[t.getY()][t.getX()], game.getBuilding(t.getX(), t.getY()),
                    game.getDefenceBonus(unit), game.getDefenceBonus(t));
            // Example: dealing 5 and taking 2 back gives 3, which beats dealing 6 and taking 4
            // back.
            int gain = c.getAttackerDamage() - c.getDefenderDamage();
            if (best == null || gain > bestGain) {
                best = t;
                bestGain = gain;
            }
        }
        return best;
    }

    public static Building getNearestUnOwnedBuilding(Game game, int x, int y, int player) {
        Building best = null;
        for (Building b : game.getAllBuildings()) {
            if (b.getOwner() != player
                    && (best == null || getDistance(x, y, b.getX(), b.getY()) < getDistance(x, y, best.getX(), best.getY()))) {
                best = b;
            }
        }
        return best;
    }

    public static int getDistance(int x1, int y1, int x2, int y2) {
        return Game.getDistance(x1, y1, x2, y2);
    }

    public static MovePath getBestRoute(Game game, MoveMap moveMap, int x, int y) {
        MovePath p = moveMap.getMovePath(x, y);
        if (p == null) {
            // No route onto the tile: head for the routed tile nearest to it.
            for (int ty = 0; ty < game.getHeight(); ty++) {
                for (int tx = 0; tx < game.getWidth(); tx++) {
                    MovePath q = moveMap.getMovePath(tx, ty);
                    // p starts null, so the first routed tile is taken and then replaced by any
                    // nearer one.
                    if (q != null && nearer(q, p, x, y)) p = q;
                }
            }
        }
        // Back along the route to the last tile that can be stopped on; the start always can.
        while (p != null && !canStop(game, p)) {
            p = p.parent;
        }
        // Null when no tile on the map has a route.
        return p;
    }

    public static MovePath getBestRouteRange(Game game, MoveMap moveMap, int x, int y, int unitX, int unitY, float maxRange) {
        MovePath best = null;
        for (int ty = 0; ty < game.getHeight(); ty++) {
            for (int tx = 0; tx < game.getWidth(); tx++) {
                MovePath p = moveMap.getMovePath(tx, ty);
                // Squared distances are compared to avoid a square root. A maxRange of 1.5 admits
                // squared distances up to 2.25, so a diagonal neighbour at 2 qualifies and a tile
                // two straight steps away, at 4, does not.
                if (canStop(game, p) && Game.getSquaredDistance(tx, ty, x, y) <= maxRange * maxRange
                        && nearer(p, best, unitX, unitY)) {
                    best = p;
                }
            }
        }
        // With no stoppable tile in range, the unit instead heads toward the target as far as it
        // can.
        return best != null ? best : getBestRoute(game, moveMap, x, y);
    }
}
