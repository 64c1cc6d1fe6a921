/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves; it holds
 * only what MapCanvas uses. Draws through MIDP 2's Graphics.drawRegion, whose mirror transform
 * does the flipping.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 1;

    private final Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        // Only FLIP_HORIZONTAL takes effect here; Nokia's DirectGraphics also honours vertical
        // flips and rotations.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
