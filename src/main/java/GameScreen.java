/*
 * Runs a fixed-rate game loop on its own thread over a full-screen canvas, and holds the drawing,
 * loading and integer-math helpers the game uses. run calls init once. Each frame it turns the key
 * bit mask into pressed edges, calls update, waits for the repaint to finish and sleeps toward a
 * 50 ms frame. When quit is set it stops and calls destroy. Key events change keysDown under the
 * same lock that guards the per-frame snapshot. View geometry, key state and the frame counter are
 * static, so TileMap reads and rewrites them directly.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FullCanvas
        implements Runnable {
    // sin(0..90 degrees) in 10 degree steps, scaled by 256
    private static final int[] sineTable = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
    public static boolean quit = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The constructor makes the view the whole screen, and TileMap.layout shrinks and centres it
     * when the map is smaller than the screen.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    private static int keysDown = 0;
    private static int keysDownPrev = 0;
    /**
     * Keys that went down since the last snapshot, plus keys tapped within one frame; rebuilt once
     * per frame and read through isKeyPressed.
     */
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * Keys pressed and released again before any snapshot saw them; the next snapshot reports them
     * as pressed and released, then clears this.
     */
    private static int keysReleasedPending = 0;
    private static int lastKeyFrame = 0;
    public static int frameCount = 0;

    public GameScreen() {
        new Thread(this).start();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewOffsetY = 0;
        viewOffsetX = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
    }

    public void run() {
        long elapsedTime = 0;
        init();

        while (!quit) {
            long start = System.currentTimeMillis();

            // The key handlers hold the same lock, so no key event lands between these reads and
            // the clear below.
            synchronized (this) {
                // These are bits set now but not at the last snapshot: keysDownPrev 0110 and
                // keysDown 1100 give 1000. A tapped key is already gone from keysDown, so only the
                // pending bits make it show.
                keysPressed = ~keysDownPrev & keysDown;
                keysPressed |= keysReleasedPending;

                keysReleased = keysDownPrev & ~keysDown;
                keysReleased |= keysReleasedPending;

                keysDownPrev = keysDown;
                keysReleasedPending = 0;
            }

            // serviceRepaints waits until paint has returned, so each paint shows this frame's
            // update and frameCount only changes between paints.
            update();
            repaint();
            serviceRepaints();


            ++frameCount;
            System.gc();

            // Sleeps out the rest of a 50 ms frame: 30 ms of work leaves a 20 ms sleep, and a
            // frame over budget still sleeps 1 ms.
            long sleepTime = 50 - (System.currentTimeMillis() - start);
            if (sleepTime < 1L) {
                sleepTime = 1L;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException interruptedException) {
                ;
            }
        }

        destroy();
    }

    /**
     * Sets one bit per recognised key code; other codes change nothing and leave lastKeyFrame
     * alone.
     */
    public synchronized void keyPressed(int keyCode) {
        boolean knownKey = true;
        switch (keyCode) {
            case -6:
                keysDown |= 1024;
                break;
            case -7:
                keysDown |= 2048;
                break;
            case -5:
                keysDown |= 32;
                break;
            case -4:
                keysDown |= 64;
                break;
            case -3:
                keysDown |= 16;
                break;
            case -2:
                keysDown |= 256;
                break;
            case -1:
                keysDown |= 4;
                break;
            case 35:
                keysDown |= 8192;
                break;
            case 42:
                keysDown |= 4096;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digit codes 48 to 57 get bits 1 to 512, so code 53 gives 1 << 5 = 32. Codes 50,
                // 52, 53, 54 and 56 share bits 4, 16, 32, 64 and 256 with codes -1, -3, -5, -4 and
                // -2, so a mask test cannot tell those pairs apart.
                keysDown |= 1 << keyCode - 48;
                break;
            default:
                knownKey = false;
        }

        if (knownKey) {
            lastKeyFrame = frameCount;
        }

    }

    public synchronized void keyReleased(int keyCode) {
        boolean knownKey = true;
        int prevKeys = keysDown;
        switch (keyCode) {
            case -6:
                keysDown &= ~1024;
                break;
            case -7:
                keysDown &= ~2048;
                break;
            case -5:
                keysDown &= ~32;
                break;
            case -4:
                keysDown &= ~64;
                break;
            case -3:
                keysDown &= ~16;
                break;
            case -2:
                keysDown &= ~256;
                break;
            case -1:
                keysDown &= ~4;
                break;
            case 35:
                keysDown &= ~8192;
                break;
            case 42:
                keysDown &= ~4096;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                keysDown &= ~(1 << keyCode - 48);
                break;
            default:
                knownKey = false;
        }

        // a key pressed and released within the same frame still counts as pressed
        if (knownKey && lastKeyFrame == frameCount) {
            // Adds only the released key, so keys still held are not reported again, and earlier
            // taps in the same frame stay pending.
            keysReleasedPending |= prevKeys & ~keysDown;
        }

    }

    /**
     * The argument is a bit mask, not a key code; it is true when any of its bits is held, so
     * isKeyDown(16 | 64) tests two keys at once.
     */
    public static boolean isKeyDown(int keyCode) {
        return (keysDown & keyCode) != 0;
    }

    public static boolean isKeyPressed(int keyCode) {
        return (keysPressed & keyCode) != 0;
    }

    public abstract void init();

    public abstract void update();

    public abstract void destroy();

    public static Image loadImage(String image) {
        Image img = null;

        try {
            System.out.println(image + " loaded");
            img = Image.createImage(image);
            return img;
        } catch (Exception e) {
            System.out.println("[Error]mylibN40.GameMain.loadImg: Can not open file" + image);
            img = null;
            return img;
        }
    }

    /**
     * clip holds x, y, width and height. The new image is filled with ARGB 0, which is fully
     * transparent, and the source is drawn shifted by minus x and minus y, so source pixel (x, y)
     * lands at its origin.
     */
    public static Image loadImageCropped(String img, int[] clip) {
        Image image = loadImage(img);
        Image ret = DirectUtils.createImage(clip[2], clip[3], 0);
        Graphics g = ret.getGraphics();
        g.drawImage(image, -clip[0], -clip[1], Graphics.TOP | Graphics.LEFT);
        return ret;
    }

    public static void drawImageClipped(Graphics g, int x, int y, Image image,
                                          int clipX, int clipY, int clipW, int clipH) {
        // The clip at (x + clipX, y + clipY) lands on screen at (x, y), and the image lands at (x
        // - clipX, y - clipY). With x = 10 and clipX = 22, source column 22 shows at screen column
        // 10. The clip is then reset to the whole screen, not to what the caller had.
        g.translate(-clipX, -clipY);
        g.setClip(x + clipX, y + clipY, clipW, clipH);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.translate(clipX, clipY);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawImageTiledRow(Graphics g, Image image, int cell,
                                           int x, int y, int width, int height) {
        // Draws cell number cell, each width pixels wide, of a strip placed at (x, y).
        // With cell = 2 and width = 16 it shows source columns 32 to 47.
        g.translate(-cell * width, 0);
        g.setClip(x + cell * width, y, width, height);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.translate(cell * width, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void fillRectAlpha(Graphics g, int x, int y, int width,
                                           int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // -16777216 is 0xFF000000, the alpha byte. Alpha 255 draws through plain Graphics, other
        // non-zero alpha blends through DirectGraphics, and alpha 0 draws nothing.
        if ((argb & -16777216) == -16777216) {
            g.setColor(argb);
            g.fillRect(x, y, width, height);
        } else if ((argb & -16777216) != 0) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(argb);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Each strip stops one pixel short, so no pixel is filled twice and translucent corners are
     * not doubled. With width 5 and height 3, the top covers x to x+3, the right covers rows y to
     * y+1, the bottom covers x+1 to x+4 and the left covers rows y+1 to y+2.
     */
    public static final void drawRectOutline(Graphics g, int x, int y, int width,
                                             int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }

        fillRectAlpha(g, x, y, width - 1, 1, argb);
        fillRectAlpha(g, x + width - 1, y, 1, height - 1, argb);
        fillRectAlpha(g, x + 1, y + height - 1, width - 1, 1, argb);
        fillRectAlpha(g, x, y + 1, 1, height - 1, argb);
    }

    /**
     * borderArgb[0] fills the inside, and each later entry draws a one-pixel ring further out.
     * With three colours the fill is at (x+2, y+2) and width-4 wide, ring 1 is at (x+1, y+1) and
     * width-2 wide, and ring 2 is at (x, y) at full width.
     */
    public static void drawRingBorder(Graphics g, int x, int y,
                                        int width, int height, int[] borderArgb) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int ringThickness = borderArgb.length - 1;
        fillRectAlpha(g, x + ringThickness, y + ringThickness,
                width - ringThickness * 2, height - ringThickness * 2, borderArgb[0]);

        for (int ringID = 1; ringID < borderArgb.length; ++ringID) {
            drawRectOutline(g, x + ringThickness - ringID, y
                    + ringThickness - ringID, width - ringThickness * 2 + ringID * 2,
                    height - ringThickness * 2 + ringID * 2, borderArgb[ringID]);
        }

    }

    /**
     * Repeats frame id over the area, rounding the counts up: a width of 50 with 22-pixel frames
     * gives (50 + 21) / 22 = 3 columns. Drawing is bracketed by SpriteSheet.setClipRect and
     * SpriteSheet.resetClip.
     */
    public static void drawTiledLayer(SpriteSheet sheet, int id, int x, int y,
                                      int width, int height, int transform) {
        int imageY = y;
        int lastColumn = (width + sheet.getFrameWidth(id) - 1)
                / sheet.getFrameWidth(id) - 1;
        SpriteSheet.setClipRect(x, y, width, height);

        for (int row = (height + sheet.getFrameHeight(id) - 1)
                / sheet.getFrameHeight(id) - 1; row >= 0; --row) {
            int imageX = x;

            for (int column = lastColumn; column >= 0; --column) {
                sheet.drawFrameHere(id, imageX, imageY, transform);
                imageX += sheet.getFrameWidth(id);
            }

            imageY += sheet.getFrameHeight(id);
        }

        SpriteSheet.resetClip();
    }

    /**
     * Frame 2 is tiled as the background only when the sheet holds exactly three frames, otherwise
     * bgColor fills it. Frame 1 is tiled along all four edges when there is more than one frame.
     * Frame 0 sits at the four corners, padding pixels outside the panel.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height,
                                 SpriteSheet sheet, int bgColor, int padding) {
        if (sheet.getCapacity() == 3) {
            drawTiledLayer(sheet, 2, x, y, width, height, 0);
        } else {
            fillRectAlpha(g, x, y, width, height, bgColor);
        }

        if (sheet.getCapacity() > 1) {
            drawTiledLayer(sheet, 1, x, y, sheet.getFrameWidth(1), height, 6);
            drawTiledLayer(sheet, 1, x + width - sheet.getFrameWidth(1), y,
                    sheet.getFrameWidth(1), height, 5);
            drawTiledLayer(sheet, 1, x, y, width, sheet.getFrameHeight(1), 0);
            drawTiledLayer(sheet, 1, x, y + height - sheet.getFrameHeight(1),
                    width, sheet.getFrameHeight(1), 1);
        }

        sheet.drawFrameDefault(0, x - padding, y - padding);
        sheet.drawFrameHere(0, x + width + padding - sheet.getFrameWidth(0), y
                - padding, 2);
        sheet.drawFrameHere(0, x - padding, y + height + padding
                        - sheet.getFrameHeight(0), 1);
        sheet.drawFrameHere(0, x + width + padding - sheet.getFrameWidth(0), y
                + height + padding - sheet.getFrameHeight(0), 3);
    }

    public static final int textWidth(String text) {
        return font.stringWidth(text) - 1;
    }

    /**
     * Style 1 puts the border colour once, one pixel right and down. Style 2 puts it at all nine
     * offsets from -1 to +1. Other styles draw only the text. The text is drawn last, so it stays
     * on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y,
                                          int txtColor, int bdColor, int style, int anchor) {
        int dy;
        int dx;
        switch (style) {
            case 1:
                g.setColor(bdColor);
                g.drawString(text, x + 1, y + 1, anchor);
                break;
            case 2:
                g.setColor(bdColor);

                for (dy = 2; dy >= 0; --dy) {
                    for (dx = 2; dx >= 0; --dx) {
                        g.drawString(text, x - 1 + dx, y - 1 + dy, anchor);
                    }
                }
                break;
            default:
                break;
        }

        g.setColor(txtColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Little-endian: byte1 is low and byte2 is high, each first lifted into 0 to 255. (-1, 1)
     * gives 255 | 256 = 511, and the cast turns (-1, -1) into -1.
     */
    private static short readShort(int byte1, int byte2) {
        int signedByte0 = byte1;
        int signedByte1 = byte2;
        if (signedByte0 < 0) {
            signedByte0 += 256;
        }

        if (signedByte1 < 0) {
            signedByte1 += 256;
        }

        return (short) (signedByte0 | signedByte1 << 8);
    }

    /**
     * The header holds a refs flag byte, a two-byte frame capacity, a sequence count and an image
     * count. Each image then gives a length-prefixed name, loaded as /name.png, and its six-value
     * frame grids. Each sequence follows with its frame and transform bytes, plus a ref byte when
     * the flag is 0. With flag 0, a table of short pairs comes last.
     */
    public static SpriteSheet loadTileSet(String file) {
        SpriteSheet sheet = null;
        InputStream in = file.getClass().getResourceAsStream(file);

        try {
            byte refsFlag = (byte) in.read();
            short frameCapacity = readShort((byte) in.read(),
                    (byte) in.read());
            byte seqCount = (byte) in.read();
            byte imageCount = (byte) in.read();
            sheet = new SpriteSheet(frameCapacity, seqCount);

            int seq;
            int length;
            byte[] imageFile;
            for (seq = 0; seq < imageCount; ++seq) {
                imageFile = new byte[(byte) in.read()];
                in.read(imageFile);
                String imgFile = new String(imageFile);
                sheet.addImage(loadImage("/" + imgFile + ".png"));
                length = (byte) in.read();

                for (int grid = 0; grid < length; ++grid) {
                    sheet.addFrameGrid(
                            readShort((byte) in.read(), (byte) in.read()),
                            readShort((byte) in.read(), (byte) in.read()),
                            readShort((byte) in.read(), (byte) in.read()),
                            readShort((byte) in.read(), (byte) in.read()),
                            readShort((byte) in.read(), (byte) in.read()),
                            readShort((byte) in.read(), (byte) in.read()));                }
            }

            for (seq = 0; seq < seqCount; ++seq) {
                length = readShort((byte) in.read(), (byte) in.read());
                byte[] frames = new byte[length];
                byte[] transforms = new byte[length];
                byte[] refs = null;
                if (refsFlag == 0) {
                    refs = new byte[length];
                }

                for (int step = 0; step < length; ++step) {
                    frames[step] = (byte) in.read();
                    transforms[step] = (byte) in.read();
                    if (refsFlag == 0) {
                        refs[step] = (byte) in.read();
                    }
                }

                sheet.setFrameSeq(seq, frames);
                sheet.setFrameTransforms(seq, transforms);
                sheet.setFrameRefs(seq, refs);
            }

            if (refsFlag == 0 && seqCount > 0) {
                short pairCount = readShort((byte) in.read(),
                        (byte) in.read());
                int tableLength = pairCount << 1;
                short[] table = new short[tableLength];

                int i;
                for (i = 0; i < tableLength; i += 2) {
                    table[i] = readShort(
                            (byte) in.read(), (byte) in.read());
                    table[i + 1] = readShort(
                            (byte) in.read(), (byte) in.read());                }

                sheet.setTable(table);
            }

            in.close();
        } catch (Exception e) {
            // Errors are only printed. The result is null if reading fails before the SpriteSheet
            // exists, including a missing resource; otherwise it is the partly filled sheet.
            e.printStackTrace();
        }

        return sheet;
    }

    // angle in degrees, result scaled by 256
    public static int sine(int i) {
        // Rounds down to a 10-degree step and folds it into the table's quadrant: 135 gives step
        // 13 and sineTable[5] = 196, and 200 gives step 20 and -sineTable[2] = -88.
        i = i / 10 % 36;
        if (i <= 9) {
            return sineTable[i];
        } else if (i <= 18) {
            return sineTable[18 - i];
        } else {
            return i <= 27 ? -sineTable[i - 18] : -sineTable[36 - i];
        }
    }

    public static int cosine(int i) {
        return sine(i + 90);
    }

    // integer square root, bit by bit
    public static int isqrt(int x) {
        // Builds the root two bits at a time, from 4 to the 10th down to 1. For x = 10, i = 4
        // first fits, leaving remainder 6 and result 4. At i = 1 the result halves to 2, then 5
        // fits and the result becomes 3.
        int result = 0;

        for (int i = 1048576; i != 0; i >>= 2) {
            int b = result + i;
            result >>= 1;
            if (b <= x) {
                x -= b;
                result += i;
            }
        }

        return result;
    }

    /**
     * Arguments come as two points, x1, y1 and x2, y2. The result is exact only while the
     * squared sum stays below 4194304, which means a distance under 2048.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        // distance(0, 0, 3, 4) is isqrt(25) = 5. Results round down, so (0, 0) to (1, 1) gives 1.
        return isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }
}
