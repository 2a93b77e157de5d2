/*
 * Checks that data survives storage. Every bundled map must load with a headquarters and a factory
 * for each seat, and must compare equal after saveGame and a reload. A turn message holding one
 * action of each kind must read back with identical actions, both with and without an attached
 * game. The describe helpers turn actions into strings that can be compared.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.*;

import com.larvalabs.tactics.network.GameTurnMessage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map files, and turns and games written to a stream and read back. */
public class DataTest extends AppTestBase {

    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void everyMapLoadsWithItsSeatsAndSurvivesASave() throws Exception {
        start();
        List<Integer> refs = new ArrayList<Integer>();
        // Quick, campaign and title-screen maps are all checked by the same rules.
        for (int ref : Constants.MAP_REFS) refs.add(ref);
        for (int ref : Constants.MAP_REFS_CAMPAIGN) refs.add(ref);
        refs.add(R.raw.titlescreen);
        for (int ref : refs) {
            Game map = tactics.loadMap(ref);
            String name = map.getName();
            for (int p = 0; p < 4; p++) {
                if (map.getPlayer(p) != null) {
                    // On any map that has a seat, player 0 must be the user.
                    assertTrue(name, map.getPlayer(0).isUser());
                    boolean hq = false, factory = false;
                    for (Building b : map.getAllBuildings()) {
                        hq |= b.getOwner() == p && b.getType() == Building.TYPE_HQ;
                        factory |= b.getOwner() == p && b.getType() == Building.TYPE_FACTORY;
                    }
                    // Both buildings must belong to seat p; one held by another owner does not
                    // count.
                    assertTrue(name + " seat " + p, hq && factory);
                }
            }
            byte[] saved = map.saveGame();
            assertTrue(name, new Game(new DataInputStream(new ByteArrayInputStream(saved)), tactics).isSameGame(map));
        }
    }

    /** An action as text, with each step of its path. */
    static String describe(Object o) {
        GameAction action = (GameAction) o;
        String s = action.toString();
        for (MovePath p = action.path; p != null; p = p.parent) {
            // The walk runs from the last step back to the root, so a three-step path prints its
            // end first.
            s += " " + p.move + "/" + p.cost + "/" + p.endPoint;
        }
        return s;
    }

    static List<String> describe(GameActionList list) {
        List<String> all = new ArrayList<String>();
        // The turn number comes first, so lists that differ only in it still compare unequal.
        all.add("turn " + list.getTurnNumber());
        for (Object action : list.getList()) all.add(describe(action));
        return all;
    }

    @Test
    public void turnMessagesReadBackEqual() throws Exception {
        Game game = RulesTest.game(6, 3, RulesTest.SAND, new Building(0, 2, 0, 0));
        game.getPlayer(1).setMoney(75);
        Unit transport = RulesTest.unit(game, 0, 3, 2, 1, 900);
        Unit soldier = new Unit(0, 0);
        soldier.setHealth(400);
        transport.loadUnit(soldier);
        Unit enemy = RulesTest.unit(game, 1, 4, 3, 1, 1200);
        // The chain is a root with move -1 and cost 0, then right at cost 25, then down at cost
        // 55; the middle node is marked as no end point so that the flag's round trip is checked
        // too.
        MovePath path = new MovePath(MoveMap.MOVE_DOWN, 55, 1, 1, new MovePath(MoveMap.MOVE_RIGHT, 25, 1, 0,
                new MovePath(-1, 0, 0, 0, null)));
        path.parent.endPoint = false;
        GameActionList list = new GameActionList(null, 1, 7);
        list.addAction(GameAction.createBuildAction(game.getBuilding(0, 0), 4));
        list.addAction(GameAction.createMoveAction(0, 0, path));
        list.addAction(GameAction.createCaptureAction(0, 0, path));
        list.addAction(GameAction.createLoadAction(0, 0, path));
        // The unload uses the shorter path that ends at the middle node, with two index entries
        // and two target tiles.
        list.addAction(GameAction.createUnloadAction(2, 1, path.parent, new ArrayList(Arrays.asList(1, 0)),
                new ArrayList(Arrays.asList(new Coord(3, 2), new Coord(1, 0)))));
        list.addAction(GameAction.createCombatAction(0, 0, path, enemy));
        // A combat with no path checks that a null path round-trips.
        list.addAction(GameAction.createCombatAction(2, 1, null, enemy));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new GameTurnMessage(list, game).saveToStream(new DataOutputStream(bytes));
        GameTurnMessage read = new GameTurnMessage();
        read.createObjectFromBytes(in(bytes), null);
        assertEquals(describe(list), describe(read.getActionList()));
        assertTrue(read.getGame().isSameGame(game));

        bytes.reset();
        new GameTurnMessage(list, null).saveToStream(new DataOutputStream(bytes));
        // The same reader object is reused, so the null game below also shows that a new read
        // replaces the earlier game.
        read.createObjectFromBytes(in(bytes), null);
        assertEquals(describe(list), describe(read.getActionList()));
        assertNull(read.getGame());
    }
}
