import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends MapTest {
    static final String FLOWER = "\u98df\u4eba\u82b1", SNAKE = "\u5c0f\u86c7";

    @Before
    public void onTheMap() throws InterruptedException {
        backOnTheMap();
    }

    /**
     * Touches the monster, answers every turn of the fight menu with the key and confirms the
     * result screens, until the map is back. Returns the states passed through.
     */
    private static String fight(String name, int menuKey) throws InterruptedException {
        Actor monster = GameDriver.actor(name);
        monster.flags |= 8;
        monster.active = false;
        GameDriver.stepTo(name, 10);
        GameDriver.waitForState(6, 3000);
        assertEquals(name, GameState.hero.name);
        StringBuilder states = new StringBuilder();
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.state != 4 && System.currentTimeMillis() < end) {
            if (states.indexOf("," + GameCanvas.state) < 0) {
                states.append(',').append(GameCanvas.state);
            }
            int phase = GameCanvas.world.anchorY;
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
        int gold = player.gold;
        fight(FLOWER, GameDriver.UP);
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
        GameDriver.actor(SNAKE).level = 2;
        assertTrue(states, states.contains(",8"));
        assertEquals(5, GameState.player.hp);
    }

    @Test
    public void fleeingLeavesTheBattle() throws InterruptedException {
        int exp = GameState.player.exp;
        String states = fight(SNAKE, GameDriver.DOWN);
        assertEquals(",6", states);
        assertEquals(exp, GameState.player.exp);
    }

    @Test
    public void hitRatesFallInTwentyWideBandsOfTheDifference() {
        GameState world = GameCanvas.world;
        assertEquals(90, world.calcEvasionRate(0, 50));
        assertEquals(82, world.calcEvasionRate(1, 50));
        assertEquals(67, world.calcEvasionRate(60, 50));
        assertEquals(59, world.calcEvasionRate(61, 50));
        assertEquals(45, world.calcEvasionRate(101, 50));
        assertEquals(100, world.calcCritRate(0, 50));
        assertEquals(70, world.calcCritRate(101, 50));
        assertEquals(70, world.calcAccuracy(0, 50));
        assertEquals(100, world.calcAccuracy(101, 50));
    }

    @Test
    public void damageSwingsAroundTheDifferenceAndNeverGoesNegative() {
        GameState world = GameCanvas.world;
        for (int i = 0; i < 200; i++) {
            int damage = world.calcDamage(150, 50);
            assertTrue(damage >= 92 && damage <= 110);
            assertEquals(1, world.calcDamage(10, 50));
        }
    }

    @Test
    public void dropRollsStayInTheirTier() {
        for (int tier = 0; tier < 4; tier++) {
            for (int i = 0; i < 200; i++) {
                int item = GameState.rollDrop(tier);
                assertTrue(item >= tier * 3 && item <= tier * 3 + 2);
            }
        }
    }
}
