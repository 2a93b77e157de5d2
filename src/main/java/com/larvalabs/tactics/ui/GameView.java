/*
 * Draws the tactics board as a fixed grid of tile views over a scrolling window into the game map,
 * and turns cursor selections and menu picks into unit moves, attacks, repairs, loads, unloads,
 * captures, builds and turn ends. The mode field (view, move, target, unload, range) decides how
 * select(), moveCursorBy(), cancelAction() and the tiles' shading behave, and the GameMenu
 * callbacks move it from one mode to the next. Each finished local action is appended to a
 * GameActionList, which is handed to the main window when the player ends the turn. Painting is
 * split three ways: each Tile paints terrain, buildings and resting units, MoveOverlay paints path
 * arrows and the sprite in motion, and Header shows the current player's name and money. checkHQs
 * settles elimination, victory and defeat after any ownership change, and doEndTurn hands the next
 * turn to a computer, remote or local player.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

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
import com.larvalabs.tactics.MoveMap;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.network.RemotePlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Acts as MenuListener for every GameMenu it builds, so menuItemSelected and menuCancelled tell
 * the menus and items apart by reference identity rather than by id.
 */
public class GameView extends ViewGroup implements MenuListener {

    private static final int HEADER_ARC_RADIUS = 3;
    private static final int HEADER_PADDING = 2;
    private static final int DAMAGE_HEIGHT = 6;

    private Game game;
    private MainWindow mainWindow;
    /**
     * Taken from the game once in the constructor and indexed [y][x], row first; map holds terrain
     * codes that are looked up through Terrain.TYPE before any comparison.
     */
    private int[][] map;
    private Building[][] buildingMap;
    private Unit[][] unitMap;
    Playback playback;
    /**
     * Board size in tiles; cursor moves and all three scroll methods clamp against these.
     */
    private int gameWidth = 0;
    private int gameHeight = 0;
    /**
     * Recomputed by computeMoveMap when an own unmoved unit is picked. getMovePath returns null
     * for an unreachable tile, which both blocks the cursor in MODE_MOVE and makes Tile shade that
     * tile.
     */
    private MoveMap moveMap;
    /**
     * Rebuilt by doPostMove from attackTargets; in MODE_TARGET Tile shades every tile whose entry
     * here is null.
     */
    private Unit[][] targetMap; // valid attack/repair targets

    /**
     * Scratch grid written by showRange and by MoveMap.buildUnloadMap, so it holds whichever of
     * them ran last; Tile reads it for shading in MODE_UNLOAD and MODE_RANGE.
     */
    private boolean[][] validTileMap;

    /**
     * One of the MODE_ values below; select(), cancelAction(), moveCursorBy() and Tile.onDraw all
     * branch on it.
     */
    private int mode;
    public static final int MODE_VIEW = 1;
    public static final int MODE_MOVE = 2;
    public static final int MODE_TARGET = 3;
    public static final int MODE_UNLOAD = 4;
    public static final int MODE_RANGE = 5;

    private boolean watchMode = true;
    private boolean remoteMode = false;
    private boolean menuMode = false;
    private boolean combatMode = false;
    private boolean infoMode = false;

    public static final int GAME_MODE_NO_GAME = 0;
    public static final int GAME_MODE_ACTIVE_GAME = 1;
    public static final int GAME_MODE_PAUSED_GAME = 2;
    private int gameMode = GAME_MODE_ACTIVE_GAME;

    private boolean titleScreenMode = true;

    // View location
    private int viewX;
    /**
     * viewX/viewY are the board coordinates of the top-left visible tile, so screen cell (i, j)
     * shows board tile (viewX + i, viewY + j). Every scroll method clamps them into
     * 0..gameWidth-viewWidth and 0..gameHeight-viewHeight.
     */
    private int viewY;

    // Cursor location
    private int cursorX;
    /**
     * cursorX/cursorY are board coordinates, not screen ones; getCurX/getCurY give the screen
     * cell.
     */
    private int cursorY;

    // Move tracking
    private Unit unloadingUnit;
    /**
     * Set when the load item queues its move animation, so moveEnded consumes the flag instead of
     * opening the post-move menu.
     */
    private boolean unitIsLoading;
    /**
     * Index into selectedUnit's stored-unit list for the unit being placed; reset to -1 once it is
     * unloaded.
     */
    private int unloadingUnitID;
    /**
     * Units found by game.getUnitsInRange in doPostMove; currentTarget wraps modulo its size when
     * the cursor cycles.
     */
    private ArrayList attackTargets = new ArrayList();
    private int currentTarget = 0;
    /**
     * Tile coordinates filled by MoveMap.buildUnloadMap for the stored unit being placed;
     * unloadTarget cycles over them.
     */
    private ArrayList unloadTargets = new ArrayList();
    private int unloadTarget = 0;
    /**
     * True once a unit has been unloaded and more could follow, which makes cancelling the unload
     * menu commit the unloads made so far.
     */
    private boolean haveUnloaded = false;

    /**
     * Parallel lists, one entry per unload: the tile used and the stored-unit index. Both are
     * recreated when the unload item is chosen and passed together to createUnloadAction.
     */
    private ArrayList unloadCoords = null;
    private ArrayList unloadIndices = null;

    /**
     * Preview set by setTarget for the target under the cursor; paintDamage reads its damage
     * figure to size the red bar.
     */
    private Combat currentCombat = null;
    /**
     * Size the repaired unit would have after the repair, from setTarget; paintDamage scales the
     * green bar by it out of 10.
     */
    private int currentRepairHealth = 0;

    /**
     * Used only for measuring header text; its font metrics fix headerBaseline and headerHeight.
     */
    Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TileCursor cursor;
    Tile[][] tiles;
    MoveOverlay moveOverlay;
    Tactics tactics;
    Context context;
    /**
     * Receives per-character widths from getTextWidths in setHeader, which sums one entry per
     * character of the header text.
     */
    float[] widths;

    /**
     * Diagonal offsets in the order NW, NE, SW, SE. The index is also the row used in the shore
     * sheets and matches CORNER_OFFSET.
     */
    private static final int[][] NEIGHBORS =
            new int[][]{{-1, -1},
                    {1, -1},
                    {-1, 1},
                    {1, 1}};

    /**
     * Pixel origin inside the 40-pixel tile of each quarter corner, in NEIGHBORS order.
     */
    private static final int[][] CORNER_OFFSET =
            new int[][]{{0, 0},
                    {20, 0},
                    {0, 20},
                    {20, 20}};

    private static final int[] ROAD_MAP =
            new int[]{1, 2, 4, 8};


    private Header header;
    /**
     * headerBaseline is the text baseline in pixels; headerHeight adds descent and padding;
     * headerTilesY is how many whole tile rows the header covers.
     */
    private int headerBaseline;
    private int headerHeight;
    private int headerTilesY;
    /**
     * Sum of the measured character widths of headerText; the header view is laid out exactly this
     * wide.
     */
    private int headerWidth;
    /**
     * Header sits on the right while the cursor is in the left half of the view and flips left
     * otherwise, keeping it away from the cursor; the info and detail panels follow the same side.
     */
    private boolean drawHeaderLeft = false;
    private String headerText = null;

    private InfoPanel infoPanel;
    private int currentPlayer = 0;
    /**
     * Global frame counter advanced by stepAnimation; every animated sprite picks its frame as
     * animationIndex modulo its frame count.
     */
    private int animationIndex = 0;
    /**
     * Tells MODE_TARGET whether the chosen targets are to be repaired or attacked; read by
     * setTarget, select() and paintDamage.
     */
    private boolean repairTarget = false;
    private Unit selectedUnit = null;
    /**
     * Unit that Tile skips because MoveOverlay is drawing it in motion, or because its creation
     * animation is still playing.
     */
    private Unit animatingUnit = null;

    /**
     * Three Coords filled by MoveAnimation.doCoordsForFrame: entries 0 and 1 are board tiles the
     * moving sprite overlaps and entry 2 is its pixel position. Null when no move is animating.
     */
    private Coord[] moveCoords = null;
    /**
     * attackCoord and targetCoord mark the two tiles of a targeting animation; targetStep is its
     * frame, shared by both cursor icons.
     */
    private Coord attackCoord = null;
    private Coord targetCoord = null;
    private int targetStep = 0;

    private DetailPanel detailPanel;
    /**
     * Tile the selected unit started from. Cancelling returns the unit or cursor here, and every
     * recorded action uses it as its origin.
     */
    private int moveStartX;
    private int moveStartY;
    /**
     * Visible window size in tiles; the tiles array has exactly viewHeight rows of viewWidth
     * cells.
     */
    private int viewWidth;
    private int viewHeight;
    private GameMenu gameMenu;
    private GameMenuItem endTurnItem;
    private GameMenuItem helpItem;
    Handler addhandler;
    /**
     * The local player's actions for this turn, recreated in doEndTurn for each human turn and
     * submitted by the end-turn item.
     */
    private GameActionList actionList;

    // Menu item ids
    private static final int MENU_ID_ATTACK = 1;
    private static final int MENU_ID_HOLD = 2;
    private static final int MENU_ID_CAPTURE = 3;
    private static final int MENU_ID_LOAD = 4;
    private static final int MENU_ID_UNLOAD = 5;
    private static final int MENU_ID_END_TURN = 6;
    private static final int MENU_ID_DESTROY = 7;
    private static final int MENU_ID_REPAIR = 8;
    private static final int MENU_ID_HELP = 9;
    private static final int MENU_ID_CONFIRM = 10;

    /**
     * unitMoveMenu is refilled by doPostMove after each move; loadMenu and confirmMenu each hold
     * one fixed item; unloadMenu is refilled by buildUnloadMenu.
     */
    private GameMenu unitMoveMenu;
    private GameMenuItem attackItem;
    private GameMenuItem holdItem;
    private GameMenuItem captureItem;
    private GameMenuItem loadItem;
    private GameMenuItem unloadItem;
    private GameMenu unloadMenu;
    private GameMenuItem destroyItem;
    private GameMenuItem repairItem;
    private GameMenu confirmMenu;
    private GameMenuItem confirmItem;
    private GameMenu loadMenu;

    private CombatView combatView = null;
    private View combatViewParent = null;

    /**
     * Children are positioned by explicit layout() calls in the constructor, setHeader,
     * moveCursorTo, updateInfoPanel and showDetailPanel, so nothing is done on a layout pass.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void stepCursorAnimation() {
        cursor.stepAnimation();
    }

    /**
     * buyUnit sets animatingUnit to hide the new unit while its creation animation plays; clearing
     * it here lets the tile draw the unit.
     */
    public void makeCreatedUnitAppear() {
        animatingUnit = null;
        invalidate();
    }

    /**
     * Hands player 0's HQ buildings to player 1, so the checkHQs call that follows finds count
     * 0 and ends the game in defeat.
     */
    public void forcePlayerLose() {
        Collection buildings = game.getAllBuildings();
        Iterator iterator = buildings.iterator();
        while (iterator.hasNext()) {
            Building building = (Building) iterator.next();
            if (building.getType() == Building.TYPE_HQ && building.getOwner() == 0) {
                Util.debug("  Setting a player HQ to player 1");
                building.setOwner(1);
            }
        }
        checkHQs();
    }

