/*
 * Round-trips three record layouts in a game shared by the class: the player through saveOrLoad,
 * the story steps through persistGlobalState, and the level 0 actors through persistActorStates.
 * Each test sets distinct values, writes them with true, overwrites the fields, reads them back
 * with false and compares. The game sits in the pause menu (state 16) for the whole class, so the
 * loop changes nothing between a write and a read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each record layout read back by its own reader gives what its writer wrote. */
public class RecordsTest extends MapTest {
    @BeforeClass
    public static void pause() throws InterruptedException {
        // Paused, so the game loop does not touch the values meanwhile.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(16, 1000);
    }

    @Test
    public void playerRecord() {
        Character player = GameState.player;
        // Each field gets its own value, so two fields swapped in the layout would fail. 70000 and
        // 123456 do not fit in 16 bits, and the negative stats check that the sign is kept.
        player.level = 7;
        player.exp = 70000;
        player.hp = 301;
        player.mp = 302;
        player.maxHp = 303;
        player.maxMp = 304;
        player.gold = 123456;
        player.attackPower = 305;
        player.defensePower = 306;
        player.agility = 307;
        player.bookStats[6] = 700;
        player.weaponBag[9] = "\u65a9\u9a6c\u5200";
        player.weaponBagStats[59] = 999;
        player.shoesBag[4] = "\u8349\u978b";
        player.consumableData[5] = 1200;
        player.methodStats[1] = -100;
        player.skillStats[16] = -700;
        player.unidentifiedItems[9] = 12;
        // The clones keep the values as written even if loading fills the same arrays in place.
        String[][] names = {player.weaponBag.clone(), player.shoesBag.clone(),
            player.bookBag.clone(), player.consumableNames.clone(), player.skillList.clone()};
        int[][] data = {player.weaponStats.clone(), player.bookStats.clone(),
            player.weaponBagStats.clone(), player.bookBagStats.clone(),
            player.consumableData.clone(), player.methodStats.clone(), player.skillStats.clone(),
            player.unidentifiedItems.clone()};
        // true writes the record; the read below passes false.
        GameCanvas.world.saveOrLoad(true, false);
        // initialize and the assignments after it leave every checked field different from what
        // was written, so a field the reader skipped would fail.
        player.initialize();
        player.level = 1;
        player.exp = player.gold = player.attackPower = player.defensePower = player.agility = 0;
        GameCanvas.world.saveOrLoad(false, false);
        assertEquals(7, player.level);
        assertEquals(70000, player.exp);
        assertEquals(301, player.hp);
        assertEquals(302, player.mp);
        assertEquals(303, player.maxHp);
        assertEquals(304, player.maxMp);
        assertEquals(123456, player.gold);
        assertEquals(305, player.attackPower);
        assertEquals(306, player.defensePower);
        assertEquals(307, player.agility);
        // assertArrayEquals on nested arrays compares each inner array element by element.
        assertArrayEquals(names, new String[][] {player.weaponBag, player.shoesBag,
            player.bookBag, player.consumableNames, player.skillList});
        assertArrayEquals(data, new int[][] {player.weaponStats, player.bookStats,
            player.weaponBagStats, player.bookBagStats, player.consumableData,
            player.methodStats, player.skillStats, player.unidentifiedItems});
    }

    @Test
    public void storyRecord() {
        GameState world = GameCanvas.world;
        // Each story step gets a different value, so two steps read from each other's place in the
        // record would fail.
        world.noticeBoardStep = 1;
        world.chapter = 3;
        world.aHuaStep = 4;
        world.innkeeperStep = 7;
        world.sideEventsSeen = 14;
        world.zhangFeiStep = 10;
        world.xiaodaoStep = 18;
        world.uncleShuStep = 24;
        world.persistGlobalState(true);
        // Zeroing everything before the read shows the values come from the record.
        world.noticeBoardStep = world.chapter = world.aHuaStep = world.innkeeperStep = 0;
        world.sideEventsSeen = 0;
        world.zhangFeiStep = world.xiaodaoStep = world.uncleShuStep = 0;
        world.persistGlobalState(false);
        assertEquals(1, world.noticeBoardStep);
        assertEquals(3, world.chapter);
        assertEquals(4, world.aHuaStep);
        assertEquals(7, world.innkeeperStep);
        assertEquals(14, world.sideEventsSeen);
        assertEquals(10, world.zhangFeiStep);
        assertEquals(18, world.xiaodaoStep);
        assertEquals(24, world.uncleShuStep);
    }

    @Test
    public void actorRecord() {
        Actor liuBei = GameDriver.actor("\u5218\u5907");
        Actor chest = GameDriver.actor("\u5b9d\u7bb1");
        // Flags 3, the contact mark and a position of 321 px make up one actor's state; the chest
        // at 0 checks a second actor in the same record.
        liuBei.flags = 3;
        liuBei.contactHandled = true;
        liuBei.posX = 321 << 8;
        chest.flags = 0;
        // Index 0 selects level 0's actors, and true writes.
        GameCanvas.world.persistActorStates(0, true);
        // 15 sets every bit that the two flags values could hold, so any bit the reader missed
        // would show.
        liuBei.flags = chest.flags = 15;
        liuBei.contactHandled = false;
        liuBei.posX = 0;
        GameCanvas.world.persistActorStates(0, false);
        assertEquals(3, liuBei.flags);
        assertEquals(true, liuBei.contactHandled);
        // The position is stored and restored at pixel precision or better, so 321 comes back
        // after the shift.
        assertEquals(321, liuBei.posX >> 8);
        assertEquals(0, chest.flags);
    }
}
