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
        GameCanvas.soundEnabled = GameCanvas.slot0Saved = GameCanvas.bonusUnlocked = false;
        GameCanvas.slot1Saved = GameCanvas.slotFlag = GameCanvas.slot2Saved = false;
        GameCanvas.saveSlot = 0;
        GameCanvas.world = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AlphaProject"});
        waitForState(1, 15000);
        // The splash screen loads the music on its first frame; keys pressed meanwhile are missed.
        while (GameCanvas.frameCount < 3) {
            Thread.sleep(20);
        }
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

    /** The actor of the loaded level with this name. */
    static Actor actor(String name) {
        for (int i = 0; i < GameState.actors.length; i++) {
            if (GameState.actors[i].name.equals(name)) {
                return GameState.actors[i];
            }
        }
        throw new AssertionError("no actor " + name);
    }

    /** Puts the player just left of the actor, inside its touch box but clear of its body. */
    static void stepTo(String name) throws InterruptedException {
        stepTo(name, 20);
    }

    /** Puts the player this many pixels left of the actor; 10 or less meets its body. */
    static void stepTo(String name, int gap) throws InterruptedException {
        Actor target = actor(name);
        GameState.player.posX = target.posX - (gap << 8);
        GameState.player.posY = target.posY;
        // Actors count as touched only once the camera, which follows the player, shows them.
        for (int i = 0; i < 100 && !target.isOnScreen(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** Moves the player away from everyone, so contact with an actor ends. */
    static void stepAway() throws InterruptedException {
        GameState.player.posX = 100 << 8;
        GameState.player.posY = 450 << 8;
        Thread.sleep(300);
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
        // Lets the new state run its first frames.
        Thread.sleep(150);
    }
}
