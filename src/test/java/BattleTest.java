/*
 * Drives battles end to end through the running game: each test starts on the map, touches a named
 * monster until state 6 comes up, then answers the battle phases with keys until state 4 returns,
 * and checks the player's stats and the states passed through. finish is the shared loop, pressing
 * the menu key at phase 3 and SELECT at phase 15 or above. Tests that change a shared actor or the
 * player's lists write the old values back within the test. The formula methods of GameState are
 * checked directly, without a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends MapTest {
    static final String FLOWER = "\u98df\u4eba\u82b1", SNAKE = "\u5c0f\u86c7";

    /**
     * Runs before every test, so each one begins on the map that finish waits to see again.
     */
    @Before
    public void onTheMap() throws InterruptedException {
        backOnTheMap();
    }

    /** Touches the monster and waits for the battle. */
    private static void meet(String name) throws InterruptedException {
        Actor monster = GameDriver.actor(name);
        monster.flags |= 8;
        monster.contactHandled = false;
        // A gap of 10 pixels meets the monster's body; state 6 must follow within 3 seconds, and
        // the touched actor must be this one.
        GameDriver.stepTo(name, 10);
        GameDriver.waitForState(6, 3000);
        assertEquals(name, GameState.touchedActor.name);
    }

    /**
     * Touches the monster, answers every turn of the fight menu with the key and confirms the
     * result screens, until the map is back. Returns the states passed through.
     */
    private static String fight(String name, int menuKey) throws InterruptedException {
        meet(name);
        return finish(menuKey);
    }

    private static String finish(int menuKey) throws InterruptedException {
        StringBuilder states = new StringBuilder();
        // The whole fight gets 60 seconds; the assert after the loop fails if time ran out before
        // state 4 came back.
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.state != 4 && System.currentTimeMillis() < end) {
            // Each state is recorded once, in first-seen order and with a leading comma, so a
            // fight that only enters state 6 returns ",6".
            if (states.indexOf("," + GameCanvas.state) < 0) {
                states.append(',').append(GameCanvas.state);
            }
            int phase = GameCanvas.world.battlePhase;
            // At phase 3 the given key picks the action for each turn, phases 15 and up are
            // confirmed with SELECT, and any other phase is polled every 50 ms.
            if (GameCanvas.state == 6 && phase == 3) {
                GameDriver.press(menuKey);
            } else if (GameCanvas.state == 6 && phase >= 15) {
                GameDriver.press(GameDriver.SELECT);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(4, GameCanvas.state);
        return states.toString();
    }

    @Test
    public void attackingAWeakMonsterWinsExperienceGoldAndALevel() throws InterruptedException {
        Character player = GameState.player;
        // Level 2 needs 1 * 1 + 20 = 21 experience; a level 1 monster gives 1 * 2 + 15 = 17.
        player.exp = 20;
        // Gold is read before the fight, since the win adds to it.
        int gold = player.gold;
        fight(FLOWER, GameDriver.UP);
        // 20 + 17 = 37 passes the 21 needed, so the win reaches level 2 with max HP 200, attack 86
        // and HP at totalStat(0).
        assertEquals(37, player.exp);
        assertEquals(2, player.level);
        assertEquals(200, player.maxHp);
        assertEquals(86, player.attackPower);
        assertEquals(GameState.totalStat(0), player.hp);
        // Level 1 gives 20 gold, give or take 9 percent.
        assertTrue(player.gold >= gold + 18 && player.gold <= gold + 21);
    }

    @Test
    public void aMonsterTooStrongDefeatsThePlayer() throws InterruptedException {
        GameDriver.actor(SNAKE).level = 99;
        String states = fight(SNAKE, GameDriver.UP);
        // The level goes back to 2 before the asserts, so a failing assert still leaves the snake
        // as later tests expect.
        GameDriver.actor(SNAKE).level = 2;
        assertTrue(states, states.contains(",8"));
        assertEquals(5, GameState.player.hp);
    }

    @Test
    public void fleeingLeavesTheBattle() throws InterruptedException {
        int exp = GameState.player.exp;
        // With DOWN, only state 6 is seen before the map returns, and experience is unchanged.
        String states = fight(SNAKE, GameDriver.DOWN);
        assertEquals(",6", states);
        assertEquals(exp, GameState.player.exp);
    }

    @Test
    public void emptySkillAndMethodListsStillGoBack() throws InterruptedException {
        Character player = GameState.player;
        // Copies are kept so the same arrays can be refilled in place later; the empty strings
        // leave both lists empty.
        String[] methods = player.methodNames.clone(), skills = player.skillList.clone();
        java.util.Arrays.fill(player.methodNames, "");
        java.util.Arrays.fill(player.skillList, "");
        meet(SNAKE);
        // The menu is driven by hand here, so the test polls for phase 3 instead of calling
        // finish.
        while (GameCanvas.world.battlePhase != 3) {
            Thread.sleep(50);
        }
        // The action menu reads keys from its fourth frame on.
        Thread.sleep(300);
        // From phase 4, DOWN and UP open phases 18 and 19, and LEFT_SOFT must bring each back to 4
        // even with nothing listed.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameCanvas.world.battlePhase);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(18, GameCanvas.world.battlePhase);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(4, GameCanvas.world.battlePhase);
        GameDriver.press(GameDriver.UP);
        assertEquals(19, GameCanvas.world.battlePhase);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(4, GameCanvas.world.battlePhase);
        // One more LEFT_SOFT comes before the lists are refilled, and finish then presses DOWN
        // until the map returns.
        GameDriver.press(GameDriver.LEFT_SOFT);
        System.arraycopy(methods, 0, player.methodNames, 0, methods.length);
        System.arraycopy(skills, 0, player.skillList, 0, skills.length);
        finish(GameDriver.DOWN);
    }

    @Test
    public void aChasingMonsterOnThePlayersSpotStaysThere() throws InterruptedException {
        Actor flower = GameDriver.actor(FLOWER);
        int x = flower.posX, y = flower.posY, flags = flower.flags;
        boolean handled = flower.contactHandled;
        // paused is set and given 200 ms before the actor is changed; the finally block restores
        // position, flags and contact state and calls initAfterLoad again whether or not the
        // assert passes.
        GameCanvas.paused = true;
        Thread.sleep(200);
        try {
            flower.flags = 8;
            flower.contactHandled = false;
            flower.posX = GameState.player.posX;
            flower.posY = GameState.player.posY;
            // initAfterLoad runs after the fields are set; one update must then leave the flower
            // on the player's x.
            flower.initAfterLoad();
            flower.update();
            assertEquals(GameState.player.posX, flower.posX);
        } finally {
            flower.posX = x;
            flower.posY = y;
            flower.flags = flags;
            flower.contactHandled = handled;
            flower.initAfterLoad();
            GameCanvas.paused = false;
        }
    }

    @Test
    public void hitRatesFallInTwentyWideBandsOfTheDifference() {
        GameState world = GameCanvas.world;
        // Read as the first argument minus 50, the pairs 0/1 and 60/61 fall on either side of band
        // edges at -50 and 10, and 101 (a difference of 51) gives 45.
        assertEquals(90, world.calcOpponentGaugeFrames(0, 50));
        assertEquals(82, world.calcOpponentGaugeFrames(1, 50));
        assertEquals(67, world.calcOpponentGaugeFrames(60, 50));
        assertEquals(59, world.calcOpponentGaugeFrames(61, 50));
        assertEquals(45, world.calcOpponentGaugeFrames(101, 50));
        // A difference of -50 gives the player 100 and the opponent 70, and a difference of 51
        // gives the reverse.
        assertEquals(100, world.calcPlayerHitChance(0, 50));
        assertEquals(70, world.calcPlayerHitChance(101, 50));
        assertEquals(70, world.calcOpponentHitChance(0, 50));
        assertEquals(100, world.calcOpponentHitChance(101, 50));
    }

    @Test
    public void damageSwingsAroundTheDifferenceAndNeverGoesNegative() {
        GameState world = GameCanvas.world;
        for (int i = 0; i < 200; i++) {
            // Damage is random, so it is rolled 200 times: a difference of 100 stays within 92 to
            // 110, and 10 against 50 gives 1 every time.
            int damage = world.calcDamage(150, 50);
            assertTrue(damage >= 92 && damage <= 110);
            assertEquals(1, world.calcDamage(10, 50));
        }
    }

    @Test
    public void dropRollsBeyondTheirBandsFallBackToLowerTiers() {
        // Tier t gives items 0 to t * 3 + 2, so tier 3 reaches 11, which is why items has 12
        // slots.
        for (int tier = 0; tier < 4; tier++) {
            for (int i = 0; i < 200; i++) {
                int item = GameState.rollDrop(tier);
                assertTrue(item >= 0 && item <= tier * 3 + 2);
            }
        }
        // Tier 3's bands and rollRewardTier's threshold at 3 take under half the rolls; the rest roll
        // again one tier lower, down to tier 0, which always gives.
        boolean[] items = new boolean[12], picks = new boolean[4];
        for (int i = 0; i < 1000; i++) {
            items[GameState.rollDrop(3)] = true;
            picks[GameCanvas.world.rollRewardTier(3)] = true;
        }
        // Items 9, 6, 3 and 0 and every reward tier must each come up at least once in 1000 rolls.
        assertTrue(items[9] && items[6] && items[3] && items[0]);
        assertTrue(picks[3] && picks[2] && picks[1] && picks[0]);
    }
}
