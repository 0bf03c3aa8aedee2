/*
 * Drives whole journeys that cross a restart or a level change, so each test wipes the records and
 * sets up its own game; GameDriver.stop runs once after the class. One test walks through gates to
 * level 1 and back, one saves from the pause menu and continues after a restart, and one uses the
 * slot menu (state 18) with its confirm (13) and message (19) screens. The player's position is
 * moved straight onto a gate actor, and its touch starts the level change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Gates between levels, the pause menu's save, continue after a restart, the mode menu. */
public class SaveTest {
    /**
     * The two gate actors: the first leads from level 0 to level 1 and the second leads back.
     */
    static final String NORTH_GATE = "\u5317\u95e8", BACK_TO_TOWN = "\u56de\u57ce";

    @AfterClass
    public static void end() throws InterruptedException {
        GameDriver.stop();
    }

    /** Walks the player onto the gate; its touch starts the level change at once. */
    private static void enter(String gate) throws InterruptedException {
        Actor target = GameDriver.actor(gate);
        GameState.player.posX = target.posX;
        GameState.player.posY = target.posY;
        // State 11 covers the level change, and state 4 returns once the new level is up, within
        // five seconds.
        GameDriver.waitForState(11, 3000);
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void gateLeadsToLevelOneAndBack() throws InterruptedException {
        GameDriver.wipeRecords();
        GameDriver.toMap();
        Actor chest = GameDriver.actor("\u5b9d\u7bb1");
        // Clearing bit 8 of the chest's flags changes level 0, so the return can show whether the
        // change was kept.
        chest.flags &= ~8;
        enter(NORTH_GATE);
        assertEquals(1, GameState.currentLevel);
        // Entering through the gate puts the player at 292, 967 on level 1.
        assertEquals(292, GameState.player.posX >> 8);
        assertEquals(967, GameState.player.posY >> 8);
        enter(BACK_TO_TOWN);
        assertEquals(0, GameState.currentLevel);
        // Coming back puts the player at x 470 on level 0.
        assertEquals(470, GameState.player.posX >> 8);
        // What changed on level 0 before leaving is still so.
        assertEquals(0, GameDriver.actor("\u5b9d\u7bb1").flags & 8);
    }

    @Test
    public void savedGameContinuesAfterARestart() throws InterruptedException {
        GameDriver.wipeRecords();
        GameDriver.toMap();
        Character player = GameState.player;
        player.gold = 777;
        player.exp = 33;
        player.weaponName = "\u8f83\u597d\u7684\u65a9\u9a6c\u5200";
        player.posX = 300 << 8;
        GameCanvas.world.chapter = 5;
        // Bit 8 is cleared on this actor so the reload can show whether actor flags were saved.
        GameDriver.actor("\u5218\u5907").flags &= ~8;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(16, 1000);
        // In the pause menu one step down reaches the save entry; state 17 lasts while saving and
        // ends back on 16.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(17, 1000);
        GameDriver.waitForState(16, 3000);
        // toMenu restarts the game, so everything checked after the load comes from the saved
        // records.
        GameDriver.toMenu();
        // Continue is offered now that a game is saved.
        GameDriver.press(GameDriver.RIGHT);
        // With a save present, one step right stops on entry 1 instead of skipping it.
        assertEquals(1, GameCanvas.cursor);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 10000);
        // The reference is read again so the asserts look at the player object current after the
        // load.
        player = GameState.player;
        assertEquals(777, player.gold);
        assertEquals(33, player.exp);
        assertEquals("\u8f83\u597d\u7684\u65a9\u9a6c\u5200", player.weaponName);
        assertEquals(300, player.posX >> 8);
        assertEquals(5, GameCanvas.world.chapter);
        assertEquals(0, GameDriver.actor("\u5218\u5907").flags & 8);
    }

    @Test
    public void modeMenuAsksBeforeOverwritingAndSaysWhenASlotIsEmpty()
            throws InterruptedException {
        GameDriver.wipeRecords();
        GameDriver.toMenu();
        // Both flags are set in memory and written with saveOrLoadProgress(true); after the
        // restart, bonusUnlocked must come back from the records.
        GameCanvas.bonusUnlocked = true;
        GameCanvas.slot0Saved = true;
        GameCanvas.saveOrLoadProgress(true);
        GameDriver.toMenu();
        assertTrue(GameCanvas.bonusUnlocked);
        // Continue, slot 1: nothing saved there.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(18, 1000);
        // Slot 1 is empty, so choosing it shows state 19 for a while and then returns to the slot
        // menu.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(19, 1000);
        GameDriver.waitForState(18, 3000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(2, 1000);
        // New game over the used slot 0: no goes back, yes clears the slot and starts anew.
        assertEquals(0, GameCanvas.cursor);
        // New game opens the slot menu too; slot 0 is used, so choosing it asks in state 13.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(18, 1000);
        // The first answer selected goes back to the slot menu, and the second attempt moves left
        // to the other answer, which leads to state 20 and clears slot 0.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(13, 1000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(18, 1000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(13, 1000);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(20, 1000);
        assertTrue(!GameCanvas.slot0Saved);
    }
}