    /**
     * Draws one cell of a sprite sheet: the clip limits drawing to the frame box and the bitmap is
     * shifted so cell (frameX, frameY) lands in it. For example frameX 2 and width 40 at x 0 draws
     * the sheet at -80, so the third column fills the box.
     */
    void drawFrame(Canvas canvas, Bitmap bitmap, int x, int y, int frameX, int frameY, int frameWidth, int frameHeight, Paint paint) {
        canvas.save();
        canvas.clipRect(x, y, x + frameWidth, y + frameHeight);
        canvas.drawBitmap(bitmap, x - frameX * frameWidth, y - frameY * frameHeight, paint);
        canvas.restore();
    }

    /**
     * Raw sound resources handed to GameSounds.loadSounds each time a GameView is built.
     */
    public static int[] soundIDs = new int[]{
            R.raw.build1shorter,
            R.raw.explosion1,
            R.raw.boat2,
            R.raw.gunshots1,
            R.raw.laser1,
            R.raw.laser1,
            R.raw.footsteps1,
            R.raw.tankshot1,
            R.raw.robotmove,
            R.raw.rocket,
            R.raw.spaceshipmove,
            R.raw.boos1,
            R.raw.cheer1,
            R.raw.load};

    public void startGame() {
    }

    /**
     * Builds the whole view tree: the tile grid, header, panels, overlay, menus and cursor, then
     * starts the first turn unless the game is a title screen.
     */
    public GameView(Tactics tactics, Context context, Game game, MainWindow mainWindow, int width, int height, boolean fromSave) {
        super(context);
        GameSounds.loadSounds(soundIDs);
        widths = new float[10 * 2];
        // Message what -8 removes msg.obj as a child view and -9 adds it. The Handler is bound to
        // the thread that builds this view, and MessageAnimation receives it to add and remove its
        // view.
        addhandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == -8) {
                    removeView((View) msg.obj);
                } else if (msg.what == -9) {
                    addView((View) msg.obj);
                }
            }
        };

        moveOverlay = new MoveOverlay(context);

        this.context = context;
        this.tactics = tactics;
        this.game = game;
        this.mainWindow = mainWindow;
        this.map = game.getMap();
        this.buildingMap = game.getBuildingMap();
        this.unitMap = game.getUnitMap();
        viewWidth = width;
        viewHeight = height;

        // A game with no active players is treated as the title screen: no info panel or cursor is
        // added, no turn starts, and the banner is put in remote mode.
        boolean titleScreen = game.getActivePlayerCount() == 0;
        playback = new Playback(context, game, this, mainWindow);
        // Playback must already exist here, since resume() starts it.
        resume();
        gameWidth = game.getWidth();
        gameHeight = game.getHeight();
        // All three board grids are sized from the game, indexed [y][x] like map.
        moveMap = new MoveMap(gameWidth, gameHeight);
        targetMap = new Unit[gameHeight][gameWidth];

        validTileMap = new boolean[gameHeight][gameWidth];

        mode = MODE_VIEW;
        viewX = 0;
        viewY = 0;
        cursorX = 0;
        cursorY = 0;
        cursor = new TileCursor(context, Icons.CURSOR_SELECT);
        cursor.setVisibility(View.VISIBLE);
        cursor.placeAt(0, 0);

        // width and height here are the view size in tiles, not the board size; each cell is laid
        // out once at its fixed pixel box, and scrolling only changes what the cells draw.
        tiles = new Tile[height][width];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                tiles[j][i] = new Tile(context, i, j);
                tiles[j][i].setVisibility(View.VISIBLE);
                addView(tiles[j][i]);
                tiles[j][i].layout(i * Tile.TILE_SIZE, j * Tile.TILE_SIZE, (i + 1) * Tile.TILE_SIZE, (j + 1) * Tile.TILE_SIZE);
            }
        }

        // Initialize header
        mpaint.setTypeface(Typeface.SANS_SERIF);
        mpaint.setTextSize(20.0f);
        // ascent() is negative, so negating it gives the baseline distance from the top; the
        // height adds descent and three paddings, and integer division counts only whole tile rows
        // under the header.
        headerBaseline = (int) -mpaint.ascent();
        headerHeight = headerBaseline + (int) mpaint.descent() + HEADER_PADDING*3;
        headerTilesY = headerHeight / Tile.TILE_SIZE;
        headerWidth = 0;
        header = new Header(context);
        addView(header);

        setVisibility(View.VISIBLE);
        invalidate();

        infoPanel = new InfoPanel(context);
        detailPanel = new DetailPanel(context);
        addView(detailPanel);

        addView(moveOverlay);

        moveOverlay.layout(0, 0, width * Tile.TILE_SIZE, height * Tile.TILE_SIZE);

        if (!titleScreen) {
            addView(infoPanel);
            updateInfoPanel();
            showInfoPanel();
        }

        // These items are kept as fields because menuItemSelected identifies them by reference.
        attackItem = new GameMenuItem("Attack", null, Icons.MENU_ATTACK, MENU_ID_ATTACK, true);
        repairItem = new GameMenuItem("Repair", null, Icons.MENU_REPAIR, MENU_ID_REPAIR, true);
        holdItem = new GameMenuItem("Hold", null, Icons.MENU_HOLD, MENU_ID_HOLD, true);
        captureItem = new GameMenuItem("Capture", null, Icons.MENU_CAPTURE, MENU_ID_CAPTURE, true);
        loadItem = new GameMenuItem("Load", null, Icons.MENU_LOAD, MENU_ID_LOAD, true);
        unloadItem = new GameMenuItem("Unload", null, Icons.MENU_UNLOAD, MENU_ID_UNLOAD, true);
        destroyItem = new GameMenuItem("Destroy", null, Icons.MENU_DESTROY, MENU_ID_DESTROY, true);
        unitMoveMenu = new GameMenu(context, getHeight(), this, mainWindow);
        addView(unitMoveMenu);

        endTurnItem = new GameMenuItem("End Turn", null, Icons.MENU_END_TURN, MENU_ID_END_TURN, true);
        helpItem = new GameMenuItem("Help", null, Icons.MENU_HELP, MENU_ID_HELP, true);
        gameMenu = new GameMenu(context, getHeight(), this, mainWindow);
        addView(gameMenu);

        confirmItem = new GameMenuItem("Confirm", null, Icons.MENU_CONFIRM, MENU_ID_CONFIRM, true);
        confirmMenu = new GameMenu(context, getHeight(), this, mainWindow);
        ArrayList confirmMenuItems = new ArrayList();
        confirmMenuItems.add(confirmItem);
        confirmMenu.setItems(confirmMenuItems);
        addView(confirmMenu);

        ArrayList gameMenuItems = new ArrayList();
        gameMenuItems.add(endTurnItem);
        gameMenuItems.add(helpItem);
        gameMenu.setItems(gameMenuItems);

        loadMenu = new GameMenu(context, getHeight(), this, mainWindow);
        ArrayList loadMenuItems = new ArrayList();
        loadMenuItems.add(loadItem);
        loadMenu.setItems(loadMenuItems);
        addView(loadMenu);

        unloadMenu = new GameMenu(context, getHeight(), this, mainWindow);
        addView(unloadMenu);

        // Read before doEndTurn, which reads it again from the game.
        currentPlayer = game.getCurrentPlayer();

        if (!titleScreen) {
            addView(cursor);
        }

        if (!titleScreen) {
            // doEndTurn sets the header, centres on the player's HQ and routes the first turn to
            // its player type.
            doEndTurn();
        } else {
            // Update banner.
            mainWindow.setRemoteMode(true);
        }

        // The intro dialog is shown only for a new game that has both a name and a description.
        if (!"".equals(game.getName()) && !"".equals(game.getDescription())) {
            if (!fromSave) {
                tactics.showDialog(Tactics.DIALOG_GAMEINTRO);
            }
        }

    }

    /**
     * resume and suspend only start and stop the Playback that replays recorded actions.
     */
    public void resume() {
        playback.start();
    }

    public void suspend() {
        playback.stop();
    }

    /**
     * Gives the building under the cursor to the current player, then re-checks HQs because that
     * change can eliminate its previous owner or end the game.
     */
    public void invadeBuilding() {
        Building building = buildingMap[cursorY][cursorX];
        if (building != null) {
            building.setOwner(currentPlayer);
            selectedUnit = null;
            mode = GameView.MODE_VIEW;
            checkHQs();
        }
    }

    /**
     * Restores the select cursor and drops any selection when a computer or local turn begins.
     */
    private void clearRemoteMode() {
        mainWindow.setRemoteMode(false);
        cursor.setCursor(Icons.CURSOR_SELECT);
        mode = GameView.MODE_VIEW;
        selectedUnit = null;
        invalidate();
    }

    /**
     * Shows the view cursor; while the main window is in remote mode, select() only toggles range
     * display. Also used at game over.
     */
    public void setRemoteMode() {
        mainWindow.setRemoteMode(true);
        cursor.setCursor(Icons.CURSOR_VIEW);
        mode = GameView.MODE_VIEW;
        invalidate();
    }

    /**
     * Expects game.endTurn to have advanced the current player already, since it re-reads
     * currentPlayer from the game before announcing the turn.
     */
    public void doEndTurn() {
        currentPlayer = game.getCurrentPlayer();
        updateHeader();
        goToPlayerHQ();
        startTurnAnimation();
        Player player = game.getPlayer(currentPlayer);
        if (player instanceof ComputerPlayer) {
            clearRemoteMode();
            ComputerPlayer comp = (ComputerPlayer) game.getPlayer(currentPlayer);
            // A local list for the computer, so the field actionList is left for local turns.
            GameActionList actionList = new GameActionList(null, currentPlayer, game.getCurrentTurn());
            comp.startTurn(actionList, game);
            hideInfoPanel();
        } else if (player instanceof RemotePlayer) {
            Util.debug("* Waiting on remote turn.");
            setRemoteMode();
        } else {
            Util.debug("* Ready for local turn.");
            mainWindow.beginHumanTurn(game);
            showInfoPanel();
            // A fresh list per local turn, so actions never carry over between turns; the game is
            // saved at the start of each local turn.
            actionList = new GameActionList(null, currentPlayer, game.getCurrentTurn());
            clearRemoteMode();
            mainWindow.showTurnIcon(game);
            tactics.save();
        }
        invalidate();
    }

    /**
     * Adds amount to the current player's money and redraws the header, which shows the new total.
     */
    public void givePlayerCash(int amount) {
        game.getPlayer(currentPlayer).setMoney(game.getPlayer(currentPlayer).getMoney() + amount);
        updateHeader();
    }

    public boolean isLocalPlayer() {
        return game.getPlayer(currentPlayer).isUser();
    }

    /**
     * Queues the turn banner in the player's colour; only player 0's banner gets a start sound.
     */
    private void startTurnAnimation() {
        Util.debug("IN startTurnAnimation() currentPlayer=" + currentPlayer);
        Player player = game.getPlayer(currentPlayer);
        MessageAnimation animation = new MessageAnimation(context, player.getName(), Player.COLOR[currentPlayer], this, addhandler);
        if (currentPlayer == 0) {
            animation.setStartSoundID(Constants.sounds[13]);
        }
        mainWindow.queueAnimation(animation);
    }

    /**
     * Replays another player's recorded actions through Playback in order, stopping as soon as the
     * game is over. If the list carries a test game, the resulting state is compared with it and a
     * mismatch calls mainWindow.blowout(). The turn is ended only if the game is still running.
     */
    public void doActionList(GameActionList actionList, Handler handler) {
        ArrayList list = actionList.getList();
        for (int i = 0; i < list.size(); i++) {
            if (game.isOver()) {
                Util.debug("Game over -- quit action list.");
                break;
            }
            GameAction action = (GameAction) list.get(i);
            playback.processAction(action, handler);
        }
        if (actionList.getTestGame() != null) {
            if (!game.isSameGame(actionList.getTestGame())) {
                Util.debug("------------------   B L O W O U T   ---------------");
                mainWindow.blowout();
            }
        }
        if (!game.isOver()) {
            game.endTurn();
            handler.sendEmptyMessage(-9);
            while(handler.hasMessages(-9)){}
            handler.removeMessages(-9);
        }
        mainWindow.setWatchMode(false);
    }

    /**
     * Because break leaves only the inner loop, with several own HQs the cursor ends on the first
     * one in the lowest row that has one.
     */
    private void goToPlayerHQ() {
        for (int j = 0; j < gameHeight; j++) {
            for (int i = 0; i < gameWidth; i++) {
                if (buildingMap[j][i] != null) {
                    if (buildingMap[j][i].getType() == Building.TYPE_HQ && buildingMap[j][i].getOwner() == currentPlayer) {
                        moveCursorTo(i, j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves the cursor to the target and prepares the preview paintDamage draws. Repair adds
     * repairAmount tenths of max health, capped: health 40, max 100, amount 2 gives 60, then
     * converted to a size. An attack runs Combat.doCombat with the target's terrain and building.
     */
    public void setTarget(Unit unit) {
        moveCursorTo(unit.getX(), unit.getY());
        if (repairTarget) {
            int health = unit.getHealth();
            int maxHealth = unit.getMaxHealth();
            health = health + selectedUnit.getRepairAmount() * maxHealth / 10;
            if (health > maxHealth) health = maxHealth;
            currentRepairHealth = unit.getSizeForHealth(health);
        } else {
            currentCombat = Combat.doCombat(selectedUnit, unit,
                    map[unit.getY()][unit.getX()], buildingMap[unit.getY()][unit.getX()],
                    game.getDefenceBonus(selectedUnit), game.getDefenceBonus(unit));
        }
    }

    /**
     * Header reads "name - money" for the current player; nothing changes when that player is
     * null.
     */
    public void updateHeader() {
        Util.debug("IN updateHeader");
        Player player = game.getPlayer(currentPlayer);
		if (player != null) {
			String out = player.getName() + " - " + player.getMoney();
			setHeader(out);
		}
        Util.debug("EXIT updateHeader");
    }

    /**
     * The width is the sum of measured glyph widths, and null text gives width 0. The header is
     * laid out flush with the right edge or at the left, per drawHeaderLeft.
     */
    public void setHeader(String text) {
        Util.debug("IN setHeader Text=" + text);
        headerText = text;
        headerWidth = 0;
        if (text != null) {
            mpaint.getTextWidths(text, widths);
            for (int j = 0; j < text.length(); j++) {
                headerWidth += widths[j];
            }
        } else {
            headerWidth = 0;
        }

        if (!drawHeaderLeft) {
            header.layout(getWidth() - headerWidth, 0, getWidth(), headerHeight);
        } else {
            header.layout(0, 0, headerWidth, headerHeight);
        }
        invalidateHeader();
    }

    /**
     * Repaints the tile rows under the header so its old area is redrawn before the header view
     * repaints.
     */
    private void invalidateHeader() {
        invalidateTiles(0, 0, viewWidth, headerTilesY);
        header.invalidate();
    }

    public boolean isComputerTurn() {
        return game.getPlayer(currentPlayer) instanceof ComputerPlayer;
    }

    /**
     * Screen tile coordinates with exclusive upper bounds.
     */
    private void invalidateTiles(int x1, int y1, int x2, int y2) {
        for (int j = y1; j < y2; j++) {
            for (int i = x1; i < x2; i++) {
                tiles[j][i].invalidate();
            }
        }
    }

    /**
     * Converts a board tile to its screen cell and repaints it; tiles outside the view are
     * ignored. With viewX 3, board column 5 repaints screen column 2.
     */
    public void invalidateIfInBounds(int x, int y) {
        int x2 = x - viewX;
        int y2 = y - viewY;
        if (x2 >= 0 && x2 < viewWidth && y2 >= 0 && y2 < viewHeight) {
            tiles[y2][x2].invalidate();
        }
    }

    /**
     * Walks the path from the cursor's tile back through parent links to the start, repainting
     * each visible step.
     */
    private void invalidatePath() {
        MovePath path = moveMap.getMovePath(cursorX, cursorY);
        while (path != null) {
            invalidateIfInBounds(path.x, path.y);
            path = path.parent;
        }
    }

    public void setAnimatingUnit(Unit u) {
        animatingUnit = u;
    }

    /**
     * Pixel position of a board column; board column 7 with viewX 3 gives (7-3)*40 = 160.
     */
    public int getScreenX(int x) {
        return (x - viewX) * Tile.TILE_SIZE;
    }

    public int getScreenY(int y) {
        return (y - viewY) * Tile.TILE_SIZE;
    }

    /**
     * Acts on the cursor tile according to the mode: commits moves, targets and unloads, or, in
     * view mode, selects a unit, opens a build menu or shows the game menu.
     */
    public void select() {
        if (mainWindow.isRemoteMode()) {
            // On other players' turns selecting only toggles the range display of the unit under
            // the cursor.
            if (mode == MODE_RANGE) {
                mode = MODE_VIEW;
                selectedUnit = null;
                invalidate();
            } else if (mode == MODE_VIEW) {
                showRange();
            }
        } else
            //
            //  view
            //
            if (mode == MODE_RANGE) {
                mode = MODE_VIEW;
                selectedUnit = null;
                invalidate();
            }
            //
            // move
            //
            else if (mode == MODE_MOVE) {
                // Only the current player's units act on a move selection.
                if (selectedUnit.getOwner() == currentPlayer) {
                    //
                    // load
                    //
                    if (unitMap[cursorY][cursorX] != null && unitMap[cursorY][cursorX] != selectedUnit) {
                        if (unitMap[cursorY][cursorX].canLoadUnit(selectedUnit)) {
                            loadMenu.placeMenu(this, (cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
                            mainWindow.showMenu(loadMenu);
                            moveOverlay.invalidate();
                        }
                    } else {
                        // Only a path's end point is accepted; a null path means the tile is
                        // unreachable and the selection is ignored.
                        MovePath path = moveMap.getMovePath(cursorX, cursorY);
                        if (path != null) {
                            if (path.endPoint) {
                                if (path.move != -1) {
                                    // The game state changes at once and the animation only shows
                                    // it. animatingUnit hides the unit from its tiles until
                                    // moveEnded, which then opens the post-move menu.
                                    game.moveUnitTo(selectedUnit, path.x, path.y);
                                    animatingUnit = selectedUnit;
                                    MoveAnimation animation = new MoveAnimation(path, selectedUnit);
                                    animation.setStartSoundID(selectedUnit.getMoveSoundID());
                                    mainWindow.queueAnimation(animation);
                                    mode = MODE_VIEW;
                                    moveOverlay.invalidate();
                                } else {
                                    // A path with move -1 gets no animation; the post-move menu
                                    // opens directly, with range attacks allowed.
                                    doPostMove(true);
                                    mode = MODE_VIEW;
                                    moveOverlay.invalidate();
                                }
                            }
                        }
                    }
                }
            }
            //
            // target
            //
            else if (mode == MODE_TARGET) {
                // Applies the same capped repair formula setTarget previewed, then marks the
                // repairing unit as moved.
                if (repairTarget) {
                    Unit unit = (Unit) attackTargets.get(currentTarget);
                    int health = unit.getHealth();
                    int maxHealth = unit.getMaxHealth();
                    health = health + selectedUnit.getRepairAmount() * maxHealth / 10;
                    if (health > maxHealth) health = maxHealth;
                    unit.setHealth(health);
                    AnimationView anim = new AnimationView(context, Icons.ANIM_APPEAR, this, getScreenX(unit.getX()), getScreenY(unit.getY()), Tile.TILE_SIZE, Tile.TILE_SIZE);
                    mainWindow.queueAnimation(anim.getViewAnimation());
                    invalidateIfInBounds(selectedUnit.getX(), selectedUnit.getY());
                    invalidateIfInBounds(unit.getX(), unit.getY());
                    selectedUnit.setMoved(true);
                    moveCursorTo(selectedUnit.getX(), selectedUnit.getY());
                    selectedUnit = null;
                    mode = MODE_VIEW;
                    moveOverlay.invalidate();
                } else {
                    // Only the targeting animation and the recorded combat action are produced
                    // here; the fight changes game state in doCombat.
                    Unit target = (Unit) attackTargets.get(currentTarget);
                    mainWindow.queueAnimation(new TargetAnimation(new Coord(selectedUnit.getX(), selectedUnit.getY()),
                            new Coord(target.getX(), target.getY()), true));
                    MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                    // No move was made, so send no path.
                    if (path.parent == null) {
                        path = null;
                    }
                    actionList.addAction(GameAction.createCombatAction(moveStartX, moveStartY, path, target));
                }
            }
            //
            // unload
            //
            else if (mode == MODE_UNLOAD) {
                // Places the stored unit on the chosen tile and records the tile and stored index
                // for the single unload action sent later.
                game.unloadUnit(selectedUnit, unloadingUnitID, cursorX, cursorY);
                unloadCoords.add(new Coord(cursorX, cursorY));
                unloadIndices.add(new Integer(unloadingUnitID));
                unloadingUnit.setMoved(true);
                unloadingUnitID = -1;
                unloadingUnit = null;
                GameSounds.playSound(Tactics.context, Constants.sounds[12], false);
                ArrayList unloadables = new ArrayList();
                // Rechecks what is still aboard: if any stored unit can still be placed, the
                // unload menu reopens; otherwise the carrier is marked moved and the unload action
                // is recorded.
                boolean canUnloadMore = buildUnloadMenu(unloadables);
                mode = MODE_VIEW;
                if (canUnloadMore) {
                    haveUnloaded = true;
                    unloadMenu.setItems(unloadables);
                    unloadMenu.placeMenu(this, (cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
                    mainWindow.showMenu(unloadMenu);
                } else {
                    selectedUnit.setMoved(true);
                    MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                    actionList.addAction(GameAction.createUnloadAction(moveStartX, moveStartY, path, unloadIndices, unloadCoords));
                    selectedUnit = null;
                }
                moveOverlay.invalidate();
            } else {
                // View mode: an enemy unit shows its range, an own unmoved unit enters move mode,
                // and an own factory, navy yard or spaceport opens its buy menu. Every other case,
                // including an own unit that has already moved, opens the game menu.
                boolean lookAtMap = false;
                if (unitMap[cursorY][cursorX] != null) {
                    Unit unit = unitMap[cursorY][cursorX];
                    if (unit.getOwner() != currentPlayer) {
                        showRange();
                        lookAtMap = true;
                    } else if (!unit.hasMoved()) {
                        // The start tile is saved so a cancelled menu can put the unit back and
                        // the recorded action can start from it.
                        selectedUnit = unitMap[cursorY][cursorX];
                        moveStartX = cursorX;
                        moveStartY = cursorY;
                        mode = MODE_MOVE;
                        moveMap.computeMoveMap(cursorX, cursorY, unitMap[cursorY][cursorX].getType(), map, unitMap, buildingMap, selectedUnit.getOwner(), false);
                        lookAtMap = true;
                        moveOverlay.invalidate();
                    }
                } else if (buildingMap[cursorY][cursorX] != null) {
                    boolean canBuild = false;
                    Building building = buildingMap[cursorY][cursorX];
                    if (building.getOwner() == currentPlayer) {
                        canBuild = true;
                        // Only factories, navy yards and spaceports open a purchase menu. Any other
                        // own building falls through to the game menu.
                        switch (building.getType()) {
                            case Building.TYPE_FACTORY:
                                mainWindow.showFactoryMenu(game.getPlayer(currentPlayer).getMoney(), currentPlayer);
                                break;
                            case Building.TYPE_NAVY:
                                mainWindow.showBoatMenu(game.getPlayer(currentPlayer).getMoney(), currentPlayer);
                                break;
                            case Building.TYPE_SPACEPORT:
                                mainWindow.showSpaceshipMenu(game.getPlayer(currentPlayer).getMoney(), currentPlayer);
                                break;
                            default:
                                canBuild = false;
                                break;
                        }
                    }
                    if (canBuild) {
                        lookAtMap = true;
                    }
                }
                if (!lookAtMap) {
                    gameMenu.placeMenu(this, (cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
                    mainWindow.showMenu(gameMenu);
                }
            }
    }

    /**
     * Selects the unit under the cursor and fills validTileMap with its reach. Range-attack units
     * use game.getRangeForUnit; others get a throwaway MoveMap, so the field moveMap used by move
     * mode is left intact. With no unit there the mode is unchanged.
     */
    private void showRange() {
        selectedUnit = unitMap[cursorY][cursorX];
        if (selectedUnit != null) {
            if (selectedUnit.isRangeAttack()) {
                game.getRangeForUnit(selectedUnit, validTileMap);
            } else {
                MoveMap moveMap = new MoveMap(gameWidth, gameHeight);
                moveMap.computeMoveMap(cursorX, cursorY, unitMap[cursorY][cursorX].getType(), map, unitMap, buildingMap, selectedUnit.getOwner(), false);
                moveMap.buildRangeMap(validTileMap, selectedUnit.canAttack());
            }
            // The unit's own tile is marked so it is never shaded.
            validTileMap[cursorY][cursorX] = true;
            mode = MODE_RANGE;
            moveOverlay.invalidate();
        }
    }

    /**
     * Waits for queued animations, then either shows the combat screen with a precomputed result
     * or, when the main window has combat display off, resolves the fight at once.
     */
    public void startCombat() {
        Unit defender = (Unit) attackTargets.get(currentTarget);
        mainWindow.waitForAnimations();
        Combat combat = Combat.doCombat(selectedUnit, defender,
                map[defender.getY()][defender.getX()], buildingMap[defender.getY()][defender.getX()],
                game.getDefenceBonus(selectedUnit), game.getDefenceBonus(defender));
        Util.debug("Local combat");
        if (mainWindow.isShowCombat()) {
            mainWindow.startCombat(
                    selectedUnit, map[selectedUnit.getY()][selectedUnit.getX()], buildingMap[selectedUnit.getY()][selectedUnit.getX()],
                    defender, map[defender.getY()][defender.getX()], buildingMap[defender.getY()][defender.getX()],
                    combat, game);
        } else {
            // Just do the combat.
            doCombat();
        }
    }

    /**
     * Applies the fight through game.doCombat, then queues a disappear animation for each unit
     * whose health reached 0. The animation is raised so its bottom meets the tile's bottom: a
     * bitmap 80 tall is drawn 40 pixels above the tile's top.
     */
    public void doCombat() {
        Unit defender = (Unit) attackTargets.get(currentTarget);
        game.doCombat(selectedUnit, defender, map[defender.getY()][defender.getX()]);
        boolean playSound = false;
        if (defender.getHealth() <= 0) {
            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(defender.getX()),
                    getScreenY(defender.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - Tile.TILE_SIZE), Tile.TILE_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            mainWindow.queueAnimation(anim.getViewAnimation());
            playSound = true;
        }
        if (selectedUnit.getHealth() <= 0) {
            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(selectedUnit.getX()),
                    getScreenY(selectedUnit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - Tile.TILE_SIZE), Tile.TILE_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            mainWindow.queueAnimation(anim.getViewAnimation());
            playSound = true;
        }
        if (playSound) {
            GameSounds.playSound(Tactics.context, Constants.sounds[1], false);
        }

        invalidateIfInBounds(selectedUnit.getX(), selectedUnit.getY());
        invalidateIfInBounds(defender.getX(), defender.getY());
        selectedUnit.setMoved(true);
        moveCursorTo(selectedUnit.getX(), selectedUnit.getY());
        selectedUnit = null;
        mode = MODE_VIEW;
        moveOverlay.invalidate();
    }

    /**
     * Collects attack or repair targets, fills targetMap and opens the post-move menu. allowRange
     * is true when select() ends a move without animation and false from moveEnded, so a
     * range-attack unit only gets targets in the first case.
     */
    private void doPostMove(boolean allowRange) {
        boolean isRepair = selectedUnit.isRepair();
        attackTargets.clear();
        currentTarget = 0;
        // Cleared in full each time so targets from an earlier unit never stay marked.
        for (int j = 0; j < gameHeight; j++) {
            for (int i = 0; i < gameWidth; i++) {
                targetMap[j][i] = null;
            }
        }

        //
        // find attack targets
        //
        if (!selectedUnit.isRangeAttack() || allowRange) {
            game.getUnitsInRange(selectedUnit, attackTargets, isRepair);
        }
        for (int i = 0; i < attackTargets.size(); i++) {
            Unit unit = (Unit) attackTargets.get(i);
            targetMap[unit.getY()][unit.getX()] = unit;
        }

        //
        // build move menu
        //
        ArrayList items = new ArrayList();
        // The unload item appears only if at least one stored unit has a free tile. The unload
        // menu is filled now, with its icons taken from the row for the current player's colour.
        if (selectedUnit.isStorage() && selectedUnit.getStoredUnits().size() > 0) {
            ArrayList unloadables = new ArrayList();
            boolean canUnloadAny = buildUnloadMenu(unloadables);
            unloadMenu.setItems(unloadables);
            unloadMenu.setIconYOffset(currentPlayer * Tile.TILE_SIZE);
            if (canUnloadAny) {
                items.add(unloadItem);
            }
        }
        // Only soldiers can capture, and only a building not already owned by the unit's owner.
        if (selectedUnit.getGroup() == Unit.GROUP_SOLDIER) {
            if (buildingMap[cursorY][cursorX] != null) {
                Building building = buildingMap[cursorY][cursorX];
                if (building.getOwner() != selectedUnit.getOwner()) {
                    items.add(captureItem);
                }
            }
        }
        if (!attackTargets.isEmpty()) {
            if (isRepair) {
                items.add(repairItem);
            } else {
                items.add(attackItem);
            }
        }
        // Hold and destroy are always offered, so the menu is never empty.
        items.add(holdItem);
        items.add(destroyItem);

        unitMoveMenu.setItems(items);
        unitMoveMenu.placeMenu(this, (cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
        mainWindow.showMenu(unitMoveMenu);
    }

    /**
     * Makes one menu item per stored unit, with the item id set to the unit's index in the stored
     * list and enabled only if that unit has a tile to go to. Sizes under 10 are shown as a digit.
     * Each call overwrites validTileMap, so the last stored unit's map remains.
     */
    private boolean buildUnloadMenu(ArrayList unloadables) {
        boolean canUnloadAny = false;
        for (int i = 0; i < selectedUnit.getStoredUnits().size(); i++) {
            Unit unloadable = (Unit) selectedUnit.getStoredUnits().get(i);
            boolean canUnload = MoveMap.buildUnloadMap(unloadable, selectedUnit.getX(), selectedUnit.getY(), map, buildingMap, unitMap, validTileMap, null);
            GameMenuItem item = new GameMenuItem(unloadable.getName(), null, Icons.getUnit(unloadable.getType(), true).bitmap, i, canUnload);
            if (unloadable.getSize() < 10) {
                item.damage = "" + unloadable.getSize();
            }
            unloadables.add(item);
            if (canUnload)
                canUnloadAny = true;
        }
        return canUnloadAny;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewX() {
        return viewX;
    }

    public void setViewX(int viewX) {
        this.viewX = viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public void setViewY(int viewY) {
        this.viewY = viewY;
    }

    /**
     * Repaints the sprite's old tile before the coordinates advance and its two new tiles after,
     * so the trail is erased. The first call starts from (-1, -1), which is always off view and
     * therefore ignored.
     */
    public void stepMove(MoveAnimation animation) {
        if (moveCoords == null) {
            moveCoords = new Coord[3];
            for (int i = 0; i < 3; i++)
                moveCoords[i] = new Coord(-1, -1);
        }
        invalidateIfInBounds(moveCoords[0].x, moveCoords[0].y);
        animation.doCoordsForFrame(viewX, viewY, moveCoords);
        invalidateIfInBounds(moveCoords[0].x, moveCoords[0].y);
        invalidateIfInBounds(moveCoords[1].x, moveCoords[1].y);
    }

    /**
     * Step -1 ends the targeting animation, repainting both tiles and clearing the marks, so it
     * requires an earlier call with a real step. Other steps repaint only when the frame number
     * changes.
     */
    public void stepTarget(Coord attackers, Coord attacked, int step) {

        if (step == -1) {
            invalidateIfInBounds(attackCoord.x, attackCoord.y);
            invalidateIfInBounds(targetCoord.x, targetCoord.y);

            attackCoord = null;
            targetCoord = null;
        } else {
            attackCoord = attackers;
            targetCoord = attacked;

            if (step != targetStep) {
                targetStep = step;

                invalidateIfInBounds(attackers.x, attackers.y);
                invalidateIfInBounds(attacked.x, attacked.y);
            }
        }
    }

    private boolean isUser() {
        return game.getPlayer(currentPlayer).isUser();
    }

    /**
     * Clearing moveCoords stops MoveOverlay drawing the sprite. On a user's turn the post-move
     * menu opens with range attacks barred, unless the move was a load.
     */
    public void moveEnded() {
        moveCoords = null;
        invalidateIfInBounds(cursorX, cursorY);
        if (isUser()) {
            if (unitIsLoading) {
                unitIsLoading = false;
            } else {
                doPostMove(false);
            }
        }
        animatingUnit = null;
    }

    /**
     * Steps back one stage and returns true when the cancel was consumed: a move returns the
     * cursor to the start, targeting and unloading go back to their menus, and range display ends.
     * In view mode nothing happens and false is returned.
     */
    public boolean cancelAction() {
        boolean result = false;
        if (mode == MODE_MOVE) {
            moveCursorTo(moveStartX, moveStartY);
            mode = MODE_VIEW;
            selectedUnit = null;
            scrollToVisible(cursorX, cursorY);
            moveOverlay.invalidate();
            result = true;
        } else if (mode == MODE_TARGET) {
            moveCursorTo(moveStartX, moveStartY);
            scrollToVisible(cursorX, cursorY);
            mode = MODE_VIEW;
            mainWindow.showMenu(unitMoveMenu);
            moveOverlay.invalidate();
            result = true;
        } else if (mode == MODE_UNLOAD) {
            moveCursorTo(moveStartX, moveStartY);
            scrollToVisible(cursorX, cursorY);
            mode = MODE_VIEW;
            mainWindow.showMenu(unloadMenu);
            moveOverlay.invalidate();
            result = true;
        } else if (mode == MODE_RANGE) {
            mode = MODE_VIEW;
            selectedUnit = null;
            moveOverlay.invalidate();
            result = true;
        }
        return result;
    }

    /**
     * Advances the frame and repaints only the tiles that can change: water and bridges, tiles
     * with units, and the cursor tile; the overlay is always repainted.
     */
    public void stepAnimation() {
        animationIndex++;
        try {
            for (int j = 0; j < viewHeight; j++) {
                for (int i = 0; i < viewWidth; i++) {
                    // Water and bridges animate every step
                    if (Terrain.TYPE[map[viewY + j][viewX + i]] == Terrain.WATER || Terrain.TYPE[map[viewY + j][viewX + i]] == Terrain.BRIDGE) {
                        tiles[j][i].invalidate();
                    } else {
                        if (unitMap[viewY + j][viewX + i] != null) {
                            tiles[j][i].invalidate();
                        } else if (viewY + j == cursorY && (viewX + i == cursorX)) {
                            tiles[j][i].invalidate();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        moveOverlay.invalidate();
    }

    /**
     * Moves the cursor by a raw offset without clamping or scrolling and refreshes the info panel;
     * refused while targeting or unloading.
     */
    public void moveCursorByAmountNoScroll(int x, int y) {
        if (mode == MODE_TARGET || mode == MODE_UNLOAD) {
            Util.debug("Denying scroll when targetting or unloading");
        } else {
            cursorX = cursorX + x;
            cursorY = cursorY + y;
            invalidateIfInBounds(cursorX - x, cursorY - y);
            invalidateIfInBounds(cursorX, cursorY);
            updateInfoPanel();
        }
    }

    /**
     * While targeting or unloading, any direction cycles through the candidates, forward when x +
     * y is positive. With 3 targets at index 0, a step left gives (0 - 1 + 3) % 3 = 2.
     */
    public void moveCursorBy(int x, int y) {
        if (mode == MODE_TARGET) {
            if (x + y > 0) {
                currentTarget = (currentTarget + 1) % attackTargets.size();
            } else {
                currentTarget = (currentTarget - 1 + attackTargets.size()) % attackTargets.size();
            }
            Unit theUnit = (Unit) attackTargets.get(currentTarget);
            setTarget(theUnit);
        } else if (mode == MODE_UNLOAD) {
            if (x + y > 0) {
                unloadTarget = (unloadTarget + 1) % unloadTargets.size();
            } else {
                unloadTarget = (unloadTarget - 1 + unloadTargets.size()) % unloadTargets.size();
            }
            Coord coord = (Coord) unloadTargets.get(unloadTarget);
            moveCursorTo(coord.x, coord.y);
        } else {
            moveCursorTo(cursorX + x, cursorY + y);
        }
    }

    /**
     * Clamps to the board and, in move mode, refuses tiles with no path. It then flips the header
     * if needed, repaints the old and new path, scrolls to keep the cursor inside the margin and
     * places the cursor view.
     */
    public void moveCursorTo(int x, int y) {
        Util.debug("in moveCursorTo " + x + " " + y);
        if (x < 0) x = 0;
        else if (x >= gameWidth) x = gameWidth - 1;
        if (y < 0) y = 0;
        else if (y >= gameHeight) y = gameHeight - 1;
        if (x != cursorX || y != cursorY) {
            if (mode == MODE_MOVE) {
                MovePath path = moveMap.getMovePath(x, y);
                if (path == null) return;
                invalidatePath();
            }
            invalidateIfInBounds(cursorX, cursorY);
            // Compared in screen columns: with viewWidth 8, columns 0 to 3 keep the header on the
            // right and columns 4 to 7 move it left.
            if (x - viewX < viewWidth / 2) {
                if (drawHeaderLeft) {
                    invalidateHeader();
                    drawHeaderLeft = false;
                    header.layout(getWidth() - headerWidth, 0, getWidth(), headerHeight);
                }
            } else {
                if (!drawHeaderLeft) {
                    invalidateHeader();
                    drawHeaderLeft = true;
                    header.layout(0, 0, headerWidth, headerHeight);
                }
            }
            cursorX = x;
            cursorY = y;
            if (mode == MODE_MOVE) {
                invalidatePath();
            }
            boolean scrolled = scrollToVisible(cursorX, cursorY);

            // A scroll already redraws through moveOverlay.invalidate(), so only an unscrolled
            // move needs the cursor tile repainted here.
            if (!scrolled) {
                tiles[cursorY - viewY][cursorX - viewX].invalidate();
            }
            cursor.placeAt((cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
            updateInfoPanel();
        }
        Util.debug("exit moveCursorTo " + x + " " + y);
    }

    /**
     * Screen cell of the cursor, in tiles.
     */
    public int getCurX() {
        return cursorX - viewX;
    }

    public int getCurY() {
        return cursorY - viewY;
    }

    /**
     * Shows the cursor tile's unit, building, terrain and the unit owner's defence bonus, 0 with
     * no unit. The panel sits 10 pixels from the bottom on the header's side.
     */
    public void updateInfoPanel() {
        infoPanel.setInfo(unitMap[cursorY][cursorX], buildingMap[cursorY][cursorX],
                map[cursorY][cursorX], unitMap[cursorY][cursorX] == null ? 0 : game.getDefenceBonus(unitMap[cursorY][cursorX].getOwner()));
        Util.debug(" IN updateInfoPanel xl=" + 10 + " yl=" + (208 - infoPanel.getHeight()) + " xr=");
        if (drawHeaderLeft) {
            infoPanel.layout(10, getHeight() - infoPanel.getHeight() - 10,
                    infoPanel.getWidth() + 10, getHeight() - infoPanel.getHeight() - 10 + infoPanel.getHeight());
        } else {
            infoPanel.layout(getWidth() - infoPanel.getWidth() - 10, getHeight() - infoPanel.getHeight() - 10,
                    getWidth() - infoPanel.getWidth() - 10 + infoPanel.getWidth(), getHeight() - infoPanel.getHeight() - 10 + infoPanel.getHeight());
        }
    }

    public void showInfoPanel() {
        infoPanel.setVisibility(View.VISIBLE);
    }

    public void hideInfoPanel() {
        infoPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Puts back the info panel, header and cursor hidden by showDetailPanel and leaves range mode.
     */
    public void hideDetailPanel() {
        detailPanel.setVisibility(View.INVISIBLE);
        infoPanel.setVisibility(View.VISIBLE);
        mode = MODE_VIEW;
        selectedUnit = null;
        header.setVisibility(View.VISIBLE);
        cursor.setVisibility(View.VISIBLE);
        moveOverlay.invalidate();
    }

    /**
     * Works only in view mode. showRange puts a unit into range mode before the panel shows; with
     * no unit under the cursor it returns false and nothing changes.
     */
    public boolean showDetailPanel() {
        if (mode != GameView.MODE_VIEW) {
            return false;
        }
        showRange();
        Unit unit = unitMap[cursorY][cursorX];
        if (unit != null) {
            detailPanel.setInfo(unit);
            if (drawHeaderLeft) {
                detailPanel.layout(6, 6, detailPanel.getWidth() + 6, detailPanel.getHeight() + 6);
            } else {
                detailPanel.layout(getWidth() - detailPanel.getWidth() - 4, 6, getWidth() - 4, detailPanel.getHeight() + 6);
            }
            detailPanel.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.INVISIBLE);
            header.setVisibility(View.INVISIBLE);
            cursor.setVisibility(View.INVISIBLE);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Scrolls so the bounding box of the whole path fits inside the margins. The first node sets
     * both the minimum and the maximum, so the else-if tests lose nothing.
     */
    public boolean scrollToShowMove(MovePath path) {
        Util.debug("In scrollToShowMove");
        int x00 = path.x;
        int x01 = path.x;
        int y00 = path.y;
        int y01 = path.y;
        while (path != null) {
            if (path.x < x00)
                x00 = path.x;
            else if (path.x > x01)
                x01 = path.x;
            if (path.y < y00)
                y00 = path.y;
            else if (path.y > y01)
                y01 = path.y;
            path = path.parent;
        }
        Util.debug("Exit scrollToShowMove");
        return scrollRectToVisible(x00, y00, x01, y01);
    }

    /**
     * Same bounding-box scroll for the two units of a fight.
     */
    public boolean scrollToShowCombat(Unit u1, Unit u2) {
        int x00, x01, y00, y01;
        if (u1.getX() < u2.getX()) {
            x00 = u1.getX();
            x01 = u2.getX();
        } else {
            x00 = u2.getX();
            x01 = u1.getX();
        }
        if (u1.getY() < u2.getY()) {
            y00 = u1.getY();
            y01 = u2.getY();
        } else {
            y00 = u2.getY();
            y01 = u1.getY();
        }
        return scrollRectToVisible(x00, y00, x01, y01);
    }

    /**
     * Positive scroll values mean the box pokes into the 2-tile margin. With viewX 0, viewWidth 8
     * and x01 9: 9 - (0 + 8 - 1 - 2) = 4, so viewX becomes 4 and column 9 sits two cells from the
     * right edge. If the box is wider than the view, the left side wins.
     */
    public boolean scrollRectToVisible(int x00, int y00, int x01, int y01) {
        Util.debug("In scrollRectToVisible");
        int scrollx0 = (viewX - x00) + VIEW_MARGIN;
        int scrollx1 = x01 - (viewX + viewWidth - 1 - VIEW_MARGIN);
        int scrolly0 = (viewY - y00) + VIEW_MARGIN;
        int scrolly1 = y01 - (viewY + viewHeight - 1 - VIEW_MARGIN);
        int newViewX = viewX;
        int newViewY = viewY;
        if (scrollx0 > 0) {
            newViewX = viewX - scrollx0;
        } else if (scrollx1 > 0) {
            newViewX = viewX + scrollx1;
        }
        if (scrolly0 > 0) {
            newViewY = viewY - scrolly0;
        } else if (scrolly1 > 0) {
            newViewY = viewY + scrolly1;
        }
        if (viewWidth + newViewX > gameWidth)
            newViewX = gameWidth - viewWidth;
        if (newViewX < 0)
            newViewX = 0;
        if (viewHeight + newViewY > gameHeight)
            newViewY = gameHeight - viewHeight;
        if (newViewY < 0)
            newViewY = 0;

        Util.debug("Exit scrollRectToVisible");
        if (newViewX == viewX && newViewY == viewY) {
            return false;
        } else {
            viewX = newViewX;
            viewY = newViewY;
            moveOverlay.invalidate();
            return true;
        }
    }

    /**
     * Tiles kept between the cursor or box and the view edge when scrolling.
     */
    private static final int VIEW_MARGIN = 2;

    /**
     * Point version of scrollRectToVisible; returns true only when the view moved, in which case
     * the overlay was repainted.
     */
    public boolean scrollToVisible(int x, int y) {
        Util.debug("in scrollToVisible");
        int viewx0 = viewX + VIEW_MARGIN;
        int viewx1 = viewX + viewWidth - VIEW_MARGIN - 1;
        int viewy0 = viewY + VIEW_MARGIN;
        int viewy1 = viewY + viewHeight - VIEW_MARGIN - 1;
        int newViewX = viewX;
        int newViewY = viewY;
        if (viewx0 - x > 0) {
            newViewX -= (viewx0 - x);
        } else if (x - viewx1 > 0) {
            newViewX += x - viewx1;
        }
        if (viewy0 - y > 0) {
            newViewY -= (viewy0 - y);
        } else if (y - viewy1 > 0) {
            newViewY += (y - viewy1);
        }
        if (viewWidth + newViewX > gameWidth)
            newViewX = gameWidth - viewWidth;
        if (newViewX < 0)
            newViewX = 0;
        if (viewHeight + newViewY > gameHeight)
            newViewY = gameHeight - viewHeight;
        if (newViewY < 0)
            newViewY = 0;
        Util.debug("exit scrollToVisible");
        if (newViewX == viewX && newViewY == viewY) {
            return false;
        } else {
            viewX = newViewX;
            viewY = newViewY;
            moveOverlay.invalidate();
            return true;
        }
    }

    /**
     * Returns the shift actually applied after clamping, in tiles. With viewX 10, viewWidth 8,
     * gameWidth 20 and x 5, viewX stops at 12 and the returned x is 2.
     */
    public Point scrollByAmount(int x, int y) {
        if (mode == MODE_TARGET || mode == MODE_UNLOAD) {
            Util.debug("Denying scroll during touch move because of target or unload mode");
            return new Point(0, 0);
        } else {
            int newViewX = viewX + x;
            int newViewY = viewY + y;
            if (viewWidth + newViewX > gameWidth)
                newViewX = gameWidth - viewWidth;
            if (newViewX < 0)
                newViewX = 0;
            if (viewHeight + newViewY > gameHeight)
                newViewY = gameHeight - viewHeight;
            if (newViewY < 0)
                newViewY = 0;
            if (newViewX == viewX && newViewY == viewY) {
                return new Point(0, 0);
            } else {
                Point moveAmt = new Point(newViewX - viewX, newViewY - viewY);
                viewX = newViewX;
                viewY = newViewY;
                moveOverlay.invalidate();
                return moveAmt;
            }
        }
    }

    /**
     * Cancelling the post-move menu puts the unit back on its start tile and re-enters move mode
     * with the same move map, so another destination can be picked.
     */
    public void menuCancelled(GameMenu menu) {
        if (menu == unitMoveMenu) {
            //
            //  unit move menu
            //
            game.moveUnitTo(selectedUnit, moveStartX, moveStartY);
            mode = MODE_MOVE;
            updateInfoPanel();
            moveOverlay.invalidate();
        } else if (menu == unloadMenu) {
            // unload
            if (haveUnloaded) {
                haveUnloaded = false;
                mode = MODE_VIEW;
                selectedUnit.setMoved(true);
                MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                actionList.addAction(GameAction.createUnloadAction(moveStartX, moveStartY, path, unloadIndices, unloadCoords));
                selectedUnit = null;
                moveOverlay.invalidate();
            } else {
                mainWindow.showMenu(unitMoveMenu);
                moveOverlay.invalidate();
            }
        } else if (menu == confirmMenu) {
            mainWindow.showMenu(unitMoveMenu);
            moveOverlay.invalidate();
        }
    }

    /**
     * Carries out the chosen item. Holding, capturing, loading, unloading and destroying each
     * record one GameAction starting from moveStartX/moveStartY.
     */
    public void menuItemSelected(GameMenu menu, GameMenuItem item) {
        Util.debug("Menu: " + item);
        if (menu == unloadMenu) {
            Util.debug("Todo: deploy unit.");
            // The unload menu's item id is the stored-unit index set by buildUnloadMenu; the
            // cursor jumps to the first free tile for that unit.
            unloadingUnitID = item.id;
            unloadingUnit = (Unit) selectedUnit.getStoredUnits().get(unloadingUnitID);
            unloadTargets = new ArrayList();
            unloadTarget = 0;
            MoveMap.buildUnloadMap(unloadingUnit, selectedUnit.getX(), selectedUnit.getY(), map, buildingMap, unitMap, validTileMap, unloadTargets);
            mode = MODE_UNLOAD;
            Coord coord = (Coord) unloadTargets.get(unloadTarget);
            moveCursorTo(coord.x, coord.y);
        } else if (item == holdItem) {
            selectedUnit.setMoved(true);
            MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
            actionList.addAction(GameAction.createMoveAction(moveStartX, moveStartY, path));
            selectedUnit = null;
            mode = MODE_VIEW;
            if (currentPlayer == 0) {
                Util.debug("  Saving user's game after moving unit.");
                tactics.save();
            }
        } else if (item == destroyItem) {
            // Destroying needs a second pick from the confirm menu; cancelling that returns to the
            // post-move menu.
            confirmMenu.placeMenu(this, (cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
            mainWindow.showMenu(confirmMenu);
        } else if (item == confirmItem) {
            game.removeUnit(selectedUnit);
            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(selectedUnit.getX()),
                    getScreenY(selectedUnit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - Tile.TILE_SIZE), Tile.TILE_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            Animation animation = anim.getViewAnimation();
            animation.setStartSoundID(Constants.sounds[1]);
            mainWindow.queueAnimation(animation);
            // Recorded like a move, from the start tile along its path, under the destroy type.
            GameAction destroy = GameAction.createMoveAction(moveStartX, moveStartY, moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY()));
            destroy.actionType = GameAction.TYPE_DESTROY;
            actionList.addAction(destroy);
            selectedUnit = null;
        } else if (item == attackItem) {
            // currentTarget was reset to 0 in doPostMove, so targeting starts on the first unit
            // found.
            mode = MODE_TARGET;
            repairTarget = false;
            Unit unit = (Unit) attackTargets.get(currentTarget);
            moveCursorTo(unit.getX(), unit.getY());
            setTarget(unit);
            moveOverlay.invalidate();
        } else if (item == repairItem) {
            mode = MODE_TARGET;
            repairTarget = true;
            Unit unit = (Unit) attackTargets.get(currentTarget);
            moveCursorTo(unit.getX(), unit.getY());
            setTarget(unit);
            moveOverlay.invalidate();
        } else if (item == captureItem) {
            // The unit has already moved onto the cursor tile, so the building there is the one
            // captured; HQs are re-checked since this can end the game.
            buildingMap[cursorY][cursorX].setOwner(selectedUnit.getOwner());
            selectedUnit.setMoved(true);
            MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
            actionList.addAction(GameAction.createCaptureAction(moveStartX, moveStartY, path));
            selectedUnit = null;
            mode = MODE_VIEW;
            checkHQs();
            GameSounds.playSound(Tactics.context, Constants.sounds[11], false);
        } else if (item == endTurnItem) {
            // The list is submitted and the game advanced before doEndTurn, which reads the new
            // current player from the game.
            mainWindow.processActionList(game, actionList, false);
            game.endTurn();
            doEndTurn();
        } else if (item == helpItem) {
            tactics.showGameGuide();
        } else if (item == loadItem) {
            // game.loadUnit runs first; only when it succeeds and the cursor tile ends a path is
            // the move animated, and unitIsLoading keeps moveEnded from opening the post-move
            // menu.
            boolean canLoad = game.loadUnit(selectedUnit, cursorX, cursorY);
            if (canLoad) {
                MovePath path = moveMap.getMovePath(cursorX, cursorY);
                if (path != null) {
                    if (path.endPoint) {
                        // Make it move.
                        animatingUnit = selectedUnit;
                        MoveAnimation animation = new MoveAnimation(path, selectedUnit);
                        animation.setStartSoundID(selectedUnit.getMoveSoundID());
                        animation.setEndSoundID(Constants.sounds[12]);
                        mainWindow.queueAnimation(animation);
                        unitIsLoading = true;
                        actionList.addAction(GameAction.createLoadAction(moveStartX, moveStartY, path));
                        selectedUnit = null;
                        mode = MODE_VIEW;
                        moveOverlay.invalidate();
                    }
                }
            }
        } else if (item == unloadItem) {
            // Fresh lists per unload sequence, filled by each unload in select().
            unloadCoords = new ArrayList();
            unloadIndices = new ArrayList();
            Util.debug("Showing unload menu.");
            unloadMenu.placeMenu(this, (cursorX - viewX) * Tile.TILE_SIZE, (cursorY - viewY) * Tile.TILE_SIZE);
            mainWindow.showMenu(unloadMenu);
            haveUnloaded = false;
            moveOverlay.invalidate();
        }

    }

    /**
     * Builds a unit at the building under the cursor and plays its creation animation. The
     * animation is centred on the tile: a size of 60 shifts it 10 pixels left. The new unit stays
     * hidden until makeCreatedUnitAppear, and any exception gives false.
     */
    public boolean buyUnit(int unitType) {
        try {
            Util.debug("IN buyUnit");
            if (game.buildUnit(unitType, buildingMap[cursorY][cursorX])) {
                AnimationView anim = new AnimationView(context, Icons.ANIM_CREATED, this,
                        getScreenX(cursorX) - ((Icons.ANIM_CREATED.size - Tile.TILE_SIZE) / 2), getScreenY(cursorY), Icons.ANIM_CREATED.size, Icons.ANIM_CREATED.bitmap.getHeight());
                anim.getViewAnimation().setStartSoundID(Constants.sounds[2]);
                animatingUnit = unitMap[cursorY][cursorX];
                mainWindow.queueAnimation(anim.getAppearAnimation(this, 3));
                Util.debug("Exit buyUnit");
                if (!(game.getPlayer(currentPlayer) instanceof ComputerPlayer)) {
                    updateHeader();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Util.debug("Exception in buyunit " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records the build at the cursor's building as an action; buyUnit itself records nothing.
     */
    public void processBuyUnit(int type) {
        actionList.addAction(GameAction.createBuildAction(buildingMap[cursorY][cursorX], type));
    }

    public Game getGame() {
        return game;
    }

    /**
     * Drops the playback and main window references.
     */
    public void clear() {
        playback = null;
        mainWindow = null;
    }

    /**
     * Defence bonuses are refreshed first because ownership may just have changed. count is the
     * number of HQ buildings held by player 0, and hqCount tallies HQ buildings for each
     * owner 0..3. Any active player left with none is eliminated.
     */
    public void checkHQs() {
        game.updateDefenceBonuses();
        Collection buildings = game.getAllBuildings();
        int count = 0;
        int playerCount = game.getActivePlayerCount();
        int[] hqCount = new int[Player.MAX_PLAYERS];
        Iterator iterator = buildings.iterator();
        while (iterator.hasNext()) {
            Building building = (Building) iterator.next();
            if (building.getType() == Building.TYPE_HQ) {
                if (building.getOwner() == 0) {
                    count++;
                }
                // Indexes by owner directly, so an HQ building's owner must lie in 0..3 when
                // this runs.
                hqCount[building.getOwner()]++;
            }
        }
        for (int i = 0; i < Player.MAX_PLAYERS; i++) {
            if (game.getPlayer(i) != null && game.getPlayer(i).isActive() && hqCount[i] == 0) {
                // Player has been eliminated, remove all their units and buildings.
                game.getPlayer(i).setActive(false);
                ArrayList animations = new ArrayList();
                // Iterates a copy, so the removeUnit calls do not change the collection being
                // walked.
                Collection allUnits = new ArrayList(game.getAllUnits());
                iterator = allUnits.iterator();
                while (iterator.hasNext()) {
                    Unit unit = (Unit) iterator.next();
                    if (unit.getOwner() == i) {
                        game.removeUnit(unit);
                        AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(unit.getX()),
                                getScreenY(unit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - Tile.TILE_SIZE), Tile.TILE_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
                        mainWindow.queueAnimation(anim.getViewAnimation());
                        Util.debug("Added explosion animation for player's unit at " + getScreenX(unit.getX()) + ", " + getScreenY(unit.getY()));
                    }
                }
                iterator = buildings.iterator();
                while (iterator.hasNext()) {
                    Building building = (Building) iterator.next();
                    if (building.getOwner() == i) {
                        // Owner -1 leaves the building neutral, which Tile draws with row owner +
                        // 1 = 0 of the building sheet.
                        building.setOwner(-1);
                        AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(building.getX()),
                                getScreenY(building.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - Tile.TILE_SIZE), Tile.TILE_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
                        mainWindow.queueAnimation(anim.getViewAnimation());
                    }
                }
                if (animations.size() > 0) {
                    Animation bulkAnimation = AnimationView.getBulkAnimation((AnimationView[]) animations.toArray(new AnimationView[]{}));
                    mainWindow.queueAnimation(bulkAnimation);
                }
            }
        }
        // playerCount is read before any elimination in this call. With two active players each
        // holding one HQ building, player 0 taking the other's gives count 2 == 2, which is
        // victory. Player 0 holding none is defeat.
        if (count == 0) {
            game.setOver(true);
            mainWindow.queueAnimation(new MessageAnimation(context, "Defeat", Color.GRAY, this, addhandler));
            mainWindow.disablePause();
            setRemoteMode();
            mainWindow.setGameMode(GAME_MODE_NO_GAME);
            mainWindow.gameOver();
        } else if (count == playerCount) {
            game.setOver(true);
            mainWindow.queueAnimation(new MessageAnimation(context, "Victory", Player.COLOR[0], this, addhandler));
            mainWindow.disablePause();
            setRemoteMode();
            boolean mapComplete = mainWindow.mapCompleted(game.getMapIndex());
            // A negative map index shows no victory dialog other than the lite one.
            if (Tactics.LITE_VERSION) {
                tactics.showDialog(Tactics.DIALOG_VICTORYLITE);
            }
            if (game.getMapIndex() >= 0) {
                if (mapComplete) {
                    tactics.showDialog(Tactics.DIALOG_VICTORY_CAMPAIGNALL);
                } else {
                    tactics.showDialog(Tactics.DIALOG_VICTORY);
                }
            }
            mainWindow.setGameMode(GAME_MODE_NO_GAME);
            mainWindow.gameOver();
        }
    }


    /**
     * Transparent layer added after the tiles, so it paints above them. It draws the move arrows
     * and the sprite in motion and sets the cursor's visibility on every draw; it is invalidated
     * on each scroll and each animation step.
     */
    public class MoveOverlay extends View {
        private Paint arrowPaint = new Paint();

        public MoveOverlay(Context context) {
            super(context);
            // Alpha 180 of 255 lets the terrain show through the arrows.
            arrowPaint.setAlpha(180);
        }

        public void onDraw(Canvas canvas) {
            // Do menu mode check here.

            if (mainWindow.isWatchMode() || mainWindow.isMenuMode() || mode == MODE_MOVE || mainWindow.isPaused() || combatMode ||
                    (game.getPlayer(currentPlayer) instanceof ComputerPlayer)) {
                cursor.setVisibility(View.INVISIBLE);
            } else {
                cursor.setVisibility(View.VISIBLE);
            }

            //
            //  draw movement arrows
            //
            if (mode == MODE_MOVE && !mainWindow.isMenuMode()) {
                // Arrows need at least two nodes. They run from the cursor back to the start, and
                // each frame is chosen from this step's move and the previous, nearer-the-cursor
                // step's move.
                MovePath path = moveMap.getMovePath(cursorX, cursorY);
                if (path != null) {
                    if (path.parent != null) {
                        int prevMove = -1;
                        int[] nextInfo = new int[2];
                        while (path != null) {
                            MoveMap.doCoordsForArrows(path.move, prevMove, nextInfo);
                            int x = (path.x - viewX) * Tile.TILE_SIZE;
                            int y = (path.y - viewY) * Tile.TILE_SIZE;
                            drawFrame(canvas, Icons.ARROWS, x, y, nextInfo[0], nextInfo[1], Tile.TILE_SIZE, Tile.TILE_SIZE, arrowPaint);
                            prevMove = path.move;
                            path = path.parent;
                        }
                    }
                }
            }

            //
            //  draw moving unit
            //
            if (moveCoords != null) {
                // Frame column cycles with animationIndex and the row is the owner, as on the
                // tiles.
                Icon icon = Icons.getUnit(animatingUnit.getType(), true);
                int x = animationIndex % icon.frames * Tile.TILE_SIZE;
                int y = animatingUnit.getOwner() * Tile.TILE_SIZE;
                drawFrame(canvas, icon.bitmap, moveCoords[2].x, moveCoords[2].y, x / Tile.TILE_SIZE, y / Tile.TILE_SIZE, Tile.TILE_SIZE, Tile.TILE_SIZE, null);

                // Boats get bridges, and any unit on them, repainted over the moving sprite, so
                // the sprite passes beneath the bridge.
                if (animatingUnit.getGroup() == Unit.GROUP_BOAT) {
                    // Draw any bridges over the moving unit.
                    for (int i = 0; i < 2; i++) {
                        // A boat's sprite passes under bridges: each of the two overlapped tiles
                        // that is a bridge gets its bridge art, and any unit on it, painted again
                        // over the sprite.
                        if (Terrain.TYPE[map[moveCoords[i].y][moveCoords[i].x]] == Terrain.BRIDGE) {
                            Icon terrainIcon = Icons.getTerrain(map[moveCoords[i].y][moveCoords[i].x]);
                            int tx = moveCoords[i].x - viewX;
                            int ty = moveCoords[i].y - viewY;
                            drawFrame(canvas, terrainIcon.bitmap, tiles[ty][tx].getLeft(), tiles[ty][tx].getTop(), animationIndex % terrainIcon.frames, 0, Tile.TILE_SIZE, Tile.TILE_SIZE, null);

                            if (unitMap[moveCoords[i].y][moveCoords[i].x] != null) {
                                Unit u = unitMap[moveCoords[i].y][moveCoords[i].x];
                                Icon uIcon = Icons.getUnit(u.getType(), true);
                                drawFrame(canvas, uIcon.bitmap, tiles[ty][tx].getLeft(), tiles[ty][tx].getTop(), animationIndex % uIcon.frames, u.getOwner() + (u.hasMoved() ? 4 : 0), Tile.TILE_SIZE, Tile.TILE_SIZE, null);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Tiles hold view-relative positions and add viewX/viewY at draw time, so scrolling only needs
     * a redraw, never a relayout. TILE_SIZE must match the literal 40 that other classes use for
     * screen maths.
     */
    public class Tile extends View {
        public int x;
        public int y;
        float[] digitWidths = new float[2];
        Paint sizePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint damage = new Paint(Paint.ANTI_ALIAS_FLAG);
        private static final int TILE_SIZE = 40;

        protected Tile(Context context, int x, int y) {
            super(context);
            setTile(x, y);
        }

        public void setTile(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Paints layers in order: base terrain, shore, bridge art, building, unit, tree overlay,
         * the lower neighbour's top strip, size digit, storage mark, mode shading, damage bar and
         * combat cursors; later layers cover earlier ones.
         */
        public void onDraw(Canvas canvas) {
            int x1 = x + viewX;
            int y1 = y + viewY;
            if (Terrain.TYPE[map[y1][x1]] == Terrain.ROAD) {
                paintRoad(canvas, x1, y1);
            } else if (Terrain.TYPE[map[y1][x1]] == Terrain.BRIDGE) {
                // Draw water here.
                Icon terrainIcon = Icons.getTerrain(Terrain.TILE_WATER);
                // A bridge gets the animated water tile underneath, and its own bridge art
                // is laid over it after the shore.
                canvas.drawBitmap(terrainIcon.bitmap, animationIndex % terrainIcon.frames * -TILE_SIZE, 0, null);
            } else {
                Icon terrainIcon = Icons.getTerrain(map[y1][x1]);
                drawFrame(canvas, terrainIcon.bitmap, 0, 0, animationIndex % terrainIcon.frames, 0, Tile.TILE_SIZE, Tile.TILE_SIZE, null);
            }
            if (Terrain.TYPE[map[y1][x1]] == Terrain.WATER || Terrain.TYPE[map[y1][x1]] == Terrain.BRIDGE) {
                paintShore(canvas, x1, y1);
            }
            if (Terrain.TYPE[map[y1][x1]] == Terrain.BRIDGE) {
                // Bridge.
                Icon terrainIcon = Icons.getTerrain(map[y1][x1]);
                canvas.drawBitmap(terrainIcon.bitmap, animationIndex % terrainIcon.frames * -TILE_SIZE, 0, null);
            }
            Building building = buildingMap[y1][x1];
            if (building != null) {
                Icon buildingIcon = Icons.getBuilding(building.getType());
                // Building rows are owner + 1, so row 0 draws neutral buildings with owner -1.
                drawFrame(canvas, buildingIcon.bitmap, 0, 0, animationIndex % buildingIcon.frames, building.getOwner() + 1, TILE_SIZE, TILE_SIZE, null);
            }

            Unit unit = unitMap[y1][x1];
            if (unit != null && unit != animatingUnit) {
                Icon unitIcon = Icons.getUnit(unit.getType(), true);
                // Rows 0-3 hold the four owners, and rows 4-7 are the same owners after moving.
                // The unit being animated is skipped here because MoveOverlay draws it.
                int top = unit.getOwner() + (unit.hasMoved() ? 4 : 0);
                drawFrame(canvas, unitIcon.bitmap, 0, 0, animationIndex % unitIcon.frames, top, TILE_SIZE, TILE_SIZE, null);
            }
            if (Terrain.TYPE[map[y1][x1]] == Terrain.FOREST) {
                // Tree.
                canvas.drawBitmap(Icons.TREE_OVERLAY, 0, 0, null);
            }

            // The tile below can have art that rises into this one: its terrain top and building
            // top are drawn in the bottom 10 pixels, from y 30 to 40.
            if (y1 + 1 < gameHeight) {
                Icon terrainTopIcon = Icons.getTerrainTop(map[y1 + 1][x1]);
                if (terrainTopIcon != null) {
                    canvas.drawBitmap(terrainTopIcon.bitmap, animationIndex % terrainTopIcon.frames * -TILE_SIZE, 30, null);
                }

                Building b = buildingMap[y1 + 1][x1];
                if (b != null) {
                    Icon buildingTopIcon = Icons.getBuildingTop(b.getType());
                    if (buildingTopIcon != null) {
                        drawFrame(canvas, buildingTopIcon.bitmap, 0, 30, animationIndex % buildingTopIcon.frames, b.getOwner() + 1, TILE_SIZE, 10, null);
                    }
                }
            }

            //
            //  paint unit size
            //
            if (unit != null && unit != animatingUnit)
                if (unit.getSize() < 10) {
                    // Draws the digit twice, as a black 2px stroke and then a white fill, to
                    // outline it. It is shown only for sizes under 10, so it is one digit and
                    // digitWidths[0] is its full width.
                    sizePaint.setColor(Color.BLACK);
                    sizePaint.setStyle(Paint.Style.STROKE);
                    sizePaint.setTextSize(10);
                    sizePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    sizePaint.setStrokeWidth(2.0f);
                    sizePaint.getTextWidths("" + unit.getSize(), digitWidths);
                    int digitWidth = (int) digitWidths[0];
                    canvas.drawText("" + unit.getSize(), TILE_SIZE - digitWidth - 1, TILE_SIZE - 1, sizePaint);
                    sizePaint.setStyle(Paint.Style.FILL);
                    sizePaint.setColor(Color.WHITE);
                    canvas.drawText("" + unit.getSize(), TILE_SIZE - digitWidth - 1, TILE_SIZE - 1, sizePaint);
                }

            // Paint storage indicator.
            if (unit != null && unit != animatingUnit) {
                if (unit.isStorage()) {
                    // The storage mark blinks on odd frames, and its row is the number of stored
                    // units minus 1, so an empty carrier shows nothing.
                    if (animationIndex % 2 == 1) {
                        int index = unit.getStoredUnits().size() - 1;
                        if (index >= 0) {
                            drawFrame(canvas, Icons.STORAGE, 0, 0, 0, index, Tile.TILE_SIZE, Tile.TILE_SIZE, null);
                        }
                    }
                }
            }

            // Shading dims every tile that cannot be picked: unreachable in move mode, not a
            // target in target mode, not valid in unload or range mode, and every tile during
            // combat.
            if (mode == MODE_MOVE) {
                MovePath path = moveMap.getMovePath(x1, y1);
                if (path == null) {
                    canvas.drawBitmap(Icons.SHADED, 0, 0, null);
                }
            }
            else if (mode == MODE_TARGET) {
                if (selectedUnit != unit && targetMap[y1][x1] == null) {
                    canvas.drawBitmap(Icons.SHADED, 0, 0, null);
                }
            } else if (mode == MODE_UNLOAD || mode == MODE_RANGE) {
                if (selectedUnit != unit && !validTileMap[y1][x1]) {
                    canvas.drawBitmap(Icons.SHADED, 0, 0, null);
                }
            } else if (mainWindow.isCombatMode()) {
                canvas.drawBitmap(Icons.SHADED, 0, 0, null);
            }

            //
            //  paint the cursor damage
            //
            if (!mainWindow.isWatchMode() && !mainWindow.isMenuMode() && mode != MODE_MOVE) {
                // On the target tile the damage bar blinks, drawn on even frames only.
                if (x1 == cursorX && y1 == cursorY && mode == MODE_TARGET && animationIndex % 2 == 0) {
                    paintDamage(canvas, unit);
                }
            }

            //
            //  paint combat detail
            //
            if (attackCoord != null && x1 == attackCoord.x && y1 == attackCoord.y) {
                drawFrame(canvas, Icons.CURSOR_ATTACKER.bitmap, 0, 0, targetStep % Icons.CURSOR_ATTACKER.frames, 0, Tile.TILE_SIZE, Tile.TILE_SIZE, null);
            }
            if (targetCoord != null && x1 == targetCoord.x && y1 == targetCoord.y) {
                drawFrame(canvas, Icons.CURSOR_TARGET.bitmap, 0, 0, targetStep % Icons.CURSOR_TARGET.frames, 0, Tile.TILE_SIZE, Tile.TILE_SIZE, null);
            }
        }

        /**
         * Bar 6 pixels tall from y 17, drawn as a black frame, a white inside and a coloured fill
         * up to 38 pixels. Repair fills size/10 of it, so size 6 gives 22 pixels of green; an
         * attack fills damage/health, capped, so 30 damage on 60 health gives 19 pixels of red.
         */
        private void paintDamage(Canvas canvas, Unit unit) {
            int maxWidth = Tile.TILE_SIZE - 2;
            int top = Tile.TILE_SIZE - 23;
            int damageWidth;
            if (repairTarget) {
                damageWidth = (currentRepairHealth * maxWidth / 10);
            } else {
                damageWidth = (currentCombat.getAttackerDamage() * maxWidth / unit.getHealth());
                if (damageWidth > maxWidth) damageWidth = maxWidth;
            }
            damage.setColor(0xff000000);
            canvas.drawRect(0, top, Tile.TILE_SIZE, top + DAMAGE_HEIGHT, damage);
            damage.setColor(Color.WHITE);
            canvas.drawRect(1, top + 1, Tile.TILE_SIZE - 1, top + DAMAGE_HEIGHT - 1, damage);
            if (repairTarget) {
                damage.setColor(0xff00ff00);
            } else {
                damage.setColor(0xffff0000);
            }
            canvas.drawRect(1, top + 1, damageWidth + 1, top + DAMAGE_HEIGHT - 1, damage);
        }

        /**
         * Builds a 4-bit connection mask from the neighbours that are road or bridge: N=1, E=2,
         * S=4, W=8. For example, road to the north and south gives 1+4=5, which draws column 5 of
         * Icons.ROAD. Edges past the map border add nothing, so the sheet needs all 16 columns.
         */
        private void paintRoad(Canvas canvas, int x, int y) {
            int index = 0;

            //
            // N
            //
            if (y > 0) {
                if (Terrain.TYPE[map[y - 1][x]] == Terrain.ROAD || Terrain.TYPE[map[y - 1][x]] == Terrain.BRIDGE) {
                    index += 1;
                }
            }
            //
            // E
            //
            if (x < gameWidth - 1) {
                if (Terrain.TYPE[map[y][x + 1]] == Terrain.ROAD || Terrain.TYPE[map[y][x + 1]] == Terrain.BRIDGE) {
                    index += 2;
                }
            }
            //
            // S
            //
            if (y < gameHeight - 1) {
                if (Terrain.TYPE[map[y + 1][x]] == Terrain.ROAD || Terrain.TYPE[map[y + 1][x]] == Terrain.BRIDGE) {
                    index += 4;
                }
            }

            //
            // W
            //
            if (x > 0) {
                if (Terrain.TYPE[map[y][x - 1]] == Terrain.ROAD || Terrain.TYPE[map[y][x - 1]] == Terrain.BRIDGE) {
                    index += 8;
                }
            }

            drawFrame(canvas, Icons.ROAD, 0, 0, index, 0, TILE_SIZE, TILE_SIZE, null);
        }


        /**
         * Draws water edges one quarter-tile corner at a time, checking the diagonal neighbour
         * NEIGHBORS[i] plus the two side tiles that share that corner. Water and bridges count as
         * water and everything else as land. The column is 1 when only the horizontal side is
         * land, 2 when only the vertical side is land, 3 when both are, and 0 when only the
         * diagonal is. The row is the corner index i. When every tile checked is water, nothing is
         * drawn.
         */
        private void paintShore(Canvas canvas, int x, int y) {
            for (int i = 0; i < 4; i++) {
                int idx = -1;

                int x2 = x + NEIGHBORS[i][0];
                int y2 = y + NEIGHBORS[i][1];

                // When the diagonal is off the board sideways, only the vertical side tile is
                // checked; when it is off vertically, only the horizontal one; off both ways, the
                // corner is skipped.
                if (x2 < 0 || x2 >= gameWidth) {
                    if (y2 < 0 || y2 >= gameHeight) {
                        continue;
                    }

                    if (Terrain.TYPE[map[y2][x]] != Terrain.WATER && Terrain.TYPE[map[y2][x]] != Terrain.BRIDGE) {
                        idx = 2;
                    }
                } else if (y2 < 0 || y2 >= gameHeight) {
                    if (Terrain.TYPE[map[y][x2]] != Terrain.WATER && Terrain.TYPE[map[y][x2]] != Terrain.BRIDGE) {
                        idx = 1;
                    }
                } else if (Terrain.TYPE[map[y][x2]] != Terrain.WATER && Terrain.TYPE[map[y][x2]] != Terrain.BRIDGE) {
                    if (Terrain.TYPE[map[y2][x]] != Terrain.WATER && Terrain.TYPE[map[y2][x]] != Terrain.BRIDGE) {
                        idx = 3;
                    } else {
                        idx = 1;
                    }
                } else {
                    if (Terrain.TYPE[map[y2][x]] != Terrain.WATER && Terrain.TYPE[map[y2][x]] != Terrain.BRIDGE) {
                        idx = 2;
                    } else if (Terrain.TYPE[map[y2][x2]] != Terrain.WATER && Terrain.TYPE[map[y2][x2]] != Terrain.BRIDGE) {
                        idx = 0;
                    }
                }

                if (idx != -1) {
                    // Two shore sheets alternate: frames 3 and 4 of every 5 use the second.
                    drawFrame(canvas, animationIndex % 5 >= 3 ? Icons.SHORE_2 : Icons.SHORE_1, CORNER_OFFSET[i][0], CORNER_OFFSET[i][1], idx, i, TILE_SIZE / 2, TILE_SIZE / 2, null);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //   H E A D E R
    // -------------------------------------------------------------------------

    public class Header extends View {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF();
        Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected Header(Context context) {
            super(context);
        }

        /**
         * Draws a white rounded box, then a second box over it filled with a radial gradient from
         * the player's colour to its dark shade, centred 20 pixels in from the left at the top
         * with a radius of half the box width, then the text.
         */
        public void onDraw(Canvas canvas) {
            if (headerText != null) {
                mpaint.setColor(Color.WHITE);
                if (drawHeaderLeft) {
                    rect.set(-HEADER_PADDING, -HEADER_PADDING, headerWidth, headerHeight);
                    canvas.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                } else {
                    rect.set(0, 0, headerWidth, headerHeight);
                    canvas.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                }

                float cx = rect.left + 20;
                float cy = rect.top;
                float radius = (rect.right - rect.left) / 2.0f;
                RadialGradient rg = new RadialGradient(cx, cy, radius, Player.COLOR[currentPlayer], Player.COLOR_DARK[currentPlayer], Shader.TileMode.CLAMP);
                LinearGradient lg = new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, Player.COLOR_DARK[currentPlayer], Player.COLOR[currentPlayer], Shader.TileMode.CLAMP);
                mpaint.setShader(rg);

                if (drawHeaderLeft) {
                    rect.set(-2, -2, headerWidth - HEADER_PADDING, headerHeight - HEADER_PADDING);
                    canvas.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                } else {
                    rect.set(2, -3, headerWidth + 6 + 3, headerHeight - HEADER_PADDING);
                    canvas.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                }
                // The shader is cleared so the next draw starts with the plain white fill.
                mpaint.setShader(null);
                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(1, 1, 1, Color.GRAY);
                textPaint.setTypeface(Typeface.SANS_SERIF);
                textPaint.setTextSize(18.0f);
                String s = headerText;
                if (drawHeaderLeft) {
                }
                // Text sits inside the padding, at the baseline found from the 20-point metrics in
                // the constructor, though it is drawn at 18 points.
                canvas.drawText(s, 2 + HEADER_PADDING, headerBaseline + HEADER_PADDING, textPaint);
            }
        }
    }


}
