/*
 * Runs the shared state and per-frame logic of a tile-map role-playing game on a 128x128 MIDP
 * screen: map scrolling and actor drawing, three kinds of text box, story scenes keyed to the
 * current actor's name, a status menu and shop, a turn-based battle, and RecordStore save and
 * load. Almost all state lives in static fields that callers driven by MainCanvas read and write,
 * and player and currentActor are the two actors most of the code acts on. Scene methods set
 * dialogText and wait for a dialog runner to set dialogDone, then advance stage counters and call
 * MainCanvas.setState. Battles step through the battleState machine in updateBattle. Map changes
 * step through runMapChangeStep, which must load frame sets before actors, and actors before their
 * saved flags and positions.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields hold battle and story progress, while static fields hold scene, map, dialog and
 * menu state shared by the static helpers.
 */
public final class RpgGame {
    /**
     * Frame sets from "/a.b", one per entry, created by loadFrameSets. loadActors sets an entry to
     * null when its Sprite.sprites byte is 0, so code must not assume every entry exists.
     */
    public static FrameSet[] frameSets;
    /**
     * Images parallel to frameSets, filled by loadActors from "/c.b" only for entries whose
     * Sprite.sprites byte is non-zero. Entry 0 also supplies the border strip drawn by
     * drawBattleBackground and by the battle intro.
     */
    public static Image[] frameSetImages;
    /**
     * Loaded on first use by drawTalkBubble and set to null when a battle starts, so it is loaded
     * again after each battle.
     */
    public static Image talkBubbleImage;
    /**
     * Actors of the loaded map in file order, and loadActors always puts the Hero at index 0.
     * persistActorState stores one byte per index, so the order must stay the same between saving
     * and loading the same map.
     */
    public static Sprite[] actors;
    /**
     * Scratch array of the same length as actors, refilled and sorted by y on every
     * drawSortedActors call. It keeps no state between frames.
     */
    public static Sprite[] sortedActors;
    public static Hero player;
    /**
     * Actor being talked to or fought. dispatchScene, runStoryDialog, runFadeTransition and
     * updateBattle all choose their behaviour by comparing its name with string literals.
     */
    public static Sprite currentActor;
    /**
     * Overlay for hit and skill effects in battle. updateBattle treats action 0 as idle and sets
     * the action back to 0 when an effect ends.
     */
    public static Sprite effectSprite;
    /**
     * One-shot request read by drawTalkBubble, which clears it after drawing.
     */
    public static boolean showTalkBubble;
    /**
     * World pixel position the bubble is drawn relative to, after cameraX and cameraY are
     * subtracted.
     */
    public static int talkBubbleX;
    public static int talkBubbleY;
    /**
     * Text for whichever dialog runner is active. Each runner sets it to null when the text
     * closes, and the scene methods assign it again on every call.
     */
    public static String dialogText;
    /**
     * Actor whose portrait runStoryDialog draws for speaker digit '2'. It is found by searching
     * actors for a name tied to the current actor, and the last match wins.
     */
    public static Sprite partnerActor;
    /**
     * Two-way choice shared by runChoiceDialog and state 2 of runStatusMenu: 0 is the first option
     * and 1 the second. medicineSellerScene and the menu reset it to 0 after use.
     */
    public static int menuCursor;
    /**
     * Index in dialogText where the current '^'-separated segment of runStoryDialog begins. It is
     * reset to 0 when a dialog closes.
     */
    public static int segmentStart;
    /**
     * Character index inside the current segment, or inside the whole text for runChoiceDialog,
     * where the page being shown starts.
     */
    public static int pageStart;
    /**
     * Handshake between the dialog runners and the scene methods. A runner sets it when the reader
     * closes the text, the scene method reads it to apply that stage's effects, and the runner's
     * next call clears it again.
     */
    public static boolean dialogDone;
    /**
     * Selects runNarrationDialog. Scene methods set it, and runNarrationDialog clears it on the
     * call after the text closes.
     */
    public static boolean narrationActive;
    /**
     * Selects runChoiceDialog, which clears it on the call after the text closes.
     */
    public static boolean choiceDialogActive;
    /**
     * Number of 16-pixel text rows passed to drawTextBox. The choice and narration runners also
     * use it to stop drawing lines at the bottom of the box.
     */
    public static int dialogLines;
    /**
     * Set when the player loses a battle. runFadeTransition then skips drawing the map while the
     * bars close, goes to state 4 instead of a scene state, and clears the flag.
     */
    public static boolean returnToMap;
    /**
     * Fade progress from 0 to 16. Each step widens or narrows the two black bars by 4 pixels, and
     * 16 steps of 4 pixels meet at the screen centre, x = 64.
     */
    public static int fadeStep;
    /**
     * 0 while the bars close and 2 while they open. runFadeTransition sets it back to 0 when the
     * fade is finished.
     */
    public static int fadePhase;
    /**
     * Row highlighted in the runStatusMenu list, counted from the first slot rather than from
     * menuScroll.
     */
    public static int selectedItem;
    public static final Font mediumFont;
    public static final Font smallFont;
    /**
     * First of the three visible rows in the runStatusMenu list.
     */
    static int menuScroll;
    /**
     * Status menu tab from 0 to 2. Tab 0 lists spare weapons (itemNames), tab 1 spare armour
     * (skillNames) and tab 2 consumables (equipmentNames), which is how swapEquipment and
     * tryAddEquipment use those arrays.
     */
    public static int menuTab;
    /**
     * runStatusMenu screen: 0 is the overview, 1 the item list for menuTab, and 2 the action box
     * for the selected item.
     */
    public static int menuState;
    /**
     * When set, state 0 of runStatusMenu recomputes maxHp through agilityStat with calcStat and
     * clamps current HP and MP to the new totals.
     */
    public static boolean statsDirty;
    /**
     * Cached totals from calcStat kinds 0 to 4. The status menu shows them, and they cap HP and MP
     * when a consumable is used outside battle.
     */
    public static int maxHp;
    public static int maxMp;
    public static int attackStat;
    public static int defenseStat;
    public static int agilityStat;
    /**
     * Shop cursor row; shopScroll is the first of three visible rows, and shopState is 0 while
     * browsing or 1 while a message is shown.
     */
    public static int shopCursor;
    public static int shopScroll;
    public static int shopState;
    /**
     * Result text shown by state 1 of runShop.
     */
    static String shopMessage;
    /**
     * Story progress counters, one per named character. The scene methods read and advance them,
     * and persistStoryState saves each as a single signed byte.
     */
    public int liuBeiStage;
    public int zhangFeiStage;
    /**
     * Static, unlike the other stage counters, because the static runNarrationDialog reads it and
     * raises its text when it equals 6.
     */
    public static int guanYuStage;
    public int daRenStage;
    public int wangCaiStage;
    public int ahuaStage;
    public int shaShouStage;
    public static final int[] consumableDropWeights;
    /**
     * Percent chance per tier used by rollTierWithChance. Tier 0 is 100, so the fallback chain
     * always ends there.
     */
    public static final int[] tierChances;
    /**
     * Consumable names. The index also selects a six-int row of shopItemData and is the value
     * persistPlayerState saves for each slot.
     */
    public static final String[] shopItemNames;
    /**
     * Six ints per shop item. The code reads index 1 as the HP restore percent, 2 as the MP
     * restore percent and 5 as the price, and addConsumable copies all six into a slot.
     */
    public static final int[] shopItemData;
    /**
     * Skill names. persistPlayerState saves a learned skill as its index in this array.
     */
    public static final String[] bladeSkillNames;
    /**
     * Five ints per skill, copied by learnBladeSkill into fields 1 to 5 of a techniqueLevels slot.
     * Field 1 is the MP change, negative for a cost, and field 2 is the attack bonus percent, so
     * skill 1 costs 300 MP and adds 20 percent.
     */
    public static final int[] bladeSkillData;
    /**
     * Last rolled drop: a skill index, a packed value from rollEquipmentDrop, or a consumable
     * index, depending on which loot branch ran.
     */
    int dropIndex;
    /**
     * Battle copies of the player's totals, taken from calcStat when the battle starts. playerHp
     * and playerMp are written back to the Hero only when the battle ends.
     */
    private int playerAttack;
    private int playerDefense;
    private int playerMaxHp;
    private int playerHp;
    private int playerMaxMp;
    private int playerMp;
    private int playerSpeed;
    /**
     * MP change for the current action. 0 means none, and case 12 of updateBattle applies it and
     * resets it.
     */
    private int mpChange;
    /**
     * Percent from calcPlayerHitChance. An attack hits when a roll of 1 to 100 is below it.
     */
    private int playerHitChance;
    /**
     * Experience is fixed at battle start from the enemy level, and gold is rolled when the player
     * wins.
     */
    private int goldReward;
    private int expReward;
    /**
     * Enemy stats derived from currentActor.level at battle start. For level 5 these are attack
     * 110, defense 65, agility 30 and 250 HP.
     */
    private int enemyAttack;
    private int enemyDefense;
    private int enemyAgility;
    private int enemyMaxHp;
    private int enemyHp;
    private int enemyHitChance;
    /**
     * Wait counter for pauses between battle phases, reset to 0 when a phase that uses it ends.
     */
    private int phaseTick;
    /**
     * Frame counter for the battle's wipe, shake and bar phases.
     */
    private int phaseFrame;
    /**
     * Consumable slot chosen in the battle item list, applied by case 8.
     */
    private int chosenSlot;
    /**
     * Skill slot chosen in the battle skill list. It indexes techniqueNames and the six-int rows
     * of techniqueLevels.
     */
    public static int skillIndex;
    /**
     * 0 for a plain attack and 1 for a skill. Cases 2 and 9 of updateBattle branch on it.
     */
    public static int battleMode;
    /**
     * 99999 marks no HP change this action, while 0 means a miss. drawFloatingNumbers and case 12
     * treat the two differently.
     */
    private int playerHpChange = 99999;
    private int enemyHpChange = 99999;
    /**
     * Whose action is being resolved. Both start false and commands come from state 3; case 12
     * swaps whichever flag is set after each action.
     */
    boolean playerTurn;
    boolean enemyTurn;
    /**
     * Flags for the victory summary: leveledUp shows the level-up page and learnedSkill adds a
     * label to the loot line. Both are cleared when the summary closes.
     */
    boolean leveledUp;
    boolean learnedSkill;
    /**
     * Index into battleMessages chosen for case 17, which also decides what happens after the
     * message.
     */
    public int battleMessageIndex;
    static Random random;
    /**
     * Page of the victory summary: 0 rewards, 1 level-up, 2 finished.
     */
    private int summaryStep = 0;
    /**
     * Cursor row in the battle item and skill lists, counted from slot 0; listScroll is the first
     * of three visible rows.
     */
    private int cursorIndex = 0;
    /**
     * Name of the item or skill won in the last battle, or empty.
     */
    String lootText = "";
    /**
     * Current step of updateBattle. The values used are 0, 2, 3, 5, 6, 8 to 17, 19 and 20.
     */
    int battleState;
    /**
     * Battle sheet from pack image 7 and the 128x128 back buffer that holds the static battle
     * scene. Both are built when a battle starts and released by releaseBattleImages.
     */
    public Image battleSheet;
    public Image backBuffer;
    /**
     * Graphics of backBuffer used by drawSpriteToBuffer. It is set to null after a battle.
     */
    static Graphics backBufferGraphics;
    static DirectGraphics backBufferDirectGraphics;
    private int listScroll = 0;
    /**
     * Font for menus and dialogs, requested with the same arguments as smallFont.
     */
    static Font uiFont;
    /**
     * Top edge computed by the last drawTextBox call. Text placement and the dialog runners' stop
     * tests read it.
     */
    public static int dialogTop;
    public static final String[] battleMessages;
    /**
     * Map currently loaded. targetMapId is the map runMapChangeStep is moving to, and it becomes
     * mapId only at the last step.
     */
    public static int mapId;
    public static int targetMapId;
    /**
     * Texts for the current map's block of "/s.b". Scene methods pick entries by fixed index.
     */
    public static String[] dialogTexts;
    /**
     * Block count and offset table of the last file opened by openResourceStream, four big-endian
     * bytes per block.
     */
    public static int blockCount;
    public static byte[] blockOffsets;
    /**
     * Top-left corner of the 128x128 view in map pixels, clamped by updateCamera to 0..mapMaxX and
     * 0..mapMaxY.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Largest camera position on each axis: the map size in pixels minus 128.
     */
    public static int mapMaxX;
    public static int mapMaxY;
    /**
     * When set, refreshMapWindow redraws the whole tile window instead of only the rows and
     * columns that have just come into view.
     */
    public static boolean mapDirty;
    /**
     * Sheet of 8x8 tiles for the current map.
     */
    public static Image tileSheet;
    /**
     * Map size in tiles.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Tiles per row of tileSheet, needed to turn a tile index into a source position.
     */
    private static int tilesPerRow;
    public static byte[] mapTiles;
    /**
     * Tile rectangle, inclusive on all sides, that is already drawn into mapBuffer.
     */
    private static int tileLeft;
    private static int tileTop;
    private static int tileRight;
    private static int tileBottom;
    /**
     * A 136x136 ring buffer, 17 tiles each way, one tile larger than the view so a partly scrolled
     * column or row fits. Positions in it wrap modulo 136.
     */
    public static Image mapBuffer;
    public static Graphics mapGraphics;
    public static DirectGraphics mapDirectGraphics;
    /**
     * Weapon names. The index selects a six-int row of weaponStats and is what the save stores.
     */
    public static final String[] weaponNames;
    /**
     * Six ints per weapon in the same layout as the Hero's weaponStats: 0 and 1 are HP and MP
     * percents, 2 to 4 are flat attack, defense and agility, and 5 is stored as 16 bits in saves.
     * Weapon 0 gives +5 attack and +3 defense.
     */
    public static final int[] weaponStats;
    public static final String[] armorNames;
    /**
     * Same six-int layout as weaponStats; armor 0 adds 5 defense.
     */
    public static final int[] armorStats;
    public static final int[][] equipmentDropTable;

