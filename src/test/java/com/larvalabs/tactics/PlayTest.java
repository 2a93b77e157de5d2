/*
 * Drives the player's own turn through key presses and tile selections on quick map 0, then checks
 * the game state, menus and panels that result. The inherited helpers (start, startQuickMap,
 * place, select, key, waitForAnimations, pumpUntil) launch the app and advance it. The private
 * helpers here find the visible GameMenu, a panel of the game view or the turn banner, and script
 * two common inputs: staying in place and attacking from there. Each test starts the app and the
 * quick map again before it places its own units, so no test depends on another. Some checks read
 * private fields of the game view and animations through ReflectionHelpers.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.tactics.ui.Animation;
import com.larvalabs.tactics.ui.DetailPanel;
import com.larvalabs.tactics.ui.GameMenu;
import com.larvalabs.tactics.ui.GameMenuItem;
import com.larvalabs.tactics.ui.InfoPanel;
import com.larvalabs.tactics.ui.MessageAnimation;
import com.larvalabs.tactics.ui.MoveAnimation;
import com.larvalabs.tactics.ui.PauseAnimation;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The player's own turn on the quick map "One Against Two" (user at the bottom left), through keys and menus. */
public class PlayTest extends AppTestBase {

    /**
     * The D-pad centre key serves as the confirm press in every menu and selection below.
     */
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    /** The menu now shown (build menus in the window, the others in the game view), or null. */
    private GameMenu shown() {
        // The window is searched before the game view, so if both held a visible menu the window's
        // would be returned. Hidden menus that stay attached as children are skipped by the
        // visibility check.
        for (ViewGroup g : new ViewGroup[]{window(), tactics.gameView}) {
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i) instanceof GameMenu && g.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return (GameMenu) g.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The game view's first child of exactly this class. */
    private View child(Class type) {
        for (int i = 0; i < tactics.gameView.getChildCount(); i++) {
            // Classes are compared exactly, so a subclass of the requested type does not match.
            if (tactics.gameView.getChildAt(i).getClass() == type) {
                return tactics.gameView.getChildAt(i);
            }
        }
        return null;
    }

    /** The banner of the turn animation now playing, or null. */
    private View banner() {
        Animation animation = window().getCurrentAnimation();
        // The banner is a private field of MessageAnimation, read by reflection; any other kind of
        // animation, or none at all, gives null.
        return animation instanceof MessageAnimation ? (View) ReflectionHelpers.getField(animation, "banner") : null;
    }

    /** Selects the unit and chooses its own tile, which opens the post-move menu at once. */
    private void stay(Unit unit) {
        // Choosing the tile the unit already stands on plays no MoveAnimation, which is why no
        // wait is needed before the menu is read.
        select(unit.getX(), unit.getY());
        key(OK);
    }

    @Test
    public void factoryMenuBuildsWhatTheMoneyAffords() throws Exception {
        start();
        startQuickMap(0);
        Building factory = building(Building.TYPE_FACTORY, 0);
        int money = game().getPlayer(0).getMoney();
        // Selecting one's own factory opens its build menu, which shown() finds among the window's
        // children.
        select(factory.getX(), factory.getY());
        GameMenu menu = shown();
        List items = menu.getItems();
        assertEquals(10, items.size());
        for (Object o : items) {
            GameMenuItem item = (GameMenuItem) o;
            // Each item is enabled exactly when Unit.COST for its id is within the money, with the
            // item's text as the failure message.
            assertEquals(item.toString(), Unit.COST[item.id] <= money, item.enabled);
        }
        // The fifth item, a WarBot, costs more than the 50 there is: choosing it does nothing.
        assertEquals(50, money);
        // Four presses down from the first item land on the fifth, at index 4.
        for (int i = 0; i < 4; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(OK);
        // A disabled item leaves the same menu open, spends nothing and builds nothing.
        assertSame(menu, shown());
        assertEquals(money, game().getPlayer(0).getMoney());
        assertNull(game().getUnit(factory.getX(), factory.getY()));
        // One up is the TransBot, which costs all of it.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(OK);
        waitForAnimations();
        assertNull(shown());
        // Index 3 in the menu builds unit type 3, so the item ids match the unit types.
        assertEquals(3, game().getUnit(factory.getX(), factory.getY()).getType());
        assertEquals(0, game().getPlayer(0).getMoney());
        // The header shows the player's name and the money left, now 0.
        assertEquals("Earthlings - 0", header());
    }

    @Test
    public void moveBackThenMoveAndHold() throws Exception {
        start();
        startQuickMap(0);
        // Player 0's soldier is placed at (6, 12), two tiles west of (8, 12).
        Unit soldier = place(0, 0, 6, 12);
        select(6, 12);
        // A second selection moves the selected unit to that tile and queues a MoveAnimation
        // before the post-move menu opens.
        select(8, 12);
        assertTrue(window().getCurrentAnimation() instanceof MoveAnimation);
        waitForAnimations();
        assertSame(soldier, game().getUnit(8, 12));
        // Items print as their label and id, so this is the post-move menu with Hold first.
        assertEquals("[Hold (2), Destroy (7)]", shown().getItems().toString());
        // BACK undoes the move: the soldier is back at (6, 12) and (8, 12) is empty again.
        key(KeyEvent.KEYCODE_BACK);
        assertSame(soldier, game().getUnit(6, 12));
        assertNull(game().getUnit(8, 12));
        // The first OK moves the soldier to (8, 12) again, and after its animation the second OK
        // takes Hold, the first item.
        key(OK);
        waitForAnimations();
        key(OK);
        assertNull(shown());
        assertSame(soldier, game().getUnit(8, 12));
        // Holding closes the menu and marks the unit as moved for this turn.
        assertTrue(soldier.hasMoved());

        // An animation queued behind one that ends gets its start hook in the same step.
        Animation first = new PauseAnimation();
        Animation second = new PauseAnimation();
        window().queueAnimation(first);
        window().queueAnimation(second);
        // Exactly first.getMaxFrames() steps finish the first animation, so the next check shows
        // that the hand-over and second's start hook both happened within the last step.
        for (int i = 0; i < first.getMaxFrames(); i++) {
            window().stepWatchAnimation();
        }
        assertSame(second, window().getCurrentAnimation());
        assertTrue(second.isStarted());
        // Drains the second pause so that the test leaves no animation behind.
        waitForAnimations();
    }

    @Test
    public void infoPanelFollowsCursorAndIOpensDetailsOnUnitsOnly() throws Exception {
        start();
        startQuickMap(0);
        // Both panels are children of the game view, found by exact class.
        View info = child(InfoPanel.class);
        View detail = child(DetailPanel.class);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The info panel must sit fully inside the game view's height.
        assertTrue(info.getTop() >= 0 && info.getBottom() <= tactics.gameView.getHeight());
        // The cursor starts on the player's Command building.
        assertTrue(drawnText(info).contains("\nCommand, Earthlings\n"));
        assertTrue(drawnText(info).contains("Defence 50%\n"));
        place(0, 0, 6, 12);
        // Moving the cursor onto the soldier redraws the info panel for that tile.
        tactics.gameView.moveCursorTo(6, 12);
        assertTrue(drawnText(info).contains("\nSoldier  Size 10\n"));
        key(KeyEvent.KEYCODE_I);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertTrue(drawnText(detail).contains("\nHealth 1000/1000\n"));
        // Any other key, here D-pad down, closes the detail panel and leaves the info panel shown.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.INVISIBLE, detail.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());
        tactics.gameView.moveCursorTo(8, 12);
        key(KeyEvent.KEYCODE_I);
        assertEquals(View.INVISIBLE, detail.getVisibility());
    }

    /** Attacks the adjacent target through the post-move menu and returns what Combat predicted. */
    private Combat attack(Unit attacker, Unit target) {
        // The prediction uses the same terrain, building and defence bonuses the game uses, and it
        // is taken before anything changes, so its damage figures can be compared with the healths
        // afterwards.
        Combat combat = Combat.doCombat(attacker, target, game().getTerrain(target.getX(), target.getY()),
                game().getBuilding(target.getX(), target.getY()), game().getDefenceBonus(attacker), game().getDefenceBonus(target));
        stay(attacker);
        // An adjacent enemy puts Attack at the head of the post-move menu.
        assertEquals("Attack (1)", shown().getItems().get(0).toString());
        // The first OK chooses Attack and the second confirms the adjacent target.
        key(OK);
        key(OK);
        return combat;
    }

    @Test
    public void attackWithAndWithoutCombatAnimation() throws Exception {
        start();
        startQuickMap(0);
        Unit attacker = place(0, 0, 6, 12);
        Unit target = place(1, 0, 7, 12);
        int attackerHealth = attacker.getHealth();
        int targetHealth = target.getHealth();
        Combat combat = attack(attacker, target);
        // With default settings the attack switches the window into combat mode.
        pumpUntil(() -> window().isCombatMode());
        // The combat view's grey border is drawn with the game view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        tactics.gameView.draw(canvas);
        boolean border = false;
        for (int i = 0; i < shadowOf(canvas).getRoundRectPaintHistoryCount(); i++) {
            // Scans every round rect drawn for one painted in the opaque grey of the combat view's
            // border.
            border |= shadowOf(canvas).getDrawnRoundRect(i).paint.getColor() == 0xFF888888;
        }
        assertTrue(border);
        pumpUntil(() -> !window().isCombatMode() && !window().hasAnimations());
        // getAttackerDamage is the damage dealt to the target, getDefenderDamage the reply taken
        // by the attacker.
        assertEquals(targetHealth - combat.getAttackerDamage(), target.getHealth());
        assertEquals(attackerHealth - combat.getDefenderDamage(), attacker.getHealth());
        // The target survived and hit back, so the second check above tested a real
        // counter-attack.
        assertTrue(combat.getDefenderDamage() > 0 && target.getHealth() > 0);

        // After this setting is toggled, the attack below resolves without entering combat mode.
        menu("Settings", "Combat Animation On");
        attacker = place(0, 0, 6, 10);
        target = place(1, 0, 6, 9);
        // At 100 health the target cannot survive the attack, which is what lets the next checks
        // test removal.
        target.setHealth(100);
        attackerHealth = attacker.getHealth();
        combat = attack(attacker, target);
        waitForAnimations();
        assertFalse(window().isCombatMode());
        assertEquals(attackerHealth - combat.getDefenderDamage(), attacker.getHealth());
        // A destroyed unit leaves both its tile and the game's unit list.
        assertNull(game().getUnit(6, 9));
        assertFalse(game().getAllUnits().contains(target));
    }

    @Test
    public void captureCityAndEnemyCommand() throws Exception {
        start();
        startQuickMap(0);
        // (2, 12) is the city next to the soldier's start at (2, 13).
        Building city = game().getBuilding(2, 12);
        Building hq = building(Building.TYPE_HQ, 1);
        Building factory = building(Building.TYPE_FACTORY, 1);
        Unit enemy = place(1, 0, 20, 3);
        place(0, 0, 2, 13);
        select(2, 13);
        select(2, 12);
        waitForAnimations();
        // OK takes Capture, the first item, and the city changes owner at once, before any wait.
        key(OK);
        assertEquals(0, city.getOwner());

        // The soldier is placed directly on the enemy Command building and stays there, so the
        // capture needs no move.
        stay(place(0, 0, hq.getX(), hq.getY()));
        assertEquals("[Capture (3), Hold (2), Destroy (7)]", shown().getItems().toString());
        key(OK);
        waitForAnimations();
        // Taking seat 1's Command building deactivates that player, removes its units and makes
        // its factory neutral (owner -1).
        assertEquals(0, hq.getOwner());
        assertFalse(game().getPlayer(1).isActive());
        assertFalse(game().getAllUnits().contains(enemy));
        assertEquals(-1, factory.getOwner());
        // With another army still in play, the game is not over.
        assertFalse(game().isOver());

        int income = income(0);
        int money = game().getPlayer(0).getMoney();
        // Selecting a tile that holds no unit of the player opens the turn menu.
        select(9, 10);
        assertEquals("[End Turn (6), Help (9)]", shown().getItems().toString());
        key(OK);
        // The player's next turn starts with the banner naming them.
        pumpUntil(() -> banner() != null && banner().getParent() == tactics.gameView && drawnText(banner()).equals("\nEarthlings\n"));
        waitForPlayerTurn();
        // The new turn pays exactly the income computed before it.
        assertEquals(money + income, game().getPlayer(0).getMoney());
    }

    @Test
    public void loadUnloadRepairAndDestroy() throws Exception {
        start();
        startQuickMap(0);
        Unit soldier = place(0, 0, 6, 12);
        // Unit type 3 is the transport, placed right next to the soldier.
        Unit transport = place(0, 3, 7, 12);
        select(6, 12);
        // Moving onto an own transport offers only Load.
        select(7, 12);
        assertEquals("[Load (4)]", shown().getItems().toString());
        key(OK);
        waitForAnimations();
        // A loaded unit leaves the map and is held in the transport's stored units.
        assertNull(game().getUnit(6, 12));
        assertTrue(transport.getStoredUnits().contains(soldier));

        // Staying with a loaded transport offers Unload first.
        stay(transport);
        assertEquals("Unload (5)", shown().getItems().get(0).toString());
        // Three presses choose Unload and accept the choices it offers; the soldier lands at (7,
        // 11), north of the transport, and the transport counts as moved.
        key(OK);
        key(OK);
        key(OK);
        assertSame(soldier, game().getUnit(7, 11));
        assertTrue(transport.getStoredUnits().isEmpty());
        assertTrue(transport.hasMoved());

        Unit damaged = place(0, 0, 8, 9);
        damaged.setHealth(500);
        // A unit of type 9 is placed on (8, 10), next to the damaged soldier, and stays there.
        stay(place(0, 9, 8, 10));
        assertEquals("Repair (8)", shown().getItems().get(0).toString());
        // The first OK chooses Repair and the second confirms the damaged soldier.
        key(OK);
        key(OK);
        waitForAnimations();
        // Repair adds REPAIR_AMOUNT[9] tenths of the full 1000 health; an amount of 2, for
        // example, would raise 500 to 700.
        assertEquals(500 + Unit.REPAIR_AMOUNT[9] * 1000 / 10, damaged.getHealth());

        stay(damaged);
        // The soldier's post-move menu is Hold then Destroy, so one press down picks Destroy,
        // which asks for confirmation first.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(OK);
        assertEquals("[Confirm (10)]", shown().getItems().toString());
        key(OK);
        waitForAnimations();
        assertNull(game().getUnit(8, 9));
        assertFalse(game().getAllUnits().contains(damaged));
        // The game view's private action list records the destruction as its newest entry, with
        // the tile it happened on.
        List actions = ((GameActionList) ReflectionHelpers.getField(tactics.gameView, "actionList")).getList();
        GameAction destroy = (GameAction) actions.get(actions.size() - 1);
        assertEquals(GameAction.TYPE_DESTROY, destroy.actionType);
        assertEquals(8, destroy.x);
        assertEquals(9, destroy.y);
        // After the destruction no unit is left selected.
        assertNull(ReflectionHelpers.getField(tactics.gameView, "selectedUnit"));
    }
}
