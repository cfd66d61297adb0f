/*
 * Checks the engine rules the job tests lean on, against the live game that PhoneTest starts: path
 * search and tile collision on the loaded map, the per-frame key latch, TextPanel wrapping,
 * scrolling and selection, sprite sheet tables and turned frames, the tile map's ring-buffer
 * scrolling, and fixed-point trigonometry. Each test reads the game's statics directly. Tests that
 * move the shared hero or change the live map's tile attributes put them back in finally blocks,
 * so the jobs that follow find the game as it was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on. These run while the intro page is up (they come before JobsTest), so
 * the loop leaves the hero and the map to them.
 */
public class EngineRulesTest extends PhoneTest {

    @Test
    public void pathGoesRoundTheWallAndFailsForAWalledInGoal() {
        // findPath takes pixel points on a map of 22 by 16 pixel cells, so a cell's centre is col
        // * 22 + 11, row * 16 + 8. The test reads a return of 1 as a path found and 2 as none.
        Unit hero = GameScreen2.hero;
        TileMap map = GameScreen2.map.tileMap;
        // column 11 is a wall from row 3 to row 10; the shortest way from (10, 5) to (12, 5) is over its top
        assertEquals(1, hero.findPath(map, 10 * 22 + 11, 5 * 16 + 8, 12 * 22 + 11, 5 * 16 + 8));
        // Eight steps: up from row 5 to row 2 (3), across to column 12 over the wall's top (2),
        // and down to row 5 (3).
        assertEquals(8, hero.pathLength);
        int col = 10;
        int row = 5;
        // The path lists the cells after the start. Each must be one orthogonal step from the one
        // before and free (attribute 0), and the last must be the goal.
        for (int i = 0; i < hero.pathLength; i++) {
            assertEquals(1, Math.abs(hero.pathX[i] - col) + Math.abs(hero.pathY[i] - row));
            col = hero.pathX[i];
            row = hero.pathY[i];
            assertEquals(0, map.tileAttr[col][row]);
        }
        assertEquals(12, col);
        assertEquals(5, row);
        // from (1, 11) to (12, 7) the shortest route is 15 steps
        assertEquals(1, hero.findPath(map, 33, 184, 275, 120));
        // 15 is the bare Manhattan distance, 11 columns plus 4 rows, so the route passes below the
        // wall's end at row 10 with no detour.
        assertEquals(15, hero.pathLength);

        // a goal on a wall fails at once; a free goal walled in on all four sides after a full search
        assertEquals(2, hero.findPath(map, 33, 232, 11, 232));
        // tileAttr is the live map's own array, indexed [column][row]. The four walls put round
        // the goal cell (3, 14) must come out again in finally, or later tests would meet them.
        byte[][] attr = map.tileAttr;
        int[][] around = {{2, 14}, {4, 14}, {3, 13}, {3, 15}};
        try {
            for (int i = 0; i < around.length; i++) {
                attr[around[i][0]][around[i][1]] = 1;
            }
            assertEquals(2, hero.findPath(map, 33, 232, 77, 232));
            // A failed search also empties the path.
            assertEquals(0, hero.pathLength);
        } finally {
            for (int i = 0; i < around.length; i++) {
                attr[around[i][0]][around[i][1]] = 0;
            }
        }
    }

    /** Moves the hero up from the box whose left edge is at left and whose centre is at y, until a tile stops it. */
    private static Unit walkUp(int left, int y, int steps) {
        Unit hero = GameScreen2.hero;
        // Positions are fixed point with 8 fraction bits, and + binds tighter than <<, so this is
        // (left + width / 2) << 8: the centre x for the given left edge.
        hero.posX = left + hero.width / 2 << 8;
        hero.posY = y << 8;
        hero.facing = 0;
        for (int i = 0; i < steps; i++) {
            hero.moving = true;
            hero.move();
        }
        return hero;
    }

