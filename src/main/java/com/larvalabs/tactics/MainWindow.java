/*
 * Hosts the game view, an overlay and three unit build menus, and routes key and touch input
 * according to a set of mode flags: title screen, watch, combat, menu, info and paused. Input is
 * swallowed while animations or combat play; in menu mode it drives the visible menu; in info mode
 * it closes the detail panel; otherwise it moves the game view's cursor or selects. Animations
 * wait in a FIFO queue guarded by this object's monitor. stepWatchAnimation advances the head of
 * the queue, dequeues finished animations and wakes waitForAnimations, and leaves watch mode once
 * the queue is empty. Combat is shown by adding a bordered CombatView to the game view, either
 * directly or through handler messages. setGameView must run before input or animations arrive,
 * since most handlers use gameView unchecked.
 */
package com.larvalabs.tactics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.ui.Animation;
import com.larvalabs.tactics.ui.BorderContainer;
import com.larvalabs.tactics.ui.CombatView;
import com.larvalabs.tactics.ui.FadeAnimation;
import com.larvalabs.tactics.ui.GameMenu;
import com.larvalabs.tactics.ui.GameMenuItem;
import com.larvalabs.tactics.ui.GameView;
import com.larvalabs.tactics.ui.Icons;
import com.larvalabs.tactics.ui.MenuListener;
import com.larvalabs.tactics.ui.MoveAnimation;
import com.larvalabs.tactics.ui.TargetAnimation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers as the MenuListener of every menu it builds, so selections and cancels come back here;
 * as a gesture listener it acts only on long presses.
 */
public class MainWindow extends ViewGroup implements MenuListener, KeyEvent.Callback, GestureDetector.OnGestureListener {
	// Major game Elements
	/**
	 * No game has been created or opened yet.
	 */
	public static final int GAME_MODE_NO_GAME = 0;
    /**
     * Initial value of gameMode and the state setGameView restores; key and touch input is
     * processed only in this mode.
     */
    public static final int GAME_MODE_ACTIVE_GAME = 1;
	/**
	 * While paused, key handlers return false so the events pass on, and the overlay draws a faded
	 * screen with a resume prompt.
	 */
	public static final int GAME_MODE_PAUSED_GAME = 2;
	// Views
	OverlayView mainView;
	/**
	 * Null until setGameView runs; key, touch and animation handlers use it without a null check.
	 */
	private GameView gameView;

	// Present State
	private int startMoveX = -1;
	/**
	 * Tile (pixel / 40) where the current drag started or last moved to; -1 means no drag is
	 * recorded, and both are reset to -1 only after a completed scroll.
	 */
	private int startMoveY = -1;

	/**
	 * Sum of tiles the map actually scrolled during a drag, which can be less than requested at
	 * the map edges; handed to moveCursorByAmountNoScroll on release and then zeroed.
	 */
	private int amountMoveX = 0;
	private int amountMoveY = 0;

	/**
	 * Set once a drag crosses a tile boundary; on release it decides whether the gesture was a
	 * scroll or a tap.
	 */
	private boolean didScrollMapByTouch = false;
	/**
	 * Set when a long press opened the detail panel, so the release that ends the same press does
	 * not close the panel again.
	 */
	private boolean longPressThisEvent = false;

	/**
	 * Starts true and follows titleScreenMode; while true, keys and touches are consumed without
	 * effect.
	 */
	private boolean watchMode = true;
	private boolean remoteMode = false;
	/**
	 * True while currentMenu is visible; direction keys and the select button then go to that
	 * menu.
	 */
	private boolean menuMode = false;
	/**
	 * Set by setupCombat and cleared by endCombat or by the handler's teardown message; selects
	 * which view stepAnimation drives.
	 */
	private boolean combatMode = false;
	/**
	 * True while the detail panel is open; the next direction key, select, I, Back or release
	 * closes it.
	 */
	private boolean infoMode = false;

	private int gameMode = GAME_MODE_ACTIVE_GAME;
	private boolean titleScreenMode = true;

	// Animation queue
	private LinkedList animations;

	// Menu
	private GameMenu factoryMenu;
	/**
	 * The three build menus are filled once in the constructor from the Unit tables and only
	 * change which items are enabled.
	 */
	private GameMenu boatMenu;
	private GameMenu spaceshipMenu;
	/**
	 * Starts as an empty menu, so hideMenu and stepCursorAnimation have a non-null target before
	 * any build menu has been shown.
	 */
	private GameMenu currentMenu;

