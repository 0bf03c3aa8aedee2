/*
 * Holds the game's shared static state (player, images, fonts, menu cursors) and draws the
 * character and inventory menu, one frame and at most one key action per drawItemScreen call. A
 * menuState machine drives the screen: 0 shows stats and a two-column, three-row category grid, 1
 * browses the chosen category's list, 2 offers a two-option action box, and 3 shows a message box.
 * The grid position in frameCount and agility2 picks the category for every later state, so those
 * fields stay fixed while a list is open. Stat caps cached on the stat screen bound hp and mp when
 * items are used.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every member except anchorY is static, so all screens read and write one shared copy of this
 * state.
 */
public final class GameState {
   public static Item[] items;
   public static Image[] icons;
   public static Image frameImage;
   public static Image spriteSheet;
   public static Actor[] buttons;
   public static PlayerCharacter player;
   public static Actor hero;
   public static Actor ally;
   public static int playerName;
   public static int dummyInt;
   public static Actor activeScene;
   /**
    * Index of the highlighted option in the menuState 2 action box: 0 is the upper option, 1 the
    * lower; it goes back to 0 whenever the box closes.
    */
   public static int attack;
   public static int charOffset;
   public static boolean actionPressed;
   public static boolean armorName;
   public static boolean accessoryName;
   public static int frameCounter;
   /**
    * Grid row, clamped to 0..2 on the main screen; frameCount*2+agility2 gives the category index
    * 0..5.
    */
   public static int frameCount;
   /**
    * Grid column, only ever set to 0 or 1 by the menu code; each step adds 68 pixels to the
    * cursor's x position.
    */
   public static int agility2;
   /**
    * 0 grid and stats, 1 list browsing, 2 action box, 3 message box (drawn only in the consumable
    * category).
    */
   public static int menuState;
   /**
    * When it equals 3 after a replacement is equipped, it is cleared and the canvas switches to
    * state 10 instead of staying in the menu.
    */
   public static int actionCount;
   /**
    * When set, the next main-screen frame recomputes the five cached stats through calcStat and
    * clamps hp and mp to the new caps; leaving a list and equipping set it.
    */
   public static boolean needsRefresh;
   /**
    * Cached calcStat(0): shown as maximum hp, used to clamp hp and as the base for percentage
    * healing.
    */
   public static int damageBase;
   /**
    * Cached calcStat(1): shown as maximum mp, used the same way for mp.
    */
   public static int damageBonus;
   public static int attackStat;
   public static int comboTimer;
   public static int agilityStat;
   /**
    * Absolute index of the highlighted list row, counted from the start of the list rather than
    * from the visible window.
    */
   public static int selectedRow;
   /**
    * Bold medium system font marks the highlighted grid cell; the next two are the plain medium
    * and plain small fonts for other labels and list text.
    */
   public static final Font boldFont = Font.getFont(0, 1, 0);
   public static final Font defaultFont = Font.getFont(0, 0, 0);
   public static final Font smallFont = Font.getFont(0, 0, 8);
   /**
    * Index of the first row in the three-row list window; the scroll code keeps selectedRow within
    * menuCursor..menuCursor+2.
    */
   static int menuCursor;
   /**
    * Message for the menuState 3 box, always set just before switching to that state.
    */
   public static String resultText;
   /**
    * Index passed with false to removeAt after a replacement is equipped, the same form used to
    * discard an unidentified slot.
    */
   public static int animFrame;
   /**
    * When true, the equipment lists act as a replace prompt: the action box offers replace or
    * keep, and backing out jumps to the first category instead of the grid.
    */
   public static boolean canFlee;
   static String dialogs;
   public static final int[] accessoryList;
   public static final int[] itemData;
   public static final int[] consumableList;
   int anchorY;
   /**
    * Its height places the description box: the top is at y = 40 + 3*(height + 3), so a height of
    * 14 gives y 91.
    */
   static Font font;
   /**
    * Used with itemName and itemAttributes as the arguments to player.equip when a replacement is
    * confirmed in canFlee mode.
    */
   public static int drawOffsetX;
   public static String itemName;
   public static int[] itemAttributes;

