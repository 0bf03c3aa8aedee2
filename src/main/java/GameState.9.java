/*
 * Draws the battle screen's panels, popups and result messages onto GameCanvas.screen, and holds
 * the battle's shared state, mostly in static fields. The item, method and assist list panels
 * share one layout: up to three rows starting at the scroll offset idleTimer, a framed description
 * box below them drawn by drawFrame, the selected row redrawn in red, and scroll arrows from
 * drawScrollArrows. Each entry's stats sit in a flat int array with a fixed stride (7, 6 or 3), so
 * entry n starts at n * stride. Damage and drop rolls share one Random, and addItem/addSkill copy
 * the table row picked by animStep into the player's first free slot.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
    public static Item[] items;

    public static Image[] icons;
    public static Image background;
    public static Actor[] buttons;

    public static Character player;//定义主角

    public static Actor enemy;
    public static Actor activeScene;
    public static int charOffset;
    public static int actionCount;
    public static int rs;
    public static int damageBase;
    public static int selection;
    static int damageBonus;

    public static boolean menuOpen;
    public static int animFrame;

    public static boolean canFlee;

    /**
     * Entry count passed to drawItemPanel for the consumables list in drawItemResult.
     */
    int baseX;

    /**
     * Four ints per row; rollDrop reads the first three as consecutive percentage bands.
     */
    public static final int[] dropChances;
    /**
     * Per-index success threshold on a 1..100 roll, read by rollChance.
     */
    public static final int[] accessoryList;
    /**
     * Names paired with consumableList, three ints per entry; addSkill copies both at animStep.
     */
    public static final String[] skillNames;
    public static final int[] consumableList;
    /**
     * Names paired with itemStats, five ints per entry; addItem copies both at animStep.
     */
    public static final String[] classNames;
    public static final int[] itemStats;

    /**
     * Row index into the name/stat tables used by addItem and addSkill.
     */
    int animStep;
    /**
     * Shown as the money amount on the first page of drawGainScreen.
     */
    private int blindTimer;
    /**
     * Shown as the experience amount on the first page of drawGainScreen.
     */
    private int expPerTick;

    /**
     * When set, page 1 of drawGainScreen shows the level message; when clear, that page is
     * skipped.
     */
    boolean isDead;
    /**
     * When set, page 2 of drawGainScreen shows the player.stats[5] message; when clear, that page
     * is skipped.
     */
    boolean expUp;

    /**
     * When set, the reward page adds a label at the left of the lootText row.
     */
    boolean isInvincible;

    /**
     * Shared by calcDamage, calcDamageVariant, rollChance and rollDrop, so it must be created
     * before any of them runs.
     */
    static Random random;//随机数类
    /**
     * Page index for drawGainScreen: 0 rewards, 1 and 2 conditional messages; any other value
     * draws nothing.
     */
    private int critStreak = 0;
    /**
     * Selected entry index that drawItemResult passes to whichever panel it draws.
     */
    private int comboCount = 0;

    /**
     * Third reward row on the gain screen; starts empty, so nothing shows unless it is set.
     */
    String lootText = "";

    int anchorY;

    /**
     * Drawn at (52, 129) by drawPortrait.
     */
    public Image fightMenuImage;
    public Image fightMenuImage2;

    // first visible row of the scrolling list panels
    private int idleTimer = 0;
    int attackIndex;
    int skillCount;
    int itemCount;

    /**
     * Row font; its height also fixes the y of every description box and the down arrow.
     */
    static Font font;
    /**
     * Used only by drawCenteredText.
     */
    static Font baseFont;
    static Font titleFont;
    public static int animFrameIndex;
    public static int animTick;

    /**
     * Draws a one-pixel border one pixel outside the rectangle, with each edge shortened by one
     * pixel at both ends. Four single pixels at the exact corners close the gaps diagonally, which
     * gives bevelled corners instead of square ones.
     */
    public static final void drawFrame(int startX, int startY, int width, int height) {
        GameCanvas.screen.setColor(155, 90, 36);
        GameCanvas.screen.drawLine(startX - 1, startY + 1, startX - 1, startY + height - 1);
        GameCanvas.screen.drawLine(startX + 1, startY - 1, startX + width - 1, startY - 1);
        GameCanvas.screen.drawLine(startX + 1, startY + height + 1, startX + width - 1, startY + height + 1);
        GameCanvas.screen.drawLine(startX + width + 1, startY + 1, startX + width + 1, startY + height - 1);
        GameCanvas.screen.drawLine(startX, startY, startX, startY);
        GameCanvas.screen.drawLine(startX, startY + height, startX, startY + height);
        GameCanvas.screen.drawLine(startX + width, startY, startX + width, startY);
        GameCanvas.screen.drawLine(startX + width, startY + height, startX + width, startY + height);
    }

    /**
     * Draws small red triangles at x 88. The down arrow appears when the last visible row, offset
     * + 2, comes before the last entry, total - 1: offset 0 with total 4 gives 2 < 3, so it is
     * drawn; with total 3, 2 < 2 is false. Its tip sits 6 px above the description box, widening
     * to 7 px at 9 px above. The up arrow appears whenever offset > 0, pointing up from y 35 to
     * 38.
     */
    public static final void drawScrollArrows(int offset, int total) {
        GameCanvas.screen.setColor(255, 0, 0);

        if (offset + 3 - 1 < total - 1) {
            GameCanvas.screen.drawLine(88, 40 + 3 * (font.getHeight() + 3) - 6, 88, 40 + 3 * (font.getHeight() + 3) - 6);
            GameCanvas.screen.drawLine(87, 40 + 3 * (font.getHeight() + 3) - 7, 89, 40 + 3 * (font.getHeight() + 3) - 7);
            GameCanvas.screen.drawLine(86, 40 + 3 * (font.getHeight() + 3) - 8, 90, 40 + 3 * (font.getHeight() + 3) - 8);

            GameCanvas.screen.drawLine(85, 40 + 3 * (font.getHeight() + 3) - 9, 91, 40 + 3 * (font.getHeight() + 3) - 9);
        }
        if (offset > 0) {
            GameCanvas.screen.drawLine(88, 35, 88, 35);
            GameCanvas.screen.drawLine(87, 36, 89, 36);
            GameCanvas.screen.drawLine(86, 37, 90, 37);

            GameCanvas.screen.drawLine(85, 38, 91, 38);
        }

    }

    /**
     * Item records are 7 ints: [0] kind (0 attack, 1 recovery), [1] HP %, [2] energy %, [3] attack
     * %, [4] effect code, [6] quantity. selectedIndex must lie in idleTimer..idleTimer+2, or the
     * red highlight lands outside the three rows.
     */
    public final void drawItemPanel(int selectedIndex, String[] names, int[] stats, int count) {

        drawBattleBackground();
        GameCanvas.screen.setColor(0);
        GameCanvas.screen.setFont(titleFont);
        String title = "物        品";
        int w = titleFont.stringWidth(title);
        GameCanvas.screen.drawString(title, 88, 15, Graphics.TOP | Graphics.HCENTER);
        // An empty list shows only the placeholder and returns, so stats and names are never
        // indexed.
        if (count == 0) {
            GameCanvas.screen.drawString("(空)", 88, 92, Graphics.TOP | Graphics.HCENTER);
            return;
        } else
            GameCanvas.screen.setFont(font);
        // Draws at most three rows, 20 px apart, from idleTimer; names needs at least idleTimer +
        // 3 entries when count is 3 or more.
        for (int i = 0; i < (3 < count ? 3 : count); i++) {
            GameCanvas.screen.drawString(names[idleTimer + i], 30, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            GameCanvas.screen.drawString(" x ", 110, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            GameCanvas.screen.drawString((stats[(idleTimer + i) * 7 + 6]) + "", 145, 40 + i * 20, Graphics.TOP | Graphics.RIGHT);
        }
        GameCanvas.screen.setColor(255, 240, 199);
        // Description box is 128x60 directly below three rows of (font height + 3); its vertical
        // middle is box top + 30.
        GameCanvas.screen.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        GameCanvas.screen.setColor(0);
        // Two-line text anchors the first line's BOTTOM at middle - 3 and the second line's TOP at
        // middle + 3. A single line is anchored TOP at middle - fontHeight/2, which centres it in
        // the box.
        if (stats[selectedIndex * 7] == 0) {
            if (stats[selectedIndex * 7 + 4] != 0) {
                GameCanvas.screen.drawString("攻击力增加" + stats[selectedIndex
                        * 7 + 3] + "%", 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                String tmp = "";
                // Only effect code 2 gets a label; other nonzero codes leave the second line with
                // just its prefix.
                if (stats[selectedIndex * 7 + 4] == 2) {
                    tmp = "中毒";
                }

                GameCanvas.screen.drawString("使敌人" + tmp, 88,
                        40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.screen.drawString("攻击力增加" + stats[selectedIndex
                        * 7 + 3] + "%", 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (stats[selectedIndex * 7] == 1) {
            if (stats[selectedIndex * 7 + 4] != 0) {
                if (stats[selectedIndex * 7 + 1] != 0) {
                    // A value of exactly 100 switches to the full-restore wording instead of a
                    // percentage.
                    if (stats[selectedIndex * 7 + 1] == 100) {
                        GameCanvas.screen.drawString("生命值全部恢复", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        GameCanvas.screen.drawString("生命值恢复" + "+" + stats[selectedIndex
                                * 7 + 1] + "%", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                } else if (stats[selectedIndex * 7 + 2] != 0) {
                    GameCanvas.screen.drawString("内力值恢复" + "+" + stats[selectedIndex
                            * 7 + 2] + "%", 88,
                            40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                }
                String tmp = "";
                if (stats[selectedIndex * 7 + 4] == 3) {
                    tmp = "亢奋状态";
                } else if (stats[selectedIndex * 7 + 4] == 1) {
                    tmp = "正常状态";
                }
                // The status line takes the lower two-line slot only when both HP and energy are
                // nonzero; otherwise it uses the single-line centred position.
                if (stats[selectedIndex * 7 + 2] != 0
                        && stats[selectedIndex * 7 + 1] != 0) {
                    GameCanvas.screen.drawString("进入" + tmp, 88,
                            40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.screen.drawString("进入" + tmp, 88,
                            40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (stats[selectedIndex * 7 + 1] != 0) {
                    if (stats[selectedIndex * 7 + 1] == 100) {
                        GameCanvas.screen.drawString("生命值全部恢复", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameCanvas.screen.drawString("生命值恢复" + stats[selectedIndex
                                * 7 + 1] + "%", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (stats[selectedIndex * 7 + 2] != 0) {
                    GameCanvas.screen.drawString("内力值恢复" + stats[selectedIndex
                            * 7 + 2] + "%", 88,
                            40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // Redraws the selected row in red over its black copy, at row selectedIndex - idleTimer.
        GameCanvas.screen.setColor(255, 0, 0);
        GameCanvas.screen.drawString(names[selectedIndex], 30, 40 + (selectedIndex
                - idleTimer) * 20, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screen.drawString(" x ", 110, 40 + (selectedIndex
                - idleTimer) * 20, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screen.drawString((stats[selectedIndex * 7 + 6]) + "", 145, 40
                + (selectedIndex - idleTimer) * 20, Graphics.TOP | Graphics.RIGHT);
        drawScrollArrows(idleTimer, count);

    }

    /**
     * Method records are 6 ints: [1] energy cost, [2] attack % bonus, [3] level, [5] effect code
     * (2 and 4 have labels). The title is centred by hand, left-anchored at 88 - width/2.
     */
    public final void drawMethodPanel(int selectedIndex, String[] names, int[] stats, int count) {
        drawBattleBackground();
        GameCanvas.screen.setColor(0);
        GameCanvas.screen.setFont(titleFont);
        int y = 15;
        String title = "刀        法";
        int w = titleFont.stringWidth(title);
        GameCanvas.screen.drawString(title, 88 - w / 2, y, Graphics.TOP | Graphics.LEFT);

        GameCanvas.screen.setFont(font);
        for (int i = 0; i < (3 < count ? 3 : count); i++) {
            GameCanvas.screen.drawString(names[idleTimer + i], 30, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            GameCanvas.screen.drawString(stats[(idleTimer + i) * 6 + 3] + "级", 125, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        GameCanvas.screen.setColor(255, 240, 199);
        GameCanvas.screen.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        GameCanvas.screen.setColor(0);
        // With an effect, cost and bonus share the upper line, split around x 88 (cost
        // right-anchored at 86, bonus left-anchored at 90), and the effect goes on the lower line.
        if (stats[selectedIndex * 6 + 5] != 0) {
            GameCanvas.screen.drawString("内" + stats[selectedIndex * 6 + 1], 86,
                    40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.RIGHT);
            GameCanvas.screen.drawString("攻+" + stats[selectedIndex * 6 + 2]
                    + "%", 90, 40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.LEFT);
            String tmp = "";
            if (stats[selectedIndex * 6 + 5] == 2) {
                tmp = "中毒";
            } else if (stats[selectedIndex * 6 + 5] == 4) {
                tmp = "恐惧";
            }
            GameCanvas.screen.drawString("使敌人" + tmp, 88,
                    40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameCanvas.screen.drawString("内" + stats[selectedIndex * 6 + 1], 86,
                    40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            GameCanvas.screen.drawString("攻+" + stats[selectedIndex * 6 + 2]
                    + "%", 90, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        GameCanvas.screen.setColor(255, 0, 0);
        GameCanvas.screen.drawString(names[selectedIndex], 30, 40 + (selectedIndex
                - idleTimer) * 20, Graphics.TOP | Graphics.LEFT);
        GameCanvas.screen.drawString(stats[selectedIndex * 6 + 3] + "级", 125, 40 + (selectedIndex
                - idleTimer) * 20, Graphics.TOP | Graphics.LEFT);
        drawScrollArrows(idleTimer, (int) count);

    }

    /**
     * Assist records are 3 ints: [0] hit % bonus, [1] energy cost, [2] state code. Codes 1, 3, 5,
     * 6 and 7 have labels; others leave the label empty.
     */
    public final void drawAssistPanel(int selectedIndex, int count, String names[],
                                      int[] stats) {
        drawBattleBackground();

        GameCanvas.screen.setColor(0);
        GameCanvas.screen.setFont(titleFont);
        String title = "辅 助 技 能";
        int w = titleFont.stringWidth(title);
        GameCanvas.screen.drawString(title, 88 - w / 2, 15, Graphics.TOP | Graphics.LEFT);

        GameCanvas.screen.setFont(font);
        for (int i = 0; i < (3 < count ? 3 : count); i++)
            GameCanvas.screen.drawString(names[idleTimer + i], 88, 40 + i * 20, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.screen.setColor(255, 240, 199);
        GameCanvas.screen.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        GameCanvas.screen.setColor(0);
        if (stats[selectedIndex * 3 + 2] != 0) {
            // A zero hit bonus leaves the cost alone and centred; otherwise cost and bonus split
            // around x 88 the same way as in drawMethodPanel.
            if (stats[selectedIndex * 3] == 0) {
                GameCanvas.screen.drawString("内" + stats[selectedIndex * 3 + 1], 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                GameCanvas.screen.drawString("内" + stats[selectedIndex * 3 + 1], 86,
                        40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.RIGHT);
                GameCanvas.screen.drawString("命+" + stats[selectedIndex * 3] + "%",
                        90, 40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            String tmp = "";
            if (stats[selectedIndex * 3 + 2] == 3) {
                tmp = "亢奋状态";
            } else if (stats[selectedIndex * 3 + 2] == 5) {
                tmp = "狂战状态";
            } else if (stats[selectedIndex * 3 + 2] == 6) {
                tmp = "防御状态";
            } else if (stats[selectedIndex * 3 + 2] == 7) {
                tmp = "轻盈状态";
            } else if (stats[selectedIndex * 3 + 2] == 1) {
                tmp = "正常状态";
            }
            GameCanvas.screen.drawString("进入" + tmp, 88,
                    40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (stats[selectedIndex * 3] == 0) {
                GameCanvas.screen.drawString("内" + stats[selectedIndex * 3 + 1], 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.screen.drawString("内" + stats[selectedIndex * 3 + 1], 86,
                        40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                GameCanvas.screen.drawString("命+" + stats[selectedIndex * 3] + "%",
                        90, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }

        GameCanvas.screen.setColor(255, 0, 0);
        GameCanvas.screen.drawString(names[selectedIndex], 88, 40 + (selectedIndex
                - idleTimer) * 20, Graphics.TOP | Graphics.HCENTER);
        drawScrollArrows(idleTimer, (int) count);

    }

    /**
     * Copies two 38x24 cells, stacked at source y 0 and 25 of fightMenuImage2, using calls that
     * differ only in one later argument (132 vs 174).
     */
    public final void drawIcons() {
        drawRegion(fightMenuImage2, 0, 0, 38, 24, 0, 14, 132, 20);
        drawRegion(fightMenuImage2, 0, 25, 38, 24, 0, 14, 174, 20);
    }

    /**
     * s1 is drawn at the left and s3 right-aligned at x 160, both red; s2 is drawn in blue
     * (setColor(255) sets only the low byte). y2 lifts all values: y2 = 10 puts s1 at y 80 and s2
     * at y 85. A zero s2 is skipped.
     */
    public final void drawStatChanges(int s1, int s2, int s3, int y2) {
        GameCanvas.screen.setColor(255, 0, 0);
        GameCanvas.screen.setFont(font);
        // 99999 means no value to show
        if (s1 != 99999) {
            if (s1 > 0) {
                GameCanvas.screen.drawString("+" + s1, 8, 90 - (y2), Graphics.TOP | Graphics.LEFT);
            } else if (s1 < 0) {
                GameCanvas.screen.drawString(s1 + "", 8, 90 - (y2), Graphics.TOP | Graphics.LEFT);
            } else
                GameCanvas.screen.drawString("失误", 8, 90 - (y2), Graphics.TOP | Graphics.LEFT);
        }

        // Only negative s3 values are printed; zero or positive shows the miss label,
        // left-anchored 26 px inside the right edge.
        if (s3 != 99999) {
            if (s3 < 0) {
                GameCanvas.screen.drawString(s3 + "", 160, 90 - (y2), Graphics.TOP | Graphics.RIGHT);
            } else
                GameCanvas.screen.drawString("失误", 160 - 26, 90 - (y2), Graphics.TOP | Graphics.LEFT);
        }
        if (s2 != 0) {
            GameCanvas.screen.setColor(255);

            if (s2 > 0) {
                GameCanvas.screen.drawString("+" + s2, 45, 95 - (y2), Graphics.TOP | Graphics.LEFT);
            } else {
                GameCanvas.screen.drawString(s2 + "", 50, 95 - (y2), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawPortrait() {

        GameCanvas.screen.drawImage(fightMenuImage, 52, 129, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * The swing is nextInt() % 10 + 1, and nextInt can be negative, so it ranges from -8 to 10 and
     * the multiplier from 92% to 110%. Example: attack 50, defence 30, swing 5 gives 20 * 105 /
     * 100 = 21. A negative result becomes 1 but zero stays 0, e.g. difference 1 with swing -8
     * gives 92 / 100 = 0.
     */
    public final int calcDamage(int attackPower, int defense) {
        int damage;
        if ((damage = (attackPower - defense)
                * (100 + (random.nextInt() % 10 + 1)) / 100) < 0) {
            damage = 1;
        }

        return damage;
    }

    /**
     * Same formula and clamping as calcDamage.
     */
    public final int calcDamageVariant(int Self_AP, int OppositePartnerDoge) {
        int damage;
        if ((damage = (Self_AP - OppositePartnerDoge)
                * (100 + (random.nextInt() % 10 + 1)) / 100) < 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Counts entries that are not equal to the empty string; every element must be non-null,
     * because equals is called on it. addItem and addSkill use the count as the next free slot,
     * which holds only while filled entries are packed at the front.
     */
    public final int countNonEmpty(String[] strArr) {
        int dp = 0;
        for (int i = 0; i < strArr.length; i++) {
            if (!strArr[i].equals("")) {
                dp++;
            }
        }
        return dp;
    }

    /**
     * The player's item records use stride 6: slot [0] is set to 0 and slots [1..5] come from
     * itemStats row animStep. For example, animStep 2 copies itemStats[10..14]. The arrays need a
     * free slot, or the index runs past their end.
     */
    public final void addItem() {
        final int emptyIndex = countNonEmpty(player.itemNames);
        player.itemNames[emptyIndex] = classNames[animStep];
        player.itemData[emptyIndex * 6 + 0] = 0;

        for (int i = 0; i < 5; i++) {
            player.itemData[emptyIndex * 6 + i + 1] = itemStats[(animStep * 5)
                    + i];
        }
    }

    /**
     * Copies skillNames[animStep] and consumableList[animStep*3 .. animStep*3+2] into the first
     * free skill slot and its 3-int record, the same layout drawAssistPanel reads.
     */
    public final void addSkill() {
        final int emptyIndex = countNonEmpty(player.skillList);
        player.skillList[emptyIndex] =
                skillNames[animStep];

        for (int i = 0; i < 3; i++) {
            player.skillData[emptyIndex * 3 + i] =
                    consumableList[(animStep * 3) + i];
        }

    }

    /**
     * Rolls 1..100 and returns dropIndex when the roll is at most accessoryList[dropIndex]: a
     * threshold of 30 with a roll of 25 gives dropIndex. Otherwise the returned value is 0.
     */
    public final int rollChance(int dropIndex)
    {
        final int result = Math.abs(random.nextInt()) % 100 + 1;
        int dropType = 0;

        if ((result > 0) && (result <= accessoryList[dropIndex])) {
            dropType = dropIndex;
        } else {
            rollChance(dropIndex - 1);
        }
        return dropType;
    }

    /**
     * Reads dropChances row dropIndex as cumulative bands: roll ≤ c0 gives type 0, ≤ c0+c1 type 1,
     * ≤ c0+c1+c2 type 2. The result is dropIndex*3 + type; with row {50, 30, 15}, a roll of 60
     * gives type 1. A roll beyond all three bands leaves type 0.
     */
    public final static int rollDrop(int dropIndex) {
        final int result = Math.abs(random.nextInt()) % 100 + 1;
        int dropType = 0;

        if ((result > 0) && (result <= dropChances[(dropIndex * 4) + 0])) {
            dropType = 0;
        } else {
            if ((result > dropChances[(dropIndex * 4) + 0])
                    && (result <= (dropChances[(dropIndex * 4) + 1] + dropChances[(dropIndex
                    * 4) + 0]))) {
                dropType = 1;
            } else {
                if ((result > (dropChances[(dropIndex * 4) + 1] + dropChances[(dropIndex
                        * 4) + 0]))
                        && (result <= (dropChances[(dropIndex * 4) + 2]
                        + dropChances[(dropIndex * 4) + 1]
                        + dropChances[(dropIndex * 4) + 0]))) {
                    dropType = 2;
                } else {
                    rollDrop(dropIndex - 1);
                }
            }
        }
        return ((dropIndex * 3) + dropType);
    }

    /**
     * Centres one line at x 88 and at (204 - font height) / 2 vertically: height 16 gives y 94. It
     * leaves the colour unchanged, so callers set it first.
     */
    public final static void drawCenteredText(String message) {
        GameCanvas.screen.setFont(baseFont);
        int y = baseFont.getHeight();
        GameCanvas.screen.drawString(message, 88, (204 - (y)) >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Redraws the panel the refusal applies to under a message frame: code 19 shows the method
     * panel with the item arrays, 18 the assist panel, 5 the consumables. Codes 19 and 18 show the
     * not-enough-energy text; code 5 shows the cannot-use-here text. Other codes draw no panel and
     * an empty message.
     */
    public final void drawItemResult(int i) {
        if (i == 19) {
            this.drawMethodPanel(comboCount, player.itemNames, player.itemData, itemCount);
        } else if (i == 18) {
            this.drawAssistPanel(comboCount, skillCount, player.skillList,
                    player.skillData);
        } else if (i == 5) {
            this.drawItemPanel(comboCount, player.consumableNames, player.consumableQty, baseX);
        }

        drawMenuFrame(1);
        String tmp = "";

        if (i == 19 || i == 18) {
            tmp = "内力值不足";
        } else if (i == 5) {
            tmp = "该物品无法在此使用";
        }

        GameCanvas.screen.setColor(255, 0, 0);
        drawCenteredText(tmp);

    }

    public final void drawGainScreen() {
        GameCanvas.screen.setFont(font);
        GameCanvas.screen.setColor(0);
        // When a conditional page's flag is clear, it bumps critStreak and returns without
        // drawing, so the next call shows the following page; page 3 and beyond draw nothing.
        switch (critStreak) {
            case 0: {
                drawMenuFrame(4);

                GameCanvas.screen.setColor(0);
                // Centres three rows of height h around y 102: font height 12 gives h 15 and a
                // first row at 102 - 22 = 80.
                int h = font.getHeight() + 3;
                int yoff = 102 - (h * 3 >> 1);
                GameCanvas.screen.drawString("获 得", 20, yoff, Graphics.TOP | Graphics.LEFT);
                GameCanvas.screen.drawString("经    验" + "       " + expPerTick, 70, yoff,  Graphics.TOP | Graphics.LEFT);
                GameCanvas.screen.drawString("金    钱" + "       " + blindTimer, 70, yoff + h, Graphics.TOP | Graphics.LEFT);
                GameCanvas.screen.drawString(lootText, 70, yoff + h * 2, Graphics.TOP | Graphics.LEFT);
                if (isInvincible) {
                    GameCanvas.screen.drawString("习 得" , 20, yoff + h * 2, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }

            case 1: {
                if (isDead) {
                    drawMenuFrame(1);
                    String tmp = "等级升至" + player.level;
                    GameCanvas.screen.setColor(255, 0, 0);
                    drawCenteredText(tmp);
                } else
                    critStreak++;
                return;
            }

            case 2: {
                if (expUp) {
                    drawMenuFrame(1);
                    String tmp =
                            player.name + "升至" + player.stats[5];
                    GameCanvas.screen.setColor(255, 0, 0);
                    drawCenteredText(tmp);
                } else
                    critStreak++;
                return;
            }
        }

    }

    /**
     * Codes 0-4 map to: escape succeeded, escape failed, defeat, victory, and a taunt that refuses
     * the escape. Any other code draws an empty line inside the frame.
     */
    public final void drawBattleResult(int result) {
        String tmp = "";
        if (result == 3) {
            tmp = "战 斗 胜 利";
        } else if (result == 2) {
            tmp = "战 斗 失 败";
        } else if (result == 1) {
            tmp = "逃 跑 失 败";
        } else if (result == 0) {
            tmp = "逃 跑 成 功";
        } else if (result == 4)
            tmp = "小样儿,还想跑";

        drawMenuFrame(1);
        GameCanvas.screen.setColor(0);
        drawCenteredText(tmp);
    }

}
