/*
 * Plays through the parts of a turn the player watches: the computer's turn, the end of a game,
 * campaign progress, the sound setting and the lite edition. fixDice makes the computer's build
 * choice predictable by replacing a private Random with one whose nextDouble always returns 0.
 * shows() checks the text drawn in the window, move() scripts one soldier's move and first menu
 * choice, and campaignMaps() opens the campaign map list. Tests play in real time with pumpUntil,
 * so a state is checked only after the animations or turns that lead to it are done.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.ui.BuyNowView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Random;

/** Turns as the player sees them: the computer's turn, the end of a game, sounds and the lite edition. */
public class TurnTest extends AppTestBase {

    /** Makes the Martians' random build choice pass at the first unit type they may build. */
    void fixDice() throws Exception {
        // field.set throws IllegalArgumentException unless seat 1 holds a ComputerPlayer, so this
        // must run after a quick map has started.
        Field random = ComputerPlayer.class.getDeclaredField("random");
        random.setAccessible(true);
        // Only nextDouble is overridden; the other methods of this Random stay random.
        random.set(game().getPlayer(1), new Random() {
            public double nextDouble() {
                return 0;
            }
        });
    }

    /** True while the window shows this text, as a banner does. */
    boolean shows(String text) {
        // drawnText puts each drawn string between line breaks, so this matches a whole string and
        // not a part of one.
        return drawnText(window()).contains("\n" + text + "\n");
    }

    @Test
    public void computerBuildsCapturesAttacksAndHandsTheTurnBack() throws Exception {
        start();
        startQuickMap(2);
        Game game = game();
        // A Martian soldier next to a neutral city, a Martian WarBot next to a soldier of the player, and a
        // damaged soldier of the player on its Command building.
        Building city = game.getBuilding(21, 3);
        Building factory = building(Building.TYPE_FACTORY, 1);
        Building hq = building(Building.TYPE_HQ, 0);
        Unit capturer = place(1, 0, 21, 4);
        Unit bot = place(1, 4, 14, 4);
        Unit target = place(0, 0, 15, 4);
        Unit healing = place(0, 0, hq.getX(), hq.getY());
        healing.setHealth(500);
        // The prediction is taken before the turn, so it shows the exact damage the WarBot's
        // attack must cause.
        Combat combat = Combat.doCombat(bot, target, game.getTerrain(15, 4), game.getBuilding(15, 4),
                game.getDefenceBonus(bot), game.getDefenceBonus(target));
        // The money the player should hold once the next turn has paid its income.
        int money = game.getPlayer(0).getMoney() + income(0);
        fixDice();
        // The combat view is on, so the computer's attack plays through it.
        assertTrue(window().isShowCombat());

        endTurn();
        assertTrue(tactics.gameView.isComputerTurn());
        waitForPlayerTurn();

        assertEquals(0, game.getCurrentPlayer());
        assertEquals(1, city.getOwner());
        assertSame(capturer, game.getUnit(21, 3));
        assertEquals(1, game.getUnit(factory.getX(), factory.getY()).getOwner());
        // The computer attacked the soldier with just the predicted result.
        assertEquals(1000 - combat.getAttackerDamage(), target.getHealth());
        assertEquals(1500 - combat.getDefenderDamage(), bot.getHealth());
        // The income was paid exactly once.
        assertEquals(money, game.getPlayer(0).getMoney());
        // The player's soldier on its own Command building heals 200, from 500 to 700.
        assertEquals(700, healing.getHealth());
    }

    @Test
    public void capturedCommandMeansDefeatAndTheComputersStop() throws Exception {
        start();
        startQuickMap(0);
        Building hq = building(Building.TYPE_HQ, 0);
        Building factory = building(Building.TYPE_FACTORY, 1);
        // The Martian soldier stands one row above the player's Command building.
        place(1, 0, hq.getX(), hq.getY() - 1);
        fixDice();
        endTurn();
        // Ending the turn saved the game; a Martian soldier next to the player's Command building takes it.
        assertTrue(tactics.getSharedPreferences("B4MSettings", 0).contains("BFM"));
        pumpUntil(() -> shows("Defeat"));
        assertEquals(1, hq.getOwner());
        // A defeat erases the save written when the turn ended.
        assertFalse(tactics.getSharedPreferences("B4MSettings", 0).contains("BFM"));
        // The Martians' build after the capture is not played, nor is the Neptunians' turn.
        long end = System.currentTimeMillis() + 3000;
        // Lets three seconds of real time pass, so any further computer actions would have
        // happened.
        pumpUntil(() -> System.currentTimeMillis() > end);
        assertNull(game().getUnit(factory.getX(), factory.getY()));
        // Seat 1 is still the current player: the turn never passed on after the defeat.
        assertEquals(1, game().getCurrentPlayer());
    }