   /**
    * Draws the menu for the current menuState and handles its keys; each branch returns right
    * after a state-changing key, so the new state is first drawn on the next call.
    */
   public static final void drawItemScreen() {
      // The background is drawn first so every later call draws over it.
      drawBackground();
      if (menuState == 0) {
         // Clearing the list position on every grid frame makes each list open at its first row.
         menuCursor = 0;
         selectedRow = 0;
         // Stats are recomputed only on request, so the grid reuses cached values from frame to
         // frame.
         if (needsRefresh) {
            damageBase = calcStat(0);
            damageBonus = calcStat(1);
            attackStat = calcStat(2);
            comboTimer = calcStat(3);
            agilityStat = calcStat(4);
            // Clamping after the recompute keeps hp and mp within caps that may have fallen, e.g.
            // hp 150 with a new cap of 120 becomes 120.
            if (((Actor) player).hp > damageBase) {
               ((Actor) player).hp = damageBase;
            }

            if (player.mp > damageBonus) {
               player.mp = damageBonus;
            }
         }

         // Header and the six stat label strips, 14 pixels apart from y 18, which line up with the
         // numbers drawn at y 19, 33, 47, 61, 75 and 90.
         drawImageRegion(spriteSheet, 75, 19, 25, 11, 0, 30, 16, 20);
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.setFont(boldFont);
         drawImage(player.portrait, 73, 18);

         // The six stat label strips are taken one after another from the sprite sheet, 10 pixels
         // apart in the sheet and drawn 14 pixels apart on screen.
         for(int row = 0; row < 6; ++row) {
            drawImageRegion(spriteSheet, 74, 30 + 10 * row, 26, 10, 0, 79, 18 + 14 * row, 20);
         }

         // For hp and mp, the cap goes at x 154, a small sprite at x 127 and the current value at
         // x 125.
         drawNumber(damageBase, 154, 19);
         drawImageRegion(spriteSheet, 50, 90, 5, 8, 0, 127, 19, 20);
         drawNumber(((Actor) player).hp, 125, 19);
         drawNumber(damageBonus, 154, 33);
         drawImageRegion(spriteSheet, 50, 90, 5, 8, 0, 127, 33, 20);
         // When mp is zero or below, a fixed sprite cell is drawn in place of the number.
         if (player.mp > 0) {
            drawNumber(player.mp, 125, 33);
         } else {
            drawImageRegion(spriteSheet, 0, 90, 5, 8, 0, 125, 33, 20);
         }

         drawNumber(attackStat, 151, 47);
         drawNumber(comboTimer, 151, 61);
         drawNumber(agilityStat, 151, 75);
         drawNumber(((Actor) player).exp, 151, 90);
         drawImageRegion(spriteSheet, 0, 21, 50, 69, 0, 27, 29, 20);
         // The three part sprites share one position and are drawn in the order 2, 0, 1, so part 1
         // ends up on top.
         player.partSprites[2].draw(52, 82, player.partImages[0], 0);
         player.partSprites[0].draw(52, 82, player.partImages[0], 0);
         player.partSprites[1].draw(52, 82, player.partImages[0], 0);
         // Resets the clip to a 176 by 204 area before the grid cursor and labels are drawn.
         GameCanvas.graphics.setClip(0, 0, 176, 204);
         // Key codes 2 and 1 set the column directly, with 2 moving the cursor 68 pixels right;
         // codes 8 and 4 step the row, stopping at 2 and 0.
         if (GameCanvas.isKeyPressed(2)) {
            agility2 = 1;
         }

         if (GameCanvas.isKeyPressed(1)) {
            agility2 = 0;
         }

         if (GameCanvas.isKeyPressed(8)) {
            frameCount = frameCount == 2 ? frameCount : frameCount + 1;
         }

         if (GameCanvas.isKeyPressed(4)) {
            frameCount = frameCount == 0 ? frameCount : frameCount - 1;
         }

         // Cursor position by cell: column 0 or 1 gives x 22 or 90, and rows 0 to 2 give y 106,
         // 128 or 150, so row 1, column 1 puts it at (90, 128).
         drawImageRegion(spriteSheet, 0, 0, 67, 21, 0, 22 + agility2 * 68, 106 + frameCount * 22, 20);
         // Each of the six labels is drawn bold in the darker brown only when its index equals
         // frameCount*2+agility2; column 0 is at x 55, column 1 at x 123, and the rows are at y
         // 109, 131 and 153.
         if ((frameCount << 1) + agility2 == 0) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString("物品", 55, 109, 17);
         if ((frameCount << 1) + agility2 == 1) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         // Equipment names drop their first three characters before display, so each must be at
         // least three characters long or substring throws.
         GameCanvas.graphics.drawString(player.helmetName.substring(3), 123, 109, 17);
         if ((frameCount << 1) + agility2 == 2) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString(player.weaponName.substring(3), 55, 131, 17);
         if ((frameCount << 1) + agility2 == 3) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString(player.armorName.substring(3), 123, 131, 17);
         if ((frameCount << 1) + agility2 == 4) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         // The exercise label is drawn in full, unlike the equipment names around it.
         GameCanvas.graphics.drawString(player.exerciseName, 55, 153, 17);
         if ((frameCount << 1) + agility2 == 5) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString(player.accessoryName.substring(3), 123, 153, 17);
         // Key 8192 leaves the menu through canvas state 4; 4096 or 256 opens the list for the
         // highlighted cell.
         if (GameCanvas.isKeyPressed(8192)) {
            GameCanvas.changeState(4);
            return;
         }
         if (GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(256)) {
            menuState = 1;
            return;
         }
      } else {
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.setFont(smallFont);
         // The switch below always assigns this, because the grid clamping keeps the index within
         // 0..5.
         String[] textArray = null;

         // Picks the list and its title from the grid cell, e.g. frameCount 1 and agility2 1 give
         // 3, the armour list.
         switch((frameCount << 1) + agility2) {
         case 0:
            GameCanvas.graphics.drawString("物品", 88, 15, 17);
            textArray = player.itemNames;
            break;
         case 1:
            GameCanvas.graphics.drawString("头盔", 88, 15, 17);
            textArray = player.helmetNames;
            break;
         case 2:
            GameCanvas.graphics.drawString("武器", 88, 15, 17);
            textArray = player.weaponNames;
            break;
         case 3:
            GameCanvas.graphics.drawString("铠甲", 88, 15, 17);
            textArray = player.armorNames;
            break;
         case 4:
            GameCanvas.graphics.drawString("修炼", 88, 15, 17);
            textArray = player.exerciseNames;
            break;
         case 5:
            GameCanvas.graphics.drawString("靴子", 88, 15, 17);
            textArray = player.accessoryNames;
         }

         int row = 0;
         // Consumables and unidentified slots share one list: rows 0..validItems-1 come from
         // textArray, and the rows after them stand for the filled inventorySlots in order.
         if ((frameCount << 1) + agility2 == 0) {   //消耗品列表
            int validItems = 0;
            int validSlots = 0;

            // Empty strings mark free name entries and -1 marks a free slot; neither adds to
            // totalItems.
            for(int index = 0; index < textArray.length; ++index) {
               if (!textArray[index].equals("")) {
                  ++validItems;
               }
            }

            for(int index = 0; index < player.inventorySlots.length; ++index) {
               if (player.inventorySlots[index] != -1) {
                  ++validSlots;
               }
            }

            int totalItems;
            if ((totalItems = validItems + validSlots) == 0) {
               GameCanvas.graphics.setColor(0);
               GameCanvas.graphics.drawString("暂无", 88, 102, 17);
            } else {
               int y = 40;
               // Shows at most three rows. If selectedRow is one past the bottom, the window
               // slides down to end on it (menuCursor 0, selectedRow 3 gives menuCursor 1); if it
               // is one above the top, the window starts at it. Only one-row steps are handled,
               // which is all the keys make.
               int i = totalItems < 3 ? totalItems : 3;
               if (selectedRow == menuCursor + i) {
                  menuCursor = selectedRow - i + 1;
               } else if (selectedRow == menuCursor - 1) {
                  menuCursor = selectedRow;
               }

               GameCanvas.graphics.setColor(0);

               for(int index = menuCursor; index < menuCursor + i; ++index) {
                  if (index < validItems) {   //绘制物品列表
                     if (selectedRow == index) {
                        GameCanvas.graphics.setColor(16711680);
                     }

                     // Name at x 30 and " x " at x 110, with the count from field 6 of the item's
                     // seven-int record right-aligned at x 145.
                     GameCanvas.graphics.drawString(textArray[index], 30, y, 20);
                     GameCanvas.graphics.drawString(" x ", 110, y, 20);
                     GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.consumableData[index * 7 + 6]).toString(), 145, y, 24);
                     if (selectedRow == index) {
                        GameCanvas.graphics.setColor(0);
                     }
                  } else {  //未鉴定物品
                     // Unidentified rows are numbered from 1 inside their own region: with
                     // validItems 2, row index 2 shows as ?????--1.
                     if (selectedRow == index) {
                        GameCanvas.graphics.setColor(16711680);
                     }

                     GameCanvas.graphics.drawString(new StringBuffer().append("?????--").append(index + 1 - validItems).toString(), 88, y, 17);
                     if (selectedRow == index) {
                        GameCanvas.graphics.setColor(0);
                     }
                  }

                  y += 20;
               }

               // Description box under the list, filled with a light colour and then framed.
               GameCanvas.graphics.setColor(255, 240, 199);   //物品描述区域
               GameCanvas.graphics.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
               drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
               GameCanvas.graphics.setColor(0);
               if (selectedRow < validItems) {
                  // Each consumable record is seven ints: 0 type, 1 hp percent, 2 mp percent, 3
                  // attack percent, 4 status code, 6 count.
                  if (player.consumableData[selectedRow * 7] == 0) {   //加攻击力物品
                     if (player.consumableData[selectedRow * 7 + 4] != 0) {   //附加敌人状态
                        // With a status code the text takes two lines: the first bottom-anchored 3
                        // pixels above the box middle, the second top-anchored 3 pixels below.
                        // Without one, a single line is raised by half the font height so it sits
                        // centred.
                        GameCanvas.graphics.drawString(new StringBuffer().append("攻击力+").append(player.consumableData[selectedRow * 7 + 3]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
                        String string = "";
                        // Only status code 2 gets a name here; any other non-zero code leaves the
                        // second line without one.
                        if (player.consumableData[selectedRow * 7 + 4] == 2) {
                           string = "中毒";
                        }

                        GameCanvas.graphics.drawString(new StringBuffer().append("使敌人").append(string).toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
                     } else {
                        GameCanvas.graphics.drawString(new StringBuffer().append("攻击力+").append(player.consumableData[selectedRow * 7 + 3]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), 17);
                     }
                  } else if (player.consumableData[selectedRow * 7] == 1) {   //恢复类药品
                     // Recovery items with a status code show one recovery line, hp before mp,
                     // followed by the state line.
                     if (player.consumableData[selectedRow * 7 + 4] != 0) {
                        if (player.consumableData[selectedRow * 7 + 1] != 0) {   //恢复生命值
                           // A value of exactly 100 is shown as full recovery instead of a
                           // percentage.
                           if (player.consumableData[selectedRow * 7 + 1] == 100) {
                              GameCanvas.graphics.drawString("生命值全部恢复", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
                           } else {
                              GameCanvas.graphics.drawString(new StringBuffer().append("生命值恢复").append(player.consumableData[selectedRow * 7 + 1]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
                           }
                        } else if (player.consumableData[selectedRow * 7 + 2] != 0) {
                           GameCanvas.graphics.drawString(new StringBuffer().append("内力值恢复").append(player.consumableData[selectedRow * 7 + 2]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
                        }

                        String string = "";
                        // Codes 3 and 1 get state names here; other codes leave the name empty.
                        if (player.consumableData[selectedRow * 7 + 4] == 3) {
                           string = "亢奋状态";
                        } else if (player.consumableData[selectedRow * 7 + 4] == 1) {
                           string = "正常状态";
                        }

                        // When both percentages are non-zero the state line goes below the middle;
                        // otherwise it is raised by half the font height.
                        if (player.consumableData[selectedRow * 7 + 2] != 0 && player.consumableData[selectedRow * 7 + 1] != 0) {
                           GameCanvas.graphics.drawString(new StringBuffer().append("进入").append(string).toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
                        } else {
                           GameCanvas.graphics.drawString(new StringBuffer().append("进入").append(string).toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), 17);
                        }
                     } else if (player.consumableData[selectedRow * 7 + 1] != 0) {
                        if (player.consumableData[selectedRow * 7 + 1] == 100) {
                           GameCanvas.graphics.drawString("生命值全部恢复", 88, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), 17);
                        } else {
                           GameCanvas.graphics.drawString(new StringBuffer().append("生命值恢复").append(player.consumableData[selectedRow * 7 + 1]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), 17);
                        }
                     } else if (player.consumableData[selectedRow * 7 + 2] != 0) {
                        GameCanvas.graphics.drawString(new StringBuffer().append("内力值恢复").append(player.consumableData[selectedRow * 7 + 2]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), 17);
                     }
                  }
               } else {
                  // Any selection past validItems is an unidentified slot and gets only a generic
                  // label.
                  GameCanvas.graphics.drawString("未 鉴 定 物 品", 88, 40 + 3 * (font.getHeight() + 3) + 30, 33);
               }

               // Scroll arrows appear only when the list holds more rows than the three-row
               // window.
               if (totalItems > 3) {
                  drawScrollArrows(menuCursor, totalItems);
               }
            }

            // Up and down keys keep selectedRow within 0..totalItems-1. Code 4352, the sum of 4096
            // and 256, opens the action box, or returns to the grid when the list is empty.
            if (menuState == 1) {   //消耗品物品选择
               if (GameCanvas.isKeyPressed(8)) {
                  if (totalItems == 0) {
                     selectedRow = 0;
                  } else {
                     selectedRow = selectedRow < totalItems - 1 ? selectedRow + 1 : totalItems - 1;
                  }
               } else if (GameCanvas.isKeyPressed(4)) {
                  selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
               } else if (GameCanvas.isKeyPressed(4352)) {
                  if (totalItems == 0) {
                     selectedRow = 0;
                     menuCursor = 0;
                     menuState = 0;
                  } else {
                     menuState = 2;
                  }
               }

               // Backing out resets the list position and asks for a stat refresh on the grid.
               if (GameCanvas.isKeyPressed(8192)) {
                  menuState = 0;
                  selectedRow = 0;
                  menuCursor = 0;
                  needsRefresh = true;
                  return;
               }
            } else if (menuState == 2) {   //消耗品“使用”、“丢弃”选择
               // The upper option is bottom-anchored at y 100 and the lower one top-anchored at y
               // 104, so the two sit either side of one line; the chosen one is drawn in red
               // (0xFF0000).
               drawButtonGrid();
               if (attack == 0) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("使用", 88, 100, 33);
               if (attack == 1) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("丢弃", 88, 104, 17);
               // Back closes the box without acting; keys 4 and 8 pick the upper or lower option.
               if (GameCanvas.isKeyPressed(8192)) {
                  menuState = 1;
                  attack = 0;
                  return;
               }

               if (GameCanvas.isKeyPressed(4)) {
                  attack = 0;
                  return;
               }

               if (GameCanvas.isKeyPressed(8)) {
                  attack = 1;
                  return;
               }

               // Confirm: option 0 uses the item and option 1 discards it.
               if (GameCanvas.isKeyPressed(4352)) {
                  if (attack == 0) {
                     // Unidentified rows, and items with neither an hp nor an mp percentage,
                     // cannot be used; the message box shows the refusal and then returns to the
                     // list.
                     if (selectedRow >= validItems) {
                        menuState = 3;
                        resultText = "现在不能使用";
                        return;
                     }
                     if (player.consumableData[selectedRow * 7 + 1] == 0 && player.consumableData[selectedRow * 7 + 2] == 0) {
                        menuState = 3;
                        resultText = "现在不能使用";
                        return;
                     }

                     ((Actor) player).hp += damageBase * player.consumableData[selectedRow * 7 + 1] / 100;
                     ((Actor) player).hp = ((Actor) player).hp >= damageBase ? damageBase : ((Actor) player).hp;
                     // Healing adds a share of the cap by integer division and then clamps, as
                     // done for hp just above: hp cap 200 at 30% adds 60, and mp cap 90 at 25%
                     // adds 22.
                     player.mp += damageBonus * player.consumableData[selectedRow * 7 + 2] / 100;
                     player.mp = player.mp >= damageBonus ? damageBonus : player.mp;
                     // One use spends one unit of the stack; an empty stack is removed from the
                     // consumable list.
                     player.consumableData[selectedRow * 7 + 6]--;
                     if (player.consumableData[selectedRow * 7 + 6] == 0) {
                        removeAt(selectedRow, true);
                     }

                     // Uses the count from before removal: with totalItems 5, menuCursor 2 and
                     // selectedRow 4, the window moves to 1 and the selection to 3, keeping both
                     // within the four rows left.
                     if (selectedRow > totalItems - 3 && menuCursor > 0) {
                        --menuCursor;
                     }

                     if (selectedRow == totalItems - 1) {
                        --selectedRow;
                     }

                     // After a use the screen goes back to the grid, which resets the list
                     // position on its next frame.
                     menuState = 0;
                     return;
                  }

                  // Type 2 items cannot be discarded. Unidentified rows are always discarded, by
                  // their offset within the slot region, selectedRow - validItems.
                  if (selectedRow < validItems && player.consumableData[selectedRow * 7] == 2) {
                     resultText = "此物品不能丢弃";
                     menuState = 3;
                  } else {
                     if (selectedRow < validItems) {
                        removeAt(selectedRow, true);
                     } else {
                        removeAt(selectedRow - validItems, false);
                     }

                     if (selectedRow > totalItems - 3 && menuCursor > 0) {
                        --menuCursor;
                     }

                     if (selectedRow == totalItems - 1) {
                        --selectedRow;
                     }

                     // Unlike a use, a discard stays in the list so the player can keep browsing.
                     menuState = 1;
                  }

                  attack = 0;
                  return;
               }
            } else if (menuState == 3) {   //提示框
               // 12544 is 8192 + 4096 + 256, so any of the three codes used elsewhere in this
               // method closes the box back to the list.
               drawMenuFrame(1);
               GameCanvas.graphics.setColor(0);
               drawCenteredText(resultText);
               if (GameCanvas.isKeyPressed(12544)) {
                  menuState = 1;
                  return;
               }
            }
         } else if (frameCount == 2 && agility2 == 0) {   //心法
            for(int index = 0; index < textArray.length; ++index) {
               if (!textArray[index].equals("")) {
                  ++row;
               }
            }

            int y = 40;
            int i = row < 3 ? row : 3;
            // Same three-row window logic as the consumable list.
            if (selectedRow == menuCursor + i) {
               menuCursor = selectedRow - i + 1;
            } else if (selectedRow == menuCursor - 1) {
               menuCursor = selectedRow;
            }

            GameCanvas.graphics.setColor(0);

            for(int index = menuCursor; index < menuCursor + i; ++index) {
               GameCanvas.graphics.drawString(textArray[index], 30, y, 20);
               GameCanvas.graphics.drawString(new StringBuffer().append(player.skillData[index * 7 + 5]).append("级").toString(), 120, y, 20);
               if (selectedRow == index) {
                  GameCanvas.graphics.setColor(16711680);
               }

               GameCanvas.graphics.drawString(textArray[index], 30, y, 20);
               GameCanvas.graphics.drawString(new StringBuffer().append(player.skillData[index * 7 + 5]).append("级").toString(), 120, y, 20);
               if (selectedRow == index) {
                  GameCanvas.graphics.setColor(0);
               }

               y += 20;
            }

            GameCanvas.graphics.setColor(255, 240, 199);
            GameCanvas.graphics.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
            drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
            GameCanvas.graphics.setColor(0);
            // The description is chosen by matching the technique's name, and each name maps to
            // one skillData field (0 to 4) shown as a percentage; a name not listed leaves the box
            // empty.
            if (textArray[selectedRow].equals("玄武真经")) {
               GameCanvas.graphics.drawString("提高攻击力上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.skillData[selectedRow * 7 + 2]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (textArray[selectedRow].equals("地灵真经")) {
               GameCanvas.graphics.drawString("提高防御力上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.skillData[selectedRow * 7 + 3]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (textArray[selectedRow].equals("腾云神功")) {
               GameCanvas.graphics.drawString("提高敏捷上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.skillData[selectedRow * 7 + 4]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (textArray[selectedRow].equals("心照经")) {
               GameCanvas.graphics.drawString("提高技能值上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.skillData[selectedRow * 7 + 1]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (textArray[selectedRow].equals("太玄神功")) {
               GameCanvas.graphics.drawString("提高生命值上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.skillData[selectedRow * 7]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            }

            if (row > 3) {
               drawScrollArrows(menuCursor, row);
            }

            // List keys behave as in the consumable list, but here confirming on an empty list
            // also asks for a stat refresh.
            if (menuState == 1) {
               if (GameCanvas.isKeyPressed(8)) {
                  if (row == 0) {
                     selectedRow = 0;
                  } else {
                     selectedRow = selectedRow < row - 1 ? selectedRow + 1 : row - 1;
                  }
               } else if (GameCanvas.isKeyPressed(4)) {
                  selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
               } else if (GameCanvas.isKeyPressed(4352)) {
                  if (row == 0) {
                     menuState = 0;
                     selectedRow = 0;
                     menuCursor = 0;
                     needsRefresh = true;
                  } else {
                     menuState = 2;
                  }
               }

               // In canFlee mode, back jumps to the first category with the message-box state
               // instead of returning to the grid.
               if (GameCanvas.isKeyPressed(8192)) {
                  if (canFlee) {
                     agility2 = 0;
                     frameCount = 0;
                     menuState = 3;
                     canFlee = false;
                     attack = 0;
                     return;
                  } else {
                     menuState = 0;
                     selectedRow = 0;
                     menuCursor = 0;
                     needsRefresh = true;
                     return;
                  }
               }
            } else if (menuState == 2) {
               // The upper option equips the technique and the lower one returns to the list.
               drawButtonGrid();
               if (attack == 0) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("装备", 88, 100, 33);
               if (attack == 1) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("返回", 88, 104, 17);
               if (GameCanvas.isKeyPressed(8192)) {
                  menuState = 1;
                  attack = 0;
                  return;
               }

               if (GameCanvas.isKeyPressed(4)) {
                  attack = 0;
                  return;
               }

               if (GameCanvas.isKeyPressed(8)) {
                  attack = 1;
                  return;
               }

               // Equipping calls swapRows and asks for a stat refresh, so the grid shows the new
               // caps.
               if (GameCanvas.isKeyPressed(4352)) {
                  if (attack == 0) {
                     swapRows();
                     needsRefresh = true;
                     menuState = 0;
                     return;
                  }

                  attack = 0;
                  menuState = 1;
                  return;
               }
            }
         } else {
            // Covers the remaining categories, 1, 2, 3 and 5: helmet, weapon, armour and boots.
            for(int index = 0; index < textArray.length; ++index) {   //装备列表
               if (!textArray[index].equals("")) {
                  ++row;
               }
            }
            // An empty category shows a placeholder and skips both the description box and the
            // stats.
            if (row == 0) {   //暂无装备
               GameCanvas.graphics.setColor(0);
               GameCanvas.graphics.drawString("暂无", 88, 102, 17);
            } else {
               int y = 40;
               int i = row < 3 ? row : 3;
               if (selectedRow == menuCursor + i) {   //光标跟随，最多显示3项
                  menuCursor = selectedRow - i + 1;
               } else if (selectedRow == menuCursor - 1) {
                  menuCursor = selectedRow;
               }

               GameCanvas.graphics.setColor(0);

               // Equipment rows are centred at x 88, with the selected one redrawn in red.
               for(int index = menuCursor; index < menuCursor + i; ++index) {   //渲染装备名称
                  GameCanvas.graphics.drawString(textArray[index], 88, y, 17);
                  if (selectedRow == index) {
                     GameCanvas.graphics.setColor(16711680);
                  }

                  GameCanvas.graphics.drawString(textArray[index], 88, y, 17);
                  if (selectedRow == index) {
                     GameCanvas.graphics.setColor(0);
                  }

                  y += 20;
               }

               GameCanvas.graphics.setColor(255, 240, 199);   //渲染附加属性区域
               GameCanvas.graphics.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
               drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
               GameCanvas.graphics.setColor(0);
               // Each equipment record is six ints: 0 hp percent, 1 mp percent, 2 attack, 3
               // defence, 4 agility.
               int[] iArray = null;
               if (frameCount == 1 && agility2 == 0) {   //武器
                  iArray = player.weaponStats;
               } else if (frameCount == 0 && agility2 == 1) {   //头盔
                  iArray = player.helmetStats;
               } else if (frameCount == 1 && agility2 == 1) {   //铠甲
                  iArray = player.armorStats;
               } else if (frameCount == 2 && agility2 == 1) {   //靴子
                  iArray = player.accessoryStats;
               }

               // Non-negative values get an explicit plus sign because negative numbers already
               // print their minus: 10 in field 0 gives 命+10%, and -3 in field 2 gives 攻-3.
               String string;
               if (iArray[selectedRow * 6] < 0) {
                  string = "";
               } else {
                  string = "+";
               }

               // First line: hp percent right-aligned at x 86 and mp percent left-aligned at x 90,
               // both bottom-anchored. Second line: attack left, defence centred, agility right.
               // The lines are placed one list row lower than in the other description boxes.
               GameCanvas.graphics.drawString(new StringBuffer().append("命").append(string).append(iArray[selectedRow * 6]).append("%").toString(), 86, 40 + 4 * (font.getHeight() + 3) + 30 - 3, 40);
               if (iArray[selectedRow * 6 + 1] < 0) {
                  string = "";
               } else {
                  string = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("内").append(string).append(iArray[selectedRow * 6 + 1]).append("%").toString(), 90, 40 + 4 * (font.getHeight() + 3) + 30 - 3, 36);
               if (iArray[selectedRow * 6 + 2] < 0) {
                  string = "";
               } else {
                  string = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("攻").append(string).append(iArray[selectedRow * 6 + 2]).toString(), 26, 40 + 4 * (font.getHeight() + 3) + 30 + 3, 20);
               if (iArray[selectedRow * 6 + 3] < 0) {
                  string = "";
               } else {
                  string = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("防").append(string).append(iArray[selectedRow * 6 + 3]).toString(), 90, 40 + 4 * (font.getHeight() + 3) + 30 + 3, 17);
               if (iArray[selectedRow * 6 + 4] < 0) {
                  string = "";
               } else {
                  string = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("敏").append(string).append(iArray[selectedRow * 6 + 4]).toString(), 150, 40 + 4 * (font.getHeight() + 3) + 30 + 3, 24);
               if (row > 3) {
                  drawScrollArrows(menuCursor, row);
               }
            }

            // List keys work as in the techniques list, including the canFlee jump on back.
            if (menuState == 1) {
               if (GameCanvas.isKeyPressed(8)) {
                  if (row == 0) {
                     selectedRow = 0;
                  } else {
                     selectedRow = selectedRow < row - 1 ? selectedRow + 1 : row - 1;
                  }
               } else if (GameCanvas.isKeyPressed(4)) {
                  selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
               } else if (GameCanvas.isKeyPressed(4352)) {
                  if (row == 0) {
                     menuState = 0;
                     selectedRow = 0;
                     menuCursor = 0;
                     needsRefresh = true;
                  } else {
                     menuState = 2;
                  }
               }

               if (GameCanvas.isKeyPressed(8192)) {
                  if (canFlee) {
                     agility2 = 0;
                     frameCount = 0;
                     menuState = 3;
                     canFlee = false;
                     attack = 0;
                     return;
                  } else {
                     menuState = 0;
                     selectedRow = 0;
                     menuCursor = 0;
                     needsRefresh = true;
                     return;
                  }
               }
            } else if (menuState == 2) {
               drawButtonGrid();
               // In canFlee mode the options are replace and keep instead of equip and discard.
               if (canFlee) {
                  if (attack == 0) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                     attack = 0;
                  }
                  GameCanvas.graphics.drawString("替换", 88, 100, 33);
                  if (attack == 1) {
                     GameCanvas.graphics.setColor(16711680);
                     attack = 0;
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("不替换", 88, 104, 17);
               } else {
                  if (attack == 0) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("装备", 88, 100, 33);
                  if (attack == 1) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("丢弃", 88, 104, 17);
               }

               if (GameCanvas.isKeyPressed(8192)) {
                  menuState = 1;
                  attack = 0;
                  return;
               }
               if (GameCanvas.isKeyPressed(4)) {
                  attack = 0;
                  return;
               }
               if (GameCanvas.isKeyPressed(8)) {
                  attack = 1;
                  return;
               }
               // Confirm: option 0 equips or replaces, and option 1 keeps the current item or
               // discards it.
               if (GameCanvas.isKeyPressed(4352)) {   //装备
                  if (attack == 0) {
                     if (!canFlee) {
                        swapRows();
                        needsRefresh = true;
                        menuState = 0;
                        return;
                     }

                     // Replacement equips the pending item into the selected row, removes the
                     // source entry at animFrame, and resets the grid to the first cell.
                     player.equip(drawOffsetX, itemName, itemAttributes, selectedRow);
                     removeAt(animFrame, false);
                     frameCount = 0;
                     agility2 = 0;
                     canFlee = false;
                     // When actionCount is 3, the list position is cleared and control moves to
                     // canvas state 10.
                     if (actionCount == 3) {
                        actionCount = 0;
                        selectedRow = 0;
                        menuCursor = 0;
                        GameCanvas.changeState(10);
                        return;
                     }
                  } else {
                     // In replace mode the lower option keeps the current equipment and goes back
                     // to the list; otherwise it discards the selected row through removeRow.
                     attack = 0;
                     if (canFlee) {
                        menuState = 1;
                        return;
                     }

                     removeRow();
                     // row is the count from before removal: with 4 rows, menuCursor 1 and
                     // selectedRow 3, both move up by one, to 0 and 2.
                     if (selectedRow > row - 3 && menuCursor > 0) {
                        --menuCursor;
                     }

                     if (selectedRow == row - 1) {
                        --selectedRow;
                     }

                     menuState = 1;
                  }
               }

            }
         }
      }
   }
}
