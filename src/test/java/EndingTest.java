/*
 * Plays the last scripted step through the credits, then restarts the MIDlet to check that the
 * unlocked bonus and the saved player come back in slot 1. A hand-built actor record then checks
 * the level raise that slot 1 applies when actors are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Test;

public class EndingTest {
    /**
     * Stops the game loop once every test here has run.
     */
    @AfterClass
    public static void end() throws InterruptedException {
        GameDriver.stop();
    }

    @Test
    public void aHuasLastStepPlaysTheCreditsAndTheBonusIsKept() throws Exception {
        // Records are wiped first, so the only saved data is what this run writes.
        GameDriver.wipeRecords();
        GameDriver.toMap();
        GameCanvas.world.aHuaStep = 4;
        // This gold amount is checked again after the restart.
        GameState.player.gold = 4321;
        GameDriver.stepTo("\u963f\u82b1");
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(5, 1000);
        assertEquals("line 34", GameState.dialog);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(99, 1000);
        // The warning shows for 60 frames, then the credits unlock the bonus.
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.state == 99 && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertEquals(2, GameCanvas.state);
        assertTrue(GameCanvas.bonusUnlocked);
        // After a restart, new game opens the mode menu; slot 1 starts from the saved player.
        GameDriver.toMenu();
        assertTrue(GameCanvas.bonusUnlocked);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(18, 1000);
        // DOWN moves to the second mode entry, which the saveSlot assert below shows is slot 1.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(20, 1000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4, 10000);
        assertEquals(1, GameCanvas.saveSlot);
        assertEquals(4321, GameState.player.gold);
        // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
        assertEquals(217, GameState.player.posX >> 8);
        // In slot 1 every actor read is 30 levels stronger, up to 99.
        Actor monster = new Actor();
        // 98 + 30 is capped at 99.
        monster.readFrom(new DataInputStream(new ByteArrayInputStream(monsterRecord(98))));
        assertEquals(99, monster.level);
    }

    /** An actor record of kind 5 as the world data holds it. */
    private static byte[] monsterRecord(int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 5, 0, 8, 0});
        out.writeShort(100);
        out.writeShort(100);
        out.writeUTF("\u98df\u4eba\u82b1");
        // The level byte follows the name, which writeUTF stores after a two-byte length.
        out.write(new byte[] {(byte) level, 12});
        for (int i = 0; i < 8; i++) {
            out.writeShort(i < 4 ? 0 : 8);
        }
        return bytes.toByteArray();
    }
}
