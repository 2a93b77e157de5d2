/*
 * Checks what a launch shows. A first launch gives the title screen with the title map and the
 * help guide, while later launches give no guide. A game saved at the end of a turn resumes at the
 * next launch until it is erased, and a save that cannot be read is erased and gives the title
 * screen. Calls to start() act as later launches of the same install, since the shared preferences
 * carry over between them. Destroying the activity must leave none of its three handler loops
 * pending.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.ui.HelpDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class StartupTest extends AppTestBase {

    @Test
    public void launchShowsTitleMapAndGuideOnFirstLaunchOnly() throws Exception {
        start();
        assertTrue(window().isTitleScreenMode());
        assertEquals(0, game().getActivePlayerCount());
        // isSameGame compares against a freshly loaded title map.
        assertTrue(tactics.loadMap(R.raw.titlescreen).isSameGame(game()));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof HelpDialog && guide.isShowing());

        start();
        assertTrue(window().isTitleScreenMode());
        // Across both launches the guide has been shown exactly once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HelpDialog).count());

        // Once the activity is destroyed its loops stop.
        controller.pause().stop().destroy();
        // Each handler is checked for pending messages with what 0.
        assertFalse(tactics.animationHandler.hasMessages(0) || tactics.cursorHandler.hasMessages(0) || tactics.watchHandler.hasMessages(0));
    }

    @Test
    public void savedGameResumesAtNextStartUntilErased() throws Exception {
        start();
        startQuickMap(0);
        Building factory = building(Building.TYPE_FACTORY, 0);
        select(factory.getX(), factory.getY());
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the first unit the factory builds
        waitForAnimations();
        // Ending the turn saves the game, with the new unit in it.
        endTurn();
        waitForPlayerTurn();
        Game saved = game();
        assertTrue(saved.getUnit(factory.getX(), factory.getY()) != null);

        start();
        assertFalse(window().isTitleScreenMode());
        assertEquals(saved.getName(), game().getName());
        // The resumed game matches the saved one, not just its name.
        assertTrue(game().isSameGame(saved));

        tactics.eraseSave();
        start();
        assertTrue(window().isTitleScreenMode());

        // A save that cannot be read gives the title screen and is erased.
        SharedPreferences settings = tactics.getSharedPreferences("B4MSettings", 0);
        // Arrays.copyOf keeps only the first 100 bytes, padding with zeros if the save is shorter,
        // which leaves a save that cannot be read.
        Util.writeBytesToSettings(settings, "BFM", Arrays.copyOf(saved.saveGame(), 100));
        start();
        assertTrue(window().isTitleScreenMode());
        assertTrue(tactics.loadMap(R.raw.titlescreen).isSameGame(game()));
        // Startup removed the unreadable save from the settings.
        assertNull(Util.readBytesFromSettings(settings, "BFM"));
    }
}
