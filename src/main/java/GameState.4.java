/*
 * Holds the game's shared static state (player, item tables, images, fonts, menu cursors) and the
 * routines that edit the player's inventory, action queue and equipment rows, plus the shop
 * screen. The inventory is parallel arrays: slotNames with slotStats at stride 7. Item definitions
 * are itemNames with itemData at stride 6, and the price sits at offset 5. updateShop runs once
 * per frame: it draws through drawShop, reads keys, charges gold and calls addItem, with mapIndex
 * switching between browsing and a message box. removeRow and swapRows pick one of five equipment
 * categories from (frameCount << 1) + agility2 and act on selectedRow.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every member is static except state, so all callers read and write one shared copy of this data.
 */
public final class GameState {
    public static Item[] items;
    public static Image[] icons;
    public static Image spriteSheet;
    public static Actor[] buttons;
    public static Character player;
    public static boolean dirty;
    public static Actor activeScene;
    public static boolean paused;
    public static int frameCount;
    public static int agility2;
    public static int defenseValue;
    public static int actionCount;
    public static int damageBase;
    public static int comboTimer;
    public static int agilityStat;
    public static int selectedRow;
    /**
     * Indices into itemNames and itemData for the goods the shop lists; cursor and mapOffsetY
     * index into this array.
     */
    public static final int[] equipmentIds;
    public static int cursor;
    /**
     * Index of the first shop row shown; drawShop shows at most three rows starting here.
     */
    public static int mapOffsetY;
    /**
     * Shop sub-state read by updateShop: 0 is browsing and buying, 1 shows the dialogs message
     * until confirm is pressed.
     */
    public static int mapIndex;
    static String dialogs;
    static int itemCount2;
    public static final String[] itemNames;
    /**
     * Stride 6 per item. As drawShop reads it, offset 1 is an HP restore percent (100 means full),
     * offset 2 an inner-power restore percent, offset 4 a state kind (3 or 1 have labels) and
     * offset 5 the base price.
     */
    public static final int[] itemData;
    public static final int[] itemTable;
    int state;
    static Font font;
    static Font titleFont;
    /**
     * suffixesA, helmetNames and bodyArmorNames are compared against equipment names in swapRows
     * to decide when an icon must be reloaded from iconPaths or altIconPaths.
     */
    public static final String[] suffixesA;
    public static final String[] helmetNames;
    public static final String[] bodyArmorNames;
    public static final String[] iconPaths;
    public static final String[] altIconPaths;

    // Each inventory slot holds 6 stat values followed by a count.
    public static final void addItem(int i) {
        // The first pass stacks onto the first slot with the same name whose count is below 99.
        // For example, a slot 2 with count 5 has slotStats[20] raised to 6. If no stack fits, the
        // second pass fills the first slot whose name is empty, and if none exists the item is
        // silently dropped.
        int i2 = 0;
        int length = player.slotNames.length;
        for (int i3 = 0; i3 < length; i3++) {
            // A stack already at 99 is skipped rather than rejected, so a second stack of the same
            // item can start in an empty slot.
            if (itemNames[i].equals(player.slotNames[i3]) && player.slotStats[(i3 * 7) + 6] < 99) {
                int[] iArr = player.slotStats;
                int i4 = (i3 * 7) + 6;
                iArr[i4] = iArr[i4] + 1;
                return;
            }
        }
        while (true) {
            int i5 = i2;
            if (i5 >= length) {
                return;
            }
            // An empty name marks a free slot; removeAt writes that same value when it clears the
            // last slot.
            if (player.slotNames[i5].equals("")) {
                player.slotNames[i5] = itemNames[i];
                // Copies the item's six definition values into the slot's first six stats, then
                // sets the count at offset 6 to 1.
                for (int i6 = 0; i6 < 6; i6++) {
                    player.slotStats[(i5 * 7) + i6] = itemData[(i * 6) + i6];
                }
                player.slotStats[(i5 * 7) + 6] = 1;
                return;
            }
            i2 = i5 + 1;
        }
    }

