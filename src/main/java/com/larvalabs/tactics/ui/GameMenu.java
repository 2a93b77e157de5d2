/*
 * Shows GameMenuItem rows either beside the cursor or centred, and turns key moves and taps into a
 * selection. placeMenu and centerMenu first call fit, which sets the rows, column widths and view
 * size; only then do they position the menu from getWidth and getHeight. The MenuListener hears a
 * chosen item through dispatchToListeners and a cancel through menuCancelled, and a tap hides the
 * menu through MainWindow before dispatching. stepAnimation toggles the highlight colour on each
 * call.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.tactics.MainWindow;

import java.util.ArrayList;

/**
 * A menu of icon rows that lays itself out: rows of ROW pixels, split into as many columns as the
 * parent's height needs (ten items on a 320 high screen give two columns of five). Items run down
 * the first column, then the next.
 */
public class GameMenu extends View {
    private static final int ROW = 44;
    private static final int PAD = 4;

    private MenuListener listener;
    private MainWindow mainWindow;
    private ArrayList items = new ArrayList();
    private int iconYOffset;
    private int selected;
    /**
     * Items per column: item i sits in column i / rows and row i % rows.
     */
    private int rows = 1;
    private int colWidth;
    /**
     * Widest name, which fixes where the extra text starts.
     */
    private int nameWidth;
    private boolean blink;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The height that callers pass is 0 before their own layout, so the menu measures its parent
     * when it is placed instead.
     */
    public GameMenu(Context context, int height, MenuListener listener, MainWindow mainWindow) {
        super(context);
        this.listener = listener;
        this.mainWindow = mainWindow;
        paint.setTextSize(18);
        setVisibility(INVISIBLE);
    }

    public void setItems(ArrayList items) {
        this.items = items;
        selected = 0;
    }

    public ArrayList getItems() {
        return items;
    }

    /** The row of each icon bitmap to show: a unit sheet holds one 40 pixel row per player. */
    public void setIconYOffset(int iconYOffset) {
        this.iconYOffset = iconYOffset;
        invalidate();
    }

    /**
     * Beside the cursor tile at x, y, clear of the cursor's 10 pixel overhang: on its right if the
     * menu fits there, else on its left; level with the tile, moved up as far as the view needs.
     */
    public void placeMenu(GameView view, int x, int y) {
        fit(view.getHeight());
        // 50 is the 40-pixel tile plus the cursor's 10-pixel overhang.
        int left = x + 50;
        if (left + getWidth() > view.getWidth()) {
            // Clamped at 0 so a menu wider than the space on the left still starts on screen.
            left = Math.max(0, x - 10 - getWidth());
        }
        // Example: y 300 and a 228-high menu in a 320-high view give a top of 92.
        int top = Math.max(0, Math.min(y, view.getHeight() - getHeight()));
        layout(left, top, left + getWidth(), top + getHeight());
    }

    public void centerMenu(MainWindow window) {
        fit(window.getHeight());
        int left = (window.getWidth() - getWidth()) / 2;
        int top = (window.getHeight() - getHeight()) / 2;
        layout(left, top, left + getWidth(), top + getHeight());
    }

    private void fit(int areaHeight) {
        int n = items.size();
        // Example: a 320 pixel area leaves 312 after padding, which is room for 7 rows of 44.
        int maxRows = (areaHeight - 2 * PAD) / ROW;
        // Both are ceiling divisions. With 7 rows allowed, 10 items give 2 columns, and rows is
        // then evened to 5 instead of 7 and 3.
        int cols = (n + maxRows - 1) / maxRows;
        rows = (n + cols - 1) / cols;
        nameWidth = 0;
        int extraWidth = 0;
        for (int i = 0; i < n; i++) {
            GameMenuItem item = (GameMenuItem) items.get(i);
            nameWidth = Math.max(nameWidth, (int) paint.measureText(item.name));
            if (item.extra != null) {
                // 10 pixels separate the name column from the extra text.
                extraWidth = Math.max(extraWidth, 10 + (int) paint.measureText(item.extra));
            }
        }
        // 48 covers the 40-pixel icon and its margins, and 8 is a trailing gap.
        colWidth = 48 + nameWidth + extraWidth + 8;
        // Every new layout starts with the first item highlighted.
        selected = 0;
        // Laying out at the origin sets getWidth and getHeight, which placeMenu and centerMenu
        // read right after this to position the menu.
        layout(0, 0, cols * colWidth + 2 * PAD, rows * ROW + 2 * PAD);
    }

