import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class NewGameTest extends MapTest {
    @Test
    public void newGameLeadsThroughIntroAndLoadingToAFreshPlayer() {
        Character player = GameState.player;
        assertEquals(1, player.level);
        assertEquals(150, player.hp);
        assertEquals(150, player.maxHp);
        assertEquals(150, player.mp);
        assertEquals(74, player.attackPower);
        assertEquals(100, player.gold);
        assertEquals("\u666e\u901a\u7684\u65ad\u7532\u5200", player.weaponName);
        assertEquals("\u592a\u884c\u5200\u6cd5", player.methodNames[0]);
        assertEquals(-1, player.skillLevels[0]);
    }

    @Test
    public void walkingMovesThePlayerTheCameraFollowsAndAWallStopsIt() throws InterruptedException {
        Character player = GameState.player;
        int x = player.posX >> 8;
        int camera = GameState.actionCode;
        GameDriver.canvas.keyPressed(GameDriver.RIGHT);
        Thread.sleep(800);
        assertEquals(7, player.animation);
        GameDriver.canvas.keyReleased(GameDriver.RIGHT);
        Thread.sleep(300);
        assertEquals(3, player.animation);
        assertTrue(player.posX >> 8 > x + 10);
        assertTrue(GameState.actionCode > camera);
        // The wall tiles of column 8 end at x 144; the player's box reaches 12 px to its left.
        GameDriver.hold(GameDriver.LEFT, 4000);
        assertEquals(156, player.posX >> 8);
    }

    @Test
    public void minimizeAndRestoreKeepTheRunningCanvasAnsweringKeys() throws Exception {
        // MicroEmulator's window pauses and restarts the MIDlet on minimize and restore.
        MIDletAccess access = MIDletBridge.getMIDletAccess(AlphaProject.instance);
        access.pauseApp();
        access.startApp();
        Thread.sleep(300);
        assertSame(GameDriver.canvas, Display.getDisplay(AlphaProject.instance).getCurrent());
        int x = GameState.player.posX;
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertTrue(GameState.player.posX > x);
    }
}
