/*
 * Plays a two-sided battle animation: a console image, two terrain backgrounds, up to five sprites
 * per side, and explosion animations for the units lost. The constructor picks the background
 * rows, lays out every child view at absolute coordinates, and works out in advance how many
 * explosions each side gets from its health before and after the damage stored in the combat.
 * runCombat starts a worker thread that runs run(), which steps through firing volleys, health
 * changes and animations queued on the main window. Redraws and visibility changes are posted as
 * coded messages to the handler, which runs them on the thread that built the view, while the
 * worker spins until each message leaves the queue. The shared fields firingIndex, attackerFiring
 * and defenderFiring tell each unit view which icon and frame to draw.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;

public class CombatView extends ViewGroup implements Runnable {

    /**
     * 241 is two 120-pixel backgrounds plus a one-pixel gap, matching the BACKGROUND_WIDTH+1
     * offset used for the right half in BackgroundView.onDraw.
     */
    public static final int WIDTH = 241;
    public static final int HEIGHT = 280;
    public static final int BACKGROUND_WIDTH = 120;
    public static final int DIVIDER_COLOR = android.graphics.Color.GRAY;

    /**
     * SKY_OVER_LAND and SKY_OVER_WATER are rows of the background sheet; when a side shows either
     * row, its units and explosions are raised by OFFSET_SKY pixels.
     */
    private static final int OFFSET_SKY = 40;
    private static final int SKY_OVER_LAND = 6;
    private static final int SKY_OVER_WATER = 7;
    /**
     * Milliseconds slept after each firing frame, so a volley with a 4-frame firing icon takes at
     * least 300 ms before its 150 ms tail pause.
     */
    private static final int FIRING_SPEED = 75;

    private static final int NUM_UNITS_PER_SIDE = 5;
    /**
     * Slot i pairs UNIT_*_X[i] with UNIT_Y[i]: slots 0-2 form the column next to the divider, and
     * slots 3-4 sit between them in the outer column. Slots fill in index order, and explosions
     * run from the highest occupied slot downward.
     */
    private static final int[] UNIT_LEFT_X = {60, 60, 60, 20, 20};
    private static final int[] UNIT_RIGHT_X = {131, 131, 131, 171, 171};
    private static final int[] UNIT_Y = {70, 150, 230, 110, 190};
    private static final int UNIT_SIZE = 40;
    private static final int FIRING_SIZE = 40;

    /**
     * animationIndex only ever grows and is reduced modulo the icon's frame count when drawn;
     * firingIndex is written by the worker thread in run() and read in UnitView.onDraw.
     */
    private int animationIndex = 0;
    private int firingIndex = 0;
    private boolean attackerFiring = false;
    private boolean defenderFiring = false;


    /**
     * Row numbers of the backcombat sheet, from getCombatBackground; the left row is for the
     * attacker and the right row for the defender.
     */
    private int leftBackground;
    private int rightBackground;

    BackgroundView backgroundView;

    private int leftYOffset, rightYOffset;
    private int offX, offY;
    private int numAttackers;
    private int numDefenders;
    public MainWindow mainWindow;
    private Combat combat;
    private Unit attacker;
    private Unit defender;
    private boolean notifyWhenDone;
    private Game game;
    private Bitmap combatConsole;
    private UnitView[] attackers;
    private UnitView[] defenders;
    private AnimationView[] attackerHits;
    private AnimationView[] defenderHits;
    private int numAttackersHit;

    /**
     * Handler codes: -9/-19 redraw the attackers during and after a volley, -8/-18 do the same for
     * the defenders, -7/-6 set how many defenders/attackers are visible from arg1, and -5 ends the
     * combat. Distinct codes let run() wait on exactly the message it just posted.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message m) {
            if (m.what == -9) {
                invalidateUnits(attackers);
            } else if (m.what == -19) {
                invalidateUnits(attackers);
            } else if (m.what == -8) {
                invalidateUnits(defenders);
            } else if (m.what == -18) {
                invalidateUnits(defenders);
            } else if (m.what == -7) {
                // Update health
                updateHealth(defenders, m.arg1);
            } else if (m.what == -6) {
                updateHealth(attackers, m.arg1);

            } else if (m.what == -5) {
                mainWindow.endCombat();
            }

            super.handleMessage(m);

        }

    };

    /**
     * Draws the static scene once per onDraw: the console bitmap, then both prerendered 120x280
     * terrain panels placed inside it at offX/offY.
     */
    public class BackgroundView extends View {

        /**
         * This initializer runs before the constructor body, so the body can draw straight into
         * leftBack.
         */
        Bitmap leftBack = Bitmap.createBitmap(BACKGROUND_WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Bitmap rightBack;

        public BackgroundView(Context context) {
            super(context);
            Canvas c = new Canvas(leftBack);
            drawFrame(c, R.drawable.backcombat, 0, 0, 0, leftBackground, BACKGROUND_WIDTH, HEIGHT);
            rightBack = Bitmap.createBitmap(BACKGROUND_WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas c1 = new Canvas(rightBack);
            drawFrame(c1, R.drawable.backcombat, 0, 0, 0, rightBackground, BACKGROUND_WIDTH, HEIGHT);
            // Mirroring makes the defender's terrain face the attacker's across the divider.
            rightBack = Util.flipBitmapHorizontally(rightBack);
        }

        public void onDraw(Canvas pen) {
            pen.drawBitmap(combatConsole, 0, 0, null);
            // The right panel starts one pixel past the left one, so one column of the console
            // shows between them.
            pen.drawBitmap(leftBack, offX, offY, null);
            pen.drawBitmap(rightBack, offX + BACKGROUND_WIDTH+1, offY, null);
        }

    }

    /**
     * One sprite slot; owner selects the row of the icon sheet, and the attacker flag selects
     * which shared firing flag this view follows.
     */
    private class UnitView extends View {
        public Icon unitIcon;
        public Icon firingIcon;
        private int owner;
        private boolean attacker;

        public UnitView(Context context, Icon unitIcon, Icon firingIcon, int owner, boolean attacker) {
            super(context);
            this.unitIcon = unitIcon;
            this.firingIcon = firingIcon;
            this.attacker = attacker;
            this.owner = owner;
            setMinimumHeight(UNIT_SIZE);
            setMinimumWidth(UNIT_SIZE);
        }

        public void onDraw(Canvas pen) {
            Icon icon;
            int xOffset, yOffset, index, size;
            // The firing frame is used without a modulo, so it relies on run() keeping firingIndex
            // between 0 and frames-1.
            if ((attacker && attackerFiring) || (!attacker && defenderFiring))  {
                icon = firingIcon;
                size = FIRING_SIZE;
                xOffset = 0;
                yOffset = 0;
                index = firingIndex;
            } else {
                icon = unitIcon;
                size = UNIT_SIZE;
                xOffset = 0;
                yOffset = 0;
            	// For example, animationIndex 7 with a 4-frame icon draws frame 3.
            	index = animationIndex % icon.frames;
            }
            // Offsets are zero because each UnitView is already laid out at its slot, so the
            // canvas is local to that slot.
            drawFrame(pen, icon.bitmap, xOffset, yOffset, index, owner, size, size);

        }
    }

    public void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        // Do nothing, because we do our own layout since want absolute coordinates.
    }

    /**
     * Draws one cell of a sprite sheet: the clip keeps only the destination rectangle, and the
     * sheet is shifted so that cell lands on it. For example, xframe 2 with 40-pixel frames draws
     * the sheet at x-80, showing its pixels 80 to 119.
     */
    void drawFrame(Canvas pen, Bitmap image, int x, int y, int xframe, int yframe, int framewidth, int frameheight) {
        pen.save();
        pen.clipRect(x, y, x + framewidth, y + frameheight);
        pen.drawBitmap(image, x - xframe * framewidth, y - yframe * frameheight, null);
        pen.restore();
    }

    /**
     * Same cell selection for a drawable resource, which is loaded on every call and bounded at
     * its intrinsic size; row 6 with height 280 places the sheet at y = -1680.
     */
    void drawFrame(Canvas pen, int drawableID, int x, int y, int xframe, int yframe, int framewidth, int frameheight) {
        pen.save();
        BitmapDrawable drawable = (BitmapDrawable) (getContext().getResources().getDrawable(drawableID));
        int drawx = x - xframe * framewidth;
        int drawy = y - yframe * frameheight;
        Util.debug("Drawing background at " + drawx + ", " + drawy);
        drawable.setBounds(drawx, drawy, drawx + drawable.getIntrinsicWidth(), drawy + drawable.getIntrinsicHeight());
        pen.clipRect(x, y, x + framewidth, y + frameheight);
        drawable.draw(pen);
        pen.restore();
    }


	public CombatView(Context context, Unit attacker, int attackerTerrain, Building attackerBuilding, Unit defender,int defenderTerrain, Building defenderBuilding, Combat combat, MainWindow mainWindow, boolean notifyWhenDone, Game game) {
		super(context);
		this.combat = combat;
		this.mainWindow = mainWindow;
        this.attacker = attacker;
        this.defender = defender;
        this.notifyWhenDone = notifyWhenDone;
        this.game = game;
		this.combatConsole = BitmapFactory.decodeResource(Tactics.res, R.drawable.combatconsole);
        int width = combatConsole.getWidth();
        int height = combatConsole.getHeight();
        setMinimumWidth(width);
        setMinimumHeight(height);

        // Set offsets so that screen will be centered
        offX = (width - WIDTH) / 2;
        offY = (height - HEIGHT) / 2;

        // These must be set before the background view is created, since its constructor reads
        // them as rows of the background sheet.
        leftBackground = getCombatBackground(attacker, attackerTerrain, attackerBuilding);
        rightBackground = getCombatBackground(defender, defenderTerrain, defenderBuilding);

        backgroundView = new BackgroundView(context);
        addView(backgroundView);

        Icon attackerIcon = Icons.getUnit(attacker.getType(), true);
        Icon defenderIcon = Icons.getUnit(defender.getType(), false);
        Icon attackerFiringIcon = Icons.getFiringUnit(attacker.getType(), true);
        Icon defenderFiringIcon = Icons.getFiringUnit(defender.getType(), false);

        // With a sky row, slot 0 at UNIT_Y 70 is laid out at y 30 (before offY).
        if (leftBackground == SKY_OVER_LAND || leftBackground == SKY_OVER_WATER)
        	leftYOffset = -OFFSET_SKY;
        else
        	leftYOffset = 0;

        if (rightBackground == SKY_OVER_LAND || rightBackground == SKY_OVER_WATER)
        	rightYOffset = -OFFSET_SKY;
        else
        	rightYOffset = 0;


        // Attack sizes give the number of occupied slots; the explosion loops below index the slot
        // arrays with startingX-1, so these values must not exceed NUM_UNITS_PER_SIDE.
        int startingAttackers = attacker.getAttackSize(attacker.getHealth());
        int startingDefenders = defender.getAttackSize(defender.getHealth());
        int endingDefHealth = defender.getHealth() - combat.getAttackerDamage();
        
        if (endingDefHealth < 0)
        	endingDefHealth = 0;

        int endingDefenders = defender.getAttackSize(endingDefHealth);
        int defendersKilled = startingDefenders - endingDefenders;
        // Each attacker that fires causes an explosion even when no defender is lost, capped by
        // the defenders present. For example, 4 defenders dropping to 3 with 3 attackers give
        // min(4, max(1, 3)) = 3 explosions.
        int numDefenderExplosions = Math.min(startingDefenders, Math.max(defendersKilled, startingAttackers));
            
        int endingAttHealth = attacker.getHealth() - combat.getDefenderDamage();
        
        if (endingAttHealth < 0)
        	endingAttHealth = 0;
        
        int endingAttackers = attacker.getAttackSize(endingAttHealth);
        int attackersKilled = startingAttackers - endingAttackers;
        // Attacker explosions are driven by endingDefenders, the defenders left to return fire,
        // not by the defenders at the start.
        int numAttackerExplosions = Math.min(startingAttackers, Math.max(attackersKilled, endingDefenders));
        
        
        attackers = new UnitView[NUM_UNITS_PER_SIDE];
        for (int i = 0; i < NUM_UNITS_PER_SIDE; i++) {
            attackers[i] = new UnitView(context, attackerIcon, attackerFiringIcon, attacker.getOwner(), true);
            addView(attackers[i]);
            attackers[i].layout(UNIT_LEFT_X[i] + offX, UNIT_Y[i] + leftYOffset + offY,
                    UNIT_LEFT_X[i] + UNIT_SIZE + offX, UNIT_Y[i] + leftYOffset + UNIT_SIZE + offY);
        }
        attackerHits = new AnimationView[numAttackerExplosions];
        for (int i = 0; i < numAttackerExplosions; i++) {
        	// Counts down from the last occupied slot, so the explosions cover slots
        	// startingAttackers-1, startingAttackers-2, and so on.
        	int index = startingAttackers - 1 - i;
            // The explosion is as wide as a slot but taller, so it is moved up by the extra height
            // to line up its bottom with the slot's bottom.
            attackerHits[i] = new AnimationView(context, Icons.ANIM_DISAPPEAR, this,
                    UNIT_LEFT_X[index] + offX, UNIT_Y[index] + leftYOffset - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - UNIT_SIZE) + offY, UNIT_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
        }
        // Initial visibility uses getSize, while run() later uses getSizeForHealth for the
        // remaining units.
        updateHealth(attackers, attacker.getSize());
        defenders = new UnitView[NUM_UNITS_PER_SIDE];
        for (int i = 0; i < NUM_UNITS_PER_SIDE; i++) {
            defenders[i] = new UnitView(context, defenderIcon, defenderFiringIcon, defender.getOwner(), false);
            addView(defenders[i]);
            defenders[i].layout(UNIT_RIGHT_X[i] + offX, UNIT_Y[i] + rightYOffset + offY, UNIT_RIGHT_X[i] + UNIT_SIZE + offX, UNIT_Y[i] + rightYOffset + UNIT_SIZE + offY);
        }
        defenderHits = new AnimationView[numDefenderExplosions];
        for (int i = 0; i < numDefenderExplosions; i++) {
        	int index = startingDefenders - 1 - i;
            defenderHits[i] = new AnimationView(context, Icons.ANIM_DISAPPEAR, this,
                    UNIT_RIGHT_X[index] + offX, UNIT_Y[index] + rightYOffset - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - UNIT_SIZE) + offY, UNIT_SIZE, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
        }
        updateHealth(defenders, defender.getSize());
        // This view sets its own bounds to the console size, since onLayout does nothing.
        layout(0, 0, width, height);
		backgroundView.layout(0, 0, width, height);

	}
	
    /**
     * The result is used as the row of the background sheet. Spaceships always get a sky row,
     * chosen by whether the terrain is water; boats always get the water row; a building gives row
     * 0 before terrain is considered.
     */
    public static int getCombatBackground(Unit unit, int terrainType, Building building) {
    	if (unit.getGroup() == Unit.GROUP_SPACESHIP) {
    		if (Terrain.TYPE[terrainType] == Terrain.WATER)
    			return SKY_OVER_WATER;
    		else
    			return SKY_OVER_LAND;
    	} else if (unit.getGroup() == Unit.GROUP_BOAT) {
    		return Terrain.WATER;
    	}
    	if (building != null)
    		return 0;
    	// For ground units away from buildings, the terrain's type value is used directly as the
    	// sheet row.
    	return Terrain.TYPE[terrainType];
    }

    private void updateHealth(UnitView[] units, int health) {
        // half displayed if it is odd and last.
        for (int i = 0; i < NUM_UNITS_PER_SIDE; i++) {
            // Slot i shows while (health+1)/2 > i: a value of 7 gives 4 visible slots (0-3), 10
            // gives all 5, and 0 hides every slot.
            if ((health + 1) / 2 > i) {
                units[i].setVisibility(VISIBLE);
            } else {
                units[i].setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Advances the idle frame and redraws all ten unit views; it does not change firingIndex.
     */
    public void stepAnimation() {
        animationIndex++;
        for (int i = 0; i < NUM_UNITS_PER_SIDE; i++) {
            attackers[i].invalidate();
            defenders[i].invalidate();
        }
    }

    /**
     * run() spins until the handler drains its messages, so it must run on this separate thread
     * rather than on the handler's own thread.
     */
    public void runCombat() {
        new Thread(this).start();
    }

    private void invalidateUnits(UnitView[] units) {
        for (int i = 0; i < units.length; i++) {
            units[i].invalidate();
        }
    }

    /**
     * Returning true marks every key and touch event as handled while this view has it, so input
     * does not act on the game during combat.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Util.debug("Eating key down event in combatview");
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Util.debug("Eating key up event in combatview");
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        Util.debug("Eating touch event in combatview");
        return true;
    }

    /**
     * Sequence: pause, two attacker volleys, hide lost defenders, defender explosions, pause, an
     * optional two-volley counterattack with its own health update and explosions, then the end
     * message.
     */
    public void run() {
        Util.debug("In run of combatview");
        try {
            // Each waitForAnimations is followed by an isOver check; returning there skips the -5
            // end message.
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
            if (game.isOver()) return;
            Util.debug("showing attackers shoot");
            mainWindow.setWatchMode(true);
            // All five attacker views share one firing icon, so slot 0's frame count serves for
            // all of them.
            int frames = attackers[0].firingIcon.frames;
            for (int s = 0; s < 2; s++) {
                try {
                    attackerFiring = true;
                    GameSounds.playSound(Tactics.context, attacker.getAttackSoundID(), false);

                    for (firingIndex = 0; firingIndex < frames; firingIndex++) {
                        // Posts a redraw for the current frame, then busy-waits until the message
                        // leaves the queue before clearing any copy and sleeping.
                        handler.sendEmptyMessage(-9);
                        while (handler.hasMessages(-9)) {
                        }
                        handler.removeMessages(-9);
                        Thread.sleep(FIRING_SPEED);
                    }

                    // Clearing the flag before the -19 redraw makes the attackers show their idle
                    // icon again between volleys.
                    attackerFiring = false;
                    handler.sendEmptyMessage(-19);
                    while (handler.hasMessages(-19)) {
                    }
                    handler.removeMessages(-19);
                    Thread.sleep(150);
                    if (game.isOver()) {
                        mainWindow.setWatchMode(false);
                        return;
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            Util.debug("attackers shoot over");

            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
            if (game.isOver()) return;
            // Computed the same way as in the constructor and clamped at zero, but turned into a
            // visible count with getSizeForHealth.
            int endingDefHealth = defender.getHealth() - combat.getAttackerDamage();
            if (endingDefHealth < 0) endingDefHealth = 0;
            int endingDefenders = defender.getSizeForHealth(endingDefHealth);
            Message msg = new Message();
            msg.what = -7;
            msg.arg1 = endingDefenders;
            // The defenders lost are hidden before the explosions play over their slots.
            handler.sendMessage(msg);

            while (handler.hasMessages(-7)) {
            }
            handler.removeMessages(-7);

            GameSounds.playSound(Tactics.context, Constants.sounds[1], false);

            mainWindow.queueAnimation(AnimationView.getBulkAnimation(defenderHits));
            mainWindow.waitForAnimations();
            if (game.isOver()) return;
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
            if (game.isOver()) return;
            // Defenders return fire only if some survive, they can attack the attacker's type, and
            // neither side uses a ranged attack.
            if (endingDefenders > 0 && defender.canAttack(attacker.getType()) && (!defender.isRangeAttack()) && !(attacker.isRangeAttack())) {
                Util.debug("showing Defenders Attack");
                mainWindow.setWatchMode(true);
                frames = defenders[0].firingIcon.frames;
                for (int j = 0; j < 2; j++) {
                    try {
                        defenderFiring = true;
                        GameSounds.playSound(Tactics.context, defender.getAttackSoundID(), false);
                        // The defenders' firing frames play from last to first, unlike the
                        // attackers' forward loop.
                        for (firingIndex = frames - 1; firingIndex >= 0; firingIndex--) {
                            handler.sendEmptyMessage(-8);
                            // Wait for main thread
                            while (handler.hasMessages(-8)) {
                            }
                            handler.removeMessages(-8);
                            Thread.sleep(FIRING_SPEED);
                        }

                        defenderFiring = false;
                        handler.sendEmptyMessage(-18);
                        while (handler.hasMessages(-18)) {
                        }
                        handler.removeMessages(-18);
                        Thread.sleep(150);
                        if (game.isOver()) {
                            mainWindow.setWatchMode(false);
                            return;
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }

                Util.debug("Defenders Attack shown");
                mainWindow.queueAnimation(new PauseAnimation());
                mainWindow.waitForAnimations();
                if (game.isOver()) return;
                int endingAttHealth = attacker.getHealth() - combat.getDefenderDamage();
                if (endingAttHealth < 0) endingAttHealth = 0;
                Util.debug("before updating health ");
                // The surviving attacker count is sent as arg1 of -6 and applied through
                // updateHealth before the attacker explosions play.
                int endingAttackers = attacker.getSizeForHealth(endingAttHealth);

                msg = new Message();
                msg.what = -6;
                msg.arg1 = endingAttackers;
                handler.sendMessage(msg);

                while (handler.hasMessages(-6)) {
                }
                handler.removeMessages(-6);

                Util.debug("after updating health ");
                Util.debug("shownbulk animation ");

                GameSounds.playSound(Tactics.context, Constants.sounds[1], false);
                mainWindow.queueAnimation(AnimationView.getBulkAnimation(attackerHits));

                mainWindow.waitForAnimations();
                if (game.isOver()) return;

                mainWindow.queueAnimation(new PauseAnimation());
                mainWindow.waitForAnimations();

            }
            // The end message is sent only when notifyWhenDone is set, and only on paths that did
            // not return early.
            if (notifyWhenDone) handler.sendEmptyMessage(-5);

        } catch (Exception ex) {
            // Any exception in the sequence is logged and ends the run without the end message.
            Util.debug("Error in run() of combatview:", ex);
        }
        Util.debug("Exit runCombat");

    }

}