	private CombatView combatView = null;
	private View combatViewParent = null;
	private Tactics tactics;	
	Context context;
	private GestureDetector gestureDetector;


	/**
	 * Menus are created before any layout pass, so the height handed to them is whatever getHeight
	 * returns at construction time. A failure while building them is logged and construction
	 * continues; the overlay and gesture detector are created afterwards, outside the try.
	 */
	public MainWindow(Context context, Tactics tactics) {
		super(context);
		Util.debug("In MainWindow Constructor");
		try {
			this.tactics = tactics;
			this.context = context;
			this.animations = new LinkedList();
			try
            {
				this.currentMenu = new GameMenu(context, this.getHeight(), this, this);
			} catch (Exception e) {
				Util.debug("Exception in creategamemenu  " + e.toString());
			}

			// Create and initialize menus
			ArrayList factoryList = new ArrayList();
			ArrayList boatList = new ArrayList();
			ArrayList spaceshipList = new ArrayList();
			// Each unit index i becomes one item with id i, so menuItemSelected and showBuildMenu
			// can index Unit.COST by item.id. Boats and spaceships get their own menus, and every
			// other group goes to the factory menu.
			for (int i = 0; i < Unit.NAMES.length; i++) {
				GameMenuItem item = new GameMenuItem(Unit.NAMES[i], "" + Unit.COST[i], Icons.getUnit(i, true).bitmap, i, false);
				if (Unit.GROUP[i] == Unit.GROUP_BOAT) {
					boatList.add(item);
				}
				else if (Unit.GROUP[i] == Unit.GROUP_SPACESHIP) {
					spaceshipList.add(item);
				}
				else {
					factoryList.add(item);
				}
			}
			factoryMenu = new GameMenu(context, this.getHeight(), this, this);
			factoryMenu.setItems(factoryList);
			boatMenu = new GameMenu(context, this.getHeight(), this, this);
			boatMenu.setItems(boatList);
			spaceshipMenu = new GameMenu(context, this.getHeight(), this, this);
			spaceshipMenu.setItems(spaceshipList);


		} catch (Exception e) {
			Util.debug("Exception in MainWindow->" + e.toString());
		}
		Util.debug("Exiting MainWindow Constructor");
		// Focusable so that key events reach onKeyDown and onKeyUp.
		super.setFocusable(true);
		this.mainView = new OverlayView(context);
		this.mainView.layout(0, 0, this.getWidth(), this.getHeight());
		this.mainView.invalidate();
		// Only onLongPress does anything; the other gesture callbacks return false so that
		// onTouchEvent handles the raw events.
		this.gestureDetector = new GestureDetector(this);
	}

	/**
	 * Children are positioned by explicit layout calls in setGameView and setupCombat, so nothing
	 * is arranged here.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Util.debug("in viewgroup layout");
		Util.debug("exit viewgroup layout");
	}

	protected void onDeactivate() {
	}

	/**
	 * Delegates to Tactics unconditionally; enablePause and disablePause keep no state.
	 */
	public void pauseIfEnabled()
	{
		tactics.pause();
	}

	public void disablePause() {
	} // disable pause

	public void enablePause() {
	} // enable pause

	public boolean isPaused() {
		return gameMode == GAME_MODE_PAUSED_GAME;
	}

	public int getGameMode() {
		return gameMode;
	}

	/**
	 * Invalidating the overlay makes the paused screen appear or disappear at once.
	 */
	public void setGameMode(int gameMode) {
		Util.debug("in setGameMode gamemode" + gameMode);		
		this.gameMode = gameMode;		
		mainView.invalidate();
	}

	public boolean isWatchMode() {
		return watchMode;
	}

	public void setWatchMode(boolean watchMode) {
		this.watchMode = watchMode;
		if (gameView != null) {			
		}
	}

	public boolean isTitleScreenMode() {
		return titleScreenMode;
	}

	/**
	 * Entering the title screen also enters watch mode, which blocks input; leaving it re-enables
	 * input.
	 */
	public void setTitleScreenMode(boolean titleScreenMode) {
		this.titleScreenMode = titleScreenMode;
		watchMode = titleScreenMode;		
	}

	public boolean isRemoteMode() {
		return remoteMode;
	}

	public void setRemoteMode(boolean remoteMode) {
		this.remoteMode = remoteMode;
	}

	public boolean isCombatMode() {
		return combatMode;
	}

	public boolean isMenuMode() {
		return menuMode;
	}

	public void showTurnIcon(Game game) {
	}

