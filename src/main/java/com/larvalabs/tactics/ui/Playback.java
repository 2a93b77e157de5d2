/*
 * Plays back turns, given as action lists, on the thread that calls run(), while other threads
 * pass lists in through queuePlayback and stop. A list for the game's current turn goes to
 * playQueue and wakes run(). A list for a later turn waits in waitQueue until playing another list
 * brings the game to its turn. processAction sends each GameAction to a helper that changes game
 * state, posts Messages to handler, spins until each Message has left the queue, then queues
 * animations on mainWindow and blocks until they end.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Coord;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameAction;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Unit;
import com.larvalabs.tactics.ai.ComputerPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Playback implements Runnable {
    private Game game;
    private MainWindow mainWindow;
    private GameView gameView;

    /**
     * Lists whose turn matched the game's current turn when they were queued; run() takes them
     * oldest first.
     */
    private LinkedList playQueue;
    /**
     * Lists for later turns, in arrival order. After each list is played, run() looks here first
     * and takes only a list whose turn equals the game's current turn.
     */
    private LinkedList waitQueue;
    private boolean running;
    private boolean shutdown = true;

    /**
     * Set by each processAction call and read by the helpers that post Messages, so it must be set
     * before any of them runs; run() passes its current value to doActionList.
     */
    Handler handler;
    Context context;

    public Playback(Context context, Game game, GameView gameView, MainWindow mainWindow) {
        this.game = game;
        this.context = context;
        this.gameView = gameView;
        this.mainWindow = mainWindow;
        running = false;
        playQueue = new LinkedList();
        waitQueue = new LinkedList();
    }

    /**
     * Queues up an action list, then returns the next turn expected, given the queue's current state.
     */
    public synchronized int queuePlayback(GameActionList actionList) {
        // If the action list is for this turn, just add it to the queue
        if (game.getCurrentTurn() == actionList.getTurnNumber()) {
            playQueue.addLast(actionList);
            notify();
        }
        // A later turn goes to the end of the wait queue; earlier turns are dropped
        else if (game.getCurrentTurn() <= actionList.getTurnNumber()) {
            waitQueue.addLast(actionList);
        }
        return getNextTurnExpected();
    }

    /**
     * Counts forward from the current turn over the lists already queued. playQueue is scanned
     * once, in order. waitQueue is scanned again until a pass finds no match, so lists that
     * arrived out of order still chain. Example: current turn 4, playQueue [4], waitQueue [6, 5].
     * playQueue gives 5; the first waitQueue pass skips 6 and matches 5, giving 6; the second pass
     * gives 7; the third finds nothing.
     */
    public synchronized int getNextTurnExpected() {
        int turn = game.getCurrentTurn();
        for (Iterator iterator = playQueue.iterator(); iterator.hasNext();) {
            GameActionList actionList = (GameActionList) iterator.next();
            if (actionList.getTurnNumber() == turn) {
                turn++;
            }
        }
        boolean foundTurn;
        do {
            foundTurn = false;
            for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                GameActionList actionList = (GameActionList) iterator.next();
                if (actionList.getTurnNumber() == turn) {
                    turn++;
                    foundTurn = true;
                }
            }
        } while (foundTurn);
        Player player = game.getPlayerForTurn(turn);
        // Turns whose player is a ComputerPlayer are skipped, so if turn 7 belongs to one the
        // example above returns 8.
        while (player instanceof ComputerPlayer) {
            turn++;
            player = game.getPlayerForTurn(turn);
        }
        return turn;
    }

    /**
     * Does not create or start a thread; it only clears shutdown so that run()'s outer loop
     * repeats. A second call while the flag is already cleared only logs.
     */
    public synchronized void start() {
        if (shutdown) {
            shutdown = false;
            Util.debug(">>> Starting playback thread.");
            Util.debug(">>> Starting playback thread.");
        } else {
            Util.debug(">>> Not starting playback thread-- already running.");
            Util.debug(">>> Not starting playback thread-- already running.");
        }
    }

    /**
     * Sets the flag and wakes a run() blocked in wait(), so it can shut down.
     */
    public synchronized void stop() {
        shutdown = true;
        notify();
    }

    /**
     * Each pass picks at most one list while holding the monitor and plays it after releasing it,
     * so queuePlayback and stop are not blocked while a list animates. shutdown is tested only
     * after a pass, so a list already picked is still played after stop().
     */
    public void run() {
        // True once a list has been played, since playing may move the game to a turn held in
        // waitQueue; cleared when waitQueue is found empty.
        boolean waitCheck = false;
        do {
            Util.debug(">>> Begin playback loop.");
            Util.debug(">>> Begin playback loop.");
            GameActionList toPlay = null;
            synchronized (this) {
                while (true) {
                    Util.debug(">>> Begin synch loop.");
                    Util.debug(">>> Begin synch loop.");
                    // If any action lists were queued, try to find one that matches the turn we're on
                    if (waitCheck) {
                        Util.debug(">>> Check wait queue.");
                        Util.debug(">>> Check wait queue.");
                        if (!waitQueue.isEmpty()) {
                            int currentTurnNumber = game.getCurrentTurn();
                            Util.debug(">>> Found wait queue actions, looking for turn #");
                            Util.debug(">>> Found wait queue actions, looking for turn #" + currentTurnNumber + ".");
                            for (Iterator iterator = waitQueue.iterator(); iterator.hasNext();) {
                                GameActionList actionList = (GameActionList) iterator.next();
                                if (actionList.getTurnNumber() == currentTurnNumber) {
                                    Util.debug(">>> Found current turn in wait queue.");
                                    toPlay = actionList;
                                    // Removed through the iterator so the scan is not disturbed;
                                    // the break takes the first match only, leaving any other list
                                    // for the same turn to a later pass.
                                    iterator.remove();
                                    break;
                                }
                            }
                            if (toPlay == null) {
                                Util.debug(">>> Did not find current turn in wait queue.");
                                Util.debug(">>> Did not find current turn in wait queue.");
                            }
                        } else {
                            Util.debug(">>> Didn't find any wait queue actions");
                            Util.debug(">>> Didn't find any wait queue actions.");
                            waitCheck = false;
                        }
                    }
                    // playQueue is read only when no waiting list matched the current turn.
                    if (toPlay == null) {
                        Util.debug(">>> Check play queue.");
                        Util.debug(">>> Check play queue.");
                        if (!playQueue.isEmpty()) {
                            Util.debug(">>> Found play queue.");
                            Util.debug(">>> Found play queue.");
                            toPlay = (GameActionList) playQueue.removeFirst();
                        } else {
                            Util.debug(">>> Didn't find actions in play queue, waiting...");
                            Util.debug(">>> Didn't find actions in play queue, waiting...");
                            try {
                                // Releases the monitor until queuePlayback or stop calls notify.
                                // On waking, toPlay is still null, so the loop checks both queues
                                // again unless shutdown is set. An interrupt is only printed.
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Util.debug(">>> Woken up.");
                            Util.debug(">>> Woken up.");
                        }
                    }
                    // The only way out of the inner loop: a list was found, or shutdown is set.
                    if (toPlay != null || shutdown) {
                        Util.debug(">>> Exiting synch loop.");
                        Util.debug(">>> Exiting synch loop.");
                        break;
                    }
                }
            }
            if (toPlay != null) {
                Util.debug(">>> Actions found, processing...");
                Util.debug(">>> Actions found, processing...");
                gameView.doActionList(toPlay, handler);
                waitCheck = true;
            } else {
                Util.debug(">>> No actions found.");
                Util.debug(">>> No actions found.");
            }
        } while (!shutdown);
        Util.debug(">>> Shut down.");
        Util.debug(">>> Shut down.");
    }


    /**
     * Stores handler for the helpers, waits for earlier animations, then dispatches on actionType.
     * Each case looks up the acting unit or building at (action.x, action.y) before anything
     * moves; an unknown type is only logged.
     */
    public void processAction(GameAction action, Handler handler) {
        this.handler = handler;
        mainWindow.waitForAnimations();
        Util.debug("Processing: " + action);

        Util.debug("Proceessing action " + action.actionType );

        switch (action.actionType){

            case GameAction.TYPE_BUILD:
            {
                Building building = game.getBuilding(action.x, action.y);
                buildUnit(building,action.index);
            }
            break;

            case GameAction.TYPE_MOVE:
            {
                Unit unit = game.getUnit(action.x, action.y);
                makeMove( unit,action.path);
            }
            break;

            case GameAction.TYPE_CAPTURE:
            {
                Unit unit = game.getUnit(action.x, action.y);
                makeMoveAndCapture(unit,action.path);
            }
            break;

            case GameAction.TYPE_LOAD:
            {
                Unit unit = game.getUnit(action.x, action.y);
                makeMoveAndLoad(unit,action.path);
            }
            break;

            case GameAction.TYPE_UNLOAD:
            {
                Unit unit = game.getUnit(action.x, action.y);
                makeMoveAndUnload(unit,action.path, action.unloadIndices,action.unloadCoords);
            }
            break;

            case GameAction.TYPE_COMBAT:
            {
                Unit unit = game.getUnit(action.x, action.y);
                Unit enemy = game.getUnit(action.targetX, action.targetY);

                // Without a path the unit attacks from where it stands; with a path it moves
                // first.
                if (action.path==null){
                    attack(unit,enemy);

                } else {
                    makeMoveAndAttack(unit,action.path, enemy);
                }
            }
            break;

            default:
                Util.debug("Action type not recognized: "+action.actionType);
                break;
        }

    }

    public void makeMove(Unit unit, MovePath path) {
        doMove(unit, path);
        mainWindow.queueAnimation(new PauseAnimation());
        mainWindow.waitForAnimations();
    }


    /**
     * Applies the move to game state first; a failed moveUnitTo is only logged, and the animation
     * still plays. The path then goes to handler under code -76, and this thread spins until
     * hasMessages finds no such message queued, which is once the handler has taken it.
     * removeMessages drops any other still queued. Last, a MoveAnimation with the unit's move
     * sound is queued and waited on.
     */
    private void doMove(Unit unit, MovePath path) {
        Util.debug("IN doMove");
        if (!game.moveUnitTo(unit, path.x, path.y)) {
            Util.debug("== Warning: could not move unit.");
        }
        gameView.setAnimatingUnit(unit);

        // Hand the move path to the UI thread and wait until it has been handled
        Message moveMessage = new Message();
        moveMessage.obj = path;
        moveMessage.what=-76;

        handler.sendMessage(moveMessage);

        while(handler.hasMessages(-76)) {

        }
        handler.removeMessages(-76);

        MoveAnimation animation = new MoveAnimation(path, unit);
        animation.setStartSoundID(unit.getMoveSoundID());
        mainWindow.queueAnimation(animation);
        mainWindow.waitForAnimations();
        Util.debug("Exit doMove");

    }

    private void checkDead(Unit unit) {
        if (unit.getHealth() <= 0) {
            // The frame is 40 wide and as tall as the disappear bitmap, and is lifted by that
            // height minus 40. For a 100-high bitmap its top is 60 above the unit's screen y and
            // its bottom 40 below it. It is only queued; doCombat waits for it through its pause.
            AnimationView animationView = new AnimationView(context, Icons.ANIM_DISAPPEAR, gameView,
                    gameView.getScreenX(unit.getX()),
                    gameView.getScreenY(unit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40),
                    40, Icons.ANIM_DISAPPEAR.bitmap.getHeight()
            );
            Animation animation = animationView.getViewAnimation();
            animation.setStartSoundID(Constants.sounds[1]);
            mainWindow.queueAnimation(animation);
        }
    }

    public void makeMoveAndAttack(Unit unit,MovePath path, Unit enemy) {
        doMove(unit, path);

        // A unit with isRangeAttack() true never fights through this method, and range is tested
        // at the position after the move; either failure only logs and leaves the move in place.
        if (unit.isRangeAttack() || !Game.isUnitInRange(unit, enemy)) {
            Util.debug("== Warning: invalid combat action received.");
        } else {
            doCombat(unit, enemy);
        }
    }

    /**
     * Holder put in Message.obj so the handler gets both units and this Playback in one message;
     * doCombat fills unit, enemy and playback.
     */
    public class CombatMessage{
        public Playback playback;
        public MovePath path;
        public Unit unit;
        public Unit enemy;

    }

    public void scrollToShowCombat(Unit unit, Unit enemy){
        gameView.scrollToShowCombat(unit, enemy);
    }

    /**
     * Makes the same runCombat call as doCombat, with the result from Combat.doCombat on the
     * enemy's tile and building and both units' defence bonuses. It does no scrolling, target
     * animation or game.doCombat.
     */
    public void showCombat(Unit unit, Unit enemy){
        if (mainWindow.isShowCombat()) {
            mainWindow.runCombat(
                    unit, game.getMap()[unit.getY()][unit.getX()], game.getBuilding(unit.getX(), unit.getY()),
                    enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()),
                    Combat.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()), game.getDefenceBonus(unit), game.getDefenceBonus(enemy)),
                    game
            );
        }
    }

    /**
     * Nothing happens when enemy is null. The steps run in a fixed order: scroll request, target
     * animation, optional combat display, game.doCombat, position messages for attacker then
     * defender, then checkDead on both. This order means health is read only after the combat has
     * been applied, and each Message must leave the queue before the next step.
     */
    public void doCombat(Unit unit, Unit enemy) {
        Util.debug("IN doCombat");
        if (enemy != null) {

            CombatMessage params = new CombatMessage();
            params.unit = unit;
            params.enemy = enemy;
            params.playback = this;

            // Ask the UI thread to scroll to the combat and wait until it has been handled
            Message scrolltoCombat = new Message();
            scrolltoCombat.obj=params;
            scrolltoCombat.what=-7;

            handler.sendMessage(scrolltoCombat);

            while(handler.hasMessages(-7)) {

            }
            handler.removeMessages(-7);

            // user is false, so this runs MAX_FRAMES frames and is waited on before the combat is
            // shown.
            mainWindow.queueAnimation(new TargetAnimation(new Coord(unit.getX(), unit.getY()), new Coord(enemy.getX(), enemy.getY()), false));
            mainWindow.waitForAnimations();
            if (mainWindow.isShowCombat()) {
                mainWindow.runCombat(
                        unit, game.getMap()[unit.getY()][unit.getX()], game.getBuilding(unit.getX(), unit.getY()),
                        enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()),
                        Combat.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()), game.getDefenceBonus(unit), game.getDefenceBonus(enemy)),
                        game

                );
            }

                // Applies the combat to game state with the enemy's tile; the map is indexed
                // [y][x].
                game.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()]);


            // Send the attacker's and then the defender's position to the UI thread
            Message uPosMessage = new Message();

            uPosMessage.arg1 = unit.getX(); uPosMessage.arg2 = unit.getY();
            uPosMessage.what=-5;

            handler.sendMessage(uPosMessage);

            while(handler.hasMessages(-5)) {

            }
            handler.removeMessages(-5);

            Message ePosMessage = new Message();
            ePosMessage.what=-4;
            ePosMessage.arg1 = enemy.getX(); ePosMessage.arg2 = enemy.getY();

            handler.sendMessage(ePosMessage);

            while(handler.hasMessages(-4)) {

            }

            checkDead(unit);
            checkDead(enemy);

            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();

            Util.debug("Exit doCombat");
        }
    }

    /**
     * Only range is tested here, so unlike makeMoveAndAttack a unit with isRangeAttack() true may
     * fight.
     */
    public void attack(Unit unit, Unit enemy){

        if (Game.isUnitInRange(unit, enemy)) {
            doCombat(unit,enemy);
        } else {
            Util.debug("== Warning: invalid combat action received.");
        }
    }

    /**
     * The owner changes as soon as the move ends, and the capture sound plays only when the
     * previous owner was 0. checkHQs runs after the pause, once the new owner is set.
     */
    public void makeMoveAndCapture(Unit unit, MovePath path) {
        doMove(unit, path);
        Building building = game.getBuilding(path.x, path.y);
        if (building != null) {
            int oldOwner = building.getOwner();
            if (oldOwner == 0) {
                GameSounds.playSound(Tactics.context, Constants.sounds[10], false);
            }
            building.setOwner(unit.getOwner());
        } else {
            Util.debug("== Warning: no building to capture.");
        }
        mainWindow.queueAnimation(new PauseAnimation());
        mainWindow.waitForAnimations();
        gameView.checkHQs();
    }

    /**
     * Skips doMove: game.moveUnitTo is not called and no Message goes to handler. The unit is
     * animated to the path's end, then loaded through game.loadUnit into the unit standing there,
     * if there is one.
     */
    public void makeMoveAndLoad(Unit unit, MovePath path) {
        gameView.setAnimatingUnit(unit);
        gameView.scrollToShowMove(path);
        MoveAnimation animation = new MoveAnimation(path, unit);
        animation.setStartSoundID(unit.getMoveSoundID());
        mainWindow.queueAnimation(animation);
        mainWindow.waitForAnimations();
        Unit storage = game.getUnit(path.x, path.y);
        if (storage != null) {
            game.loadUnit(unit, path.x, path.y);
        } else {
            Util.debug("== Warning: no storage unit to load.");
        }
        mainWindow.queueAnimation(new PauseAnimation());
        mainWindow.waitForAnimations();
    }

    public void makeMoveAndUnload(Unit unit, MovePath path, List unloadIndices, List unloadCoords) {
        doMove(unit, path);
        // unloadIndices and unloadCoords are parallel lists: the i-th stored unit index is
        // unloaded to the i-th Coord, so unloadCoords needs at least as many entries as
        // unloadIndices.
        for (int i = 0; i < unloadIndices.size(); i++) {
            int loadIndex = ((Integer) unloadIndices.get(i)).intValue();
            Coord coord = (Coord) unloadCoords.get(i);
            game.unloadUnit(unit, loadIndex, coord.x, coord.y);
        }
        gameView.invalidate();
        mainWindow.queueAnimation(new PauseAnimation());
        mainWindow.waitForAnimations();
    }

    /**
     * building must not be null, since its coordinates are read before the try block. The first
     * handshake sends -10 with x and y in a Bundle and spins until Tactics.messagePending is
     * cleared and the Message has left the queue. Only a successful buyUnit then sends -8 and
     * plays a pause. An exception inside the try is logged and playback continues.
     */
    public void buildUnit(Building building, int type){
        Util.debug("buildUnit type"+type);

            int x = building.getX();
            int y = building.getY();
        Bundle bundle = new Bundle();
        bundle.putInt("x", x);
        bundle.putInt("y", y);

        // Ask the UI thread to show the building's units, then wait for it to clear the flag
        Message buVisibleRequest = new Message();
        buVisibleRequest.setData(bundle);
        buVisibleRequest.what=-10;

        // Set before the message is sent, so the UI thread's clearing of Tactics.messagePending
        // cannot come first and leave the spin below running.
        Tactics.messagePending=true;
        handler.sendMessage(buVisibleRequest);

        while(Tactics.messagePending){

        }
        while(handler.hasMessages(-10)){

        }
        handler.removeMessages(-10);

        try{
        Util.debug("buying unit");
        if (gameView.buyUnit(type)) {
            Message bBoughtMessage = new Message();
            bBoughtMessage.what=-8;

            handler.sendMessage(bBoughtMessage);

            while(handler.hasMessages(-8)){

            }
            handler.removeMessages(-8);
            Util.debug("unit buyied");
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();

            Util.debug("Exit buildUnit type"+type);
        } else {
            Util.debug("=== Warning: couldn't afford unit.");
        }
    } catch (Exception e){
            Util.debug("Error in playback "+e.toString());
    }
    }
}
