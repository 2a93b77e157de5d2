/*
 * Drives the options menu end to end: the quick and campaign pickers under New Game, the
 * confirmation asked during a running game, pausing, the three settings and their survival across
 * a restart, and the Help dialogs. Campaign progress is written and read straight through
 * BFMDataBase. Expected row texts are built from the same loaded maps, so the tests follow the map
 * files rather than fixed names.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.ui.HelpDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

public class MenuTest extends AppTestBase {

    @Test
    public void quickStartPickerListsEveryQuickMapAndStartsThePick() throws Exception {
        start();
        menu("New Game", "Quick Start Map");
        // Each row is the map's name, a newline and its description, exactly as PickMapWindow
        // builds it.
        assertEquals(maps(Constants.MAP_REFS, Constants.MAP_REFS.length), rows(-3));
        pick(-3, 3);
        Game map = tactics.loadMap(Constants.MAP_REFS[3]);
        assertEquals(map.getName(), game().getName());
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getName(), shadowOf(intro).getTitle());
        assertEquals(map.getDescription() + "\n", shadowOf(intro).getMessage());
        Player me = game().getPlayer(0);
        // The header read by reflection must already show the new game's first player.
        assertEquals(me.getName() + " - " + me.getMoney(), header());
        assertFalse(window().isTitleScreenMode());
    }

    @Test
    public void campaignPickerListsMapsUpToStoredProgress() throws Exception {
        start();
        // A stored index of 2 unlocks maps 0 to 2, which is three rows.
        storeProgress("2");
        menu("New Game", "Campaign Map");
        assertEquals(maps(Constants.MAP_REFS_CAMPAIGN, 3), rows(-3));
        pick(-3, 2);
        // The list position becomes the map index, so the list order must follow
        // MAP_REFS_CAMPAIGN.
        assertEquals(2, game().getMapIndex());
        assertEquals(tactics.loadMap(Constants.MAP_REFS_CAMPAIGN[2]).getName(), game().getName());
    }

    @Test
    public void firstCampaignPickOnFreshInstallListsFirstMap() throws Exception {
        start();
        menu("New Game", "Campaign Map");
        // With no stored row the picker behaves as if index 0 were stored and lists one map.
        assertEquals(maps(Constants.MAP_REFS_CAMPAIGN, 1), rows(-3));
    }

    @Test
    public void mapCompletedOnlyMovesProgressForward() throws Exception {
        start();
        storeProgress("2");
        // Progress becomes the completed index plus one only when that is higher: 1 leaves 2, 2
        // gives 3, 5 gives 6, and -1 (which would give 0) is ignored.
        tactics.mapCompleted(1);
        assertEquals("2", progress());
        tactics.mapCompleted(2);
        assertEquals("3", progress());
        tactics.mapCompleted(5);
        assertEquals("6", progress());
        tactics.mapCompleted(-1);
        assertEquals("6", progress());
    }

    @Test
    public void newGameDuringGameAsksFirst() throws Exception {
        start();
        startQuickMap(0);
        Game running = game();
        menu("New Game", "Quick Start Map");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Sure?", shadowOf(ask).getTitle());
        // Cancelling keeps the same Game object and never opens the picker.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(0);
        assertSame(running, game());
        assertFalse(tactics.mapPicker.isShowing());

        menu("New Game", "Quick Start Map");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(0);
        assertTrue(tactics.mapPicker.isShowing());

        tactics.mapPicker.dismiss();
        // Completing map 0 raises progress to 1, so the campaign picker opened after confirming
        // lists two maps.
        tactics.mapCompleted(0);
        menu("New Game", "Campaign Map");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(0);
        assertEquals(maps(Constants.MAP_REFS_CAMPAIGN, 2), rows(-3));
    }

    @Test
    public void menuPausesGameAndResumeGoesOn() throws Exception {
        start();
        menu("New Game", "Quick Start Map");
        pick(-3, 0); // the turn banner plays
        openMenu();
        assertTrue(window().isPaused());
        // The paused view must draw this one line and nothing else.
        assertEquals("\nPaused - Press Menu to Resume\n", drawnText(window().mainView));
        pump(2000);
        // Two seconds of looper time would end the 25-frame banner if time ran, so animations
        // still queued prove the pause holds.
        assertTrue(window().hasAnimations());
        menu("Resume Game");
        assertFalse(window().isPaused());
        waitForAnimations();
    }

    @Test
    public void settingsToggleAndAreKeptForNextStart() throws Exception {
        start();
        // The wake lock is held by default before any setting changes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        menu("Settings", "Sound On");
        menu("Settings", "Combat Animation On");
        menu("Settings", "Keep Phone Awake");
        assertFalse(GameSounds.isSoundsEnabled());
        assertFalse(window().isShowCombat());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second start builds a fresh activity that must read back the saved settings.
        start();
        // Settings is the third top-level item, and all three of its checkboxes must be unchecked
        // after the restart.
        Menu settings = openMenu().getItem(2).getSubMenu();
        assertEquals(3, settings.size());
        for (int i = 0; i < 3; i++) {
            assertFalse(settings.getItem(i).getTitle().toString(), settings.getItem(i).isChecked());
        }
        assertFalse(GameSounds.isSoundsEnabled());
        assertFalse(window().isShowCombat());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The same lock object is kept so that the toggle below can be seen acquiring it again.
        assertFalse(lock.isHeld());
        menu("Settings", "Keep Phone Awake");
        assertTrue(lock.isHeld());
        menu("Settings", "Sound On");
        menu("Settings", "Combat Animation On");
        assertTrue(GameSounds.isSoundsEnabled());
        assertTrue(window().isShowCombat());
        // Sound is stored under soundsOn in the B4MSettings preferences.
        assertTrue(tactics.getSharedPreferences("B4MSettings", 0).getBoolean("soundsOn", false));
    }

    @Test
    public void helpMenuShowsGuidesAndAbout() throws Exception {
        start();
        menu("Help", "Unit Guide");
        List<String> units = rows(-1);
        // There must be one row per unit name, 17 in all, in Unit.NAMES order.
        assertEquals(17, units.size());
        assertEquals(List.of(Unit.NAMES), units);
        pick(-1, 5);
        // The dialog's TextViews, joined in tree order, must read the name, a blank line, the
        // guide text and a final newline.
        assertEquals(Unit.NAMES[5] + "\n\n" + Constants.UnitGuideText[5] + "\n", text(ShadowDialog.getLatestDialog()));

        menu("Help", "Building Guide");
        assertEquals(List.of(Building.NAMES), rows(-2));
        pick(-2, 2);
        AlertDialog building = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Building.NAMES[2], shadowOf(building).getTitle());
        assertEquals(Constants.BuildingGuideText[2] + "\n", shadowOf(building).getMessage());

        menu("Help", "How To Play");
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof HelpDialog);
        // Only a 60-character prefix of HELP_TEXT has to appear in the dialog's text.
        assertTrue(text(guide).contains(Constants.HELP_TEXT.substring(0, 60)));

        menu("Help", "About");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String version = tactics.getPackageManager().getPackageInfo(tactics.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertEquals(tactics.getString(R.string.app_name), shadowOf(about).getTitle());
        // The About message must start with v, the package versionName and a newline.
        assertTrue(shadowOf(about).getMessage().toString().startsWith("v" + version + "\n"));
    }

    private List<String> maps(int[] refs, int count) throws Exception {
        List<String> maps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Game map = tactics.loadMap(refs[i]);
            // Builds the expected row text for the first count maps in the same form the picker
            // uses.
            maps.add(map.getName() + "\n" + map.getDescription());
        }
        return maps;
    }

    /** The text of each row of the last dialog's list. */
    private List<String> rows(int listId) {
        ListView list = dialogList();
        assertEquals(listId, list.getId());
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row comes straight from the adapter, which hands back the prebuilt row views.
            rows.add(text(adapter.getView(i, null, list)));
        }
        return rows;
    }

    private static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /** All the text that the TextViews under this view hold. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Text from nested TextViews is joined depth-first with nothing between the pieces.
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** Stores campaign progress as the program does after a won map. */
    private void storeProgress(String mapIndex) {
        BFMDataBase db = new BFMDataBase(tactics);
        db.open();
        // Writes a single campaign row holding 0 and the index as text, so the index sits in
        // column 1, where progress reads it.
        db.createAlert("campaign", 0, new String[]{"0", mapIndex});
        db.close();
    }

    private String progress() {
        BFMDataBase db = new BFMDataBase(tactics);
        db.open();
        Cursor c = db.fetchAllAlerts("campaign", 0);
        // Exactly one campaign row must exist, so mapCompleted has to update that row rather than
        // add another.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String progress = c.getString(1);
        c.close();
        db.close();
        return progress;
    }
}
