/*
 * Base for Robolectric tests that run the real activity. start builds Tactics and gives its
 * startup thread real time to work. pump advances the main looper in simulated time, and pumpUntil
 * alternates the two so that background game threads and posted UI work move forward together. The
 * input helpers send keys and menu choices straight to the activity's callbacks, and the rest read
 * dialogs and game state for assertions. The tactics and controller fields are set by start and
 * read by stopGame.
 */
package com.larvalabs.tactics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.widget.ListView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a player does: starts Tactics, pumps its UI loops, picks options-menu items and presses keys.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Tactics tactics;
    protected ActivityController<Tactics> controller;

    @After
    public void stopGame() {
        // A computer turn of this test must not run on into the next one.
        if (tactics != null && tactics.gameView != null) {
            // Marking the current game over is the only stop used here; it is skipped when no game
            // view exists yet.
            tactics.gameView.getGame().setOver(true);
        }
        // LITE_VERSION is static, so a test that sets it would otherwise change the map picker for
        // every later test.
        Tactics.LITE_VERSION = false;
    }

    /** Starts the activity and lets its startup thread build the window. */
    protected Tactics start() throws InterruptedException {
        controller = Robolectric.buildActivity(Tactics.class).setup();
        tactics = controller.get();
        // The startup thread runs in real time, not on the looper, so a real sleep comes before
        // the 100 ms of looper time that runs whatever it posted.
        Thread.sleep(1100);
        pump(100);
        return tactics;
    }

    protected MainWindow window() {
        return (MainWindow) ((ViewGroup) tactics.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected Game game() {
        return tactics.gameView.getGame();
    }

    protected void pump(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the UI loops while background threads (computer turns, combats) go on, until the condition holds. */
    protected void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // The 60 s limit is wall-clock time; each round advances the looper 40 ms and sleeps 1 ms
        // so other threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pump(40);
            Thread.sleep(1);
        }
    }

    protected void waitForAnimations() throws InterruptedException {
        pumpUntil(() -> !window().hasAnimations());
    }

    /** Waits until the computer players are done and the player's turn has begun. */
    protected void waitForPlayerTurn() throws InterruptedException {
        pumpUntil(() -> !tactics.gameView.isComputerTurn() && !window().isWatchMode() && !window().hasAnimations());
    }

    protected void key(int keyCode) {
        tactics.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // pump(0) runs whatever the key handler posted to the main looper.
        pump(0);
    }

    /** Opens the options menu as the Menu key does, without choosing an item. */
    protected Menu openMenu() {
        Menu menu = new MenuBuilder(tactics);
        // Both calls run in the framework's order, so items that prepare enables or checks appear
        // as they would on a device.
        tactics.onCreateOptionsMenu(menu);
        tactics.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the options menu and chooses the item reached through these titles. */
    protected void menu(String... titles) {
        Menu menu = openMenu();
        MenuItem item = null;
        for (String title : titles) {
            item = null;
            for (int i = 0; i < menu.size() && item == null; i++) {
                // Titles are matched as text at each level in turn, and the first match wins.
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    item = menu.getItem(i);
                }
            }
            if (item == null) {
                fail("no menu item " + title);
            }
            // After the last title this yields the leaf's submenu, which is no longer used.
            menu = item.getSubMenu();
        }
        tactics.onOptionsItemSelected(item);
        pump(0);
    }

    /** Taps a row of a list shown in the last dialog: -1 unit guide, -2 building guide, -3 map picker. */
    protected void pick(int listId, int position) {
        ListView list = dialogList();
        assertEquals(listId, list.getId());
        // The row view comes from the adapter, so the click carries the same view, position and id
        // that a tap gives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        pump(0);
    }

    /** The list of the last dialog (findViewById can't find the unit guide's id -1, View.NO_ID). */
    protected static ListView dialogList() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    /** The first view of this type in the tree. */
    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        T found = null;
        // Searches depth-first with children in order, stops at the first hit, and returns null
        // when nothing matches.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }

    /** The texts a view draws, each on its own line after a first newline. */
    protected static String drawnText(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder text = new StringBuilder("\n");
        // ShadowCanvas keeps every drawText call, so a single drawn text comes back as a newline,
        // the text and a newline.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    /** The header's text (drawing the header needs real text widths, which LEGACY graphics do not give). */
    protected String header() {
        // headerText is a private field read by reflection, so renaming it breaks this helper only
        // at run time.
        return ReflectionHelpers.getField(tactics.gameView, "headerText");
    }

    /** Starts a quick map from the New Game menu and waits for its first turn to begin. */
    protected void startQuickMap(int index) throws InterruptedException {
        menu("New Game", "Quick Start Map");
        pick(-3, index);
        waitForAnimations();
    }

    /** Puts the cursor on a map tile, as a tap there does, and presses select. */
    protected void select(int x, int y) {
        tactics.gameView.moveCursorTo(x, y);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Chooses End Turn from the game menu, opened on the empty corner tile. */
    protected void endTurn() {
        select(0, 0);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Puts a new unit on the map, as the program's own addUnitAt does. */
    protected Unit place(int owner, int type, int x, int y) {
        Unit unit = new Unit(owner, type);
        game().addUnitAt(unit, x, y);
        return unit;
    }

    /** What the player's buildings earn at the start of its turn. */
    protected int income(int player) {
        int cash = 0;
        for (Building building : game().getAllBuildings()) {
            if (building.getOwner() == player) {
                // Counts only buildings owned by this player, adding EARNINGS by type, so two
                // owned factories count twice.
                cash += Building.EARNINGS[building.getType()];
            }
        }
        return cash;
    }

    protected Building building(int type, int owner) {
        for (Building building : game().getAllBuildings()) {
            if (building.getType() == type && building.getOwner() == owner) {
                // Returns the first match in getAllBuildings order, or null when the owner has
                // none of that type.
                return building;
            }
        }
        return null;
    }
}