    @Test
    public void tilesBlockWholeAndHalfCellsAndSlideRoundCorners() {
        // The hero is the running game's own, so its position is saved here and restored in
        // finally.
        int savedX = GameScreen2.hero.posX;
        int savedY = GameScreen2.hero.posY;
        try {
            // row 0 is wall: the box's top stops at 16
            assertEquals(20 << 8, walkUp(30, 40, 10).posY);
            // cell (4, 5) blocks its right half (x 99 to 109): a box left of it passes, one over it stops at the row below
            assertTrue(walkUp(85, 104, 10).posY >> 8 < 80);
            // Cell (4, 5) spans x 88 to 109 and y 80 to 95. The box from 85 clears the blocked
            // half and walks past row 5. The box from 96 stops with its top on 96, the cell's
            // bottom, so its centre rests at 100.
            assertEquals(100 << 8, walkUp(96, 104, 10).posY);
            // cell (5, 5) blocks its left half (x 110 to 120)
            assertEquals(100 << 8, walkUp(111, 104, 10).posY);
            // A box starting at x 121 is past the blocked half, which ends at 120, so it goes
            // through.
            assertTrue(walkUp(121, 104, 10).posY >> 8 < 80);
            // the wall in column 11 above row 11: 3 pixels of overlap slide aside and walk on, 6 do not
            Unit hero = walkUp(231, 184, 3);
            // Column 11 spans x 242 to 263, and the wall's bottom is y 176. The box from 231
            // overlaps it by 3 pixels and is shifted left by exactly those 3, to 228. The box from
            // 234 overlaps by 6, keeps its x and stops with its top on 176, centre 180.
            assertEquals(228 + 7 << 8, hero.posX);
            assertTrue(hero.posY >> 8 < 180);
            hero = walkUp(234, 184, 3);
            assertEquals(234 + 7 << 8, hero.posX);
            assertEquals(180 << 8, hero.posY);
        } finally {
            GameScreen2.hero.posX = savedX;
            GameScreen2.hero.posY = savedY;
        }
    }

    @Test
    public void aTapWithinOneFrameStillCountsOnce() {
        // Starting in the gap after a frame lets the press and the release both fall before the
        // next frame.
        frames(1);
        // Key code 57 is MIDP's KEY_NUM9, which the game latches as bit 512. 55, KEY_NUM7, is bit
        // 128.
        screen.keyPressed(57);
        screen.keyReleased(57);
        frames(1);
        // The key was released before the frame ran, yet that frame still reports it pressed,
        // though not down.
        assertTrue(GameScreen.isKeyPressed(512));
        assertFalse(GameScreen.isKeyDown(512));
        frames(1);
        // A press shows for one frame only.
        assertFalse(GameScreen.isKeyPressed(512));

        // a held key is pressed on its first frame only
        screen.keyPressed(57);
        frames(1);
        assertTrue(GameScreen.isKeyPressed(512));
        frames(1);
        assertFalse(GameScreen.isKeyPressed(512));
        assertTrue(GameScreen.isKeyDown(512));
        // a tap while it is held reports the tapped key only
        screen.keyPressed(55);
        screen.keyReleased(55);
        frames(1);
        assertTrue(GameScreen.isKeyPressed(128));
        assertFalse(GameScreen.isKeyPressed(512));
        // Releasing 57 and running a frame leaves no key held for the last case.
        screen.keyReleased(57);
        frames(1);

        // two taps within one frame both count
        screen.keyPressed(55);
        screen.keyReleased(55);
        screen.keyPressed(57);
        screen.keyReleased(57);
        frames(1);
        assertTrue(GameScreen.isKeyPressed(128));
        assertTrue(GameScreen.isKeyPressed(512));
        frames(1);
    }

    @Test
    public void textWrapsAtTheWidthAndAtBars() throws Exception {
        // Each wrapped line has 60 - 2 * padding pixels, since padding is taken on both sides.
        TextPanel panel = new TextPanel(60, 100, 0, 0, false);
        String words = "佣兵天下控制方法行走攻击";
        // A bar ends a line, so "|a||b" adds the lines "a", "" and "b" after the wrapped words.
        panel.setText(words + "|a||b");
        String[] lines = lines(panel);
        StringBuffer joined = new StringBuffer();
        // All lines but the last three come from wrapping the words. Joined, they must give the
        // words back with nothing dropped or added.
        for (int i = 0; i < lines.length - 3; i++) {
            assertTrue(GameScreen.font.stringWidth(lines[i]) <= 60 - 2 * panel.padding);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 4);
        assertEquals(words, joined.toString());
        assertEquals("a", lines[lines.length - 3]);
        assertEquals("", lines[lines.length - 2]);
        assertEquals("b", lines[lines.length - 1]);

        // A bar at the very end adds no empty line after it.
        panel.setText("a|");
        assertArrayEquals(new String[] {"a"}, lines(panel));
    }

