/*
 * Builds a dialog whose content is a ListView holding one prebuilt row per map. The constructor
 * chooses the map list by edition and mode, then loads every listed map for its text and an
 * overview bitmap. createList wraps the finished rows in an adapter that returns them by position.
 * Tactics receives the list's clicks and scrolls.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

import java.io.IOException;

/**
 * Lists the maps that can be started, each with its name, description and overview; Tactics
 * starts the picked one.
 */
public class PickMapWindow extends Dialog {
    private static final int OVERVIEW_TILE_SIZE = 3;

    /**
     * A campaign pick lists the maps up to mapIndex, the furthest unlocked.
     */
    public PickMapWindow(Context context, boolean campaignMode, int mapIndex, Tactics tactics) throws IOException {
        super(context);
        setTitle(campaignMode ? "Campaign Map" : "Quick Start Map");
        int[] refs;
        // The lite edition always offers its single map, whatever the mode.
        if (Tactics.LITE_VERSION) {
            refs = new int[]{R.raw.quicklite};
        } else if (campaignMode) {
            refs = Constants.MAP_REFS_CAMPAIGN;
        } else {
            refs = Constants.MAP_REFS;
        }
        // A stored index of 2 lists maps 0 to 2, and an index past the end lists every campaign
        // map.
        int count = campaignMode ? Math.min(mapIndex + 1, refs.length) : refs.length;
        View[] rows = new View[count];
        for (int i = 0; i < count; i++) {
            // Every map is loaded in full before the dialog shows, and an IOException from any of
            // them ends the constructor.
            Game game = tactics.loadMap(refs[i]);
            rows[i] = tactics.new IconifiedTextView(context, game.getName() + "\n" + game.getDescription(),
                    game.createBitmap(OVERVIEW_TILE_SIZE));
        }
        setContentView(createList(context, -3, rows, tactics));
    }

    /**
     * A list of ready-made rows; Tactics.onItemClick tells the lists apart by their id.
     */
    static ListView createList(Context context, int id, final View[] rows, Tactics tactics) {
        ListView list = new ListView(context);
        list.setId(id);
        // The rows' text is white.
        list.setBackgroundColor(Color.BLACK);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.length;
            }

            public Object getItem(int position) {
                return rows[position];
            }

            public long getItemId(int position) {
                return position;
            }

            // The same row views come back on every call and convertView is ignored, so rows are
            // never rebuilt or recycled.
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows[position];
            }
        });
        list.setOnItemClickListener(tactics);
        list.setOnScrollListener(tactics);
        return list;
    }
}