    /** Puts a soldier of the player on a tile, moves it to the next one and takes the first choice: Capture, else Hold. */
    void move(int fromX, int fromY, int x, int y) throws InterruptedException {
        // Waits first, so the new soldier is not placed while an earlier animation is still
        // running.
        waitForAnimations();
        place(0, 0, fromX, fromY);
        select(fromX, fromY);
        select(x, y);
        waitForAnimations();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    int campaignMaps() throws InterruptedException {
        waitForAnimations();
        menu("New Game", "Campaign Map");
        // The number of entries in the dialog's list is the number of campaign maps unlocked.
        return dialogList().getAdapter().getCount();
    }

    @Test
    public void winningCampaignMapsUnlocksTheNextAndEndsTheCampaign() throws Exception {
        start();
        assertEquals(1, campaignMaps());
        pick(-3, 0);
        Building hq = building(Building.TYPE_HQ, 1);
        // The soldier starts just below the enemy Command building and takes it, since Capture is
        // the first choice there.
        move(hq.getX(), hq.getY() + 1, hq.getX(), hq.getY());
        pumpUntil(() -> shows("Victory"));
        AlertDialog dialog = (AlertDialog) shadowOf(tactics).getDialogById(Tactics.DIALOG_VICTORY);
        assertTrue(dialog.isShowing());
        assertEquals(Constants.VICTORY_TEXT, shadowOf(dialog).getMessage().toString());
        // Winning the first map unlocks a second one.
        assertEquals(2, campaignMaps());

        // As when the map before the last is won; the last one has four armies.
        tactics.mapCompleted(10);
        assertEquals(12, campaignMaps());
        pick(-3, 11);
        for (int p = 1; p < 4; p++) {
            hq = building(Building.TYPE_HQ, p);
            // Each soldier starts one row below a Command building on row 1, and one row above any
            // other, so it stays on the map.
            move(hq.getX(), hq.getY() + (hq.getY() == 1 ? 1 : -1), hq.getX(), hq.getY());
        }
        pumpUntil(() -> shows("Victory"));
        // Winning the last map shows a separate dialog for the whole campaign.
        assertTrue(shadowOf(tactics).getDialogById(Tactics.DIALOG_VICTORY_CAMPAIGNALL).isShowing());
    }

    @Test
    public void soundSettingSilencesTheGame() throws Exception {
        start();
        startQuickMap(2);
        // Registers the cheer resource with a duration of 100 and no preparation delay, so the
        // shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.larvalabs.tactics/" + R.raw.cheer1),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer cheer = shadowOf(GameSounds.playSound(tactics, R.raw.cheer1, false));
        assertEquals(ShadowMediaPlayer.State.STARTED, cheer.getState());
        // Completion takes the player to END, the state after release.
        cheer.invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, cheer.getState());
        int[] made = {0};
        // Counts every MediaPlayer created from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0]++);
        move(10, 10, 11, 10);
        // A move with sound on creates at least one player.
        assertTrue(made[0] > 0);
        made[0] = 0;
        // Toggles sound off.
        menu("Settings", "Sound On");
        move(10, 11, 11, 11);
        Building factory = building(Building.TYPE_FACTORY, 0);
        select(factory.getX(), factory.getY());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForAnimations();
        assertNotNull(game().getUnit(factory.getX(), factory.getY()));
        assertNotNull(game().getUnit(11, 11));
        // The move and the build still happened, but no MediaPlayer was created.
        assertEquals(0, made[0]);
    }

    void touch(int x, int y) {
        // Sends only a down event; the window acts on it without an up event.
        window().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void liteEditionShowsTheBuyScreenAndPlaysItsOneMap() throws Exception {
        // The static flag is set before start(), so the lite edition shows from launch.
        Tactics.LITE_VERSION = true;
        start();
        // The buy screen is the window's last child and covers the whole 480 by 320 window.
        View buy = window().getChildAt(window().getChildCount() - 1);
        assertTrue(buy instanceof BuyNowView);
        assertEquals(new Rect(0, 0, 480, 320), new Rect(buy.getLeft(), buy.getTop(), buy.getRight(), buy.getBottom()));
        // A touch at (300, 280) starts a view intent and leaves the buy screen open.
        touch(300, 280);
        assertEquals(Intent.ACTION_VIEW, shadowOf(tactics).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, buy.getVisibility());
        // A touch at (100, 100) hides the buy screen.
        touch(100, 100);
        assertEquals(View.INVISIBLE, buy.getVisibility());
        startQuickMap(0);
        // The quick map played is the lite map.
        assertEquals(tactics.loadMap(R.raw.quicklite).getName(), game().getName());
    }
}
