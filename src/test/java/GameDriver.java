import java.io.File;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM the way MicroEmulator's headless launcher does, and drives it
 * through GameCanvas's own key handlers. The game loop keeps running in its own thread.
 */
final class GameDriver {
    // Key codes of the phone the key table reads.
    static final int UP = -1, DOWN = -6, LEFT = -3, RIGHT = -4, SELECT = -20, LEFT_SOFT = -21,
            RIGHT_SOFT = -22;

    static GameCanvas canvas;

    /**
     * Starts the MIDlet. A phone starts it in a fresh VM, so the loop's statics go back to their
     * first values; the record stores stay.
     */
    static void start() throws InterruptedException {
        stop();
        GameCanvas.state = 0;
        GameCanvas.frameCount = 0;
        GameCanvas.cursor = 0;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AlphaProject"});
        waitForState(1, 15000);
        canvas = (GameCanvas) Display.getDisplay(AlphaProject.instance).getCurrent();
    }

    /** Removes every record store, as on a new phone (the pom points user.home into target). */
    static void wipeRecords() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Ends a running game loop, as exit does. */
    static void stop() throws InterruptedException {
        if (canvas != null) {
            GameCanvas.state = 100;
            Thread.sleep(300);
            canvas = null;
        }
    }

    /** Starts the MIDlet and opens the main menu with a key on the splash screen. */
    static void toMenu() throws InterruptedException {
        start();
        press(SELECT);
        waitForState(2, 3000);
    }

    /** From a new start, new game, skip the intro and wait for the map. */
    static void toMap() throws InterruptedException {
        toMenu();
        press(SELECT);
        waitForState(20, 3000);
        press(RIGHT_SOFT);
        waitForState(4, 10000);
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static void waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.state + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }
}
