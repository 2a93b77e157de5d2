/*
 * Fills an InfoPanel with one unit's numbers and draws a header above them: the unit's icon cut
 * from its sheet, then its name and size in outlined text. setInfo must run before the panel is
 * drawn, because onDraw uses the icon and strings that setInfo sets. setBackground sets the
 * inherited fill colour.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.larvalabs.tactics.Unit;

/**
 * A unit's full numbers under a header of its icon, name and size. Starts hidden.
 */
public class DetailPanel extends InfoPanel {
    private Bitmap icon;
    private int iconY;
    private String name;
    private String size;

    public DetailPanel(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    public void setBackground(int color) {
        fill = color;
    }

    /** Movement is in tiles on the unit's cheapest terrain; "-" marks what the unit cannot do. */
    public void setInfo(Unit unit) {
        int type = unit.getType();
        icon = Icons.getUnit(type, true).bitmap;
        // Each player's row on a unit sheet is 40 pixels high, so this offset moves the owner's
        // row into the clipped square.
        iconY = unit.getOwner() * 40;
        name = unit.getName();
        size = "Size " + unit.getSize();
        // Starting from the total means a unit with no positive cost shows Movement 1.
        int cost = Unit.TOTAL_MOVEMENT;
        for (int i = 0; i < Unit.MOVEMENT[type].length; i++) {
            if (Unit.MOVEMENT[type][i] > 0) {
                cost = Math.min(cost, Unit.MOVEMENT[type][i]);
            }
        }
        float min = Unit.MIN_RANGE[type];
        lines.clear();
        lines.add("Health " + unit.getHealth() + "/" + unit.getMaxHealth());
        // Integer division: a total of 12 with a cheapest cost of 5 shows 2.
        lines.add("Movement " + Unit.TOTAL_MOVEMENT / cost);
        lines.add("Attack Soldiers " + value(Unit.ATTACK[type][0]));
        lines.add("Attack Bots " + value(Unit.ATTACK[type][1]));
        lines.add("Attack Boats " + value(Unit.ATTACK[type][2]));
        lines.add("Attack Spaceships " + value(Unit.ATTACK[type][3]));
        // Example: a minimum of 2 and a maximum of 3 show as "Range 2-3". With no minimum, only
        // the maximum shows.
        lines.add("Range " + (min > 0 ? range(min) + "-" : "") + range(Unit.MAX_RANGE[type]));
        lines.add("Cost " + Unit.COST[type]);
        lines.add("Carries " + value(Unit.STORAGE[type]));
        lines.add("Repair " + value(Unit.REPAIR_AMOUNT[type]));
        // Passes the header's height (the 40-pixel icon plus padding) and its width (the icon, a
        // 6-pixel gap and the wider of name and size) for the panel to fit around.
        fit(40 + PAD, 46 + (int) Math.max(paint.measureText(name), paint.measureText(size)));
    }

    private static String value(int value) {
        return value > 0 ? "" + value : "-";
    }

    private static String range(float range) {
        // Whole ranges print without a decimal point: 3.0 shows as 3, and 1.5 stays 1.5.
        return range == (int) range ? "" + (int) range : "" + range;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The clip keeps only the first 40 by 40 frame of the shifted sheet.
        canvas.clipRect(PAD, PAD, PAD + 40, PAD + 40);
        canvas.drawBitmap(icon, PAD, PAD - iconY, null);
        canvas.restore();
        // Baselines 17 and 37 place the name and size level with the upper and lower halves of the
        // icon.
        UIUtils.outlineText(canvas, paint, name, PAD + 46, PAD + 17, 3);
        UIUtils.outlineText(canvas, paint, size, PAD + 46, PAD + 37, 3);
    }
}
