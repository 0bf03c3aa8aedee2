/*
 * Drives the status and item screen, the shop and the identify menu in a game shared by the class.
 * Before each test backOnTheMap returns the player to the map (state 4) away from every actor;
 * openStatus opens the item grid on its first cell, and openThrough talks to a keeper and takes
 * the first choice. The tests compare stat totals from GameState.totalStat with the cached values
 * the screens use, and read bags, counts and gold after each key. Tests that change shared stats
 * or bags put them back or leave them in a state the next test sets up again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The status and item screen (state 7), the shop (12) and the identify menu (10). */
public class ScreensTest extends MapTest {
    /**
     * Named by the screen each actor's first choice opens: the first leads to the shop (12) and
     * the second to the identify menu (10).
     */
    static final String SHOP_KEEPER = "\u9274\u5b9a\u4eba", IDENTIFIER = "\u732a\u5927\u6212";

    @Before
    public void onTheMap() throws InterruptedException {
        backOnTheMap();
    }

    /** Opens the status screen with the grid's cursor on the first cell. */
    private static void openStatus() throws InterruptedException {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(7, 1000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT);
    }

    /** Opens the shop or the identify menu through its keeper's first choice. */
    private static void openThrough(String keeper, int state) throws InterruptedException {
        GameDriver.stepTo(keeper);
        GameDriver.press(GameDriver.SELECT);
        // Talking opens the dialog (state 5), where the first choice is highlighted, so the next
        // select takes it.
        GameDriver.waitForState(5, 1000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(state, 1000);
    }

    @Test
    public void statusShowsTotalsWithEquipmentAndUsesAConsumable() throws InterruptedException {
        Character player = GameState.player;
        player.hp = 50;
        // Index 6 of consumableData holds the count of the first consumable, which drops by one
        // when it is used.
        int count = player.consumableData[6];
        openStatus();
        // Opening the screen refreshes the cached totals, so each must equal its freshly computed
        // totalStat.
        assertEquals(GameState.totalStat(0), GameState.maxHpStat);
        assertEquals(GameState.totalStat(2), GameState.attackStat);
        assertEquals(GameState.totalStat(4), GameState.agilityStat);
        // The first cell lists the consumables; the first is 炸鸡腿, 30% of the hp cap.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        // For example, with an hp cap of 150 the item heals 150 * 30 / 100 = 45, giving 95.
        assertEquals(50 + GameState.maxHpStat * 30 / 100, player.hp);
        assertEquals(count - 1, player.consumableData[6]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(4, 1000);
    }

    @Test
    public void totalsAddPercentagesForHpAndMpAndFlatBonusesOtherwise() {
        Character player = GameState.player;
        // The player's stats are saved before the test and copied back at its end, so later tests
        // in the shared game see the original equipment.
        int[] weapon = player.weaponStats.clone(), helmet = player.helmetStats.clone();
        int[] shoes = player.shoesStats.clone(), book = player.bookStats.clone();
        int maxHp = player.maxHp, defense = player.defensePower;
        player.maxHp = 150;
        player.defensePower = 40;
        java.util.Arrays.fill(player.armorStats, 0);
        java.util.Arrays.fill(player.bookStats, 0);
        // Index 0 of each equipment array is an hp percentage and index 3 a flat defense bonus,
        // while the book's index 3 is a percentage of the base defense.
        player.weaponStats[0] = 10;
        player.helmetStats[0] = 5;
        player.weaponStats[3] = 2;
        player.helmetStats[3] = 0;
        player.shoesStats[0] = 0;
        player.shoesStats[3] = 6;
        player.bookStats[3] = 25;
        // Each percentage is truncated on its own: 150 + 15 + 7.
        assertEquals(172, GameState.totalStat(0));
        // Flat bonuses, and the book's share as a percentage: 40 + 2 + 6 + 10.
        assertEquals(58, GameState.totalStat(3));
        System.arraycopy(weapon, 0, player.weaponStats, 0, weapon.length);
        System.arraycopy(helmet, 0, player.helmetStats, 0, helmet.length);
        System.arraycopy(shoes, 0, player.shoesStats, 0, shoes.length);
        System.arraycopy(book, 0, player.bookStats, 0, book.length);
        player.maxHp = maxHp;
        player.defensePower = defense;
    }

    @Test
    public void equippingSwapsWithTheWornItemAndChangesTheStats() throws InterruptedException {
        Character player = GameState.player;
        String worn = player.weaponName;
        for (int i = 0; i < player.weaponBag.length; i++) {
            // With every other bag slot empty, the new weapon is the only entry the cursor can
            // pick.
            player.weaponBag[i] = "";
        }
        // Index 2 of the stats array is the attack bonus of 20 that the totals below count.
        player.storeInBag(0, "\u8f83\u597d\u7684\u65a9\u9a6c\u5200", new int[] {0, 0, 20, 0, 0, 100}, -1);
        openStatus();
        // Row 1, column 0 is the weapon cell.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("\u8f83\u597d\u7684\u65a9\u9a6c\u5200", player.weaponName);
        assertEquals(worn, player.weaponBag[0]);
        // Attack 74, the new weapon's 20 and ten percent from the book.
        assertEquals(74 + 20 + 7, GameState.totalStat(2));
        // The cached attackStat is refreshed by the game loop, hence the 200 ms wait.
        Thread.sleep(200);
        assertEquals(74 + 20 + 7, GameState.attackStat);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(4, 1000);
    }

    @Test
    public void shopSellsOnlyForEnoughGoldAndBelowTheLimit() throws InterruptedException {
        Character player = GameState.player;
        // 100 gold is below the price of 400, so the purchase is refused, the gold is kept and the
        // shop shows its message.
        player.gold = 100;
        openThrough(SHOP_KEEPER, 12);
        // The first goods are 炸鸡腿 at 400.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(100, player.gold);
        assertEquals("\u6ca1\u94b1\u778e\u5ffd\u60a0\u5565", GameState.shopMessage);
        // This select dismisses the message before the next try.
        GameDriver.press(GameDriver.SELECT);
        player.gold = 1000;
        int count = player.consumableData[6];
        GameDriver.press(GameDriver.SELECT);
        // 1000 - 400 leaves 600, and the count rises by one.
        assertEquals(600, player.gold);
        assertEquals(count + 1, player.consumableData[6]);
        GameDriver.press(GameDriver.SELECT);
        // At a count of 99 the shop refuses even with enough gold, and the message ends with the
        // limit text.
        player.consumableData[6] = 99;
        GameDriver.press(GameDriver.SELECT);
        assertEquals(600, player.gold);
        assertTrue(GameState.shopMessage.endsWith("\u6570\u91cf\u5df2\u5230\u4e0a\u9650"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(4, 1000);
    }

    @Test
    public void identifyingFilesTheItemOrOffersToReplaceWhenFull() throws InterruptedException {
        Character player = GameState.player;
        // Two unidentified items are set so the test can tell which row was identified.
        player.unidentifiedItems[0] = 5;
        player.unidentifiedItems[1] = 7;
        openThrough(IDENTIFIER, 10);
        // The highlighted second row is the one identified.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(5, player.unidentifiedItems[0]);
        // Only the second row is used up; -1 marks its slot empty.
        assertEquals(-1, player.unidentifiedItems[1]);
        String[][] lists = {player.weaponBag, player.helmetBag, player.armorBag,
            player.shoesBag};
        boolean filed = false;
        // rolledCategory indexes the four bags in this order, and itemName is the name the
        // identify roll produced.
        for (String name : lists[GameState.rolledCategory]) {
            filed |= name.equals(GameState.itemName);
        }
        assertTrue(filed);
        GameDriver.press(GameDriver.SELECT);
        // With every category full, the menu asks; discarding drops the unidentified item.
        for (String[] list : lists) {
            for (int i = 0; i < list.length; i++) {
                // Filling every bag with non-empty names makes any rolled category full.
                list[i] = "\u666e\u901a\u7684" + i;
            }
        }
        player.unidentifiedItems[0] = 5;
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameState.categoryFull);
        // One step right picks discard, which clears the item and leaves the full bag as it was.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(-1, player.unidentifiedItems[0]);
        assertEquals("\u666e\u901a\u76840", lists[GameState.rolledCategory][0]);
        // Replacing opens the category's list: keep (down) leaves the worn item, replace swaps it.
        player.unidentifiedItems[0] = 5;
        GameDriver.press(GameDriver.SELECT);
        // One step left picks replace, which opens the item screen (state 7) on the rolled
        // category's list.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(7, 1000);
        GameDriver.press(GameDriver.SELECT);
        // Down then select picks keep, which leaves the list (menuState 1) with the worn entry
        // unchanged.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, GameState.menuState);
        assertEquals("\u666e\u901a\u76840", lists[GameState.rolledCategory][0]);
        // Two more selects replace the first entry with the identified item and return to the
        // identify menu.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitForState(10, 1000);
        // The item screen opens next time on its grid.
        assertEquals(0, GameState.menuState);
        assertEquals(GameState.itemName, lists[GameState.rolledCategory][0]);
        assertEquals(-1, player.unidentifiedItems[0]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(4, 1000);
    }
}