	/**
	 * Swaps out any previous game view and adds the children in the order game view, overlay, then
	 * the three menus, so the overlay draws above the map and the menus above both. It then resets
	 * the per-game flags to an active, unpaused game; titleScreenMode and watchMode are left as
	 * they were.
	 */
	public void setGameView(GameView gameView) {
        Util.debug("In setGameView()");
        if (this.gameView != null)
        {
            // These children were added only by an earlier call, which is the only case in which
            // gameView is non-null here.
            removeView(this.gameView);
            removeView(factoryMenu);
            removeView(boatMenu);
            removeView(spaceshipMenu);
            removeView(mainView);
        }
        this.gameView = gameView;
        addView(gameView);
        gameView.layout(0, 0, getWidth(), getHeight());
        gameView.updateHeader();
        gameView.updateInfoPanel();
        gameView.setVisibility(View.VISIBLE);
        addView(mainView);
        mainView.layout(0, 0, getWidth(), getHeight());
        mainView.setVisibility(View.VISIBLE);
        addView(factoryMenu);
        addView(boatMenu);
        addView(spaceshipMenu);
        this.remoteMode = false;
        this.menuMode = false;
        this.combatMode = false;
        infoMode = false;
        gameMode = GAME_MODE_ACTIVE_GAME;
        mainView.invalidate();        
        Util.debug("In setGameView()");
	}
 
	public void processActionList(Game game, GameActionList actionList, boolean computerPlayer) {		
		tactics.processActionList(game, actionList, computerPlayer);
	}

	/**
	 * item.id is the unit index assigned in the constructor; the purchase is recorded first and
	 * then processed.
	 */
	public void menuItemSelected(GameMenu gameMenu, GameMenuItem item) {
		Util.debug("Menu item pressed: " + item);
		gameView.buyUnit(item.id);
		gameView.processBuyUnit(item.id);
	}

	public void menuCancelled(GameMenu gameMenu) {
		Util.debug("Menu cancelled.");
	}

	/**
	 * Hides the menu already on screen first, so at most one menu is visible.
	 */
	public void showMenu(GameMenu menu) {
		if (this.menuMode) {
			this.currentMenu.setVisibility(View.INVISIBLE);
		}
		Util.debug("in showmenu " + menu.toString());

		this.currentMenu = menu;

		menuMode = true;
		menu.setVisibility(View.VISIBLE);
	}

	public void hideMenu(GameMenu gameMenu) {
		currentMenu.setVisibility(View.INVISIBLE);
		this.menuMode = false;
	}

	/**
	 * Enables an item only when its cost fits the funds: with 300 funds, a unit costing 300 is
	 * enabled and one costing 301 is not. The icon offset moves 40 per color index, so color 2
	 * gives 80.
	 */
	public void showBuildMenu(GameMenu menu, int playerFunds, int playerColor) {
		List items = menu.getItems();
		for (int i = 0; i < items.size(); i++) {
			GameMenuItem item = (GameMenuItem) items.get(i);
			item.enabled = Unit.COST[item.id] <= playerFunds;
		}
		menu.centerMenu(this);
		menu.setIconYOffset(playerColor * 40);
		showMenu(menu);
	}

	public void showFactoryMenu(int playerFunds, int playerColor) {
		showBuildMenu(factoryMenu, playerFunds, playerColor);
	}

	public void showBoatMenu(int playerFunds, int playerColor) {
		showBuildMenu(boatMenu, playerFunds, playerColor);
	}

	public void showSpaceshipMenu(int playerFunds, int playerColor) {
		showBuildMenu(spaceshipMenu, playerFunds, playerColor);
	}

	/**
	 * Pauses only while an animation is being watched or a combat is running.
	 */
	public void pauseIfNecessary() {
		if (watchMode || combatMode) {
			setGameMode(GAME_MODE_PAUSED_GAME);
		}
	}

	/* event callbacks for gesture detector */
	public boolean onDown(MotionEvent arg0) {
		// Returning false lets onTouchEvent handle the down event itself and record startMoveX and
		// startMoveY.
		return false;
	}

