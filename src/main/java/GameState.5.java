/*
 * Holds the game's shared static state and runs three kinds of screens: the unidentified-item
 * menu, a tiled box, and the story dialogs. Each screen method does one step per call. It draws to
 * GameCanvas.screen or writes dialogText, reads input through GameCanvas.isPressed or the
 * actionPressed flag, and leaves by calling GameCanvas.changeState. Story progress is kept in
 * instance counters (anchorY, eventTimer, animTimer, moveSpeed, branchChoice, hitBoxH, lastLevel,
 * lastStage). Each update method switches on one counter but also writes the others, so together
 * they form one linked progression graph. Actor bits are changed by scanning actors for matching
 * names.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState {
   public static Item[] items;
   public static Image[] icons;
   public static Image spriteSheet;
   public static Actor[] actors;
   public static Character player;
   public static Actor hero;
   /**
    * Text of the current story step. The story methods assign it on every call, not only when a
    * step changes.
    */
   public static String dialogText;
   public static int attack;
   /**
    * Every story method treats this as the signal to advance or leave the current step. None of
    * the methods here clear it.
    */
   public static boolean actionPressed;
   public static boolean dialogActive;
   public static boolean armorName;
   public static boolean accessoryName;
   /**
    * Set to 1, 2, 3 or 4 by the step that raises a choice, together with dialogActive or
    * accessoryName. The value differs from caller to caller.
    */
   public static int battleState;
   /**
    * These two are set as a pair just before state 7 when a full category is replaced. Category 0
    * gives 1,0; 1 gives 0,1; 2 gives 1,1; 3 gives 2,1.
    */
   public static int attackStat2;
   public static int agility2;
   /**
    * Set to 0 when confirm is pressed on an empty list, and to 1 when a replacement starts.
    */
   public static int cursor;
   /**
    * Phase of drawIdentifyMenu. 0 draws the list and reads its keys, and 3 shows the result popup.
    * Any other value makes that method do nothing.
    */
   public static int actionCount;
   public static int mapOffsetY;
   public static int mapIndex;
   public static int comboTimer;
   public static int frameCount;
   /**
    * Absolute index of the highlighted unidentified item. The up and down keys keep it between 0
    * and count - 1.
    */
   public static int selectedRow;
   /**
    * Index of the first of at most six visible rows. drawIdentifyMenu keeps selectedRow within
    * menuCursor to menuCursor + 5.
    */
   static int menuCursor;
   /**
    * True when the identified item's category was full. This switches the popup to the
    * replace-or-discard prompt.
    */
   public static boolean menuOpen;
   public static String resultText;
   public static String[] armorNames;
   /**
    * Current choice in the replace-or-discard prompt: 0 means replace, 1 means discard.
    */
   public static int battleSpeed;
   /**
    * Row of the unidentified item held back while its category is full. The discard branch removes
    * this row.
    */
   public static int animFrame;
   public static boolean replacePending;
   public static int damageBonus;
   public static int itemCount2;
   public static int selectedSlot;
   static int agilityStat;
   int baseX;
   /**
    * Step of updateStateA, which cycles through 0, 1 and 2.
    */
   public int lastLevel;
   /**
    * Picks the hint text in updateLabelB. updateQuestC sets it to 2 or 3, and updateQuestH sets it
    * to 1.
    */
   public int lastStage;
   /**
    * Main story step, 0 to 30, switched on by updateQuestC. openNorthGate and every other quest
    * method also jump it to new steps.
    */
   public int anchorY;
   /**
    * Step of updateQuestD, 0 to 10. updateQuestC sets it to 2 or 7, and updateQuestF sets it to 3.
    */
   public int eventTimer;
   /**
    * Step of updateQuestE, 0 to 4. updateQuestD step 9 sets it to 3.
    */
   public int animTimer;
   /**
    * Step of updateQuestF, 0 to 4.
    */
   public int moveSpeed;
   /**
    * Step of updateQuestG, 0 to 5. updateQuestC step 17 sets it to 5, and updateQuestE step 1 sets
    * it to 4.
    */
   public int branchChoice;
   /**
    * Step of updateQuestH, 0 to 4. updateQuestC steps 22 and 27 set it to 2 and 4.
    */
   public int hitBoxH;
   /**
    * Written by story steps with the values 0, 1, 2 and 4. No method shown here reads it.
    */
   public int chapterStage;
   public int currentHp;
   public int eventFlagS;
   int stepIndex;
   //字体
   static Font font;
   static Font titleFont;
   /**
    * Top y of the popup's text rows. The lines are drawn at +8, +28, +48 and +68.
    */
   public static int animFrameIndex;
   /**
    * Table of dialog strings. The story methods copy entries into dialogText by fixed index.
    */
   public static String[] imageFileNames;
   /**
    * Category of the item being identified. It indexes armorNames and is passed to isCategoryFull
    * and addItem. The replace branch handles values 0 to 3.
    */
   public static int drawOffsetX;
   public static String itemName;
   //物品属性
   public static int[] itemAttributes;

   /**
    * Runs one call of the identify menu, in two phases chosen by actionCount. Phase 0 lists each
    * non -1 entry of player.unidentifiedItems as a masked row in a scrolling six-row window and
    * moves the highlight. On confirm it identifies through initEncounter, then either files the
    * item with player.addItem or, if the category is full, sets up a replace-or-discard choice.
    * Phase 3 shows the outcome until a key returns to phase 0 or the replace path moves to state
    * 7.
    */
   public static final void drawIdentifyMenu() {
      int count = 0;
      if (actionCount == 0) {
         //游戏画面背景
         drawBattleBackground();
         //未鉴定物品标题
         GameCanvas.screen.setColor(0x000000);
         GameCanvas.screen.setFont(titleFont);
         String title = "未 鉴 定 物 品";
         int stringWidth = titleFont.stringWidth(title);
         // Anchor 20 is TOP|LEFT, so the title is centred on x 88 by hand. The later strings use
         // 17, which is TOP|HCENTER, so the anchor itself centres them on x 88.
         GameCanvas.screen.drawString(title, 88 - stringWidth / 2, 15, 20);

         //显示列表
         GameCanvas.screen.setFont(font);
         // Only slots that are not -1 are counted. The rows drawn below show a masked label and a
         // position number, never the slot's value.
         for (int idx = 0; idx < player.unidentifiedItems.length; idx++) {
            if (player.unidentifiedItems[idx] != -1) {
               count++;
            }
         }
         if (count == 0) {
            GameCanvas.screen.setColor(0x000000);
            GameCanvas.screen.drawString("暂无", 88, 102, 17);
         } else {
            int y = 40;
            // At most six rows fit, drawn 20 pixels apart from y 40 to y 140.
            final int visible = count < 6 ? count : 6;
            // 让选中行保持在可见的6行之内
            if (selectedRow == menuCursor + 6) {
               menuCursor = selectedRow - 6 + 1;
            } else if (selectedRow == menuCursor - 1) {
               menuCursor = selectedRow;
            }
            GameCanvas.screen.setColor(0x000000); // 未选中颜色：黑色
            for (int slot = menuCursor; slot < menuCursor + visible; slot++) {
               if (selectedRow == slot) {
                  // 选中行用红色绘制
                  GameCanvas.screen.setColor(0xFF0000);
               }
               // Row labels are 1-based, so slot 0 is shown as ?????--1.
               GameCanvas.screen.drawString("?????--" + (slot + 1), 88, y, 17);
               if (selectedRow == slot) {
                  // 恢复为黑色
                  GameCanvas.screen.setColor(0x000000);
               }
               y += 20;
            }
         }
         //滚动箭头
         if (count > 6) {
            GameCanvas.screen.setColor(0xFF0000);
            int triangleSize = 4; // 三角形大小
            int centerX = 88; // 三角形中心 X 坐标
            // menuCursor + 5 is the last visible row, and the down arrow shows while that row is
            // before the last item. With 8 items, menuCursor 0 gives 5 < 7, so the arrow shows;
            // menuCursor 2 gives 7 < 7, so it is hidden.
            if (menuCursor + 6 - 1 < count - 1) {
               int triangleTopBaseY = 164;
               // 绘制向下三角形
               for (int yTri = 0; yTri < triangleSize; yTri++) {
                  int xStart = centerX - yTri;
                  int xEnd = centerX + yTri;
                  GameCanvas.screen.drawLine(xStart, triangleTopBaseY - yTri, xEnd, triangleTopBaseY - yTri);
               }
            }
            // Shown whenever rows exist above the window.
            if (menuCursor > 0) {
               int triangleBaseBaseY = 35;
               // 绘制向上三角形
               for (int yTri = 0; yTri < triangleSize; yTri++) {
                  int xStart = centerX - yTri;
                  int xEnd = centerX + yTri;
                  GameCanvas.screen.drawLine(xStart, triangleBaseBaseY + yTri, xEnd, triangleBaseBaseY + yTri);
               }
            }
         }

         //操作键
         if (GameCanvas.isPressed(8)) {
            if (count == 0) {
               selectedRow = 0;
            } else {
               selectedRow = selectedRow < count - 1 ? selectedRow + 1 : count - 1;
            }
         } else if (GameCanvas.isPressed(4)) {
            selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
         }
         // Mask 4352 confirms. On an empty list it only resets the menu indices and returns, with
         // no popup.
         if (GameCanvas.isPressed(4352)) {
            // 鉴定逻辑
            if (count == 0) {
               selectedRow = 0;
               menuCursor = 0;
               cursor = 0;
               return;
            } else {
               selectedRow = 0;
               menuCursor = 0;
               // The code after this call reads drawOffsetX, itemName and itemAttributes as the
               // category, name and attributes of the identified item.
               initEncounter(player.unidentifiedItems[selectedRow]);
            }
            resultText = "鉴定获得";
            // When the category has room, the item is added and its unidentified slot is removed
            // in the same call.
            if (!player.isCategoryFull(drawOffsetX)) {
               menuOpen = false;
               player.addItem(drawOffsetX, itemName, itemAttributes, -1);// 加入到对应类别
               removeAt(selectedRow, false);
               if (selectedRow > count - 6 && menuCursor > 0) {
                  menuCursor--;
               }
               if (selectedRow == count - 1) {
                  selectedRow--;
               }
            } else {
               // 类别已满，记下待处理的物品
               animFrame = selectedRow;
               menuOpen = true;
            }
            // Both outcomes enter phase 3, so a popup always follows a confirmed identify.
            actionCount = 3;
         } else if (GameCanvas.isPressed(8192)) {
            selectedRow = 0;
            menuCursor = 0;
            actionCount = 0;
            GameCanvas.changeState(4);
         }
      } else if (actionCount == 3) {
         // Phase 3 redraws the frame and the resultText and itemName lines on every call.
         drawMenuFrame(4);
         GameCanvas.screen.setColor(0x000000);
         GameCanvas.screen.drawString(resultText, 88, animFrameIndex + 8, 17);
         GameCanvas.screen.drawString(itemName, 88, animFrameIndex + 28, 17);
         if (menuOpen) {
            // armorNames is indexed by category, so drawOffsetX has to stay within its length.
            GameCanvas.screen.drawString(armorNames[drawOffsetX].concat("已满,是否替换?"), 88, animFrameIndex + 48, 17);
            GameCanvas.screen.drawString(battleSpeed == 0 ?
               ">  " + "替换?" : "替换?", 48, animFrameIndex + 68, 20);
            GameCanvas.screen.drawString(battleSpeed == 1 ?
               ">  " + "丢弃?" : "丢弃?", 108, animFrameIndex + 68, 20);
            // The '>' marker sits on the option equal to battleSpeed. Mask 1 selects replace (0)
            // and mask 2 selects discard (1).
            if (GameCanvas.isPressed(1))
               battleSpeed = 0;
            if (GameCanvas.isPressed(2))
               battleSpeed = 1;
            if (GameCanvas.isPressed(4352)) {
               // Discard removes the saved row animFrame without adding the item, then returns to
               // phase 0.
               if (battleSpeed == 1) {
                  //丢弃内容
                  removeAt(animFrame, false);
                  if (selectedRow > 0 - 6 && menuCursor > 0) {
                     menuCursor--;
                  }
                  if (selectedRow == 0 - 1) {
                     selectedRow--;
                  }
                  actionCount = 0;
               } else {
                  // Categories outside 0 to 3 leave the previous attackStat2 and agility2 pair in
                  // place. actionCount is not reset on this path, so phase 3 is still selected the
                  // next time this method runs.
                  if (drawOffsetX == 0) {
                     attackStat2 = 1;
                     agility2 = 0;
                  } else if (drawOffsetX == 1) {
                     attackStat2 = 0;
                     agility2 = 1;
                  } else if (drawOffsetX == 2) {
                     attackStat2 = 1;
                     agility2 = 1;
                  } else if (drawOffsetX == 3) {
                     attackStat2 = 2;
                     agility2 = 1;
                  }
                  replacePending = true;
                  selectedRow = 0;
                  menuCursor = 0;
                  cursor = 1;
                  GameCanvas.changeState(7);
               }
            }
         } else {
            // The item was stored, and the confirmation line names its category.
            GameCanvas.screen.drawString("已经放入到".concat(armorNames[drawOffsetX]), 88, animFrameIndex + 48, 17);
            // 12544 is the bitwise union of 4352 and 8192, the confirm and back masks used above.
            // When it is pressed, the popup closes back to phase 0.
            if (GameCanvas.isPressed(12544)) {
               actionCount = 0;
            }
         }
      }
   }

   /**
    * 绘制格子选择框
    */
   public static final void drawButtonGrid() {
      // Builds a 64 by 64 box from sprite tiles. The corners sit at x 56 and 104 and y 70 and 118.
      // Two 16-pixel edge tiles per side fill x 72 to 103 and y 86 to 117, and a solid 32 by 32
      // fill covers the centre. One source tile serves all four corners and one serves each pair
      // of opposite sides; only the fifth argument changes.
      drawRegion(spriteSheet, 0, 21, 16, 16, 0, 56, 70, 20); // 左上角
      drawRegion(spriteSheet, 0, 21, 16, 16, 2, 104, 70, 20);  // 右上角
      drawRegion(spriteSheet, 0, 21, 16, 16, 1, 56, 118, 20); // 左下角
      drawRegion(spriteSheet, 0, 21, 16, 16, 3, 104, 118, 20); // 右下角

      for (int idx = 0; idx < 2; idx++) {
         drawRegion(spriteSheet, 0, 37, 16, 16, 0, 56, 86 + 16 * idx, 20); // 左侧边
         drawRegion(spriteSheet, 0, 37, 16, 16, 3, 104, 86 + 16 * idx, 20);  // 右侧边
      }

      for (int idx = 0; idx < 2; idx++) {
         drawRegion(spriteSheet, 10, 21, 16, 16, 0, 72 + 16 * idx, 70, 20); // 上侧边
         drawRegion(spriteSheet, 10, 21, 16, 16, 3, 72 + 16 * idx, 118, 20); // 下侧边
      }
      //中间区域（浅黄色）
      GameCanvas.screen.setColor(255, 213, 148);
      GameCanvas.screen.fillRect(72, 86, 32, 32);
   }

   //二选一选项判断
   final static void selectFirstOption() {
      // Shows text 110 and raises the two-way choice (accessoryName, battleState 2) on every call.
      // Once actionPressed is set, attack 0 goes to state 10. Any other value is reset to 0 and
      // goes to state 4, so attack is 0 the next time either option method runs.
      dialogText = imageFileNames[110];
      accessoryName = true;
      battleState = 2;
      if (actionPressed) {
         if (attack == 0) {
            GameCanvas.changeState(10);
         } else {
            attack = 0;
            GameCanvas.changeState(4);
         }
      }
   }

   //二选一选项判断
   final static void selectSecondOption() {
      // Same as selectFirstOption, but with text 111 and state 12 when attack is 0.
      dialogText = imageFileNames[111];
      accessoryName = true;
      battleState = 2;
      if (actionPressed) {
         if (attack == 0) {
            GameCanvas.changeState(12);
         } else {
            attack = 0;
            GameCanvas.changeState(4);
         }
      }
   }

   //事件状态
   final void updateStateA() {
      // Step 0 shows text 61 and moves to step 1 without changing state, so the next call shows
      // step 1 at once. Step 1 raises a choice and moves to step 2 only while anchorY is 0;
      // otherwise it returns to state 4. Step 2 clears bit 1 of hero.flags and goes back to step 1
      // and state 4.
      switch (lastLevel) {
         case 0: {
            dialogText = imageFileNames[61];
            if (actionPressed) {
               lastLevel = 1;
            }
            break;
         }
         case 1: {
            dialogText = imageFileNames[108];
            dialogActive = true;
            battleState = 4;
            if (actionPressed) {
               if (anchorY == 0) {
                  lastLevel = 2;
               } else {
                  GameCanvas.changeState(4);
               }
            }
            break;
         }
         case 2: {
            dialogText = imageFileNames[60];
            if (actionPressed) {
               hero.flags &= ~2;
               lastLevel = 1;
               GameCanvas.changeState(4);
            }
            break;
         }
      }
   }

   //剧情推进时清除北门的标志位
   final void openNorthGate() {
      // The gate changes only on a confirm while anchorY is 5, a value set by updateQuestC step
      // 29. anchorY then becomes 6, so later visits skip the change. -2 is ~1, so the AND clears
      // bit 0 of every actor named 北门.
      dialogText = imageFileNames[109];
      dialogActive = true;
      battleState = 3;
      if (actionPressed) {
         if (anchorY == 5) {
            anchorY = 6;
            for(int i = 0; i < actors.length; i++){
               if(actors[i].name.equals("北门")){
                  actors[i].flags &= -2;
               }
            }
         }
         GameCanvas.changeState(4);
      }
   }

   //按阶段显示提示文字
   final void updateLabelB() {
      // When lastStage is 4 or any unlisted value, dialogText keeps whatever the previous screen
      // set.
      switch (lastStage) {
         case 0:
            dialogText = imageFileNames[77];
            break;
         case 1:
            dialogText = imageFileNames[78];
            break;
         case 2:
            dialogText = imageFileNames[79];
            break;
         case 3:
            dialogText = imageFileNames[80];
            break;
         case 5:
            dialogText = imageFileNames[76];
            break;
      }
      if (actionPressed) {
         GameCanvas.changeState(4);
      }
   }

   //任务剧情状态
   final void updateQuestC() {
      // Most steps show their text and return to state 4 on confirm without advancing, so the same
      // text repeats until another method moves anchorY. The steps that do advance also prime
      // other machines. For example, step 2 sets chapterStage 1 and lastStage 2.
      switch (anchorY) {
         case 0:
            dialogText = imageFileNames[0];
            if (actionPressed) {
               anchorY = 1;
               // ~2 clears bit 1 of hero.flags. The |= 8 below sets bit 3 on every actor named
               // cursor; the loop never breaks, so duplicates all change. Every actor needs a
               // non-null name, or equals throws.
               hero.flags &= ~2;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("cursor")){
                     actors[i].flags |= 8;
                     actors[i].posX = 32768;
                     actors[i].posY = 65536;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialogText = imageFileNames[3];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialogText = imageFileNames[1];
            if (actionPressed) {
               anchorY = 3;
               chapterStage = 1;
               lastStage = 2;
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialogText = imageFileNames[4];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialogText = imageFileNames[2];
            if (actionPressed) {
               // Step 4 never calls changeState, so the next call falls straight into step 29.
               // Step 29 then adds 100 gold and moves to step 5, which openNorthGate checks.
               anchorY = 29;
               chapterStage = 0;
               lastStage = 3;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("小广告")){
                     actors[i].flags |= 8;
                  }
               }
            }
            break;
         case 5:
            dialogText = imageFileNames[5];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 6:
            dialogText = imageFileNames[6];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 7:
            dialogText = imageFileNames[7];
            if (actionPressed) {
               // -9 is ~8, so this clears the bit 3 that |= 8 sets elsewhere.
               hero.flags &= -9;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("狮子头")){
                     actors[i].flags |= 8;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 8:
            dialogText = imageFileNames[8];
            if (actionPressed) {
               anchorY = 9;
               currentHp = 1;
               GameCanvas.changeState(4);
            }
            break;
         case 9:
            dialogText = imageFileNames[17];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 10:
            dialogText = imageFileNames[9];
            if (actionPressed) {
               anchorY = 11;
               hero.flags &= -9;
               GameCanvas.changeState(4);
            }
            break;
         case 11:
            dialogText = imageFileNames[10];
            if (actionPressed) {
               anchorY = 12;
               // Starts updateQuestD at its step 2. The loop clears bit 3 on 张飞家 and sets it on
               // 西门.
               eventTimer = 2;
               hero.flags &= ~2;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("张飞家")){
                     actors[i].flags &= -9;
                  }
                  if(actors[i].name.equals("西门")){
                     actors[i].flags |= 8;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 12:
            dialogText = imageFileNames[18];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 13:
            dialogText = imageFileNames[26];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 14:
            dialogText = imageFileNames[11];
            if (actionPressed) {
               chapterStage = 4;
               anchorY = 15;
               GameCanvas.changeState(4);
            }
            break;
         case 15:
            dialogText = imageFileNames[19];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 16:
            dialogText = imageFileNames[12];
            if (actionPressed) {
               anchorY = 30;
               // Marks the hero inactive and switches to state 8, with step 30 queued. Step 30
               // raises a choice with battleState 1 and, on confirm, moves to step 17 without
               // changing state.
               hero.active = false;
               GameCanvas.changeState(8);
            }
            break;
         case 17:
            dialogText = imageFileNames[13];
            if (actionPressed) {
               branchChoice = 5;
               anchorY = 18;
               GameCanvas.changeState(4);
            }
            break;
         case 18:
            dialogText = imageFileNames[20];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 19:
            dialogText = imageFileNames[21];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 20:
            dialogText = imageFileNames[22];
            if (actionPressed) {
               anchorY = 21;
               GameCanvas.changeState(4);
            }
            break;
         case 21:
            dialogText = imageFileNames[27];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 22:
            dialogText = imageFileNames[14];
            if (actionPressed) {
               anchorY = 23;
               // Starts updateQuestH at step 2, whose confirm moves this machine to step 24.
               hitBoxH = 2;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("张飞")){
                     actors[i].flags &= -9;
                  }
               }
               hero.flags &= ~2;
               GameCanvas.changeState(4);
            }
            break;
         case 23:
            dialogText = imageFileNames[23];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 24:
            dialogText = imageFileNames[15];
            if (actionPressed) {
               hero.flags &= ~2;
               anchorY = 25;
               eventTimer = 7;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("张飞")){
                     // The else-if chain applies at most one of the four changes to each actor.
                     actors[i].flags &= -9;
                  } else if(actors[i].name.equals("张飞家")){
                     actors[i].flags |= 8;
                  } else if(actors[i].name.equals("客栈")){
                     actors[i].flags &= -9;
                  } else if(actors[i].name.equals("比武场")){
                     actors[i].flags &= -9;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 25:
            dialogText = imageFileNames[24];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 26:
            dialogText = imageFileNames[25];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 27:
            dialogText = imageFileNames[16];
            if (actionPressed) {
               // Sends anchorY back to step 23 while moving updateQuestH to step 4, whose confirm
               // switches to state 99.
               hitBoxH = 4;
               anchorY = 23;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("阿花家")){
                     actors[i].flags &= -9;
                  } else if(actors[i].name.equals("客栈")){
                     actors[i].flags |= 8;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 28:
            dialogText = imageFileNames[28];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 29:
            dialogText = imageFileNames[29];
            armorName = true;
            if (actionPressed) {
               anchorY = 5;
               player.gold += 100;
               GameCanvas.changeState(4);
            }
            break;
         case 30:
            dialogText = imageFileNames[30];
            dialogActive = true;
            battleState = 1;
            if (actionPressed) {
               anchorY = 17;
            }
            break;
      }
   }

   //剧情状态
   final void updateQuestD() {
      // Steps 3 and 7 move the main story to 13 and 26. Step 9 starts updateQuestE at step 3 and
      // sets bit 0 on every actor named 关羽. The other steps only show text and return to state 4.
      switch (eventTimer) {
         case 0:
            dialogText = imageFileNames[55];
            if (actionPressed) {
               eventTimer = 1;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("刘备")){
                     actors[i].flags &= -9;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialogText = imageFileNames[58];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialogText = imageFileNames[10];
            if (actionPressed) {
               eventTimer = 3;
               // Clears bit 3 of hero.flags, as in updateQuestC.
               hero.flags &= -9;
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialogText = imageFileNames[42];
            if (actionPressed) {
               eventTimer = 4;
               anchorY = 13;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("东门")){
                     actors[i].flags |= 8;
                  }
               }
               hero.flags &= ~2;
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialogText = imageFileNames[46];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 5:
            dialogText = imageFileNames[43];
            if (actionPressed) {
               eventTimer = 6;
               GameCanvas.changeState(4);
            }
            break;
         case 6:
            dialogText = imageFileNames[44];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 7:
            dialogText = imageFileNames[40];
            if (actionPressed) {
               eventTimer = 8;
               anchorY = 26;
               GameCanvas.changeState(4);
            }
            break;
         case 8:
            dialogText = imageFileNames[47];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 9:
            dialogText = imageFileNames[41];
            if (actionPressed) {
               animTimer = 3;
               eventTimer = 10;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("关羽")){
                     actors[i].flags |= 1;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 10:
            dialogText = imageFileNames[45];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
      }
   }

   //剧情状态
   final void updateQuestE() {
      // Step 0 switches to state 6 without advancing. Step 1 sets anchorY 22, branchChoice 4 and
      // currentHp 2 before moving to step 2. Step 3 sets eventFlagS 4 and sets bits 3 and 1 on 小刀.
      switch (animTimer) {
         case 0:
            dialogText = imageFileNames[69];
            if (actionPressed) {
               GameCanvas.changeState(6);
            }
            break;
         case 1:
            dialogText = imageFileNames[70];
            if (actionPressed) {
               animTimer = 2;
               currentHp = 2;
               branchChoice = 4;
               anchorY = 22;
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialogText = imageFileNames[72];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialogText = imageFileNames[71];
            if (actionPressed) {
               animTimer = 4;
               eventFlagS = 4;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("小刀")){
                     actors[i].flags |= 8;
                     actors[i].flags |= 2;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialogText = imageFileNames[73];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
      }
   }

   //剧情状态
   final void updateQuestF() {
      // Steps 0 and 2 switch to state 6 without advancing. Step 1 advances to 2 and sets
      // chapterStage 2. Step 3 moves to 4 without changing state, so the next call shows step 4's
      // choice. That confirm sets anchorY 28 and eventTimer 3, sets bits 0 and 1 on 张飞, and
      // switches to state 8.
      switch (moveSpeed) {
         case 0:
            dialogText = imageFileNames[53];
            if (actionPressed) {
               GameCanvas.changeState(6);
            }
            break;
         case 1:
            dialogText = imageFileNames[54];
            if (actionPressed) {
               moveSpeed = 2;
               chapterStage = 2;
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialogText = imageFileNames[56];
            if (actionPressed) {
               GameCanvas.changeState(6);
            }
            break;
         case 3:
            dialogText = imageFileNames[57];
            if (actionPressed) {
               moveSpeed = 4;
               hero.flags &= -9;
            }
            break;
         case 4:
            dialogText = imageFileNames[59];
            dialogActive = true;
            battleState = 2;
            if(actionPressed){
               anchorY = 28;
               eventTimer = 3;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("张飞")){
                     actors[i].flags |= 1;
                     actors[i].flags |= 2;
                  }
               }
               GameCanvas.changeState(8);
            }
            break;
      }
   }

   //剧情状态
   final void updateQuestG() {
      // Step 0 sends the main story to 16 and this machine to step 1. Step 2 sends them to 20 and
      // 3, sets bit 3 on 比武场 and cursor, and moves cursor to a new position. Steps 1 and 3 to 5
      // only show text.
      switch (branchChoice) {
         case 0:
            dialogText = imageFileNames[63];
            if (actionPressed) {
               anchorY = 16;
               branchChoice = 1;
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialogText = imageFileNames[65];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialogText = imageFileNames[64];
            if (actionPressed) {
               anchorY = 20;
               branchChoice = 3;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("比武场")){
                     actors[i].flags |= 8;
                  }else if(actors[i].name.equals("cursor")){
                     actors[i].flags |= 8;
                     actors[i].posX = 53248;
                     actors[i].posY = 172032;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialogText = imageFileNames[66];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialogText = imageFileNames[67];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 5:
            dialogText = imageFileNames[68];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
      }
   }

   //剧情状态
   final void updateQuestH() {
      // Step 0 sends the main story to 2 and lastStage to 1. Step 2 moves to step 3 and sends the
      // main story to 24. Step 4 never advances and switches to state 99 on every confirm.
      switch (hitBoxH) {
         case 0:
            dialogText = imageFileNames[31];
            if (actionPressed) {
               anchorY = 2;
               hitBoxH = 1;
               lastStage = 1;
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialogText = imageFileNames[32];
            if (actionPressed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialogText = imageFileNames[33];
            if(actionPressed){
               hitBoxH = 3;
               anchorY = 24;
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialogText = imageFileNames[35];
            if(actionPressed){
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialogText = imageFileNames[34];
            if(actionPressed){
               GameCanvas.changeState(99);
            }
            break;
      }
   }
}
