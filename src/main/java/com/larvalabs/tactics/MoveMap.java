/*
 * Works out where a unit can go on a grid and stores, for each tile, the cheapest MovePath found
 * from the unit's source. computeMoveMap spreads outward from the source through a queue. It calls
 * checkMove for each orthogonal neighbour and replaces a tile's path whenever a cheaper one turns
 * up. buildRangeMap then turns the stored paths into a boolean range overlay. The static helpers
 * do not use that state: buildUnloadMap marks free tiles next to a transport, and
 * doCoordsForArrows picks arrow piece indices for drawing a path. All grids are indexed [y][x].
 */
package com.larvalabs.tactics;

import com.larvalabs.sidekick.Util;

import java.util.ArrayList;
import java.util.LinkedList;

public class MoveMap {

    public static final int MOVE_UP = 0;

    public static final int MOVE_RIGHT = 1;

    public static final int MOVE_DOWN = 2;

    public static final int MOVE_LEFT = 3;

    /**
     * Set only by addNullMove; resetMoveMap and computeMoveMap leave it alone, so it can point at
     * a path from an earlier computation.
     */
    private MovePath nullMove = null;

    /**
     * Cheapest known path ending at each tile, or null if the tile was not reached.
     */
    private MovePath[][] moveMap;

    private int width;

    private int height;

    /**
     * Writes two indices for the arrow piece on a tile, given the move that entered it (move1) and
     * the move that leaves it (move2), where -1 means none. coords[1] selects the kind: 0 for the
     * start, 3 for the end, 1 for a straight piece and 2 for a corner, while coords[0] gives the
     * direction or orientation. If both moves are -1 the first branch wins, giving {-1, 0}.
     */
    public static void doCoordsForArrows(int move1, int move2, int[] coords) {
        if (move1 == -1) {
            coords[0] = move2;
            coords[1] = 0;
        } else if (move2 == -1) {
            coords[0] = move1;
            coords[1] = 3;
        } else {
            if (move1 == move2) {
                // Straight line
                coords[1] = 1;
                if (move1 == MOVE_UP || move1 == MOVE_DOWN) {
                    coords[0] = 0;
                } else {
                    coords[0] = 1;
                }
            } else {
                // Each corner index serves two reverse move pairs: UP then RIGHT and LEFT then
                // DOWN both give 0, while DOWN then RIGHT and LEFT then UP both give 3. Any second
                // move other than the one tested takes the else branch.
                coords[1] = 2;
                // Corner
                if (move1 == MOVE_UP) {
                    if (move2 == MOVE_RIGHT) {
                        coords[0] = 0; // top left corner
                    } else {
                        coords[0] = 1; // top right corner
                    }
                } else if (move1 == MOVE_DOWN) {
                    if (move2 == MOVE_RIGHT) {
                        coords[0] = 3; // bottom left corner
                    } else {
                        coords[0] = 2; // bottom right corner
                    }
                } else if (move1 == MOVE_RIGHT) {
                    if (move2 == MOVE_UP) {
                        coords[0] = 2; // bottom right corner
                    } else {
                        coords[0] = 1; // top right corner
                    }
                } else if (move1 == MOVE_LEFT) {
                    if (move2 == MOVE_UP) {
                        coords[0] = 3; // bottom left corner
                    } else {
                        coords[0] = 0; // top left corner
                    }
                }
            }
        }
    }

    public MoveMap(int width, int height) {
        this.width = width;
        this.height = height;
        moveMap = new MovePath[height][width];
    }

