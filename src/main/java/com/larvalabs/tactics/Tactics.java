/*
 * An Android activity that hosts the game: it builds the main window and game view, resumes a
 * stored game or shows a title-screen map, drives three timed animation loops, and relays
 * computer-player messages onto the UI thread. onCreate loads preferences, makes the wake lock and
 * shows a loading dialog. onStart starts a thread that, after one second, posts to startupHandler,
 * which does the real setup. Menus lead to a map picker, and its clicks return through
 * onItemClick, which loads the map and calls setupGame. setupGame wires one local player and a
 * ComputerPlayer for each other player slot. Settings live in the "B4MSettings" preferences, and
 * campaign progress lives in a BFMDataBase row keyed "campaign".
 */
package com.larvalabs.tactics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.ui.BuyNowView;
import com.larvalabs.tactics.ui.DetailPanel;
import com.larvalabs.tactics.ui.GameView;
import com.larvalabs.tactics.ui.GuideMenu;
import com.larvalabs.tactics.ui.HelpDialog;
import com.larvalabs.tactics.ui.Icons;
import com.larvalabs.tactics.ui.PickMapWindow;
import com.larvalabs.tactics.ui.Playback;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One activity serves as the list click listener for the guide and map lists, a scroll listener
 * whose two methods do nothing, and the key callback. Several fields are static and are set in
 * onCreate, so other classes can reach the context and resources through this class.
 */
public class Tactics extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, KeyEvent.Callback {

    /**
     * Item ids for the settings submenu, which is group 1. onOptionsItemSelected switches on the
     * group first, so these ids only need to differ from each other inside that group.
     */
    private static final int
            MENU_FULLSCREEN = 97,
            MENU_WAKELOCK = 96,
            MENU_SOUNDS = 99,
            MENU_COMBATANIM = 98;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog the first time its id is shown,
     * and the activity then reuses it. DIALOG_CONFIRMQUIT is removed before every show so that it
     * is rebuilt with the current campaign progress.
     */
    public static final int DIALOG_GAMEINTRO = 0;
    public static final int DIALOG_HELP = 1;
    public static final int DIALOG_VICTORY_CAMPAIGNALL = 2;
    public static final int DIALOG_VICTORY = 3;
    public static final int DIALOG_GUIDE = 4;
    public static final int DIALOG_CONFIRMQUIT = 5;
    public static final int DIALOG_VICTORYLITE = 6;

    /**
     * When true, a quick game always loads the quicklite map, the campaign menu item is not added,
     * a buy-now overlay replaces the first-run guide, and the about dialog uses the lite app name.
     */
    public static boolean LITE_VERSION = false;
    /**
     * Set in onCreate from getApplicationContext. MainWindow and BuyNowView are built with this
     * context.
     */
    public static Context context = null;
    /**
     * Cleared by computerHandler after it handles each computer player message.
     */
    public static volatile boolean messagePending = true;
    /**
     * Null until startupHandler first runs, about a second after onStart. onKeyDown, onResume and
     * onPrepareOptionsMenu each check for null because they can run before that.
     */
    private MainWindow mWindow;
    Dialog AboutDialog;
    /**
     * Self-reference set in onCreate, so the anonymous handlers and dialogs can pass the activity
     * without writing Tactics.this.
     */
    Tactics tactics;
    /**
     * Points at either the unit or the building guide text. The clicked position indexes it the
     * same way it indexes Unit.NAMES or Building.NAMES.
     */
    String[] infoText;
    /**
     * A new instance is made each time the database is needed. Each use opens it and closes it
     * within the same method.
     */
    BFMDataBase bfmdb; 
    /**
     * A screen-bright lock created in onCreate. onResume acquires it when the "stopSleepOn"
     * preference allows, onPause releases it if held, and the settings menu toggles it directly.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;

    /**
     * Static resources set in onCreate. loadMap opens raw map files through this field, so it
     * works only after onCreate.
     */
    public static Resources res;
    /**
     * Replaced on every new game. Messages in the handlers and the resume/suspend calls act on
     * whichever view is current.
     */
    public GameView gameView;
    private SharedPreferences settings;

    Dialog guide;
    GuideMenu guideMenu;
    SubMenu settingsMenu;
    SubMenu buildGuide;
    SubMenu unitGuide;
    SubMenu help;
    private AlertDialog loadingDialog;

    /**
     * The current Game. It holds the title-screen map until a real game is loaded or resumed.
     */
    Game game = null;
    int appstate = 1;
    /**
     * Records whether the last New Game choice was the campaign. onItemClick reads it to pick the
     * map table and map index, and the confirm-quit dialog reads it to open the picker in the same
     * mode.
     */
    private boolean mapPickCampaign = false;
    public PickMapWindow mapPicker;

    /**
     * In-memory copies of the preferences. startupHandler overwrites them from preferences, and
     * onPrepareOptionsMenu shows them as checkbox states.
     */
    boolean soundsOn = true;
    boolean combatAnimOn = true;
    boolean fullScreenOn = true;