    public static final void addSlot(int i) {
        // Puts id i into the first entry equal to -1 among the first 10 of player.queue. If none
        // is free, the id is discarded.
        int i2 = 0;
        while (true) {
            int i3 = i2;
            if (i3 < 10) {
                if (player.queue[i3] == -1) {
                    player.queue[i3] = i;
                    return;
                }
                i2 = i3 + 1;
            } else {
                return;
            }
        }
    }

    public static final void removeAt(int i, boolean z) {
        // When z is true, slot i is removed from the inventory. Every later slot's name and 7
        // stats move up one place, and the last slot is cleared to an empty name and -1 stats.
        // Example: with 5 slots and i = 1, slots 2..4 move to 1..3 and slot 4 is cleared.
        if (z) {
            int i2 = i;
            while (i2 < player.slotNames.length - 1) {
                player.slotNames[i2] = player.slotNames[i2 + 1];
                for (int i3 = 0; i3 < 7; i3++) {
                    player.slotStats[(i2 * 7) + i3] = player.slotStats[((i2 + 1) * 7) + i3];
                }
                i2++;
            }
            player.slotNames[player.slotNames.length - 1] = "";
            for (int i4 = 0; i4 < 7; i4++) {
                player.slotStats[(player.slotStats.length - 7) + i4] = -1;
            }
            return;
        }
        // When z is false, queue entries after i shift left and the tail becomes -1, keeping the
        // used entries packed at the front as addSlot expects.
        int i5 = i;
        while (i5 < player.queue.length - 1) {
            player.queue[i5] = player.queue[i5 + 1];
            i5++;
        }
        player.queue[player.queue.length - 1] = -1;
    }

    public static final void removeRow() {
        // The category key is (frameCount << 1) + agility2. For example, frameCount 1 and agility2
        // 0 give 2, which selects rowNames2 and rowStats2; keys outside 1..5 do nothing. In every
        // case, rows after selectedRow shift up one and the last row is blanked with an empty name
        // and -1 stats.
        switch ((frameCount << 1) + agility2) {
            case 1:
                int i = selectedRow;
                while (i < player.rowNames1.length - 1) {
                    player.rowNames1[i] = player.rowNames1[i + 1];
                    for (int i2 = 0; i2 < player.currentStats1.length; i2++) {
                        // Each row's stats take currentStats1.length entries. With a length of 4,
                        // row 3 occupies rowStats1[12..15], so row i + 1 is copied over row i
                        // entry by entry.
                        player.rowStats1[(i * player.currentStats1.length) + i2] = player.rowStats1[((i + 1) * player.currentStats1.length) + i2];
                    }
                    i++;
                }
                player.rowNames1[player.rowNames1.length - 1] = "";
                for (int i3 = 0; i3 < player.currentStats1.length; i3++) {
                    player.rowStats1[(player.rowStats1.length - player.currentStats1.length) + i3] = -1;
                }
                return;
            case 2:
                int i4 = selectedRow;
                while (i4 < player.rowNames2.length - 1) {
                    player.rowNames2[i4] = player.rowNames2[i4 + 1];
                    for (int i5 = 0; i5 < player.currentStats2.length; i5++) {
                        player.rowStats2[(i4 * player.currentStats2.length) + i5] = player.rowStats2[((i4 + 1) * player.currentStats2.length) + i5];
                    }
                    i4++;
                }
                player.rowNames2[player.rowNames2.length - 1] = "";
                for (int i6 = 0; i6 < player.currentStats2.length; i6++) {
                    player.rowStats2[(player.rowStats2.length - player.currentStats2.length) + i6] = -1;
                }
                return;
            case 3:
                int i7 = selectedRow;
                while (i7 < player.rowNames3.length - 1) {
                    player.rowNames3[i7] = player.rowNames3[i7 + 1];
                    for (int i8 = 0; i8 < player.currentStats3.length; i8++) {
                        player.rowStats3[(i7 * player.currentStats3.length) + i8] = player.rowStats3[((i7 + 1) * player.currentStats3.length) + i8];
                    }
                    i7++;
                }
                player.rowNames3[player.rowNames3.length - 1] = "";
                for (int i9 = 0; i9 < player.currentStats3.length; i9++) {
                    player.rowStats3[(player.rowStats3.length - player.currentStats3.length) + i9] = -1;
                }
                return;
            case 4:
                int i10 = selectedRow;
                while (i10 < player.rowNames4.length - 1) {
                    player.rowNames4[i10] = player.rowNames4[i10 + 1];
                    for (int i11 = 0; i11 < player.currentStats4.length; i11++) {
                        player.rowStats4[(i10 * player.currentStats4.length) + i11] = player.rowStats4[((i10 + 1) * player.currentStats4.length) + i11];
                    }
                    i10++;
                }
                player.rowNames4[player.rowNames4.length - 1] = "";
                for (int i12 = 0; i12 < player.currentStats4.length; i12++) {
                    player.rowStats4[(player.rowStats4.length - player.currentStats4.length) + i12] = -1;
                }
                return;
            case 5:
                int i13 = selectedRow;
                while (i13 < player.rowNames5.length - 1) {
                    player.rowNames5[i13] = player.rowNames5[i13 + 1];
                    for (int i14 = 0; i14 < player.currentStats5.length; i14++) {
                        player.rowStats5[(i13 * player.currentStats5.length) + i14] = player.rowStats5[((i13 + 1) * player.currentStats5.length) + i14];
                    }
                    i13++;
                }
                player.rowNames5[player.rowNames5.length - 1] = "";
                for (int i15 = 0; i15 < player.currentStats5.length; i15++) {
                    player.rowStats5[(player.rowStats5.length - player.currentStats5.length) + i15] = -1;
                }
                return;
            default:
                return;
        }
    }

