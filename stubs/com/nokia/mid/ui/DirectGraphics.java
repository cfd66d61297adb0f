/*
 * Maps the game's Nokia DirectGraphics calls onto a MicroEmulator Graphics.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, over a MIDP Graphics
 * of MicroEmulator.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_270 = 270;
    // The manipulation that matches each Sprite transform, indexed by it: rotations turn
    // counter-clockwise and are applied before the flips.
    private static final int[] MANIPULATIONS = {0, FLIP_VERTICAL, FLIP_HORIZONTAL,
            FLIP_HORIZONTAL + FLIP_VERTICAL, FLIP_VERTICAL + ROTATE_90, ROTATE_270, ROTATE_90,
            FLIP_HORIZONTAL + ROTATE_90};
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Sets the colour with its alpha byte on the AWT graphics that MicroEmulator's fillRect paints
     * with, so the next fill blends. Its Graphics class is reached by reflection, because the
     * emulator loads a second copy of it for the MIDlet.
     */
    public void setARGBColor(int argb) {
        try {
            Graphics2D awtGraphics = (Graphics2D) graphics.getClass().getMethod("getGraphics", new Class[0]).invoke(graphics, new Object[0]);
            awtGraphics.setColor(new Color(argb, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = 0;
        // Only the eight values in MANIPULATIONS are found; Nokia's DirectGraphics takes any mix
        // of flips and rotations.
        while (MANIPULATIONS[transform] != manipulation) {
            transform++;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