    static {
        Font.getFont(0, 1, 0);
        mediumFont = Font.getFont(0, 0, 0);
        // smallFont is also the font runStoryDialog uses for its text.
        smallFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 16);
        shopCursor = 0;
        shopScroll = 0;
        shopMessage = "";
        // Consumable drop weights for rollConsumableIndex, three per tier. The first two are percent
        // bands for items tier*3 and tier*3 + 1.
        consumableDropWeights = new int[]{50, 50, 0, 30, 30, 40, 10, 10, 80};
        tierChances = new int[]{100, 70, 55, 45};
        shopItemNames = new String[]{"\u70b8\u9e21\u817f", "\u53ef\u4e50", "\u5de8\u65e0\u9738", "\u7075\u829d", "\u897f\u6d0b\u53c2", "\u795e\u9f99\u80c6"};
        shopItemData = new int[]{1, 30, 0, 0, 0, 500, 1, 0, 30, 0, 0, 900, 1, 60, 0, 0, 0, 1000, 1, 0, 60, 0, 0, 1800, 1, 100, 0, 0, 0, 2500, 1, 0, 100, 0, 1, 3000};
        bladeSkillNames = new String[]{"\u592a\u884c\u5200\u6cd5", "\u6148\u7a7a\u5200\u6cd5", "\u65e0\u6781\u5200\u6cd5", "\u6df7\u5143\u5200\u6cd5"};
        bladeSkillData = new int[]{0, 0, 0, 0, 0, -300, 20, 1, 0, 0, -500, 30, 1, 0, 0, -700, 33, 1, 0, 4};
        // One shared generator for every roll except rollEquipmentDrop, which makes its own.
        random = new Random();
        uiFont = Font.getFont(0, 0, 8);
        // Indexed by battleMessageIndex, and index 3 is shown by the victory state, case 15.
        battleMessages = new String[]{"\u9003 \u8dd1 \u6210 \u529f", "\u9003 \u8dd1 \u5931 \u8d25", "\u6218 \u6597 \u5931 \u8d25", "\u6218 \u6597 \u80dc \u5229", "\u5c0f\u6837\u513f,\u8fd8\u60f3\u8dd1"};
        weaponNames = new String[]{"\u65ad\u7532\u5200", "\u65a9\u9a6c\u5200", "\u6df7\u5143\u5200", "\u9006\u9cde\u5203", "\u9f99\u9aa8\u5b9d\u5200", "\u8680\u6708\u5200", "\u65e5\u6708\u795e\u5200", "\u820d\u795e\u5b9d\u5200", "\u9752\u5e72\u5b9d\u5200", "\u7531\u9f99\u5200"};
        weaponStats = new int[]{0, 0, 5, 3, 0, 50, 0, 0, 6, 5, 0, 100, 0, 0, 7, 10, 0, 200, 0, 0, 5, 5, 5, 350, 0, 0, 10, 10, -5, 350, 0, 0, 15, 0, 0, 400, 0, 0, 15, 10, 0, 500, 0, 0, 20, 10, 0, 600, 0, 10, 20, 15, 10, 800, 5, 5, 20, 15, 10, 800};
        armorNames = new String[]{"\u9ebb\u5e03\u8863", "\u8695\u4e1d\u8863", "\u85e4\u6761\u94e0", "\u86df\u9f99\u94e0", "\u795e\u5723\u62a4\u7532"};
        armorStats = new int[]{0, 0, 0, 5, 0, 100, 0, 0, 0, 8, 0, 200, 0, 0, 0, 10, 0, 280, 3, 0, 0, 15, 0, 400, 10, 0, 0, 20, 0, 600};
        // One row per tier for rollEquipmentDrop, made of triples of kind, index and cumulative
        // threshold out of 100. Row 0 gives weapon 0 below 25, weapon 1 below 50 and armor 0 below
        // 100.
        equipmentDropTable = new int[][]{{0, 0, 25, 0, 1, 50, 1, 0, 100, 0}, {0, 2, 20, 0, 3, 40, 1, 1, 80, 100}, {0, 4, 15, 0, 5, 30, 1, 2, 60, 100}, {0, 6, 10, 0, 7, 20, 1, 3, 40, 100}, {0, 8, 5, 0, 9, 10, 1, 4, 20, 100}};
    }

    /**
     * Per-frame map update: every actor moves first, then the camera eases toward the Hero, so the
     * camera follows positions from this frame.
     */
    public static final void updateAllActors() {
        for (int i = 0; i < actors.length; ++i) {
            actors[i].update();
        }
        RpgGame.updateCamera(false);
    }

    /**
     * Draws actors with larger y last so they overlap those above them. Only actors with flag
     * value 8 that are in view are drawn, with the camera as the drawing origin.
     */
    public static final void drawSortedActors() {
        System.arraycopy(actors, 0, sortedActors, 0, actors.length);
        RpgGame.quickSortActors(0, actors.length - 1, sortedActors);
        for (int i = 0; i < sortedActors.length; ++i) {
            if ((sortedActors[i].statusFlags & 8) == 0 || !sortedActors[i].isInView()) continue;
            sortedActors[i].drawAt(cameraX, cameraY);
        }
    }

    /**
     * Draws pack image 0 for one request, loading it on first use. showTalkBubble is cleared, so it
     * must be set again for every frame the image should appear. Anchor 17 centers it on talkBubbleX
     * + 8.
     */
    public static final void drawTalkBubble() {
        if (RpgGame.showTalkBubble) {
            MainCanvas.graphics.setClip(0, 0, 128, 128);
            try {
                if (RpgGame.talkBubbleImage == null) {
                    RpgGame.talkBubbleImage = RpgGame.loadImageFromPack(0);
                }
            }
            catch (Exception e1) {
            }
            MainCanvas.graphics.drawImage(RpgGame.talkBubbleImage, RpgGame.talkBubbleX - RpgGame.cameraX + 8, RpgGame.talkBubbleY - RpgGame.cameraY - 33, 17);
            RpgGame.showTalkBubble = false;
        }
    }

    /**
     * Sorts actorsToSort[lo..hi] in place by ascending y, using the last element as the pivot.
     * Actors with equal y can end up in either order.
     */
    public static final void quickSortActors(int lo, int hi, Sprite[] actorsToSort) {
        if (hi <= lo) {
            return;
        }
        // left starts one before lo because the loop increments it before its first test.
        int left = lo - 1;
        int right = hi;
        int pivotY = actorsToSort[hi].y;
        while (true) {
            ++left;
            // left stops at the first actor not above the pivot, then right walks down to the
            // first actor not below it.
            if (actorsToSort[left].y >= pivotY) {
                do {
                    --right;
                    if (pivotY < actorsToSort[right].y) continue;
                    break;
                } while (right != lo);
                // When the two scans cross, left is where the pivot belongs.
                if (left >= right) break;
                Sprite tmp = actorsToSort[left];
                actorsToSort[left] = actorsToSort[right];
                actorsToSort[right] = tmp;
                continue;
            }
        }
        // Moves the pivot from hi into its final place, then sorts the two sides around it.
        Sprite tmp = actorsToSort[left];
        actorsToSort[left] = actorsToSort[hi];
        actorsToSort[hi] = tmp;
        RpgGame.quickSortActors(lo, left - 1, actorsToSort);
        RpgGame.quickSortActors(left + 1, hi, actorsToSort);
    }

    /**
     * Chooses the scene by exact match of the current actor's name. Names not listed do nothing,
     * so a new speaking actor needs a branch here.
     */
    public final void dispatchScene() {
        if (RpgGame.currentActor.name.equals("\u5218\u5907")) {
            this.liuBeiScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u963f\u82b1")) {
            this.ahuaScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u5c0f\u5200")) {
            this.xiaoDaoScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u5f20\u98de")) {
            this.zhangFeiScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u6740\u624b")) {
            this.shaShouScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u5173\u7fbd")) {
            this.guanYuScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u5927\u4eba")) {
            this.daRenScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u72c2\u86c7")) {
            this.kuangSheScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u6076\u9f99")) {
            this.evilDragonScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u5356\u836f")) {
            RpgGame.medicineSellerScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u65fa\u8d22")) {
            this.wangCaiScene();
            return;
        }
        if (RpgGame.currentActor.name.equals("\u55bd\u7f57")) {
            this.louLuoScene();
        }
    }

    /**
     * Two-choice text box. It draws the whole text centred and wrapped, colours the lines by
     * menuCursor, and closes on a confirm or back key.
     */
    public static final void runChoiceDialog() {
        if (!RpgGame.dialogDone) {
            MainCanvas.graphics.setFont(RpgGame.uiFont);
            MainCanvas.graphics.setClip(0, 0, 128, 128);
            RpgGame.drawTextBox(RpgGame.dialogLines);
            // The first line is red while menuCursor is 0; the colour chosen after each break
            // makes later lines red while it is 1.
            if (RpgGame.menuCursor == 0) {
                MainCanvas.graphics.setColor(16711680);
            } else {
                MainCanvas.graphics.setColor(0);
            }
            String text = RpgGame.dialogText.substring(RpgGame.segmentStart);
            int lineWidth = 0;
            StringBuffer line = new StringBuffer();
            // Start y centres two lines of uiFont plus 3 pixels of spacing on the screen middle,
            // 64.
            int y = 64 - (RpgGame.uiFont.getHeight() * 2 + 3 >> 1);
            int pos = RpgGame.pageStart;
            while (pos < text.length()) {
                char ch = text.charAt(pos);
                // Wraps when the next character would pass 88 pixels in mediumFont, or at a '#'
                // other than the first character of the page.
                if (lineWidth + RpgGame.mediumFont.charWidth(ch) > 88 || ch == '#' && pos != RpgGame.pageStart) {
                    lineWidth = 0;
                    String part = line.toString();
                    // The end index is at least the buffer length, so this empties the buffer for
                    // the next line.
                    line.delete(0, pos);
                    MainCanvas.graphics.drawString(part, 64, y, 17);
                    // Stops only when y lands exactly 20 * dialogLines below dialogTop + 10.
                    if ((y += 1 + RpgGame.uiFont.getHeight()) - (RpgGame.dialogTop + 10) == 20 * RpgGame.dialogLines) break;
                    if (RpgGame.menuCursor == 0) {
                        MainCanvas.graphics.setColor(0);
                    } else {
                        MainCanvas.graphics.setColor(16711680);
                    }
                } else {
                    lineWidth += RpgGame.mediumFont.charWidth(ch);
                }
                // '#' is a break marker and is never drawn.
                if (ch != '#') {
                    line.append(ch);
                    // The last character flushes the line still in the buffer.
                    if (pos == text.length() - 1) {
                        String part = line.toString();
                        MainCanvas.graphics.drawString(part, 64, y, 17);
                    }
                }
                ++pos;
            }
            // Bits 8 and 4 pick the second and first option. Mask 4352 (4096 or 256) confirms the
            // current option, and 8192 forces option 1 and closes.
            if (MainCanvas.isPressed(8)) {
                RpgGame.menuCursor = 1;
            } else if (MainCanvas.isPressed(4)) {
                RpgGame.menuCursor = 0;
            } else if (MainCanvas.isPressed(4352)) {
                RpgGame.pageStart = 0;
                RpgGame.segmentStart = 0;
                RpgGame.dialogDone = true;
                RpgGame.dialogText = null;
                System.gc();
            } else if (MainCanvas.isPressed(8192)) {
                RpgGame.menuCursor = 1;
                RpgGame.pageStart = 0;
                RpgGame.segmentStart = 0;
                RpgGame.dialogDone = true;
                RpgGame.dialogText = null;
                System.gc();
            }
        } else {
            RpgGame.dialogDone = false;
            RpgGame.choiceDialogActive = false;
        }
    }

    /**
     * Single-page narration box: lines break only at '#', are centred on x 64, and any press of
     * key bit 256 closes the box.
     */
    public static final void runNarrationDialog() {
        if (!RpgGame.dialogDone) {
            MainCanvas.graphics.setFont(RpgGame.uiFont);
            MainCanvas.graphics.setClip(0, 0, 128, 128);
            RpgGame.drawTextBox(RpgGame.dialogLines);
            MainCanvas.graphics.setColor(0);
            int lineWidth = 0;
            StringBuffer line = new StringBuffer();
            // At guanYuStage 6 the block is drawn 10 pixels higher.
            int y = RpgGame.guanYuStage == 6 ? 64 - (RpgGame.mediumFont.getHeight() * 2 + 3 >> 1) - 10 : 64 - (RpgGame.mediumFont.getHeight() * 2 + 3 >> 1);
            for (int i = 0; i < RpgGame.dialogText.length(); ++i) {
                char ch = RpgGame.dialogText.charAt(i);
                if (ch == '#' && i != RpgGame.pageStart) {
                    String part = line.toString();
                    line.delete(0, i);
                    MainCanvas.graphics.drawString(part, 64, y, 17);
                    // Each line steps 3 pixels plus the font height, and drawing stops once the
                    // box's rows are filled.
                    if ((y += 3 + RpgGame.mediumFont.getHeight()) - (RpgGame.dialogTop + 10) == 20 * RpgGame.dialogLines) break;
                } else {
                    RpgGame.mediumFont.charWidth(ch);
                }
                if (ch != '#') {
                    line.append(ch);
                    if (i == RpgGame.dialogText.length() - 1) {
                        String part = line.toString();
                        MainCanvas.graphics.drawString(part, 64, y, 17);
                    }
                }
            }
            // Closing nulls the text; the next call clears dialogDone and narrationActive.
            if (MainCanvas.isPressed(256)) {
                RpgGame.dialogDone = true;
                RpgGame.dialogText = null;
                System.gc();
            }
        } else {
            RpgGame.dialogDone = false;
            RpgGame.narrationActive = false;
        }
    }

    /**
     * Story dialog. dialogText holds segments separated by '^', each starting with a speaker
     * digit: '0' draws the player portrait, '1' the current actor, and '2' a partner chosen by the
     * current actor's name. In the text, '#' forces a line break and '>' is skipped. segmentStart
     * points at the current segment and pageStart at the current page inside it.
     */
    public final void runStoryDialog() {
        if (!RpgGame.dialogDone) {
            MainCanvas.graphics.setClip(0, 0, 128, 128);
            // Three nested rectangles in dark, mid and light colours form the portrait frame on
            // the left and the text area on the right.
            MainCanvas.graphics.setColor(39, 20, 10);
            MainCanvas.graphics.fillRect(0, 93, 32, 35);
            MainCanvas.graphics.fillRect(32, 93, 96, 35);
            MainCanvas.graphics.setColor(88, 19, 4);
            MainCanvas.graphics.fillRect(3, 94, 26, 33);
            MainCanvas.graphics.fillRect(35, 94, 90, 33);
            MainCanvas.graphics.setColor(255, 213, 148);
            MainCanvas.graphics.fillRect(5, 95, 22, 31);
            MainCanvas.graphics.fillRect(37, 95, 86, 31);
            MainCanvas.graphics.setColor(0);
            String text = RpgGame.dialogText.substring(RpgGame.segmentStart);
            // The current segment runs up to the next '^', or to the end of the text when none is
            // left.
            int segmentEnd = text.indexOf('^');
            String speech = segmentEnd == -1 ? text.substring(0) : text.substring(0, segmentEnd);
            if (speech.startsWith("0")) {
                // A speaker digit of 0 draws frame 5 of the Hero. Digit 1 draws the current
                // actor's own frameId.
                RpgGame.player.frameSet.drawFrame(16, 120, RpgGame.player.flagBits[0], 5);
            } else if (speech.startsWith("1")) {
                // Type 8 actors are drawn 5 pixels lower in the portrait.
                if (RpgGame.currentActor.type == 8) {
                    RpgGame.currentActor.frameSet.drawFrame(16, 125, RpgGame.currentActor.flagBits[0], RpgGame.currentActor.frameId);
                } else {
                    RpgGame.currentActor.frameSet.drawFrame(16, 120, RpgGame.currentActor.flagBits[0], RpgGame.currentActor.frameId);
                }
            } else if (speech.startsWith("2")) {
                if (RpgGame.currentActor.name.equals("\u5173\u7fbd")) {
                    // Scans every actor and keeps the last one with the matching name;
                    // partnerActor keeps its old value if none matches.
                    for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                        if (!actors[idx].name.equals("\u5c0f\u5200")) continue;
                        RpgGame.partnerActor = actors[idx];
                    }
                    // The partner is drawn using the current actor's flagBits[0].
                    RpgGame.partnerActor.frameSet.drawFrame(16, 120, RpgGame.currentActor.flagBits[0], RpgGame.partnerActor.frameId);
                } else if (RpgGame.currentActor.name.equals("\u5927\u4eba") || RpgGame.currentActor.name.equals("\u5ba2\u6808\u8001\u677f") || RpgGame.currentActor.name.equals("\u5f20\u98de") || RpgGame.currentActor.name.equals("\u6740\u624b") || RpgGame.currentActor.name.equals("\u65fa\u8d22")) {
                    for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                        if (!actors[idx].name.equals("\u5218\u5907")) continue;
                        RpgGame.partnerActor = actors[idx];
                    }
                    RpgGame.partnerActor.frameSet.drawFrame(16, 120, RpgGame.currentActor.flagBits[0], RpgGame.partnerActor.frameId);
                } else if (RpgGame.currentActor.name.equals("\u5c0f\u5200")) {
                    for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                        if (!actors[idx].name.equals("\u963f\u82b1")) continue;
                        RpgGame.partnerActor = actors[idx];
                    }
                    RpgGame.partnerActor.frameSet.drawFrame(16, 120, RpgGame.currentActor.flagBits[0], RpgGame.partnerActor.frameId);
                }
            }
            MainCanvas.graphics.setFont(RpgGame.smallFont);
            MainCanvas.graphics.setClip(0, 0, 128, 128);
            // Drops the speaker digit, so the page positions count only the spoken text.
            String speechText = speech.substring(1);
            int lineWidth = 0;
            int x = 40;
            int y = 97;
            int pos = RpgGame.pageStart;
            while (pos < speechText.length()) {
                char ch = speechText.charAt(pos);
                // Characters are a fixed 13 pixels apart, so six fit on a line (6 * 13 = 78), and
                // the second break reaches y 127, 30 below the start. A page therefore holds 12
                // characters.
                if (lineWidth + 13 > 78 || ch == '#' && pos != RpgGame.pageStart) {
                    lineWidth = 0;
                    x = 40;
                    y += 15;
                    if (y - 97 >= 30) break;
                }
                // '>' and '#' are skipped and take no space.
                if (ch != '>' && ch != '#') {
                    MainCanvas.graphics.drawChar(ch, x + 6, y, 17);
                    x += 13;
                    lineWidth += 13;
                }
                ++pos;
            }
            if (MainCanvas.isPressed(256)) {
                // If the segment has more text, the next page starts where drawing stopped.
                if (pos < speechText.length()) {
                    RpgGame.pageStart = pos;
                } else if (RpgGame.segmentStart + speechText.length() + 1 < RpgGame.dialogText.length() - 1) {
                    RpgGame.segmentStart += segmentEnd + 1;
                    RpgGame.pageStart = 0;
                } else {
                    // Last segment: positions reset and the dialog closes.
                    RpgGame.pageStart = 0;
                    RpgGame.segmentStart = 0;
                    RpgGame.dialogDone = true;
                    RpgGame.dialogText = null;
                    System.gc();
                }
            }
        } else {
            // Unlike the other two runners, this one clears no active flag here.
            RpgGame.dialogDone = false;
        }
    }

    /**
     * Two-phase fade. Black bars close from both sides over 16 calls, the scene is changed while
     * the screen is black, then the bars open over 16 calls and the next MainCanvas state is
     * chosen from returnToMap and the current actor's name.
     */
    public final void runFadeTransition() {
        MainCanvas.graphics.setClip(0, 0, 128, 128);
        MainCanvas.graphics.setColor(0);
        // After a lost battle, the old scene is not redrawn under the closing bars.
        if (!RpgGame.returnToMap) {
            RpgGame.refreshMapWindow();
            RpgGame.drawSortedActors();
        }
        if (RpgGame.fadePhase == 0) {
            if (RpgGame.fadeStep < 16) {
                // At step s each bar is 4 * s pixels wide; at step 8 both are 32 pixels wide,
                // leaving 64 in the middle.
                MainCanvas.graphics.fillRect(0, 0, 4 * RpgGame.fadeStep, 128);
                MainCanvas.graphics.fillRect(128 - 4 * RpgGame.fadeStep, 0, 4 * RpgGame.fadeStep, 128);
                ++RpgGame.fadeStep;
                return;
            }
            MainCanvas.graphics.fillRect(0, 0, 4 * RpgGame.fadeStep, 128);
            MainCanvas.graphics.fillRect(128 - 4 * RpgGame.fadeStep, 0, 4 * RpgGame.fadeStep, 128);
            // The fully closed frame is drawn once more before the phase changes, so the next call
            // starts at step 16 in phase 2.
            RpgGame.fadePhase = 2;
        } else if (RpgGame.fadePhase == 2) {
            // Only on the first opening call, while the screen is still black: the Hero moves to
            // the map's fade position and the camera snaps to it.
            if (RpgGame.fadeStep == 16) {
                this.applyFadePosition();
                RpgGame.updateCamera(true);
                // For this named actor both actors are placed in 8.8 fixed point: 18176 is pixel
                // 71, so they stand at pixel rows 63 and 86 of column 71.
                if (RpgGame.currentActor.name.equals("\u5173\u7fbd") && !RpgGame.returnToMap) {
                    RpgGame.currentActor.x = 18176;
                    RpgGame.currentActor.y = 16128;
                    RpgGame.player.x = 18176;
                    RpgGame.player.y = 22016;
                }
            }
            RpgGame.refreshMapWindow();
            RpgGame.drawSortedActors();
            // Opening draws the new scene under the narrowing bars until the step reaches 0.
            if (RpgGame.fadeStep > 0) {
                MainCanvas.graphics.fillRect(0, 0, 4 * RpgGame.fadeStep, 128);
                MainCanvas.graphics.fillRect(128 - 4 * RpgGame.fadeStep, 0, 4 * RpgGame.fadeStep, 128);
                --RpgGame.fadeStep;
                return;
            }
            // A lost battle goes back to state 4 and clears the flag; otherwise the current
            // actor's name picks state 5 or 99.
            if (RpgGame.returnToMap) {
                MainCanvas.setState(4);
                RpgGame.returnToMap = false;
            } else if (RpgGame.currentActor.name.equals("\u5218\u5907")) {
                MainCanvas.setState(5);
            } else if (RpgGame.currentActor.name.equals("\u963f\u82b1")) {
                MainCanvas.setState(99);
            } else if (RpgGame.currentActor.name.equals("\u5173\u7fbd")) {
                RpgGame.currentActor.x = 18176;
                RpgGame.currentActor.y = 16128;
                RpgGame.player.x = 18176;
                RpgGame.player.y = 22016;
                MainCanvas.setState(5);
            } else {
                MainCanvas.setState(5);
            }
            // fadeStep has already returned to 0, so the next fade starts clean.
            RpgGame.fadePhase = 0;
        }
    }

    /**
     * Draws a one-line box with black bars growing from top and bottom by step pixels, and reveals
     * four characters at steps 1, 11, 21 and 31. Anchor 24 places the first two by their right
     * edge and anchor 20 the last two by their left edge.
     */
    public static final void drawAdultWarning(int step) {
        MainCanvas.graphics.setClip(0, 0, 128, 128);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        RpgGame.drawTextBox(1);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, step);
        MainCanvas.graphics.fillRect(0, 128 - step, 128, step);
        int height = RpgGame.uiFont.getHeight();
        if (step >= 1) {
            MainCanvas.graphics.drawString("\u5c11", 32, RpgGame.dialogTop + (48 - height) / 2, 24);
        }
        if (step >= 11) {
            MainCanvas.graphics.drawString("\u513f", 57, RpgGame.dialogTop + (48 - height) / 2, 24);
        }
        if (step >= 21) {
            MainCanvas.graphics.drawString("\u4e0d", 71, RpgGame.dialogTop + (48 - height) / 2, 20);
        }
        if (step >= 31) {
            MainCanvas.graphics.drawString("\u5b9c", 96, RpgGame.dialogTop + (48 - height) / 2, 20);
        }
    }

    /**
     * Three-screen menu. State 0 shows stats and picks a tab, state 1 lists that tab's items, and
     * state 2 offers the two actions for the selected item.
     */
    public static final void runStatusMenu() {
        if (RpgGame.menuState == 0) {
            RpgGame.menuScroll = 0;
            RpgGame.selectedItem = 0;
            // Recomputes cached totals from the Hero's base values and equipment, then clamps HP
            // and MP that exceed the new maximums.
            if (RpgGame.statsDirty) {
                RpgGame.maxHp = RpgGame.calcStat(0);
                RpgGame.maxMp = RpgGame.calcStat(1);
                RpgGame.attackStat = RpgGame.calcStat(2);
                RpgGame.defenseStat = RpgGame.calcStat(3);
                RpgGame.agilityStat = RpgGame.calcStat(4);
                if (RpgGame.player.currentHp > RpgGame.maxHp) {
                    RpgGame.player.currentHp = RpgGame.maxHp;
                }
                if (RpgGame.player.currentMp > RpgGame.maxMp) {
                    RpgGame.player.currentMp = RpgGame.maxMp;
                }
            }
            RpgGame.drawBattleBackground();
            // Dark frames for the level box, three stat boxes, three tab boxes and the HP and MP
            // boxes, followed by lighter fills; the selected tab gets the lightest colour.
            MainCanvas.graphics.setColor(97, 19, 2);
            MainCanvas.graphics.fillRect(8, 9, 44, 14);
            for (int idx = 0; idx < 3; ++idx) {
                MainCanvas.graphics.fillRect(8, 60 + idx * 15, 44, 14);
            }
            for (int idx = 0; idx < 3; ++idx) {
                MainCanvas.graphics.fillRect(64, 19 + idx * 15, 56, 14);
            }
            for (int idx = 0; idx < 2; ++idx) {
                MainCanvas.graphics.fillRect(64, 75 + idx * 15, 56, 14);
            }
            MainCanvas.graphics.setColor(133, 99, 70);
            MainCanvas.graphics.fillRect(9, 10, 42, 12);
            for (int idx = 0; idx < 3; ++idx) {
                MainCanvas.graphics.fillRect(9, 61 + idx * 15, 42, 12);
            }
            for (int idx = 0; idx < 2; ++idx) {
                MainCanvas.graphics.fillRect(65, 76 + idx * 15, 54, 12);
            }
            for (int idx = 0; idx < 3; ++idx) {
                if (RpgGame.menuTab == idx) {
                    MainCanvas.graphics.setColor(255, 213, 148);
                } else {
                    MainCanvas.graphics.setColor(155, 90, 36);
                }
                MainCanvas.graphics.fillRect(65, 20 + idx * 15, 54, 12);
            }
            MainCanvas.graphics.setFont(RpgGame.uiFont);
            MainCanvas.graphics.setColor(0);
            // Two 8-row triangles above and below the tab column, centred on x 91.
            for (int idx = 0; idx < 8; ++idx) {
                MainCanvas.graphics.drawLine(91 - idx, 9 + idx, 91 + idx, 9 + idx);
                MainCanvas.graphics.drawLine(91 - idx, 72 - idx, 91 + idx, 72 - idx);
            }
            MainCanvas.graphics.drawString("\u7b49\u7ea7", 10, 10, 20);
            // Anchor 24 right-aligns the numbers at x 50 and x 118 so their digits line up.
            MainCanvas.graphics.drawString("" + RpgGame.player.level, 50, 10, 24);
            MainCanvas.graphics.drawString("\u653b", 10, 61, 20);
            MainCanvas.graphics.drawString("" + RpgGame.attackStat, 50, 61, 24);
            MainCanvas.graphics.drawString("\u9632", 10, 76, 20);
            MainCanvas.graphics.drawString("" + RpgGame.defenseStat, 50, 76, 24);
            MainCanvas.graphics.drawString("\u654f", 10, 91, 20);
            MainCanvas.graphics.drawString("" + RpgGame.agilityStat, 50, 91, 24);
            MainCanvas.graphics.drawString("\u751f\u547d", 66, 76, 20);
            MainCanvas.graphics.drawString("" + RpgGame.player.currentHp, 118, 76, 24);
            MainCanvas.graphics.drawString("\u5185\u529b", 66, 91, 20);
            MainCanvas.graphics.drawString("" + RpgGame.player.currentMp, 118, 91, 24);
            MainCanvas.graphics.drawString("\u7ecf\u9a8c\u503c", 10, 106, 20);
            // The Hero's rank value is drawn on the bottom row.
            MainCanvas.graphics.drawString("" + RpgGame.player.rank, 115, 105, 24);
            // The first two tab boxes show the equipped weapon and armour names; the third shows a
            // fixed label.
            for (int idx = 0; idx < 3; ++idx) {
                if (idx == 0) {
                    MainCanvas.graphics.drawString(RpgGame.player.weaponName, 92, 21 + idx * 15, 17);
                    continue;
                }
                if (idx == 1) {
                    MainCanvas.graphics.drawString(RpgGame.player.armorName, 92, 21 + idx * 15, 17);
                    continue;
                }
                MainCanvas.graphics.drawString("\u7269 \u54c1", 92, 21 + idx * 15, 17);
            }
            MainCanvas.graphics.setColor(39, 20, 10);
            // Portrait frame in the same colours as runStoryDialog, with frame 5 of the Hero.
            MainCanvas.graphics.fillRect(14, 24, 32, 35);
            MainCanvas.graphics.setColor(88, 19, 4);
            MainCanvas.graphics.fillRect(17, 25, 26, 33);
            MainCanvas.graphics.setColor(255, 213, 148);
            MainCanvas.graphics.fillRect(19, 26, 22, 31);
            RpgGame.player.frameSet.drawFrame(30, 51, RpgGame.player.flagBits[0], 5);
            if (MainCanvas.isPressed(8)) {
                // Tabs wrap: 2 goes to 0 and 0 to 2.
                if (++RpgGame.menuTab > 2) {
                    RpgGame.menuTab = 0;
                }
            } else if (MainCanvas.isPressed(4)) {
                if (--RpgGame.menuTab < 0) {
                    RpgGame.menuTab = 2;
                }
            } else if (MainCanvas.isPressed(4096) || MainCanvas.isPressed(256)) {
                // Either of the two confirm keys opens the list for the selected tab.
                RpgGame.menuState = 1;
            } else if (MainCanvas.isPressed(8192)) {
                RpgGame.menuTab = 0;
                MainCanvas.setState(4);
            }
        } else if (RpgGame.menuState == 1) {
            RpgGame.drawBattleBackground();
            MainCanvas.graphics.setColor(97, 19, 2);
            MainCanvas.graphics.fillRect(36, 7, 56, 16);
            MainCanvas.graphics.setColor(155, 90, 36);
            MainCanvas.graphics.fillRect(37, 8, 54, 14);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.setFont(RpgGame.uiFont);
            int height = RpgGame.uiFont.getHeight();
            String[] names = null;
            int[] values = null;
            // Tabs 0 and 1 use six ints per slot and tab 2 uses seven, which is why the two
            // drawing branches below differ.
            switch (RpgGame.menuTab) {
                case 0: {
                    MainCanvas.graphics.drawString("\u6b66  \u5668", 64, 8 + (14 - height) / 2, 17);
                    names = RpgGame.player.itemNames;
                    values = RpgGame.player.itemCounts;
                    break;
                }
                case 1: {
                    MainCanvas.graphics.drawString("\u94e0  \u7532", 64, 8 + (14 - height) / 2, 17);
                    names = RpgGame.player.skillNames;
                    values = RpgGame.player.skillLevels;
                    break;
                }
                case 2: {
                    MainCanvas.graphics.drawString("\u7269  \u54c1", 64, 8 + (14 - height) / 2, 17);
                    names = RpgGame.player.equipmentNames;
                    break;
                }
                default:
                    break;
            }
            int count = RpgGame.countItems(names);
            // With an empty list, both back keys return to the overview and request a stats
            // refresh.
            if (count == 0) {
                MainCanvas.graphics.drawString("(\u7a7a)", 64, 54, 17);
                if (MainCanvas.isPressed(4352)) {
                    RpgGame.menuState = 0;
                    RpgGame.selectedItem = 0;
                    RpgGame.menuScroll = 0;
                    RpgGame.statsDirty = true;
                } else if (MainCanvas.isPressed(8192)) {
                    RpgGame.menuState = 0;
                    RpgGame.selectedItem = 0;
                    RpgGame.menuScroll = 0;
                    RpgGame.statsDirty = true;
                }
            } else {
                int j;
                if (RpgGame.menuTab == 2) {
                    // Draws at most three rows from menuScroll, highlighting the selected one in
                    // red.
                    for (j = RpgGame.menuScroll; j < RpgGame.menuScroll + (3 < count ? 3 : count); ++j) {
                        if (RpgGame.selectedItem == j) {
                            MainCanvas.graphics.setColor(16711680);
                        }
                        MainCanvas.graphics.drawString(names[j], 14, 30 + (j - RpgGame.menuScroll) * 13, 20);
                        MainCanvas.graphics.drawString(" x ", 89, 30 + (j - RpgGame.menuScroll) * 13, 20);
                        // The stack count is field 6 of the seven-int consumable slot.
                        MainCanvas.graphics.drawString("" + RpgGame.player.equipmentValues[j * 7 + 6], 114, 30 + (j - RpgGame.menuScroll) * 13, 24);
                        if (RpgGame.selectedItem != j) continue;
                        MainCanvas.graphics.setColor(0);
                    }
                    RpgGame.drawPanel(5, 82, 116, 34);
                    MainCanvas.graphics.setColor(0);
                    // Shows the HP restore percent, or the MP restore percent when there is no HP
                    // restore.
                    if (RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 1] != 0) {
                        MainCanvas.graphics.drawString("\u751f\u547d\u503c\u6062\u590d" + RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 1] + "%", 64, 99 - (RpgGame.uiFont.getHeight() >> 1), 17);
                    } else if (RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 2] != 0) {
                        MainCanvas.graphics.drawString("\u5185\u529b\u503c\u6062\u590d" + RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 2] + "%", 64, 99 - (RpgGame.uiFont.getHeight() >> 1), 17);
                    }
                    RpgGame.drawScrollArrows(RpgGame.menuScroll, count);
                } else {
                    for (j = RpgGame.menuScroll; j < RpgGame.menuScroll + (3 < count ? 3 : count); ++j) {
                        if (RpgGame.selectedItem == j) {
                            MainCanvas.graphics.setColor(16711680);
                        }
                        MainCanvas.graphics.drawString(names[j], 64, 30 + (j - RpgGame.menuScroll) * 13, 17);
                        if (RpgGame.selectedItem != j) continue;
                        MainCanvas.graphics.setColor(0);
                    }
                    RpgGame.drawPanel(5, 82, 116, 34);
                    MainCanvas.graphics.setColor(0);
                    // Equipment fields 0 and 1 are shown as percents and 2 to 4 as flat values. A
                    // "+" is added unless the value is negative, whose own minus sign is kept.
                    String hpSign = values[RpgGame.selectedItem * 6] < 0 ? "" : "+";
                    MainCanvas.graphics.drawString("\u547d" + hpSign + values[RpgGame.selectedItem * 6] + "%", 62, 96, 40);
                    String mpSign = values[RpgGame.selectedItem * 6 + 1] < 0 ? "" : "+";
                    MainCanvas.graphics.drawString("\u5185" + mpSign + values[RpgGame.selectedItem * 6 + 1] + "%", 66, 96, 36);
                    String attackSign = values[RpgGame.selectedItem * 6 + 2] < 0 ? "" : "+";
                    MainCanvas.graphics.drawString("\u653b" + attackSign + values[RpgGame.selectedItem * 6 + 2], 10, 102, 20);
                    String defenseSign = values[RpgGame.selectedItem * 6 + 3] < 0 ? "" : "+";
                    MainCanvas.graphics.drawString("\u9632" + defenseSign + values[RpgGame.selectedItem * 6 + 3], 66, 102, 17);
                    String agilitySign = values[RpgGame.selectedItem * 6 + 4] < 0 ? "" : "+";
                    MainCanvas.graphics.drawString("\u654f" + agilitySign + values[RpgGame.selectedItem * 6 + 4], 118, 102, 24);
                    RpgGame.drawScrollArrows(RpgGame.menuScroll, count);
                }
                if (MainCanvas.isPressed(8)) {
                    // The cursor clamps to 0..count-1, and the scroll moves just enough to keep it
                    // among the three visible rows.
                    RpgGame.selectedItem = RpgGame.selectedItem < count - 1 ? RpgGame.selectedItem + 1 : count - 1;
                    if (RpgGame.selectedItem > RpgGame.menuScroll + 3 - 1) {
                        ++RpgGame.menuScroll;
                    }
                } else if (MainCanvas.isPressed(4)) {
                    RpgGame.selectedItem = RpgGame.selectedItem > 0 ? RpgGame.selectedItem - 1 : 0;
                    if (RpgGame.selectedItem < RpgGame.menuScroll) {
                        --RpgGame.menuScroll;
                    }
                } else if (MainCanvas.isPressed(4352)) {
                    // Confirm opens the action box; back returns to the overview.
                    RpgGame.menuState = 2;
                } else if (MainCanvas.isPressed(8192)) {
                    RpgGame.menuState = 0;
                    RpgGame.selectedItem = 0;
                    RpgGame.menuScroll = 0;
                    RpgGame.statsDirty = true;
                }
            }
        } else if (RpgGame.menuState == 2) {
            RpgGame.drawMenuBackground();
            MainCanvas.graphics.setFont(RpgGame.uiFont);
            // For consumables the options are use and discard; for equipment (the other branch)
            // they are equip and discard.
            if (RpgGame.menuTab == 2) {
                if (RpgGame.menuCursor == 0) {
                    MainCanvas.graphics.setColor(16711680);
                } else {
                    MainCanvas.graphics.setColor(0);
                }
                MainCanvas.graphics.drawString("\u4f7f\u7528", 64, 60, 33);
                if (RpgGame.menuCursor == 1) {
                    MainCanvas.graphics.setColor(16711680);
                } else {
                    MainCanvas.graphics.setColor(0);
                }
                MainCanvas.graphics.drawString("\u4e22\u5f03", 64, 68, 17);
                if (MainCanvas.isPressed(8192)) {
                    RpgGame.menuState = 1;
                    RpgGame.menuCursor = 0;
                } else if (MainCanvas.isPressed(4)) {
                    RpgGame.menuCursor = 0;
                } else if (MainCanvas.isPressed(8)) {
                    RpgGame.menuCursor = 1;
                } else if (MainCanvas.isPressed(4352)) {
                    // Count is taken before the slot may be removed, so the index adjustments
                    // below refer to the old list length.
                    int count = RpgGame.countItems(RpgGame.player.equipmentNames);
                    if (RpgGame.menuCursor == 0) {
                        // Restores a percent of the cached maximum and caps at it: 30 percent of
                        // 200 adds 60 HP.
                        RpgGame.player.currentHp = RpgGame.player.currentHp + RpgGame.maxHp * RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 1] / 100;
                        RpgGame.player.currentHp = RpgGame.player.currentHp >= RpgGame.maxHp ? RpgGame.maxHp : RpgGame.player.currentHp;
                        RpgGame.player.currentMp = RpgGame.player.currentMp + RpgGame.maxMp * RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 2] / 100;
                        RpgGame.player.currentMp = RpgGame.player.currentMp >= RpgGame.maxMp ? RpgGame.maxMp : RpgGame.player.currentMp;
                        // Uses one from the stack and removes the slot at 0, which shifts later
                        // slots up one place.
                        --RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 6];
                        if (RpgGame.player.equipmentValues[RpgGame.selectedItem * 7 + 6] == 0) {
                            RpgGame.removeConsumable(RpgGame.selectedItem);
                        }
                        // Near the end of the list, the scroll and the selection step back so they
                        // stay on existing rows after the removal.
                        if (RpgGame.selectedItem > count - 3 && RpgGame.menuScroll > 0) {
                            --RpgGame.menuScroll;
                        }
                        if (RpgGame.selectedItem == count - 1) {
                            --RpgGame.selectedItem;
                        }
                        // Using an item returns to the overview and refreshes stats; discarding
                        // stays in the list.
                        RpgGame.menuState = 0;
                        RpgGame.statsDirty = true;
                    } else {
                        RpgGame.removeConsumable(RpgGame.selectedItem);
                        if (RpgGame.selectedItem > count - 3 && RpgGame.menuScroll > 0) {
                            --RpgGame.menuScroll;
                        }
                        if (RpgGame.selectedItem == count - 1) {
                            --RpgGame.selectedItem;
                        }
                        RpgGame.menuState = 1;
                        RpgGame.menuCursor = 0;
                    }
                }
            } else {
                if (RpgGame.menuCursor == 0) {
                    MainCanvas.graphics.setColor(16711680);
                } else {
                    MainCanvas.graphics.setColor(0);
                }
                MainCanvas.graphics.drawString("\u88c5\u5907", 64, 60, 33);
                if (RpgGame.menuCursor == 1) {
                    MainCanvas.graphics.setColor(16711680);
                } else {
                    MainCanvas.graphics.setColor(0);
                }
                MainCanvas.graphics.drawString("\u4e22\u5f03", 64, 68, 17);
                if (MainCanvas.isPressed(8192)) {
                    RpgGame.menuState = 1;
                    RpgGame.menuCursor = 0;
                } else if (MainCanvas.isPressed(4)) {
                    RpgGame.menuCursor = 0;
                } else if (MainCanvas.isPressed(8)) {
                    RpgGame.menuCursor = 1;
                } else if (MainCanvas.isPressed(4352)) {
                    int count = 0;
                    if (RpgGame.menuTab == 0) {
                        count = RpgGame.countItems(RpgGame.player.itemNames);
                    } else if (RpgGame.menuTab == 1) {
                        count = RpgGame.countItems(RpgGame.player.skillNames);
                    }
                    if (RpgGame.menuCursor == 0) {
                        // Equipping swaps the selected spare with the worn piece, so the old piece
                        // takes its slot.
                        RpgGame.swapEquipment(RpgGame.menuTab);
                        RpgGame.statsDirty = true;
                        RpgGame.menuState = 0;
                    } else {
                        RpgGame.menuCursor = 0;
                        // Discarding removes the spare and shifts later spares up, then adjusts
                        // the scroll and selection as for consumables.
                        RpgGame.removeEquipment(RpgGame.menuTab);
                        if (RpgGame.selectedItem > count - 3 && RpgGame.menuScroll > 0) {
                            --RpgGame.menuScroll;
                        }
                        if (RpgGame.selectedItem == count - 1) {
                            --RpgGame.selectedItem;
                        }
                        RpgGame.menuState = 1;
                    }
                }
            }
        }
    }

    /**
     * Small framed square in the screen centre behind the two action words.
     */
    public static final void drawMenuBackground() {
        MainCanvas.graphics.setColor(97, 33, 2);
        MainCanvas.graphics.fillRect(40, 40, 48, 48);
        MainCanvas.graphics.setColor(255, 176, 111);
        MainCanvas.graphics.fillRect(44, 44, 40, 40);
    }

    /**
     * Adds one of shop item itemIdx. It first adds to a slot with the same name holding fewer than
     * 99, otherwise fills the first empty slot with a count of 1 and the item's six ints. Nothing
     * is added when all slots are full.
     */
    public static final void addConsumable(int itemIdx) {
        int length = RpgGame.player.equipmentNames.length;
        for (int slot = 0; slot < length; ++slot) {
            // A stack already at 99 is passed over, so a second slot with the same name can be
            // started.
            if (!shopItemNames[itemIdx].equals(RpgGame.player.equipmentNames[slot]) || RpgGame.player.equipmentValues[slot * 7 + 6] >= 99) continue;
            RpgGame.player.equipmentValues[slot * 7 + 6]++;
            return;
        }
        for (int slot = 0; slot < length; ++slot) {
            if (!RpgGame.player.equipmentNames[slot].equals("")) continue;
            RpgGame.player.equipmentNames[slot] = shopItemNames[itemIdx];
            for (int k = 0; k < 6; ++k) {
                RpgGame.player.equipmentValues[slot * 7 + k] = shopItemData[itemIdx * 6 + k];
            }
            RpgGame.player.equipmentValues[slot * 7 + 6] = 1;
            return;
        }
    }

    /**
     * Removes consumable slot index by shifting each later slot, name and all seven ints, up one
     * place. The freed last slot gets an empty name and -1 values, which keeps the list packed for
     * countItems.
     */
    public static final void removeConsumable(int index) {
        for (int j = index; j < RpgGame.player.equipmentNames.length - 1; ++j) {
            RpgGame.player.equipmentNames[j] = RpgGame.player.equipmentNames[j + 1];
            for (int k = 0; k < 7; ++k) {
                RpgGame.player.equipmentValues[j * 7 + k] = RpgGame.player.equipmentValues[(j + 1) * 7 + k];
            }
        }
        RpgGame.player.equipmentNames[RpgGame.player.equipmentNames.length - 1] = "";
        for (int j = 0; j < 7; ++j) {
            RpgGame.player.equipmentValues[RpgGame.player.equipmentValues.length - 7 + j] = -1;
        }
    }

    /**
     * Removes spare slot selectedItem from the weapon list (kind 0) or armour list (kind 1). The
     * stride is the length of the matching worn-stat array, and the freed last slot is cleared as
     * in removeConsumable.
     */
    public static final void removeEquipment(int kind) {
        String[] names = null;
        int[] values = null;
        int stride = 0;
        switch (kind) {
            case 0: {
                names = RpgGame.player.itemNames;
                values = RpgGame.player.itemCounts;
                stride = RpgGame.player.weaponStats.length;
                break;
            }
            case 1: {
                names = RpgGame.player.skillNames;
                values = RpgGame.player.skillLevels;
                stride = RpgGame.player.armorStats.length;
                break;
            }
            default:
                break;
        }
        for (int i = RpgGame.selectedItem; i < names.length - 1; ++i) {
            names[i] = names[i + 1];
            for (int k = 0; k < stride; ++k) {
                values[i * stride + k] = values[(i + 1) * stride + k];
            }
        }
        names[names.length - 1] = "";
        for (int i = 0; i < stride; ++i) {
            values[values.length - stride + i] = -1;
        }
    }

    /**
     * Equips spare selectedItem by exchanging its name and stats with the worn piece, one element
     * at a time, so the old piece moves into that spare slot. If nothing was worn, the slot
     * becomes empty.
     */
    public static final void swapEquipment(int kind) {
        switch (kind) {
            case 0: {
                String oldName = RpgGame.player.weaponName;
                RpgGame.player.weaponName = RpgGame.player.itemNames[RpgGame.selectedItem];
                RpgGame.player.itemNames[RpgGame.selectedItem] = oldName;
                int[] tmp = new int[RpgGame.player.weaponStats.length];
                for (int k = 0; k < tmp.length; ++k) {
                    tmp[k] = RpgGame.player.weaponStats[k];
                    RpgGame.player.weaponStats[k] = RpgGame.player.itemCounts[RpgGame.selectedItem * tmp.length + k];
                    RpgGame.player.itemCounts[RpgGame.selectedItem * tmp.length + k] = tmp[k];
                }
                break;
            }
            case 1: {
                String oldName = RpgGame.player.armorName;
                RpgGame.player.armorName = RpgGame.player.skillNames[RpgGame.selectedItem];
                RpgGame.player.skillNames[RpgGame.selectedItem] = oldName;
                int[] tmp = new int[RpgGame.player.armorStats.length];
                for (int k = 0; k < tmp.length; ++k) {
                    tmp[k] = RpgGame.player.armorStats[k];
                    RpgGame.player.armorStats[k] = RpgGame.player.skillLevels[RpgGame.selectedItem * tmp.length + k];
                    RpgGame.player.skillLevels[RpgGame.selectedItem * tmp.length + k] = tmp[k];
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shop screen: state 0 browses and buys, and state 1 shows the result until a confirm key is
     * pressed.
     */
    public static final void runShop() {
        switch (RpgGame.shopState) {
            case 0: {
                RpgGame.drawShop();
                if (MainCanvas.isPressed(4)) {
                    // The cursor clamps to 0..5, and the scroll follows it within three rows.
                    --RpgGame.shopCursor;
                    if (RpgGame.shopCursor < 0) {
                        RpgGame.shopCursor = 0;
                    }
                    if (RpgGame.shopCursor < RpgGame.shopScroll) {
                        --RpgGame.shopScroll;
                    }
                } else if (MainCanvas.isPressed(8)) {
                    ++RpgGame.shopCursor;
                    if (RpgGame.shopCursor > shopItemNames.length - 1) {
                        RpgGame.shopCursor = shopItemNames.length - 1;
                    }
                    if (RpgGame.shopCursor > RpgGame.shopScroll + 3 - 1) {
                        ++RpgGame.shopScroll;
                    }
                }
                if (MainCanvas.isPressed(4352)) {
                    // Price is field 5 of the item's row in shopItemData.
                    if (shopItemData[RpgGame.shopCursor * 6 + 5] <= RpgGame.player.money) {
                        int count = 0;
                        // Finds the current stack of this item; without one the count stays 0.
                        for (int k = 0; k < RpgGame.player.equipmentNames.length; ++k) {
                            if (!shopItemNames[RpgGame.shopCursor].equals(RpgGame.player.equipmentNames[k])) continue;
                            count = RpgGame.player.equipmentValues[k * 7 + 6];
                            break;
                        }
                        // Below 99, money is taken and one item is added. At 99, only the limit
                        // message is set.
                        if (count < 99) {
                            RpgGame.player.money -= shopItemData[RpgGame.shopCursor * 6 + 5];
                            RpgGame.shopMessage = "\u8d2d\u4e70   " + shopItemNames[RpgGame.shopCursor] + "  \u4e00\u4e2a";
                            RpgGame.addConsumable(RpgGame.shopCursor);
                            RpgGame.shopState = 1;
                            break;
                        }
                        RpgGame.shopMessage = shopItemNames[RpgGame.shopCursor] + "\u6570\u91cf\u5df2\u5230\u4e0a\u9650";
                        RpgGame.shopState = 1;
                        break;
                    }
                    RpgGame.shopMessage = "\u6ca1\u94b1\u778e\u5ffd\u60a0\u5565";
                    RpgGame.shopState = 1;
                    break;
                }
                // Leaving resets the cursor and scroll so the shop opens at the top next time.
                if (!MainCanvas.isPressed(8192)) break;
                RpgGame.shopCursor = 0;
                RpgGame.shopScroll = 0;
                MainCanvas.setState(4);
                break;
            }
            case 1: {
                RpgGame.drawShop();
                RpgGame.drawTextBox(1);
                MainCanvas.graphics.setColor(0);
                RpgGame.drawCenteredText(RpgGame.shopMessage);
                if (!MainCanvas.isPressed(4352)) break;
                RpgGame.shopState = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws three rows from shopScroll with their prices and the restore text of the cursor item.
     * It relies on there being at least three shop items.
     */
    public static final void drawShop() {
        RpgGame.drawBattleBackground();
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        MainCanvas.graphics.drawString("\u5546\u54c1", 14, 10, 20);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        MainCanvas.graphics.drawString("$" + RpgGame.player.money, 114, 10, 24);
        for (int idx = RpgGame.shopScroll; idx < RpgGame.shopScroll + 3; ++idx) {
            if (idx == RpgGame.shopCursor) {
                MainCanvas.graphics.setColor(16711680);
            }
            MainCanvas.graphics.drawString(shopItemNames[idx], 14, 30 + (idx - RpgGame.shopScroll) * 13, 20);
            MainCanvas.graphics.drawString("" + shopItemData[idx * 6 + 5], 114, 30 + (idx - RpgGame.shopScroll) * 13, 24);
            if (idx != RpgGame.shopCursor) continue;
            MainCanvas.graphics.setColor(0);
        }
        RpgGame.drawPanel(5, 82, 116, 34);
        MainCanvas.graphics.setColor(0);
        if (shopItemData[RpgGame.shopCursor * 6 + 1] != 0) {
            MainCanvas.graphics.drawString("\u751f\u547d\u503c\u6062\u590d" + shopItemData[RpgGame.shopCursor * 6 + 1] + "%", 64, 99 - (RpgGame.uiFont.getHeight() >> 1), 17);
        } else if (shopItemData[RpgGame.shopCursor * 6 + 2] != 0) {
            MainCanvas.graphics.drawString("\u5185\u529b\u503c\u6062\u590d" + shopItemData[RpgGame.shopCursor * 6 + 2] + "%", 64, 99 - (RpgGame.uiFont.getHeight() >> 1), 17);
        }
        RpgGame.drawScrollArrows(RpgGame.shopScroll, shopItemNames.length);
    }

    /**
     * Offers a two-option choice. On close, option 0 goes to state 12; the other option resets the
     * cursor and goes to state 4.
     */
    static final void medicineSellerScene() {
        RpgGame.dialogText = RpgGame.dialogTexts[18];
        RpgGame.choiceDialogActive = true;
        RpgGame.dialogLines = 2;
        if (RpgGame.dialogDone) {
            if (RpgGame.menuCursor == 0) {
                MainCanvas.setState(12);
            } else {
                RpgGame.menuCursor = 0;
                MainCanvas.setState(4);
            }
        }
    }

    /**
     * Pattern shared by the scene methods: each call sets dialogText for the current stage, and
     * only the call that sees dialogDone acts. That call usually advances this or another counter
     * and calls MainCanvas.setState. A stage that does not change state keeps the scene running,
     * so the next stage's text follows at once.
     */
    final void liuBeiScene() {
        switch (this.liuBeiStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[0];
                if (!RpgGame.dialogDone) break;
                // Setting or clearing flag value 8 shows or hides an actor on the map, because
                // drawSortedActors draws only actors that have it.
                RpgGame.currentActor.statusFlags &= ~2;
                // Stage 1 here and stage 1 of daRenStage open together, and daRenScene stage 1
                // later moves this counter to 2.
                this.liuBeiStage = 1;
                this.daRenStage = 1;
                MainCanvas.setState(4);
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[1];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 2: {
                RpgGame.dialogText = RpgGame.dialogTexts[3];
                // No state change here, so the next call enters stage 3 and its narration in the
                // same conversation.
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 3;
                break;
            }
            case 3: {
                RpgGame.dialogText = RpgGame.dialogTexts[2];
                RpgGame.narrationActive = true;
                RpgGame.dialogLines = 3;
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 4;
                // The 100 money is given once because the stage advances in the same step.
                RpgGame.player.money += 100;
                // Shows every actor with that name by setting the flag that drawSortedActors
                // checks.
                for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                    if (!actors[idx].name.equals("\u5317\u95e8")) continue;
                    RpgGame.actors[idx].statusFlags |= 8;
                }
                MainCanvas.setState(4);
                break;
            }
            case 4: {
                RpgGame.dialogText = RpgGame.dialogTexts[4];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 5: {
                RpgGame.dialogText = RpgGame.dialogTexts[5];
                if (!RpgGame.dialogDone) break;
                this.daRenStage = 2;
                // Hides the current actor and shows the actor that dispatchScene sends to
                // shaShouScene.
                RpgGame.currentActor.statusFlags &= ~8;
                for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                    if (!actors[idx].name.equals("\u6740\u624b")) continue;
                    RpgGame.actors[idx].statusFlags |= 8;
                }
                MainCanvas.setState(4);
                break;
            }
            case 6: {
                RpgGame.dialogText = RpgGame.dialogTexts[5];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 7: {
                RpgGame.dialogText = RpgGame.dialogTexts[6];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 8: {
                RpgGame.dialogText = RpgGame.dialogTexts[7];
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 9;
                this.daRenStage = 3;
                MainCanvas.setState(4);
                break;
            }
            case 9: {
                RpgGame.dialogText = RpgGame.dialogTexts[8];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 10: {
                RpgGame.dialogText = RpgGame.dialogTexts[9];
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 11;
                // hidden is cleared before state 8, and stage 11 clears it again after its
                // narration.
                RpgGame.currentActor.hidden = false;
                MainCanvas.setState(8);
                break;
            }
            case 11: {
                RpgGame.dialogText = RpgGame.dialogTexts[14];
                RpgGame.narrationActive = true;
                RpgGame.dialogLines = 3;
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 12;
                RpgGame.currentActor.hidden = false;
                MainCanvas.setState(5);
                break;
            }
            case 12: {
                RpgGame.dialogText = RpgGame.dialogTexts[10];
                if (!RpgGame.dialogDone) break;
                this.daRenStage = 5;
                this.liuBeiStage = 13;
                MainCanvas.setState(4);
                break;
            }
            case 13: {
                RpgGame.dialogText = RpgGame.dialogTexts[11];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 14: {
                RpgGame.dialogText = RpgGame.dialogTexts[12];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 15: {
                RpgGame.dialogText = RpgGame.dialogTexts[13];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 16: {
                RpgGame.dialogText = RpgGame.dialogTexts[6];
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 17;
                // Sets ahuaStage to 2, which applyMapState reads on map 0 to show a named actor.
                this.ahuaStage = 2;
                RpgGame.currentActor.statusFlags &= ~2;
                MainCanvas.setState(4);
                break;
            }
            case 17: {
                RpgGame.dialogText = RpgGame.dialogTexts[7];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            default:
                break;
        }
    }

    final void zhangFeiScene() {
        switch (this.zhangFeiStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[2];
                if (!RpgGame.dialogDone) break;
                this.zhangFeiStage = 1;
                // Hides this actor after the first talk. applyMapState shows it again on map 6
                // while zhangFeiStage is 1.
                RpgGame.currentActor.statusFlags &= ~8;
                MainCanvas.setState(4);
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[18];
                if (!RpgGame.dialogDone) break;
                this.zhangFeiStage = 2;
                // Moves liuBeiStage to 7, so that character's next talk uses text 6.
                this.liuBeiStage = 7;
                MainCanvas.setState(4);
                break;
            }
            case 2: {
                RpgGame.dialogText = RpgGame.dialogTexts[19];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 3: {
                RpgGame.dialogText = RpgGame.dialogTexts[20];
                if (!RpgGame.dialogDone) break;
                this.zhangFeiStage = 4;
                MainCanvas.setState(4);
                break;
            }
            case 4: {
                RpgGame.dialogText = RpgGame.dialogTexts[21];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            default:
                break;
        }
    }

    final void guanYuScene() {
        switch (RpgGame.guanYuStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[0];
                if (!RpgGame.dialogDone) break;
                // No state change here, so stage 1's narration follows in the same conversation.
                RpgGame.guanYuStage = 1;
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[2];
                RpgGame.narrationActive = true;
                RpgGame.dialogLines = 3;
                if (!RpgGame.dialogDone) break;
                RpgGame.guanYuStage = 2;
                this.liuBeiStage = 5;
                MainCanvas.setState(4);
                break;
            }
            case 2: {
                RpgGame.dialogText = RpgGame.dialogTexts[1];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 3: {
                RpgGame.dialogText = RpgGame.dialogTexts[22];
                if (!RpgGame.dialogDone) break;
                // Stage 6 also makes runNarrationDialog raise its text. After state 8, stage 6's
                // narration moves the counter to 4 and goes to state 5.
                RpgGame.guanYuStage = 6;
                MainCanvas.setState(8);
                break;
            }
            case 4: {
                RpgGame.dialogText = RpgGame.dialogTexts[23];
                if (!RpgGame.dialogDone) break;
                RpgGame.guanYuStage = 5;
                // One talk advances three counters and clears flag value 2 on the current actor.
                this.daRenStage = 8;
                this.liuBeiStage = 16;
                RpgGame.currentActor.statusFlags &= ~2;
                MainCanvas.setState(4);
                break;
            }
            case 5: {
                RpgGame.dialogText = RpgGame.dialogTexts[24];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 6: {
                RpgGame.dialogText = RpgGame.dialogTexts[25];
                RpgGame.narrationActive = true;
                RpgGame.dialogLines = 5;
                if (!RpgGame.dialogDone) break;
                RpgGame.guanYuStage = 4;
                MainCanvas.setState(5);
                break;
            }
            default:
                break;
        }
    }

    final void daRenScene() {
        switch (this.daRenStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[9];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[8];
                if (!RpgGame.dialogDone) break;
                // Hands progress to liuBeiStage 2 and returns this counter to its idle text at
                // stage 0.
                this.liuBeiStage = 2;
                this.daRenStage = 0;
                MainCanvas.setState(4);
                break;
            }
            case 2: {
                RpgGame.dialogText = RpgGame.dialogTexts[10];
                if (!RpgGame.dialogDone) break;
                this.daRenStage = 0;
                for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                    // Shows every actor with that name.
                    if (!actors[idx].name.equals("\u5f20\u98de\u5bb6")) continue;
                    RpgGame.actors[idx].statusFlags |= 8;
                }
                MainCanvas.setState(4);
                break;
            }
            case 3: {
                RpgGame.dialogText = RpgGame.dialogTexts[11];
                if (!RpgGame.dialogDone) break;
                this.daRenStage = 4;
                this.liuBeiStage = 10;
                MainCanvas.setState(4);
                break;
            }
            case 4: {
                RpgGame.dialogText = RpgGame.dialogTexts[12];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 5: {
                RpgGame.dialogText = RpgGame.dialogTexts[13];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 6: {
                RpgGame.dialogText = RpgGame.dialogTexts[14];
                if (!RpgGame.dialogDone) break;
                this.daRenStage = 7;
                this.liuBeiStage = 15;
                // Also moves the static guanYuStage to 3 and shows another named actor.
                RpgGame.guanYuStage = 3;
                for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                    if (!actors[idx].name.equals("\u5b98\u5e9c")) continue;
                    RpgGame.actors[idx].statusFlags |= 8;
                }
                MainCanvas.setState(4);
                break;
            }
            case 7: {
                RpgGame.dialogText = RpgGame.dialogTexts[16];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 8: {
                RpgGame.dialogText = RpgGame.dialogTexts[15];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            default:
                break;
        }
    }

    final void wangCaiScene() {
        switch (this.wangCaiStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[16];
                if (!RpgGame.dialogDone) break;
                this.liuBeiStage = 6;
                for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                    if (!actors[idx].name.equals("\u5218\u5907")) continue;
                    // Sets flag value 1 on every actor with that name; only the low four flag bits
                    // survive persistActorState.
                    RpgGame.actors[idx].statusFlags |= 1;
                }
                this.shaShouStage = 1;
                this.wangCaiStage = 1;
                MainCanvas.setState(4);
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[17];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            default:
                break;
        }
    }

    final void ahuaScene() {
        switch (this.ahuaStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[0];
                if (!RpgGame.dialogDone) break;
                for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                    // Shows every actor with that name and starts liuBeiStage at 0.
                    if (!actors[idx].name.equals("\u56de\u57ce")) continue;
                    RpgGame.actors[idx].statusFlags |= 8;
                }
                this.liuBeiStage = 0;
                this.ahuaStage = 1;
                MainCanvas.setState(4);
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[1];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(4);
                break;
            }
            case 4: {
                RpgGame.dialogText = RpgGame.dialogTexts[3];
                if (!RpgGame.dialogDone) break;
                // Stage 4 is reached only through the win in updateBattle case 16, and it leads to
                // state 99.
                MainCanvas.setState(99);
                break;
            }
            default:
                break;
        }
    }

    final void xiaoDaoScene() {
        // The same text is shown every time, and closing it leads to state 6.
        RpgGame.dialogText = RpgGame.dialogTexts[2];
        if (RpgGame.dialogDone) {
            MainCanvas.setState(6);
        }
    }

    final void evilDragonScene() {
        RpgGame.dialogText = RpgGame.dialogTexts[0];
        RpgGame.narrationActive = true;
        RpgGame.dialogLines = 3;
        if (RpgGame.dialogDone) {
            // Moves two other counters forward after the narration.
            this.liuBeiStage = 14;
            this.daRenStage = 6;
            MainCanvas.setState(4);
        }
    }

    final void kuangSheScene() {
        RpgGame.dialogText = RpgGame.dialogTexts[3];
        RpgGame.narrationActive = true;
        RpgGame.dialogLines = 3;
        if (RpgGame.dialogDone) {
            this.liuBeiStage = 8;
            this.zhangFeiStage = 3;
            // Raises the level by 3, then sets rank to the experience needed for that level: the
            // sum of i*i + 20 for i = 1..level-1. For level 4 that is 21 + 24 + 29 = 74.
            RpgGame.player.level += 3;
            RpgGame.player.rank = 0;
            for (int idx = 1; idx < RpgGame.player.level; ++idx) {
                RpgGame.player.rank += idx * idx + 20;
            }
            // Base stats come from the same linear formulas that updateBattle's level-ups follow.
            // At level 4: agility 32, attack 110, defense 62, base HP 300 and base MP (field hp)
            // 300.
            RpgGame.player.agility = 3 * (RpgGame.player.level + 1) + 17;
            RpgGame.player.attack = 50 + (RpgGame.player.level + 1) * 12;
            RpgGame.player.defense = 8 * (RpgGame.player.level + 1) + 22;
            RpgGame.player.maxHp = 50 + 50 * (RpgGame.player.level + 1);
            // HP and MP refill to the new totals including equipment.
            RpgGame.player.currentHp = RpgGame.calcStat(0);
            RpgGame.player.hp = 50 + 50 * (RpgGame.player.level + 1);
            RpgGame.player.currentMp = RpgGame.calcStat(1);
            MainCanvas.setState(4);
        }
    }

    final void shaShouScene() {
        // Each stage closes into state 6. updateBattle case 16 advances this counter after a win
        // against this actor.
        switch (this.shaShouStage) {
            case 0: {
                RpgGame.dialogText = RpgGame.dialogTexts[17];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(6);
                break;
            }
            case 1: {
                RpgGame.dialogText = RpgGame.dialogTexts[0];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(6);
                break;
            }
            case 2: {
                RpgGame.dialogText = RpgGame.dialogTexts[15];
                if (!RpgGame.dialogDone) break;
                MainCanvas.setState(6);
                break;
            }
            default:
                break;
        }
    }

    final void louLuoScene() {
        // Fixed text; closing it leads to state 6.
        RpgGame.dialogText = RpgGame.dialogTexts[1];
        if (RpgGame.dialogDone) {
            MainCanvas.setState(6);
        }
    }

    /**
     * Battle state machine, one step per call. 0 is the intro wipe and setup, 3 the command menu,
     * 19 and 20 the skill list, 5 the item list, 6 the flee roll, 2 the hit roll, 9 the attack
     * animation, 10 the hit shake, 8 the item effect, 11 the bar animation, 12 applies changes and
     * swaps turns, 13 gives rewards, 14 handles defeat, 15 the summary, 16 the outro and 17 the
     * messages.
     */
    public final void updateBattle() {
        switch (this.battleState) {
            case 0: {
                // Frames 0 to 16 run the wipe, and a 6-call pause follows before the command menu.
                if (this.phaseFrame <= 16) {
                    if (this.phaseFrame == 0) {
                        // Cleared for the battle and restored from flagBits[3] when the battle
                        // ends in case 16 or 17.
                        RpgGame.currentActor.flagBits[0] = false;
                        // Map images go first so their memory is free before the battle sheet and
                        // back buffer are created.
                        this.releaseMapImages();
                        RpgGame.talkBubbleImage = null;
                        System.gc();
                        try {
                            if (this.battleSheet == null) {
                                this.battleSheet = RpgGame.loadImageFromPack(7);
                            }
                            if (this.backBuffer == null) {
                                this.backBuffer = Image.createImage(128, 128);
                            }
                        }
                        catch (Exception e1) {
                        }
                        // Everything static in the battle scene is painted once into backBuffer
                        // here. Later frames copy it with drawBattleBuffer and draw only the
                        // moving parts on top.
                        RpgGame.backBufferGraphics = this.backBuffer.getGraphics();
                        RpgGame.backBufferDirectGraphics = DirectUtils.getDirectGraphics(RpgGame.backBufferGraphics);
                        RpgGame.backBufferGraphics.setColor(0);
                        RpgGame.backBufferGraphics.fillRect(0, 0, 128, 128);
                        RpgGame.backBufferGraphics.setColor(215, 66, 0);
                        RpgGame.backBufferGraphics.fillRect(0, 6, 42, 25);
                        RpgGame.backBufferGraphics.fillRect(86, 6, 42, 25);
                        RpgGame.backBufferGraphics.setColor(0, 21, 30);
                        RpgGame.backBufferGraphics.fillRect(0, 0, 128, 10);
                        RpgGame.backBufferGraphics.setColor(12, 43, 5);
                        RpgGame.backBufferGraphics.fillRect(0, 10, 128, 12);
                        RpgGame.backBufferGraphics.setColor(35, 53, 55);
                        RpgGame.backBufferGraphics.fillRect(0, 22, 128, 15);
                        RpgGame.backBufferGraphics.setColor(87, 55, 5);
                        RpgGame.backBufferGraphics.fillRect(0, 37, 128, 20);
                        RpgGame.backBufferGraphics.setColor(179, 54, 2);
                        RpgGame.backBufferGraphics.fillRect(0, 55, 128, 28);
                        RpgGame.backBufferGraphics.setColor(215, 66, 0);
                        RpgGame.backBufferGraphics.fillRect(0, 83, 128, 39);
                        for (int idx = 0; idx < 8; ++idx) {
                            // Border strip from frameSetImages[0] along the top, and the same
                            // strip turned 180 degrees with a bottom anchor (36) along the bottom,
                            // in eight 16-pixel pieces.
                            RpgGame.drawSpriteToBuffer(frameSetImages[0], 0, 70, 16, 6, 0, idx * 16, 0, 20);
                            RpgGame.drawSpriteToBuffer(frameSetImages[0], 0, 70, 16, 6, 3, idx * 16, 128, 36);
                            RpgGame.drawSpriteToBuffer(this.battleSheet, 32, 48, 16, 16, 0, idx * 16, 95, 20);
                        }
                        // A full row of battle-sheet tiles at y 95, then narrower rows at 79 and
                        // 63. Their end pieces are mirrored (flip 1) on the left.
                        for (int idx = 1; idx < 7; ++idx) {
                            RpgGame.drawSpriteToBuffer(this.battleSheet, 0, 48, 16, 16, 0, idx * 16, 79, 20);
                        }
                        for (int idx = 2; idx < 6; ++idx) {
                            RpgGame.drawSpriteToBuffer(this.battleSheet, 0, 48, 16, 16, 0, idx * 16, 63, 20);
                        }
                        RpgGame.drawSpriteToBuffer(this.battleSheet, 16, 48, 16, 16, 1, 0, 79, 20);
                        RpgGame.drawSpriteToBuffer(this.battleSheet, 16, 48, 16, 16, 0, 112, 79, 20);
                        RpgGame.drawSpriteToBuffer(this.battleSheet, 16, 48, 16, 16, 1, 16, 63, 20);
                        RpgGame.drawSpriteToBuffer(this.battleSheet, 16, 48, 16, 16, 0, 96, 63, 20);
                        RpgGame.backBufferGraphics.setColor(97, 33, 2);
                        RpgGame.backBufferGraphics.fillRect(1, 7, 40, 23);
                        RpgGame.backBufferGraphics.fillRect(87, 7, 40, 23);
                        RpgGame.backBufferGraphics.setColor(255, 176, 111);
                        RpgGame.backBufferGraphics.fillRect(2, 8, 38, 21);
                        RpgGame.backBufferGraphics.fillRect(88, 8, 38, 21);
                        RpgGame.backBufferGraphics.setColor(0);
                        RpgGame.backBufferGraphics.setFont(RpgGame.uiFont);
                        // The left name is a fixed literal for the player and the right name is
                        // the enemy's. The y places the text inside the 21-pixel panel.
                        RpgGame.backBufferGraphics.drawString("\u674e\u8c6b\u6df3", 21, 6 + (12 - (RpgGame.uiFont.getHeight() >> 1)), 17);
                        RpgGame.backBufferGraphics.drawString(RpgGame.currentActor.name, 107, 6 + (12 - (RpgGame.uiFont.getHeight() >> 1)), 17);
                        // White tracks under the HP and MP bars. drawPlayerBars and drawEnemyHpBar
                        // draw the coloured parts over them at the same positions.
                        RpgGame.backBufferGraphics.setColor(0xFFFFFF);
                        RpgGame.backBufferGraphics.fillRect(10, 35, 28, 3);
                        RpgGame.backBufferGraphics.fillRect(10, 40, 33, 3);
                        RpgGame.backBufferGraphics.fillRect(80, 37, 28, 3);
                        try {
                            Thread.sleep(100L);
                        }
                        catch (Exception e1) {
                        }
                        // The copies come from calcStat so equipment bonuses apply, while current
                        // HP and MP come from the Hero.
                        this.playerMaxHp = RpgGame.calcStat(0);
                        this.playerHp = RpgGame.player.currentHp;
                        this.playerMaxMp = RpgGame.calcStat(1);
                        this.playerMp = RpgGame.player.currentMp;
                        this.playerAttack = RpgGame.calcStat(2);
                        this.playerDefense = RpgGame.calcStat(3);
                        this.playerSpeed = RpgGame.calcStat(4);
                        // Enemy numbers grow linearly with level. For level 5 they are 25
                        // experience, 250 HP, attack 110, defense 65 and agility 30.
                        this.expReward = RpgGame.currentActor.level * 2 + 15;
                        this.enemyMaxHp = RpgGame.currentActor.level * 30 + 100;
                        this.enemyHp = this.enemyMaxHp;
                        this.enemyAttack = RpgGame.currentActor.level * 12 + 50;
                        this.enemyDefense = RpgGame.currentActor.level * 7 + 30;
                        this.enemyAgility = RpgGame.currentActor.level * 3 + 15;
                    } else {
                        // From frame 9 on, the battle is drawn under the opening wipe.
                        if (this.phaseFrame >= 9) {
                            this.drawBattleBuffer();
                            this.drawPlayer();
                            this.drawEnemy();
                            this.drawPlayerBars(this.playerMaxHp, this.playerHp, this.playerMaxMp, this.playerMp);
                            this.drawEnemyHpBar(this.enemyMaxHp, this.enemyHp);
                        }
                        this.drawWipe(this.phaseFrame);
                    }
                    ++this.phaseFrame;
                    break;
                }
                if (this.phaseTick < 6) {
                    ++this.phaseTick;
                    break;
                }
                this.phaseFrame = 0;
                this.phaseTick = 0;
                this.battleState = 3;
                break;
            }
            case 2: {
                if (this.playerTurn) {
                    // Player hit chance: if both agilities are equal the chance is 85, and since a
                    // hit needs roll < chance, rolls 1 to 84 hit.
                    this.playerHitChance = this.calcPlayerHitChance(this.enemyAgility, this.playerSpeed);
                    int roll = Math.abs(random.nextInt()) % 100 + 1;
                    switch (RpgGame.battleMode) {
                        case 0: {
                            this.enemyHpChange = roll > 0 && roll < this.playerHitChance ? -this.calcPlayerDamage(this.playerAttack, this.enemyDefense) : 0;
                            this.battleState = 9;
                            break;
                        }
                        case 1: {
                            if (roll > 0 && roll < this.playerHitChance) {
                                // The skill bonus is a percent of attack. Attack 110 with a 20
                                // percent skill adds 22, so the damage roll uses 132 against the
                                // enemy defense.
                                int bonus = this.playerAttack * RpgGame.player.techniqueLevels[RpgGame.skillIndex * 6 + 2] / 100;
                                this.enemyHpChange = -this.calcPlayerDamage(this.playerAttack + bonus, this.enemyDefense);
                            } else {
                                this.enemyHpChange = 0;
                            }
                            // The skill's MP change applies whether or not the attack hits.
                            this.mpChange = RpgGame.player.techniqueLevels[RpgGame.skillIndex * 6 + 1];
                            this.battleState = 9;
                            break;
                        }
                        default:
                            break;
                    }
                } else if (this.enemyTurn) {
                    // With enemyTurn set, the enemy attacks the player. calcEnemyHitChance is the
                    // mirror table, so a faster enemy hits more often.
                    this.enemyHitChance = this.calcEnemyHitChance(this.enemyAgility, this.playerSpeed);
                    // On the enemy's turn a miss makes playerHpChange 0, which shows as the miss
                    // text.
                    int roll = Math.abs(random.nextInt()) % 100 + 1;
                    this.playerHpChange = roll > 0 && roll < this.enemyHitChance ? -this.calcEnemyDamage(this.enemyAttack, this.playerDefense) : 0;
                }
                // Both branches continue to the attack animation in state 9.
                this.battleState = 9;
                break;
            }
            case 3: {
                // A 3-call pause before the command menu appears.
                if (this.phaseTick < 3) {
                    ++this.phaseTick;
                    break;
                }
                this.drawBattleBuffer();
                this.drawPlayer();
                this.drawEnemy();
                this.drawPlayerBars(this.playerMaxHp, this.playerHp, this.playerMaxMp, this.playerMp);
                this.drawEnemyHpBar(this.enemyMaxHp, this.enemyHp);
                this.drawCommandMenu();
                // Key bit 4 attacks, 1 opens skills, 2 opens items and 8 tries to flee. phaseTick
                // is reset so the next wait starts from 0.
                if (MainCanvas.isPressed(4)) {
                    RpgGame.battleMode = 0;
                    this.phaseTick = 0;
                    this.playerTurn = true;
                    this.battleState = 2;
                    break;
                }
                if (MainCanvas.isPressed(1)) {
                    this.battleState = 19;
                    this.phaseTick = 0;
                    break;
                }
                if (MainCanvas.isPressed(2)) {
                    this.battleState = 5;
                    this.phaseTick = 0;
                    break;
                }
                if (MainCanvas.isPressed(8)) {
                    this.battleState = 6;
                    this.phaseTick = 0;
                    break;
                }
                break;
            }
            case 5: {
                // Consumable list. The cursor and scroll are clamped to count and kept within the
                // three visible rows.
                int count = RpgGame.countItems(RpgGame.player.equipmentNames);
                this.drawItemList(this.cursorIndex, RpgGame.player.equipmentNames, RpgGame.player.equipmentValues, count);
                if (count > 0) {
                    if (MainCanvas.isPressed(4)) {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                        if (this.cursorIndex < this.listScroll) {
                            --this.listScroll;
                        }
                    } else if (MainCanvas.isPressed(8)) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > count - 1) {
                            this.cursorIndex = count - 1;
                        }
                        if (this.cursorIndex > this.listScroll + 3 - 1) {
                            ++this.listScroll;
                        }
                    }
                    if (MainCanvas.isPressed(4352)) {
                        // The chosen slot is kept in chosenSlot and the list position reset before
                        // case 8 applies the item.
                        this.chosenSlot = this.cursorIndex;
                        this.cursorIndex = 0;
                        this.listScroll = 0;
                        this.battleState = 8;
                    }
                }
                // The back key (bit 8192) returns to the command menu.
                if (!MainCanvas.isPressed(8192)) break;
                this.cursorIndex = 0;
                this.listScroll = 0;
                this.battleState = 3;
                break;
            }
            case 6: {
                // Fleeing succeeds on half the rolls. battleMessageIndex 0 ends the battle; 1 hands the
                // turn to the enemy.
                this.battleMessageIndex = Math.abs(random.nextInt()) % 2 == 0 ? 0 : 1;
                // These two named enemies cannot be fled from. battleMessageIndex 4 only shows the message
                // and returns to the command state.
                if (RpgGame.currentActor.name.equals("\u5173\u7fbd") || RpgGame.currentActor.name.equals("\u5c0f\u5200")) {
                    this.battleMessageIndex = 4;
                }
                this.battleState = 17;
                break;
            }
            case 8: {
                // Restores a percent of the battle maximums, so 30 percent of 200 HP is 60. Both
                // fields can apply together.
                if (RpgGame.player.equipmentValues[this.chosenSlot * 7 + 1] != 0) {
                    this.playerHpChange = this.playerMaxHp * RpgGame.player.equipmentValues[this.chosenSlot * 7 + 1] / 100;
                }
                if (RpgGame.player.equipmentValues[this.chosenSlot * 7 + 2] != 0) {
                    this.mpChange = this.playerMaxMp * RpgGame.player.equipmentValues[this.chosenSlot * 7 + 2] / 100;
                }
                // Uses one from the stack and removes the slot when it runs out, shifting later
                // slots up.
                RpgGame.player.equipmentValues[this.chosenSlot * 7 + 6]--;
                if (RpgGame.player.equipmentValues[this.chosenSlot * 7 + 6] <= 0) {
                    RpgGame.removeConsumable(this.chosenSlot);
                }
                // Skips the attack animation and goes straight to the bar changes. The turn flags
                // are left as they were, so case 12 decides the next actor from them.
                this.battleState = 11;
                break;
            }
            case 9: {
                this.drawBattleBuffer();
                this.drawPlayerBars(this.playerMaxHp, this.playerHp, this.playerMaxMp, this.playerMp);
                this.drawEnemyHpBar(this.enemyMaxHp, this.enemyHp);
                if (this.playerTurn) {
                    this.drawEnemy();
                    this.drawPlayerAttack();
                    // Waits until the player's attack animation has finished and the effect
                    // sprite is idle or done before starting the hit effect.
                    if (RpgGame.player.animDone && (RpgGame.effectSprite.animDone || RpgGame.effectSprite.action == 0)) {
                        if (RpgGame.battleMode == 1) {
                            // The effect action depends on the skill. The first name is compared
                            // with a literal and the others with bladeSkillNames entries.
                            if (RpgGame.player.techniqueNames[RpgGame.skillIndex].equals("\u592a\u884c\u5200\u6cd5")) {
                                RpgGame.effectSprite.setAction(3, true);
                            } else if (RpgGame.player.techniqueNames[RpgGame.skillIndex].equals(bladeSkillNames[1])) {
                                RpgGame.effectSprite.setAction(4, true);
                            } else if (RpgGame.player.techniqueNames[RpgGame.skillIndex].equals(bladeSkillNames[2])) {
                                RpgGame.effectSprite.setAction(6, true);
                            } else if (RpgGame.player.techniqueNames[RpgGame.skillIndex].equals(bladeSkillNames[3])) {
                                RpgGame.effectSprite.setAction(5, true);
                            }
                        } else {
                            // A plain attack uses effect action 0.
                            RpgGame.effectSprite.setAction(0, true);
                        }
                        this.battleState = 10;
                    }
                    break;
                }
                if (this.enemyTurn) {
                    this.drawPlayer();
                    this.drawEnemyAttack();
                    // The enemy's attack waits on animDone in the same way as the player's.
                    if (RpgGame.currentActor.animDone && (RpgGame.effectSprite.animDone || RpgGame.effectSprite.action == 0)) {
                        RpgGame.effectSprite.setAction(0, true);
                        this.battleState = 10;
                    }
                }
                break;
            }
            case 10: {
                ++this.phaseFrame;
                this.drawBattleBuffer();
                if (this.playerTurn) {
                    this.drawPlayer();
                    // The target of the action shakes while the effect plays over it.
                    this.drawEnemyHit(this.phaseFrame);
                } else if (this.enemyTurn) {
                    this.drawEnemy();
                    this.drawPlayerHit(this.phaseFrame);
                }
                this.drawPlayerBars(this.playerMaxHp, this.playerHp, this.playerMaxMp, this.playerMp);
                this.drawEnemyHpBar(this.enemyMaxHp, this.enemyHp);
                // The ±2 px shake lasts at least 8 frames, and longer while the effect
                // animation still runs.
                if (this.phaseFrame < 8 || !RpgGame.effectSprite.animDone && RpgGame.effectSprite.action != 0) break;
                // Clears the effect before the bars change.
                RpgGame.effectSprite.setAction(0, true);
                this.phaseFrame = 0;
                this.battleState = 11;
                break;
            }
            case 11: {
                ++this.phaseFrame;
                // Frames 1 to 15 animate the bars and lift the floating numbers one pixel per
                // frame.
                if (this.phaseFrame < 16) {
                    this.drawBattleBuffer();
                    this.drawEnemy();
                    this.drawPlayer();
                    this.drawEnemyChangeBar(this.enemyMaxHp, this.enemyHp, this.enemyHpChange, this.phaseFrame);
                    this.drawPlayerChangeBars(this.playerMaxHp, this.playerHp, this.playerHpChange, this.playerMaxMp, this.playerMp, this.mpChange, this.phaseFrame);
                    this.drawFloatingNumbers(this.playerHpChange, this.mpChange, this.enemyHpChange, this.phaseFrame);
                    break;
                }
                this.phaseFrame = 0;
                this.battleState = 12;
                break;
            }
            case 12: {
                // Turns are swapped before the results are applied, so here enemyTurn means
                // the enemy moves next.
                if (this.playerTurn) {
                    this.playerTurn = false;
                    this.enemyTurn = true;
                } else if (this.enemyTurn) {
                    this.enemyTurn = false;
                    this.playerTurn = true;
                }
                // The 99999 sentinel is skipped. Player HP is clamped to 0..max, so a heal past
                // the maximum is cut off.
                if (this.playerHpChange != 99999) {
                    this.playerHp += this.playerHpChange;
                    if (this.playerHp <= 0) {
                        this.playerHp = 0;
                    }
                    if (this.playerHp >= this.playerMaxHp) {
                        this.playerHp = this.playerMaxHp;
                    }
                    this.playerHpChange = 99999;
                }
                // MP is clamped to 0..max the same way.
                if (this.mpChange != 0) {
                    this.playerMp += this.mpChange;
                    if (this.playerMp < 0) {
                        this.playerMp = 0;
                    }
                    if (this.playerMp > this.playerMaxMp) {
                        this.playerMp = this.playerMaxMp;
                    }
                    this.mpChange = 0;
                }
                // Enemy HP is clamped only at 0, because enemyHpChange is never positive.
                if (this.enemyHpChange != 99999) {
                    this.enemyHp += this.enemyHpChange;
                    if (this.enemyHp < 0) {
                        this.enemyHp = 0;
                    }
                    this.enemyHpChange = 99999;
                }
                // Defeat is checked before victory.
                if (this.playerHp == 0) {
                    this.battleState = 14;
                    break;
                }
                if (this.enemyHp == 0) {
                    this.battleState = 13;
                    break;
                }
                // After the swap, enemyTurn means the enemy attacks next without a menu; otherwise
                // the command menu returns.
                if (this.enemyTurn) {
                    this.battleState = 2;
                    break;
                }
                this.battleState = 3;
                break;
            }
            case 13: {
                this.lootText = "";
                // Gold is level * 20 scaled by 100 + nextInt() % 10, which lies in -9..9. For
                // level 5 that gives 100 * 91 / 100 to 100 * 109 / 100, so 91 to 109.
                this.goldReward = RpgGame.currentActor.level * 20 * (100 + random.nextInt() % 10) / 100;
                // No experience is given at level 99 or above.
                if (RpgGame.player.level < 99) {
                    RpgGame.player.rank += this.expReward;
                    int needed = 0;
                    // Experience needed for the next level is the sum of k*k + 20 for k =
                    // 1..level. At level 3 that is 21 + 24 + 29 = 74. Only one level can be gained
                    // per win.
                    for (int k = 1; k <= RpgGame.player.level; ++k) {
                        needed += k * k + 20;
                    }
                    if (RpgGame.player.rank >= needed) {
                        // Level gains match the formulas in kuangSheScene: +3 agility, +12 attack,
                        // +8 defense, and +50 each to base HP and base MP (field hp). HP and MP
                        // then refill to the new totals.
                        ++RpgGame.player.level;
                        RpgGame.player.agility += 3;
                        RpgGame.player.attack += 12;
                        RpgGame.player.defense += 8;
                        RpgGame.player.maxHp += 50;
                        RpgGame.player.currentHp = RpgGame.calcStat(0);
                        RpgGame.player.hp += 50;
                        RpgGame.player.currentMp = RpgGame.calcStat(1);
                        this.leveledUp = true;
                    } else {
                        // Without a level-up, HP carries over as it ended and MP recovers 30
                        // percent of base MP, capped at calcStat(1). A base of 200 adds 60.
                        RpgGame.player.currentHp = this.playerHp;
                        int heal = RpgGame.player.hp * 3 / 10;
                        if (this.playerMp + heal >= RpgGame.calcStat(1)) {
                            this.playerMp = RpgGame.calcStat(1);
                        } else {
                            this.playerMp += heal;
                        }
                        RpgGame.player.currentMp = this.playerMp;
                    }
                }
                RpgGame.player.money += this.goldReward;
                int roll;
                // Loot roll from 1 to 100: below 45 gives nothing, 45 to 54 a skill, 55 to 89 a
                // consumable and 90 to 100 equipment.
                if ((roll = Math.abs(random.nextInt()) % 100 + 1) >= 45) {
                    if (roll >= 45 && roll < 55) {
                        this.dropIndex = this.rollSkillTier();
                        int count = RpgGame.countItems(RpgGame.player.techniqueNames);
                        // Learns the rolled skill only if no known skill has that name, because
                        // reaching the last index without a match calls learnBladeSkill. With no
                        // skills known, the loop body does not run.
                        for (int k = 0; k < count && !bladeSkillNames[this.dropIndex].equals(RpgGame.player.techniqueNames[k]); ++k) {
                            if (k == count - 1) {
                                this.learnBladeSkill();
                                this.lootText = bladeSkillNames[this.dropIndex];
                                this.learnedSkill = true;
                            }
                        }
                    } else if (roll < 55 || roll >= 90) {
                        int k;
                        // Level bands pick the table row: levels 1 to 10 give row 0, 11 to 20 row
                        // 1, 21 to 30 row 2 and 31 to 40 row 3. Any other level leaves k at 41 and
                        // uses row 4.
                        for (k = 1; k < 41; k += 10) {
                            if (RpgGame.currentActor.level >= k && RpgGame.currentActor.level <= k + 9) {
                                this.dropIndex = RpgGame.rollEquipmentDrop(k / 10);
                                break;
                            }
                        }
                        if (k == 41) {
                            this.dropIndex = RpgGame.rollEquipmentDrop(4);
                        }
                        // rollEquipmentDrop packs the kind (0 weapon, 1 armor) into bits 8 and up and
                        // the table index into the low byte. For example, 260 unpacks to armor 4.
                        int kind = this.dropIndex >> 8;
                        int index = this.dropIndex & 0xFF;
                        // Loot text is set only when the item was added. An equipped or already
                        // owned drop, or one with no free slot, leaves it empty.
                        boolean added = this.tryAddEquipment(kind, index);
                        if (added) {
                            if (kind == 0) {
                                this.lootText = weaponNames[index];
                            } else {
                                this.lootText = armorNames[index];
                            }
                        }
                    } else {
                        // Consumable tier by enemy level: 1 to 15, 16 to 30, and 31 to 99.
                        if (RpgGame.currentActor.level >= 1 && RpgGame.currentActor.level <= 15) {
                            this.dropIndex = RpgGame.rollConsumableIndex(0);
                        } else if (RpgGame.currentActor.level >= 16 && RpgGame.currentActor.level <= 30) {
                            this.dropIndex = RpgGame.rollConsumableIndex(1);
                        } else if (RpgGame.currentActor.level >= 31 && RpgGame.currentActor.level <= 99) {
                            this.dropIndex = RpgGame.rollConsumableIndex(2);
                        }
                        // addConsumable stacks the item or fills a slot, and lootText names the
                        // item either way.
                        RpgGame.addConsumable(this.dropIndex);
                        this.lootText = shopItemNames[this.dropIndex];
                    }
                }
                this.battleState = 15;
                break;
            }
            case 14: {
                this.battleMessageIndex = 2;
                this.battleState = 17;
                break;
            }
            case 15: {
                this.drawBattleBuffer();
                this.drawPlayer();
                this.drawPlayerBars(this.playerMaxHp, this.playerHp, this.playerMaxMp, this.playerMp);
                // The victory message shows for 20 calls, then the summary pages follow. Any key
                // press, meaning pressedKey is non-zero, advances a page.
                if (this.phaseTick < 20) {
                    ++this.phaseTick;
                    this.drawBattleMessage(3);
                    break;
                }
                this.drawBattleResult();
                if (this.summaryStep < 2) {
                    if (MainCanvas.pressedKey == 0) break;
                    ++this.summaryStep;
                    break;
                }
                this.learnedSkill = false;
                this.leveledUp = false;
                this.battleState = 16;
                break;
            }
            case 16: {
                // The outro mirrors the intro wipe. Frame 0 hides and restores actors, frame 7
                // rebuilds the map through releaseBattleImages, and from frame 9 the map shows
                // under the opening wipe.
                if (this.phaseFrame <= 16) {
                    if (this.phaseFrame == 0) {
                        // A win against this named actor sets ahuaStage to 4 instead of playing a
                        // defeat action.
                        if (RpgGame.currentActor.name.equals("\u5c0f\u5200")) {
                            this.ahuaStage = 4;
                            RpgGame.currentActor.statusFlags &= ~8;
                        } else {
                            RpgGame.currentActor.statusFlags &= ~8;
                            // Types 5, 6 and 3 play action 2 when beaten.
                            if (RpgGame.currentActor.type == 5) {
                                RpgGame.currentActor.setAction(2, true);
                            } else if (RpgGame.currentActor.type == 6) {
                                RpgGame.currentActor.setAction(2, true);
                            } else if (RpgGame.currentActor.type == 3) {
                                RpgGame.currentActor.setAction(2, true);
                            }
                        }
                        RpgGame.currentActor.flagBits[0] = RpgGame.currentActor.flagBits[3];
                        // The Hero returns to action 0 + state, the action matching its direction
                        // value.
                        RpgGame.player.setAction(0 + RpgGame.player.state, true);
                    } else if (this.phaseFrame == 7) {
                        this.releaseBattleImages();
                    } else {
                        if (this.phaseFrame >= 9) {
                            RpgGame.refreshMapWindow();
                            RpgGame.drawSortedActors();
                        }
                        this.drawWipe(this.phaseFrame);
                    }
                    ++this.phaseFrame;
                    break;
                }
                if (this.phaseTick < 6) {
                    ++this.phaseTick;
                    break;
                }
                this.phaseFrame = 0;
                this.phaseTick = 0;
                // After beating this actor its stage advances. On map 6 the scene continues
                // through state 5 with another named actor as currentActor, flagged with value 1.
                if (RpgGame.currentActor.name.equals("\u6740\u624b")) {
                    ++this.shaShouStage;
                    if (RpgGame.mapId == 6) {
                        for (int idx = 0; idx < RpgGame.actors.length; ++idx) {
                            if (!actors[idx].name.equals("\u5f20\u98de")) continue;
                            RpgGame.currentActor = RpgGame.actors[idx];
                            RpgGame.currentActor.statusFlags |= 1;
                        }
                        MainCanvas.setState(5);
                    } else {
                        MainCanvas.setState(4);
                    }
                } else if (!RpgGame.currentActor.name.equals("\u72c2\u86c7") && !RpgGame.currentActor.name.equals("\u6076\u9f99") && !RpgGame.currentActor.name.equals("\u5173\u7fbd")) {
                    MainCanvas.setState(4);
                } else {
                    MainCanvas.setState(5);
                }
                // Resets the summary and the state so the next battle starts from the intro.
                this.summaryStep = 0;
                this.battleState = 0;
                break;
            }
            case 17: {
                this.drawBattleBuffer();
                this.drawEnemy();
                this.drawPlayer();
                this.drawPlayerBars(this.playerMaxHp, this.playerHp, this.playerMaxMp, this.playerMp);
                this.drawEnemyHpBar(this.enemyMaxHp, this.enemyHp);
                // After a successful flee, HP and MP are written back and the enemy is hidden.
                // Three named monster kinds also play action 2 and lose flag value 8.
                if (this.battleMessageIndex == 0) {
                    this.drawBattleMessage(this.battleMessageIndex);
                    if (MainCanvas.pressedKey == 0) break;
                    RpgGame.player.currentHp = this.playerHp;
                    RpgGame.player.currentMp = this.playerMp;
                    RpgGame.currentActor.hidden = true;
                    if (RpgGame.currentActor.name.equals("\u98df\u4eba\u82b1")) {
                        RpgGame.currentActor.setAction(2, true);
                        RpgGame.currentActor.statusFlags &= ~8;
                    } else if (RpgGame.currentActor.name.equals("\u5927\u86c7")) {
                        RpgGame.currentActor.setAction(2, true);
                        RpgGame.currentActor.statusFlags &= ~8;
                    } else if (RpgGame.currentActor.name.equals("\u5927\u9752\u866b")) {
                        RpgGame.currentActor.setAction(2, true);
                        RpgGame.currentActor.statusFlags &= ~8;
                    }
                    RpgGame.currentActor.flagBits[0] = RpgGame.currentActor.flagBits[3];
                    RpgGame.player.setAction(0 + RpgGame.player.state, true);
                    this.releaseBattleImages();
                    MainCanvas.setState(4);
                    this.battleState = 0;
                    break;
                }
                // After a failed flee, the enemy attacks at once.
                if (this.battleMessageIndex == 1) {
                    this.drawBattleMessage(this.battleMessageIndex);
                    if (MainCanvas.pressedKey == 0) break;
                    this.battleState = 2;
                    this.enemyTurn = true;
                    this.playerTurn = false;
                    break;
                }
                if (this.battleMessageIndex == 4) {
                    this.drawBattleMessage(this.battleMessageIndex);
                    if (MainCanvas.pressedKey == 0) break;
                    this.battleState = 3;
                    break;
                }
                // Defeat leaves the Hero with 1 HP, and returnToMap makes the fade in state 8 skip
                // its scene handling.
                if (this.battleMessageIndex != 2) break;
                this.drawBattleMessage(this.battleMessageIndex);
                // These values are written on every call while the message shows, before the key
                // test.
                RpgGame.player.currentHp = 1;
                RpgGame.player.currentMp = this.playerMp;
                if (MainCanvas.pressedKey == 0) break;
                RpgGame.currentActor.hidden = true;
                if (RpgGame.currentActor.name.equals("\u98df\u4eba\u82b1")) {
                    RpgGame.currentActor.setAction(2, true);
                } else if (RpgGame.currentActor.name.equals("\u5927\u86c7")) {
                    RpgGame.currentActor.setAction(2, true);
                } else if (RpgGame.currentActor.name.equals("\u5927\u9752\u866b")) {
                    RpgGame.currentActor.setAction(2, true);
                }
                RpgGame.returnToMap = true;
                RpgGame.currentActor.flagBits[0] = RpgGame.currentActor.flagBits[3];
                this.releaseBattleImages();
                MainCanvas.setState(8);
                this.battleState = 0;
                break;
            }
            case 19: {
                int count = RpgGame.countItems(RpgGame.player.techniqueNames);
                this.drawSkillList(this.cursorIndex, RpgGame.player.techniqueNames, RpgGame.player.techniqueLevels, count);
                if (count > 0) {
                    if (MainCanvas.isPressed(4)) {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                        if (this.cursorIndex < this.listScroll) {
                            --this.listScroll;
                        }
                    } else if (MainCanvas.isPressed(8)) {
                        ++this.cursorIndex;
                        if (this.cursorIndex > count - 1) {
                            this.cursorIndex = count - 1;
                        }
                        if (this.cursorIndex > this.listScroll + 3 - 1) {
                            ++this.listScroll;
                        }
                    }
                    if (MainCanvas.isPressed(4352)) {
                        RpgGame.skillIndex = this.cursorIndex;
                        // Field 1 of techniqueLevels holds a negative cost. With 250 MP a cost of
                        // -300 gives -50, so the warning in state 20 shows instead.
                        if (this.playerMp + RpgGame.player.techniqueLevels[RpgGame.skillIndex * 6 + 1] < 0) {
                            this.battleState = 20;
                            break;
                        }
                        this.cursorIndex = 0;
                        this.listScroll = 0;
                        RpgGame.battleMode = 1;
                        this.playerTurn = true;
                        this.battleState = 2;
                        break;
                    }
                    if (!MainCanvas.isPressed(8192)) break;
                    this.cursorIndex = 0;
                    this.listScroll = 0;
                    this.battleState = 3;
                    break;
                }
                break;
            }
            case 20: {
                int count = RpgGame.countItems(RpgGame.player.techniqueNames);
                this.drawSkillList(this.cursorIndex, RpgGame.player.techniqueNames, RpgGame.player.techniqueLevels, count);
                this.drawNoMpWarning();
                if (MainCanvas.pressedKey == 0) break;
                // Any key returns to the skill list.
                this.battleState = 19;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Column wipe. For frames 1 to 8, each of 22 bars spaced 8 pixels apart grows to frame pixels;
     * for frames 9 to 16, each shrinks to 8 - (frame - 8), so frame 9 gives 7 and frame 16 gives
     * 0. The 22 bars reach x 176, wider than the screen.
     */
    public final void drawWipe(int frame) {
        MainCanvas.graphics.setColor(0);
        if (frame < 9) {
            for (int idx = 0; idx < 22; ++idx) {
                MainCanvas.graphics.fillRect(idx * 8, 0, frame, 128);
            }
        } else if (frame >= 9 && frame <= 16) {
            for (int idx = 0; idx < 22; ++idx) {
                MainCanvas.graphics.fillRect(idx * 8, 0, 8 - (frame - 8), 128);
            }
        }
    }

    /**
     * Black fill, then the prepared back buffer. Everything else in a battle frame draws over
     * this.
     */
    public final void drawBattleBuffer() {
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, 128);
        MainCanvas.graphics.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * Action 8 is set without restarting (false) on every frame, and drawPlayerAttack uses 9. The
     * drawAt origin is the Hero's own pixel position minus 30 and 85, the same offsets
     * drawPlayerHit uses for effectSprite.
     */
    public final void drawPlayer() {
        RpgGame.player.setAction(8, false);
        RpgGame.player.drawAt((RpgGame.player.x >> 8) - 30, (RpgGame.player.y >> 8) - 85);
    }

    public final void drawPlayerHit(int frame) {
        RpgGame.player.setAction(8, false);
        // The offset alternates between -2 and +2 pixels with frame parity, which makes the hit
        // player shake.
        RpgGame.player.drawAt((RpgGame.player.x >> 8) - 30 + (frame % 2 == 0 ? -2 : 2), (RpgGame.player.y >> 8) - 85);
        RpgGame.effectSprite.drawAt((RpgGame.effectSprite.x >> 8) - 30, (RpgGame.effectSprite.y >> 8) - 85);
    }

    public final void drawEnemy() {
        // Idle action per enemy type is 0, except type 7, which uses 1. Enemies use offset 90
        // instead of the player's 30.
        if (RpgGame.currentActor.type == 5) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 8) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 4) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 3) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 6) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 7) {
            RpgGame.currentActor.setAction(1, false);
        }
        RpgGame.currentActor.drawAt((RpgGame.currentActor.x >> 8) - 90, (RpgGame.currentActor.y >> 8) - 85);
    }

    public final void drawEnemyHit(int frame) {
        if (RpgGame.currentActor.type == 5) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 8) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 7) {
            RpgGame.currentActor.setAction(1, false);
        } else if (RpgGame.currentActor.type == 3) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 4) {
            RpgGame.currentActor.setAction(0, false);
        } else if (RpgGame.currentActor.type == 6) {
            RpgGame.currentActor.setAction(0, false);
        }
        // Same shake as drawPlayerHit, with the effect drawn over the enemy.
        RpgGame.currentActor.drawAt((RpgGame.currentActor.x >> 8) - 90 + (frame % 2 == 0 ? -2 : 2), (RpgGame.currentActor.y >> 8) - 85);
        RpgGame.effectSprite.drawAt((RpgGame.effectSprite.x >> 8) - 90, (RpgGame.effectSprite.y >> 8) - 85);
    }

    public final void drawPlayerAttack() {
        RpgGame.player.setAction(9, false);
        RpgGame.player.drawAt((RpgGame.player.x >> 8) - 30, (RpgGame.player.y >> 8) - 85);
    }

    /**
     * Enemy attack pose: action 1, or action 2 for type 7. Types 6 and 4 also start an effectSprite
     * action. The effectSprite is drawn only until its animation finishes.
     */
    public final void drawEnemyAttack() {
        if (RpgGame.currentActor.type == 5) {
            RpgGame.currentActor.setAction(1, false);
        } else if (RpgGame.currentActor.type == 8) {
            RpgGame.currentActor.setAction(1, false);
        } else if (RpgGame.currentActor.type == 3) {
            RpgGame.currentActor.setAction(1, false);
        } else if (RpgGame.currentActor.type == 7) {
            RpgGame.currentActor.setAction(2, false);
        } else if (RpgGame.currentActor.type == 6) {
            RpgGame.currentActor.setAction(1, false);
            RpgGame.effectSprite.setAction(1, false);
        } else if (RpgGame.currentActor.type == 4) {
            RpgGame.currentActor.setAction(1, false);
            RpgGame.effectSprite.setAction(2, false);
        }
        RpgGame.currentActor.drawAt((RpgGame.currentActor.x >> 8) - 90, (RpgGame.currentActor.y >> 8) - 85);
        if (!RpgGame.effectSprite.animDone) {
            RpgGame.effectSprite.drawAt((RpgGame.effectSprite.x >> 8) - 90, (RpgGame.effectSprite.y >> 8) - 85);
        }
    }

    /**
     * Bar widths scale to 28 pixels for HP and 33 for MP, with at least 1 pixel. For example, 50
     * of 200 HP gives 28 * 50 / 200 = 7.
     */
    public final void drawPlayerBars(int hpMax, int hp, int mpMax, int mp) {
        MainCanvas.graphics.setColor(16711680);
        MainCanvas.graphics.fillRect(10, 35, 28 * hp / hpMax < 1 ? 1 : 28 * hp / hpMax, 3);
        MainCanvas.graphics.setColor(255);
        MainCanvas.graphics.fillRect(10, 40, 33 * mp / mpMax < 1 ? 1 : 33 * mp / mpMax, 3);
    }

    public final void drawEnemyHpBar(int hpMax, int hp) {
        MainCanvas.graphics.setColor(16711680);
        MainCanvas.graphics.fillRect(80, 37, 28 * hp / hpMax < 1 ? 1 : 28 * hp / hpMax, 3);
    }

    /**
     * The loss is capped at the current value and drawn as a second segment after the remaining
     * bar. Its tint goes from red toward white as tint rises by 16 per frame. Enemy HP 250 of 250
     * losing 50 draws 22 red pixels and then 5 tinted (28 * 50 / 250 = 5).
     */
    public final void drawEnemyChangeBar(int max, int value, int change, int tint) {
        if (change == 99999) {
            change = 0;
        }
        int lost = -change > value ? value : -change;
        int shown = 28 * (value - lost) / max;
        int changed = 28 * lost / max;
        // Keeps at least 1 pixel while some HP remains after the loss.
        if (shown < 1 && lost < value) {
            shown = 1;
        }
        MainCanvas.graphics.setColor(16711680);
        MainCanvas.graphics.fillRect(80, 37, shown, 3);
        MainCanvas.graphics.setColor(255, tint * 16, tint * 16);
        MainCanvas.graphics.fillRect(80 + shown, 37, changed, 3);
    }

    /**
     * Damage is drawn like drawEnemyChangeBar. A heal draws the current bar plus a segment for the
     * gain, fading from white to red. A heal past the maximum fills the bar up to 28 or 33 pixels.
     */
    public final void drawPlayerChangeBars(int hpMax, int hp, int hpChange, int mpMax, int mp, int mpChangeValue, int tint) {
        int changedMp;
        int shownMp;
        int shownHp;
        if (hpChange < 0) {
            int lost = -hpChange > hp ? hp : -hpChange;
            shownHp = 28 * (hp - lost) / hpMax;
            int changedHp = 28 * lost / hpMax;
            if (shownHp < 1 && lost < hp) {
                shownHp = 1;
            }
            MainCanvas.graphics.setColor(16711680);
            MainCanvas.graphics.fillRect(10, 35, shownHp, 3);
            MainCanvas.graphics.setColor(255, tint * 16, tint * 16);
            MainCanvas.graphics.fillRect(10 + shownHp, 35, changedHp, 3);
        } else {
            int filledHp;
            if (hpChange == 99999) {
                hpChange = 0;
            }
            // The gain segment is capped so the two segments together are 28 pixels.
            if (hpChange + hp > hpMax) {
                filledHp = 28 * hp / hpMax;
                shownHp = 28 - filledHp;
            } else {
                filledHp = 28 * hp / hpMax;
                shownHp = 28 * hpChange / hpMax;
            }
            if (filledHp < 1) {
                filledHp = 1;
            }
            MainCanvas.graphics.setColor(16711680);
            MainCanvas.graphics.fillRect(10, 35, filledHp, 3);
            MainCanvas.graphics.setColor(255, 255 - tint * 16, 255 - tint * 16);
            MainCanvas.graphics.fillRect(10 + filledHp, 35, shownHp, 3);
        }
        if (mpChangeValue < 0) {
            int lostMp = -mpChangeValue > mp ? mp : -mpChangeValue;
            shownMp = 33 * (mp - lostMp) / mpMax;
            changedMp = 33 * lostMp / mpMax;
            if (shownMp < 1 && lostMp < mp) {
                shownMp = 1;
            }
            MainCanvas.graphics.setColor(255);
            MainCanvas.graphics.fillRect(10, 40, shownMp, 3);
            MainCanvas.graphics.setColor(tint * 16, tint * 16, 255);
            MainCanvas.graphics.fillRect(10 + shownMp, 40, changedMp, 3);
        } else {
            int filledMp;
            if (mpChangeValue == 99999) {
                mpChangeValue = 0;
            }
            // Same capping for MP with a 33-pixel bar.
            if (mpChangeValue + mp > mpMax) {
                filledMp = 33 * mp / mpMax;
                shownMp = 33 - filledMp;
            } else {
                filledMp = 33 * mp / mpMax;
                shownMp = 33 * mpChangeValue / mpMax;
            }
            if (filledMp < 1) {
                filledMp = 1;
            }
            MainCanvas.graphics.setColor(255);
            MainCanvas.graphics.fillRect(10, 40, filledMp, 3);
            MainCanvas.graphics.setColor(255 - tint * 16, 255 - tint * 16, 255);
            MainCanvas.graphics.fillRect(10 + filledMp, 40, shownMp, 3);
        }
    }

    /**
     * Bands of enemy agility minus player agility: -50 or less gives 100, -49..-30 gives 95,
     * -29..-10 gives 90, -9..10 gives 85, 11..30 gives 80, 31..50 gives 75, and above 50 gives 70.
     * A player faster by 20 gets 90, which is 89 hitting rolls out of 100.
     */
    public final int calcPlayerHitChance(int enemySpeed, int playerAgility) {
        int chance = 0;
        int diff = enemySpeed - playerAgility;
        if (diff <= -50) {
            chance = 100;
        } else if (diff > -50 && diff <= -30) {
            chance = 95;
        } else if (diff > -30 && diff <= -10) {
            chance = 90;
        } else if (diff > -10 && diff <= 10) {
            chance = 85;
        } else if (diff > 10 && diff <= 30) {
            chance = 80;
        } else if (diff > 30 && diff <= 50) {
            chance = 75;
        } else if (diff > 50) {
            chance = 70;
        }
        return chance;
    }

    /**
     * Mirror of calcPlayerHitChance: 70 at -50 or less, rising by 5 per band to 100 above 50.
     */
    public final int calcEnemyHitChance(int enemySpeed, int playerAgility) {
        int chance = 0;
        int diff = enemySpeed - playerAgility;
        if (diff <= -50) {
            chance = 70;
        } else if (diff > -50 && diff <= -30) {
            chance = 75;
        } else if (diff > -30 && diff <= -10) {
            chance = 80;
        } else if (diff > -10 && diff <= 10) {
            chance = 85;
        } else if (diff > 10 && diff <= 30) {
            chance = 90;
        } else if (diff > 30 && diff <= 50) {
            chance = 95;
        } else if (diff > 50) {
            chance = 100;
        }
        return chance;
    }

    /**
     * Light fill with the border strip at top and bottom, used behind the menu, the shop and the
     * battle lists.
     */
    public static final void drawBattleBackground() {
        MainCanvas.graphics.setClip(0, 0, 128, 128);
        MainCanvas.graphics.setColor(255, 213, 148);
        MainCanvas.graphics.fillRect(0, 0, 128, 128);
        for (int idx = 0; idx < 8; ++idx) {
            RpgGame.drawSprite(frameSetImages[0], 0, 70, 16, 6, 0, idx * 16, 0, 20);
            RpgGame.drawSprite(frameSetImages[0], 0, 70, 16, 6, 3, idx * 16, 128, 36);
        }
    }

    public static final void drawTextBox(int lines) {
        // The shift applies after the subtraction. One line gives (128 - 48) / 2 = 40, so the
        // inner box starts at y 56 and is 16 pixels high; three lines give 24.
        dialogTop = 128 - 16 * (lines + 2) >> 1;
        MainCanvas.graphics.setColor(97, 33, 2);
        MainCanvas.graphics.fillRoundRect(1, dialogTop + 16 - 4, 126, 16 * lines + 8, 8, 8);
        MainCanvas.graphics.setColor(255, 176, 111);
        MainCanvas.graphics.fillRoundRect(5, dialogTop + 16, 118, 16 * lines, 8, 8);
    }

    /**
     * Light box with a one-pixel border drawn one pixel outside each side and single dots at the
     * corners, leaving the corners cut.
     */
    public static final void drawPanel(int x, int y, int w, int h) {
        MainCanvas.graphics.setColor(255, 240, 199);
        MainCanvas.graphics.fillRect(x, y, w, h);
        MainCanvas.graphics.setColor(155, 90, 36);
        MainCanvas.graphics.drawLine(x - 1, y + 1, x - 1, y + h - 1);
        MainCanvas.graphics.drawLine(x + 1, y - 1, x + w - 1, y - 1);
        MainCanvas.graphics.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
        MainCanvas.graphics.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
        MainCanvas.graphics.drawLine(x, y, x, y);
        MainCanvas.graphics.drawLine(x, y + h, x, y + h);
        MainCanvas.graphics.drawLine(x + w, y, x + w, y);
        MainCanvas.graphics.drawLine(x + w, y + h, x + w, y + h);
    }

    /**
     * The down arrow at y 74 shows when rows remain below the three visible, and the up arrow at y
     * 24 when scroll is above 0.
     */
    public static final void drawScrollArrows(int scroll, int count) {
        MainCanvas.graphics.setColor(16711680);
        if (scroll + 3 < count) {
            for (int i = 0; i < 4; ++i) {
                MainCanvas.graphics.drawLine(64 - i, 74 - i, 64 + i, 74 - i);
            }
        }
        if (scroll > 0) {
            for (int i = 0; i < 4; ++i) {
                MainCanvas.graphics.drawLine(64 - i, 24 + i, 64 + i, 24 + i);
            }
        }
    }

    /**
     * Battle consumable list in the same layout as tab 2 of runStatusMenu; values holds seven ints
     * per slot, with the count at field 6.
     */
    public final void drawItemList(int index, String[] names, int[] values, int itemCount) {
        RpgGame.drawBattleBackground();
        MainCanvas.graphics.setColor(97, 19, 2);
        MainCanvas.graphics.fillRect(36, 7, 56, 16);
        MainCanvas.graphics.setColor(155, 90, 36);
        MainCanvas.graphics.fillRect(37, 8, 54, 14);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        String title = "\u7269  \u54c1";
        int height = RpgGame.uiFont.getHeight();
        MainCanvas.graphics.drawString(title, 64, 7 + (14 - height) / 2, 17);
        if (itemCount == 0) {
            MainCanvas.graphics.drawString("(\u7a7a)", 64, 54, 17);
        } else {
            int idx;
            for (idx = this.listScroll; idx < this.listScroll + (3 < itemCount ? 3 : itemCount); ++idx) {
                if (idx == index) {
                    MainCanvas.graphics.setColor(16711680);
                }
                MainCanvas.graphics.drawString(names[idx], 14, 30 + (idx - this.listScroll) * 13, 20);
                MainCanvas.graphics.drawString(" x ", 89, 30 + (idx - this.listScroll) * 13, 20);
                MainCanvas.graphics.drawString("" + values[idx * 7 + 6], 114, 30 + (idx - this.listScroll) * 13, 24);
                if (idx != index) continue;
                MainCanvas.graphics.setColor(0);
            }
            RpgGame.drawPanel(5, 82, 116, 34);
            MainCanvas.graphics.setColor(0);
            // Shows the HP restore text, or the MP restore text when there is no HP restore.
            if (values[index * 7 + 1] != 0) {
                MainCanvas.graphics.drawString("\u751f\u547d\u503c\u6062\u590d" + values[index * 7 + 1] + "%", 64, 99 - (RpgGame.uiFont.getHeight() >> 1), 17);
            } else if (values[index * 7 + 2] != 0) {
                MainCanvas.graphics.drawString("\u5185\u529b\u503c\u6062\u590d" + values[index * 7 + 2] + "%", 64, 99 - (RpgGame.uiFont.getHeight() >> 1), 17);
            }
            RpgGame.drawScrollArrows(this.listScroll, itemCount);
        }
    }

    /**
     * Skill list. The panel shows the highlighted skill's MP change (field 1, negative for a cost)
     * and its attack bonus percent (field 2).
     */
    public final void drawSkillList(int index, String[] names, int[] values, int itemCount) {
        RpgGame.drawBattleBackground();
        MainCanvas.graphics.setColor(97, 19, 2);
        MainCanvas.graphics.fillRect(36, 7, 56, 16);
        MainCanvas.graphics.setColor(155, 90, 36);
        MainCanvas.graphics.fillRect(37, 8, 54, 14);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        MainCanvas.graphics.drawString("\u5200  \u6cd5", 64, 7 + (14 - RpgGame.uiFont.getHeight()) / 2, 17);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        for (int idx = this.listScroll; idx < this.listScroll + (3 < itemCount ? 3 : itemCount); ++idx) {
            if (idx == index) {
                MainCanvas.graphics.setColor(16711680);
            }
            MainCanvas.graphics.drawString(names[idx], 64, 30 + (idx - this.listScroll) * 13, 17);
            if (idx != index) continue;
            MainCanvas.graphics.setColor(0);
        }
        RpgGame.drawPanel(5, 82, 116, 34);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawString("\u5185" + values[index * 6 + 1], 62, 99 - (RpgGame.uiFont.getHeight() >> 1), 24);
        MainCanvas.graphics.drawString("\u653b+" + values[index * 6 + 2] + "%", 66, 99 - (RpgGame.uiFont.getHeight() >> 1), 20);
        RpgGame.drawScrollArrows(this.listScroll, itemCount);
    }

    /**
     * Numbers float up by rise pixels. An HP change of 0 prints the miss text and 99999 prints
     * nothing; MP shows only when non-zero.
     */
    public final void drawFloatingNumbers(int playerDelta, int mpDelta, int enemyDelta, int rise) {
        MainCanvas.graphics.setColor(16468078);
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        if (playerDelta != 99999) {
            if (playerDelta > 0) {
                MainCanvas.graphics.drawString("+" + playerDelta, 8, 65 - rise, 20);
            } else if (playerDelta < 0) {
                MainCanvas.graphics.drawString("" + playerDelta, 8, 65 - rise, 20);
            } else {
                MainCanvas.graphics.drawString("\u5931\u8bef", 8, 65 - rise, 20);
            }
        }
        if (enemyDelta != 99999) {
            if (enemyDelta < 0) {
                MainCanvas.graphics.drawString("" + enemyDelta, 95, 65 - rise, 20);
            } else {
                MainCanvas.graphics.drawString("\u5931\u8bef", 95, 65 - rise, 20);
            }
        }
        if (mpDelta != 0) {
            MainCanvas.graphics.setColor(255);
            if (mpDelta > 0) {
                MainCanvas.graphics.drawString("+" + mpDelta, 35, 70 - rise, 20);
            } else {
                MainCanvas.graphics.drawString("" + mpDelta, 35, 70 - rise, 20);
            }
        }
    }

    /**
     * Command panel: the 49x48 region at the top-left of the battle sheet.
     */
    public final void drawCommandMenu() {
        RpgGame.drawSprite(this.battleSheet, 0, 0, 49, 48, 0, 39, 75, 20);
    }

    /**
     * Damage is (attack - defense) scaled by 100 + r percent, with r = nextInt() % 10 + 1 in
     * -8..10. Attack 110 against defense 65 with r = 5 gives 45 * 105 / 100 = 47. A negative
     * result becomes 1, while exactly 0 stays 0 and shows as a miss.
     */
    public final int calcPlayerDamage(int attack, int defense) {
        int damage = attack - defense;
        damage = damage * (100 + (random.nextInt() % 10 + 1)) / 100;
        if (damage < 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Same formula for enemy attacks against the player's defense.
     */
    public final int calcEnemyDamage(int attack, int defense) {
        int damage = attack - defense;
        damage = damage * (100 + (random.nextInt() % 10 + 1)) / 100;
        if (damage < 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * An empty string marks a free slot. The remove methods keep lists packed, so this count is
     * also the first free index.
     */
    public static final int countItems(String[] names) {
        int count = 0;
        for (int idx = 0; idx < names.length; ++idx) {
            if (names[idx].equals("")) continue;
            ++count;
        }
        return count;
    }

    /**
     * Writes at the first free index of the packed list, sets field 0 to 0, and copies fields 1 to
     * 5 from bladeSkillData.
     */
    public final void learnBladeSkill() {
        int slot = RpgGame.countItems(RpgGame.player.techniqueNames);
        RpgGame.player.techniqueNames[slot] = bladeSkillNames[this.dropIndex];
        RpgGame.player.techniqueLevels[slot * 6] = 0;
        for (int k = 0; k < 5; ++k) {
            RpgGame.player.techniqueLevels[slot * 6 + k + 1] = bladeSkillData[this.dropIndex * 5 + k];
        }
    }

    /**
     * Enemy level picks the highest tier: 1 to 10 gives tier 0, 11 to 26 tier 1, 27 to 45 tier 2
     * and 46 to 99 tier 3. Any other level gives 0.
     */
    public final int rollSkillTier() {
        int tier = 0;
        if (RpgGame.currentActor.level >= 1 && RpgGame.currentActor.level <= 10) {
            tier = this.rollTierWithChance(0);
        } else if (RpgGame.currentActor.level >= 11 && RpgGame.currentActor.level <= 26) {
            tier = this.rollTierWithChance(1);
        } else if (RpgGame.currentActor.level >= 27 && RpgGame.currentActor.level <= 45) {
            tier = this.rollTierWithChance(2);
        } else if (RpgGame.currentActor.level >= 46 && RpgGame.currentActor.level <= 99) {
            tier = this.rollTierWithChance(3);
        }
        return tier;
    }

    /**
     * For tier 2, 55 percent of rolls stay at 2. The rest retry at tier 1 with 70 percent, and
     * anything left lands on tier 0 at 100 percent.
     */
    public final int rollTierWithChance(int tier) {
        int roll = Math.abs(random.nextInt()) % 100 + 1;
        int result = 0;
        if (roll > 0 && roll <= tierChances[tier]) {
            result = tier;
        } else {
            // a failed roll falls back to the next lower tier
            result = this.rollTierWithChance(tier - 1);
        }
        return result;
    }

    /**
     * Tier 1: rolls 1 to 30 give item 3, 31 to 60 give item 4, and 61 to 100 fall back to tier 0,
     * where 1 to 50 gives 0 and 51 to 100 gives 1. The result is tier * 3 plus 0 or 1.
     */
    public static final int rollConsumableIndex(int tier) {
        int roll = Math.abs(random.nextInt()) % 100 + 1;
        int result = 0;
        if (roll > 0 && roll <= consumableDropWeights[tier * 3 + 0]) {
            result = 0;
        } else if (roll > RpgGame.consumableDropWeights[tier * 3 + 0] && roll <= RpgGame.consumableDropWeights[tier * 3 + 1] + RpgGame.consumableDropWeights[tier * 3 + 0]) {
            result = 1;
        } else {
            // a failed roll falls back to the next lower tier
            return RpgGame.rollConsumableIndex(tier - 1);
        }
        return tier * 3 + result;
    }

    /**
     * Centres the text horizontally (anchor 17) at the vertical middle of the screen, y = (128 -
     * height) / 2.
     */
    public static final void drawCenteredText(String text) {
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        int height = RpgGame.uiFont.getHeight();
        MainCanvas.graphics.drawString(text, 64, 128 - height >> 1, 17);
    }

    public final void drawNoMpWarning() {
        RpgGame.drawTextBox(1);
        String text = "\u5185\u529b\u503c\u4e0d\u8db3";
        MainCanvas.graphics.setColor(16711680);
        RpgGame.drawCenteredText(text);
    }

    /**
     * Summary pages by summaryStep: 0 lists experience, gold and loot. 1 shows the new level, or
     * skips itself by advancing summaryStep when there was no level-up.
     */
    public final void drawBattleResult() {
        MainCanvas.graphics.setFont(RpgGame.uiFont);
        MainCanvas.graphics.setColor(0);
        switch (this.summaryStep) {
            case 0: {
                RpgGame.drawTextBox(4);
                MainCanvas.graphics.setColor(0);
                // Three text rows centred around y 64.
                int top = 64 - ((RpgGame.uiFont.getHeight() + 3) * 3 >> 1);
                MainCanvas.graphics.drawString("\u83b7 \u5f97", 13, top, 20);
                MainCanvas.graphics.drawString("\u7ecf  \u9a8c  " + this.expReward, 60, top, 20);
                MainCanvas.graphics.drawString("\u91d1  \u94b1  " + this.goldReward, 60, top + RpgGame.uiFont.getHeight() + 3, 20);
                MainCanvas.graphics.drawString(this.lootText, 60, top + (RpgGame.uiFont.getHeight() + 3) * 2, 20);
                // The extra label before the loot name appears only when a skill was learned.
                if (!this.learnedSkill) break;
                MainCanvas.graphics.drawString("\u4e60 \u5f97", 13, top + (RpgGame.uiFont.getHeight() + 3) * 2, 20);
                break;
            }
            case 1: {
                if (this.leveledUp) {
                    RpgGame.drawTextBox(1);
                    String text = "\u7b49\u7ea7\u5347\u81f3" + RpgGame.player.level;
                    MainCanvas.graphics.setColor(16711680);
                    RpgGame.drawCenteredText(text);
                    break;
                }
                ++this.summaryStep;
                break;
            }
            default:
                break;
        }
    }

    public final void drawBattleMessage(int messageIndex) {
        RpgGame.drawTextBox(1);
        MainCanvas.graphics.setColor(0);
        RpgGame.drawCenteredText(battleMessages[messageIndex]);
    }

    /**
     * Kinds 0 and 1 (base HP in maxHp, base MP in hp) add equipment values as percents; kinds 2 to
     * 4 add them as flat values. Base HP 250 with 10 percent from armour gives 250 + 0 + 25 = 275,
     * and attack 110 with a +5 weapon gives 115.
     */
    public static final int calcStat(int kind) {
        int result;
        int baseValue = 0;
        switch (kind) {
            case 0: {
                baseValue = RpgGame.player.maxHp;
                break;
            }
            case 1: {
                baseValue = RpgGame.player.hp;
                break;
            }
            case 2: {
                baseValue = RpgGame.player.attack;
                break;
            }
            case 3: {
                baseValue = RpgGame.player.defense;
                break;
            }
            case 4: {
                baseValue = RpgGame.player.agility;
                break;
            }
            default:
                break;
        }
        result = kind < 2 ? baseValue + baseValue * RpgGame.player.weaponStats[kind] / 100 + baseValue * RpgGame.player.armorStats[kind] / 100 : baseValue + RpgGame.player.weaponStats[kind] + RpgGame.player.armorStats[kind];
        return result;
    }

    /**
     * Returns -1 for an empty name, and 0 when the name is not in the table.
     */
    public final int indexOfEquipment(String name, int kind) {
        if (name.equals("")) {
            return -1;
        }
        String[] names = null;
        int found = 0;
        if (kind == 0) {
            names = weaponNames;
        } else if (kind == 1) {
            names = armorNames;
        }
        for (int k = 0; k < names.length; ++k) {
            if (!names[k].equals(name)) continue;
            found = k;
            break;
        }
        return found;
    }

    /**
     * Returns -1 when the name is absent. persistPlayerState saves that as byte -1, and loading
     * turns it back into an empty name.
     */
    public final int indexOfSkill(String name) {
        for (int idx = 0; idx < bladeSkillNames.length; ++idx) {
            if (!bladeSkillNames[idx].equals(name)) continue;
            return idx;
        }
        return -1;
    }

    public final int indexOfShopItem(String name) {
        for (int idx = 0; idx < shopItemNames.length; ++idx) {
            if (!shopItemNames[idx].equals(name)) continue;
            return idx;
        }
        return -1;
    }

    /**
     * Saves or loads the Hero as one 800-byte record, record 1 of "/x.sav", of which the fields
     * below use 294 bytes. Save and load must walk the fields in the same order and with the same
     * widths.
     */
    public final void persistPlayerState(boolean save) {
        RecordStore store = null;
        byte[] data = new byte[800];
        try {
            store = RecordStore.openRecordStore("/x.sav", true);
            if (save) {
                // level is stored without a cast, so it is a byte field. rank and money take four
                // bytes each; HP, MP and base stats take two.
                data[0] = RpgGame.player.level;
                data[1] = (byte)(RpgGame.player.rank >> 24);
                data[2] = (byte)(RpgGame.player.rank >> 16 & 0xFF);
                data[3] = (byte)(RpgGame.player.rank >> 8 & 0xFF);
                data[4] = (byte)(RpgGame.player.rank & 0xFF);
                data[5] = (byte)(RpgGame.player.currentHp >> 8);
                data[6] = (byte)(RpgGame.player.currentHp & 0xFF);
                data[7] = (byte)(RpgGame.player.currentMp >> 8);
                data[8] = (byte)(RpgGame.player.currentMp & 0xFF);
                data[9] = (byte)(RpgGame.player.maxHp >> 8);
                data[10] = (byte)(RpgGame.player.maxHp & 0xFF);
                data[11] = (byte)(RpgGame.player.hp >> 8);
                data[12] = (byte)(RpgGame.player.hp & 0xFF);
                data[13] = (byte)(RpgGame.player.money >> 24);
                data[14] = (byte)(RpgGame.player.money >> 16 & 0xFF);
                data[15] = (byte)(RpgGame.player.money >> 8 & 0xFF);
                data[16] = (byte)(RpgGame.player.money & 0xFF);
                // Positions are stored as whole pixels in 16 bits, taken from bits 8 to 23 of the
                // 8.8 fixed-point value. The fraction is lost, and loading shifts back by 8. x =
                // 18176 (pixel 71) saves as bytes 0 and 71.
                data[17] = (byte)(RpgGame.player.x >> 16);
                data[18] = (byte)(RpgGame.player.x >> 8 & 0xFF);
                data[19] = (byte)(RpgGame.player.y >> 16);
                data[20] = (byte)(RpgGame.player.y >> 8 & 0xFF);
                data[21] = (byte)(RpgGame.player.attack >> 8);
                data[22] = (byte)(RpgGame.player.attack & 0xFF);
                data[23] = (byte)(RpgGame.player.defense >> 8);
                data[24] = (byte)(RpgGame.player.defense & 0xFF);
                data[25] = (byte)(RpgGame.player.agility >> 8);
                data[26] = (byte)(RpgGame.player.agility & 0xFF);
                data[27] = (byte)RpgGame.player.state;
                int pos = 28;
                byte nameIndex = 0;
                int[] stats = null;
                for (int i = 0; i < 2; ++i) {
                    if (i == 0) {
                        // Names are saved as one-byte table indexes. indexOfEquipment gives -1 for an
                        // empty name, and the load side turns -1 back into "". A non-empty name
                        // missing from the table is saved as 0.
                        nameIndex = (byte)this.indexOfEquipment(RpgGame.player.weaponName, 0);
                        stats = RpgGame.player.weaponStats;
                    } else if (i == 1) {
                        nameIndex = (byte)this.indexOfEquipment(RpgGame.player.armorName, 1);
                        stats = RpgGame.player.armorStats;
                    }
                    data[pos++] = nameIndex;
                    for (int j = 0; j < 5; ++j) {
                        data[pos++] = (byte)stats[j];
                    }
                    // Stat field 5 is stored in two bytes; fields 0 to 4 are cast to one signed
                    // byte each.
                    data[pos++] = (byte)(stats[5] >> 8);
                    data[pos++] = (byte)(stats[5] & 0xFF);
                }
                for (int i = 0; i < 10; ++i) {
                    data[pos++] = (byte)this.indexOfEquipment(RpgGame.player.itemNames[i], 0);
                }
                for (int i = 0; i < 60; ++i) {
                    // (i + 1) % 6 == 0 picks field 5 of each six-int slot, which is stored in two
                    // bytes.
                    if ((i + 1) % 6 != 0) {
                        data[pos++] = (byte)RpgGame.player.itemCounts[i];
                        continue;
                    }
                    data[pos++] = (byte)(RpgGame.player.itemCounts[i] >> 8);
                    data[pos++] = (byte)(RpgGame.player.itemCounts[i] & 0xFF);
                }
                for (int i = 0; i < 5; ++i) {
                    data[pos++] = (byte)this.indexOfEquipment(RpgGame.player.skillNames[i], 1);
                }
                for (int i = 0; i < 30; ++i) {
                    if ((i + 1) % 6 != 0) {
                        data[pos++] = (byte)RpgGame.player.skillLevels[i];
                        continue;
                    }
                    data[pos++] = (byte)(RpgGame.player.skillLevels[i] >> 8);
                    data[pos++] = (byte)(RpgGame.player.skillLevels[i] & 0xFF);
                }
                for (int i = 0; i < 10; ++i) {
                    data[pos++] = (byte)this.indexOfShopItem(RpgGame.player.equipmentNames[i]);
                }
                for (int i = 0; i < 70; ++i) {
                    // Field 5 of each seven-int consumable slot, the price copied from
                    // shopItemData, takes two bytes; the count at field 6 takes one.
                    if (i % 7 != 5) {
                        data[pos++] = (byte)RpgGame.player.equipmentValues[i];
                        continue;
                    }
                    data[pos++] = (byte)(RpgGame.player.equipmentValues[i] >> 8);
                    data[pos++] = (byte)(RpgGame.player.equipmentValues[i] & 0xFF);
                }
                for (int i = 0; i < 5; ++i) {
                    data[pos++] = (byte)this.indexOfSkill(RpgGame.player.techniqueNames[i]);
                }
                for (int i = 0; i < 30; ++i) {
                    // Field 1 of each technique slot is the MP change, which can be -700, so it
                    // takes two bytes. On load a short cast restores the sign.
                    if (i % 6 != 1) {
                        data[pos++] = (byte)RpgGame.player.techniqueLevels[i];
                        continue;
                    }
                    data[pos++] = (byte)(RpgGame.player.techniqueLevels[i] >> 8);
                    data[pos++] = (byte)(RpgGame.player.techniqueLevels[i] & 0xFF);
                }
                // Record 1 is created on the first save and overwritten afterwards.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                RpgGame.player.level = data[0];
                // The & 0xFF masks rebuild the big-endian values without sign extension from the
                // byte parts.
                RpgGame.player.rank = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                RpgGame.player.currentHp = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
                RpgGame.player.currentMp = ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);
                RpgGame.player.maxHp = ((data[9] & 0xFF) << 8) + (data[10] & 0xFF);
                RpgGame.player.hp = ((data[11] & 0xFF) << 8) + (data[12] & 0xFF);
                RpgGame.player.money = ((data[13] & 0xFF) << 24) + ((data[14] & 0xFF) << 16) + ((data[15] & 0xFF) << 8) + (data[16] & 0xFF);
                // Restores 8.8 fixed point: pixel 71 becomes 18176.
                RpgGame.player.x = ((data[17] & 0xFF) << 8) + (data[18] & 0xFF) << 8;
                RpgGame.player.y = ((data[19] & 0xFF) << 8) + (data[20] & 0xFF) << 8;
                RpgGame.player.attack = ((data[21] & 0xFF) << 8) + (data[22] & 0xFF);
                RpgGame.player.defense = ((data[23] & 0xFF) << 8) + (data[24] & 0xFF);
                RpgGame.player.agility = ((data[25] & 0xFF) << 8) + (data[26] & 0xFF);
                RpgGame.player.state = data[27];
                int pos = 28;
                // Reads data[28] directly, matching pos 28. A saved -1 becomes an empty name.
                RpgGame.player.weaponName = data[28] == -1 ? "" : weaponNames[data[28]];
                ++pos;
                for (int i = 0; i < 5; ++i) {
                    // Fields 0 to 4 load as signed bytes, so negative bonuses such as -5 survive.
                    RpgGame.player.weaponStats[i] = data[pos++];
                }
                RpgGame.player.weaponStats[5] = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
                pos += 2;
                RpgGame.player.armorName = data[pos] == -1 ? "" : armorNames[data[pos]];
                ++pos;
                for (int i = 0; i < 5; ++i) {
                    RpgGame.player.armorStats[i] = data[pos++];
                }
                RpgGame.player.armorStats[5] = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
                pos += 2;
                for (int i = 0; i < 10; ++i) {
                    RpgGame.player.itemNames[i] = data[pos] == -1 ? "" : weaponNames[data[pos]];
                    ++pos;
                }
                for (int i = 0; i < 60; ++i) {
                    if ((i + 1) % 6 != 0) {
                        RpgGame.player.itemCounts[i] = data[pos++];
                        continue;
                    }
                    RpgGame.player.itemCounts[i] = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
                    pos += 2;
                }
                for (int i = 0; i < 5; ++i) {
                    RpgGame.player.skillNames[i] = data[pos] == -1 ? "" : armorNames[data[pos]];
                    ++pos;
                }
                for (int i = 0; i < 30; ++i) {
                    if ((i + 1) % 6 != 0) {
                        RpgGame.player.skillLevels[i] = data[pos++];
                        continue;
                    }
                    RpgGame.player.skillLevels[i] = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
                    pos += 2;
                }
                for (int i = 0; i < 10; ++i) {
                    RpgGame.player.equipmentNames[i] = data[pos] == -1 ? "" : shopItemNames[data[pos]];
                    ++pos;
                }
                for (int i = 0; i < 70; ++i) {
                    if (i % 7 != 5) {
                        RpgGame.player.equipmentValues[i] = data[pos++];
                        continue;
                    }
                    RpgGame.player.equipmentValues[i] = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
                    pos += 2;
                }
                for (int i = 0; i < 5; ++i) {
                    RpgGame.player.techniqueNames[i] = data[pos] == -1 ? "" : bladeSkillNames[data[pos]];
                    ++pos;
                }
                for (int i = 0; i < 30; ++i) {
                    if (i % 6 != 1) {
                        RpgGame.player.techniqueLevels[i] = data[pos++];
                        continue;
                    }
                    RpgGame.player.techniqueLevels[i] = (short)(((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF));
                    pos += 2;
                }
            }
            System.gc();
        }
        catch (Exception e1) {
        }
        RpgGame.closeStore(store);
    }

    /**
     * One record per map (stage), named "/" + stage + ".sav", with one byte per actor: statusFlags in
     * the low 4 bits and hidden as value 16. Stage 1 also stores the 16-bit pixel position of the
     * actor named here. Only the low 4 bits of statusFlags survive a reload. The 80-byte buffer
     * limits a map to 80 actors, fewer on stage 1. Stages outside 0..7 read and write nothing.
     */
    public final void persistActorState(int stage, boolean save) {
        RecordStore store = null;
        byte[] data = new byte[80];
        int pos = 0;
        try {
            store = RecordStore.openRecordStore("/".concat(String.valueOf(stage).concat(".sav")), true);
            switch (stage) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    if (save) {
                        for (int i = 0; i < RpgGame.actors.length; ++i) {
                            // Each actor's flags and its hidden value 16 are packed into one byte
                            // in index order, and the rest of the 80 bytes stay 0.
                            data[pos++] = (byte)(RpgGame.actors[i].statusFlags | (RpgGame.actors[i].hidden ? 16 : 0));
                        }
                        if (store.getNumRecords() == 0) {
                            store.addRecord(data, 0, data.length);
                            break;
                        }
                        store.setRecord(1, data, 0, data.length);
                        break;
                    }
                    if (store.getNumRecords() > 0) {
                        store.getRecord(1, data, 0);
                        for (int i = 0; i < RpgGame.actors.length; ++i) {
                            // On load, the flags come back from the low four bits and hidden from
                            // value 16.
                            RpgGame.actors[i].statusFlags = (byte)(data[pos] & 0xF);
                            RpgGame.actors[i].hidden = (data[pos] & 0x10) != 0;
                            ++pos;
                        }
                    }
                    break;
                }
                case 1: {
                    if (save) {
                        for (int i = 0; i < RpgGame.actors.length; ++i) {
                            data[pos++] = (byte)(RpgGame.actors[i].statusFlags | (RpgGame.actors[i].hidden ? 16 : 0));
                            // After the flag byte of the named actor, four position bytes follow.
                            // Loading must meet the same name at the same index to stay aligned.
                            if (!RpgGame.actors[i].name.equals("\u5218\u5907")) continue;
                            data[pos++] = (byte)(RpgGame.actors[i].x >> 16);
                            data[pos++] = (byte)(RpgGame.actors[i].x >> 8 & 0xFF);
                            data[pos++] = (byte)(RpgGame.actors[i].y >> 16);
                            data[pos++] = (byte)(RpgGame.actors[i].y >> 8 & 0xFF);
                        }
                        if (store.getNumRecords() == 0) {
                            store.addRecord(data, 0, data.length);
                            break;
                        }
                        store.setRecord(1, data, 0, data.length);
                        break;
                    }
                    if (store.getNumRecords() > 0) {
                        store.getRecord(1, data, 0);
                        for (int i = 0; i < RpgGame.actors.length; ++i) {
                            RpgGame.actors[i].statusFlags = (byte)(data[pos] & 0xF);
                            RpgGame.actors[i].hidden = (data[pos] & 0x10) != 0;
                            ++pos;
                            if (!RpgGame.actors[i].name.equals("\u5218\u5907")) continue;
                            // The position is restored to 8.8 fixed point, as in
                            // persistPlayerState.
                            RpgGame.actors[i].x = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) << 8;
                            RpgGame.actors[i].y = ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF) << 8;
                            pos += 4;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            System.gc();
        }
        catch (Exception e1) {
        }
        RpgGame.closeStore(store);
    }

    /**
     * Eight story values in "/s.sav", each stored as one signed byte, so every stage must stay
     * within -128..127. A new stage field needs a byte here and in the load branch.
     */
    public final void persistStoryState(boolean save) {
        RecordStore store = null;
        byte[] data = new byte[80];
        try {
            store = RecordStore.openRecordStore("/s.sav", true);
            if (save) {
                // Byte 0 stores mapId, and loading writes it back to RpgGame.mapId.
                data[0] = (byte)RpgGame.mapId;
                data[1] = (byte)this.liuBeiStage;
                data[2] = (byte)this.ahuaStage;
                data[3] = (byte)this.zhangFeiStage;
                data[4] = (byte)RpgGame.guanYuStage;
                data[5] = (byte)this.daRenStage;
                data[6] = (byte)this.shaShouStage;
                data[7] = (byte)this.wangCaiStage;
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                RpgGame.mapId = data[0];
                this.liuBeiStage = data[1];
                this.ahuaStage = data[2];
                this.zhangFeiStage = data[3];
                RpgGame.guanYuStage = data[4];
                this.daRenStage = data[5];
                this.shaShouStage = data[6];
                this.wangCaiStage = data[7];
            }
        }
        catch (Exception e1) {
        }
        RpgGame.closeStore(store);
    }

    /** Closes a store that was opened; a failure to close is ignored. */
    static final void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e1) {
        }
    }

    /**
     * Map change spread over calls. Only odd frames 1 to 23 do work, one step each, and any other
     * frame sleeps 50 ms. The steps save the old map, unload everything, then load frame sets,
     * actors, the Hero's saved state, actor flags, map, texts, entry position and camera, and
     * finally save the new map.
     */
    public final void runMapChangeStep() {
        try {
            switch (MainCanvas.frame) {
                case 1: {
                    // Story and Hero state are saved before anything is unloaded.
                    this.persistStoryState(true);
                    this.persistPlayerState(true);
                    break;
                }
                case 3: {
                    // Saves the flags of the map being left under its own id, then marks a
                    // continue as available through MainCanvas.saveSettings.
                    this.persistActorState(RpgGame.mapId, true);
                    MainCanvas.continueEnabled = true;
                    MainCanvas.saveSettings(true);
                    break;
                }
                case 5: {
                    this.unloadAllResources();
                    break;
                }
                case 7: {
                    // Frame sets must load before actors, because loadFrameSets sizes
                    // frameSetImages and Sprite.sprites, which loadActors fills and reads.
                    this.loadFrameSets();
                    break;
                }
                case 9: {
                    // loadActors creates a new Hero, so the saved state is loaded onto it in the
                    // next step.
                    this.loadActors(RpgGame.targetMapId);
                    break;
                }
                case 11: {
                    // Restores the Hero's stats and inventory onto the new Hero, including the
                    // saved position, which applyMapState may then replace.
                    this.persistPlayerState(false);
                    break;
                }
                case 13: {
                    // Restores flags of the target map's actors. applyMapState runs later, so its
                    // story-based changes win.
                    this.persistActorState(RpgGame.targetMapId, false);
                    break;
                }
                case 15: {
                    this.loadMapData(RpgGame.targetMapId);
                    break;
                }
                case 17: {
                    this.loadDialogTexts(RpgGame.targetMapId);
                    break;
                }
                case 19: {
                    // The entry position may depend on both maps, because mapId still names the
                    // map being left at this step.
                    this.applyMapState();
                    break;
                }
                case 21: {
                    RpgGame.updateCamera(true);
                    break;
                }
                case 23: {
                    // Only now does mapId change, and the new map's state is saved straight away.
                    RpgGame.mapId = RpgGame.targetMapId;
                    this.persistStoryState(true);
                    this.persistActorState(RpgGame.mapId, true);
                    this.persistPlayerState(true);
                    MainCanvas.setState(4);
                    break;
                }
                default: {
                    Thread.sleep(50L);
                }
            }
        }
        catch (Exception e1) {
        }
    }

    /**
     * Nulls every reference so the garbage collector can free frame sets, frameSetImages, actors, map
     * and texts before the next scene loads.
     */
    public final void unloadAllResources() {
        for (int i = 0; i < RpgGame.frameSets.length; ++i) {
            RpgGame.frameSets[i] = null;
        }
        RpgGame.frameSets = null;
        System.gc();
        for (int i = 0; i < RpgGame.frameSetImages.length; ++i) {
            RpgGame.frameSetImages[i] = null;
        }
        RpgGame.frameSetImages = null;
        System.gc();
        for (int i = 0; i < RpgGame.actors.length; ++i) {
            RpgGame.actors[i] = null;
            RpgGame.sortedActors[i] = null;
        }
        System.gc();
        RpgGame.actors = null;
        RpgGame.sortedActors = null;
        System.gc();
        // Also drops the map tiles, tile sheet, ring buffer and dialog texts.
        this.releaseMapImages();
        this.releaseDialogTexts();
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (Exception e1) {
        }
    }

    /**
     * Drops map tiles, tile sheet and ring buffer. loadMapData must run again before
     * refreshMapWindow or drawMapTiles are used.
     */
    public final void releaseMapImages() {
        RpgGame.mapTiles = null;
        RpgGame.tileSheet = null;
        RpgGame.mapBuffer = null;
        RpgGame.mapGraphics = null;
        RpgGame.mapDirectGraphics = null;
        System.gc();
    }

    /**
     * Releases the battle images, then reloads the current map and snaps the camera, so the outro
     * can draw the map from frame 9.
     */
    public final void releaseBattleImages() {
        this.battleSheet = null;
        RpgGame.backBufferGraphics = null;
        RpgGame.backBufferDirectGraphics = null;
        this.backBuffer = null;
        System.gc();
        this.loadMapData(RpgGame.mapId);
        RpgGame.updateCamera(true);
    }

    /**
     * Places the Hero at the entry point of targetMapId and applies visibility changes that depend
     * on story counters. Positions are 8.8 fixed point, so 17920 is pixel 70. For map 1 the entry
     * depends on the map being left (mapId), and some entries also set the direction state.
     */
    public final void applyMapState() {
        switch (RpgGame.targetMapId) {
            case 0: {
                RpgGame.player.x = 17920;
                RpgGame.player.y = 29696;
                if (this.ahuaStage != 2) break;
                for (int i = 0; i < RpgGame.actors.length; ++i) {
                    if (!RpgGame.actors[i].name.equals("\u5c0f\u5200")) continue;
                    RpgGame.actors[i].statusFlags |= 8;
                }
                break;
            }
            case 1: {
                if (RpgGame.mapId == 2) {
                    RpgGame.player.x = 52480;
                    RpgGame.player.y = 7680;
                    RpgGame.player.state = 0;
                    break;
                }
                if (RpgGame.mapId == 0) {
                    RpgGame.player.x = 14592;
                    RpgGame.player.y = 34560;
                    RpgGame.player.state = 0;
                    break;
                }
                if (RpgGame.mapId == 6) {
                    RpgGame.player.x = 69120;
                    RpgGame.player.y = 76800;
                    RpgGame.player.state = 0;
                    if (this.liuBeiStage != 6) break;
                    for (int i = 0; i < RpgGame.actors.length; ++i) {
                        if (!RpgGame.actors[i].name.equals("\u897f\u95e8")) continue;
                        RpgGame.actors[i].statusFlags |= 8;
                    }
                    break;
                }
                if (RpgGame.mapId == 3) {
                    RpgGame.player.x = 6912;
                    RpgGame.player.y = 34816;
                    RpgGame.player.state = 3;
                    if (this.liuBeiStage != 8) break;
                    for (int i = 0; i < RpgGame.actors.length; ++i) {
                        if (!RpgGame.actors[i].name.equals("\u5ba2\u6808")) continue;
                        RpgGame.actors[i].statusFlags |= 8;
                    }
                    break;
                }
                if (RpgGame.mapId == 4) {
                    RpgGame.player.x = 82688;
                    RpgGame.player.y = 50944;
                    RpgGame.player.state = 2;
                    break;
                }
                if (RpgGame.mapId == 5) {
                    RpgGame.player.x = 71424;
                    RpgGame.player.y = 50944;
                    if (this.liuBeiStage == 13) {
                        for (int i = 0; i < RpgGame.actors.length; ++i) {
                            if (!RpgGame.actors[i].name.equals("\u4e1c\u95e8")) continue;
                            RpgGame.actors[i].statusFlags |= 8;
                        }
                    }
                    RpgGame.player.state = 0;
                    break;
                }
                if (RpgGame.mapId != 7) break;
                RpgGame.player.x = 23040;
                RpgGame.player.y = 75776;
                RpgGame.player.state = 0;
                if (this.liuBeiStage != 16) break;
                for (int i = 0; i < RpgGame.actors.length; ++i) {
                    // On map 1 when arriving from map 7 at liuBeiStage 16, the named actor is
                    // shown, given flag value 2 and moved to pixel (146, 286), and another named
                    // actor is hidden.
                    if (RpgGame.actors[i].name.equals("\u5218\u5907")) {
                        RpgGame.actors[i].statusFlags |= 8;
                        RpgGame.actors[i].statusFlags |= 2;
                        RpgGame.actors[i].x = 37376;
                        RpgGame.actors[i].y = 73216;
                    }
                    if (!RpgGame.actors[i].name.equals("\u5ba2\u6808")) continue;
                    RpgGame.actors[i].statusFlags &= ~8;
                }
                break;
            }
            case 2: {
                RpgGame.player.x = 44288;
                RpgGame.player.y = 88576;
                // Past daRenStage 3, two named actors are hidden on map 2.
                if (this.daRenStage <= 3) break;
                for (int i = 0; i < RpgGame.actors.length; ++i) {
                    if (RpgGame.actors[i].name.equals("\u5c0f\u5200")) {
                        RpgGame.actors[i].statusFlags &= ~8;
                    }
                    if (!RpgGame.actors[i].name.equals("\u5173\u7fbd")) continue;
                    RpgGame.actors[i].statusFlags &= ~8;
                }
                break;
            }
            case 3: {
                RpgGame.player.x = 53760;
                RpgGame.player.y = 17920;
                RpgGame.player.state = 2;
                // At zhangFeiStage 2, two named actors are shown on map 3.
                if (this.zhangFeiStage != 2) break;
                for (int i = 0; i < RpgGame.actors.length; ++i) {
                    if (RpgGame.actors[i].name.equals("\u72c2\u86c7")) {
                        RpgGame.actors[i].statusFlags |= 8;
                        continue;
                    }
                    if (!RpgGame.actors[i].name.equals("\u55bd\u7f57")) continue;
                    RpgGame.actors[i].statusFlags |= 8;
                }
                break;
            }
            case 4: {
                RpgGame.player.x = 5120;
                RpgGame.player.y = 10752;
                RpgGame.player.state = 3;
                break;
            }
            case 5: {
                RpgGame.player.x = 17408;
                RpgGame.player.y = 29952;
                break;
            }
            case 6: {
                RpgGame.player.x = 17408;
                RpgGame.player.y = 29184;
                // zhangFeiStage 1 hides one named actor and shows two others. From stage 3 another
                // named actor is hidden.
                if (this.zhangFeiStage == 1) {
                    for (int i = 0; i < RpgGame.actors.length; ++i) {
                        if (RpgGame.actors[i].name.equals("\u65fa\u8d22")) {
                            RpgGame.actors[i].statusFlags &= ~8;
                        } else if (RpgGame.actors[i].name.equals("\u6740\u624b")) {
                            RpgGame.actors[i].statusFlags |= 8;
                        } else if (RpgGame.actors[i].name.equals("\u5f20\u98de")) {
                            RpgGame.actors[i].statusFlags |= 8;
                        }
                    }
                }
                if (this.zhangFeiStage < 3) break;
                for (int i = 0; i < RpgGame.actors.length; ++i) {
                    if (!RpgGame.actors[i].name.equals("\u5218\u5907")) continue;
                    RpgGame.actors[i].statusFlags &= ~8;
                }
                break;
            }
            case 7: {
                RpgGame.player.x = 18944;
                RpgGame.player.y = 29696;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Puts the Hero at a fixed spot on the current map while runFadeTransition's screen is fully
     * black, and sets its action to match its state. Map 1 moves the Hero only at liuBeiStage 5,
     * and maps 0 and 5 leave the position unchanged.
     */
    public final void applyFadePosition() {
        switch (RpgGame.mapId) {
            case 1: {
                if (this.liuBeiStage != 5) break;
                RpgGame.player.x = 52480;
                RpgGame.player.y = 7680;
                RpgGame.player.state = 0;
                break;
            }
            case 2: {
                RpgGame.player.x = 44032;
                RpgGame.player.y = 88064;
                RpgGame.player.state = 1;
                break;
            }
            case 3: {
                RpgGame.player.x = 56064;
                RpgGame.player.y = 17152;
                RpgGame.player.state = 2;
                break;
            }
            case 4: {
                RpgGame.player.x = 3584;
                RpgGame.player.y = 11008;
                RpgGame.player.state = 3;
                break;
            }
            case 6: {
                RpgGame.player.x = 17920;
                RpgGame.player.y = 30208;
                RpgGame.player.state = 0;
                break;
            }
            case 7: {
                RpgGame.player.x = 18432;
                RpgGame.player.y = 29184;
                break;
            }
            default:
                break;
        }
        RpgGame.player.setAction(0 + RpgGame.player.state, true);
    }

    /**
     * "/a.b" holds 8 header bytes, an unsigned 16-bit count, then for each frame set 2 skipped
     * bytes and its data. Sprite.sprites and frameSetImages are sized to the same count, one entry per
     * frame set.
     */
    public final void loadFrameSets() {
        System.gc();
        try {
            int count;
            // getClass on a String literal returns java.lang.String's class, whose
            // getResourceAsStream with an absolute path reads a resource packaged with the
            // application.
            DataInputStream stream = new DataInputStream("/a.b".getClass().getResourceAsStream("/a.b"));
            stream.skipBytes(8);
            Sprite.sprites = new byte[count = stream.readUnsignedShort()];
            RpgGame.frameSets = new FrameSet[count];
            for (int i = 0; i < count; ++i) {
                stream.skipBytes(2);
                RpgGame.frameSets[i] = new FrameSet();
                RpgGame.frameSets[i].load(stream);
            }
            RpgGame.frameSetImages = new Image[count];
            stream.close();
        }
        catch (Exception e1) {
        }
    }

    /**
     * Chooses the tile sheet by stage: stage 1 uses pack image 2, stages 2 to 4 image 1, and
     * stages 0, 5, 6 and 7 image 3. It then reads the stage's block of "/m.b": one skipped byte, a
     * skipped short, columns, rows, four skipped bytes, and columns * rows tile bytes.
     */
    public final void loadMapData(int stage) {
        try {
            if (stage == 1) {
                RpgGame.tileSheet = RpgGame.loadImageFromPack(2);
            } else if (stage != 2 && stage != 3 && stage != 4) {
                if (stage == 5 || stage == 0 || stage == 6 || stage == 7) {
                    RpgGame.tileSheet = RpgGame.loadImageFromPack(3);
                }
            } else {
                RpgGame.tileSheet = RpgGame.loadImageFromPack(1);
            }
            System.gc();
            DataInputStream stream = RpgGame.openResourceStream("/m.b", stage);
            stream.skipBytes(1);
            stream.readUnsignedShort();
            RpgGame.mapCols = stream.readUnsignedShort();
            RpgGame.mapRows = stream.readUnsignedShort();
            stream.skipBytes(4);
            int size;
            RpgGame.mapTiles = new byte[size = RpgGame.mapCols * RpgGame.mapRows];
            for (int i = 0; i < size; ++i) {
                RpgGame.mapTiles[i] = stream.readByte();
            }
            stream.close();
            System.gc();
            // A 128-pixel-wide sheet gives 16 tiles per row.
            tilesPerRow = tileSheet.getWidth() / 8;
            // A 40-column map is 320 pixels wide, so the camera may go up to 192.
            RpgGame.mapMaxX = RpgGame.mapCols * 8 - 128;
            RpgGame.mapMaxY = RpgGame.mapRows * 8 - 128;
            RpgGame.cameraX = 0;
            RpgGame.cameraY = 0;
            // Camera goes to 0,0 and the whole window is marked for redraw; callers then place the
            // camera with updateCamera(true).
            RpgGame.mapDirty = true;
            // A new buffer is created on every load.
            RpgGame.mapBuffer = Image.createImage(136, 136);
            RpgGame.mapGraphics = RpgGame.mapBuffer.getGraphics();
            RpgGame.mapDirectGraphics = DirectUtils.getDirectGraphics(RpgGame.mapGraphics);
        }
        catch (Exception e1) {
        }
    }

    /**
     * Pack "/d.b" holds a 4-byte count, count 4-byte offsets, then image data. Image i runs from
     * offset i (0 for i = 0) to offset i + 1, measured from the end of the table, and the stream
     * is already past the table when skip runs. Any failure returns null.
     */
    public static final Image loadImageFromPack(int index) {
        try {
            DataInputStream stream = new DataInputStream("/d.b".getClass().getResourceAsStream("/d.b"));
            byte[] header = new byte[4];
            stream.readFully(header);
            int count;
            byte[] offsets = new byte[(count = MainCanvas.readInt(header, 0)) * 4];
            stream.readFully(offsets, 0, count * 4);
            int start = 0;
            if (index > 0) {
                start = MainCanvas.readInt(offsets, index * 4);
            }
            stream.skip(start);
            int length;
            // Length is the next offset minus this start, so offsets 0 and 1200 give a 1200-byte
            // image 0.
            byte[] bytes = new byte[length = MainCanvas.readInt(offsets, (index + 1) * 4) - start];
            stream.readFully(bytes, 0, length);
            stream.close();
            System.gc();
            return Image.createImage(bytes, 0, length);
        }
        catch (Exception e1) {
            return null;
        }
    }

    /**
     * Reads the stage's block of "/w.b": an unsigned count, then one record per actor, with index
     * 0 always a new Hero. It then loads images from "/c.b" for every frame set whose
     * Sprite.sprites byte is non-zero and drops the other frame sets.
     */
    public final void loadActors(int stage) {
        try {
            int count;
            DataInputStream stream = RpgGame.openResourceStream("/w.b", stage);
            RpgGame.actors = new Sprite[count = stream.readUnsignedShort()];
            RpgGame.sortedActors = new Sprite[count];
            for (int i = 0; i < count; ++i) {
                if (i == 0) {
                    RpgGame.player = new Hero();
                    RpgGame.actors[0] = RpgGame.player;
                } else {
                    RpgGame.actors[i] = new Sprite();
                }
                RpgGame.actors[i].load(stream);
                RpgGame.actors[i].reset();
            }
            stream.close();
            System.gc();
            DataInputStream headerStream = new DataInputStream("/c.b".getClass().getResourceAsStream("/c.b"));
            byte[] header = new byte[4];
            headerStream.readFully(header);
            int entryCount;
            byte[] offsets = new byte[(entryCount = MainCanvas.readInt(header, 0)) * 4];
            headerStream.readFully(offsets, 0, entryCount * 4);
            // Image data starts after the 4-byte count and the offset table, as in
            // loadImageFromPack.
            int dataStart = 4 + entryCount * 4;
            headerStream.close();
            int start = 0;
            for (int i = 0; i < RpgGame.frameSets.length; ++i) {
                if (Sprite.sprites[i] == 0) {
                    RpgGame.frameSets[i] = null;
                    System.gc();
                    continue;
                }
                // Each image opens a new stream and skips from the start of the file to dataStart
                // + start.
                DataInputStream imageStream = new DataInputStream("/c.b".getClass().getResourceAsStream("/c.b"));
                if (i > 0) {
                    start = MainCanvas.readInt(offsets, i * 4);
                }
                imageStream.skip(dataStart + start);
                byte[] bytes = new byte[MainCanvas.readInt(offsets, (i + 1) * 4) - start];
                imageStream.readFully(bytes, 0, bytes.length);
                imageStream.close();
                RpgGame.frameSetImages[i] = Image.createImage(bytes, 0, bytes.length);
            }
            System.gc();
        }
        catch (Exception e1) {
        }
    }

    /**
     * Maps 5, 6 and 7 share block 0 of "/s.b" with map 0. A block is an unsigned byte count
     * followed by that many UTF strings.
     */
    public final void loadDialogTexts(int stage) {
        try {
            if (stage == 5 || stage == 6 || stage == 0 || stage == 7) {
                stage = 0;
            }
            DataInputStream stream = new DataInputStream("/s.b".getClass().getResourceAsStream("/s.b"));
            byte[] header = new byte[4];
            stream.readFully(header);
            int count;
            byte[] offsets = new byte[(count = MainCanvas.readInt(header, 0)) * 4];
            stream.readFully(offsets, 0, count * 4);
            int start = 0;
            if (stage > 0) {
                start = MainCanvas.readInt(offsets, stage * 4);
            }
            stream.skip(start);
            int textCount;
            RpgGame.dialogTexts = new String[textCount = stream.readUnsignedByte()];
            for (int i = 0; i < textCount; ++i) {
                RpgGame.dialogTexts[i] = stream.readUTF();
                System.gc();
            }
            stream.close();
        }
        catch (Exception e1) {
        }
    }

    public final void releaseDialogTexts() {
        for (int i = 0; i < RpgGame.dialogTexts.length; ++i) {
            RpgGame.dialogTexts[i] = null;
        }
        RpgGame.dialogTexts = null;
        System.gc();
    }

    /**
     * Opens path at the block for stage: it skips 2 bytes, reads the block count and offset table,
     * and skips to the block. Stage 0 starts right after the table and stage n at table entry n -
     * 1, with offsets measured from the end of the table.
     */
    static final DataInputStream openResourceStream(String path, int stage) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        stream.skipBytes(2);
        RpgGame.blockCount = stream.readUnsignedShort();
        RpgGame.blockOffsets = new byte[RpgGame.blockCount * 4];
        stream.readFully(RpgGame.blockOffsets, 0, RpgGame.blockCount * 4);
        int start = 0;
        if (stage > 0) {
            start = RpgGame.readBigEndianInt(RpgGame.blockOffsets, (stage - 1) * 4);
        }
        stream.skip(start);
        return stream;
    }

    /**
     * For example, bytes 00 00 01 2C give 300.
     */
    static final int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) + ((bytes[offset + 1] & 0xFF) << 16) + ((bytes[offset + 2] & 0xFF) << 8) + (bytes[offset + 3] & 0xFF);
    }

    /**
     * Camera step toward the target. Within the player's speed it moves the whole way; otherwise
     * it moves 1, 2 or 4 pixels (distance under 32, under 64, or more), plus the speed when the
     * player moves the same way. Distance 50 at speed 0 steps 2. At speed 2 it first removes 2,
     * leaving 48, then steps 2 + 2 = 4.
     */
    private static int clampCameraDelta(int delta, int speed) {
        if (Math.abs(delta) > Math.abs(speed)) {
            if (speed != 0 && delta / speed > 0) {
                delta -= speed;
            }
            if (delta > 0) {
                delta = delta < 32 ? 1 : (delta < 64 ? 2 : 4);
                if (speed > 0) {
                    delta += speed;
                }
            } else {
                delta = delta > -32 ? -1 : (delta > -64 ? -2 : -4);
                if (speed < 0) {
                    delta += speed;
                }
            }
        }
        return delta;
    }

    /**
     * The target is the Hero's pixel position minus half the screen (64), shifted 32 pixels by
     * state (0: +y, 1: -y, 2: -x, 3: +x) and moved by hitBox[1]. snap jumps there and marks the
     * map for a full redraw; otherwise clampCameraDelta eases toward it using the velocity in
     * whole pixels.
     */
    static final void updateCamera(boolean snap) {
        int offsetX = 0;
        int offsetY = 0;
        if (RpgGame.player.state == 0) {
            offsetY = 32;
        } else if (RpgGame.player.state == 1) {
            offsetY = -32;
        } else if (RpgGame.player.state == 2) {
            offsetX = -32;
        } else if (RpgGame.player.state == 3) {
            offsetX = 32;
        }
        int baseX = (RpgGame.player.x >> 8) - 64;
        int baseY = (RpgGame.player.y >> 8) + RpgGame.player.hitBox[1] - 64;
        int deltaX = baseX + (offsetX - cameraX);
        int deltaY = baseY + (offsetY - cameraY);
        if (snap) {
            RpgGame.mapDirty = true;
            cameraX += deltaX;
            cameraY += deltaY;
        } else {
            cameraX += RpgGame.clampCameraDelta(deltaX, RpgGame.player.velocityX >> 8);
            cameraY += RpgGame.clampCameraDelta(deltaY, RpgGame.player.velocityY >> 8);
        }
        // Clamping comes after the move, so the view never shows past the map edges.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapMaxX) {
            cameraX = mapMaxX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapMaxY) {
            cameraY = mapMaxY;
        }
    }

    /**
     * Keeps mapBuffer holding the tile window tileLeft..tileRight by tileTop..tileBottom. Unless
     * mapDirty is set, only newly exposed columns or rows are drawn; the view is then copied out
     * of the ring buffer.
     */
    protected static final void refreshMapWindow() {
        int tx0 = cameraX >> 3;
        int ty0 = cameraY >> 3;
        // The view spans 17 tiles inclusive of both ends, matching the 136-pixel buffer: cameraX 0
        // gives tiles 0 to 16.
        int tx1 = cameraX + 128 >> 3;
        int ty1 = cameraY + 128 >> 3;
        if (mapDirty) {
            RpgGame.drawMapTiles(tx0, ty0, tx1, ty1);
            tileLeft = tx0;
            tileRight = tx1;
            tileTop = ty0;
            tileBottom = ty1;
            mapDirty = false;
        } else {
            if (tx0 != tileLeft || tx1 != tileRight) {
                // One new strip per axis per call, and the stored edges are then moved to the new
                // window.
                if (tx1 > tileRight) {
                    RpgGame.drawMapTiles(tileRight + 1, ty0, tx1, ty1);
                } else if (tx0 < tileLeft) {
                    RpgGame.drawMapTiles(tx0, ty0, tileLeft - 1, ty1);
                }
                tileLeft = tx0;
                tileRight = tx1;
            }
            if (ty0 != tileTop || ty1 != tileBottom) {
                if (ty1 > tileBottom) {
                    RpgGame.drawMapTiles(tx0, tileBottom + 1, tx1, ty1);
                } else if (ty0 < tileTop) {
                    RpgGame.drawMapTiles(tx0, ty0, tx1, tileTop - 1);
                }
                tileTop = ty0;
                tileBottom = ty1;
            }
        }
        // View edges inside the ring buffer. cameraX 100 gives startX 100 and endX 228 % 136 = 92,
        // which are not in order, so a left piece 36 wide from x 100 and a right piece 92 wide
        // from x 0 together make 128.
        int startX = cameraX % 136;
        int startY = cameraY % 136;
        int endX = (cameraX + 128) % 136;
        int endY = (cameraY + 128) % 136;
        int contiguousX = startX < endX ? 1 : 0;
        int contiguousY = startY < endY ? 1 : 0;
        if (contiguousX != 0 && contiguousY != 0) {
            RpgGame.blitMapBuffer(startX, startY, 128, 128, 0, 0);
        } else if (contiguousY != 0) {
            int widthLeft = 136 - startX;
            RpgGame.blitMapBuffer(startX, startY, widthLeft, 128, 0, 0);
            RpgGame.blitMapBuffer(0, startY, endX, 128, widthLeft, 0);
        } else if (contiguousX != 0) {
            int heightTop = 136 - startY;
            RpgGame.blitMapBuffer(startX, startY, 128, heightTop, 0, 0);
            RpgGame.blitMapBuffer(startX, 0, 128, endY, 0, heightTop);
        } else {
            int widthLeft = 136 - startX;
            int heightTop = 136 - startY;
            RpgGame.blitMapBuffer(startX, startY, widthLeft, heightTop, 0, 0);
            RpgGame.blitMapBuffer(0, startY, endX, heightTop, widthLeft, 0);
            RpgGame.blitMapBuffer(startX, 0, widthLeft, endY, 0, heightTop);
            RpgGame.blitMapBuffer(0, 0, endX, endY, widthLeft, heightTop);
        }
    }

    /**
     * Each map byte holds the tile index in its low five bits, a horizontal flip in 0x40 and a
     * vertical flip in 0x80. Tiles go into the ring buffer at (col % 17, row % 17) * 8.
     */
    protected static final void drawMapTiles(int x0, int y0, int x1, int y1) {
        for (int row = y0; row <= y1; ++row) {
            for (int col = x0; col <= x1; ++col) {
                int value = mapTiles[row % mapRows * mapCols + col % mapCols] & 0xFF;
                int dstX = col % 17 << 3;
                int dstY = row % 17 << 3;
                int tileIndex = value & 0x1F;
                int flip = RpgGame.calcTileFlip((value & 0x40) != 0, (value & 0x80) != 0);
                int srcX = tileIndex % tilesPerRow << 3;
                int srcY = tileIndex / tilesPerRow << 3;
                // DirectGraphics flips the whole sheet, so the source cell is mirrored to match.
                // On a 128-wide sheet, source x 16 becomes 128 - 16 - 8 = 104.
                if ((flip & 0x2000) != 0 || flip == 180) {
                    srcX = tileSheet.getWidth() - srcX - 8;
                }
                if ((flip & 0x4000) != 0 || flip == 180) {
                    srcY = tileSheet.getHeight() - srcY - 8;
                }
                // Clips to the 8x8 cell so only one tile of the sheet shows.
                mapGraphics.setClip(dstX, dstY, 8, 8);
                mapGraphics.clipRect(dstX, dstY, 8, 8);
                // Unflipped tiles use plain Graphics, and flipped ones use DirectGraphics.
                if (flip == 0) {
                    mapGraphics.drawImage(tileSheet, dstX - srcX, dstY - srcY, 20);
                    continue;
                }
                mapDirectGraphics.drawImage(tileSheet, dstX - srcX, dstY - srcY, 20, flip);
            }
        }
    }

    /**
     * Copies one rectangle of mapBuffer to a rectangle of the same size on screen, by clipping and
     * offsetting the whole image.
     */
    protected static final void blitMapBuffer(int srcX, int srcY, int w, int h, int dstX, int dstY) {
        if (MainCanvas.graphics != null) {
            MainCanvas.graphics.setClip(dstX, dstY, w, h);
            MainCanvas.graphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 20);
        }
    }

    /**
     * Uses the DirectGraphics values FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384) and ROTATE_180
     * (180). Both flips together are the same as a half turn.
     */
    public static final int calcTileFlip(boolean flipX, boolean flipY) {
        int flip;
        if (flipX && flipY) {
            flip = 180;
        } else {
            flip = 0 | (flipX ? 8192 : 0) | (flipY ? 16384 : 0);
        }
        return flip;
    }

    /**
     * Draws a w x h cell at (sheetX, sheetY) of image. flip 1, 2 and 3 mirror horizontally,
     * vertically or both, and the source position is mirrored to match because the whole image is
     * transformed. Anchor bits 8 and 32 (right and bottom) shift the destination, and the
     * full-screen clip is restored afterwards.
     */
    public static final void drawSprite(Image image, int sheetX, int sheetY, int w, int h, int flip, int dstX, int dstY, int anchor) {
        int srcX = sheetX;
        int srcY = sheetY;
        int width = image.getWidth();
        int height = image.getHeight();
        int transform = 0;
        if (flip == 1) {
            transform = 8192;
            srcX = width - srcX - w;
        } else if (flip == 2) {
            transform = 16384;
            srcY = height - srcY - h;
        } else if (flip == 3) {
            transform = 180;
            srcX = width - srcX - w;
            srcY = height - srcY - h;
        }
        if ((anchor & 8) != 0) {
            dstX -= w;
        }
        if ((anchor & 0x20) != 0) {
            dstY -= h;
        }
        MainCanvas.graphics.setClip(dstX, dstY, w, h);
        MainCanvas.graphics.clipRect(dstX, dstY, w, h);
        MainCanvas.directGraphics.drawImage(image, dstX - srcX, dstY - srcY, 0, transform);
        MainCanvas.graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Same as drawSprite but into backBuffer, so it works only between battle setup and
     * releaseBattleImages.
     */
    public static final void drawSpriteToBuffer(Image image, int sheetX, int sheetY, int w, int h, int flip, int dstX, int dstY, int anchor) {
        int srcX = sheetX;
        int srcY = sheetY;
        int width = image.getWidth();
        int height = image.getHeight();
        int transform = 0;
        if (flip == 1) {
            transform = 8192;
            srcX = width - srcX - w;
        } else if (flip == 2) {
            transform = 16384;
            srcY = height - srcY - h;
        } else if (flip == 3) {
            transform = 180;
            srcX = width - srcX - w;
            srcY = height - srcY - h;
        }
        if ((anchor & 8) != 0) {
            dstX -= w;
        }
        if ((anchor & 0x20) != 0) {
            dstY -= h;
        }
        backBufferGraphics.setClip(dstX, dstY, w, h);
        backBufferGraphics.clipRect(dstX, dstY, w, h);
        backBufferDirectGraphics.drawImage(image, dstX - srcX, dstY - srcY, 0, transform);
        backBufferGraphics.setClip(0, 0, 128, 128);
    }

    /**
     * Rolls 0..99 against one row of equipmentDropTable: three (kind, index, threshold) triples, where the
     * first threshold above the roll wins. Higher rows leave a gap (row 1 covers only rolls below
     * 80) and fall back to the row below. Row 0 ends at 100, so it always resolves. A fresh Random
     * is made on each call.
     */
    public static final int rollEquipmentDrop(int tier) {
        Random dropRandom;
        int roll = Math.abs((dropRandom = new Random()).nextInt()) % 100;
        for (int k = 0; k < 3; ++k) {
            if (roll >= equipmentDropTable[tier][k * 3 + 2]) continue;
            // Returns kind << 8 | index. With tier 1 and roll 30, the first triple (threshold 20)
            // is passed and the second, (0, 3, 40), matches, giving weapon 3.
            return equipmentDropTable[tier][k * 3] << 8 | equipmentDropTable[tier][k * 3 + 1];
        }
        return RpgGame.rollEquipmentDrop(tier - 1);
    }

    /**
     * Adds one catalogue item to the matching spare list. Returns false if the name is worn in
     * either slot, already in the list, or no empty slot is found. Otherwise it copies the six
     * catalogue ints into the first empty slot.
     */
    public final boolean tryAddEquipment(int kind, int index) {
        String[] ownedNames;
        String[] catalogNames;
        int[] ownedValues;
        int[] catalogValues;
        boolean added = false;
        if (kind == 0) {
            ownedNames = RpgGame.player.itemNames;
            catalogNames = weaponNames;
            ownedValues = RpgGame.player.itemCounts;
            catalogValues = weaponStats;
        } else {
            ownedNames = RpgGame.player.skillNames;
            catalogNames = armorNames;
            ownedValues = RpgGame.player.skillLevels;
            catalogValues = armorStats;
        }
        if (catalogNames[index].equals(RpgGame.player.armorName) || catalogNames[index].equals(RpgGame.player.weaponName)) {
            return false;
        }
        int slot = 0;
        // The loop stops at an existing copy, so there are no duplicates, or fills the first empty
        // slot it reaches.
        while (slot < ownedNames.length && !catalogNames[index].equals(ownedNames[slot])) {
            if (!ownedNames[slot].equals("")) {
                ++slot;
                continue;
            }
            ownedNames[slot] = catalogNames[index];
            for (int k = 0; k < 6; ++k) {
                ownedValues[slot * 6 + k] = catalogValues[index * 6 + k];
            }
            if (kind == 0) {
                RpgGame.player.itemNames = ownedNames;
                RpgGame.player.itemCounts = ownedValues;
            } else {
                RpgGame.player.skillNames = ownedNames;
                RpgGame.player.skillLevels = ownedValues;
            }
            added = true;
            break;
        }
        return added;
    }
}
