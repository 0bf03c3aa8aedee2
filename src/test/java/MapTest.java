import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The tests of one class share a new game on a new phone. */
abstract class MapTest {
    @BeforeClass
    public static void newGame() throws InterruptedException {
        GameDriver.wipeRecords();
        GameDriver.toMap();
    }

    @AfterClass
    public static void end() throws InterruptedException {
        GameDriver.stop();
    }

    /** Leaves any screen for the map and steps away from everyone. */
    static void backOnTheMap() throws InterruptedException {
        for (int i = 0; i < 3 && GameCanvas.state != 4; i++) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        GameDriver.stepAway();
        GameDriver.waitForState(4, 1000);
    }
}
