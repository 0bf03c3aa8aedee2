/*
 * Checks the map music and the debug keys in one game shared by the class through MapTest. Track 0
 * must play while sound is on and stop in the pause menu (state 16). The number keys change the
 * player and the world directly: '#' and '*' step the level with its stats, '9' makes gates stop
 * talking and '0' turns on fast walking. Each test puts back the switches it turns on, for the
 * tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicAndDebugTest extends MapTest {
    @Test
    public void theMapPlaysTrackZeroWhileSoundIsOnAndPausingStopsIt() throws InterruptedException {
        // The flag is set directly, and 300 ms lets the game loop start track 0.
        GameCanvas.soundEnabled = true;
        Thread.sleep(300);
        assertEquals(Player.STARTED, GameCanvas.tracks[0].getState());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(16, 1000);
        assertTrue(GameCanvas.tracks[0].getState() != Player.STARTED);
        // Sound is off before the game resumes, so returning to the map must leave the track
        // stopped.
        GameCanvas.soundEnabled = false;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        Thread.sleep(300);
        assertTrue(GameCanvas.tracks[0].getState() != Player.STARTED);
    }

    @Test
    public void poundAndStarLevelUpAndDownButNotBelowOne() throws InterruptedException {
        Character player = GameState.player;
        GameDriver.press('#');
        // From level 1, one '#' gives these level 2 values, with exp at 21.
        assertEquals(2, player.level);
        assertEquals(200, player.maxHp);
        assertEquals(200, player.hp);
        assertEquals(200, player.maxMp);
        assertEquals(86, player.attackPower);
        assertEquals(46, player.defensePower);
        assertEquals(26, player.agility);
        assertEquals(21, player.exp);
        GameDriver.press('*');
        // The second '*' finds the player already on level 1 and leaves the level there.
        GameDriver.press('*');
        assertEquals(1, player.level);
        assertEquals(150, player.maxHp);
        assertEquals(0, player.exp);
    }

    @Test
    public void zeroAndNineToggleFastWalkingAndOpenGates() throws InterruptedException {
        Actor gate = GameDriver.actor("\u5317\u95e8");
        // Bit 1 of the flags makes the gate a talker, as the next assert shows.
        gate.flags |= 1;
        assertTrue(gate.isTalker());
        GameDriver.press('9');
        assertTrue(GameCanvas.debugOpenGates);
        // With debugOpenGates on, the gate stops being a talker even though bit 1 is still set.
        assertFalse(gate.isTalker());
        // The second '9' and clearing bit 1 put the gate back as it was.
        GameDriver.press('9');
        gate.flags &= ~1;
        GameDriver.press('0');
        assertTrue(GameCanvas.debugCheats);
        // keyPressed is called without a release, so the key stays held for the whole wait.
        GameDriver.canvas.keyPressed(GameDriver.RIGHT);
        Thread.sleep(300);
        // Positions carry 8 fraction bits, so 2048 is 8 pixels per step.
        assertEquals(2048, GameState.player.velocityX);
        GameDriver.canvas.keyReleased(GameDriver.RIGHT);
        GameDriver.press('0');
        assertFalse(GameCanvas.debugCheats);
    }
}
