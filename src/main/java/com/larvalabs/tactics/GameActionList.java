/*
 * Collects the GameActions one player takes in a turn and writes them as the player, the turn
 * number and an action count, followed by each action in order. read builds an empty instance and
 * fills it through doRead. The playback link and the test game are never written out.
 */
package com.larvalabs.tactics;

import com.larvalabs.tactics.ui.Playback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GameActionList {

    private ArrayList list;
    private int player;
    private int turnNumber;
    private Game testGame;
    private Playback playback;

    public GameActionList(Playback playback, int player, int turnNumber) {
        list = new ArrayList();
        this.player = player;
        this.playback = playback;
        this.turnNumber = turnNumber;
    }

    public Game getTestGame() {
        return testGame;
    }

    public void setTestGame(Game testGame) {
        this.testGame = testGame;
    }

    /**
     * Leaves list null; only read uses this constructor, and doRead fills list before anything
     * else touches it.
     */
    public GameActionList() {
    }

    public int getTurnNumber() {
        return turnNumber;
    }

    public void setTurnNumber(int turnNumber) {
        this.turnNumber = turnNumber;
    }

    public void addAction(GameAction action) {
        list.add(action);
        if (playback != null) {
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(player);
        out.writeInt(turnNumber);
        int n = list.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            GameAction action = (GameAction) list.get(i);
            action.write(out);
        }
    }

    public static GameActionList read(DataInputStream in) throws IOException {
        GameActionList actionList = new GameActionList();
        actionList.doRead(in);
        return actionList;
    }

    /**
     * Reads fields in the order write emits them, and replaces whatever list was held before.
     */
    private void doRead(DataInputStream in) throws IOException {
        player = in.readInt();
        turnNumber = in.readInt();
        int n = in.readInt();
        list = new ArrayList();
        for (int i = 0; i < n; i++) {
            list.add(GameAction.read(in));
        }
    }

    /**
     * Returns the internal list, so changes made by callers affect this object.
     */
    public ArrayList getList() {
        return list;
    }

    /**
     * Appends the same GameAction objects rather than copies, so both lists share them.
     */
    public void addAllActions(GameActionList actionList) {
        for (int i = 0; i < actionList.list.size(); i++) {
            GameAction action = (GameAction) actionList.list.get(i);
            list.add(action);
        }
    }
}
