/*
 * Walks the title screens on a phone whose records are wiped once before the class, pressing keys
 * through GameDriver and reading GameCanvas.state and GameCanvas.cursor after each press. The
 * states checked are 1 for the splash, 2 for the main menu, 14 and 15 for the two text screens,
 * and 100 once exit is chosen. The cursor indexes the main menu's entries, and a left press from
 * entry 0 wraps round to entry 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void newPhone() {
        GameDriver.wipeRecords();
    }

    @AfterClass
    public static void end() throws InterruptedException {
        GameDriver.stop();
    }

    @Test
    public void logoAndSplashThenAnyKeyOpensTheMainMenu() throws InterruptedException {
        GameDriver.start();
        // Right after start the game is still on state 1, and one key press must reach the menu
        // within three seconds.
        assertEquals(1, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(2, 3000);
    }

    @Test
    public void helpAndAboutShowTheirTextAndLeftSoftKeyGoesBack() throws InterruptedException {
        GameDriver.toMenu();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        // From entry 0, two steps left wrap through 5 to 4.
        assertEquals(4, GameCanvas.cursor);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(15, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameCanvas.state);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        // Coming back from the text screen puts the cursor on entry 0 again, so three steps left
        // go 0, 5, 4 and land on 3.
        assertEquals(3, GameCanvas.cursor);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(14, GameCanvas.state);
        // The help text scrolls up from its starting line.
        Thread.sleep(500);
        // Half a second gives the help text time to move its baseline above 142.
        assertTrue(GameDriver.canvas.textBaseY < 142);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void soundSettingIsKeptAcrossARestart() throws InterruptedException {
        GameDriver.toMenu();
        boolean before = GameCanvas.soundEnabled;
        // Continue is skipped while nothing is saved, so one step right lands on sound.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, GameCanvas.cursor);
        GameDriver.press(GameDriver.SELECT);
        // Selecting the sound entry flips the flag at once.
        assertEquals(!before, GameCanvas.soundEnabled);
        // Resetting the field in memory before the restart means the flipped value can only come
        // back from the stored records.
        GameCanvas.soundEnabled = before;
        GameDriver.toMenu();
        assertEquals(!before, GameCanvas.soundEnabled);
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws InterruptedException {
        GameDriver.toMenu();
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, GameCanvas.cursor);
        GameDriver.press(GameDriver.SELECT);
        // State 100 is set as soon as exit is chosen.
        assertEquals(100, GameCanvas.state);
        // The loop has ended, so nothing repaints any more.
        Thread.sleep(300);
        // Two frame counts taken 300 ms apart must be equal if the loop no longer runs.
        int frame = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.frameCount);
    }
}
