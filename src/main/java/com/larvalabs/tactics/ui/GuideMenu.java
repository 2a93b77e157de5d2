/*
 * Builds a dialog that lists each unit or building type by name beside a 40 by 40 icon cut from
 * its sprite sheet. PickMapWindow.createList makes the list and handles taps on it. Row i stands
 * for type i, so the NAMES arrays must follow the same order as the icon sheets.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Unit;

import java.io.IOException;

/**
 * Lists every unit (list id -1) or every building (id -2) with its icon, in the order of their
 * NAMES; Tactics opens the picked one's guide.
 */
public class GuideMenu extends Dialog {

    public GuideMenu(Context context, boolean units, Tactics tactics) throws IOException {
        super(context);
        setTitle(units ? "Unit Guide" : "Building Guide");
        String[] names = units ? Unit.NAMES : Building.NAMES;
        View[] rows = new View[names.length];
        for (int i = 0; i < names.length; i++) {
            // The first frame of player 0's row: row 0 of a unit sheet, row 1 of a building sheet.
            Icon icon = units ? Icons.getUnit(i, true) : Icons.getBuilding(i);
            // createBitmap copies a 40 by 40 region from the left edge of the sheet.
            Bitmap bitmap = Bitmap.createBitmap(icon.bitmap, 0, units ? 0 : 40, 40, 40);
            rows[i] = tactics.new IconifiedTextView(context, names[i], bitmap);
        }
        setContentView(PickMapWindow.createList(context, units ? -1 : -2, rows, tactics));
    }
}