    /** Presses a key and lets the panel read it in the gap after that frame, as a page's update does. */
    private static void pressFor(TextPanel panel, int keyCode) {
        screen.keyPressed(keyCode);
        frames(1);
        // handleInput runs after the frame that latched the key and before the frame that clears
        // it, because a press shows for one frame only.
        panel.handleInput();
        screen.keyReleased(keyCode);
        frames(1);
    }

    @Test
    public void textScrollsWithinItsLinesAndSelectionWraps() {
        String[] six = {"1", "2", "3", "4", "5", "6"};
        // With third argument 0 the panel scrolls its lines by topRow. The menu below, with 1,
        // keeps a selected line instead.
        TextPanel panel = new TextPanel(100, 60, 0, 0, true);
        panel.setLines(six);
        int rows = panel.visibleRows;
        assertTrue(rows > 0 && rows < six.length);
        // UP at the top leaves topRow at 0. Seven DOWNs, more than there are lines, stop it at
        // six.length - rows, where the last line sits on the bottom row.
        pressFor(panel, UP);
        assertEquals(0, panel.topRow);
        for (int i = 0; i < six.length + 1; i++) {
            pressFor(panel, DOWN);
        }
        assertEquals(six.length - rows, panel.topRow);

        TextPanel menu = new TextPanel(100, 60, 1, 0, false);
        menu.setLines(six);
        // UP from the first item wraps to the last, index 5, and scrolls so that item is on the
        // bottom visible row. DOWN from there wraps to 0 and scrolls back to the top.
        pressFor(menu, UP);
        assertEquals(5, menu.selectedIndex);
        assertEquals(menu.visibleRows - 1, menu.selectedRow);
        pressFor(menu, DOWN);
        assertEquals(0, menu.selectedIndex);
        assertEquals(0, menu.topRow);

        // a scrolling menu with no lines still draws its bar
        TextPanel empty = new TextPanel(100, 60, 1, 0, true);
        empty.setText("");
        // The test passes if drawing with no lines does not throw.
        empty.drawLines(Image.createImage(100, 60).getGraphics(), 2);
    }

