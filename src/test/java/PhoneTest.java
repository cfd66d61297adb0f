/*
 * Shares one running game among all test classes: startPhone boots it for the first class only,
 * and every class then drives it with keys and waits on GameScreen.frameCount.
 */
import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless host, and drives it as the phone does:
 * keys through the screen's keyPressed and keyReleased, results read from the game's statics.
 */
public abstract class PhoneTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen2 screen;
    /**
     * A monster saved from the first map before any test clears the actors; place copies it.
     */
    static Unit enemy;

    @BeforeClass
    public static void startPhone() throws Exception {
        // screen is static, so the emulator starts only for the first test class and later classes
        // reuse it.
        if (screen == null) {
            // The system class loader makes the game's classes, statics included, the same ones
            // the tests read. "ARPG" names the MIDlet to start.
            Headless.main(new String[] {"--appclassloader", "system", "ARPG"});
            // introPanel is set once the game has loaded and shown its intro page.
            while (GameScreen2.introPanel == null) {
                Thread.sleep(5);
            }
            screen = GameScreen2.midlet.gameScreen;
            enemy = GameScreen2.map.actors[0];
            frames(1);
        }
    }

    /** Waits until n more frames have run; it returns in the gap between two frames. */
    static void frames(int n) {
        int end = GameScreen.frameCount + n;
        // Allowing 5 seconds a frame turns a stalled game loop into a failure instead of a hang.
        long deadline = System.currentTimeMillis() + 5000L * n;
        while (GameScreen.frameCount < end) {
            assertTrue("the game loop stopped", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Holds a key for the given number of frames, then lets it go. */
    static void hold(int keyCode, int frameCount) {
        screen.keyPressed(keyCode);
        frames(frameCount);
        screen.keyReleased(keyCode);
        frames(1);
    }

    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    static String[] lines(TextPanel panel) throws Exception {
        // lines is private in TextPanel, so it is read by reflection.
        Field lines = TextPanel.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (String[]) lines.get(panel);
    }
}
