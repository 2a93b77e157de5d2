/*
 * Runs a computer-controlled player: each turn it copies the game and plays the copy on a
 * background thread, then hands the recorded actions to the view for replay. takeTurn goes through
 * the units in RANGE_COMPARE order and gives each unit it owns that has not moved at most one
 * action. The actions are tried in priority order: defend the HQ, capture a building, retreat to
 * heal, attack, then advance. Each action is applied to the copy at once and logged as a
 * GameAction. Afterwards free owned buildings buy units by weighted random rolls. setup must run
 * before startTurn, because it sets the view, the window and the player index that takeTurn reads.
 */
package com.larvalabs.tactics.ai;

import android.os.Handler;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameAction;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.MoveMap;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Unit;
import com.larvalabs.tactics.ui.GameView;
import com.larvalabs.tactics.ui.PauseAnimation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ComputerPlayer extends Player {
    private GameView gameView;
    public MainWindow mainWindow;
    /**
     * Player index compared against getOwner() everywhere; set only by setup.
     */
    private int me;
    /**
     * Counts this player's turns: setup resets it to 0 and takeTurn increments it first, so HQ
     * defence starts on the fourth call.
     */
    private int turn;
    private Random random;
    public Handler handler;
    public Tactics tactics;

    /**
     * Indexed by unit type. When a type wins the purchase roll and the listed type is affordable,
     * the listed type is bought instead; -1 means no substitute. For example, type 4 becomes 6
     * when 6 is affordable.
     */
    public static final int[] UNIT_UPGRADES = {-1,-1,-1,-1,6,7,-1,-1,-1,-1,-1,-1,13,-1,-1,16,-1};
    /**
     * Base purchase chance per unit type, divided by one more than the number already owned. Type
     * 0 with two owned gives 0.7/3 ≈ 0.23 per roll; a ratio of 0.0 never wins.
     */
    public static final double[] UNIT_RATIOS = {0.7,0.4,0.3,0.0,0.6,0.4,0.3,0.3,0.5,0.0,0.0,0.3,0.5,0.5,0.3,0.5,0.2};
    // Enemy unit group that must be present before a unit type is built (-1: none)
    public static final int[] TYPE_REQUIREMENTS = {-1,-1,0,-1,-1,-1,-1,-1,3,-1,-1,2,-1,-1,3,-1,-1};
    /**
     * Units with getSize() below this always try to retreat to a healing building.
     */
    public static final int UNIT_WEAK = 4;
    /**
     * Units below this size retreat only when the heal point is closer than the nearest enemy and
     * nothing is attackable this turn.
     */
    public static final int UNIT_STRONG = 9;
    public static final int HQ_DEFEND_TURN = 4;

    /**
     * Leaves handler and tactics unset, and the handler is later passed to doActionList as is.
     */
    public ComputerPlayer(String name, int initialFunds, int discount) {
        super(name, initialFunds, discount);
        random = new Random();
    }

    public ComputerPlayer(Tactics tactics, Handler handler, String name, int initialFunds, int discount) {
        super(name, initialFunds, discount);
        // Mixing the name's hash into the seed keeps two players created in the same millisecond
        // from rolling identical sequences.
        random = new Random(System.currentTimeMillis()+name.hashCode());
        this.handler = handler;
        this.tactics = tactics;
    }

    @Override
    public boolean isUser() {
        return false;
    }

    public void setup(GameView gameView, MainWindow window, int playerNum) {
        this.gameView = gameView;
        mainWindow = window;
        me = playerNum;
        turn = 0;
    }

    /**
     * The AI moves units on a copy, so the shown game only changes when the action list is
     * replayed. The new thread lets the caller return at once while actionList is filled in.
     */
    public void startTurn(final GameActionList actionList, Game game) {
        Util.debug("In startTurn");
        final Game gameClone = game.makeCopy();
        new Thread(new Runnable() {
            public void run() {
                takeTurn(actionList, gameClone);
            }
        }).start();
    }

    public void takeTurn(GameActionList actionList, Game game) {
        try {
        // Take turn here
        turn++;
        // Need a small pause to let the GUI catch up to zoom to us.
        mainWindow.queueAnimation(new PauseAnimation());
        mainWindow.waitForAnimations();
        Util.debug("wait over");
        Collection<Unit> units = game.getAllUnits();
        // Copying into an ArrayList lets the cast to List succeed and keeps sorting from
        // reordering the game's own collection.
        units = new ArrayList<Unit>(units);
        // Moves are applied to the game immediately, so this order decides whose moves shape the
        // move maps, targets and captures of later units.
        Collections.sort((List<Unit>)units, Unit.RANGE_COMPARE);
        List<Unit> targets = new ArrayList<Unit>();
        // The defender is chosen once per turn: whoever stands on our HQ, else the nearest
        // friendly non-naval unit. hqX and hqY stay 0 when there is no HQ.
        Unit theHQDefender = null; int hqX = 0; int hqY = 0;
        if (turn >= HQ_DEFEND_TURN) {
            Building theHQ = AITools.getHQ(game, me);
            if (theHQ != null) {
                hqX = theHQ.getX();
                hqY = theHQ.getY();
                theHQDefender = game.getUnit(hqX, hqY);
                if (theHQDefender == null) {
                    theHQDefender = AITools.getNearestFriendlyNonNavalUnit(game, hqX, hqY, me);
                }
            }
        }
        for (Unit unit : units) {
            int unitX = unit.getX();
            int unitY = unit.getY();
            boolean rangeAttack = unit.isRangeAttack();
            // Enemy units stay in the list but are skipped here; they are only read as targets.
            if (unit.getOwner() == me && !unit.hasMoved()) {
                // One list is reused for every unit, so it must be emptied before each fill.
                targets.clear();

                MoveMap moveMap = AITools.getMoveMap(game, unit);
                // Check whether this is the HQ guy
                boolean isTheHQGuy = (unit == theHQDefender);
                // Ranged units and the defender gather only targets hittable from where they
                // stand, so they never move to attack. Other units also count targets reachable
                // after moving anywhere in the move map.
                if (rangeAttack || isTheHQGuy) {
                    AITools.getUnitsInRange(game, unit, targets);
                } else {
                    AITools.getUnitsInDrivingRange(game, unit, moveMap, targets);
                }
                Unit nearestTarget = AITools.getNearestTargetableEnemyUnit(game, unit);
                // MAX_VALUE stands for "no enemy", so any real heal distance compares as closer in
                // the retreat test.
                int distanceToEnemy = Integer.MAX_VALUE;
                if (nearestTarget != null) {
                    distanceToEnemy = Game.getDistance(unitX, unitY, nearestTarget.getX(), nearestTarget.getY());
                }
                int distanceToHeal = Integer.MAX_VALUE;
                boolean isWater = unit.getGroup() == Unit.GROUP_BOAT;
                Building repairBuilding = AITools.getNearestHealingPoint(game, unitX, unitY, me, isWater);
                if (repairBuilding != null) {
                    distanceToHeal = Game.getDistance(unitX, unitY, repairBuilding.getX(), repairBuilding.getY());
                }
                // When the unit already sits on a healing building of ours, that building replaces
                // the nearest one as the retreat goal.
                Building thisUnitsBuilding = game.getBuilding(unitX, unitY);
                if (thisUnitsBuilding != null && AITools.isHealingBuilding(thisUnitsBuilding, me, isWater)) {
                    repairBuilding = thisUnitsBuilding;
                }

                // Each branch below checks this flag, so the first one that succeeds is the unit's
                // only action.
                boolean acted = false;
                // Handle HQ defences
                if (isTheHQGuy) {
                    // A defender already on the HQ skips this move and drops through to the attack
                    // branch, with targets limited to its current range.
                    if (unitX != hqX || unitY != hqY) {
                        MovePath path = AITools.getClosestPath(game, moveMap, hqX, hqY);
                        if (path != null) {
                            int oldX = unit.getX();
                            int oldY = unit.getY();
                            // When the closest path ends where the unit stands, no move is logged,
                            // but the defender still counts as having acted.
                            if (oldX != path.x || oldY != path.y) {
                                game.moveUnitTo(unit, path.x, path.y);
                                actionList.addAction(GameAction.createMoveAction(oldX, oldY, path));
                            }
                            acted = true;
                        }
                    }
                }
                // Handle invading of neutral buildings for ground troops
                if (!acted && !isTheHQGuy && unit.getGroup() == Unit.GROUP_SOLDIER) {
                    Building reachableBuilding = AITools.getBestInvadableBuilding(game, moveMap, unitX, unitY, me);
                    if (reachableBuilding != null) {
                        int bX = reachableBuilding.getX();
                        int bY = reachableBuilding.getY();
                        boolean reachable = false;
                        MovePath movePath = moveMap.getMovePath(bX, bY);
                        // The building is only taken when the path marks it both reachable and a
                        // valid stopping point.
                        if (movePath != null && movePath.reachable && movePath.endPoint) {
                            reachable = true;
                        }
                        if (reachable) {
                            int oldX = unit.getX();
                            int oldY = unit.getY();
                            game.moveUnitTo(unit, movePath.x, movePath.y);
                            // Ownership and defence bonuses change on the copy right away, so
                            // later units this turn already see the building as ours.
                            game.getBuilding(movePath.x, movePath.y).setOwner(unit.getOwner());
                            game.updateDefenceBonuses();
                            actionList.addAction(GameAction.createCaptureAction(oldX, oldY, movePath));
                            acted = true;
                        }
                    }
                }
                // If we are dying or need healing (getting healing when we could most likely do damage is smarter than running toward enemy, but not as smart as healing just out of harms way).
                if (!acted && !isTheHQGuy && repairBuilding != null &&
                        (unit.getSize() < UNIT_WEAK || (unit.getSize() < UNIT_STRONG && distanceToHeal < distanceToEnemy && targets.isEmpty()))) {
                    Building ownBuilding = game.getBuilding(unitX, unitY);
                    boolean shouldGetAttacked = false;
                    // A unit already on a healing building stays put and counts as acted, even
                    // when targets are in range.
                    if (ownBuilding != null && AITools.isHealingBuilding(ownBuilding, me, isWater)) {
                        shouldGetAttacked = true;
                    }
                    if (!shouldGetAttacked) {
                        MovePath path = AITools.getClosestPath(game, moveMap, repairBuilding.getX(), repairBuilding.getY());
                        if (path != null) {
                            int oldX = unit.getX();
                            int oldY = unit.getY();
                            game.moveUnitTo(unit, path.x, path.y);
                            actionList.addAction(GameAction.createMoveAction(oldX, oldY, path));
                            acted = true;
                        }
                    } else {
                        acted = true;
                    }
                }
                // Handle attacking of things in immediate range
                if (!acted && !targets.isEmpty()) {
                    // Per the branch test below, ranged units and the defender strike in place;
                    // other units first move as close as the move map allows.
                    Unit bestTarget = AITools.getBestTarget(unit, game, targets);
                    // Ranged units and the HQ guy attack in place; others move next to the target first
                    if (rangeAttack || isTheHQGuy) {
                        // The map is indexed [y][x]; the tile passed is the one under the target.
                        game.doCombat(unit, bestTarget,
                            game.getMap()[bestTarget.getY()][bestTarget.getX()]);
                        // A null path records an attack made without moving.
                        actionList.addAction(GameAction.createCombatAction(unit.getX(), unit.getY(), null, bestTarget));
                        acted = true;
                    } else {
                        MovePath path = AITools.getClosestPath(game, moveMap, bestTarget.getX(), bestTarget.getY());
                        if (path != null) {
                            int oldX = unit.getX();
                            int oldY = unit.getY();
                            game.moveUnitTo(unit, path.x, path.y);
                            game.doCombat(unit, bestTarget,
                                game.getMap()[bestTarget.getY()][bestTarget.getX()]);
                            // When path.move is -1 the combat is recorded with no path, like an
                            // in-place attack.
                            if (path.move == -1) {
                                actionList.addAction(GameAction.createCombatAction(oldX, oldY, null, bestTarget));
                            } else {
                                actionList.addAction(GameAction.createCombatAction(oldX, oldY, path, bestTarget));
                            }
                            acted = true;
                        }
                    }
                }

                // If the turn is up to the unit since it has nothing to do and didn't find and enemy in its immediate vicinity
                if (!acted && !isTheHQGuy) { // These guys must not wander!
                    Building bestUnOwnedBuilding = null;
                    if (unit.getGroup() == Unit.GROUP_SOLDIER) {
                        bestUnOwnedBuilding = AITools.getNearestUnOwnedBuilding(game, unitX, unitY, me);
                    }
                    // Head for whichever is closer: nearest unowned building or nearest enemy
                    if (bestUnOwnedBuilding != null || nearestTarget != null) {
                        int targX, targY;
                        if (bestUnOwnedBuilding == null && nearestTarget != null) {
                            targX = nearestTarget.getX();
                            targY = nearestTarget.getY();
                        } else if (bestUnOwnedBuilding != null && nearestTarget == null) {
                            targX = bestUnOwnedBuilding.getX();
                            targY = bestUnOwnedBuilding.getY();
                        } else if (AITools.getDistance(unitX, unitY, bestUnOwnedBuilding.getX(), bestUnOwnedBuilding.getY()) <
                                AITools.getDistance(unitX, unitY, nearestTarget.getX(), nearestTarget.getY())) {
                            targX = bestUnOwnedBuilding.getX();
                            targY = bestUnOwnedBuilding.getY();
                        } else {
                            targX = nearestTarget.getX();
                            targY = nearestTarget.getY();
                        }
                        MovePath path;
                        if (unit.isRangeAttack()) {
                            // Ranged units route using their maximum range, which lets them stop
                            // short of the target; other units route toward the target square
                            // itself.
                            path = AITools.getBestRouteRange(game, moveMap, targX, targY, unitX, unitY, unit.getMaxRange());
                        } else {
                            path = AITools.getBestRoute(game, moveMap, targX, targY);
                        }
                        if (path != null) {
                            int oldX = unit.getX();
                            int oldY = unit.getY();
                            // A route that ends where the unit stands is not logged as a move.
                            if (oldX != path.x || oldY != path.y) {
                                game.moveUnitTo(unit, path.x, path.y);
                                actionList.addAction(GameAction.createMoveAction(oldX, oldY, path));
                            }
                        }
                    }
                }
            }
        }

        // Build units
        int[] owned = new int[Unit.NUM_UNITS];

        // Counts our units per type after all moves and combat. Anything built in the loop below
        // is not counted, so later buildings roll with the same odds.
        for (Unit unit : game.getAllUnits()) {
            if (unit.getOwner() == me) {
                owned[unit.getType()]++;
            }
        }
        List<Building> availableBuildings = new ArrayList<Building>();
        int totalBuildings = 0;
        // Only owned buildings with no unit standing on them can produce this turn.
        for (Building building : game.getAllBuildings()) {
            if (building.getOwner() == me) {
                totalBuildings++;
                int bldX = building.getX(); int bldY = building.getY();
                Unit unitOnBuilding = game.getUnit(bldX, bldY);
                if (unitOnBuilding == null) {
                    availableBuildings.add(building);
                }
            }
        }

        // Work out which unit groups the enemy has
        Collection<Unit> allUnits = game.getAllUnits();
        // Unit groups are used directly as indices 0 to 3 here, and TYPE_REQUIREMENTS reads this
        // array.
        boolean[] enemyThreats = new boolean[4];
        for (Unit unit : allUnits) {
            if (unit.getOwner() != me) {
                enemyThreats[unit.getGroup()] = true;
            }
        }

        for (Building building : availableBuildings) {
            for (int i = 0; i < Unit.NUM_UNITS; i++) {
                // A type is only considered if the building can build it and, when the type has a
                // requirement, an enemy unit of the required group exists.
                if (building.canBuild(i) && (TYPE_REQUIREMENTS[i] == -1 || enemyThreats[TYPE_REQUIREMENTS[i]])) {
                    // Example: ratio 0.5 with one owned gives a chance of 0.25 against a uniform
                    // roll in [0, 1).
                    double chance = UNIT_RATIOS[i] / (owned[i]+1);
                    double rand = random.nextDouble();
                    if (rand < chance) {
                        int toBuy = i;
                        if (UNIT_UPGRADES[toBuy] != -1) {
                            int upgrade = UNIT_UPGRADES[toBuy];
                            if (game.canAffordUnit(this, upgrade)) {
                                toBuy = upgrade;
                            }
                        }
                        // Only successful purchases are logged as build actions.
                        boolean bought = game.buildUnit(toBuy, building);
                        if (bought) {
                            Util.debug("building units");
                            actionList.addAction(GameAction.createBuildAction(building, toBuy));
                        }
                        // Types are tried in index order, and the first winning roll ends this
                        // building's turn even if the purchase failed. Each building makes at most
                        // one attempt per turn.
                        break;
                    }
                }
            }
        }
        // The turn ends on the copy, but the game-over check below reads the game held by the
        // view.
        game.endTurn();
        Util.debug("is game over"+ gameView.getGame().isOver());
        if(!gameView.getGame().isOver())
        {
            Util.debug("game not over");
            // The actions are replayed through the handler on the view, which is how the shown
            // game catches up with the copy.
            gameView.doActionList(actionList, handler);
        }
        } catch (Exception e ) {
            // Any exception thrown earlier in takeTurn is only logged, so the actions gathered so
            // far are not replayed.
            Util.debug("Exceptoin in compuer player:",e);
        }
        Util.debug("exit CP");
    }


    /**
     * Moves toward the target along the closest path. If the unit is melee and within range after
     * moving, it attacks and logs a combat action; otherwise it logs only the move.
     */
    private void moveTowardEnemy(Game game, MoveMap moveMap, Unit nearestTarget, Unit unit, GameActionList actionList) {
        MovePath path = AITools.getClosestPath(game, moveMap, nearestTarget.getX(), nearestTarget.getY());
        if (path != null) {
            int oldX = unit.getX();
            int oldY = unit.getY();
            game.moveUnitTo(unit, path.x, path.y);
            if (unit.isRangeAttack() || !Game.isUnitInRange(unit, nearestTarget)) {
                actionList.addAction(GameAction.createMoveAction(oldX, oldY, path));
            } else {
                game.doCombat(unit, nearestTarget,
                    game.getMap()[nearestTarget.getY()][nearestTarget.getX()]);
                if (path.move == -1) {
                    actionList.addAction(GameAction.createCombatAction(oldX, oldY, null, nearestTarget));
                } else {
                    actionList.addAction(GameAction.createCombatAction(oldX, oldY, path, nearestTarget));
                }
            }
        }
    }
}
