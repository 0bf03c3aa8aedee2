/*
 * Covers talking to actors in a game shared by the class, from the map (state 4) with the player
 * away from everyone before each test. talkTo steps onto an actor, presses select, waits for the
 * dialog (state 5), checks that the touched actor has the asked name and returns GameState.dialog.
 * Some actors start their dialog on touch alone, and the tests check which line each shows, how
 * the story steps move on, where each choice leads and that a chest pays out once. Between talks
 * the player steps away, so the next approach is a new contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TalkTest extends MapTest {
    @Before
    public void onTheMap() throws InterruptedException {
        backOnTheMap();
    }

    /** Talks to the actor with select; returns the line it shows. */
    private static String talkTo(String name) throws InterruptedException {
        GameDriver.stepTo(name);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(5, 1000);
        // The name check makes sure the select reached the intended actor and not a neighbour.
        assertEquals(name, GameState.touchedActor.name);
        return GameState.dialog;
    }

    @Test
    public void liuBeiShowsHisLineAndHisStoryMovesOn() throws InterruptedException {
        // The chapter is set to 0 so the first line is the one for the story's start.
        GameCanvas.world.chapter = 0;
        assertEquals("line 0", talkTo("\u5218\u5907"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        assertEquals(1, GameCanvas.world.chapter);
        GameDriver.stepAway();
        assertEquals("line 3", talkTo("\u5218\u5907"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
    }

    @Test
    public void noticeBoardTalksOnTouch() throws InterruptedException {
        GameCanvas.world.chapter = 0;
        // The notice board opens its dialog on touch, without a select.
        GameDriver.stepTo("\u699c\u6587");
        GameDriver.waitForState(5, 1000);
        assertEquals("line 61", GameState.dialog);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("line 108", GameState.dialog);
        assertTrue(GameState.usePagedDialog);
        // Before the story starts the notice leads to one more line, and then stops talking on
        // touch.
        GameDriver.press(GameDriver.SELECT);
        assertEquals("line 60", GameState.dialog);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        // Bit 2 of the flags is what makes the board talk on touch.
        assertEquals(0, GameDriver.actor("\u699c\u6587").flags & 2);
    }

    @Test
    public void merchantAndHShowTheirLines() throws InterruptedException {
        assertEquals("line 28", talkTo("\u5546\u4eba"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        GameDriver.stepAway();
        // After the first confirm his step 1 shows line 30 until the main story reaches step 7.
        assertEquals("line 30", talkTo("\u5546\u4eba"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        GameDriver.stepAway();
        assertEquals("line 105", talkTo("H"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
    }

    @Test
    public void choicesOpenTheIdentifyMenuTheShopOrGoBack() throws InterruptedException {
        assertEquals("line 110", talkTo("\u732a\u5927\u6212"));
        // The dialog opens with a choice, and its first entry opens the identify menu.
        assertTrue(GameState.selecting);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(10, 1000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(4, 1000);
        GameDriver.stepAway();
        talkTo("\u732a\u5927\u6212");
        // The second choice closes the dialog and returns to the map.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        GameDriver.stepAway();
        // This actor's first choice leads to the shop instead.
        assertEquals("line 111", talkTo("\u9274\u5b9a\u4eba"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(12, 1000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(4, 1000);
    }

    @Test
    public void chestGivesAnItemAndGoldOnce() throws InterruptedException {
        Actor chest = GameDriver.actor("\u5b9d\u7bb1");
        int gold = GameState.player.gold;
        GameDriver.stepTo("\u5b9d\u7bb1");
        // Touching the chest opens its dialog without a select.
        GameDriver.waitForState(5, 1000);
        String item = GameState.itemNames[GameState.chestItemIndex];
        // The dialog begins with a fixed prefix followed by the name of the chosen item.
        assertTrue(GameState.dialog.startsWith("\u83b7\u5f97\u7269\u54c1  " + item));
        int money = GameState.money;
        // Level 5 is the first reward tier: 91 to 109 gold.
        assertTrue(money >= 91 && money <= 109);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(4, 1000);
        // The gold is paid when the dialog is confirmed, and bit 8 of the chest's flags is
        // cleared.
        assertEquals(gold + money, GameState.player.gold);
        assertEquals(0, chest.flags & 8);
        boolean found = false;
        // The item is looked for among the first ten consumable names.
        for (int i = 0; i < 10; i++) {
            found |= item.equals(GameState.player.consumableNames[i]);
        }
        assertTrue(found);
        GameDriver.stepAway();
        GameDriver.stepTo("\u5b9d\u7bb1");
        // A second touch opens no dialog, so the game stays on the map.
        assertEquals(4, GameCanvas.state);
    }
}