    // Swaps the equipped item with the selected row, reloading the icon when its group changes.
    public static final void swapRows() {
        // The category key is the same as in removeRow. Cases 1 to 3 may reload an icon before
        // swapping; cases 4 and 5 only swap names and stats.
        switch ((frameCount << 1) + agility2) {
            case 1:
                // The first three characters of both names are dropped before comparing. This
                // happens outside the try, so a name shorter than 3 characters throws here and no
                // swap takes place.
                String substring = player.pickedName1.substring(3);
                String substring2 = player.rowNames1[selectedRow].substring(3);
                try {
                    // The else branch runs when the equipped name is helmetNames 0, 2 or 3 and the
                    // row's name is 1, 4, 5 or 6; icons[1] then loads from iconPaths[1]. The
                    // reverse move loads altIconPaths[1]. Any swap within one group leaves the
                    // icon as it is.
                    if (!substring.equals(helmetNames[0]) && !substring.equals(helmetNames[2]) && !substring.equals(helmetNames[3])
                            || !substring2.equals(helmetNames[1]) && !substring2.equals(helmetNames[4]) && !substring2.equals(helmetNames[5]) && !substring2.equals(helmetNames[6])) {
                        if ((substring.equals(helmetNames[1]) || substring.equals(helmetNames[4]) || substring.equals(helmetNames[5]) || substring.equals(helmetNames[6]))
                                && (substring2.equals(helmetNames[0]) || substring2.equals(helmetNames[2]) || substring2.equals(helmetNames[3]))) {
                            icons[1] = Image.createImage(altIconPaths[1]);
                        }
                    } else {
                        icons[1] = Image.createImage(iconPaths[1]);
                    }
                } catch (Exception e) {
                }
                // Names are swapped first, then each stat is exchanged through a temporary copy of
                // currentStats1, so the equipped values and the row's values trade places.
                String str = player.pickedName1;
                player.pickedName1 = player.rowNames1[selectedRow];
                player.rowNames1[selectedRow] = str;
                int[] iArr = new int[player.currentStats1.length];
                for (int i = 0; i < iArr.length; i++) {
                    iArr[i] = player.currentStats1[i];
                    player.currentStats1[i] = player.rowStats1[(selectedRow * iArr.length) + i];
                    player.rowStats1[(selectedRow * iArr.length) + i] = iArr[i];
                }
                return;
            case 2:
                String substring3 = player.pickedName2.substring(3);
                String substring4 = player.rowNames2[selectedRow].substring(3);
                try {
                    // Same test as case 1, using suffixesA: the groups are indices 0, 2, 4, 5, 7
                    // versus 1, 3, 6, 8, 9, and the icon affected is icons[2].
                    if (!substring3.equals(suffixesA[0]) && !substring3.equals(suffixesA[2]) && !substring3.equals(suffixesA[4]) && !substring3.equals(suffixesA[5])
                            && !substring3.equals(suffixesA[7]) || !substring4.equals(suffixesA[1]) && !substring4.equals(suffixesA[3]) && !substring4.equals(suffixesA[6])
                            && !substring4.equals(suffixesA[8]) && !substring4.equals(suffixesA[9])) {
                        if ((substring3.equals(suffixesA[1]) || substring3.equals(suffixesA[3]) || substring3.equals(suffixesA[6]) || substring3.equals(suffixesA[8])
                                || substring3.equals(suffixesA[9])) && (substring4.equals(suffixesA[0]) || substring4.equals(suffixesA[2])
                                || substring4.equals(suffixesA[4]) || substring4.equals(suffixesA[5]) || substring4.equals(suffixesA[7]))) {
                            icons[2] = Image.createImage(altIconPaths[2]);
                        }
                    } else {
                        icons[2] = Image.createImage(iconPaths[2]);
                    }
                } catch (Exception e2) {
                }
                String str2 = player.pickedName2;
                player.pickedName2 = player.rowNames2[selectedRow];
                player.rowNames2[selectedRow] = str2;
                int[] iArr2 = new int[player.currentStats2.length];
                for (int i2 = 0; i2 < iArr2.length; i2++) {
                    iArr2[i2] = player.currentStats2[i2];
                    player.currentStats2[i2] = player.rowStats2[(selectedRow * iArr2.length) + i2];
                    player.rowStats2[(selectedRow * iArr2.length) + i2] = iArr2[i2];
                }
                return;
            case 3:
                String substring5 = player.pickedName3.substring(3);
                String substring6 = player.rowNames3[selectedRow].substring(3);
                try {
                    // Same test using bodyArmorNames, but this category drives icons[0], not
                    // icons[3].
                    if (!substring5.equals(bodyArmorNames[0]) && !substring5.equals(bodyArmorNames[2]) && !substring5.equals(bodyArmorNames[3])
                            || !substring6.equals(bodyArmorNames[1]) && !substring6.equals(bodyArmorNames[4]) && !substring6.equals(bodyArmorNames[5]) && !substring6.equals(bodyArmorNames[6])) {
                        if ((substring5.equals(bodyArmorNames[1]) || substring5.equals(bodyArmorNames[4]) || substring5.equals(bodyArmorNames[5]) || substring5.equals(bodyArmorNames[6]))
                                && (substring6.equals(bodyArmorNames[0]) || substring6.equals(bodyArmorNames[2]) || substring6.equals(bodyArmorNames[3]))) {
                            icons[0] = Image.createImage(altIconPaths[0]);
                        }
                    } else {
                        icons[0] = Image.createImage(iconPaths[0]);
                    }
                } catch (Exception e3) {
                }
                String str3 = player.pickedName3;
                player.pickedName3 = player.rowNames3[selectedRow];
                player.rowNames3[selectedRow] = str3;
                int[] iArr3 = new int[player.currentStats3.length];
                for (int i3 = 0; i3 < iArr3.length; i3++) {
                    iArr3[i3] = player.currentStats3[i3];
                    player.currentStats3[i3] = player.rowStats3[(selectedRow * iArr3.length) + i3];
                    player.rowStats3[(selectedRow * iArr3.length) + i3] = iArr3[i3];
                }
                return;
            // Categories 4 and 5 have no icon change; only names and stats are swapped.
            case 4:
                String str4 = player.pickedName4;
                player.pickedName4 = player.rowNames4[selectedRow];
                player.rowNames4[selectedRow] = str4;
                int[] iArr4 = new int[player.currentStats4.length];
                for (int i4 = 0; i4 < iArr4.length; i4++) {
                    iArr4[i4] = player.currentStats4[i4];
                    player.currentStats4[i4] = player.rowStats4[(selectedRow * iArr4.length) + i4];
                    player.rowStats4[(selectedRow * iArr4.length) + i4] = iArr4[i4];
                }
                return;
            case 5:
                String str5 = player.pickedName5;
                player.pickedName5 = player.rowNames5[selectedRow];
                player.rowNames5[selectedRow] = str5;
                int[] iArr5 = new int[player.currentStats5.length];
                for (int i5 = 0; i5 < iArr5.length; i5++) {
                    iArr5[i5] = player.currentStats5[i5];
                    player.currentStats5[i5] = player.rowStats5[(selectedRow * iArr5.length) + i5];
                    player.rowStats5[(selectedRow * iArr5.length) + i5] = iArr5[i5];
                }
                return;
            default:
                return;
        }
    }