    @Test
    public void spriteSheetsReadFramesSequencesAndOffsets() {
        SpriteSheet hero = GameScreen.loadTileSet("/saruo.ani");
        assertEquals(2, hero.getCapacity());
        for (int seq = 0; seq < 8; seq++) {
            assertEquals(2, hero.getFrameCount(seq));
        }
        assertEquals(16, hero.getFrameWidthAt(7, 1));
        assertEquals(24, hero.getFrameHeightAt(7, 1));
        assertEquals(8, hero.getTableX(4, 1));
        assertEquals(20, hero.getTableY(4, 1));

        // a flying spell loops inside its direction group, so each type needs every group's frames
        for (int type = 0; type < 6; type++) {
            assertEquals(GameScreen2.magicDirections[type] * GameScreen2.magicFrames[type], GameScreen2.magicSprite.getFrameCount(type));
        }
        assertTrue(GameScreen2.magicSprite.getFrameCount(11) <= 11);

        SpriteSheet icons = GameScreen.loadTileSet("/icons.ani");
        assertEquals(40, icons.getCapacity());
        assertEquals(22, icons.getFrameWidth(39));
        assertEquals(21, icons.getFrameHeight(39));

        // codes 4 and 7 turn the frame, so a red 3 x 2 frame beside a blue column covers 2 x 3 in red
        Image image = Image.createImage(4, 2);
        Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 3, 2);
        g.setColor(0x0000FF);
        g.fillRect(3, 0, 1, 2);
        // The sheet's one frame takes the 3 x 2 red area at (0, 0), so the blue column at x 3 must
        // never show.
        SpriteSheet turned = new SpriteSheet(1, 0);
        turned.addImage(image);
        turned.addFrame(0, 0, 3, 2);
        for (int transform = 4; transform < 8; transform += 3) {
            // A new mutable MIDP image starts all white, so every pixel outside the turned frame
            // must read 0xFFFFFFFF.
            Image target = Image.createImage(4, 4);
            turned.drawFrame(target.getGraphics(), 0, 0, 0, transform);
            int[] rgb = pixels(target);
            // Pixel i lies at x = i % 4, y = i / 4, so only pixels with x < 2 and y < 3 may be
            // red.
            for (int i = 0; i < rgb.length; i++) {
                assertEquals(i % 4 < 2 && i / 4 < 3 ? 0xFFFF0000 : 0xFFFFFFFF, rgb[i]);
            }
        }
    }

    /**
     * With the scan length equal to the width, getRGB packs the rows one after another from index
     * 0.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The whole ring buffer as drawWrapped puts it on the screen, spare column and row included. */
    private static int[] drawnMap(TileMap map) {
        // The image covers the whole ring buffer, wrapCols by wrapRows cells, not just the view.
        Image image = Image.createImage(map.wrapCols * 22, map.wrapRows * 16);
        map.drawWrapped(image.getGraphics());
        return pixels(image);
    }

    @Test
    public void scrollingOnBothAxesAtOnceDrawsWhatAFullRedrawDraws() {
        Unit hero = GameScreen2.hero;
        int savedX = hero.posX;
        int savedY = hero.posY;
        // This map is its own, so its tileIds can change below without touching the game's map.
        // The hero is only borrowed as the target that follow keeps in view.
        TileMap map = new TileMap("/0");
        try {
            // The hero starts half a view right of and below (40, 10), inside column 1 and row 0.
            // Ten more pixels each way give (50, 20), past column 2's start at x 44 and row 1's at
            // y 16.
            hero.posX = 40 + GameScreen.viewWidth / 2 << 8;
            hero.posY = 10 + GameScreen.viewHeight / 2 << 8;
            map.follow(hero);
            // the camera crosses into column 2 and row 1 in one step; the new column is 11, with its wall from row 3
            hero.posX += 10 << 8;
            hero.posY += 10 << 8;
            map.follow(hero);
            int[] scrolled = drawnMap(map);
            // redraw repaints every cell of the buffer. Equal pixels mean the step that scrolled
            // both axes drew exactly the right cells.
            map.redraw();
            assertArrayEquals(scrolled, drawnMap(map));

            // a column of empty cells scrolls in without a draw of frame -1
            for (int row = 0; row < map.mapHeight; row++) {
                // The test passes if follow brings this column in without throwing.
                map.tileIds[12][row] = -1;
            }
            hero.posX += 22 << 8;
            map.follow(hero);
        } finally {
            hero.posX = savedX;
            hero.posY = savedY;
        }
    }

    @Test
    public void sineSquareRootAndDistance() {
        // Angles are in degrees and results are scaled by 256, so sine(90) is 256 and cosine(180)
        // is -256.
        assertEquals(0, GameScreen.sine(0));
        assertEquals(256, GameScreen.sine(90));
        assertEquals(196, GameScreen.sine(135));
        assertEquals(-256, GameScreen.sine(270));
        assertEquals(-44, GameScreen.sine(355));
        assertEquals(256, GameScreen.cosine(0));
        assertEquals(-256, GameScreen.cosine(180));
        // isqrt floors its result: 10 gives 3, and 4194303, one less than 2048 squared, gives
        // 2047. A negative input gives 0.
        assertEquals(3, GameScreen.isqrt(10));
        assertEquals(2047, GameScreen.isqrt(4194303));
        assertEquals(0, GameScreen.isqrt(-5));
        // two points, (320, 120) and (300, 100)
        assertEquals(28, GameScreen.distance(320, 120, 300, 100));
        assertEquals(5, GameScreen.distance(0, 0, 3, 4));
    }
}