    public void moveUp() {
        // Adding the size before the modulo in select keeps the index positive, so moving up from
        // item 0 wraps to the last item.
        select(selected - 1 + items.size());
    }

    public void moveDown() {
        select(selected + 1);
    }

    public void moveLeft() {
        // Stepping by rows moves one column over within the same row. The first column has no left
        // neighbour.
        if (selected >= rows) {
            select(selected - rows);
        }
    }

    public void moveRight() {
        // Moves right only when that column has an item in this row, because the last column may
        // be short.
        if (selected + rows < items.size()) {
            select(selected + rows);
        }
    }

    private void select(int index) {
        selected = index % items.size();
        invalidate();
    }

    /** True when the highlighted item is enabled, so that the caller may dispatch it. */
    public boolean buttonPressed() {
        // Pressing a disabled item returns false, and nothing is dispatched here.
        return ((GameMenuItem) items.get(selected)).enabled;
    }

    public void dispatchToListeners() {
        listener.menuItemSelected(this, (GameMenuItem) items.get(selected));
    }

    public void menuCancelled() {
        listener.menuCancelled(this);
    }

    public void stepAnimation() {
        blink = !blink;
        invalidate();
    }

    /** A tap on an enabled item chooses it; any other tap on the menu is used up. */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Pixel to cell: with PAD 4 and ROW 44, a tap at y 100 is row 2. Column times rows
            // plus row gives the column-major index.
            int row = ((int) event.getY() - PAD) / ROW;
            int index = ((int) event.getX() - PAD) / colWidth * rows + row;
            // The row check stops a tap in the bottom padding from counting as the top of the next
            // column.
            if (row < rows && index < items.size() && ((GameMenuItem) items.get(index)).enabled) {
                selected = index;
                // The menu is hidden first, so it is gone before the listener acts on the choice.
                mainWindow.hideMenu(this);
                dispatchToListeners();
            }
        }
        // Every touch is consumed, so taps never reach the views beneath.
        return true;
    }

    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF0303848);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 6, 6, paint);
        for (int i = 0; i < items.size(); i++) {
            GameMenuItem item = (GameMenuItem) items.get(i);
            int x = PAD + i / rows * colWidth;
            int y = PAD + i % rows * ROW;
            paint.setColor(0xFFFFFFFF);
            // Disabled icons are drawn faint.
            paint.setAlpha(item.enabled ? 255 : 90);
            canvas.save();
            canvas.clipRect(x + 2, y + 2, x + 42, y + 42);
            // Shifting the bitmap up by iconYOffset and clipping to 40 by 40 shows one player's
            // row of a sheet.
            canvas.drawBitmap(item.icon, x + 2, y + 2 - iconYOffset, paint);
            canvas.restore();
            if (item.damage != null) {
                paint.setTextSize(12);
                UIUtils.outlineText(canvas, paint, item.damage, x + 34, y + 40, 3);
                // The size goes back to 18 so fit's later measurements match the drawn text.
                paint.setTextSize(18);
            }
            paint.setColor(item.enabled ? 0xFFFFFFFF : 0xFF9A9A9A);
            canvas.drawText(item.name, x + 48, y + 28, paint);
            if (item.extra != null) {
                paint.setColor(item.enabled ? 0xFFFFD040 : 0xFF9A9A9A);
                // 48 plus nameWidth plus the 10-pixel gap that fit allows.
                canvas.drawText(item.extra, x + 58 + nameWidth, y + 28, paint);
            }
            if (i == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(blink ? 0xFFFFFF00 : 0xFFB08000);
                canvas.drawRect(x + 1, y + 1, x + colWidth - 1, y + ROW - 1, paint);
                // Style goes back to fill so the next item's background and text are not drawn as
                // outlines.
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }
}
