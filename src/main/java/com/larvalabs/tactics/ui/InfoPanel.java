/*
 * Shows the details of one map tile as a box of text lines. setInfo rebuilds the line list from an
 * optional unit, an optional building and a terrain index, then calls fit. fit measures the lines
 * and lays the view out at the origin. onDraw paints the fill and then each line, so it always
 * shows what the last setInfo or fit left in lines and top.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;

import java.util.ArrayList;

/**
 * The black box about the cursor tile: lines of outlined white text, readable on any fill. It
 * sizes itself to its lines and lays itself out at 0, 0 for the caller to move.
 */
public class InfoPanel extends View {
    static final int PAD = 6;
    static final int LINE = 20;

    int fill = 0xE0000000;
    ArrayList lines = new ArrayList();
    private int top;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InfoPanel(Context context) {
        super(context);
        paint.setTextSize(16);
        paint.setColor(0xFFFFFFFF);
    }

    /** The defence shown is the building's when there is one, else the terrain's, as in Combat. */
    public void setInfo(Unit unit, Building building, int terrain, int defenceBonus) {
        lines.clear();
        // Starts from the terrain's defence, which a building on the tile replaces below.
        int defence = Terrain.getDefence(terrain);
        if (unit != null) {
            lines.add(unit.getName() + "  Size " + unit.getSize());
            if (defenceBonus > 0) {
                // defenceBonus counts steps of 10 percent, so a bonus of 2 shows as Research +20%.
                lines.add("Research +" + defenceBonus * 10 + "%");
            }
        }
        if (building != null) {
            lines.add(building.getName() + ", " + (building.isNeutral() ? "Neutral" : Player.NAMES[building.getOwner()]));
            defence = Building.DEFENCE[building.getType()];
        }
        lines.add(Terrain.NAMES[Terrain.TYPE[terrain]] + "  Defence " + defence + "%");
        // With no header and no minimum width, three lines whose widest is 100 px give a box 112
        // px wide and 72 px tall.
        fit(0, 0);
    }

    /** Sizes the panel to its lines, which start below a header of the given height and width. */
    void fit(int header, int width) {
        top = header;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, (int) paint.measureText((String) lines.get(i)));
        }
        layout(0, 0, width + 2 * PAD, header + lines.size() * LINE + 2 * PAD);
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(fill);
        for (int i = 0; i < lines.size(); i++) {
            // With top at 0 the first baseline lies at 6 + 0 + 20 - 5 = 21 px, and each later line
            // is 20 px lower.
            UIUtils.outlineText(canvas, paint, (String) lines.get(i), PAD, PAD + top + (i + 1) * LINE - 5, 3);
        }
    }
}
