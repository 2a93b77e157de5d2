/*
 * Draws text with a bitmap font held as one strip. Glyphs for A–Z and 0–9 sit at x offsets
 * positions[i] with widths widths[i], using index 0–25 for letters and 26–35 for digits, so 'C' is
 * 2 and '7' is 33. Text is upper-cased first, and any other character only advances by spaceSize.
 * drawString paints from colorFont onto a canvas, and getBitmapForString renders into a new bitmap
 * sized by getWidth. All three use the same advance rules, so measured and drawn widths agree.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SoftFont {

    private Bitmap font;

    private int[] widths;
    private int[] positions;
    private int spaceSize;

    private int color;

    private Bitmap colorFont;

    public SoftFont(int[] widths, int[] positions, int spaceSize, Bitmap font, int color) {
        this.color=color;

        // The arrays are copied, so later changes to the caller's arrays do not affect layout. The
        // font bitmap itself is shared, and colorFont starts as that same object.
        this.widths = new int[widths.length];
        for (int i=0; i<widths.length; i++) {
            this.widths[i] = widths[i];
        }
        this.positions = new int[positions.length];
        for (int i=0; i<positions.length; i++) {
            this.positions[i] = positions[i];
        }
        this.spaceSize = spaceSize;
        this.font=font;
        this.colorFont=this.font;
    }

    public Bitmap getFont(){
        return font;
    }

    /**
     * Shifts the bitmap left by framex so the glyph at that offset lands at destx, and clips to
     * (width - framex) by (height - framey). Callers pass positions[i] + w - 1 as width, so for
     * position 20 and w 8 the clip is 7 wide from destx, and the bitmap is drawn at destx - 20.
     */
    void drawFrame(Canvas canvas, Bitmap image, int destx, int desty, int framex, int framey, int width, int height) {
        canvas.save();
        canvas.clipRect(destx, desty, destx + width - framex, desty + height - framey);
        canvas.drawBitmap(image, destx - framex, desty - framey, null);
        canvas.restore();
    }

    /**
     * Recolors the font bitmap itself: pure red pixels become color, so later calls find no red
     * left. An empty text gives a bitmap 1 pixel wide, since a bitmap cannot be 0 wide.
     */
    public Bitmap getBitmapForString(String text, int color){
        for (int i = 0; i < font.getWidth(); i++) {
            for (int j = 0; j < font.getHeight(); j++) {
                if (font.getPixel(i, j) == 0xFFFF0000) {
                    font.setPixel(i, j, color);

                }


            }
        }
        int h=font.getHeight();
        int w=getWidth(text);

        text=text.toUpperCase();

        Bitmap bm= Bitmap.createBitmap(Math.max(w, 1),h,Bitmap.Config.ARGB_8888);
            Canvas cn= new Canvas(bm);

           int z=0;
            for (int i=0; i<text.length(); i++){
                char c= text.charAt(i);
                if ((c>='A' && c<='Z') || (c>='0' && c<='9')) {
                    int index=0;
                    if(c>='A' && c<='Z'){
                        index = c - 'A';
                    } else {
                        index = c - '0' + 26;
                    }
                    int width1 = widths[index];
                    drawFrame(cn, font, z, 0, positions[index], 0, positions[index]+width1-1, font.getHeight());
                    z += widths[index];
                }
                else {
                    z=z+spaceSize;
                }
            }

        return bm;
    }

    public void changeColor(int color){
        System.gc();
        // Copies font at its own size, then replaces the copy's pixels that equal the
        // constructor's color. this.color is never updated and font is untouched here, so each
        // call starts again from font.
        colorFont=Bitmap.createScaledBitmap(font,font.getWidth(),font.getHeight(), false);

        for (int i = 0; i < font.getWidth(); i++) {
            for (int j = 0; j < font.getHeight(); j++) {
                if (colorFont.getPixel(i, j) == this.color) {
                    colorFont.setPixel(i, j, color);
                }
            }
        }
    }

    public int drawString(Canvas pen, String text, int x, int y) {
        text = text.toUpperCase();
        for (int i = 0, l = text.length(); i < l; i++) {
            char c = text.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                int index = 0;
                if (c >= 'A' && c <= 'Z') {
                    index = c - 'A';
                } else {
                    index = c - '0' + 26;
                }
                int width = widths[index];
                drawFrame(pen, colorFont, x, y, positions[index], 0, positions[index] + width - 1, font.getHeight());
                x += widths[index];
            }
            else {
                x += spaceSize;
            }
        }
        // Returns the x just past the last character, so further text can continue from there.
        return x;
    }

    public static boolean isValidChar(char c) {
        c = Character.toUpperCase(c);
        return ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
    }

    public int getWidth(String text) {
        text = text.toUpperCase();
        int x = 0;
        for (int i=0, l=text.length(); i<l; i++) {
            char c = text.charAt(i);
            if (isValidChar(c)) {
                int index = 0;
                if (c >= 'A' && c <= 'Z') {
                    index = c-'A';
                } else {
                    index = c - '0' + 26;
                }
                x += widths[index];
            }
            else {
                x+=spaceSize;
            }
        }
        return x;
    }

    public int getHeight() {
        return font.getHeight();
    }
}