	/**
	 * Adds the view offset to the recorded screen tile to get a map position, moves the cursor
	 * there, and enters info mode only if the panel actually opened.
	 */
	public void onLongPress(MotionEvent e) {
		Util.debug("GestureDetector: Long Press");
		Util.debug("SMX: " + startMoveX + ", SMY: " + startMoveY); 

		gameView.moveCursorTo(startMoveX + gameView.getViewX(), startMoveY  + gameView.getViewY());
		if(gameView.showDetailPanel()) {
			longPressThisEvent =true;
			infoMode = true;
		}
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Covers the view with square tiles of the bitmap's width; the +1 covers the partial edge. A
	 * 480 px height with 32 px tiles gives 480/32 + 1 = 16 rows, or 512 px.
	 */
	private void tileWithBitmap(Canvas pen, Bitmap fadeMap) {
		int width = fadeMap.getWidth();
		for (int y = 0; y < this.getHeight() / width + 1; y++)
        {
			for (int x = 0; x < this.getWidth() / width + 1; x++) {
				pen.drawBitmap(fadeMap, x * width, y * width, null);
			}
		}
	}

	public synchronized void clearAnimationQueue() {
		animations.clear();
	}

	/**
	 * Queuing always enters watch mode; the Tactics watch animation is started only when the game
	 * is not paused.
	 */
	public synchronized void queueAnimation(Animation animation) {
		Util.debug("In queueAnimation size=" + this.animations.size()); 
		animations.addLast(animation);

		setWatchMode(true);
		if (gameMode != GAME_MODE_PAUSED_GAME) {
			tactics.startWatchAnimation();
		}
		Util.debug("Exit queueAnimation ");
	}

	/**
	 * Blocks until the queue is empty, woken by the notify in dequeueAnimation and rechecking each
	 * time; an interrupt returns early, possibly with animations still queued.
	 */
	public synchronized void waitForAnimations() {		
		while (!animations.isEmpty()) {
			try {
				wait();
			}
			catch (InterruptedException ignore) {
				return;
			}
		}
	}

	public Animation getCurrentAnimation() {		
		return animations.isEmpty() ? null : (Animation) animations.getFirst();
	}

	public boolean hasAnimations() {
		return !animations.isEmpty();
	}

	/**
	 * Removes the head under the lock but runs its end hook outside the lock, then wakes a waiter.
	 * When the queue becomes empty, watch mode ends and Tactics stops the watch animation.
	 */
	public void dequeueAnimation()
	{
		Animation ended;
		synchronized (this) {
			ended = (Animation) this.animations.pollFirst();
		}
		if (ended != null)
        {
			this.watchAnimationEnded(ended);
            synchronized(this) {
                notify();
            }
        }

		synchronized (this)
        {
			if (this.animations.isEmpty())
            {
				this.setWatchMode(false);
				this.tactics.stopWatchAnimation();				
			}
		}
	}

	/**
	 * Checks run in order. Menu and volume keys pass through, and key 7 resumes and unpauses. A
	 * computer turn, watch mode or combat then consumes the key, while paused and title-screen
	 * states let it pass. In menu mode the move helpers step the menu itself, so the distance of
	 * 10 is not used there.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		Util.debug("*****************inOnKeyDown***********"); 
		if (keyCode == KeyEvent.KEYCODE_MENU || 
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return false;
		if (keyCode == KeyEvent.KEYCODE_7){
			tactics.resume();
			tactics.unpause();
		}
			if (gameView.isComputerTurn())
				return true;
			try
		{
				Util.debug("watchmode="+watchMode+", combatMode="+combatMode);
				if (watchMode || combatMode) {					
					return true;
				}
				Util.debug("gameMode="+gameMode);
				if(gameMode == GAME_MODE_PAUSED_GAME) {
					return false;
				}
				Util.debug("titleScreenMode="+titleScreenMode);
				if(titleScreenMode) {
					return false;
				}
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_DPAD_CENTER:
						if (!watchMode && gameMode != GAME_MODE_PAUSED_GAME) {
							this.buttonPressed();
							return true;
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_UP:
						if (menuMode) {
							this.moveUp(10);
						}
						else {
							this.moveUp(1);
						}						
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if (menuMode) {
							this.moveDown(10);
						}
						else {
							this.moveDown(1);
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (menuMode) {
							this.moveLeft(10);
						}
						else {
							this.moveLeft(1);
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (menuMode) {
							this.moveRight(10);
						}
						else {
							this.moveRight(1);
						}
						return true;								
				}
			}
			catch (Exception e)
			{
				Util.debug("Error handling keycode:", e);
			}
			// Unhandled keys and caught exceptions are consumed.
			return true;		
	}



	/**
	 * Priority is menu, then info panel, then cursor; any direction closes an open info panel
	 * instead of moving.
	 */
	private void moveRight(int distance) {
		if (menuMode)
        {
			currentMenu.moveRight();
		}
		else if (infoMode) {
			endInfoMode();
		}
		else {
			gameView.moveCursorBy(distance, 0);			
		}
	}

	public void gameOver() {		
		tactics.eraseSave();
	}

	public void beginHumanTurn(Game game) {		
	}

	private void moveLeft(int distance) {
		if (menuMode)
        {
			currentMenu.moveLeft();
		}
		else if (infoMode) {
			endInfoMode();
		}
		else {
			gameView.moveCursorBy(-distance, 0);			
		}
	}

	private void moveDown(int distance) {
		if (menuMode) {
			currentMenu.moveDown();
		}
		else if (infoMode) {
			endInfoMode();
		}
		else {
			gameView.moveCursorBy(0, distance);			
		}
	}

	private void moveUp(int distance) {
		if (menuMode) {
			currentMenu.moveUp();
		}
		else if (infoMode) {
			endInfoMode();
		}
		else {
			gameView.moveCursorBy(0, -distance);			
		}
	}

	public void setInfoMode() {
		infoMode = true;
	}

	/**
	 * Converts the pixel position to 40 px tiles and scrolls opposite to the finger. Starting at
	 * tile 3 and moving to x=175 gives tile 4, so movex is -1. The start is then reset to the
	 * current tile, so each call scrolls only by the change since the last one.
	 */
	public void handleMove(float x, float y)
	{
        int newY = (int) (y / 40);
        int newX = (int) (x / 40);
		if(startMoveX == -1){
		}
        int movex = -(newX - startMoveX);
        int movey = -(newY - startMoveY);
        if (movex != 0 || movey != 0)
        {
            didScrollMapByTouch = true;
        }
        Util.debug("Trying to move by " + movex + ", " + movey);
        Point movedAmt = gameView.scrollByAmount(movex, movey);
        Util.debug("--Actually moved " + movedAmt.x + ", " + movedAmt.y);
			if(movedAmt.x == 0 && movedAmt.y == 0)
		{
		}
        this.amountMoveX += movedAmt.x;
        this.amountMoveY += movedAmt.y;
        this.startMoveX = newX;
        this.startMoveY = newY;
	}



	/**
	 * A tap cancels an open menu. A tap on the cursor's tile acts as the select button, and a tap
	 * on any other tile moves the cursor by the tile difference.
	 */
	public void handleTouchEvent(float x, float y)
	{
        int newX = (int) (x / 40);
        int newY = (int) (y / 40);
		if (menuMode) {
			hideMenu(currentMenu);
			currentMenu.menuCancelled();
		}
		else if (watchMode || combatMode) {
			// Do nothing when in these modes.
		}
					// If touch is really on the cursor
				else if (newX == gameView.getCurX() && newY == gameView.getCurY())
				{
					if (!watchMode && !(gameMode == GAME_MODE_PAUSED_GAME) && !infoMode) {
						buttonPressed();
					}                                
				}
				else
				{
					this.gameView.moveCursorBy(newX-gameView.getCurX(), newY-gameView.getCurY());
					this.newX=newX;
					this.newY=newY;
				}

	}

	/**
	 * Runs only outside watch and combat mode, and only when the gesture detector did not consume
	 * the event. Down records the start tile, and move scrolls the map unless a menu or the info
	 * panel is open. On release, a completed scroll moves the cursor by the scrolled amount
	 * without scrolling again and clears the drag state; no movement is treated as a tap. In info
	 * mode, the release after a long press only clears the flag, and a later release closes the
	 * panel.
	 */
	public synchronized boolean onTouchEvent(MotionEvent event)
	{
		if (!watchMode && !combatMode)
			if(gestureDetector.onTouchEvent(event) )
				return true;
			else { //ignore the touch if gesture was just detected
				float x = event.getX();
				float y = event.getY();
				int newX;
				int newY;
				if (gameView.isComputerTurn())
					return true;
				switch( event.getAction() ) {
					case MotionEvent.ACTION_DOWN: {                        
						newX = (int) (x / 40);
						newY = (int) (y / 40);
						Util.debug("  This is the start of the move: " + newX + ", " + newY);
						startMoveX = newX;
						startMoveY = newY;
						break;
					}
					case MotionEvent.ACTION_MOVE: {                            
						if (!menuMode && !infoMode)
						{
							handleMove(x,y);
							invalidate();	
						}
						break;
					}
					case MotionEvent.ACTION_UP: {                                
						if (!infoMode) {
							if (didScrollMapByTouch)
							{
								Util.debug("Completed touch scrolling: " + amountMoveX + ", " + amountMoveY);
								didScrollMapByTouch = false;
								gameView.moveCursorByAmountNoScroll(amountMoveX, amountMoveY);
								startMoveX = -1;
								startMoveY = -1;
								amountMoveX = 0;
								amountMoveY = 0;
							}
							else
							{
								Util.debug("No movement, so process touch.");
								handleTouchEvent(x,y);
							}
						}
						else if (infoMode && longPressThisEvent) {
							longPressThisEvent =false;
						}
						else {
							endInfoMode();
						}
						break;
					}
				}

			}

		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg) {		
		if (keyCode == KeyEvent.KEYCODE_MENU)		
			return false;
		
		try
		{
			if(gameView.isComputerTurn()) {
				return true;
			}
			if (watchMode) {
				return true;
			}
			Util.debug("gameMode="+gameMode);
			if(gameMode == GAME_MODE_PAUSED_GAME)
				return false;
			Util.debug("titleScreenMode="+titleScreenMode);
			if(titleScreenMode)
				return false;
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					Util.debug("menu mode"+menuMode);
					if(gameMode == GAME_MODE_PAUSED_GAME) {
						return true;
					}
					if (menuMode)
                    {
						hideMenu(this.currentMenu);
						currentMenu.menuCancelled();
					}
					else if (infoMode) {
						endInfoMode();
					}
					else if (watchMode || !gameView.cancelAction()) {
						return false;
					}
					return true;
				case KeyEvent.KEYCODE_I:
					if (watchMode || menuMode || gameMode == GAME_MODE_PAUSED_GAME) {
						return true;
					}
					if (infoMode) {
						endInfoMode();
					}
					else if(gameView.showDetailPanel()) {						
						infoMode = true;
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					return true;
			}
		}
		catch (Exception e)
		{
			Util.debug("Error handling keycode:", e);
		}
		return true;
	}

	private void endInfoMode() {
		gameView.hideDetailPanel();
		infoMode = false;
	}

	/**
	 * When the menu reports a selection, it is hidden before dispatch, so the listener, such as
	 * menuItemSelected, runs with menu mode already off.
	 */
	public void buttonPressed()
	{
		Util.debug("In Button Pressed");
		if(titleScreenMode)
			return;
		if (menuMode)
        {
			if (currentMenu.buttonPressed())
            {
				hideMenu(currentMenu);
				currentMenu.dispatchToListeners();
			}
		}
		else if (infoMode) {
			endInfoMode();        
		}
		else {
			this.gameView.select();
		}
		Util.debug("Exit Button Pressed");
	}

	public void suspend()
	{
	}

	public void resume() {

	}

	/**
	 * Called per frame; the combat view takes the frame while a combat is running, and the game
	 * view takes it otherwise.
	 */
	public void stepAnimation()
	{
		if (this.combatMode)
        {
			this.combatView.stepAnimation();
		}
		else
        {
			gameView.stepAnimation();
		}
	}

	/**
	 * Loops until some animation yields a frame or the queue runs dry, so finishing one animation
	 * does not waste a frame. Each animation's start hook runs once, guarded by its started flag.
	 * Move and target steps update the game view, and other types except pause and view redraw the
	 * overlay, which draws fades.
	 */
	public void stepWatchAnimation()
	{

		Animation currentAnimation = getCurrentAnimation();
		if (currentAnimation == null) 
			return;
		boolean gotFrame = false;
		while (!gotFrame)
        {
			if (!currentAnimation.isStarted()) {
				watchAnimationStarted(currentAnimation);
				currentAnimation.setStarted(true);
			}
			gotFrame = currentAnimation.step();
			if (!gotFrame) {
				dequeueAnimation();                
				currentAnimation = getCurrentAnimation();
				if (currentAnimation == null) {					
					setWatchMode(false);
					mainView.invalidate();
					break;
				}
			}
			else {
				// pause and view animations need no redraw
				if (currentAnimation.getType() == Animation.TYPE_UNIT_MOVE) {                    
					gameView.stepMove((MoveAnimation) currentAnimation);
				}
				else if (currentAnimation.getType() == Animation.TYPE_TARGET) {
					TargetAnimation ta = (TargetAnimation) currentAnimation;
					// The target step advances once every CURSOR_RATE frames: frames 0 to 4 give
					// step 0, frames 5 to 9 give step 1.
					gameView.stepTarget(ta.getAttacker(), ta.getTarget(), ta.getFrame() / TargetAnimation.CURSOR_RATE);
				}
				else if (currentAnimation.getType() != Animation.TYPE_PAUSE && currentAnimation.getType() != Animation.TYPE_VIEW) {                    
					mainView.invalidate();
				}
			}
		}
	}

	/**
	 * A move animation names the unit that the game view should draw in motion.
	 */
	public void watchAnimationStarted(Animation animation) {
		animation.start();
		if (animation.getType() == Animation.TYPE_UNIT_MOVE) {
			gameView.setAnimatingUnit(((MoveAnimation) animation).getAnimatingUnit());
		}
	}

	/**
	 * At the end of a target animation, the target marker is cleared unless it belongs to the
	 * user, and combat starts when the local player is involved.
	 */
	public void watchAnimationEnded(Animation animation) {
		animation.stop();
		if (animation.getType() == Animation.TYPE_UNIT_MOVE) {
			gameView.moveEnded();
		} else if (animation.getType() == Animation.TYPE_TARGET) {
			if (!((TargetAnimation) animation).isUser()) {
				gameView.stepTarget(null, null, -1);
			}
			if (gameView.isLocalPlayer()) {
				gameView.startCombat();
			}
		}
	}

	public void stepCursorAnimation() {
		if (menuMode)
        {
			currentMenu.stepAnimation();
		}
		else
        {
			gameView.stepCursorAnimation();
		}
	}

	/**
	 * Stored only; nothing in this class reads it when choosing whether to show combat.
	 */
	public boolean isShowCombat() {
		return showCombat;
	}

	public void setShowCombat(boolean showCombat) {
		this.showCombat = showCombat;
	}

	/**
	 * Builds the combat view with run set to true and starts it immediately on the calling thread.
	 */
	public void startCombat(Unit attacker, int attackingTerrain, Building attackingBuilding, Unit defender, int defendingTerrain, Building defendingBuilding, Combat combat, Game game) {
		Util.debug("In Start Combat"); 
		setupCombat(attacker, attackingTerrain, attackingBuilding, defender, defendingTerrain, defendingBuilding, combat, true, game);
		combatView.runCombat();
		mainView.invalidate();
		Util.debug("Exit Start Combat"); 
	}

	/**
	 * Centers the bordered container in the game view using its current size: a 320x480 game view
	 * and a 200x100 container give xl 60 and yl 190. The container is added to gameView, not to
	 * this group.
	 */
	private void setupCombat(Unit attacker, int attackingTerrain, Building attackingBuilding, Unit defender, int defendingTerrain, Building defendingBuilding, Combat combat,
			boolean run, Game game) {
		Util.debug("In setupCombat");		
		combatView = new CombatView(context, attacker, attackingTerrain, attackingBuilding, defender, defendingTerrain, defendingBuilding, combat, this, run, game);
		combatViewParent = new BorderContainer(context, combatView, 1, Color.GRAY);
		int xl = (gameView.getWidth()- combatViewParent.getWidth())/2;
		int yl = (gameView.getHeight()- combatViewParent.getHeight())/2;
		Util.debug("CombatView Xl="+xl+"  Yl="+yl+" Xr="+combatViewParent.getWidth()+"  Yr"+combatViewParent.getHeight());		
		gameView.addView(combatViewParent);
		combatViewParent.layout(xl, yl,xl + combatViewParent.getWidth(), yl + combatViewParent.getHeight());
		combatViewParent.setVisibility(View.VISIBLE);
		combatMode = true;
		Util.debug("Exit setupCombat");		
	}

	/**
	 * Created during construction, so messages run on the thread that built this window.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {			
			// -96 carries a CombatRequest and builds the combat view on the handler's thread
			// without running it; -84 hides and removes that view. Both end by clearing
			// handlerBusy, which runCombat waits on after each send.
			if (msg.what == -84)
            {
				combatViewParent.setVisibility(View.INVISIBLE);				
				gameView.removeView(combatViewParent);				
				combatMode = false;
				combatView = null;
				combatViewParent = null;
				mainView.invalidate();
			}
			else if (msg.what == -96)
            {
				CombatRequest request = (CombatRequest) msg.obj;
				setupCombat(request.attacker, request.attackerTerrain, request.attackerBuilding, request.defender, request.defenderTerrain,
						request.defenderBuilding, request.combat, false, request.game);
			}			
			handlerBusy = false;
		}
	};

	/**
	 * Carries runCombat's arguments to the handler in the setup message.
	 */
	public class CombatRequest {
		Combat combat;

		Unit attacker;
		int attackerTerrain;
		Building attackerBuilding;

		Unit defender;
		int defenderTerrain;
		Building defenderBuilding;
		Game game;
	}

	/**
	 * Last tapped tile, written by handleTouchEvent.
	 */
	float newX = 0, newY = 0;
	private boolean showCombat = true;

	/**
	 * Packs the combat arguments into a CombatRequest so the view can be built through the handler,
	 * then runs the combat on the calling thread, then has the handler tear the view down.
	 */
	public void runCombat(Unit attacker, int attackerTerrain, Building attackerBuilding, Unit defender, int defenderTerrain, Building defenderBuilding, Combat combat, Game game) {
		CombatRequest request = new CombatRequest();
		request.attacker = attacker;
		request.attackerBuilding = attackerBuilding;
		request.attackerTerrain = attackerTerrain;
		request.combat = combat;

		request.defender = defender;
		request.defenderTerrain = defenderTerrain;
		request.defenderBuilding = defenderBuilding;
		request.game = game;

		Message msg = new Message();
		msg.obj = request;
		msg.what = -96;
		Util.debug("In runCombat"); 
		// Set before each send, so the spin that follows waits for this message's handler run
		// rather than an earlier one.
		handlerBusy = true;
		handler.sendMessage(msg);
		while (handlerBusy);

		// Runs on the calling thread once the handler has built combatView.
		combatView.run();

		handlerBusy = true;
		handler.sendEmptyMessage(-84);
		while (handlerBusy);
	}

	/**
	 * Volatile so that the handler thread's write of false is seen by the thread spinning in
	 * runCombat.
	 */
	volatile boolean handlerBusy = true;

	/**
	 * Removes the combat view if one is attached, clears all combat state, and only then lets the
	 * game view resolve the combat.
	 */
	public void endCombat() {
		if (combatViewParent != null) {
			combatViewParent.setVisibility(View.INVISIBLE);			
			gameView.removeView(combatViewParent);
		}
		else {
			Util.debug("WARNING: combatViewParent already null?");
		}
		combatMode = false;
		combatView = null;
		combatViewParent = null;

		gameView.doCombat();
	}

	public void blowout() {
		tactics.dumpAllActions();
	}

	/**
	 * True when the new index is the last campaign map; with 10 campaign maps, index 9 returns
	 * true.
	 */
	public boolean mapCompleted(int newMapIndex) { // returns 'true' if the game is done
		tactics.mapCompleted(newMapIndex);
		return newMapIndex == Constants.MAP_REFS_CAMPAIGN.length - 1;
	}

	public void showHelp() {
		tactics.showHelp();
	}
	/**
	 * Marks the game as over and clears the view; it does nothing before a game view is set.
	 */
	public void stopCurrentGame() {
		if (gameView != null) {
			Game game = gameView.getGame();
			game.setOver(true); 
			gameView.clear();
		}
	}

	/**
	 * Full-size view added above the game view. It tiles the current fade animation's bitmap when
	 * a fade is at the head of the queue, then draws either the title splash or the paused screen,
	 * with the title taking priority. Drawing errors are logged instead of thrown.
	 */
	public class OverlayView extends View{
		Paint mpaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		float[] textsizes=new float[40];
		int len =0;

		public OverlayView(Context context) {
			super(context);
		}
		public void onDraw(Canvas pen) {
			try{
				if (getCurrentAnimation()!=null) {					
					if (getCurrentAnimation().getType()==Animation.TYPE_FADE) {						
						FadeAnimation fadeAnimation = (FadeAnimation) getCurrentAnimation();
						Bitmap fadeMap = fadeAnimation.getBitmap();
						tileWithBitmap(pen,fadeMap);
					}
				}
				if (titleScreenMode){					
					Drawable imgIcon = getResources().getDrawable(R.drawable.splashscreen);			
					imgIcon.setBounds(0, 0, imgIcon.getIntrinsicWidth(), imgIcon.getIntrinsicHeight());
					imgIcon.draw(pen);
					String strText ="Press Menu to Start";
					Util.paintTextInGreySquare(pen,strText,116,205, Constants.DIALOG_FONT);
				}
				else if (gameMode == GAME_MODE_PAUSED_GAME) {
					tileWithBitmap(pen,Constants.IMG_FADE);				
					String strText ="Paused - Press Menu to Resume";					
					Util.debug("Mainwindow height "+getHeight());
					Util.debug("GameView height "+gameView.getHeight());
					Util.paintTextInGreySquare(pen,strText,Util.Location.CENTER,gameView, Constants.DIALOG_FONT);
				}				
			}catch(Exception e){
				Util.debug("error in mainwindow ondraw:"+e.toString());
				Util.debug("error in mainwindow ondraw:",e);
			}
		}// end of ondraw()
	}// end of inner class OverlayView.
}
