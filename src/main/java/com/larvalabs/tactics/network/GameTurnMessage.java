/*
 * Carries one turn's action list, optionally with a full game state, across the network in a fixed
 * byte order. saveToStream writes the actions, then a boolean flag, then the game only when it is
 * present. createObjectFromBytes reads back in that same order, so the two methods must be changed
 * together.
 */
package com.larvalabs.tactics.network;

import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.Tactics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameTurnMessage {
    private GameActionList actionList;
    private Game game;

    public GameTurnMessage() {
    }

    public GameTurnMessage(GameActionList actionList, Game game) {
        this.actionList = actionList;
        this.game = game;
    }

    public void saveToStream(DataOutputStream stream) throws IOException {
        actionList.write(stream);
        // The flag tells the reader whether a game body follows; a null game writes only false,
        // and reading it back sets the game to null.
        if (game != null) {
            stream.writeBoolean(true);
            game.export(stream);
        } else {
            stream.writeBoolean(false);
        }
    }

    public void createObjectFromBytes(DataInputStream stream, Tactics tactics)
            throws IOException {
        actionList = GameActionList.read(stream);
        boolean hasGame = stream.readBoolean();
        if (hasGame) {
            game = new Game(stream, tactics);
        } else {
            game = null;
        }
    }

    public GameActionList getActionList() {
        return actionList;
    }

    public Game getGame() {
        return game;
    }

}