    /**
     * Created when the activity is constructed on the main thread, so computer players that post
     * here have their UI work run on the UI thread.
     */
    Handler computerHandler = new Handler() { // messages from the computer players

        // Dispatches on m.what. Any exception is logged and dropped, so one bad message does not
        // stop later ones; in that case Tactics.messagePending is left as it was. Otherwise the flag
        // is cleared after every message, including codes the chain does not match.
        public void handleMessage(Message m) {

            try {

                Util.debug("IN handleMessage" + m.what);

                // m.obj holds a MovePath, and the view scrolls so the move is visible.
                if (m.what == -76)
                {
                    gameView.scrollToShowMove((MovePath) m.obj);
                    Tactics.messagePending = false;
                } else if (m.what == -10)
                {
                    // The new cursor cell arrives in the message's Bundle under the keys "x" and
                    // "y".
                    Bundle b = m.getData();

                    gameView.moveCursorTo(b.getInt("x"), b.getInt("y"));
                    Tactics.messagePending = false;
                } else if (m.what == -9) {

                    // The message's only effect is to end the current turn through the game view.
                    gameView.doEndTurn();
                    Tactics.messagePending = false;
                } else if (m.what == -8)
                {
                    // Redraws the header, which shows turn and player data, after a computer
                    // player changes it.
                    gameView.updateHeader();
                    Tactics.messagePending = false;
                } else if (m.what == -7)
                {
                    // -7 and -6 both carry a Playback.CombatMessage in m.obj.
                    Playback playback = ((Playback.CombatMessage) m.obj).playback;
                    // The scrolling is done by the Playback object carried in the message, not by
                    // this activity.
                    playback.scrollToShowCombat(((Playback.CombatMessage) m.obj).unit, ((Playback.CombatMessage) m.obj).enemy);

                } else if (m.what == -6)
                {
                    Unit unit = ((Playback.CombatMessage) m.obj).unit;
                    Unit enemy = ((Playback.CombatMessage) m.obj).enemy;
                    // The map array is indexed row first, as [y][x]. The attacker's and the
                    // defender's terrain and buildings both come from their own cells. The outcome
                    // comes from Combat.doCombat with both units' defence bonuses and goes to
                    // runCombat with the game. With combat display off, this branch does nothing.
                    if (mWindow.isShowCombat()) {
                        mWindow.runCombat(unit, game.getMap()[unit.getY()][unit.getX()], game.getBuilding(unit.getX(), unit.getY()),
                                enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()),
                                Combat.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()),
                                        game.getDefenceBonus(unit), game.getDefenceBonus(enemy)),
                                game);
                    }
                } else if (m.what == -5)
                {
                    // -5 and -4 have the same effect: repaint the cell (arg1, arg2) if it lies
                    // inside the visible view.
                    gameView.invalidateIfInBounds(m.arg1, m.arg2);
                } else if (m.what == -4)
                {
                    gameView.invalidateIfInBounds(m.arg1, m.arg2);
                }

                super.handleMessage(m);

                Tactics.messagePending = false;

