/*
 * Checks the game rules directly on Game, Unit, Combat, MoveMap and AITools objects, without the
 * UI. The static helpers build a one-terrain map with chosen buildings and four seats, add units
 * with a given health, compute a move map from (0, 0), and check all four results of a Combat at
 * once. Each test builds its own small map, so the numbers it asserts follow only from the rule
 * values given in its comments.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.*;

import com.larvalabs.tactics.ai.AITools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that the turns rest on: combat, moves, income and healing, range, sizes, and the computer's choices. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Terrain ids as they are stored in the map arrays.
     */
    static final int SAND = 1, ROAD = 5, HILLS = 6, WATER = 0, BRIDGE = 10;

    /** A map of one terrain with these buildings; seats 0 and 1 play, 2 is empty, 3 plays. */
    static Game game(int w, int h, int terrain, Building... buildings) {
        // The map is indexed [y][x]: h rows of w tiles.
        int[][] map = new int[h][w];
        for (int[] row : map) java.util.Arrays.fill(row, terrain);
        Building[][] bm = new Building[h][w];
        // Each building is placed by its own coordinates; a later building on the same tile
        // replaces an earlier one.
        for (Building b : buildings) bm[b.getY()][b.getX()] = b;
        // The null entry makes seat 2 empty, which endTurn must skip.
        return new Game("t", "", bm, map, new Player[]{new Player("a", 0, 100), new Player("b", 0, 100), null,
                new Player("d", 0, 100)}, null);
    }

    static Unit unit(Game g, int owner, int type, int x, int y, int health) {
        Unit u = new Unit(owner, type);
        u.setHealth(health);
        g.addUnitAt(u, x, y);
        return u;
    }

    static MoveMap moves(Game g, int type, boolean wholeMap) {
        MoveMap m = new MoveMap(g.getWidth(), g.getHeight());
        // Always starts at (0, 0); with wholeMap true, tiles beyond this turn's budget get a path
        // too, marked not reachable.
        m.computeMoveMap(0, 0, type, g.getMap(), g.getUnitMap(), g.getBuildingMap(), 0, wholeMap);
        return m;
    }

    static void assertFight(int dealt, int taken, int attackersLeft, int defendersLeft, Combat c) {
        // Attacker damage is what the defender loses; defender damage is the reply the attacker
        // takes.
        assertEquals(dealt, c.getAttackerDamage());
        assertEquals(taken, c.getDefenderDamage());
        assertEquals(attackersLeft, c.getAttackersLeft());
        assertEquals(defendersLeft, c.getDefendersLeft());
    }

    @Test
    public void combatDefenceBonusesAndCounterAttack() {
        Unit soldier = new Unit(0, 0);
        // Strength 50, size 10, hills 40: 300 dealt; the size-7 survivor answers with 50 * 7 = 350.
        assertFight(300, 350, 7, 7, Combat.doCombat(soldier, new Unit(2, 0), HILLS, null, 0, 0));
        // A city's 30 replaces the hills' 40; tech points add 10 each to the defence, the attacker's shrink the reply.
        assertFight(350, 350, 7, 7, Combat.doCombat(soldier, new Unit(2, 0), HILLS, new Building(2, 1, 0, 0), 0, 0));
        assertFight(200, 360, 7, 8, Combat.doCombat(soldier, new Unit(2, 0), HILLS, null, 1, 2));
        // A team bonus (seat 1's robots) adds 10 to its own unit's defence, never to the other side's.
        assertEquals(240, Combat.doCombat(new Unit(1, 4), new Unit(2, 0), HILLS, null, 0, 0).getAttackerDamage());
        assertEquals(100, Combat.doCombat(soldier, new Unit(1, 4), HILLS, null, 0, 0).getAttackerDamage());
        // A spaceship gets neither terrain nor building defence.
        assertEquals(400, Combat.doCombat(new Unit(0, 1), new Unit(2, 14), HILLS, new Building(2, 0, 0, 0), 0, 0).getAttackerDamage());
        // No reply from a ranged defender, to a ranged attacker, from a type that cannot hit back, or from the dead.
        assertEquals(0, Combat.doCombat(soldier, new Unit(2, 5), ROAD, null, 0, 0).getDefenderDamage());
        assertEquals(0, Combat.doCombat(new Unit(0, 5), new Unit(2, 0), ROAD, null, 0, 0).getDefenderDamage());
        assertEquals(0, Combat.doCombat(soldier, new Unit(2, 3), ROAD, null, 0, 0).getDefenderDamage());
        Unit weak = new Unit(2, 0);
        weak.setHealth(300);
        // A type 6 attacker deals 600 to a defender with only 300 health, so damage is not limited
        // to the health left; with no defenders left there is no reply, and the attacker keeps all
        // 10.
        assertFight(600, 0, 10, 0, Combat.doCombat(new Unit(0, 6), weak, ROAD, null, 0, 0));
    }

    @Test
    public void moveMapBudgetBlockersTransportsAndBridges() {
        // A soldier pays for the tile it leaves: 50 off the hills, then 30 a tile; 110 is over the budget of 100.
        Game g = game(5, 1, SAND);
        g.getMap()[0][0] = HILLS;
        assertEquals(80, moves(g, 0, false).getMovePath(2, 0).cost);
        assertNull(moves(g, 0, false).getMovePath(3, 0));
        // With the whole map computed, (3, 0) gets a path at its full cost of 110 but is marked
        // unreachable.
        MovePath far = moves(g, 0, true).getMovePath(3, 0);
        assertEquals(110, far.cost);
        assertFalse(far.reachable);
        assertTrue(moves(g, 0, true).getMovePath(2, 0).reachable);
        // An enemy soldier on (2, 0) blocks passage, so even the whole-map search finds no path
        // past it.
        unit(g, 1, 0, 2, 0, 1000);
        assertNull(moves(g, 0, true).getMovePath(3, 0));
        // Water only with an own transport that has room on it.
        g = game(3, 1, WATER);
        g.getMap()[0][0] = SAND;
        // Player 0's unit of type 10 on the water tile is the transport the soldier may board.
        unit(g, 0, 10, 1, 0, 1000);
        assertNotNull(moves(g, 0, false).getMovePath(1, 0));
        // The water beyond the transport cannot be entered at all.
        assertNull(moves(g, 0, false).getMovePath(2, 0));
        // Once the transport belongs to seat 1, the soldier cannot board it either.
        g.getUnit(1, 0).setOwner(1);
        assertNull(moves(g, 0, false).getMovePath(1, 0));
        // A boat passes under a bridge but cannot stop there.
        g = game(3, 1, WATER);
        g.getMap()[0][1] = BRIDGE;
        MoveMap boat = moves(g, 10, false);
        // The bridge tile is on the boat's path but is no end point; the open water beyond is.
        assertFalse(boat.getMovePath(1, 0).endPoint);
        assertTrue(boat.getMovePath(2, 0).endPoint);
    }

    @Test
    public void endTurnPaysAndHealsTheNextActivePlayer() {
        // Seat 0 owns buildings of types 0, 1 and 2; the city at (3, 0) is neutral (owner -1) and
        // the one at (4, 0) belongs to seat 1.
        Game g = game(6, 1, SAND, new Building(0, 0, 0, 0), new Building(0, 1, 1, 0), new Building(0, 2, 2, 0),
                new Building(-1, 1, 3, 0), new Building(1, 1, 4, 0));
        Unit onCity = unit(g, 0, 0, 1, 0, 500);
        Unit onHq = unit(g, 0, 6, 0, 0, 2950);
        Unit onNeutral = unit(g, 0, 0, 3, 0, 500);
        Unit enemy = unit(g, 1, 0, 4, 0, 500);
        Unit outside = unit(g, 0, 0, 5, 0, 500);
        g.getPlayer(3).setActive(false);
        // The turn ends for seat 1, which is why seat 1 is not paid and its soldier on its own
        // city is not healed.
        g.setCurrentPlayer(1);
        g.endTurn();
        // Seat 2 is empty and seat 3 inactive, so seat 0 comes next and earns 20 + 10 + 10.
        assertEquals(0, g.getCurrentPlayer());
        assertEquals(40, g.getPlayer(0).getMoney());
        assertEquals(0, g.getPlayer(1).getMoney());
        // A soldier on an own city heals 200, from 500 to 700.
        assertEquals(700, onCity.getHealth());
        // On the Command building the type 6 unit gains only 50, reaching 3000, so healing is
        // capped.
        assertEquals(3000, onHq.getHealth());
        // Units on a neutral building or off any building are not healed.
        assertEquals(500, onNeutral.getHealth());
        assertEquals(500, enemy.getHealth());
        assertEquals(500, outside.getHealth());
    }

    @Test
    public void bombBotRangeSkipsAdjacentTiles() {
        Game g = game(5, 5, SAND);
        Unit bomb = unit(g, 0, 5, 0, 0, 800);
        boolean[][] range = new boolean[5][5];
        g.getRangeForUnit(bomb, range);
        // The unit's own tile and the tiles next to it are out of range, as is the tile at [1][3].
        assertFalse(range[0][0] || range[0][1] || range[1][0] || range[1][3]);
        // The diagonal neighbour and tiles two to three steps away, such as [0][2], [0][3] and
        // [2][2], are in range.
        assertTrue(range[1][1] && range[0][2] && range[0][3] && range[2][2]);
        unit(g, 1, 0, 1, 0, 1000);
        Unit inRange = unit(g, 1, 0, 2, 0, 1000);
        unit(g, 1, 0, 3, 1, 1000);
        unit(g, 0, 0, 0, 2, 1000);
        unit(g, 1, 14, 1, 1, 1200);
        List targets = new ArrayList();
        g.setCurrentPlayer(0);
        g.getUnitsInRange(bomb, targets, false);
        // Only the enemy at (2, 0) is listed; the adjacent enemy, the own unit, the enemy at (3,
        // 1) outside the range and the type 14 unit at (1, 1) are all left out.
        assertEquals(Collections.singletonList(inRange), targets);
    }

    @Test
    public void sizesRoundUp() {
        Unit soldier = new Unit(0, 0);
        assertEquals(10, soldier.getSize());
        // A soldier's size is its health divided by 100, rounded up: 901 gives 10, 900 gives 9, 1
        // gives 1.
        assertEquals(10, soldier.getSizeForHealth(901));
        assertEquals(9, soldier.getSizeForHealth(900));
        assertEquals(1, soldier.getSizeForHealth(1));
        assertEquals(0, soldier.getSizeForHealth(0));
        assertEquals(2, new Unit(0, 6).getSizeForHealth(301));
        // Attack size is half the size, rounded up: 450 health is size 5, and half of 5 rounds up
        // to 3.
        assertEquals(5, soldier.getAttackSize(1000));
        assertEquals(3, soldier.getAttackSize(450));
        assertEquals(0, soldier.getAttackSize(0));
    }

    @Test
    public void rangeCompareSortsManyUnitsRangedFirst() {
        List<Unit> units = new ArrayList<Unit>();
        for (int i = 0; i < 40; i++) {
            // Alternates ranged type 5 and melee type 0, 20 of each.
            units.add(new Unit(1, i % 2 == 0 ? 5 : 0));
        }
        // Collections.sort uses plain insertion sort below 32 elements, so 40 units make it take
        // the merging path as well.
        Collections.sort(units, Unit.RANGE_COMPARE);
        for (int i = 0; i < 40; i++) {
            assertEquals(i < 20, units.get(i).isRangeAttack());
        }
    }

    @Test
    public void computerChoicesStayWithinReach() {
        Game g = game(10, 3, SAND, new Building(-1, 1, 1, 1), new Building(1, 0, 2, 2), new Building(0, 1, 0, 2));
        Unit soldier = unit(g, 0, 0, 0, 1, 1000);
        unit(g, 0, 0, 3, 1, 1000);
        unit(g, 1, 0, 9, 1, 1000);
        MoveMap m = AITools.getMoveMap(g, soldier);
        // The route east reaches (3, 1) this turn, but an own unit stands there; the enemy tile itself has no route.
        MovePath route = AITools.getBestRoute(g, m, 9, 1);
        // The best route stops at (2, 1), the last free tile before the own soldier on (3, 1).
        assertEquals("(0, 1) -> (1, 1) -> (2, 1)", route.toString());
        assertTrue(route.reachable);
        MovePath closest = AITools.getClosestPath(g, m, 9, 1);
        assertEquals("(0, 1) -> (1, 1) -> (2, 1)", closest.toString());
        assertTrue(closest.reachable);
        // The building chosen is the enemy's at (2, 2), not the neutral city at (1, 1) or the own
        // one at (0, 2).
        assertSame(g.getBuilding(2, 2), AITools.getBestInvadableBuilding(g, m, 0, 1, 0));
    }
}
