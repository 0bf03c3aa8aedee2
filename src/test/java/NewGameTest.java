/*
 * Checks what a new game sets up and how the running game behaves, in one game shared by the class
 * through MapTest. It covers the player's starting values, walking with the camera and a wall,
 * reading a sprite table from a byte stream, and a pause and restart of the MIDlet. Positions are
 * fixed point with 8 fraction bits, so a shift right by 8 gives pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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
        // -1 in the first slot of the unidentified items means the slot is empty.
        assertEquals(-1, player.unidentifiedItems[0]);
    }

    @Test
    public void walkingMovesThePlayerTheCameraFollowsAndAWallStopsIt() throws InterruptedException {
        Character player = GameState.player;
        int x = player.posX >> 8;
        int camera = GameState.cameraX;
        GameDriver.canvas.keyPressed(GameDriver.RIGHT);
        Thread.sleep(800);
        // While the key is held the player shows animation 7, and after release it falls back to
        // 3.
        assertEquals(7, player.animation);
        GameDriver.canvas.keyReleased(GameDriver.RIGHT);
        Thread.sleep(300);
        assertEquals(3, player.animation);
        assertTrue(player.posX >> 8 > x + 10);
        // Walking right must move both the player and the camera.
        assertTrue(GameState.cameraX > camera);
        // The wall tiles of column 8 end at x 144; the player's box reaches 12 px to its left.
        GameDriver.hold(GameDriver.LEFT, 4000);
        assertEquals(156, player.posX >> 8);
    }

    @Test
    public void spriteTablesReadWholeFromAStreamAndDrawPartsAbove127() throws Exception {
        // 200 rects of 8 x 8, one frame whose part uses rect 199, one one-step animation.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table starts with a leading short, then a rect count of 200 with four bytes per rect
        // (x, y, w, h), then the frame count and frame bytes, then the animation count and
        // animation bytes.
        out.writeShort(0);
        out.writeShort(200);
        for (int i = 0; i < 200; i++) {
            out.write(new byte[] {0, 0, 8, 8});
        }
        out.writeShort(1);
        // In Java (byte) 199 is -57, so the loader must read this part's rect index as unsigned to
        // reach rect 199.
        out.write(new byte[] {0, 1, (byte) 199, 0, 4, 4});
        out.writeShort(1);
        out.write(new byte[] {4, 1, 0, 5, 3});
        // A stream that hands over one byte per read, as a resource stream may.
        Item item = new Item();
        // FilterInputStream.read(byte[]) also goes through the overridden three-argument read, so
        // every read returns at most one byte and the loader must keep reading until each block is
        // complete.
        item.load(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        }));
        // The asserts check the last frame byte, the fourth animation byte and the fifth animation
        // byte, so each block was read to its end.
        assertEquals(4, item.partData[0][3]);
        assertEquals(5, item.frameTiming[0][1]);
        assertEquals(3, item.actionFlags[0]);
        // Pausing the loop and waiting 200 ms keeps it from painting while the test swaps in its
        // own Graphics.
        GameCanvas.paused = true;
        Thread.sleep(200);
        try {
            // The draw goes onto an off-screen 176 x 208 image and must finish without an
            // exception when the part uses rect 199.
            GameCanvas.graphics = Image.createImage(176, 208).getGraphics();
            item.draw(20, 20, false, 0);
        } finally {
            GameCanvas.paused = false;
        }
    }

    @Test
    public void minimizeAndRestoreKeepTheRunningCanvasAnsweringKeys() throws Exception {
        // MicroEmulator's window pauses and restarts the MIDlet on minimize and restore.
        MIDletAccess access = MIDletBridge.getMIDletAccess(AlphaProject.instance);
        // pauseApp then startApp is the call order the emulator uses on minimize and restore.
        access.pauseApp();
        access.startApp();
        Thread.sleep(300);
        // The restarted MIDlet must show the same canvas rather than a new one.
        assertSame(GameDriver.canvas, Display.getDisplay(AlphaProject.instance).getCurrent());
        int x = GameState.player.posX;
        GameDriver.hold(GameDriver.RIGHT, 500);
        // Holding right for half a second moves the player, so key input still reaches the running
        // canvas.
        assertTrue(GameState.player.posX > x);
    }
}