                Util.debug("Exit handleMessage" + m.what);

            } catch (Exception e) {
                Util.debug("Exception in handler of comp");
            }
        }
    };

    /**
     * A one-second loop with no on/off flag, so stepAnimation keeps running while the game is
     * paused. It is started once in startupHandler and stopped in onDestroy.
     */
    Handler animationHandler = new Handler() {

        public void handleMessage(Message m) {
            mWindow.stepAnimation();

            super.handleMessage(m);

            // Posting the next message at the end of each step keeps the loop alive. There is only
            // one message in flight at a time, so removeMessages(0) ends it.
            sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * 300 ms cursor loop. It keeps reposting while cursorAnimationOn is false and only skips the
     * step, so setting cursorAnimationOn back to true resumes it without a new message.
     */
    Handler cursorHandler = new Handler() {

        public void handleMessage(Message m) {
            if (cursorAnimationOn) // cursor
                mWindow.stepCursorAnimation();

            super.handleMessage(m);

            sendEmptyMessageDelayed(0, 300);
        }
    };
    /**
     * 40 ms watch loop, about 25 steps a second, gated by watchAnimationOn the same way
     * cursorAnimationOn gates the cursor loop.
     */
    Handler watchHandler = new Handler() {

        public void handleMessage(Message m) {
            if (watchAnimationOn) //watch
                mWindow.stepWatchAnimation();

            super.handleMessage(m);

            sendEmptyMessageDelayed(0, 40);
        }
    };
    /**
     * Does the heavy setup on the UI thread. onStart posts here every time the activity starts,
     * and the mWindow null check makes every post after the first do nothing.
     */
    Handler startupHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (mWindow == null) {

                // The window must exist before the preferences are applied, because
                // setCombatAnimationOn calls mWindow.setShowCombat.
                tactics.mWindow = new MainWindow(context, tactics);

                // A fixed 480 by 320 layout, matching the size given to every GameView in this
                // class.
                mWindow.layout(0, 0, 480, 320);

                bfmdb = new BFMDataBase(tactics);

                // Both preferences default to true when missing, and each is pushed at once to
                // GameSounds or the window.
                soundsOn = settings.getBoolean("soundsOn", true);
                setSoundsOn(soundsOn);

                combatAnimOn = settings.getBoolean("combatAnimOn", true);
                setCombatAnimationOn(combatAnimOn);

                fullScreenOn = settings.getBoolean("fullScreenOn", true);

                // Non-null bytes under "BFM" are a game written by save(). It is resumed with
                // savedGame true, so setupGame does not call startGame on it. setupGame also
                // clears the stored bytes, so this save is not loaded again unless save() runs
                // again. Bytes that cannot be read are erased and the title screen is shown.
                byte[] gameBytes = Util.readBytesFromSettings(settings, "BFM");
                if (gameBytes != null) {
                    Util.debug("Found saved game bytes, trying to load.");
                    try {
                        game = new Game(new DataInputStream(new ByteArrayInputStream(gameBytes)), Tactics.this);
                        Util.debug("Loaded game from saved bytes, game name is " + game.getName());
                        // The resumed game gets its own GameView with savedGame true, so the view
                        // is built for a game already in progress.
                        gameView = new GameView(tactics, getApplicationContext(), game, mWindow, Constants.VIEW_WIDTH, Constants.VIEW_HEIGHT, true);
                        setupGame(game, true, true);
                        gameView.layout(0, 0, 480, 320);
                        mWindow.enablePause();
                    } catch (IOException e) {  e.printStackTrace(); eraseSave(); gameBytes = null; }
                }
                // Runs both when no save was found and when the stored bytes failed to parse,
                // because the catch above sets gameBytes to null.
                if (gameBytes == null) {
                    Util.debug("savedInstanceState is null, loading titlescreen.");
                    game = null;
                    try {
                        // The title map does not go through setupGame, so startGame is not called,
                        // no ComputerPlayer is attached and pausing stays disabled.
                        game = loadMap(R.raw.titlescreen);
                        gameView = new GameView(tactics, getApplicationContext(), game, mWindow, Constants.VIEW_WIDTH, Constants.VIEW_HEIGHT, false);
                        gameView.layout(0, 0, 480, 320);
                        mWindow.setGameView(gameView);
                        mWindow.disablePause();
                    } catch (IOException e) {  e.printStackTrace(); }
                }

                // Closes the dialog shown in onCreate. The IllegalArgumentException that dismiss
                // can throw is logged so that startup goes on to setContentView.
                if (loadingDialog != null) {
                    try {
                        loadingDialog.dismiss();
                        Util.debug("Dismissed loading dialog.");
                    } catch (IllegalArgumentException ill) {

                        Util.debug("Problem dismissing dialog:", ill);
                    }
                }
                // Replaces the R.layout.main placeholder set in onCreate with the game window.
                setContentView(mWindow);
                // The hasMessages checks keep each loop to one pending message, so a second start
                // cannot make a loop step twice as often.
                if (!animationHandler.hasMessages(0))
                    animationHandler.sendEmptyMessage(0);

                if (!cursorHandler.hasMessages(0))//cursor
                    cursorHandler.sendEmptyMessage(0);

                if (!watchHandler.hasMessages(0))//watch
                    watchHandler.sendEmptyMessage(0);

                // Full version: show the how-to-play guide on the first run. Lite version: lay a
                // buy-now view over the whole window instead.
                if (!LITE_VERSION) {
                    showFirstTimeHelpIfNeeded();
                }
                if (LITE_VERSION) {
                    Util.debug("Adding buy now screen");
                    BuyNowView buyScreen = new BuyNowView(context, Tactics.this);
                    buyScreen.layout(0, 0, mWindow.getWidth(), mWindow.getHeight());
                    mWindow.addView(buyScreen);
                }
            }
        }
    };
    boolean b1 = false;

    /**
     * Starts off. unpause, onResume during a game, and startWatchAnimation turn it on, and pause
     * and stopWatchAnimation turn it off.
     */
    boolean watchAnimationOn = false;
    /**
     * Starts on, so the cursor blinks even on the title screen. Only pause clears it.
     */
    boolean cursorAnimationOn = true;
    /**
     * Collects every action list passed to processActionList, in order, for dumpAllActions. It is
     * built with a null game.
     */
    private GameActionList debugList = new GameActionList(null, 0, 0);

    /**
     * Required by OnScrollListener and does nothing.
     */
    public void onScroll(AbsListView view, int visibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Required by OnScrollListener and does nothing.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Branches on the clicked list's view id: -1 shows a unit entry, -2 a building entry, and -3
     * starts the chosen map. Any other id does nothing. pos indexes both the name tables and the
     * guide texts, so it must be within their lengths.
     */
    public void onItemClick(AdapterView parent, View v, int pos, long id) {
        Util.debug("You clicked Item No. " + pos + "  View: " + parent.toString());
        if (parent.getId() == -1) {
            infoText = Constants.UnitGuideText;
            guideTitle = "Unit Guide - " + Unit.NAMES[pos];
            // The dialog closes on any touch inside it, and setCanceledOnTouchOutside below also
            // closes it on a touch outside.
            guide = new Dialog(Tactics.this) {

                public boolean onTouchEvent(MotionEvent event) {

                    dismiss();
                    return true;
                }
            };
            guide.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            DetailPanel infoPanel = new DetailPanel(Tactics.this);
            infoPanel.setBackground(0xA0B0B0B0);
            // A unit built from pos just so DetailPanel can show its stats. The panel is never
            // added to a window; it is drawn once into a bitmap.
            Unit unit = new Unit(0, pos);
            infoPanel.setInfo(unit);
            // The bitmap takes the panel's current width and height, and the panel is painted onto
            // it through a Canvas.
            final Bitmap bitmap = Bitmap.createBitmap(infoPanel.getWidth(), infoPanel.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas pen = new Canvas(bitmap);
            infoPanel.draw(pen);
            IconifiedTextView gm = new IconifiedTextView(Tactics.this, Unit.NAMES[pos] + "\n\n" + infoText[pos] + "\n",
                    bitmap);
            guide.setContentView(gm);
            guide.show();
            guide.setCanceledOnTouchOutside(true);
            // The bitmap is recycled when the dialog closes, which frees its pixel memory. This is
            // possible because each click builds a new dialog and bitmap.
            guide.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    bitmap.recycle();
                }
            });
        } else if (parent.getId() == -2) {

            infoText = Constants.BuildingGuideText;
            guideTitle = Building.NAMES[pos];
            // The building's icon comes from Icons for the same index pos that picks its name and
            // text.
            BitmapDrawable buildingIcon = new BitmapDrawable(Icons.getBuildingComplete(pos));
            guide = new AlertDialog.Builder(Tactics.this)
                    .setIcon(buildingIcon)
                    .setTitle(guideTitle)
                    .setMessage(infoText[pos] + "\n")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            guide.show();
        } else if (parent.getId() == -3) {
            // Suspends the current view before the new map replaces it.
            stopGame(gameView);
            try {
                // Map choice: lite always loads quicklite, whatever pos is. Campaign uses
                // MAP_REFS_CAMPAIGN[pos], and a quick game uses MAP_REFS[pos].
                if (LITE_VERSION) {
                    game = loadMap(R.raw.quicklite);
                } else if (mapPickCampaign) {
                    game = loadMap(Constants.MAP_REFS_CAMPAIGN[pos]);
                } else {
                    game = loadMap(Constants.MAP_REFS[pos]);
                }
                // Campaign games keep their index, so mapCompleted can move progress forward.
                // Quick games get -1, which mapCompleted ignores. For example, picking campaign
                // map 2 gives index 2.
                if (mapPickCampaign) {
                    game.setMapIndex(pos);
                } else {
                    game.setMapIndex(-1);
                }
                // local is true and savedGame is false, so setupGame calls startGame on the new
                // map.
                setupGame(game, true, false);
                mWindow.enablePause();
            } catch(IOException ioe) {
                Util.debug("Error loading map:", ioe);
            }
            // The picker is dismissed whether or not the map loaded.
            mapPicker.dismiss();
        }
    }

    /**
     * Keys other than Menu and Home go to mWindow as a down and up pair, once it exists and only
     * in an active game.
     * Returning false leaves every key to default handling as well.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Home are left out so the system menu and home behaviour still work.
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_HOME && mWindow != null) {
            if (mWindow.getGameMode() == MainWindow.GAME_MODE_ACTIVE_GAME) {
                mWindow.onKeyDown(keyCode, event);
                mWindow.onKeyUp(keyCode, event);
            }
        }
        return false;
    }

    /**
     * Shown in onCreate and stored in a field so startupHandler can dismiss it once the window is
     * ready.
     */
    private void showLoadingDialog() {
        loadingDialog = new AlertDialog.Builder(Tactics.this)
                .setIcon(R.drawable.icon)
                .setTitle("Battle for Mars")
                .setMessage("Loading game...")
                .create();
        loadingDialog.show();
    }

    /**
     * Called by showDialog the first time each id is shown. Ids not listed here return null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The game may still be null at this point, so placeholder title and text are used.
            // onPrepareDialog puts in the real values on every show.
            case DIALOG_GAMEINTRO:
                final String title;
                if (game != null) {
                    title = game.getName();
                } else {
                    title = "No Title";
                }
                final String s;
                if (game != null) {
                    s = game.getDescription() + "\n";
                } else {
                    s = "No Desc";
                }
                return new AlertDialog.Builder(Tactics.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(title)
                        .setMessage(s)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            // A fixed help text. The private-use characters in it are drawn by the font and are
            // left as they are.
            case DIALOG_HELP:
                return new AlertDialog.Builder(Tactics.this)
                        .setIcon(R.drawable.icon)
                        .setTitle("Help")
                        .setMessage(
                          "It's the year 2152 and there is an all-out battle for control of the planet Mars! " +
                          "In this game you will control the Earthling forces in their battles against other planetary armies. " +
                          "You will need tactical skills and savvy, so read on!\n\n" +
                          "Game Modes\n\n" +
                          "In the main menu, you can choose 'Quick Game' to choose a map and begin playing. " +
                          "Or, you can choose 'Campaign' to move through the sequence of campaign maps that lead to ultimate victory. " +
                          "In either case, choose a map, and the game will begin.\n\n" +
                          "The Map\n\n" +
                          "When playing, you will be moving your cursor around a map. " +
                          "A black box in the bottom corner of the screen will show you convenient information " +
                          "about the square your cursor is on. " +
                          "When your cursor is on a unit (such as a soldier, or a bot), you can press \uF023 " +
                          "to get complete information about the unit.\n\n" +
                          "Building Units\n\n" +
                          "At the beginning of the game, you will have no units in your army. " +
                          "The cursor will begin on your Command Center building. " +
                          "Move around with \uF00A until you find your 'Factory' building. " +
                          "Press \uF00A to pull up the menu of units you can build, " +
                          "then select the unit you would like (and can afford). " +
                          "You can only build one unit per factory per turn. " +
                          "Each turn your buildings earn you money, so you can stockpile cash to build expensive and powerful units. " +
                          "Eventually you will discover new buildings that can build units, so watch out for these!\n\n" +
                          "Ending Your Turn\n\n" +
                          "The units that you build on the first turn cannot move until the next turn. " +
                          "So, just press \uF00A anywhere on the map to pull up the game menu and choose 'End Turn'.\n\n" +
                          "Moving Units\n\n" +
                          "During your next turns, you can move units by pressing \uF00A while the cursor is over them. " +
                          "The map highlights the squares to which you can move the unit. " +
                          "Press \uF00A again once you are satisfied with the location. " +
                          "To complete the move, choose 'Hold' from the menu that comes up. " +
                          "If you make a mistake, press \uF005 or \uF00F before selecting 'Hold' "+
                          "and you can change your move or even cancel it by pressing " +
                          "\uF005 or \uF00F again.\n\n" +
                          "Attacking\n\n" +
                          "When you move a unit beside an enemy, it can often attack that enemy. " +
                          "The menu that comes up after your move will include an 'Attack' option. " +
                          "Choose this, and then confirm the target by pressing \uF00A. " +
                          "You will see the combat take place. " +
                          "After combat, your unit may show that it is damaged by displaying a small number on top of it. " +
                          "This number ranges from 1 to 9. " +
                          "A value of 1 means the unit is almost wiped out, and a value of 9 "+
                          "means that the unit is barely damaged. " +
                          "If you send a unit back to one of your buildings, it will heal 2 points every turn.\n\n" +
                          "Capturing Buildings\n\n" +
                          "Red buildings belong to you, but other buildings belong to your enemy, or may be unowned. " +
                          "Your soldier units can capture buildings for your army. " +
                          "To do this, move your soldier on to the building. " +
                          "A menu option to capture the building will appear. " +
                          "Be careful-- enemy soldiers can capture your buildings too!\n\n" +
                          "Special Units\n\n" +
                          "Some units do not attack neighboring enemies, " +
                          "but instead have range attacks. These units cannot move and attack on the same turn-- they can " +
                          "only attack when they don't move. To see what their range of attack is, press \uF023 while the cursor is " +
                          "over the unit. " +
                          "Other units do not attack at all, but can transport other units. " +
                          "Move units on to these transports and a menu option to load the unit will appear. " +
                          "This can be useful for moving units quickly or across terrain they otherwise could not cross. " +
                          "When you move a transport that is carrying a unit, an option to unload the unit will appear if it is able.\n\n" +
                          "Winning and Losing\n\n" +
                          "Your goal is to capture the Command building of your enemy (or enemies) " +
                          "while avoiding having your Command building captured. " +
                          "Be sure to defend your base carefully as the enemy armies will try to sneak in!\n\n" +
                          "Strategies\n\n" +
                          "Below are some simple strategic tips to get you started:\n" +
                          " - Capture any buildings you can early. The more buildings you have, the more money you will earn to build your army.\n" +
                          " - Look at the stats of the units (by pressing \uF023 while the cursor is over them) " +
                          "and try to get match-ups that will favor your unit.\n" +
                          " - Keep your range units protected from direct attack by having some regular units stand in front of them.\n" +
                          " - Try to block bridges and other bottlenecks to keep the enemy from swarming your base.\n\n" +
                          "Good luck and enjoy Battle for Mars!"
                        )
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

            // Dialogs 2, 3 and 6 are plain message boxes whose OK buttons do nothing but close.
            case DIALOG_VICTORY_CAMPAIGNALL:
                return new AlertDialog.Builder(Tactics.this)
                        .setIcon(R.drawable.icon)
                        .setTitle("Victory!")
                        .setMessage("Congratulations!\n\n" +
                                "You have defeated all of your opponents and have won the Battle for Mars!\n\n" +
                                "All maps are now unlocked for you to play at any time.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

            case DIALOG_VICTORY:
                return new AlertDialog.Builder(Tactics.this)
                        .setIcon(R.drawable.icon)
                        .setTitle("Victory!")
                        .setMessage("Congratulations, you have beaten this map! " +
                                "You can now proceed to the next map in the Campaign!")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

            // Kept in guide as well as returned, so the same dialog can be reached later through
            // the field.
            case DIALOG_GUIDE:
                guide = new AlertDialog.Builder(Tactics.this)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return guide;

            // Builds the quit prompt from the campaign progress row. The Yes button reopens the
            // picker in the mode recorded in mapPickCampaign.
            case DIALOG_CONFIRMQUIT: //  confirm quit dialog
                bfmdb = new BFMDataBase(tactics);
                bfmdb.open();

                Cursor c = bfmdb.fetchAllAlerts("campaign", 0);
                int cnt = c.getCount();
                // The cursor must be moved to the first row before column 1 can be read.
                c.moveToFirst();

                if (cnt > 0) {
                    // Read into a final string before the cursor closes, so the Yes handler can
                    // parse it later. A quick game ignores it and passes -1.
                    final String campaignNo = c.getString(1);
                    c.close();
                    bfmdb.close();
                    return new AlertDialog.Builder(Tactics.this)
                            .setIcon(R.drawable.icon)
                            .setTitle("Are You Sure?")
                            .setMessage("This will end your current game!")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showMapPicker(mapPickCampaign, mapPickCampaign?Integer.parseInt(campaignNo):-1);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                } else {
                    // No progress row yet: one is created with the values "1" and "0", and a
                    // campaign picker opens at map 0.
                    bfmdb.createAlert("campaign", 0, new String[]{"1", "0"});
                    c.close();
                    bfmdb.close();
                    return new AlertDialog.Builder(Tactics.this)
                            .setIcon(R.drawable.icon)
                            .setTitle("Are You Sure?")
                            .setMessage("This will end your current game!")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showMapPicker(mapPickCampaign, mapPickCampaign?0:-1);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                }
            // Lite victory text that points to the full version.
            case DIALOG_VICTORYLITE:
                return new AlertDialog.Builder(Tactics.this)
                        .setIcon(R.drawable.icon)
                        .setTitle("Victory!")
                        .setMessage("Congratulations, you have beaten this map! Check the " +
                                "market for the full version of the game, it includes boats, spaceships, "+
                                "15 more maps, each one 4 times bigger than this map and with up to " +
                                "3 computer opponents!\n")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
        }
        return null;
    }

    /**
     * The wake lock is acquired only when "stopSleepOn" allows it, with a default of true.
     * Animations restart unless there is no game or it is paused. mWindow is null on the first
     * resume because startup has not run yet.
     */
    protected void onResume() {
        super.onResume();

        if (settings.getBoolean("stopSleepOn", true)) {
            // Acquire is called on every resume the preference allows; onPause releases the lock,
            // so the acquire and release calls stay paired.
            wakeLock.acquire();
            Util.debug("RetroD resumed, wakelock aquired.");
        }
        if (mWindow != null) {
            if (mWindow.getGameMode() != MainWindow.GAME_MODE_NO_GAME && mWindow.getGameMode() != MainWindow.GAME_MODE_PAUSED_GAME) {
                cursorAnimationOn = true;
                watchAnimationOn = true;
            }

        }
    }

    /**
     * Runs on each start. The one-second sleep delays the startup post, and an interrupted sleep
     * is ignored so the post still happens. The actual setup runs in startupHandler on the UI
     * thread.
     */
    public void onStart() {
        super.onStart();

        new Thread(){

            public void run() {
                try {
                    sleep(1000);
                } catch (Exception e) {
                }
                startupHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Preferences are loaded first because onResume, which runs after onCreate, reads
     * "stopSleepOn" from them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("B4MSettings", MODE_PRIVATE);
        Util.debug("**** ON CREATE");
        Util.debug("fullScreenOn: " + fullScreenOn);
        // fullScreenOn still has its initial value, true, here, because the preference is only
        // read in startupHandler. Android requires requestWindowFeature to come before
        // setContentView.
        if (fullScreenOn) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        tactics = this;
        context = getApplicationContext();
        res = this.getResources();
        pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // The wake lock's tag is this class's name, and the lock keeps the screen on and bright.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
        setContentView(R.layout.main);
        // The loading dialog stays up until startupHandler dismisses it.
        showLoadingDialog();
    }

    /**
     * Calls through to both the window and the view, so both must already exist.
     */
    public void resume() {
        mWindow.resume();
        gameView.resume();
    }

    /**
     * Called from onPause, which can run before startup has made mWindow or gameView. The
     * resulting NullPointerException is logged and ignored.
     */
    public void suspend() {

        try {
            mWindow.suspend();
            gameView.suspend();
        }catch(NullPointerException n){
             Util.debug("Null pointer in susped():", n);
         }
    }

    /**
     * Only suspends the given view. The window and the players are stopped later in setupGame.
     */
    private void stopGame(GameView gameView) {
        gameView.suspend();
    }

    /**
     * The flags are cleared before mWindow is used, so the cursor and watch loops stop stepping
     * even when mWindow is still null and the call throws.
     */
    public void pause() {
        try{
            cursorAnimationOn = false;
            watchAnimationOn = false;
            mWindow.pauseIfNecessary();
        }catch(NullPointerException n){
             Util.debug("Null pointer in pause():", n);
         }
    }

    /**
     * No game is left alone; any other mode becomes an active game. Both animation loops restart.
     */
    public void unpause() {
        // Used by setupGame and by the Resume Game menu item.
        Util.debug("In unpause");
        if (mWindow.getGameMode() != MainWindow.GAME_MODE_NO_GAME) {
            mWindow.setGameMode(MainWindow.GAME_MODE_ACTIVE_GAME);
        }
        cursorAnimationOn = true;
        watchAnimationOn = true;
    }

    /**
     * Turns the watch loop's steps back on. The loop itself keeps posting regardless.
     */
    public void startWatchAnimation() {
        watchAnimationOn = true;
    }

    public void stopWatchAnimation() {
        watchAnimationOn = false;
    }

    /**
     * Order matters: the save is erased first so a game already resumed is not loaded again; the
     * old game is stopped and its queued animations cleared; startGame runs only for a new game.
     * Players are replaced before updateDefenceBonuses, and unpause comes last to restart the
     * loops.
     */
    private void setupGame(Game game, boolean local, boolean savedGame) {
        Util.debug("Stopping current game.");
        eraseSave();
        mWindow.stopCurrentGame();
        mWindow.clearAnimationQueue();
        mWindow.setTitleScreenMode(false);
        if (!savedGame) {
            game.startGame();
        }
        gameView = new GameView(tactics, context, game, mWindow, Constants.VIEW_WIDTH, Constants.VIEW_HEIGHT, savedGame);
        gameView.layout(0, 0, 480, 320);

        // player 0 is the local user, all others are computer players
        for (int p = 0; p < Player.MAX_PLAYERS; p++) {
            Player player = game.getPlayer(p);
            if (player != null) {
                // Names come from Player.NAMES by slot, so every player in the same slot gets the
                // same name on every map and in every saved game.
                player.setName(Player.NAMES[p]);
                switch (p) {
                    case 0: {
                        Util.debug("My player number is: " + p);
                        // The slot's player is replaced with a plain Player that keeps the stored
                        // name, money and discount, whatever kind of player was loaded.
                        Player me = new Player(player.getName(), player.getMoney(), player.getDiscount());
                        game.setPlayer(p, me);
                        break;
                    }
                    default: {
                        // Each computer player reports back through computerHandler. setup runs
                        // after setPlayer, so the game already holds the new player.
                        ComputerPlayer cp = new ComputerPlayer(tactics, computerHandler, player.getName(), player.getMoney(), player.getDiscount());
                        game.setPlayer(p, cp);
                        cp.setup(gameView, mWindow, p);
                    }
                }
            }
        }
        // Runs after the players are replaced, so the bonuses are computed against the final
        // player objects.
        game.updateDefenceBonuses();
        mWindow.setGameView(gameView);
        unpause();
        // Every caller in this class passes local as true, so remote mode is only set when another
        // caller passes false.
        if (!local) {
            gameView.setRemoteMode();
        }
    }

    /**
     * Logs each action kept in debugList, in the order processActionList added them.
     */
    public void dumpAllActions() {
        Util.debug("======= DUMPING ALL ACTIONS IN GAME =======");
        for (int i = 0; i < debugList.getList().size(); i++) {
            GameAction action = (GameAction) debugList.getList().get(i);
            Util.debug(action.toString());
        }
        Util.debug("======= END ALL ACTIONS =======");
    }

    /**
     * Opens a raw map resource and parses it with the Game constructor, which reads the whole
     * stream before it is closed. A parse error is thrown to the caller as an IOException.
     */
    public Game loadMap(int resid) throws IOException {
        Util.debug("In loadMap");
        InputStream is = res.openRawResource(resid);
        DataInputStream in = new DataInputStream(is);
        Game game = new Game(in, tactics);
        in.close();
        Util.debug("Out loadMap");
        return game;
    }

    public void showHelp() {
        showDialog(Tactics.DIALOG_HELP);
    }

    /**
     * Keeps and logs the submitted actions. In either branch it only logs; it does not apply the
     * actions to orig.
     */
    public void processActionList(Game orig, GameActionList actionList, boolean acknowledged) {
        debugList.addAllActions(actionList);
        Util.debug("Actions submitted:");
        List actions = actionList.getList();
        for (int i = 0; i < actions.size(); i++) {
            GameAction action = (GameAction) actions.get(i);
            Util.debug(" * " + action);
        }
        if (orig.isNetworkGame()) {
            Util.debug("Clearing pending notifications");
        } else {
            Util.debug("Non-network game: ignoring action list.");
        }
    }

    /**
     * Moves campaign progress forward when the completed map is at or past the stored value. For
     * example, stored 3 and map 3 completed gives a new row with "4"; stored 5 and map 3 completed
     * leaves it as is. Negative indexes, used for quick games, are ignored.
     */
    public void mapCompleted(int mapIndex) {

        if (mapIndex >= 0) {
            Util.debug("in mapCompleted mapindex = " + mapIndex);
            bfmdb = new BFMDataBase(tactics);
            bfmdb.open();

            Cursor c = bfmdb.fetchAllAlerts("campaign", 0);
            int cnt = c.getCount();
            Util.debug("cnt =" + cnt);
            c.moveToFirst();

            // Without an existing row nothing is written. Rows are created when the campaign menu
            // or the quit prompt is used.
            if (cnt > 0) {
                if (mapIndex >= Integer.parseInt(c.getString(1))) {
                    // The old row is deleted before the new one is written, so there is one
                    // progress row at a time.
                    bfmdb.deleteAlert("campaign", 0, 0);
                    bfmdb.createAlert("campaign", 0, new String[]{"0", (mapIndex + 1) + ""});
                }
            }
            c.close();
            bfmdb.close();
        }
    }

    /**
     * Builds a new picker on every call with the mode and the index to open at. onItemClick
     * dismisses it after loading a map.
     */
    public void showMapPicker(boolean campaignMode, int mapIndex) {
        try {
            mapPicker = new PickMapWindow(Tactics.this, campaignMode, mapIndex, this);
        } catch (IOException io) {
            Util.debug("Error in show MapPickerPicker");
        }
        mapPicker.show();
    }

    /**
     * Returns false until the window exists, which stops the menu from showing during loading.
     */
    public boolean onPrepareOptionsMenu(Menu m) {

        // No menu while the window is still loading.
        if (mWindow == null) {
            return false;
        }
        // Opening the menu during a game pauses it and turns item 30 into Resume Game. On the
        // title screen that item stays disabled.
        if (!mWindow.isTitleScreenMode()) {
            pause();
            MenuItem resume = m.findItem(30);
            resume.setEnabled(true);
            resume.setTitle("Resume Game");

        }
        // Check marks are refreshed on every open from the fields and the wake lock preference, so
        // they match the settings even when these were changed elsewhere.
        m.findItem(MENU_SOUNDS).setChecked(soundsOn);
        m.findItem(MENU_COMBATANIM).setChecked(combatAnimOn);
        m.findItem(MENU_WAKELOCK).setChecked(settings.getBoolean("stopSleepOn", true));

        super.onPrepareOptionsMenu(m);
        return true;
    }

    /**
     * Items are grouped 0 for main, 1 for settings and 4 for help. onOptionsItemSelected switches
     * on the group first, so the help ids 0 to 3 do not clash with main ids 0, 3 and 6.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        Util.debug("In onCreateOptionsMenu");
            SubMenu newGameMenu = menu.addSubMenu(0, 0, 0, "New Game").setIcon(R.drawable.icon_newgame);
            newGameMenu.add(0, 10, 0, "Quick Start Map");
        if (!LITE_VERSION) {
            newGameMenu.add(0, 11, 0, "Campaign Map");
        }
            menu.add(0, 30, 0, "Pause Game").setEnabled(false).setIcon(R.drawable.icon_resume);
            settingsMenu = menu.addSubMenu(0, 3, 0, "Settings").setIcon(R.drawable.icon_settings);
            settingsMenu.add(1, MENU_SOUNDS, 0, "Sound On").setCheckable(true).setChecked(true);
            settingsMenu.add(1, MENU_COMBATANIM, 0, "Combat Animation On").setCheckable(true).setChecked(true);
            settingsMenu.add(1, MENU_WAKELOCK, 0, "Keep Phone Awake").setCheckable(true).setChecked(true);
            help = menu.addSubMenu(0, 6, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
            help.add(4, 0, 0, "How To Play");
            help.add(4, 1, 0, "Unit Guide");
            help.add(4, 2, 0, "Building Guide");
            help.add(4, 3, 0, "About");

        return true;

    }
     @Override
     protected void onRestoreInstanceState(Bundle outState) {
         Util.debug("onRestoreInstanceState");
     }

    /**
     * Stops the self-reposting loops, which would otherwise run on after the activity is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        animationHandler.removeMessages(0);
        cursorHandler.removeMessages(0);
        watchHandler.removeMessages(0);
    }

    /**
     * Suspends the views, pauses the game, then releases the wake lock. The isHeld check covers
     * the case where onResume skipped acquiring it because of the preference.
     */
    protected void onPause() {
        super.onPause();

        suspend();
        pause();

        if (wakeLock.isHeld()) {
            wakeLock.release();
            Util.debug("onPause: Wakelock released, isHeld: " + wakeLock.isHeld());
        }
    }

    /**
     * Title of the most recent unit or building guide entry, set by onItemClick.
     */
    String guideTitle = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.debug("onConfigChanged received.");
    }

    /**
     * Choice 1, from the Unit Guide item, opens the unit list. Any other choice, such as 2 from
     * Building Guide, opens the building list.
     */
    public void showGuideMenu(int choice) {
        try {
            if (choice == 1) {
                guideMenu = new GuideMenu(Tactics.this, true, this);
            } else {
                guideMenu = new GuideMenu(Tactics.this, false, this);
            }
        }  catch (IOException io) {
            Util.debug("Error in show MapPickerPicker");
        }
        guideMenu.show();
    }

    /**
     * Switches on the menu group, then on the item id. Most paths end in
     * super.onOptionsItemSelected, but the confirm-quit and wake lock paths return true early.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getGroupId()) {   // group id, i.e. which menu this belongs to
            case 0:
                switch (item.getItemId()) { // Actions for main menu items when selected
                    case 10:  // quick start map

                        mapPickCampaign = false;
                        // A game in progress first asks for confirmation. The dialog is removed so
                        // it is rebuilt with current campaign progress.
                        if (!mWindow.isTitleScreenMode() && mWindow.getGameMode() != MainWindow.GAME_MODE_NO_GAME) {
                            removeDialog(DIALOG_CONFIRMQUIT);
                            showDialog(DIALOG_CONFIRMQUIT);
                            return true;
                        }

                        // mapPickCampaign was just set to false, so this always passes -1.
                        showMapPicker(false, mapPickCampaign?0:-1);
                        break;

                    case 11:  // campaign map
                        mapPickCampaign = true;
                        if (!mWindow.isTitleScreenMode() && mWindow.getGameMode() != MainWindow.GAME_MODE_NO_GAME) {
                            removeDialog(DIALOG_CONFIRMQUIT);
                            showDialog(DIALOG_CONFIRMQUIT);
                            return true;
                        }
                        // Campaign progress comes from the database. Column 1 of the first row is
                        // parsed as the index to open the picker at. The first use creates the row
                        // and opens at 0.
                        bfmdb = new BFMDataBase(tactics);
                        bfmdb.open();

                        Cursor c = bfmdb.fetchAllAlerts("campaign", 0);
                        int cnt = c.getCount();
                        c.moveToFirst();

                        if (cnt > 0) {
                            Util.debug(" Campaign Level =" + Integer.parseInt(c.getString(1)));
                            showMapPicker(true, Integer.parseInt(c.getString(1)));
                        } else {
                            bfmdb.createAlert("campaign", 0, new String[]{"1", "0"});
                            showMapPicker(true, 0);
                        }
                        c.close();
                        bfmdb.close();
                        break;

                    // Resumes the game and restores the item to a disabled Pause Game.
                    // onPrepareOptionsMenu enables it again on the next open during a game.
                    case 30:  // resume game
                        unpause();
                        item.setTitle("Pause Game").setEnabled(false);
                }
                break;

            case 1:   // settings
                bfmdb = new BFMDataBase(tactics);
                bfmdb.open();
                switch (item.getItemId()) { // Actions for settings items when selected
                    case MENU_FULLSCREEN: {
                        fullScreenOn = !item.isChecked();
                        item.setChecked(fullScreenOn);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("fullScreenOn", fullScreenOn);
                        editor.commit();
                        break;
                    }
                    // The current check mark decides the direction: checked turns keeping awake
                    // off and releases the lock, unchecked turns it on and acquires it. The
                    // preference is committed before the lock call.
                    case MENU_WAKELOCK:  // Wakelock
                        if (item.isChecked()) {
                            item.setChecked(false);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("stopSleepOn", false);
                            editor.commit();
                            Util.debug("Releasing wakelock");
                            wakeLock.release();
                        } else {
                            item.setChecked(true);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("stopSleepOn", true);
                            editor.commit();
                            Util.debug("Aquiring wakelock");
                            wakeLock.acquire();
                        }
                        bfmdb.close();
                        return true;
                    // Each branch updates the check mark, the preference, the window's combat
                    // display and the field together, so all four stay in agreement.
                    case MENU_COMBATANIM:  //  Anim on
                        if (item.isChecked()) {
                            item.setChecked(false);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("combatAnimOn", false);
                            editor.commit();
                            setCombatAnimationOn(false);
                            combatAnimOn = false;
                        } else if (!item.isChecked()) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("combatAnimOn", true);
                            editor.commit();
                            item.setChecked(true);
                            setCombatAnimationOn(true);
                            combatAnimOn = true;
                        }
                        break;
                    // Each branch updates the check mark, the preference, the field and the global
                    // GameSounds switch together.
                    case MENU_SOUNDS: //sound on
                        if (item.isChecked()) {
                            item.setChecked(false);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("soundsOn", false);
                            editor.commit();
                            soundsOn = false;
                            setSoundsOn(soundsOn);
                        } else if (!item.isChecked()) {
                            item.setChecked(true);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("soundsOn", true);
                            editor.commit();
                            item.setChecked(true);
                            soundsOn = true;
                            setSoundsOn(soundsOn);
                        }
                        break;
                }
                bfmdb.close();
                break;
            // Help items 0 to 3 map to the guide HTML, the unit list, the building list and the
            // about box.
            case 4:   // help
                switch (item.getItemId()) { // Actions for help items when selected
                    case 0:
                        showGameGuide();
                        break;
                    case 1:
                        showGuideMenu(1);
                        break;
                    case 2:
                        showGuideMenu(2);
                        break;
                    case 3:
                        showAboutDialog();
                        break;
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the game's serialized bytes under "BFM". startupHandler reads that key on the next
     * launch and resumes from it.
     */
    public void save() {
        Util.debug("Writing save game.");
        Util.writeBytesToSettings(settings, "BFM", game.saveGame());
    }

    /**
     * Writes null under the same key. setupGame calls this, so a stored game is resumed at most
     * once unless save runs again.
     */
    public void eraseSave() {
        Util.debug("Erasing save game.");
        Util.writeBytesToSettings(settings, "BFM", null);
    }

    /**
     * Opens a store search page for the full game's package with a view intent.
     */
    public void showRealGameinCatalog() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:com.larvalabs.tactics")));
    }

    /**
     * Refreshes the intro dialog from the current game every time it is shown, because
     * onCreateDialog's result is cached. The game must be non-null when this id is shown.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_GAMEINTRO:
                ((AlertDialog) dialog).setTitle(game.getName());
                ((AlertDialog) dialog).setMessage(game.getDescription() + "\n");
                break;
        }
    }

    /**
     * Sets the sound switch globally through GameSounds, not only for this activity.
     */
    private void setSoundsOn(boolean soundsOn) {
        GameSounds.setSoundsEnabled(soundsOn);
    }

    /**
     * Needs mWindow, which is why startupHandler creates the window before reading this
     * preference.
     */
    private void setCombatAnimationOn(boolean combatAnimOn) {
        mWindow.setShowCombat(combatAnimOn);
    }


    /**
     * Shows the how-to-play page from the HTML file game_guide.html.
     */
    public void showGameGuide() {
        HelpDialog hd = new HelpDialog(Tactics.this, "How to Play", "game_guide.html");
        hd.show();
    }

    /**
     * The "ShownHelp" flag is committed right after the guide is shown, so the guide opens only on
     * the first run.
     */
    public void showFirstTimeHelpIfNeeded() {
        boolean shownHelp = settings.getBoolean("ShownHelp", false);
        if (!shownHelp) {
            showGameGuide();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ShownHelp", true);
            editor.commit();
            Util.debug("Have shown game guide once, setting preference.");
        }
    }

    /**
     * The title is the full or the lite app name, and the message shows the installed version
     * number read from the package manager.
     */
    private void showAboutDialog() {
        String appname = getString(R.string.app_name);

        if (LITE_VERSION) {
            appname = getString(R.string.app_name_lite);
        }

        AlertDialog aboutDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(appname)
                .setMessage("v"+Util.getVersionNumber(getPackageManager(), getPackageName()) +"\nBy Example Games Inc.\nsupport@studio.example")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        // Blurs the screen behind the dialog while it is open.
        aboutDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        aboutDialog.show();
    }

    Paint pMenu = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * A horizontal row with a bitmap on the left and large text on the right, used as the content
     * of the unit guide dialog.
     */
    public class IconifiedTextView extends LinearLayout {
        private ImageView mIcon;
        private TextView mText;

        public IconifiedTextView(Context context, String text, Bitmap icon) {
            super(context);

            setOrientation(HORIZONTAL);

            mIcon = new ImageView(context);
            mIcon.setImageBitmap(icon);
            // Left, Top, Right, Bottom
            mIcon.setPadding(5, 5, 10, 5);
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(mIcon, lp);

            mText = new TextView(context);
            // L T R B
            mText.setPadding(0, 5, 10, 0);
            // Text size 20 and color 0xffffffff, which is opaque white in ARGB form.
            mText.setTextSize(20);
            mText.setTextColor(0xffffffff);
            mText.setText(text);
            lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(mText, lp);
        }

        /**
         * Replaces only the text; the icon is left as it is.
         */
        public void setText(String words) {
            mText.setText(words);
        }

        /**
         * Replaces only the icon bitmap; the text is left as it is.
         */
        public void setIcon(Bitmap bullet) {
            mIcon.setImageBitmap(bullet);
        }
    }
}
