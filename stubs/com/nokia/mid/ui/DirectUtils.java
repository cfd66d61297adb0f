/*
 * Gives the game DirectGraphics wrappers and filled images through MicroEmulator's MIDP classes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, with the members the game
 * calls.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /**
     * A mutable image filled with the colour argb. MicroEmulator's mutable images are opaque, so
     * the alpha is lost there.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