    private void resetMoveMap() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                moveMap[y][x] = null;
            }
        }
    }

    public MovePath getMovePath(int x, int y) {
        return moveMap[y][x];
    }

    /**
     * Clears rangeMap first, so the caller's array must be at least height by width. Every tile
     * with a stored path counts, including tiles marked unreachable or not an endpoint. With
     * canAttack, each such tile also marks its four orthogonal neighbours.
     */
    public void buildRangeMap(boolean[][] rangeMap, boolean canAttack) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rangeMap[y][x] = false;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (moveMap[y][x] != null) {
                    rangeMap[y][x] = true;
                    if (canAttack) {
                        // Mark non-diagonally adjacent squares
                        if (y > 0) {
                            rangeMap[y - 1][x] = true;
                        }
                        if (x > 0) {
                            rangeMap[y][x - 1] = true;
                        }
                        if (y < height - 1) {
                            rangeMap[y + 1][x] = true;
                        }
                        if (x < width - 1) {
                            rangeMap[y][x + 1] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Overwrites the path at (x, y) with a zero-cost path without clearing any other tile.
     */
    public void addNullMove(int x, int y) {
        moveMap[y][x] = new MovePath(-1, 0, x, y, null);
        nullMove = moveMap[y][x];
    }

    public MovePath getNullMove() {
        return nullMove;
    }

    public void computeMoveMap(int x, int y, int unitType, int[][] map, Unit[][] unitMap, Building[][] buildingMap,
            int player, boolean wholeMap) {
        resetMoveMap();

        // Indexed by terrain type; -1 marks terrain this unit cannot enter on its own.
        int[] terrainCosts = Unit.MOVEMENT[unitType];
        moveMap[y][x] = new MovePath(-1, 0, x, y, null); // note that this presumes a path will never go back through its
        // source
        LinkedList paths = new LinkedList();
        paths.add(moveMap[y][x]);
        while (!paths.isEmpty()) {
            MovePath path = (MovePath) paths.removeFirst();
            // The cost charged for a step is the cost of the tile being left, not the tile being
            // entered. Example: leaving a source that costs 40 into a tile that costs 60 gives a
            // total of 40, and stepping on from there gives 100, which is still reachable. A
            // further step reaching 160 is recorded only when wholeMap is set.
            int moveCost = terrainCosts[Terrain.TYPE[map[path.y][path.x]]];
            // For boats, a building counts as road.
            if (buildingMap[path.y][path.x] != null && Unit.GROUP[unitType] == Unit.GROUP_BOAT) {
                moveCost = terrainCosts[Terrain.ROAD];
            }
            // A path can stand on impassable terrain if it entered through a building or a loading
            // unit, so leaving that tile still needs a positive cost.
            if (moveCost < 0) {
                // Going through we can't afford to end in. Pretend the cost is 1.
                moveCost = 1;
            }
            if (path.y > 0) {
                int mx = path.x;
                int my = path.y - 1;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType, MOVE_UP,
                        wholeMap);
            }
            if (path.x + 1 < width) {
                int mx = path.x + 1;
                int my = path.y;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType, MOVE_RIGHT,
                        wholeMap);
            }
            if (path.y + 1 < height) {
                int mx = path.x;
                int my = path.y + 1;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType, MOVE_DOWN,
                        wholeMap);
            }
            if (path.x > 0) {
                int mx = path.x - 1;
                int my = path.y;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType, MOVE_LEFT,
                        wholeMap);
            }
        }
        Util.debug("Move Map Complete.");
    }

    /**
     * The tile must be empty and either passable for the unit, or a building for a unit that is
     * not a boat.
     */
    private static boolean checkDeploy(Unit unit, int x, int y, int[][] map, Building[][] buildingMap,
            Unit[][] unitMap) {
        return ((unit.getMovement(map[y][x]) != -1) || (buildingMap[y][x] != null && unit.getGroup() != Unit.GROUP_BOAT))
                && unitMap[y][x] == null;
    }

    /**
     * Builds a (caller-provided) map with booleans indicating spots the given unit can be unloaded to. Will optionally
     * populate the provided ArrayList with coordinates of the available spots. Returns true or false depending on
     * whether the unit can unload at all.
     */
    public static boolean buildUnloadMap(Unit unit, int sx, int sy, int[][] map, Building[][] buildingMap,
            Unit[][] unitMap, boolean[][] unloadMap, ArrayList targets) {
        // Dimensions come from unloadMap, which must have at least one row.
        int height = unloadMap.length;
        int width = unloadMap[0].length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                unloadMap[y][x] = false;
            }
        }
        boolean canDeploy = false;

        // Neighbours are tried up, left, right, down, and targets are appended in that order
        // without clearing the list first; the source tile itself is never marked.
        int y = sy - 1;
        int x = sx;
        if (y >= 0 && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null)
                targets.add(new Coord(x, y));
        }

        y = sy;
        x = sx - 1;
        if (x >= 0 && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null)
                targets.add(new Coord(x, y));
        }

        y = sy;
        x = sx + 1;
        if (x < width && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null)
                targets.add(new Coord(x, y));
        }

        y = sy + 1;
        x = sx;
        if (y < height && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null)
                targets.add(new Coord(x, y));
        }
        return canDeploy;
    }

    private void checkMove(int[] terrainCosts, int[][] map, int my, int mx, Building[][] buildingMap, Unit[][] unitMap,
            int player, MovePath path, int moveCost, LinkedList paths, int unitType, int move, boolean wholeMap) {
        // A tile can be entered over passable terrain, a building (for units other than boats), or
        // an own unit that can load this one. Any unit on the tile must belong to the player, so
        // enemy units block the way.
        if ((terrainCosts[Terrain.TYPE[map[my][mx]]] != -1
                || (buildingMap[my][mx] != null && Unit.GROUP[unitType] != Unit.GROUP_BOAT) || (unitMap[my][mx] != null && unitMap[my][mx].canLoadUnit(unitType, player)))
                && (unitMap[my][mx] == null || unitMap[my][mx].getOwner() == player)) {
            // A path is accepted when it is within the limit of 100 (or wholeMap is set) and
            // strictly cheaper than the stored one, so on a tie the path found first is kept. A
            // cost of exactly 100 still counts as reachable. Each accepted path is queued so that
            // its neighbours are rechecked with the lower cost.
            int cost = path.cost + moveCost;
            if ((cost <= 100 || wholeMap) && (moveMap[my][mx] == null || moveMap[my][mx].cost > cost)) {
                moveMap[my][mx] = new MovePath(move, cost, mx, my, path);
                if (cost > 100) {
                    moveMap[my][mx].reachable = false;
                } else {
                    moveMap[my][mx].reachable = true;
                }
                paths.addLast(moveMap[my][mx]);
                // Boats can pass under bridges but cannot stop there.
                if (Unit.GROUP[unitType] == Unit.GROUP_BOAT && Terrain.TYPE[map[my][mx]] == Terrain.BRIDGE) {
                    moveMap[my][mx].endPoint = false;
                }
            }
        }
    }

}