    public static final void updateShop() {
        switch (mapIndex) {
            case 0:
                // Recomputed every frame, so it always equals the number of shop goods, and state
                // 1 reuses it when redrawing.
                itemCount2 = equipmentIds.length;
                drawShop(itemCount2);
                // Key 4 moves the cursor up and key 8 moves it down, clamped to the list. The
                // window of three rows scrolls with it: from mapOffsetY 0, moving the cursor to 3
                // makes 3 > 2 true, so the offset becomes 1 and rows 1..3 show.
                if (GameCanvas.isPressed(4)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    // Moving above the first visible row scrolls the window up by one to keep the
                    // cursor visible.
                    if (cursor < mapOffsetY) {
                        mapOffsetY--;
                    }
                } else if (GameCanvas.isPressed(8)) {
                    cursor++;
                    if (cursor > itemCount2 - 1) {
                        cursor = itemCount2 - 1;
                    }
                    if (cursor > (mapOffsetY + 3) - 1) {
                        mapOffsetY++;
                    }
                }
                // Key mask 4352 confirms a purchase. The item is bought only when gold covers the
                // effective price; for example, a base price of 30 with saveSlot 2 needs at least
                // 60 gold.
                if (GameCanvas.isPressed(4352)) {
                    // prices are doubled when saveSlot is 2
                    if ((GameCanvas.saveSlot == 2 ? itemData[(equipmentIds[cursor] * 6) + 5] << 1 : itemData[(equipmentIds[cursor] * 6) + 5]) <= player.gold) {
                        // Finds the count in the first slot with the same name, or leaves 0 when
                        // the item isn't held, to enforce the 99-per-item cap.
                        int i = 0;
                        int i2 = 0;
                        while (true) {
                            if (i2 >= player.slotNames.length) {
                                break;
                            } else if (itemNames[equipmentIds[cursor]].equals(player.slotNames[i2])) {
                                i = player.slotStats[(i2 * 7) + 6];
                                break;
                            } else {
                                i2++;
                            }
                        }
                        // Under the cap, gold is reduced by the same effective price that was
                        // checked, the purchase message is set, and addItem stores the item.
                        if (i < 99) {
                            if (GameCanvas.saveSlot == 2) {
                                player.gold -= itemData[(equipmentIds[cursor] * 6) + 5] << 1;
                                dialogs = new StringBuffer().append("购买   ").append(itemNames[equipmentIds[cursor]]).append("  一个").toString();
                                addItem(equipmentIds[cursor]);
                            } else {
                                player.gold -= itemData[(equipmentIds[cursor] * 6) + 5];
                                dialogs = new StringBuffer().append("购买   ").append(itemNames[equipmentIds[cursor]]).append("  一个").toString();
                                addItem(equipmentIds[cursor]);
                            }
                        } else {
                            // At the cap, nothing is charged and a limit message is set instead.
                            dialogs = new StringBuffer().append(itemNames[equipmentIds[cursor]]).append("  数量已到上限").toString();
                        }
                        // All outcomes of a confirm press switch to state 1, so the message box
                        // shows on the next frame.
                        mapIndex = 1;
                        return;
                    }
                    // The not-enough-gold path also leaves a message and moves to state 1.
                    dialogs = "没钱瞎忽悠啥";
                    mapIndex = 1;
                    return;
                } else if (GameCanvas.isPressed(8192)) {
                    // Key mask 8192 leaves the shop, resetting the cursor and scroll so the next
                    // visit starts at the top.
                    cursor = 0;
                    mapOffsetY = 0;
                    GameCanvas.changeState(4);
                    return;
                } else {
                    return;
                }
            case 1:
                // The shop is redrawn under the message frame. Confirm returns to browsing without
                // touching cursor or scroll.
                drawShop(itemCount2);
                drawMenuFrame(1);
                GameCanvas.screen.setColor(0);
                drawCenteredText(dialogs);
                if (GameCanvas.isPressed(4352)) {
                    mapIndex = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static final void drawShop(int i) {
        // i is the number of goods. Up to three rows are drawn from mapOffsetY, then a description
        // box for the item under the cursor, then the highlighted row.
        drawBattleBackground();
        GameCanvas.screen.setColor(0);
        GameCanvas.screen.setFont(titleFont);
        GameCanvas.screen.drawString("商品", 30, 15, 20);
        // A gold value of 0 is drawn as a sprite sheet region; any other value is drawn with
        // drawNumber at the same spot.
        if (player.gold == 0) {
            drawRegion(spriteSheet, 0, 90, 5, 8, 0, 146, 20, 24);
        } else {
            drawNumber(player.gold, 146, 20);
        }
        // The digit count places "$" left of the number. For example, gold 250 has 3 digits,
        // giving x = 176 - (30 + 15 + 3) = 128. Anchor 24 is TOP|RIGHT.
        int length = new StringBuffer().append("").append(player.gold).toString().length();
        GameCanvas.screen.drawString("$", 176 - (30 + (5 * length) + 3), 15, 24);
        GameCanvas.screen.setFont(font);
        // The loop runs over min(3, i) rows, 20 pixels apart, and uses anchors TOP|LEFT for names
        // and TOP|RIGHT for prices. The shown price is doubled when saveSlot is 2, matching what
        // updateShop charges.
        for (int i2 = 0; i2 < (3 < i ? 3 : i); i2++) {
            GameCanvas.screen.drawString(itemNames[equipmentIds[mapOffsetY + i2]], 30, 40 + (i2 * 20), 20);
            if (GameCanvas.saveSlot == 2) {
                GameCanvas.screen.drawString(new StringBuffer().append("").append(itemData[(equipmentIds[mapOffsetY + i2] * 6) + 5] << 1).toString(), 145, 40 + (i2 * 20), 24);
            } else {
                GameCanvas.screen.drawString(new StringBuffer().append("").append(itemData[(equipmentIds[mapOffsetY + i2] * 6) + 5]).toString(), 145, 40 + (i2 * 20), 24);
            }
        }
        GameCanvas.screen.setColor(255, 240, 199);
        // The description box starts below three rows of height font height + 3 and spans 60
        // pixels, so its middle is 30 pixels below its top.
        GameCanvas.screen.fillRect(24, 40 + (3 * (font.getHeight() + 3)), 128, 60);
        drawFrame(24, 40 + (3 * (font.getHeight() + 3)), 128, 60);
        GameCanvas.screen.setColor(0);
        // A non-zero state kind at offset 4 can add a second line. When a restore value exists,
        // the restore line is anchored BOTTOM|HCENTER 3 pixels above the box middle and the state
        // line TOP|HCENTER 3 pixels below it.
        if (itemData[(equipmentIds[cursor] * 6) + 4] != 0) {
            if (itemData[(equipmentIds[cursor] * 6) + 1] != 0) {
                if (itemData[(equipmentIds[cursor] * 6) + 1] == 100) {
                    GameCanvas.screen.drawString("生命值全部恢复", 88, (40 + (3 * (font.getHeight() + 3))) + 30 + -3, 33);
                } else {
                    GameCanvas.screen.drawString(new StringBuffer().append("生命值恢复").append(itemData[(equipmentIds[cursor] * 6) + 1]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + -3, 33);
                }
            } else if (itemData[(equipmentIds[cursor] * 6) + 2] != 0) {
                GameCanvas.screen.drawString(new StringBuffer().append("内力值恢复").append(itemData[(equipmentIds[cursor] * 6) + 2]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + -3, 33);
            }
            // With no restore value, the state line alone is centered by rising half a font
            // height. A state kind other than 3 or 1 gets only the prefix text with an empty
            // label.
            if (itemData[(equipmentIds[cursor] * 6) + 1] == 0 && itemData[(equipmentIds[cursor] * 6) + 2] == 0) {
                String str = "";
                if (itemData[(equipmentIds[cursor] * 6) + 4] == 3) {
                    str = "亢奋状态";
                } else if (itemData[(equipmentIds[cursor] * 6) + 4] == 1) {
                    str = "正常状态";
                }
                GameCanvas.screen.drawString(new StringBuffer().append("进入").append(str).toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
            } else {
                String str2 = "";
                if (itemData[(equipmentIds[cursor] * 6) + 4] == 3) {
                    str2 = "亢奋状态";
                } else if (itemData[(equipmentIds[cursor] * 6) + 4] == 1) {
                    str2 = "正常状态";
                }
                GameCanvas.screen.drawString(new StringBuffer().append("进入").append(str2).toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + 3, 17);
            }
        } else if (itemData[(equipmentIds[cursor] * 6) + 1] != 0) {
            if (itemData[(equipmentIds[cursor] * 6) + 1] == 100) {
                GameCanvas.screen.drawString("生命值全部恢复", 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
            } else {
                GameCanvas.screen.drawString(new StringBuffer().append("生命值恢复").append(itemData[(equipmentIds[cursor] * 6) + 1]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
            }
        } else if (itemData[(equipmentIds[cursor] * 6) + 2] != 0) {
            GameCanvas.screen.drawString(new StringBuffer().append("内力值恢复").append(itemData[(equipmentIds[cursor] * 6) + 2]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
        }
        // 16711680 is 0xFF0000, so the selected item's name and price are redrawn in red over the
        // black row. The row is at cursor - mapOffsetY within the visible window.
        GameCanvas.screen.setColor(16711680);
        GameCanvas.screen.drawString(itemNames[equipmentIds[cursor]], 30, 40 + ((cursor - mapOffsetY) * 20), 20);
        if (GameCanvas.saveSlot == 2) {
            GameCanvas.screen.drawString(new StringBuffer().append("").append(itemData[(equipmentIds[cursor] * 6) + 5] << 1).toString(), 145, 40 + ((cursor - mapOffsetY) * 20), 24);
        } else {
            GameCanvas.screen.drawString(new StringBuffer().append("").append(itemData[(equipmentIds[cursor] * 6) + 5]).toString(), 145, 40 + ((cursor - mapOffsetY) * 20), 24);
        }
        // Arrows are drawn from the scroll offset and the item count, letting the player see that
        // more rows lie above or below.
        drawScrollArrows(mapOffsetY, i);
    }
}
