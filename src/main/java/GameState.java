/*
 * Holds the game's shared state, mostly as static fields, and draws the overworld layer on each
 * frame. updateActors advances every actor and then the camera. drawActors copies the actors into
 * the actorsByY array, sorts that copy by posY and hands the camera offsets cameraX and
 * cameraY to each flagged, visible actor. drawTalkBubble and drawChoiceDialog draw the speech frame and
 * the wrapped dialog text, and they read the key state. dispatchActionByName sends a talk action
 * to one story routine, picked by touchedActor's name. The static fields are shared by every GameState
 * instance, while the per-instance ints track the progress of each story script.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
/**
 * Static fields are shared by every instance and by other classes. The instance fields hold
 * per-object progress and battle values, so a fresh GameState starts them at their defaults.
 */
public final class GameState {
    /**
     * Equipment put back into player.sprites slots 0 to 2 when the battle ends; during the battle
     * slot 0 holds battleAnims[0] and slots 1 and 2 are null.
     */
    /**
     * Cleared element by element and then set to null by releaseLevelData, so it must be non-null
     * whenever that method runs.
     */
    // ===== fields =====
    public static Item[] items;
    /**
     * Icons indexed like items; loadWorld nulls the entries whose Actor.typeInUse value is
     * zero.
     */
    public static Image[] icons;
    public static Image dialogFrameImage;
    public static Image talkBubbleImage;
    public static Image spriteSheet;
    /**
     * The master actor list, kept in its own order. updateActors walks it and drawActors copies
     * it, so neither method reorders it.
     */
    /**
     * Several stage methods scan this array in order, compare each actor's name with a
     * fixed name and set bit 0x8 of its flags on each match. Every element and its name field
     * must be non-null, because equals is called on name.
     */
    /**
     * All actors from the current world block; index 0 is always the same object as player.
     */
    public static Actor[] actors;
    /**
     * Scratch array that drawActors overwrites with the sorted copy of actors. It must hold at
     * least actors.length entries, or System.arraycopy throws.
     */
    /**
     * releaseLevelData walks this with the length of actors, so it must hold at least as many
     * slots as actors.
     */
    public static Actor[] actorsByY;
    /**
     * talkToKuangShe rewrites this combatant's level and stats, and giveItemAndMoney raises its
     * gold.
     */
    /**
     * Read by totalStat and saveOrLoad and never null-checked there, so it must be assigned first.
     */
    /**
     * Created by loadWorld for the first world record; its posX/posY are in units of 1/256
     * pixel, as shown by the >> 8 in updateCamera.
     */
    public static Character player;
    /**
     * The actor whose name selects the script in dispatchActionByName. It and its name must be
     * non-null when that method runs.
     */
    /**
     * Its type field decides the animation and the horizontal offset used by the right-side
     * painters.
     */
    /**
     * The stage methods clear bits 1, 2 and 8 of this actor's flags, and talkToQingSaoSon
     * overwrites its position.
     */
    public static Actor touchedActor;
    //定义主角
    public static Actor hitEffect;
    public static Actor versusDecor;
    /**
     * When set, drawTalkBubble draws the bubble once and then clears this flag, so the bubble
     * appears only on frames where the flag was raised again.
     */
    public static boolean showTalkBubble;
    /**
     * Used as the bubble's world x coordinate in drawTalkBubble, with talkBubbleY as its world y.
     */
    public static int talkBubbleX;
    public static int talkBubbleY;
    /**
     * Text for the open dialog; '^' separates pages. It becomes null when the dialog closes, so it
     * must be set again before another dialog method is called.
     */
    /**
     * Text of the current story step. The story methods assign it on every call, not only when a
     * step changes.
     */
    /**
     * Text shown for the current step. It is static, so every this.dialog write below lands on one
     * shared field. Each stage method rewrites it on every call, even when the action key is not
     * pressed.
     */
    public static String dialog;
    /**
     * Actor whose portrait drawPortraitDialog last picked by name; it keeps its previous value when no
     * name matches.
     */
    /**
     * Shared scene actor; nothing in these methods reads or writes it.
     */
    public static Actor portraitActor;
    /**
     * Chooses the dialog text colours. At 0 the first drawn line is red and later lines are black,
     * and any other value swaps them. drawChoiceDialog sets it to 1 or 0 from keys 8 and 4.
     */
    /**
     * Index of the highlighted option in the menuState 2 action box: 0 is the upper option, 1 the
     * lower; it goes back to 0 whenever the box closes.
     */
    /**
     * Choice index read by the two-way selection steps. A value of 0 takes the first branch; any
     * other value takes the second branch and is then reset to 0.
     */
    public static int choiceIndex;
    /**
     * Start index into dialog. drawChoiceDialog takes the substring from here, and then charOffset
     * counts from the start of that substring.
     */
    /**
     * Start index, in dialog, of the page being shown; it moves past each '^' as pages
     * advance.
     */
    public static int pageStart;
    /**
     * Index inside the current page where drawing resumes after a partly shown page.
     */
    public static int charOffset;
    /**
     * Toggles drawChoiceDialog: while false it draws and reads keys, and once true the next call only
     * resets it and selecting.
     */
    /**
     * Set on the frame a dialog closes; the next dialog call only clears it, so each close takes
     * two calls.
     */
    /**
     * Every story method treats this as the signal to advance or leave the current step. None of
     * the methods here clear it.
     */
    /**
     * Every step reads this flag to decide whether to leave its current line. A step that only
     * changes its counter, without calling GameCanvas.changeState, shows the next line on the
     * following call.
     */
    public static boolean dialogClosed;
    /**
     * Set to true together with dialogRows by several steps; drawPagedDialog clears it on the call after a close.
     */
    public static boolean usePagedDialog;
    public static boolean armorLoaded;
    /**
     * True while a two-way choice is shown; cleared in both branches once the key is pressed.
     */
    public static boolean selecting;
    /**
     * Passed to drawMenuFrame, and it also sets the y position at which drawChoiceDialog stops starting
     * new lines.
     */
    /**
     * drawPagedDialog uses this as the number of 20-pixel text lines shown per screen, and drawCenteredDialog
     * uses it in its stop test.
     */
    /**
     * Set to 1, 2, 3 or 4 by the step that raises a choice, together with usePagedDialog or
     * selecting. The value differs from caller to caller.
     */
    /**
     * Written only alongside usePagedDialog or selecting; the values used here are 1, 2 and 3.
     */
    public static int dialogRows;
    /**
     * Curtain step, counted from 0 to 23 while closing and back down to 0 while opening.
     */
    public static int curtainStep;
    /**
     * Transition phase: 0 while the curtain closes, 2 while it opens.
     */
    public static int curtainPhase;
    public static boolean defeatTransition;
    /**
     * Grid row, clamped to 0..2 on the main screen; gridRow*2+gridColumn gives the category index
     * 0..5.
     */
    public static int gridRow;
    /**
     * Grid column, only ever set to 0 or 1 by the menu code; each step adds 68 pixels to the
     * cursor's x position.
     */
    public static int gridColumn;
    public static int defenseValue;
    /**
     * When it equals 3 after a replacement is equipped, it is cleared and the canvas switches to
     * state 10 instead of staying in the menu.
     */
    /**
     * Phase of drawIdentifyMenu. 0 draws the list and reads its keys, and 3 shows the result popup.
     * Any other value makes that method do nothing.
     */
    public static int identifyPhase;
    /**
     * When set, the next main-screen frame recomputes the five cached stats through calcStat and
     * clamps hp and mp to the new caps; leaving a list and equipping set it.
     */
    public static boolean needsRefresh;
    /**
     * Cached calcStat(0): shown as maximum hp, used to clamp hp and as the base for percentage
     * healing.
     */
    public static int maxHpStat;
    /**
     * Cached calcStat(1): shown as maximum mp, used the same way for mp.
     */
    public static int maxMpStat;
    public static int attackStat;
    public static int defenseStat;
    public static int agilityStat;
    /**
     * Absolute index of the highlighted list row, counted from the start of the list rather than
     * from the visible window.
     */
    /**
     * Absolute index of the highlighted unidentified item. The up and down keys keep it between 0
     * and count - 1.
     */
    public static int selectedRow;
    /**
     * MIDP Font.getFont(face, style, size) with system face: bold at medium size here, plain
     * medium on the next line and plain small after that.
     */
    /**
     * Bold medium system font marks the highlighted grid cell; the next two are the plain medium
     * and plain small fonts for other labels and list text.
     */
    /**
     * Built once when the class loads and shared by every caller, so drawing code needs no font
     * lookups of its own.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    /**
     * Font.getFont(0, 0, 0) is the system face, plain style, medium size.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Index of the first row in the three-row list window; the scroll code keeps selectedRow within
     * listTopRow..listTopRow+2.
     */
    /**
     * Index of the first of at most six visible rows. drawIdentifyMenu keeps selectedRow within
     * listTopRow to listTopRow + 5.
     */
    static int listTopRow;
    /**
     * True when the identified item's category was full. This switches the popup to the
     * replace-or-discard prompt.
     */
    public static boolean categoryFull;
    /**
     * Message for the menuState 3 box, always set just before switching to that state.
     */
    public static String resultText;
    public static final String[] categorySlotNames = {"\u6b66\u5668\u680f", "\u5934\u76d4\u680f", "\u94e0\u7532\u680f", "\u9774\u5b50\u680f"};
    /**
     * Current choice in the replace-or-discard prompt: 0 means replace, 1 means discard.
     */
    public static int replaceChoice;
    /**
     * Index passed with false to removeAt after a replacement is equipped, the same form used to
     * discard an unidentified slot.
     */
    /**
     * Row of the unidentified item held back while its category is full. The discard branch removes
     * this row.
     */
    public static int pendingIdentifyRow;
    /**
     * When true, the equipment lists act as a replace prompt: the action box offers replace or
     * keep, and backing out jumps to the first category instead of the grid.
     */
    public static boolean replaceMode;
    /**
     * Indices into itemNames and itemData for the goods the shop lists; shopRow and shopTopRow
     * index into this array.
     */
    public static final int[] shopItemIds = {1, 4, 5, 7, 8, 10, 11};
    /**
     * Set to 0 when confirm is pressed on an empty list, and to 1 when a replacement starts.
     */
    public static int shopRow = 0;
    /**
     * Index of the first shop row shown; drawShop shows at most three rows starting here.
     */
    public static int shopTopRow = 0;
    /**
     * Shop sub-state read by updateShop: 0 is browsing and buying, 1 shows shopMessage
     * until confirm is pressed.
     */
    public static int shopPhase;
    static String shopMessage = "";
    /**
     * Picks the hint text in talkToNorthGate. talkToLiuBei sets it to 2 or 3, and talkToAHua sets it
     * to 1.
     */
    public int northGateStep;
    /**
     * Steps write fixed values into this field, among them 4, 7, 8, 10, 14, 19, 25 and 27. The
     * three flag steps only raise it to 10 when it is below 10, so they never lower a later
     * chapter.
     */
    public int chapter;
    /**
     * Step of talkToZhangFei, 0 to 10. talkToLiuBei sets it to 2 or 7, and talkToShiziTou sets it to 3.
     */
    public int zhangFeiStep;
    /**
     * Step of talkToGuanYu, 0 to 4. talkToZhangFei step 9 sets it to 3.
     */
    public int guanYuStep;
    /**
     * Step of talkToShiziTou, 0 to 4.
     */
    /**
     * Step counter of talkToInnkeeper. talkToSoldier sets it to 1, so the next tutorial call
     * shows lines[38].
     */
    /**
     * Changed on exit from the battle against one named opponent: a value of 2 becomes 3, and any
     * other value becomes 1.
     */
    public int shiziTouStep;
    /**
     * Step of talkToRegistrar, 0 to 5. talkToLiuBei step 17 sets it to 5, and talkToGuanYu step 1 sets
     * it to 4.
     */
    public int registrarStep;
    /**
     * Step of talkToAHua, 0 to 4. talkToLiuBei steps 22 and 27 set it to 2 and 4.
     */
    public int aHuaStep;
    /**
     * Step of talkToSoldier; story steps write the values 0, 1, 2 and 4.
     */
    public int soldierStep;
    /**
     * Count of non-empty consumable names, recounted on every frame of the item list and used as
     * the cursor's upper bound.
     */
    /**
     * Entry count passed to drawItemPanel for the consumables list in drawRefusal.
     */
    public int consumableCount;
    public int savedCounter20;
    public int assassinStep;
    /**
     * The event methods use this only as an offset or switch key that picks one of three
     * consecutive lines.
     */
    public int letteredActorPhase;
    public int liXiangStep;
    /**
     * Step of talkToInnkeeper; talkToSoldier case 2 sets it to 1.
     */
    public int innkeeperStep;
    /**
     * Step counter of talkToBridgeKeeper; talkToGuFacai case 3 also sets it to 2.
     */
    public int bridgeKeeperStep;
    /**
     * Step counter of talkToGuFacai; talkToBridgeKeeper case 6 sets it to 1.
     */
    public int guFacaiStep;
    /**
     * Step counter of talkToOldLing. talkToXiaodao sets it to 6, and talkToMerchant tests it for 7 to
     * decide whether matching actors get flagged.
     */
    public int oldLingStep;
    public static int savedCounter16;
    public int xiaodaoStep;
    /**
     * Step counter of talkToMerchant. talkToOldLing case 5 branches on its value 0 or 1, and
     * talkToAZhen sets it to 2.
     */
    public int merchantStep;
    /**
     * Reward index read by giveItemAndMoney. It must be a valid index into ItemName and a valid
     * argument to addItem.
     */
    public static int chestItemIndex;
    public static int mapHeightPx;
    /** Four values per status id: attack, defense and speed change in percent, then duration. */
    public static final int[] statusEffectTable = {0, 0, 0, 0, 0, 0, 0, 99999, -10, -15, -40, 3, 10, 20, 20, 3, -30, 10, -30, 3, 20, -40, 30, 3, -20, 40, -30, 3, -30, 20, 60, 3};
    /**
     * Four ints per row; rollDrop reads the first three as consecutive percentage bands.
     */
    public static final int[] dropChances = {25, 50, 25, 0, 15, 20, 30, 35, 15, 20, 20, 45, 15, 15, 15, 55};
    /**
     * Per-index success threshold on a 1..100 roll, read by rollRewardTier.
     */
    public static final int[] rewardTierChances = {100, 70, 55, 45};
    public static final String[] itemNames = {"TNT", "\u70b8\u9e21\u817f", "\u9a6c\u8702\u7a9d", "\u6697\u5668", "\u53ef\u4e50", "\u7075\u829d", "\u67f3\u53f6\u9556", "\u5de8\u65e0\u9738", "\u4e94\u77f3\u6563", "\u654c\u654c\u754f", "\u897f\u6d0b\u53c2", "\u795e\u9f99\u80c6"};
    /**
     * Stride 6 per item. As drawShop reads it, offset 1 is an HP restore percent (100 means full),
     * offset 2 an inner-power restore percent, offset 4 a state kind (3 or 1 have labels) and
     * offset 5 the base price.
     */
    public static final int[] itemData = {0, 0, 0, 10, 0, 100, 1, 30, 0, 0, 0, 400, 0, 0, 0, 15, 2, 500, 0, 0, 0, 15, 0, 200, 1, 0, 40, 0, 0, 500, 1, 0, 80, 0, 0, 1200, 0, 0, 0, 20, 0, 300, 1, 60, 0, 0, 0, 900, 1, 0, 0, 0, 3, 500, 0, 0, 0, 30, 0, 400, 1, 100, 0, 0, 0, 1500, 1, 0, 0, 0, 1, 300};
    /**
     * Names paired with skillStatTable, three ints per entry; addSkill copies both at rewardIndex.
     */
    public static final String[] skillNames = {"\u91d1\u949f\u7f69", "\u8f7b\u8eab\u6cd5", "\u51c0\u8863\u5492", "\u91cd\u751f\u8bc0"};
    public static final int[] skillStatTable = {0, -800, 6, 0, -500, 7, 0, -300, 1, 100, -1000, 0};
    /**
     * Names paired with methodStatTable, five ints per entry; addMethod copies both at rewardIndex.
     */
    public static final String[] methodNameTable = {"\u6148\u7a7a\u5200\u6cd5", "\u9634\u9633\u5200\u6cd5", "\u65e0\u6781\u5200\u6cd5", "\u6df7\u5143\u5200\u6cd5"};
    public static final int[] methodStatTable = {-300, 20, 1, 0, 0, -400, 25, 1, 0, 2, -500, 30, 1, 0, 0, -700, 33, 1, 0, 4};
    /**
     * Status id that a player hit wants to put on the opponent; 0 means none is pending. It is set
     * in phase 2, shown in phase 11, and installed and cleared in phase 12.
     */
    private int pendingOpponentStatus;
    /**
     * Status id pending for the player's side, coming from an opponent's status attack, a skill or
     * a healing item; 0 means none. Phase 12 installs and clears it like pendingOpponentStatus.
     */
    private int pendingPlayerStatus;
    /**
     * Index of the reward rolled at victory; it selects from skillNames, methodNameTable or itemNames
     * depending on the drop band.
     */
    /**
     * Row index into the name/stat tables used by addItem and addSkill.
     */
    int rewardIndex;
    /**
     * Turns left on the player-side status, loaded from the fourth statusEffectTable value and
     * counted down each time the player's turn starts while playerStatusActive is set.
     */
    int playerStatusTurns;
    /**
     * Turns left on the opponent-side status, counted down at the start of each opponent turn
     * while opponentStatusActive is set; at 0 phase 12 restores the opponent's base ratings.
     */
    int opponentStatusTurns;
    /**
     * True while a status installed through pendingPlayerStatus scales playerAttack, playerDefense and
     * playerSpeed.
     */
    boolean playerStatusActive;
    /**
     * True while a status installed through pendingOpponentStatus scales opponentAttack, opponentDefense and
     * opponentSpeed.
     */
    boolean opponentStatusActive;
    /**
     * The player's current attack: baseAttack, scaled by any active pendingPlayerStatus status, and fed into the
     * player's damage rolls.
     */
    private int playerAttack;
    /**
     * The player's current defense: baseDefense scaled by the pendingPlayerStatus status, set against the
     * opponent's damage.
     */
    private int playerDefense;
    /**
     * The player's maximum hp for this battle, from totalStat(0); hp is clamped to it, and skill
     * and item heals are percentages of it.
     */
    private int playerMaxHp;
    /**
     * The player's hp during the battle; it is copied back to the player object only on victory,
     * escape or defeat.
     */
    private int playerBattleHp;
    /**
     * Maximum guard from totalStat(1); it is the upper clamp for playerBattleMp and the base for item
     * guard percentages.
     */
    private int playerMaxMp;
    /**
     * Current guard; a method or skill can be chosen only while playerBattleMp plus its guard value
     * stays at or above 0.
     */
    private int playerBattleMp;
    /**
     * Frames counted toward the player's turn; playerGauge is playerGaugeFrames*45/60, so the player's gauge
     * is full after 60 frames.
     */
    private int playerGaugeFrames;
    private int playerSpeed;
    /**
     * baseAttack, baseDefense and baseSpeed keep the player's unmodified totals from battle start;
     * each new status scales from them, so it replaces the old one rather than compounding it.
     */
    private int baseAttack;
    private int baseDefense;
    private int baseSpeed;
    private int playerGauge;
    /**
     * Pending guard change, added to playerBattleMp in phase 12 and then zeroed; it is set by a
     * method's cost, a skill or an item.
     */
    private int pendingPlayerMpChange;
    /**
     * Speed percent of a player-side status; phase 12 reads it only while installing a new pendingPlayerStatus
     * status.
     */
    private int playerStatusSpeedPct;
    private int playerStatusAttackPct;
    private int playerStatusDefensePct;
    /**
     * Bound for the player's hit roll; the 1 to 100 roll hits only below it, so a value of 90 hits
     * 89 times in 100.
     */
    private int playerHitChance;
    /**
     * Gold won in the last victory.
     */
    /**
     * Shown as the money amount on the first page of drawGainScreen.
     */
    private int goldReward;
    /**
     * Victory reward of opponent level*2+15 (35 at level 10), added to both the player's exp and
     * stats[6].
     */
    /**
     * Shown as the experience amount on the first page of drawGainScreen.
     */
    private int expReward;
    /**
     * The opponent's current attack and defense ratings, scaled from opponentBaseAttack and
     * opponentBaseDefense by a pendingOpponentStatus status.
     */
    private int opponentAttack;
    private int opponentDefense;
    /**
     * The opponent's current speed, opponentBaseSpeed scaled by a pendingOpponentStatus status; it is paired with
     * playerSpeed in every rate calculation.
     */
    private int opponentSpeed;
    /**
     * The opponent's maximum hp, fixed for the battle and drawn together with opponentHp as the
     * opponent's bar.
     */
    private int opponentMaxHp;
    /**
     * The opponent's remaining hp; when phase 12 sees it at 0, the battle is won.
     */
    private int opponentHp;
    /**
     * Frames the opponent's gauge needs to fill, set once from calcOpponentGaugeFrames at battle start, so
     * later speed statuses do not change it.
     */
    private int opponentTurnFrames;
    private int opponentGauge;
    /**
     * Attack and defense percents of a pending pendingOpponentStatus status, with the speed percent held in
     * opponentStatusSpeedPct.
     */
    private int opponentStatusAttackPct;
    private int opponentStatusDefensePct;
    /**
     * Opponent base ratings taken from its level: attack level*12+50, defense level*7+30, and
     * speed (opponentBaseSpeed) level*3+15.
     */
    private int opponentBaseAttack;
    private int opponentBaseDefense;
    private int opponentBaseSpeed;
    /**
     * Frames counted toward the opponent's turn; opponentGauge is opponentGaugeFrames*45/opponentTurnFrames.
     */
    private int opponentGaugeFrames;
    /**
     * 1 when the opponent's attack also tries to inflict a status, otherwise 0; it is rolled by
     * level band on each opponent turn.
     */
    private int opponentStatusStrike;
    private int opponentStatusSpeedPct;
    /**
     * Bound for the opponent's hit roll, from calcOpponentHitChance.
     */
    private int opponentHitChance;
    /**
     * Short delay counter used by the transitions, the action menu and the result banner.
     */
    private int delayFrames;
    /**
     * Frame counter for the opening and closing transitions and for phases 10 and 11.
     */
    private int phaseFrames;
    /**
     * Index of the chosen consumable; its values sit in player.consumableData at chosenItemIndex*7.
     */
    private int chosenItemIndex;
    /**
     * Index of the chosen skill; its values sit in skillStats at chosenSkillIndex*3.
     */
    private int chosenSkillIndex;
    public static int offsetX;
    public static int offsetY;
    /** 99999 marks that no change is pending. */
    private int pendingPlayerHpChange = 99999;
    /** 99999 marks that no change is pending. */
    private int pendingOpponentHpChange = 99999;
    /**
     * Phase that phase 20 returns to once its refusal message is dismissed.
     */
    private int pendingReturnState = 0;
    /**
     * playerTurn marks that the current action is the player's, and opponentTurn that it is the
     * opponent's; at most one is true.
     */
    boolean playerTurn;
    boolean jumpActive;
    boolean enemyHit;
    boolean heroHit;
    boolean eventStarted;
    boolean eventFinished;
    /**
     * One generator shared by all instances. The constructor reseeds it, so every new GameState
     * restarts its sequence from the current time.
     */
    /**
     * Shared by calcDamage, calcOpponentDamage, rollRewardTier and rollDrop, so it must be created
     * before any of them runs.
     */
    static Random random = new Random();
    /**
     * Frames with a key down on the gain screen; phase 15 closes at 3, and the counter is reset
     * only when the battle exits.
     */
    //随机数类
    /**
     * Page index for drawGainScreen: 0 rewards, 1 and 2 conditional messages; any other value
     * draws nothing.
     */
    private int gainPage = 0;
    /**
     * Cursor row in the item, skill and method lists; it is reset whenever a list is left.
     */
    /**
     * Selected entry index that drawRefusal passes to whichever panel it draws.
     */
    private int battleListRow = 0;
    /**
     * Name of the reward won in the last victory; it stays empty when nothing dropped.
     */
    /**
     * Third reward row on the gain screen; starts empty, so nothing shows unless it is set.
     */
    String lootText = "";
    int lootTimer;
    public static Image popupImage;
    /**
     * Menu images loaded on first use in phases 3 and 4 and set to null when their menus are left.
     */
    /**
     * Drawn at (52, 129) by drawFightMenu.
     */
    public Image fightMenuImage;
    public Image fightMenuImage2;
    /**
     * Top row of the three-row window in the list phases.
     */
    // first visible row of the scrolling list panels
    private int battleListTop = 0;
    /**
     * Step count for the opponent's attack bonus; -1 for classes without a bonus.
     */
    /**
     * Added to a base animation number in drawOpponentAttack. Type 14 with value 2 also draws
     * hitEffect at the left-side position.
     */
    int opponentAttackVariant;
    int skillCount;
    int methodCount;
    /**
     * Its height places the description box: the top is at y = 40 + 3*(height + 3), so a height of
     * 14 gives y 91.
     */
    //字体
    /**
     * Row font; its height also fixes the y of every description box and the down arrow.
     */
    static Font font = Font.getFont(0, 0, 8);
    /**
     * Used only by drawCenteredText.
     */
    static Font baseFont = Font.getFont(0, 0, 0);
    static Font titleFont = Font.getFont(0, 0, 16);
    /**
     * Top y of the popup's text rows. The lines are drawn at +8, +28, +48 and +68.
     */
    /**
     * drawMenuFrame overwrites this with the top y of the menu it last drew, so any reader after
     * that call gets a pixel row.
     */
    public static int menuFrameTop;
    public static Image[] battleAnimImages;
    /**
     * Three entries built by loadBattleAnims and dropped by unloadBattleAnims or releaseLevelData;
     * null while no backgrounds are loaded.
     */
    public static Item[] battleAnims;
    /**
     * Resource paths read by loadBattleAnims for indexes 0 to 2, parallel to battleAnimImagePaths;
     * each resource is a length-prefixed byte block.
     */
    public static final String[] battleAnimDataPaths = {"/x0.bin", "/x1.bin", "/x2.bin"};
    public static final String[] battleAnimImagePaths = {"/Xiaowei0.png", "/Xiaowei1.png", "/Xiaowei2.png"};
    /**
     * Written at byte 0 of the global record. It is also the levelId passed to
     * persistActorStates on save, so it picks which per-area actor store is written, and in
     * applyLevelLayout's first case it picks the entry point.
     */
    public static int currentLevel;
    /**
     * targetLevel selects the level for the loading steps in runLevelChangeStep and for applyLevelLayout; on
     * the final step it is copied into currentLevel.
     */
    public static int targetLevel;
    /**
     * Table of dialog strings. The story methods copy entries into dialog by fixed index.
     */
    /**
     * Dialogue table that every step indexes directly. The indices used here reach up to lines[105
     * + letteredActorPhase].
     */
    public static String[] lines;
    public static int blockCount;
    public static byte[] blockOffsets;
    /**
     * Horizontal camera offset, subtracted from world x in drawTalkBubble and passed to setCamera.
     * cameraY is its vertical partner.
     */
    /**
     * Camera left edge in map pixels, clamped by updateCamera to 0..maxCameraX.
     */
    public static int cameraX;
    /**
     * Camera top edge in map pixels, clamped to 0..maxCameraY.
     */
    public static int cameraY;
    /**
     * Largest camera X: map width in pixels minus the 176-pixel view width.
     */
    public static int maxCameraX;
    /**
     * Largest camera Y: map height in pixels minus the 204-pixel view height.
     */
    public static int maxCameraY;
    public static boolean mapLoaded;
    public static Image mapImage;
    /**
     * Map width in tiles, read by loadMap.
     */
    public static int mapColumns;
    /**
     * Map height in tiles, read by loadMap.
     */
    public static int mapRows;
    private static int tileIndex;
    /**
     * Row-major tile grid of mapColumns * mapRows entries; the low 8 bits are the atlas tile index
     * and bits 14 and 15 are flip flags.
     */
    public static short[] tileGrid;
    /**
     * This field, the two after it and lastBottom store the tile columns and rows last painted into the
     * buffer, so drawView can detect newly exposed edges.
     */
    private static int lastLeft;
    private static int lastTop;
    private static int lastRight;
    private static int levelBonus;
    public static Image tilesetImage;
    public static Graphics tileBufferGraphics;
    /**
     * bladeNames, helmetNames and bodyArmorNames are compared against equipment names in equipSelectedRow
     * to decide when an icon must be reloaded from iconPaths or altPlayerIconPaths.
     */
    public static final String[] bladeNames = {"\u65ad\u7532\u5200", "\u65a9\u9a6c\u5200", "\u6df7\u5143\u5200", "\u9006\u9cde\u5203", "\u9f99\u9aa8\u5b9d\u5200", "\u8680\u6708\u5200", "\u65e5\u6708\u795e\u5200", "\u820d\u795e\u5b9d\u5200", "\u9752\u5e72\u5b9d\u5200", "\u7531\u9f99\u5200"};
    /**
     * Six ints per entry, indexed itemNumber * 6 + i, in parallel with bladeNames; the helmet, body armor
     * and boots tables use the same layout.
     */
    public static final int[] bladeStatTable = {0, 0, 5, 3, 0, 50, 0, 0, 6, 5, 0, 100, 0, 0, 7, 10, 0, 200, 0, 0, 5, 5, 5, 350, 0, 0, 10, 10, -5, 350, 0, 0, 15, 0, 0, 400, 0, 0, 15, 10, 0, 500, 0, 0, 20, 10, 0, 600, 0, 10, 20, 15, 10, 800, 5, 5, 20, 15, 10, 800};
    public static final String[] helmetNames = {"\u5934\u5dfe", "\u94c1\u76d4", "\u5b89\u5168\u5e3d", "\u91d1\u521a\u76d4", "\u7389\u9f99\u76d4", "\u4e4c\u91d1\u76d4", "\u5723\u6218\u76d4"};
    public static final int[] helmetStatTable = {0, 0, 0, 5, 0, 100, 0, 0, 0, 7, 0, 200, 0, 0, 0, 10, 0, 240, 0, 0, 0, 12, 0, 300, 0, 5, 0, 15, 0, 500, 0, 0, 0, 14, 0, 550, 10, 0, 0, 17, 0, 800};
    public static final String[] bodyArmorNames = {"\u9ebb\u5e03\u8863", "\u8695\u4e1d\u8863", "\u85e4\u6761\u94e0", "\u86df\u9f99\u94e0", "\u795e\u5723\u62a4\u7532", "\u64ce\u5929\u94e0", "\u5723\u5929\u94e0"};
    public static final int[] bodyArmorStatTable = {0, 0, 0, 5, 0, 100, 0, 0, 0, 8, 0, 200, 0, 0, 0, 10, 0, 280, 3, 0, 0, 15, 0, 400, 10, 0, 0, 20, 0, 600, 0, 0, 0, 17, 0, 400, 0, 0, 0, 24, 0, 700};
    public static final String[] bootsNames = {"\u8349\u978b", "\u5e03\u978b", "\u76ae\u9774", "\u8f7b\u58f0\u9774", "\u795e\u884c\u9774", "\u8e6c\u4e91\u5c65", "\u884c\u4e91\u9774"};
    public static final int[] bootsStatTable = {0, 0, 0, 3, 0, 50, 0, 0, 0, 5, 0, 100, 0, 0, 0, 6, 0, 150, 0, 0, 0, 10, 5, 300, 0, 0, 0, 12, 10, 500, 0, 0, 0, 12, 0, 600, 0, 0, 0, 15, 0, 800};
    /**
     * Ascending level limits; the index of the first limit that is not below a level selects the
     * rollTables row.
     */
    public static final int[] levelThresholds = {10, 26, 45, 70, 99};
    /**
     * The rows differ in length: the first three have 16 values and the last two have 25. Code
     * reading a row must use that row's own length.
     */
    /**
     * Each row holds triples (item type, item number, cumulative percent threshold) followed by
     * one element that the roll loop does not read.
     */
    public static final int[][] rollTables = {
        {0, 0, 13, 0, 1, 25, 2, 0, 50, 1, 0, 75, 3, 0, 100, 0}, {0, 2, 9, 0, 3, 18, 2, 1, 37, 1, 1, 56, 3, 1, 75, 100}, {0, 4, 7, 0, 5, 13, 2, 2, 27, 1, 2, 41, 3, 2, 55, 100},
        {0, 6, 4, 0, 7, 8, 2, 3, 11, 1, 3, 14, 3, 3, 17, 2, 5, 20, 1, 5, 23, 3, 5, 26, 100}, {0, 8, 2, 0, 9, 3, 2, 4, 5, 1, 4, 7, 3, 4, 9, 2, 6, 11, 1, 6, 13, 3, 6, 15, 100}
    };
    public static final String[] internalSkillNames = {"\u7384\u6b66\u771f\u7ecf", "\u5730\u7075\u771f\u7ecf", "\u817e\u4e91\u795e\u529f", "\u5fc3\u7167\u7ecf", "\u592a\u7384\u795e\u529f"};
    public static final int[] internalSkillTable = {0, 0, 10, 0, 0, 1, 0, 0, 0, 0, 10, 0, 1, 0, 0, 0, 0, 0, 10, 1, 0, 0, 10, 0, 0, 0, 1, 0, 10, 0, 0, 0, 0, 1, 0};
    public static final String[] prefixes = {"\u52a3\u8d28\u7684", "\u666e\u901a\u7684", "\u8f83\u597d\u7684", "\u5353\u8d8a\u7684"};
    public static final int[] prefixBonus = {-2, 0, 2, 4};
    /**
     * Used with itemName and itemAttributes as the arguments to player.equip when a replacement is
     * confirmed in replaceMode mode.
     */
    /**
     * Category of the item being identified. It indexes categorySlotNames and is passed to isCategoryFull
     * and addItem. The replace branch handles values 0 to 3.
     */
    /**
     * Item type from the last roll: 0 selects bladeNames, 1 helmets, 2 body armor, 3 boots.
     */
    public static int rolledCategory;
    /**
     * Prefix index from the last roll, always 0..3 when the random value is not negative.
     */
    public static int rolledPrefix;
    public static String statusText;
    public static int[] statValues;
    static Random equipmentRandom;
    public static final String[] altPlayerIconPaths = {"/Xiaowei_yk.png", "/Xiaowei_tk.png", "/Xiaowei_dj.png"};
    public static final String[] iconPaths = {
        "/Xiaowei_yz.png", "/Xiaowei_tb.png", "/Xiaowei_dt.png", "/NPC.png", "/Bug.png", "/Flower.png", "/Ghost.png", "/Pig.png", "/actor1.png", "/brock.png", "/Guanyu_1.png", "/Xiaodao.png", "/Effect.png", "/Dragon.png", "/Snake.png", "/Solider.png",
        "/Fire_light.png"
    };
    public static final String[] mapImageNames = {
        "/newtilecity.png", "/tilekit.png", "/indoor_tile.png", "/tilkt2.png"
    };

    static {
        Font.getFont(0, 0, 16);
    }

    public GameState() {
        // System.currentTimeMillis makes the seed differ between runs. Two instances built in the
        // same millisecond reseed to the same sequence.
        random.setSeed(System.currentTimeMillis());
    }

    public static final void updateActors() {
        // Every slot must be non-null. The loop has no null check, so an empty slot would throw
        // before the camera moves.
        for (int i = 0; i < actors.length; i++) {
            actors[i].update();
        }

        // Runs once, after all actors have updated, so it sees the positions from this frame.
        updateCamera(false);
    }

    public static final void drawActors() {
        // Copies references only. The actor objects are shared, and just the order in actorsByY
        // changes.
        System.arraycopy(actors, 0, actorsByY, 0, actors.length);
        // Sorts the whole copy in place. For example, keys 3,1,2 become 1,2,3, so lower keys come
        // first.
        sortActorsByY(0, actors.length - 1, actorsByY);
        for (int i = 0; i < actors.length; i++) {
            // Needs both bit 8 of flags and isVisible. If either fails, the actor is skipped for
            // this frame.
            if ((actorsByY[i].flags & 8) == 0 || !actorsByY[i].isOnScreen()) {
                continue;
            }

            actorsByY[i].draw(cameraX, cameraY);
        }
    }

    public static final void drawTalkBubble() {
        if (showTalkBubble) {
            // Limits drawing to the 176 by 204 pixel area starting at the top-left corner.
            GameCanvas.graphics.setClip(0, 0, 176, 204);
            try {
                // Loads the image on first use and keeps it in the static field, so later frames
                // reuse it. A failed load is swallowed and leaves the field null.
                if (talkBubbleImage == null) {
                    talkBubbleImage = Image.createImage("/talk.png");
                }
            } catch (Exception e) {
            }
            // Converts world to screen position and anchors the image at its horizontal centre and
            // top. For example, talkBubbleX 100 with cameraX 40 gives x 68, and talkBubbleY 150
            // with cameraY 30 gives y 62.
            GameCanvas.graphics.drawImage(talkBubbleImage, talkBubbleX - cameraX + 8, talkBubbleY - cameraY - 58, 1 | 16);
            showTalkBubble = false;
        }
    }

    // Quicksort of actors by sort key (draw order)
    public static final void sortActorsByY(int lo, int hi, Actor[] actorList) {
        // Stops on ranges of zero or one element. This ends the recursion, including the calls
        // with i - 1 below lo or i + 1 above hi.
        if (hi <= lo) {
            return;
        }

        // Uses the last element as the pivot. i scans up from lo and j scans down from hi, and
        // each stops on a key that belongs on the other side.
        int i = lo - 1;
        int j = hi;
        int pivot = (actorList[hi]).posY;

        while (true) {
            i++;
            // The i scan can never pass hi, because actorList[hi] holds the pivot itself and is not
            // less than it.
            if ((actorList[i]).posY < pivot) {
                continue;
            }
            do {
                j--;
            } while (pivot < (actorList[j]).posY && j != lo);
            // Once the scans meet, everything left of i is at most the pivot and everything right
            // of j is at least it.
            if (i >= j) {
                break;
            }
            Actor tmp = actorList[i];
            actorList[i] = actorList[j];
            actorList[j] = tmp;
        }
        // Moves the pivot into its final slot i. With keys 3,1,2, the first pass swaps to 1,3,2,
        // then i stops at 1, and this swap gives 1,2,3.
        Actor tmp = actorList[i];
        actorList[i] = actorList[hi];
        actorList[hi] = tmp;
        sortActorsByY(lo, i - 1, actorList);
        sortActorsByY(i + 1, hi, actorList);
    }

    // Runs the script of the NPC being talked to, chosen by its name
    public final void dispatchActionByName() {
        // The tests run in order and the first match wins. If no name matches, nothing runs.
        if (touchedActor.name.equals("\u699c\u6587")) {
            talkToNoticeBoard();
        } else if (touchedActor.name.equals("\u5c0f\u5e7f\u544a")) {
            openNorthGate();
        } else if (touchedActor.name.equals("\u5218\u5907")) {
            talkToLiuBei();
        } else if (touchedActor.name.equals("\u72ee\u5b50\u5934")) {
            talkToShiziTou();
        } else if (touchedActor.name.equals("\u5ba2\u6808\u8001\u677f")) {
            talkToInnkeeper();
        } else if (touchedActor.name.equals("\u5317\u95e8")) {
            talkToNorthGate();
        } else if (touchedActor.name.equals("\u963f\u82b1")) {
            talkToAHua();
        } else if (touchedActor.name.equals("\u5b98\u5175")) {
            talkToSoldier();
        } else if (touchedActor.name.equals("\u5b88\u6865\u4eba")) {
            talkToBridgeKeeper();
        } else if (touchedActor.name.equals("\u987e\u53d1\u8d22")) {
            talkToGuFacai();
        } else if (touchedActor.name.equals("\u51cc\u8001\u5934")) {
            talkToOldLing();
        } else if (touchedActor.name.equals("\u5c0f\u5200")) {
            talkToXiaodao();
        } else if (touchedActor.name.equals("\u732a\u5927\u6212")) {
            offerIdentifyMenu();
        } else if (touchedActor.name.equals("\u963f\u771f")) {
            talkToAZhen();
        } else if (touchedActor.name.equals("A")) {
            talkToActorA();
        } else if (touchedActor.name.equals("B")) {
            talkToActorB();
        } else if (touchedActor.name.equals("C")) {
            talkToActorC();
        } else if (touchedActor.name.equals("D")) {
            talkToActorD();
        } else if (touchedActor.name.equals("E")) {
            talkToActorE();
        } else if (touchedActor.name.equals("F")) {
            talkToActorF();
        } else if (touchedActor.name.equals("G")) {
            talkToActorG();
        } else if (touchedActor.name.equals("H")) {
            talkToActorH();
        } else if (touchedActor.name.equals("I")) {
            talkToActorI();
        } else if (touchedActor.name.equals("\u5f20\u98de")) {
            talkToZhangFei();
        } else if (touchedActor.name.equals("\u5978\u5546")) {
            talkToProfiteer();
        } else if (touchedActor.name.equals("\u9e21\u4f2f")) {
            talkToUncleJi();
        } else if (touchedActor.name.equals("\u6811\u4f2f")) {
            talkToUncleShu();
        } else if (touchedActor.name.equals("\u6e56\u5973")) {
            talkToLakeGirl();
        } else if (touchedActor.name.equals("\u6740\u624b")) {
            talkToAssassin();
        } else if (touchedActor.name.equals("\u5173\u7fbd")) {
            talkToGuanYu();
        } else if (touchedActor.name.equals("\u5907\u513f")) {
            talkToBeiEr();
        } else if (touchedActor.name.equals("\u62a5\u540d\u5b98")) {
            talkToRegistrar();
        } else if (touchedActor.name.equals("\u6d2a\u667a")) {
            talkToHongZhi();
        } else if (touchedActor.name.equals("\u8001\u6c49")) {
            talkToOldMan();
        } else if (touchedActor.name.equals("\u5927\u54e5")) {
            talkToBigBrother();
        } else if (touchedActor.name.equals("\u4ec0\u957f")) {
            talkToSquadLeader();
        } else if (touchedActor.name.equals("\u5f20\u5c0f\u75af")) {
            talkToZhangXiaofeng();
        } else if (touchedActor.name.equals("\u8fb9\u6210\u4ec1")) {
            talkToBianChengren();
        } else if (touchedActor.name.equals("\u6ee8\u6ee8")) {
            talkToBinbin();
        } else if (touchedActor.name.equals("\u674e\u9999")) {
            talkToLiXiang();
        } else if (touchedActor.name.equals("\u5c0f\u6740\u624b")) {
            talkToYoungAssassin();
        } else if (touchedActor.name.equals("\u5e86\u5ac2")) {
            talkToQingSao();
        } else if (touchedActor.name.equals("\u5e86\u5ac2\u7684\u513f\u5b50")) {
            talkToQingSaoSon();
        } else if (touchedActor.name.equals("\u5a01\u9707\u5929")) {
            talkToWeiZhentian();
        } else if (touchedActor.type == 8 && touchedActor.animation == 8) {
            giveItemAndMoney();
        } else if (touchedActor.name.equals("\u9274\u5b9a\u4eba")) {
            offerShop();
        } else if (touchedActor.name.equals("\u72c2\u86c7")) {
            talkToKuangShe();
        } else if (touchedActor.name.equals("\u9f99")) {
            talkToDragon();
        } else if (touchedActor.name.equals("\u5546\u4eba")) {
            talkToMerchant();
        } else if (touchedActor.name.equals("\u60ca\u7834\u5929")) {
            talkToJingPotian();
        }
    }

    public static final void drawChoiceDialog() {
        // Alternates frames. After a confirm the next call draws nothing and only clears
        // dialogClosed and selecting, so one press is not read twice.
        if (!dialogClosed) {
            GameCanvas.graphics.setFont(defaultFont);
            GameCanvas.graphics.setClip(0, 0, 176, 204);

            // Draws the frame first so the text lands on top of it.
            drawMenuFrame(dialogRows);

            if (choiceIndex == 0) {
                GameCanvas.graphics.setColor(0xff0000);
            } else {
                GameCanvas.graphics.setColor(0);
            }

            // Drops the first pageStart characters. charOffset then skips further characters of this
            // substring when the loop starts.
            String text = dialog.substring(pageStart);
            int lineWidth = 0;
            StringBuffer buffer = new StringBuffer();
            // Centres two lines and their 3 pixel gap on y 102. With a 14 pixel font, (28 + 3) >>
            // 1 gives 15, so y is 87.
            int y = 102 - (((defaultFont.getHeight() << 1) + 3) >> 1);

            // Wrap lines at 136 px; '#' forces a line break
            for (int pos = charOffset; pos < text.length(); pos++) {
                char ch = text.charAt(pos);

                // A '#' forces a break, except as the very first character scanned. There it
                // passes through here and is then not added to the buffer.
                if (lineWidth + defaultFont.charWidth(ch) <= 136 && (ch != 35 || pos == charOffset)) {
                    lineWidth += defaultFont.charWidth(ch);
                } else {
                    // StringBuffer.delete clamps its end to the buffer length, so delete(0, pos)
                    // clears the whole buffer whenever pos is at least that long.
                    lineWidth = 0;
                    String segment = buffer.toString();
                    buffer.delete(0, pos);

                    // The anchor is horizontal centre and top, so x 88 centres each line in the
                    // 176 pixel clip.
                    GameCanvas.graphics.drawString(segment, 88, y, 16 | 1);

                    // Moves down one font height plus 3 pixels for the next line.
                    y += 3 + defaultFont.getHeight();
                    // Stops drawing once y reaches the frame's bottom limit.
                    if (y - (menuFrameTop + 10) >= 20 * dialogRows) {
                        break;
                    }

                    // Every line after the first uses the colour opposite to the one picked above.
                    if (choiceIndex == 0) {
                        GameCanvas.graphics.setColor(0);
                    } else {
                        GameCanvas.graphics.setColor(0xff0000);
                    }
                }

                // A '#' is never added to the buffer, so the break marker never shows on screen.
                if (ch != 35) {
                    buffer.append(ch);
                    // The last line is drawn here because the loop breaks only on overflow or '#',
                    // so the final segment would otherwise never be drawn.
                    if (pos == text.length() - 1) {
                        String segment = buffer.toString();
                        GameCanvas.graphics.drawString(segment, 88, y, 16 | 1);
                    }
                }
            }

            // The colour choice changes only on this frame's keys, so it takes effect from the
            // next drawn frame.
            if (GameCanvas.isPressed(8)) {
                choiceIndex = 1;
            } else if (GameCanvas.isPressed(4)) {
                choiceIndex = 0;
            }

            // Confirming resets both offsets and clears dialog. A caller must set new text
            // before the next drawing frame, because the substring call would throw on null.
            if (GameCanvas.isPressed(256)) {
                charOffset = 0;
                pageStart = 0;
                dialogClosed = true;
                dialog = null;
                System.gc();
                return;
            }
        } else {
            // This frame draws nothing. It only re-arms drawChoiceDialog and clears selecting.
            dialogClosed = false;
            selecting = false;
        }
    }
    // ===== Dialog boxes (choice, centred, paged, portrait), scene curtain, warning title and digits =====
    /*
     * Draws the game's dialog boxes, a warning title, digit strings and a curtain-style scene
     * transition on a 176x204 area of GameCanvas.graphics, all through static fields shared with the
     * rest of the program. Each draw method is meant to be called once per frame. The dialog methods
     * walk dialog page by page, using pageStart and charOffset as the read position, and move on
     * when key 256 is pressed. Closing a dialog sets dialogClosed and nulls dialog, and the
     * following call only clears dialogClosed. updateTransition runs its own two-phase animation,
     * driven by curtainPhase and curtainStep, and then switches the canvas state.
     */

    /**
     * Set to true on closing steps before the key check; drawCenteredDialog clears it on the call after a close.
     */
    public static boolean useCenteredDialog;
    public static int lineIndex;
	

	
	 public static final void drawCenteredDialog()
	  {
	    if (!dialogClosed)
	    {
	     GameCanvas.graphics.setFont(defaultFont);
	      GameCanvas.graphics.setClip(0, 0, 176, 204);
          drawMenuFrame(3);
	      GameCanvas.graphics.setColor(0);
	      int lineWidth = 0;
	      StringBuffer buffer = new StringBuffer();
	      // Centers a two-line block around y 102, half the screen height; for example, a 12-pixel
	      // font gives 102 - (27 >> 1) = 89.
	      int y = (102 - (defaultFont.getHeight() * 2 + 3 >> 1));
	      for (int charIndex = 0; charIndex < dialog.length(); charIndex++)
	      {
	        char c = dialog.charAt(charIndex);
	        // '#' ends a centered line
	        if (c != '#' || charIndex == charOffset)
	        {
	          lineWidth += defaultFont.charWidth(c);
	        }
	        else
	        {
	          // The StringBuffer.delete end index is clamped to the buffer length, and charIndex is never
	          // smaller than that length, so the buffer is emptied. Anchor 17 is TOP|HCENTER
	          // around x 88.
	          String segment = buffer.toString();
	          buffer.delete(0, charIndex);
	          GameCanvas.graphics.drawString(segment, 88, y, 17);
	          // Moves down one line plus a 3-pixel gap, and stops when the offset from
	          // menuFrameTop + 10 exactly equals 20 * dialogRows.
	          if ((y += 3 + defaultFont.getHeight()) - (menuFrameTop + 10) == 20 * dialogRows) {
	            break;
	          }
	        }
	        if(c!= '#')
	        {
	        	buffer.append(c);
		        // Text without a closing '#' still gets its last line drawn once the final
		        // character is reached.
		        if (charIndex == dialog.length() - 1)
		        {
		          String segment = buffer.toString();
		          GameCanvas.graphics.drawString(segment, 88, y, 17);
		        }
	        }
	      }
	      if (GameCanvas.isPressed(256))
	      {
	        dialogClosed = true;
	        dialog = null;
	      }
	    }
	    else
	    {
	      // Runs on the call after a close and also clears useCenteredDialog.
	      dialogClosed = false;
	      useCenteredDialog = false;
	    }
	  }

	 
	 public static final void drawPagedDialog()
	  {
	    if (!dialogClosed)
	    {
	      GameCanvas.graphics.setFont(defaultFont);
	      GameCanvas.graphics.setClip(0, 0, 176, 204);
	      drawMenuFrame(dialogRows);
	      GameCanvas.graphics.setColor(0);
	      // '^' separates pages, '#' forces a line break
	      String remainingText = dialog.substring(pageStart);
	      int pageEnd;
	      String pageText;
	      // 94 is '^'. With no '^' the rest of the text is one page and pageEnd stays -1.
	      if ((pageEnd = remainingText.indexOf(94)) == -1) {
	        pageText = remainingText;
	      } else {
	        pageText = remainingText.substring(0, pageEnd);
	      }
	      int lineWidth = 0;
	      // Lines start at x 20 and y menuFrameTop + 10; lineWidth holds the current line's width.
	      int charX = 20;
	      int y = menuFrameTop + 10;
	      int charIndex;
	      for (charIndex = charOffset; charIndex < pageText.length(); charIndex++)
	      {
	        char c = pageText.charAt(charIndex);
	        // Wraps when the next character would pass 136 pixels, or at '#'. A '#' at the resume
	        // point is skipped without starting an empty line.
	        if (lineWidth + defaultFont.charWidth(c) > 136 || c == '#' && charIndex != charOffset)
	        {
	          lineWidth = 0;
	          charX = 20;
	          // Lines are 20 pixels apart. With dialogRows 3, the fourth wrap gives 60 >= 60, so
	          // the loop ends with charIndex at the first character not shown.
	          if ((y += 20) - (menuFrameTop + 10) >= 20 * dialogRows) {
	            break;
	          }
	        }
	        if (c != '#')
	        {
	          GameCanvas.graphics.drawChar(c, charX, y, 20);
	          charX += defaultFont.charWidth(c);
	          lineWidth += defaultFont.charWidth(c);
	        }
	      }
	      if (GameCanvas.isPressed(256))
	      {
	        // When the page did not fit, the next screen resumes at charIndex.
	        if (charIndex < pageText.length())
	        {
	          charOffset = charIndex;
	        }
	        else
	        {
	          // Without a '^', pageStart + pageText.length() equals dialog.length(), so this test fails
	          // and pageEnd = -1 is never added to pageStart.
	          if (pageStart + pageText.length() + 1 < dialog.length() - 1)
	          {
	            // Skips the page and its '^' separator.
	            pageStart += pageEnd + 1;
	            charOffset = 0;
	          }
	          else
	          {
	            // Last page: both positions are reset and the dialog closes.
	            charOffset = 0;
	            pageStart = 0;
	            dialogClosed = true;
	            dialog = null;
	            System.gc();
	          }
	        }
	      }
	    }
	    else
	    {
	      dialogClosed = false;
	      usePagedDialog = false;
	    }
	  }
	  
	 
	 
	  public final void drawPortraitDialog()
	  {
	    if (!dialogClosed)
	    {
	      try
	      {
	        // Loaded only once. A failed load is ignored, leaving dialogFrameImage null, and the load is
	        // tried again on the next call.
	        if (dialogFrameImage == null) {
	          dialogFrameImage = Image.createImage("/interface.png");
	        }
	      }
	      catch (Exception localException) {}
	      GameCanvas.graphics.setClip(0, 0, 176, 204);
	      drawRegion(dialogFrameImage, 0, 0, 14, 69, 0, 3, 204, 36);
	      drawRegion(dialogFrameImage, 0, 0, 14, 69, 0, 173, 204, 40);
	      drawRegion(dialogFrameImage, 17, 0, 37, 58, 0, 17, 204, 36);
	      drawRegion(dialogFrameImage, 54, 0, 15, 58, 0, 54, 204, 36);
	      drawRegion(dialogFrameImage, 54, 0, 15, 58, 2, 159, 204, 40);
	      for (int i = 0; i < 5; i++) {
	        drawRegion(dialogFrameImage, 71, 0, 15, 58, 0, 69 + i * 15, 204, 36);
	      }
	      GameCanvas.graphics.setColor(0);
	      // Pages are split the same way as in drawPagedDialog. The page's first character selects the
	      // portrait and is removed at pageText.substring(1).
	      String remainingText = GameState.dialog.substring(GameState.pageStart);
	      int pageEnd;
	      String pageText;
	      if ((pageEnd = remainingText.indexOf(94)) == -1) {
	        pageText = remainingText;
	      } else {
	        pageText = remainingText.substring(0, pageEnd);
	      }
	      // the leading digit of a page selects whose portrait is shown
	      if (pageText.startsWith("0"))
	      {
	        // Draws the player's three parts in the order 2, 0, 1, so later parts are painted over
	        // earlier ones.
	        GameState.player.sprites[2].draw(34, 196, GameState.player.mirrorFlags[0], 0);
	        GameState.player.sprites[0].draw(34, 196, GameState.player.mirrorFlags[0], 0);
	        GameState.player.sprites[1].draw(34, 196, GameState.player.mirrorFlags[0], 0);
	      }
	      else if (pageText.startsWith("1"))
	      {
	        // An actor of kind 3 in pose 21 is briefly switched to animation 13 for its portrait,
	        // then set back to 21.
	        if ((GameState.touchedActor.type == 3) && 
	          (GameState.touchedActor.animation == 21))
	        {
	          GameState.touchedActor.setAnimation(13, true);
	          GameState.touchedActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.touchedActor.frameId);
	          GameState.touchedActor.setAnimation(21, true);
	        }
	        else
	        {
	          GameState.touchedActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.touchedActor.frameId);
	        }
	      }
	      else if (pageText.startsWith("2"))
	      {
	        // Each touchedActor name maps to a partner found in actors by name. If several match, the last
	        // one wins. The draw takes touchedActor.mirrorFlags[0] but the partner's frameData and frameId.
	        if (GameState.touchedActor.name.equals("凌老头"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("猪大戒")) {
	              GameState.portraitActor = GameState.actors[j];
	            }
	          }
	          GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	        }
	        else if (GameState.touchedActor.name.equals("小刀"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("关羽")) {
	              GameState.portraitActor = GameState.actors[j];
	            }
	          }
	          GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	        }
	        else if (GameState.touchedActor.name.equals("狮子头"))
	        {
	          // The shiziTouStep field of this instance chooses between the two partners.
	          if (this.shiziTouStep == 3)
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("张飞")) {
	                GameState.portraitActor = GameState.actors[j];
	              }
	            }
	            GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	          }
	          else
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("刘备")) {
	                GameState.portraitActor = GameState.actors[j];
	              }
	            }
	            GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	          }
	        }
	        else if ((GameState.touchedActor.name.equals("官兵")) || (GameState.touchedActor.name.equals("客栈老板")) || (GameState.touchedActor.name.equals("张飞")))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("刘备")) {
	              GameState.portraitActor = GameState.actors[j];
	            }
	          }
	          GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	        }
	        else if (GameState.touchedActor.name.equals("C"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("C1")) {
	              GameState.portraitActor = GameState.actors[j];
	            }
	          }
	          GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	        }
	        else if (GameState.touchedActor.name.equals("E"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("E1")) {
	              GameState.portraitActor = GameState.actors[j];
	            }
	          }
	          GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	        }
	        else if (GameState.touchedActor.name.equals("H"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("H1")) {
	              GameState.portraitActor = GameState.actors[j];
	            }
	          }
	          GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	        }
	        else if (GameState.touchedActor.name.equals("关羽"))
	        {
	          // The guanYuStep field of this instance chooses the partner.
	          if (this.guanYuStep <= 2)
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("小刀")) {
	                GameState.portraitActor = GameState.actors[j];
	              }
	            }
	            GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	          }
	          else
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("张飞")) {
	                GameState.portraitActor = GameState.actors[j];
	              }
	            }
	            GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	          }
	        }
	      }
	      else if ((pageText.startsWith("3")) && 
	        (GameState.touchedActor.name.equals("狮子头")))
	      {
	        // A page starting with '3' draws a portrait only for this one touchedActor.
	        for (int j = 0; j < GameState.actors.length; j++) {
	          if (GameState.actors[j].name.equals("张飞")) {
	            GameState.portraitActor = GameState.actors[j];
	          }
	        }
	        GameState.portraitActor.frameData.draw(34, 196, GameState.touchedActor.mirrorFlags[0], GameState.portraitActor.frameId);
	      }
	      GameCanvas.graphics.setFont(GameState.defaultFont);
	      GameCanvas.graphics.setClip(0, 0, 176, 204);
	      String pageBody = pageText.substring(1);
	      int lineWidth = 0;
	      // Every character gets a fixed 16-pixel cell, so 96 pixels hold six per line. Drawing at
	      // charX + 8 with anchor 17 centers each glyph in its cell.
	      int charX = 59; 
	      int y = 154 + (22 - (GameState.defaultFont.getHeight() * 2 + 3 >> 1));
	      int charIndex;
	      for (charIndex = charOffset; charIndex < pageBody.length(); charIndex++)
	      {
	        char c = pageBody.charAt(charIndex);
	        if (lineWidth + 16 > 96 || c == '#' && charIndex != charOffset)
	        {
	          lineWidth = 0;
	          charX = 59;
	          // Ends once a line's offset from 154 reaches 30. With a 12-pixel font, y starts at
	          // 163, the second line is at 178 (offset 24), and the third line (193, offset 39)
	          // breaks the loop, so two lines are shown.
	          if ((y += GameState.defaultFont.getHeight() + 3) - 154 >= 30) {
	            break;
	          }
	        }
	        // '>' marks the selected line only
	        if ((c != '>' || (y - 154) / 20 == GameState.lineIndex + 1) && c != '#') {
	          // With a 12-pixel font, (y - 154) / 20 is 0 on the first line and 1 on the second.
	          // So '>' appears on the first line when lineIndex is -1 and on the second when it is
	          // 0.
	          GameCanvas.graphics.drawChar(c, charX + 8, y, 17);
	          charX += 16;
	          lineWidth += 16;
	        }
	      }
	      if (GameCanvas.isPressed(256))
	      {
	        // Here charOffset indexes into pageBody, the page without its leading digit.
	        if (charIndex < pageBody.length() - 1)
	        {
	          charOffset = charIndex;
	        }
	        else
	        {
	          // pageBody is one character shorter than the page. With no '^' the sum is
	          // dialog.length() - 1, which still fails this test.
	          if (GameState.pageStart + pageBody.length() + 1 < GameState.dialog.length() - 1)
	          {
	            GameState.pageStart += pageEnd + 1;
	            charOffset = 0;
	          }
	          else
	          {
	            charOffset = 0;
	            GameState.pageStart = 0;
	            dialogClosed = true;
	            GameState.dialog = null;
	            System.gc();
	          }
	        }
	      }
	    }
	    else
	    {
	      dialogClosed = false;
	    }
	  }

	  
	  
	 // curtain wipe: close, move actors for the next scene, then open again
	 public final void updateTransition()
	 {
	   GameCanvas.graphics.setClip(0, 0, 176, 204);
	   GameCanvas.graphics.setColor(0);
	   // While defeatTransition is set, the scene is not redrawn during the closing phase.
	   if (!defeatTransition)
	   {
	     placePlayerForScene();
	     drawActors();
	   }
	   if (curtainPhase == 0)
	   {
	     // Each bar grows 4 pixels per frame. At step 23 each bar is 92 pixels wide, 184 together,
	     // which covers the 176-pixel width.
	     if (curtainStep < 23)
	     {
	       GameCanvas.graphics.fillRect(0, 0, 4 * curtainStep, 204);
	       GameCanvas.graphics.fillRect(176 - 4 * curtainStep, 0, 4 * curtainStep, 204);
	       curtainStep += 1;
	     }
	     else
	     {
	       GameCanvas.graphics.fillRect(0, 0, 4 * curtainStep, 204);
	       GameCanvas.graphics.fillRect(176 - 4 * curtainStep, 0, 4 * curtainStep, 204);
	       // Once the screen is fully covered, scene setup for these heroes moves actors and the
	       // player, switches touchedActor to another actor, and recenters the camera before opening.
	       if (touchedActor.name.equals("猪大戒") && !defeatTransition)
	       {
	         touchedActor.posX = 162816;
	         touchedActor.posY = 132096;
	         touchedActor.flags &= ~1;
	         touchedActor.flags &= ~4;
	         touchedActor.flags &= ~2;
	         int n = 0;
	         while (n < GameState.actors.length) {
	           if (GameState.actors[n].name.equals("凌老头")) {
	             GameState.touchedActor = GameState.actors[n];
	           }
	           ++n;
	         }
	         player.posX = 143360;
	         player.posY = 137216;
	         player.setAnimation(3, true);
	         player.facing = 3;
	         GameState.updateCamera(true);
	         curtainPhase = 2;
	       }
	       else if (touchedActor.name.equals("狮子头") && !defeatTransition)
	       {
	         int n2 = 0;
	         while (n2 < GameState.actors.length) {
	           if (GameState.actors[n2].name.equals("张飞")) {
	             GameState.actors[n2].posX = 159744;
	             GameState.actors[n2].posY = 180224;
	             touchedActor = GameState.actors[n2];
	           }
	           if (GameState.actors[n2].name.equals("刘备")) {
	             GameState.actors[n2].posX = 169216;
	             GameState.actors[n2].posY = 180224;
	           }
	           ++n2;
	         }
	         player.posX = 163840;
	         player.posY = 186880;
	         player.setAnimation(1, true);
	         player.facing = 1;
	         GameState.updateCamera(true);
	         curtainPhase = 2;
	       }
	       else
	       {
	         // Any other touchedActor goes straight to the opening phase.
	         curtainPhase = 2;
	       }
	     }
	   }
	   else if (curtainPhase == 2)
	   {
	     if (defeatTransition)
	     {
	       // While defeatTransition is set, the opening phase redraws the view, camera and actors each frame,
	       // because the call at the top skipped them.
	       drawView();
	       updateCamera(true);
	       placePlayerForScene();
	       drawActors();
	     }
	     // Shrinks the bars 4 pixels per frame, mirroring the closing steps.
	     if (curtainStep > 0)
	     {
	       GameCanvas.graphics.fillRect(0, 0, 4 * curtainStep, 204);
	       GameCanvas.graphics.fillRect(176 - 4 * curtainStep, 0, 4 * curtainStep, 204);
	       curtainStep -= 1;
	     }
	     else
	     {
	       // The next canvas state is 4 after a defeat transition, 99 for one named touchedActor, and 5
	       // otherwise.
	       if (defeatTransition)
	       {
	         GameCanvas.changeState(4);
	         defeatTransition = false;
	       }
	       else if (touchedActor.name.equals("阿花"))
	       {
	         GameCanvas.changeState(99);
	       }
	       else
	       {
	         GameCanvas.changeState(5);
	       }
	       // curtainStep is already 0 here, so both counters are ready for the next transition.
	       curtainPhase = 0;
	     }
	   }
	 }
	 
	 
	 public static final void drawWarning(int warningFrame)
	  {
	    GameCanvas.graphics.setClip(0, 0, 176, 204);
	    GameCanvas.graphics.setFont(titleFont);
	    drawMenuFrame(1);
	    GameCanvas.graphics.setColor(0);
	    // The top bar is 2 * warningFrame pixels high. The bottom bar starts 2 * warningFrame pixels above the bottom
	    // and is 4 * warningFrame high, so the clip cuts its lower half.
	    GameCanvas.graphics.fillRect(0, 0, 176, 2 * warningFrame);
	    GameCanvas.graphics.fillRect(0, 204 - 2 * warningFrame, 176, 4 * warningFrame);
	    // Centers the glyphs vertically in a 48-pixel band starting at menuFrameTop.
	    int fontHeight = titleFont.getHeight();
	    // The four glyphs appear one at a time as warningFrame passes 3, 13, 23 and 33. The first two use
	    // anchor 24 (TOP|RIGHT) and the last two use 20 (TOP|LEFT).
	    if (warningFrame >= 3) {
	      GameCanvas.graphics.drawString("少", 44, menuFrameTop + (48 - fontHeight) / 2, 24);
	    }
	    if (warningFrame >= 13) {
	      GameCanvas.graphics.drawString("儿", 78, menuFrameTop + (48 - fontHeight) / 2, 24);
	    }
	    if (warningFrame >= 23) {
	      GameCanvas.graphics.drawString("不", 98, menuFrameTop + (48 - fontHeight) / 2, 20);
	    }
	    if (warningFrame >= 33) {
	      GameCanvas.graphics.drawString("宜", 132, menuFrameTop + (48 - fontHeight) / 2, 20);
	    }
	  }

	 
	 // draws the digits right to left, the last one ending at x
	 public static final void drawNumber(int n, int x, int y)
	  {
		int digit;
	    // The loop runs only while n is nonzero, so 0 draws nothing. For 47 at x 100, it draws 7
	    // at x 100 and then 4 at x 95.
	    while (n != 0)
	    {
	       digit = n % 10;
	      n /= 10;
	      // Finds the sheet cell for the digit; the cells are 5x8 pixels in a row at y 90. A
	      // negative remainder matches no cell, so only x moves.
	      for (int j = 0; j < 10; j++) {
	        if (digit == j)
	        {
	          drawRegion(spriteSheet, 5 * j, 90, 5, 8, 0, x, y, 24);
	          break;
	        }
	      }
	      x -= 5;
	    }
	  }
    // ===== Status and item screen (canvas state 7) =====
    /*
     * Holds the game's shared static state (player, images, fonts, menu cursors) and draws the
     * character and inventory menu, one frame and at most one key action per drawItemScreen call. A
     * menuState machine drives the screen: 0 shows stats and a two-column, three-row category grid, 1
     * browses the chosen category's list, 2 offers a two-option action box, and 3 shows a message box.
     * The grid position in gridRow and gridColumn picks the category for every later state, so those
     * fields stay fixed while a list is open. Stat caps cached on the stat screen bound hp and mp when
     * items are used.
     */

   /**
    * 0 grid and stats, 1 list browsing, 2 action box, 3 message box (drawn only in the consumable
    * category).
    */
   public static int menuState;
   public static String itemName;
   //物品属性
   public static int[] itemAttributes;

   /**
    * Draws the menu for the current menuState and handles its keys; each branch returns right
    * after a state-changing key, so the new state is first drawn on the next call.
    */
   public static final void drawItemScreen() {
      // The background is drawn first so every later call draws over it.
      drawBattleBackground();
      if (menuState == 0) {
         // Clearing the list position on every grid frame makes each list open at its first row.
         listTopRow = 0;
         selectedRow = 0;
         // Stats are recomputed only on request, so the grid reuses cached values from frame to
         // frame.
         if (needsRefresh) {
            maxHpStat = totalStat(0);
            maxMpStat = totalStat(1);
            attackStat = totalStat(2);
            defenseStat = totalStat(3);
            agilityStat = totalStat(4);
            // Clamping after the recompute keeps hp and mp within caps that may have fallen, e.g.
            // hp 150 with a new cap of 120 becomes 120.
            if (player.hp > maxHpStat) {
               player.hp = maxHpStat;
            }

            if (player.mp > maxMpStat) {
               player.mp = maxMpStat;
            }
         }

         // Header and the six stat label strips, 14 pixels apart from y 18, which line up with the
         // numbers drawn at y 19, 33, 47, 61, 75 and 90.
         drawRegion(spriteSheet, 75, 19, 25, 11, 0, 30, 16, 20);
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.setFont(boldFont);
         drawNumber(player.level, 73, 18);

         // The six stat label strips are taken one after another from the sprite sheet, 10 pixels
         // apart in the sheet and drawn 14 pixels apart on screen.
         for(int row = 0; row < 6; ++row) {
            drawRegion(spriteSheet, 74, 30 + 10 * row, 26, 10, 0, 79, 18 + 14 * row, 20);
         }

         // For hp and mp, the cap goes at x 154, a small sprite at x 127 and the current value at
         // x 125.
         drawNumber(maxHpStat, 154, 19);
         drawRegion(spriteSheet, 50, 90, 5, 8, 0, 127, 19, 20);
         drawNumber(player.hp, 125, 19);
         drawNumber(maxMpStat, 154, 33);
         drawRegion(spriteSheet, 50, 90, 5, 8, 0, 127, 33, 20);
         // When mp is zero or below, a fixed sprite cell is drawn in place of the number.
         if (player.mp > 0) {
            drawNumber(player.mp, 125, 33);
         } else {
            drawRegion(spriteSheet, 0, 90, 5, 8, 0, 125, 33, 20);
         }

         drawNumber(attackStat, 151, 47);
         drawNumber(defenseStat, 151, 61);
         drawNumber(agilityStat, 151, 75);
         drawNumber(player.exp, 151, 90);
         drawRegion(spriteSheet, 0, 21, 50, 69, 0, 27, 29, 20);
         // The three part sprites share one position and are drawn in the order 2, 0, 1, so part 1
         // ends up on top.
         player.sprites[2].draw(52, 82, player.mirrorFlags[0], 0);
         player.sprites[0].draw(52, 82, player.mirrorFlags[0], 0);
         player.sprites[1].draw(52, 82, player.mirrorFlags[0], 0);
         // Resets the clip to a 176 by 204 area before the grid cursor and labels are drawn.
         GameCanvas.graphics.setClip(0, 0, 176, 204);
         // Key codes 2 and 1 set the column directly, with 2 moving the cursor 68 pixels right;
         // codes 8 and 4 step the row, stopping at 2 and 0.
         if (GameCanvas.isPressed(2)) {
            gridColumn = 1;
         }

         if (GameCanvas.isPressed(1)) {
            gridColumn = 0;
         }

         if (GameCanvas.isPressed(8)) {
            gridRow = gridRow == 2 ? gridRow : gridRow + 1;
         }

         if (GameCanvas.isPressed(4)) {
            gridRow = gridRow == 0 ? gridRow : gridRow - 1;
         }

         // Cursor position by cell: column 0 or 1 gives x 22 or 90, and rows 0 to 2 give y 106,
         // 128 or 150, so row 1, column 1 puts it at (90, 128).
         drawRegion(spriteSheet, 0, 0, 67, 21, 0, 22 + gridColumn * 68, 106 + gridRow * 22, 20);
         // Each of the six labels is drawn bold in the darker brown only when its index equals
         // gridRow*2+gridColumn; column 0 is at x 55, column 1 at x 123, and the rows are at y
         // 109, 131 and 153.
         if ((gridRow << 1) + gridColumn == 0) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString("物品", 55, 109, 17);
         if ((gridRow << 1) + gridColumn == 1) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         // Equipment names drop their first three characters before display, so each must be at
         // least three characters long or substring throws.
         GameCanvas.graphics.drawString(player.helmetName.substring(3), 123, 109, 17);
         if ((gridRow << 1) + gridColumn == 2) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString(player.weaponName.substring(3), 55, 131, 17);
         if ((gridRow << 1) + gridColumn == 3) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString(player.armorName.substring(3), 123, 131, 17);
         if ((gridRow << 1) + gridColumn == 4) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         // The exercise label is drawn in full, unlike the equipment names around it.
         GameCanvas.graphics.drawString(player.bookName, 55, 153, 17);
         if ((gridRow << 1) + gridColumn == 5) {
            GameCanvas.graphics.setColor(71, 37, 20);
            GameCanvas.graphics.setFont(boldFont);
         } else {
            GameCanvas.graphics.setColor(97, 33, 2);
            GameCanvas.graphics.setFont(defaultFont);
         }

         GameCanvas.graphics.drawString(player.shoesName.substring(3), 123, 153, 17);
         // Key 8192 leaves the menu through canvas state 4; 4096 or 256 opens the list for the
         // highlighted cell.
         if (GameCanvas.isPressed(8192)) {
            GameCanvas.changeState(4);
            return;
         }
         if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(256)) {
            menuState = 1;
            return;
         }
      } else {
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.setFont(smallFont);
         // The switch below always assigns this, because the grid clamping keeps the index within
         // 0..5.
         String[] entryNames = null;

         // Picks the list and its title from the grid cell, e.g. gridRow 1 and gridColumn 1 give
         // 3, the armour list.
         switch((gridRow << 1) + gridColumn) {
         case 0:
            GameCanvas.graphics.drawString("物品", 88, 15, 17);
            entryNames = player.consumableNames;
            break;
         case 1:
            GameCanvas.graphics.drawString("头盔", 88, 15, 17);
            entryNames = player.helmetBag;
            break;
         case 2:
            GameCanvas.graphics.drawString("武器", 88, 15, 17);
            entryNames = player.weaponBag;
            break;
         case 3:
            GameCanvas.graphics.drawString("铠甲", 88, 15, 17);
            entryNames = player.armorBag;
            break;
         case 4:
            GameCanvas.graphics.drawString("修炼", 88, 15, 17);
            entryNames = player.bookBag;
            break;
         case 5:
            GameCanvas.graphics.drawString("靴子", 88, 15, 17);
            entryNames = player.shoesBag;
         }

         int nameCount = 0;
         // Consumables and unidentified slots share one list: rows 0..validItems-1 come from
         // entryNames, and the rows after them stand for the filled player.unidentifiedItems entries in order.
         if ((gridRow << 1) + gridColumn == 0) {   //消耗品列表
            int validItems = 0;
            int validSlots = 0;

            // Empty strings mark free name entries and -1 marks a free slot; neither adds to
            // totalItems.
            for(int index = 0; index < entryNames.length; ++index) {
               if (!entryNames[index].equals("")) {
                  ++validItems;
               }
            }

            for(int index = 0; index < player.unidentifiedItems.length; ++index) {
               if (player.unidentifiedItems[index] != -1) {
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
               // slides down to end on it (listTopRow 0, selectedRow 3 gives listTopRow 1); if it
               // is one above the top, the window starts at it. Only one-row steps are handled,
               // which is all the keys make.
               int visibleRows = totalItems < 3 ? totalItems : 3;
               if (selectedRow == listTopRow + visibleRows) {
                  listTopRow = selectedRow - visibleRows + 1;
               } else if (selectedRow == listTopRow - 1) {
                  listTopRow = selectedRow;
               }

               GameCanvas.graphics.setColor(0);

               for(int index = listTopRow; index < listTopRow + visibleRows; ++index) {
                  if (index < validItems) {   //绘制物品列表
                     if (selectedRow == index) {
                        GameCanvas.graphics.setColor(16711680);
                     }

                     // Name at x 30 and " x " at x 110, with the count from field 6 of the item's
                     // seven-int record right-aligned at x 145.
                     GameCanvas.graphics.drawString(entryNames[index], 30, y, 20);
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
                        String statusName = "";
                        // Only status code 2 gets a name here; any other non-zero code leaves the
                        // second line without one.
                        if (player.consumableData[selectedRow * 7 + 4] == 2) {
                           statusName = "中毒";
                        }

                        GameCanvas.graphics.drawString(new StringBuffer().append("使敌人").append(statusName).toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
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

                        String statusName = "";
                        // Codes 3 and 1 get state names here; other codes leave the name empty.
                        if (player.consumableData[selectedRow * 7 + 4] == 3) {
                           statusName = "亢奋状态";
                        } else if (player.consumableData[selectedRow * 7 + 4] == 1) {
                           statusName = "正常状态";
                        }

                        // When a recovery line was drawn the state line goes below the middle;
                        // otherwise it is raised by half the font height.
                        if (player.consumableData[selectedRow * 7 + 2] != 0 || player.consumableData[selectedRow * 7 + 1] != 0) {
                           GameCanvas.graphics.drawString(new StringBuffer().append("进入").append(statusName).toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
                        } else {
                           GameCanvas.graphics.drawString(new StringBuffer().append("进入").append(statusName).toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), 17);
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
                  drawScrollArrows(listTopRow, totalItems);
               }
            }

            // Up and down keys keep selectedRow within 0..totalItems-1. Code 4352, the sum of 4096
            // and 256, opens the action box, or returns to the grid when the list is empty.
            if (menuState == 1) {   //消耗品物品选择
               if (GameCanvas.isPressed(8)) {
                  if (totalItems == 0) {
                     selectedRow = 0;
                  } else {
                     selectedRow = selectedRow < totalItems - 1 ? selectedRow + 1 : totalItems - 1;
                  }
               } else if (GameCanvas.isPressed(4)) {
                  selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
               } else if (GameCanvas.isPressed(4352)) {
                  if (totalItems == 0) {
                     selectedRow = 0;
                     listTopRow = 0;
                     menuState = 0;
                  } else {
                     menuState = 2;
                  }
               }

               // Backing out resets the list position and asks for a stat refresh on the grid.
               if (GameCanvas.isPressed(8192)) {
                  menuState = 0;
                  selectedRow = 0;
                  listTopRow = 0;
                  needsRefresh = true;
                  return;
               }
            } else if (menuState == 2) {   //消耗品“使用”、“丢弃”选择
               // The upper option is bottom-anchored at y 100 and the lower one top-anchored at y
               // 104, so the two sit either side of one line; the chosen one is drawn in red
               // (0xFF0000).
               drawButtonGrid();
               if (choiceIndex == 0) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("使用", 88, 100, 33);
               if (choiceIndex == 1) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("丢弃", 88, 104, 17);
               // Back closes the box without acting; keys 4 and 8 pick the upper or lower option.
               if (GameCanvas.isPressed(8192)) {
                  menuState = 1;
                  choiceIndex = 0;
                  return;
               }

               if (GameCanvas.isPressed(4)) {
                  choiceIndex = 0;
                  return;
               }

               if (GameCanvas.isPressed(8)) {
                  choiceIndex = 1;
                  return;
               }

               // Confirm: option 0 uses the item and option 1 discards it.
               if (GameCanvas.isPressed(4352)) {
                  if (choiceIndex == 0) {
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

                     player.hp += maxHpStat * player.consumableData[selectedRow * 7 + 1] / 100;
                     player.hp = player.hp >= maxHpStat ? maxHpStat : player.hp;
                     // Healing adds a share of the cap by integer division and then clamps, as
                     // done for hp just above: hp cap 200 at 30% adds 60, and mp cap 90 at 25%
                     // adds 22.
                     player.mp += maxMpStat * player.consumableData[selectedRow * 7 + 2] / 100;
                     player.mp = player.mp >= maxMpStat ? maxMpStat : player.mp;
                     // One use spends one unit of the stack; an empty stack is removed from the
                     // consumable list.
                     player.consumableData[selectedRow * 7 + 6]--;
                     if (player.consumableData[selectedRow * 7 + 6] == 0) {
                        removeAt(selectedRow, true);
                     }

                     // Uses the count from before removal: with totalItems 5, listTopRow 2 and
                     // selectedRow 4, the window moves to 1 and the selection to 3, keeping both
                     // within the four rows left.
                     if (selectedRow > totalItems - 3 && listTopRow > 0) {
                        --listTopRow;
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

                     if (selectedRow > totalItems - 3 && listTopRow > 0) {
                        --listTopRow;
                     }

                     if (selectedRow == totalItems - 1) {
                        --selectedRow;
                     }

                     // Unlike a use, a discard stays in the list so the player can keep browsing.
                     menuState = 1;
                  }

                  choiceIndex = 0;
                  return;
               }
            } else if (menuState == 3) {   //提示框
               // 12544 is 8192 + 4096 + 256, so any of the three codes used elsewhere in this
               // method closes the box back to the list.
               drawMenuFrame(1);
               GameCanvas.graphics.setColor(0);
               drawCenteredText(resultText);
               if (GameCanvas.isPressed(12544)) {
                  menuState = 1;
                  return;
               }
            }
         } else if (gridRow == 2 && gridColumn == 0) {   //心法
            for(int index = 0; index < entryNames.length; ++index) {
               if (!entryNames[index].equals("")) {
                  ++nameCount;
               }
            }

            int y = 40;
            int visibleRows = nameCount < 3 ? nameCount : 3;
            // Same three-row window logic as the consumable list.
            if (selectedRow == listTopRow + visibleRows) {
               listTopRow = selectedRow - visibleRows + 1;
            } else if (selectedRow == listTopRow - 1) {
               listTopRow = selectedRow;
            }

            GameCanvas.graphics.setColor(0);

            for(int index = listTopRow; index < listTopRow + visibleRows; ++index) {
               GameCanvas.graphics.drawString(entryNames[index], 30, y, 20);
               GameCanvas.graphics.drawString(new StringBuffer().append(player.bookBagStats[index * 7 + 5]).append("级").toString(), 120, y, 20);
               if (selectedRow == index) {
                  GameCanvas.graphics.setColor(16711680);
               }

               GameCanvas.graphics.drawString(entryNames[index], 30, y, 20);
               GameCanvas.graphics.drawString(new StringBuffer().append(player.bookBagStats[index * 7 + 5]).append("级").toString(), 120, y, 20);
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
            if (entryNames[selectedRow].equals("玄武真经")) {
               GameCanvas.graphics.drawString("提高攻击力上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.bookBagStats[selectedRow * 7 + 2]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (entryNames[selectedRow].equals("地灵真经")) {
               GameCanvas.graphics.drawString("提高防御力上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.bookBagStats[selectedRow * 7 + 3]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (entryNames[selectedRow].equals("腾云神功")) {
               GameCanvas.graphics.drawString("提高敏捷上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.bookBagStats[selectedRow * 7 + 4]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (entryNames[selectedRow].equals("心照经")) {
               GameCanvas.graphics.drawString("提高技能值上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.bookBagStats[selectedRow * 7 + 1]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            } else if (entryNames[selectedRow].equals("太玄神功")) {
               GameCanvas.graphics.drawString("提高生命值上限", 88, 40 + 3 * (font.getHeight() + 3) + 30 - 3, 33);
               GameCanvas.graphics.drawString(new StringBuffer().append("").append(player.bookBagStats[selectedRow * 7]).append("%").toString(), 88, 40 + 3 * (font.getHeight() + 3) + 30 + 3, 17);
            }

            if (nameCount > 3) {
               drawScrollArrows(listTopRow, nameCount);
            }

            // List keys behave as in the consumable list, but here confirming on an empty list
            // also asks for a stat refresh.
            if (menuState == 1) {
               if (GameCanvas.isPressed(8)) {
                  if (nameCount == 0) {
                     selectedRow = 0;
                  } else {
                     selectedRow = selectedRow < nameCount - 1 ? selectedRow + 1 : nameCount - 1;
                  }
               } else if (GameCanvas.isPressed(4)) {
                  selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
               } else if (GameCanvas.isPressed(4352)) {
                  if (nameCount == 0) {
                     menuState = 0;
                     selectedRow = 0;
                     listTopRow = 0;
                     needsRefresh = true;
                  } else {
                     menuState = 2;
                  }
               }

               // In replaceMode mode, back jumps to the first category with the message-box state
               // instead of returning to the grid.
               if (GameCanvas.isPressed(8192)) {
                  if (replaceMode) {
                     gridColumn = 0;
                     gridRow = 0;
                     menuState = 3;
                     replaceMode = false;
                     choiceIndex = 0;
                     return;
                  } else {
                     menuState = 0;
                     selectedRow = 0;
                     listTopRow = 0;
                     needsRefresh = true;
                     return;
                  }
               }
            } else if (menuState == 2) {
               // The upper option equips the technique and the lower one returns to the list.
               drawButtonGrid();
               if (choiceIndex == 0) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("装备", 88, 100, 33);
               if (choiceIndex == 1) {
                  GameCanvas.graphics.setColor(16711680);
               } else {
                  GameCanvas.graphics.setColor(0);
               }

               GameCanvas.graphics.drawString("返回", 88, 104, 17);
               if (GameCanvas.isPressed(8192)) {
                  menuState = 1;
                  choiceIndex = 0;
                  return;
               }

               if (GameCanvas.isPressed(4)) {
                  choiceIndex = 0;
                  return;
               }

               if (GameCanvas.isPressed(8)) {
                  choiceIndex = 1;
                  return;
               }

               // Equipping calls equipSelectedRow and asks for a stat refresh, so the grid shows the new
               // caps.
               if (GameCanvas.isPressed(4352)) {
                  if (choiceIndex == 0) {
                     equipSelectedRow();
                     needsRefresh = true;
                     menuState = 0;
                     return;
                  }

                  choiceIndex = 0;
                  menuState = 1;
                  return;
               }
            }
         } else {
            // Covers the remaining categories, 1, 2, 3 and 5: helmet, weapon, armour and boots.
            for(int index = 0; index < entryNames.length; ++index) {   //装备列表
               if (!entryNames[index].equals("")) {
                  ++nameCount;
               }
            }
            // An empty category shows a placeholder and skips both the description box and the
            // stats.
            if (nameCount == 0) {   //暂无装备
               GameCanvas.graphics.setColor(0);
               GameCanvas.graphics.drawString("暂无", 88, 102, 17);
            } else {
               int y = 40;
               int visibleRows = nameCount < 3 ? nameCount : 3;
               if (selectedRow == listTopRow + visibleRows) {   //光标跟随，最多显示3项
                  listTopRow = selectedRow - visibleRows + 1;
               } else if (selectedRow == listTopRow - 1) {
                  listTopRow = selectedRow;
               }

               GameCanvas.graphics.setColor(0);

               // Equipment rows are centred at x 88, with the selected one redrawn in red.
               for(int index = listTopRow; index < listTopRow + visibleRows; ++index) {   //渲染装备名称
                  GameCanvas.graphics.drawString(entryNames[index], 88, y, 17);
                  if (selectedRow == index) {
                     GameCanvas.graphics.setColor(16711680);
                  }

                  GameCanvas.graphics.drawString(entryNames[index], 88, y, 17);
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
               int[] entryStats = null;
               if (gridRow == 1 && gridColumn == 0) {   //武器
                  entryStats = player.weaponBagStats;
               } else if (gridRow == 0 && gridColumn == 1) {   //头盔
                  entryStats = player.helmetBagStats;
               } else if (gridRow == 1 && gridColumn == 1) {   //铠甲
                  entryStats = player.armorBagStats;
               } else if (gridRow == 2 && gridColumn == 1) {   //靴子
                  entryStats = player.shoesBagStats;
               }

               // Non-negative values get an explicit plus sign because negative numbers already
               // print their minus: 10 in field 0 gives 命+10%, and -3 in field 2 gives 攻-3.
               String sign;
               if (entryStats[selectedRow * 6] < 0) {
                  sign = "";
               } else {
                  sign = "+";
               }

               // First line: hp percent right-aligned at x 86 and mp percent left-aligned at x 90,
               // both bottom-anchored. Second line: attack left, defence centred, agility right.
               // The lines are placed one list row lower than in the other description boxes.
               GameCanvas.graphics.drawString(new StringBuffer().append("命").append(sign).append(entryStats[selectedRow * 6]).append("%").toString(), 86, 40 + 4 * (font.getHeight() + 3) + 30 - 3, 40);
               if (entryStats[selectedRow * 6 + 1] < 0) {
                  sign = "";
               } else {
                  sign = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("内").append(sign).append(entryStats[selectedRow * 6 + 1]).append("%").toString(), 90, 40 + 4 * (font.getHeight() + 3) + 30 - 3, 36);
               if (entryStats[selectedRow * 6 + 2] < 0) {
                  sign = "";
               } else {
                  sign = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("攻").append(sign).append(entryStats[selectedRow * 6 + 2]).toString(), 26, 40 + 4 * (font.getHeight() + 3) + 30 + 3, 20);
               if (entryStats[selectedRow * 6 + 3] < 0) {
                  sign = "";
               } else {
                  sign = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("防").append(sign).append(entryStats[selectedRow * 6 + 3]).toString(), 90, 40 + 4 * (font.getHeight() + 3) + 30 + 3, 17);
               if (entryStats[selectedRow * 6 + 4] < 0) {
                  sign = "";
               } else {
                  sign = "+";
               }

               GameCanvas.graphics.drawString(new StringBuffer().append("敏").append(sign).append(entryStats[selectedRow * 6 + 4]).toString(), 150, 40 + 4 * (font.getHeight() + 3) + 30 + 3, 24);
               if (nameCount > 3) {
                  drawScrollArrows(listTopRow, nameCount);
               }
            }

            // List keys work as in the techniques list, including the replaceMode jump on back.
            if (menuState == 1) {
               if (GameCanvas.isPressed(8)) {
                  if (nameCount == 0) {
                     selectedRow = 0;
                  } else {
                     selectedRow = selectedRow < nameCount - 1 ? selectedRow + 1 : nameCount - 1;
                  }
               } else if (GameCanvas.isPressed(4)) {
                  selectedRow = selectedRow > 0 ? selectedRow - 1 : 0;
               } else if (GameCanvas.isPressed(4352)) {
                  if (nameCount == 0) {
                     menuState = 0;
                     selectedRow = 0;
                     listTopRow = 0;
                     needsRefresh = true;
                  } else {
                     menuState = 2;
                  }
               }

               if (GameCanvas.isPressed(8192)) {
                  if (replaceMode) {
                     gridColumn = 0;
                     gridRow = 0;
                     menuState = 3;
                     replaceMode = false;
                     choiceIndex = 0;
                     return;
                  } else {
                     menuState = 0;
                     selectedRow = 0;
                     listTopRow = 0;
                     needsRefresh = true;
                     return;
                  }
               }
            } else if (menuState == 2) {
               drawButtonGrid();
               // In replaceMode mode the options are replace and keep instead of equip and discard.
               if (replaceMode) {
                  if (choiceIndex == 0) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("替换", 88, 100, 33);
                  if (choiceIndex == 1) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("不替换", 88, 104, 17);
               } else {
                  if (choiceIndex == 0) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("装备", 88, 100, 33);
                  if (choiceIndex == 1) {
                     GameCanvas.graphics.setColor(16711680);
                  } else {
                     GameCanvas.graphics.setColor(0);
                  }
                  GameCanvas.graphics.drawString("丢弃", 88, 104, 17);
               }

               if (GameCanvas.isPressed(8192)) {
                  menuState = 1;
                  choiceIndex = 0;
                  return;
               }
               if (GameCanvas.isPressed(4)) {
                  choiceIndex = 0;
                  return;
               }
               if (GameCanvas.isPressed(8)) {
                  choiceIndex = 1;
                  return;
               }
               // Confirm: option 0 equips or replaces, and option 1 keeps the current item or
               // discards it.
               if (GameCanvas.isPressed(4352)) {   //装备
                  if (choiceIndex == 0) {
                     if (!replaceMode) {
                        equipSelectedRow();
                        needsRefresh = true;
                        menuState = 0;
                        return;
                     }

                     // Replacement equips the pending item into the selected row, removes the
                     // source entry at pendingIdentifyRow, and resets the grid to the first cell.
                     player.storeInBag(rolledCategory, itemName, itemAttributes, selectedRow);
                     removeAt(pendingIdentifyRow, false);
                     gridRow = 0;
                     gridColumn = 0;
                     replaceMode = false;
                     needsRefresh = true;
                     menuState = 0;
                     // When identifyPhase is 3, the list position is cleared and control moves to
                     // canvas state 10; otherwise the grid shows again.
                     if (identifyPhase == 3) {
                        identifyPhase = 0;
                        selectedRow = 0;
                        listTopRow = 0;
                        GameCanvas.changeState(10);
                        return;
                     }
                  } else {
                     // In replace mode the lower option keeps the current equipment and goes back
                     // to the list; otherwise it discards the selected row through removeRow.
                     choiceIndex = 0;
                     if (replaceMode) {
                        menuState = 1;
                        return;
                     }

                     removeRow();
                     // row is the count from before removal: with 4 rows, listTopRow 1 and
                     // selectedRow 3, both move up by one, to 0 and 2.
                     if (selectedRow > nameCount - 3 && listTopRow > 0) {
                        --listTopRow;
                     }

                     if (selectedRow == nameCount - 1) {
                        --selectedRow;
                     }

                     menuState = 1;
                  }
               }

            }
         }
      }
   }
    // ===== Inventory changes (consumables, unidentified items, equipment rows) and the shop =====
    /*
     * Holds the game's shared static state (player, item tables, images, fonts, menu cursors) and the
     * routines that edit the player's inventory, unidentified items and equipment rows, plus the shop
     * screen. The inventory is parallel arrays: consumableNames with consumableData at stride 7. Item definitions
     * are itemNames with itemData at stride 6, and the price sits at offset 5. updateShop runs once
     * per frame: it draws through drawShop, reads keys, charges gold and calls addItem, with shopPhase
     * switching between browsing and a message box. removeRow and equipSelectedRow pick one of five equipment
     * categories from (gridRow << 1) + gridColumn and act on selectedRow.
     */

    int state;

    // Each inventory slot holds 6 stat values followed by a count.
    public static final void addItem(int itemId) {
        // The first pass stacks onto the first slot with the same name whose count is below 99.
        // For example, a slot 2 with count 5 has slotStats[20] raised to 6. If no stack fits, the
        // second pass fills the first slot whose name is empty, and if none exists the item is
        // silently dropped.
        int nextSlot = 0;
        int slotCount = player.consumableNames.length;
        for (int stackSlot = 0; stackSlot < slotCount; stackSlot++) {
            // A stack already at 99 is skipped rather than rejected, so a second stack of the same
            // item can start in an empty slot.
            if (itemNames[itemId].equals(player.consumableNames[stackSlot]) && player.consumableData[(stackSlot * 7) + 6] < 99) {
                player.consumableData[(stackSlot * 7) + 6]++;
                return;
            }
        }
        while (true) {
            int candidateSlot = nextSlot;
            if (candidateSlot >= slotCount) {
                return;
            }
            // An empty name marks a free slot; removeAt writes that same value when it clears the
            // last slot.
            if (player.consumableNames[candidateSlot].equals("")) {
                player.consumableNames[candidateSlot] = itemNames[itemId];
                // Copies the item's six definition values into the slot's first six stats, then
                // sets the count at offset 6 to 1.
                for (int stat = 0; stat < 6; stat++) {
                    player.consumableData[(candidateSlot * 7) + stat] = itemData[(itemId * 6) + stat];
                }
                player.consumableData[(candidateSlot * 7) + 6] = 1;
                return;
            }
            nextSlot = candidateSlot + 1;
        }
    }

    public static final void addUnidentifiedItem(int level) {
        // Puts level into the first entry equal to -1 among the first 10 of player.unidentifiedItems. If none
        // is free, the id is discarded.
        int nextSlot = 0;
        while (true) {
            int slot = nextSlot;
            if (slot < player.unidentifiedItems.length) {
                if (player.unidentifiedItems[slot] == -1) {
                    player.unidentifiedItems[slot] = level;
                    return;
                }
                nextSlot = slot + 1;
            } else {
                return;
            }
        }
    }

    public static final void removeAt(int index, boolean fromConsumables) {
        // When fromConsumables is true, slot index is removed from the inventory. Every later slot's name and 7
        // stats move up one place, and the last slot is cleared to an empty name and -1 stats.
        // Example: with 5 slots and index 1, slots 2..4 move to 1..3 and slot 4 is cleared.
        if (fromConsumables) {
            int slot = index;
            while (slot < player.consumableNames.length - 1) {
                player.consumableNames[slot] = player.consumableNames[slot + 1];
                for (int stat = 0; stat < 7; stat++) {
                    player.consumableData[(slot * 7) + stat] = player.consumableData[((slot + 1) * 7) + stat];
                }
                slot++;
            }
            player.consumableNames[player.consumableNames.length - 1] = "";
            for (int lastSlotStat = 0; lastSlotStat < 7; lastSlotStat++) {
                player.consumableData[(player.consumableData.length - 7) + lastSlotStat] = -1;
            }
            return;
        }
        // When fromConsumables is false, unidentifiedItems entries after index shift left and the tail becomes -1, keeping the
        // used entries packed at the front as addUnidentifiedItem expects.
        int entry = index;
        while (entry < player.unidentifiedItems.length - 1) {
            player.unidentifiedItems[entry] = player.unidentifiedItems[entry + 1];
            entry++;
        }
        player.unidentifiedItems[player.unidentifiedItems.length - 1] = -1;
    }

    public static final void removeRow() {
        // The category key is (gridRow << 1) + gridColumn. For example, gridRow 1 and gridColumn
        // 0 give 2, which selects rowNames2 and rowStats2; keys outside 1..5 do nothing. In every
        // case, rows after selectedRow shift up one and the last row is blanked with an empty name
        // and -1 stats.
        switch ((gridRow << 1) + gridColumn) {
            case 1:
                int helmetRow = selectedRow;
                while (helmetRow < player.helmetBag.length - 1) {
                    player.helmetBag[helmetRow] = player.helmetBag[helmetRow + 1];
                    for (int stat = 0; stat < player.helmetStats.length; stat++) {
                        // Each row's stats take currentStats1.length entries. With a length of 4,
                        // row 3 occupies rowStats1[12..15], so row i + 1 is copied over row i
                        // entry by entry.
                        player.helmetBagStats[(helmetRow * player.helmetStats.length) + stat] = player.helmetBagStats[((helmetRow + 1) * player.helmetStats.length) + stat];
                    }
                    helmetRow++;
                }
                player.helmetBag[player.helmetBag.length - 1] = "";
                for (int lastRowStat = 0; lastRowStat < player.helmetStats.length; lastRowStat++) {
                    player.helmetBagStats[(player.helmetBagStats.length - player.helmetStats.length) + lastRowStat] = -1;
                }
                return;
            case 2:
                int weaponRow = selectedRow;
                while (weaponRow < player.weaponBag.length - 1) {
                    player.weaponBag[weaponRow] = player.weaponBag[weaponRow + 1];
                    for (int stat = 0; stat < player.weaponStats.length; stat++) {
                        player.weaponBagStats[(weaponRow * player.weaponStats.length) + stat] = player.weaponBagStats[((weaponRow + 1) * player.weaponStats.length) + stat];
                    }
                    weaponRow++;
                }
                player.weaponBag[player.weaponBag.length - 1] = "";
                for (int lastRowStat = 0; lastRowStat < player.weaponStats.length; lastRowStat++) {
                    player.weaponBagStats[(player.weaponBagStats.length - player.weaponStats.length) + lastRowStat] = -1;
                }
                return;
            case 3:
                int armorRow = selectedRow;
                while (armorRow < player.armorBag.length - 1) {
                    player.armorBag[armorRow] = player.armorBag[armorRow + 1];
                    for (int stat = 0; stat < player.armorStats.length; stat++) {
                        player.armorBagStats[(armorRow * player.armorStats.length) + stat] = player.armorBagStats[((armorRow + 1) * player.armorStats.length) + stat];
                    }
                    armorRow++;
                }
                player.armorBag[player.armorBag.length - 1] = "";
                for (int lastRowStat = 0; lastRowStat < player.armorStats.length; lastRowStat++) {
                    player.armorBagStats[(player.armorBagStats.length - player.armorStats.length) + lastRowStat] = -1;
                }
                return;
            case 4:
                int bookRow = selectedRow;
                while (bookRow < player.bookBag.length - 1) {
                    player.bookBag[bookRow] = player.bookBag[bookRow + 1];
                    for (int stat = 0; stat < player.bookStats.length; stat++) {
                        player.bookBagStats[(bookRow * player.bookStats.length) + stat] = player.bookBagStats[((bookRow + 1) * player.bookStats.length) + stat];
                    }
                    bookRow++;
                }
                player.bookBag[player.bookBag.length - 1] = "";
                for (int lastRowStat = 0; lastRowStat < player.bookStats.length; lastRowStat++) {
                    player.bookBagStats[(player.bookBagStats.length - player.bookStats.length) + lastRowStat] = -1;
                }
                return;
            case 5:
                int shoesRow = selectedRow;
                while (shoesRow < player.shoesBag.length - 1) {
                    player.shoesBag[shoesRow] = player.shoesBag[shoesRow + 1];
                    for (int stat = 0; stat < player.shoesStats.length; stat++) {
                        player.shoesBagStats[(shoesRow * player.shoesStats.length) + stat] = player.shoesBagStats[((shoesRow + 1) * player.shoesStats.length) + stat];
                    }
                    shoesRow++;
                }
                player.shoesBag[player.shoesBag.length - 1] = "";
                for (int lastRowStat = 0; lastRowStat < player.shoesStats.length; lastRowStat++) {
                    player.shoesBagStats[(player.shoesBagStats.length - player.shoesStats.length) + lastRowStat] = -1;
                }
                return;
            default:
                return;
        }
    }

    // Swaps the equipped item with the selected row, reloading the icon when its group changes.
    public static final void equipSelectedRow() {
        // The category key is the same as in removeRow. Cases 1 to 3 may reload an icon before
        // swapping; cases 4 and 5 only swap names and stats.
        switch ((gridRow << 1) + gridColumn) {
            case 1:
                // The first three characters of both names are dropped before comparing. This
                // happens outside the try, so a name shorter than 3 characters throws here and no
                // swap takes place.
                String equippedHelmetBase = player.helmetName.substring(3);
                String rowHelmetBase = player.helmetBag[selectedRow].substring(3);
                try {
                    // The else branch runs when the equipped name is helmetNames 0, 2 or 3 and the
                    // row's name is 1, 4, 5 or 6; icons[1] then loads from altPlayerIconPaths[1]. The
                    // reverse move loads iconPaths[1]. Any swap within one group leaves the
                    // icon as it is.
                    if (!equippedHelmetBase.equals(helmetNames[0]) && !equippedHelmetBase.equals(helmetNames[2]) && !equippedHelmetBase.equals(helmetNames[3])
                            || !rowHelmetBase.equals(helmetNames[1]) && !rowHelmetBase.equals(helmetNames[4]) && !rowHelmetBase.equals(helmetNames[5]) && !rowHelmetBase.equals(helmetNames[6])) {
                        if ((equippedHelmetBase.equals(helmetNames[1]) || equippedHelmetBase.equals(helmetNames[4]) || equippedHelmetBase.equals(helmetNames[5]) || equippedHelmetBase.equals(helmetNames[6]))
                                && (rowHelmetBase.equals(helmetNames[0]) || rowHelmetBase.equals(helmetNames[2]) || rowHelmetBase.equals(helmetNames[3]))) {
                            icons[1] = Image.createImage(iconPaths[1]);
                        }
                    } else {
                        icons[1] = Image.createImage(altPlayerIconPaths[1]);
                    }
                } catch (Exception e) {
                }
                // Names are swapped first, then each stat is exchanged through a temporary copy of
                // currentStats1, so the equipped values and the row's values trade places.
                String oldHelmetName = player.helmetName;
                player.helmetName = player.helmetBag[selectedRow];
                player.helmetBag[selectedRow] = oldHelmetName;
                int[] oldHelmetStats = new int[player.helmetStats.length];
                for (int i = 0; i < oldHelmetStats.length; i++) {
                    oldHelmetStats[i] = player.helmetStats[i];
                    player.helmetStats[i] = player.helmetBagStats[(selectedRow * oldHelmetStats.length) + i];
                    player.helmetBagStats[(selectedRow * oldHelmetStats.length) + i] = oldHelmetStats[i];
                }
                return;
            case 2:
                String equippedWeaponBase = player.weaponName.substring(3);
                String rowWeaponBase = player.weaponBag[selectedRow].substring(3);
                try {
                    // Same test as case 1, using bladeNames: the groups are indices 0, 2, 4, 5, 7
                    // versus 1, 3, 6, 8, 9, and the icon affected is icons[2].
                    if (!equippedWeaponBase.equals(bladeNames[0]) && !equippedWeaponBase.equals(bladeNames[2]) && !equippedWeaponBase.equals(bladeNames[4]) && !equippedWeaponBase.equals(bladeNames[5])
                            && !equippedWeaponBase.equals(bladeNames[7]) || !rowWeaponBase.equals(bladeNames[1]) && !rowWeaponBase.equals(bladeNames[3]) && !rowWeaponBase.equals(bladeNames[6])
                            && !rowWeaponBase.equals(bladeNames[8]) && !rowWeaponBase.equals(bladeNames[9])) {
                        if ((equippedWeaponBase.equals(bladeNames[1]) || equippedWeaponBase.equals(bladeNames[3]) || equippedWeaponBase.equals(bladeNames[6]) || equippedWeaponBase.equals(bladeNames[8])
                                || equippedWeaponBase.equals(bladeNames[9])) && (rowWeaponBase.equals(bladeNames[0]) || rowWeaponBase.equals(bladeNames[2])
                                || rowWeaponBase.equals(bladeNames[4]) || rowWeaponBase.equals(bladeNames[5]) || rowWeaponBase.equals(bladeNames[7]))) {
                            icons[2] = Image.createImage(iconPaths[2]);
                        }
                    } else {
                        icons[2] = Image.createImage(altPlayerIconPaths[2]);
                    }
                } catch (Exception e) {
                }
                String oldWeaponName = player.weaponName;
                player.weaponName = player.weaponBag[selectedRow];
                player.weaponBag[selectedRow] = oldWeaponName;
                int[] oldWeaponStats = new int[player.weaponStats.length];
                for (int i = 0; i < oldWeaponStats.length; i++) {
                    oldWeaponStats[i] = player.weaponStats[i];
                    player.weaponStats[i] = player.weaponBagStats[(selectedRow * oldWeaponStats.length) + i];
                    player.weaponBagStats[(selectedRow * oldWeaponStats.length) + i] = oldWeaponStats[i];
                }
                return;
            case 3:
                String equippedArmorBase = player.armorName.substring(3);
                String rowArmorBase = player.armorBag[selectedRow].substring(3);
                try {
                    // Same test using bodyArmorNames, but this category drives icons[0], not
                    // icons[3].
                    if (!equippedArmorBase.equals(bodyArmorNames[0]) && !equippedArmorBase.equals(bodyArmorNames[2]) && !equippedArmorBase.equals(bodyArmorNames[3])
                            || !rowArmorBase.equals(bodyArmorNames[1]) && !rowArmorBase.equals(bodyArmorNames[4]) && !rowArmorBase.equals(bodyArmorNames[5]) && !rowArmorBase.equals(bodyArmorNames[6])) {
                        if ((equippedArmorBase.equals(bodyArmorNames[1]) || equippedArmorBase.equals(bodyArmorNames[4]) || equippedArmorBase.equals(bodyArmorNames[5]) || equippedArmorBase.equals(bodyArmorNames[6]))
                                && (rowArmorBase.equals(bodyArmorNames[0]) || rowArmorBase.equals(bodyArmorNames[2]) || rowArmorBase.equals(bodyArmorNames[3]))) {
                            icons[0] = Image.createImage(iconPaths[0]);
                        }
                    } else {
                        icons[0] = Image.createImage(altPlayerIconPaths[0]);
                    }
                } catch (Exception e) {
                }
                String oldArmorName = player.armorName;
                player.armorName = player.armorBag[selectedRow];
                player.armorBag[selectedRow] = oldArmorName;
                int[] oldArmorStats = new int[player.armorStats.length];
                for (int i = 0; i < oldArmorStats.length; i++) {
                    oldArmorStats[i] = player.armorStats[i];
                    player.armorStats[i] = player.armorBagStats[(selectedRow * oldArmorStats.length) + i];
                    player.armorBagStats[(selectedRow * oldArmorStats.length) + i] = oldArmorStats[i];
                }
                return;
            // Categories 4 and 5 have no icon change; only names and stats are swapped.
            case 4:
                String oldBookName = player.bookName;
                player.bookName = player.bookBag[selectedRow];
                player.bookBag[selectedRow] = oldBookName;
                int[] oldBookStats = new int[player.bookStats.length];
                for (int i = 0; i < oldBookStats.length; i++) {
                    oldBookStats[i] = player.bookStats[i];
                    player.bookStats[i] = player.bookBagStats[(selectedRow * oldBookStats.length) + i];
                    player.bookBagStats[(selectedRow * oldBookStats.length) + i] = oldBookStats[i];
                }
                return;
            case 5:
                String oldShoesName = player.shoesName;
                player.shoesName = player.shoesBag[selectedRow];
                player.shoesBag[selectedRow] = oldShoesName;
                int[] oldShoesStats = new int[player.shoesStats.length];
                for (int i = 0; i < oldShoesStats.length; i++) {
                    oldShoesStats[i] = player.shoesStats[i];
                    player.shoesStats[i] = player.shoesBagStats[(selectedRow * oldShoesStats.length) + i];
                    player.shoesBagStats[(selectedRow * oldShoesStats.length) + i] = oldShoesStats[i];
                }
                return;
            default:
                return;
        }
    }

    public static final void updateShop() {
        switch (shopPhase) {
            case 0:
                // Recomputed every frame, so it always equals the number of shop goods, and state
                // 1 reuses it when redrawing.
                shopItemCount = shopItemIds.length;
                drawShop(shopItemCount);
                // Key 4 moves the cursor up and key 8 moves it down, clamped to the list. The
                // window of three rows scrolls with it: from shopTopRow 0, moving the cursor to 3
                // makes 3 > 2 true, so the offset becomes 1 and rows 1..3 show.
                if (GameCanvas.isPressed(4)) {
                    shopRow--;
                    if (shopRow < 0) {
                        shopRow = 0;
                    }
                    // Moving above the first visible row scrolls the window up by one to keep the
                    // cursor visible.
                    if (shopRow < shopTopRow) {
                        shopTopRow--;
                    }
                } else if (GameCanvas.isPressed(8)) {
                    shopRow++;
                    if (shopRow > shopItemCount - 1) {
                        shopRow = shopItemCount - 1;
                    }
                    if (shopRow > (shopTopRow + 3) - 1) {
                        shopTopRow++;
                    }
                }
                // Key mask 4352 confirms a purchase. The item is bought only when gold covers the
                // effective price; for example, a base price of 30 with saveSlot 2 needs at least
                // 60 gold.
                if (GameCanvas.isPressed(4352)) {
                    // prices are doubled when saveSlot is 2
                    if ((GameCanvas.saveSlot == 2 ? itemData[(shopItemIds[shopRow] * 6) + 5] << 1 : itemData[(shopItemIds[shopRow] * 6) + 5]) <= player.gold) {
                        // Finds the count in the first slot with the same name, or leaves 0 when
                        // the item isn't held, to enforce the 99-per-item cap.
                        int heldCount = 0;
                        int slot = 0;
                        while (true) {
                            if (slot >= player.consumableNames.length) {
                                break;
                            } else if (itemNames[shopItemIds[shopRow]].equals(player.consumableNames[slot])) {
                                heldCount = player.consumableData[(slot * 7) + 6];
                                break;
                            } else {
                                slot++;
                            }
                        }
                        // Under the cap, gold is reduced by the same effective price that was
                        // checked, the purchase message is set, and addItem stores the item.
                        if (heldCount < 99) {
                            if (GameCanvas.saveSlot == 2) {
                                player.gold -= itemData[(shopItemIds[shopRow] * 6) + 5] << 1;
                                shopMessage = new StringBuffer().append("购买   ").append(itemNames[shopItemIds[shopRow]]).append("  一个").toString();
                                addItem(shopItemIds[shopRow]);
                            } else {
                                player.gold -= itemData[(shopItemIds[shopRow] * 6) + 5];
                                shopMessage = new StringBuffer().append("购买   ").append(itemNames[shopItemIds[shopRow]]).append("  一个").toString();
                                addItem(shopItemIds[shopRow]);
                            }
                        } else {
                            // At the cap, nothing is charged and a limit message is set instead.
                            shopMessage = new StringBuffer().append(itemNames[shopItemIds[shopRow]]).append("  数量已到上限").toString();
                        }
                        // All outcomes of a confirm press switch to state 1, so the message box
                        // shows on the next frame.
                        shopPhase = 1;
                        return;
                    }
                    // The not-enough-gold path also leaves a message and moves to state 1.
                    shopMessage = "没钱瞎忽悠啥";
                    shopPhase = 1;
                    return;
                } else if (GameCanvas.isPressed(8192)) {
                    // Key mask 8192 leaves the shop, resetting the cursor and scroll so the next
                    // visit starts at the top.
                    shopRow = 0;
                    shopTopRow = 0;
                    GameCanvas.changeState(4);
                    return;
                } else {
                    return;
                }
            case 1:
                // The shop is redrawn under the message frame. Confirm returns to browsing without
                // touching cursor or scroll.
                drawShop(shopItemCount);
                drawMenuFrame(1);
                GameCanvas.graphics.setColor(0);
                drawCenteredText(shopMessage);
                if (GameCanvas.isPressed(4352)) {
                    shopPhase = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static final void drawShop(int goodsCount) {
        // goodsCount is the number of goods. Up to three rows are drawn from shopTopRow, then a description
        // box for the item under the cursor, then the highlighted row.
        drawBattleBackground();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setFont(titleFont);
        GameCanvas.graphics.drawString("商品", 30, 15, 20);
        // A gold value of 0 is drawn as a sprite sheet region; any other value is drawn with
        // drawNumber at the same spot.
        if (player.gold == 0) {
            drawRegion(spriteSheet, 0, 90, 5, 8, 0, 146, 20, 24);
        } else {
            drawNumber(player.gold, 146, 20);
        }
        // The digit count places "$" left of the number. For example, gold 250 has 3 digits,
        // giving x = 176 - (30 + 15 + 3) = 128. Anchor 24 is TOP|RIGHT.
        int goldDigits = new StringBuffer().append("").append(player.gold).toString().length();
        GameCanvas.graphics.drawString("$", 176 - (30 + (5 * goldDigits) + 3), 15, 24);
        GameCanvas.graphics.setFont(font);
        // The loop runs over min(3, goodsCount) rows, 20 pixels apart, and uses anchors TOP|LEFT for names
        // and TOP|RIGHT for prices. The shown price is doubled when saveSlot is 2, matching what
        // updateShop charges.
        for (int row = 0; row < (3 < goodsCount ? 3 : goodsCount); row++) {
            GameCanvas.graphics.drawString(itemNames[shopItemIds[shopTopRow + row]], 30, 40 + (row * 20), 20);
            if (GameCanvas.saveSlot == 2) {
                GameCanvas.graphics.drawString(new StringBuffer().append("").append(itemData[(shopItemIds[shopTopRow + row] * 6) + 5] << 1).toString(), 145, 40 + (row * 20), 24);
            } else {
                GameCanvas.graphics.drawString(new StringBuffer().append("").append(itemData[(shopItemIds[shopTopRow + row] * 6) + 5]).toString(), 145, 40 + (row * 20), 24);
            }
        }
        GameCanvas.graphics.setColor(255, 240, 199);
        // The description box starts below three rows of height font height + 3 and spans 60
        // pixels, so its middle is 30 pixels below its top.
        GameCanvas.graphics.fillRect(24, 40 + (3 * (font.getHeight() + 3)), 128, 60);
        drawFrame(24, 40 + (3 * (font.getHeight() + 3)), 128, 60);
        GameCanvas.graphics.setColor(0);
        // A non-zero state kind at offset 4 can add a second line. When a restore value exists,
        // the restore line is anchored BOTTOM|HCENTER 3 pixels above the box middle and the state
        // line TOP|HCENTER 3 pixels below it.
        if (itemData[(shopItemIds[shopRow] * 6) + 4] != 0) {
            if (itemData[(shopItemIds[shopRow] * 6) + 1] != 0) {
                if (itemData[(shopItemIds[shopRow] * 6) + 1] == 100) {
                    GameCanvas.graphics.drawString("生命值全部恢复", 88, (40 + (3 * (font.getHeight() + 3))) + 30 + -3, 33);
                } else {
                    GameCanvas.graphics.drawString(new StringBuffer().append("生命值恢复").append(itemData[(shopItemIds[shopRow] * 6) + 1]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + -3, 33);
                }
            } else if (itemData[(shopItemIds[shopRow] * 6) + 2] != 0) {
                GameCanvas.graphics.drawString(new StringBuffer().append("内力值恢复").append(itemData[(shopItemIds[shopRow] * 6) + 2]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + -3, 33);
            }
            // With no restore value, the state line alone is centered by rising half a font
            // height. A state kind other than 3 or 1 gets only the prefix text with an empty
            // label.
            if (itemData[(shopItemIds[shopRow] * 6) + 1] == 0 && itemData[(shopItemIds[shopRow] * 6) + 2] == 0) {
                String stateLabel = "";
                if (itemData[(shopItemIds[shopRow] * 6) + 4] == 3) {
                    stateLabel = "亢奋状态";
                } else if (itemData[(shopItemIds[shopRow] * 6) + 4] == 1) {
                    stateLabel = "正常状态";
                }
                GameCanvas.graphics.drawString(new StringBuffer().append("进入").append(stateLabel).toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
            } else {
                String stateLabel = "";
                if (itemData[(shopItemIds[shopRow] * 6) + 4] == 3) {
                    stateLabel = "亢奋状态";
                } else if (itemData[(shopItemIds[shopRow] * 6) + 4] == 1) {
                    stateLabel = "正常状态";
                }
                GameCanvas.graphics.drawString(new StringBuffer().append("进入").append(stateLabel).toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + 3, 17);
            }
        } else if (itemData[(shopItemIds[shopRow] * 6) + 1] != 0) {
            if (itemData[(shopItemIds[shopRow] * 6) + 1] == 100) {
                GameCanvas.graphics.drawString("生命值全部恢复", 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
            } else {
                GameCanvas.graphics.drawString(new StringBuffer().append("生命值恢复").append(itemData[(shopItemIds[shopRow] * 6) + 1]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
            }
        } else if (itemData[(shopItemIds[shopRow] * 6) + 2] != 0) {
            GameCanvas.graphics.drawString(new StringBuffer().append("内力值恢复").append(itemData[(shopItemIds[shopRow] * 6) + 2]).append("%").toString(), 88, (40 + (3 * (font.getHeight() + 3))) + 30 + (-(font.getHeight() >> 1)), 17);
        }
        // 16711680 is 0xFF0000, so the selected item's name and price are redrawn in red over the
        // black row. The row is at shopRow - shopTopRow within the visible window.
        GameCanvas.graphics.setColor(16711680);
        GameCanvas.graphics.drawString(itemNames[shopItemIds[shopRow]], 30, 40 + ((shopRow - shopTopRow) * 20), 20);
        if (GameCanvas.saveSlot == 2) {
            GameCanvas.graphics.drawString(new StringBuffer().append("").append(itemData[(shopItemIds[shopRow] * 6) + 5] << 1).toString(), 145, 40 + ((shopRow - shopTopRow) * 20), 24);
        } else {
            GameCanvas.graphics.drawString(new StringBuffer().append("").append(itemData[(shopItemIds[shopRow] * 6) + 5]).toString(), 145, 40 + ((shopRow - shopTopRow) * 20), 24);
        }
        // Arrows are drawn from the scroll offset and the item count, letting the player see that
        // more rows lie above or below.
        drawScrollArrows(shopTopRow, goodsCount);
    }
    // ===== Identify menu, action box, shop and identify prompts, and the main story scripts =====
    /*
     * Holds the game's shared static state and runs three kinds of screens: the unidentified-item
     * menu, a tiled box, and the story dialogs. Each screen method does one step per call. It draws to
     * GameCanvas.graphics or writes dialog, reads input through GameCanvas.isPressed or the
     * dialogClosed flag, and leaves by calling GameCanvas.changeState. Story progress is kept in
     * instance counters (chapter, zhangFeiStep, guanYuStep, shiziTouStep, registrarStep, aHuaStep, noticeBoardStep,
     * northGateStep). Each update method switches on one counter but also writes the others, so together
     * they form one linked progression graph. Actor bits are changed by scanning actors for matching
     * names.
     */

   public static int shopItemCount;
   public static int selectedSlot;
   /**
    * Step of talkToNoticeBoard, which cycles through 0, 1 and 2.
    */
   public int noticeBoardStep;
   /**
    * A battle must start with this at 0, because only phase 0 loads the images and takes the stat
    * snapshots; phases 16 and 17 set it back to 0.
    */
   public int battlePhase;
   int stepIndex;

   /**
    * Runs one call of the identify menu, in two phases chosen by identifyPhase. Phase 0 lists each
    * non -1 entry of player.unidentifiedItems as a masked row in a scrolling six-row window and
    * moves the highlight. On confirm it identifies through rollEquipment, then either files the
    * item with player.addItem or, if the category is full, sets up a replace-or-discard choice.
    * Phase 3 shows the outcome until a key returns to phase 0 or the replace path moves to state
    * 7.
    */
   public static final void drawIdentifyMenu() {
      int count = 0;
      if (identifyPhase == 0) {
         //游戏画面背景
         drawBattleBackground();
         //未鉴定物品标题
         GameCanvas.graphics.setColor(0x000000);
         GameCanvas.graphics.setFont(titleFont);
         String title = "未 鉴 定 物 品";
         int stringWidth = titleFont.stringWidth(title);
         // Anchor 20 is TOP|LEFT, so the title is centred on x 88 by hand. The later strings use
         // 17, which is TOP|HCENTER, so the anchor itself centres them on x 88.
         GameCanvas.graphics.drawString(title, 88 - stringWidth / 2, 15, 20);

         //显示列表
         GameCanvas.graphics.setFont(font);
         // Only slots that are not -1 are counted. The rows drawn below show a masked label and a
         // position number, never the slot's value.
         for (int idx = 0; idx < player.unidentifiedItems.length; idx++) {
            if (player.unidentifiedItems[idx] != -1) {
               count++;
            }
         }
         if (count == 0) {
            GameCanvas.graphics.setColor(0x000000);
            GameCanvas.graphics.drawString("暂无", 88, 102, 17);
         } else {
            int y = 40;
            // At most six rows fit, drawn 20 pixels apart from y 40 to y 140.
            final int visible = count < 6 ? count : 6;
            // 让选中行保持在可见的6行之内
            if (selectedRow == listTopRow + 6) {
               listTopRow = selectedRow - 6 + 1;
            } else if (selectedRow == listTopRow - 1) {
               listTopRow = selectedRow;
            }
            GameCanvas.graphics.setColor(0x000000); // 未选中颜色：黑色
            for (int slot = listTopRow; slot < listTopRow + visible; slot++) {
               if (selectedRow == slot) {
                  // 选中行用红色绘制
                  GameCanvas.graphics.setColor(0xFF0000);
               }
               // Row labels are 1-based, so slot 0 is shown as ?????--1.
               GameCanvas.graphics.drawString("?????--" + (slot + 1), 88, y, 17);
               if (selectedRow == slot) {
                  // 恢复为黑色
                  GameCanvas.graphics.setColor(0x000000);
               }
               y += 20;
            }
         }
         //滚动箭头
         if (count > 6) {
            GameCanvas.graphics.setColor(0xFF0000);
            int triangleSize = 4; // 三角形大小
            int centerX = 88; // 三角形中心 X 坐标
            // listTopRow + 5 is the last visible row, and the down arrow shows while that row is
            // before the last item. With 8 items, listTopRow 0 gives 5 < 7, so the arrow shows;
            // listTopRow 2 gives 7 < 7, so it is hidden.
            if (listTopRow + 6 - 1 < count - 1) {
               int downArrowTipY = 164;
               // 绘制向下三角形
               for (int yTri = 0; yTri < triangleSize; yTri++) {
                  int xStart = centerX - yTri;
                  int xEnd = centerX + yTri;
                  GameCanvas.graphics.drawLine(xStart, downArrowTipY - yTri, xEnd, downArrowTipY - yTri);
               }
            }
            // Shown whenever rows exist above the window.
            if (listTopRow > 0) {
               int upArrowTipY = 35;
               // 绘制向上三角形
               for (int yTri = 0; yTri < triangleSize; yTri++) {
                  int xStart = centerX - yTri;
                  int xEnd = centerX + yTri;
                  GameCanvas.graphics.drawLine(xStart, upArrowTipY + yTri, xEnd, upArrowTipY + yTri);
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
               listTopRow = 0;
               shopRow = 0;
               return;
            } else {
               // The code after this call reads rolledCategory, itemName and itemAttributes as the
               // category, name and attributes of the identified item.
               rollEquipment(player.unidentifiedItems[selectedRow]);
            }
            resultText = "鉴定获得";
            // When the category has room, the item is added and its unidentified slot is removed
            // in the same call.
            if (!player.isBagFull(rolledCategory)) {
               categoryFull = false;
               player.storeInBag(rolledCategory, itemName, itemAttributes, -1);// 加入到对应类别
               removeAt(selectedRow, false);
               if (selectedRow > count - 6 && listTopRow > 0) {
                  listTopRow--;
               }
               if (selectedRow == count - 1) {
                  selectedRow--;
               }
            } else {
               // 类别已满，记下待处理的物品
               pendingIdentifyRow = selectedRow;
               categoryFull = true;
            }
            // Both outcomes enter phase 3, so a popup always follows a confirmed identify.
            identifyPhase = 3;
         } else if (GameCanvas.isPressed(8192)) {
            selectedRow = 0;
            listTopRow = 0;
            identifyPhase = 0;
            GameCanvas.changeState(4);
         }
      } else if (identifyPhase == 3) {
         // Phase 3 redraws the frame and the resultText and itemName lines on every call.
         drawMenuFrame(4);
         GameCanvas.graphics.setColor(0x000000);
         GameCanvas.graphics.drawString(resultText, 88, menuFrameTop + 8, 17);
         GameCanvas.graphics.drawString(itemName, 88, menuFrameTop + 28, 17);
         if (categoryFull) {
            // categorySlotNames is indexed by category, so rolledCategory has to stay within its length.
            GameCanvas.graphics.drawString(categorySlotNames[rolledCategory].concat("已满,是否替换?"), 88, menuFrameTop + 48, 17);
            GameCanvas.graphics.drawString(replaceChoice == 0 ?
               ">  " + "替换?" : "替换?", 48, menuFrameTop + 68, 20);
            GameCanvas.graphics.drawString(replaceChoice == 1 ?
               ">  " + "丢弃?" : "丢弃?", 108, menuFrameTop + 68, 20);
            // The '>' marker sits on the option equal to replaceChoice. Mask 1 selects replace (0)
            // and mask 2 selects discard (1).
            if (GameCanvas.isPressed(1))
               replaceChoice = 0;
            if (GameCanvas.isPressed(2))
               replaceChoice = 1;
            if (GameCanvas.isPressed(4352)) {
               // Discard removes the saved row pendingIdentifyRow without adding the item, then returns to
               // phase 0.
               if (replaceChoice == 1) {
                  //丢弃内容
                  removeAt(pendingIdentifyRow, false);
                  if (selectedRow > 0 - 6 && listTopRow > 0) {
                     listTopRow--;
                  }
                  if (selectedRow == 0 - 1) {
                     selectedRow--;
                  }
                  identifyPhase = 0;
               } else {
                  // Categories outside 0 to 3 leave the previous gridRow and gridColumn pair in
                  // place. identifyPhase is not reset on this path, so phase 3 is still selected the
                  // next time this method runs.
                  if (rolledCategory == 0) {
                     gridRow = 1;
                     gridColumn = 0;
                  } else if (rolledCategory == 1) {
                     gridRow = 0;
                     gridColumn = 1;
                  } else if (rolledCategory == 2) {
                     gridRow = 1;
                     gridColumn = 1;
                  } else if (rolledCategory == 3) {
                     gridRow = 2;
                     gridColumn = 1;
                  }
                  replaceMode = true;
                  selectedRow = 0;
                  listTopRow = 0;
                  menuState = 1;
                  GameCanvas.changeState(7);
               }
            }
         } else {
            // The item was stored, and the confirmation line names its category.
            GameCanvas.graphics.drawString("已经放入到".concat(categorySlotNames[rolledCategory]), 88, menuFrameTop + 48, 17);
            // 12544 is the bitwise union of 4352 and 8192, the confirm and back masks used above.
            // When it is pressed, the popup closes back to phase 0.
            if (GameCanvas.isPressed(12544)) {
               identifyPhase = 0;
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
      GameCanvas.graphics.setColor(255, 213, 148);
      GameCanvas.graphics.fillRect(72, 86, 32, 32);
   }

   //二选一选项判断
   final static void offerIdentifyMenu() {
      // Shows text 110 and raises the two-way choice (selecting, dialogRows 2) on every call.
      // Once dialogClosed is set, choiceIndex 0 goes to state 10. Any other value is reset to 0 and
      // goes to state 4, so choiceIndex is 0 the next time either option method runs.
      dialog = lines[110];
      selecting = true;
      dialogRows = 2;
      if (dialogClosed) {
         if (choiceIndex == 0) {
            GameCanvas.changeState(10);
         } else {
            choiceIndex = 0;
            GameCanvas.changeState(4);
         }
      }
   }

   //二选一选项判断
   final static void offerShop() {
      // Same as offerIdentifyMenu, but with text 111 and state 12 when choiceIndex is 0.
      dialog = lines[111];
      selecting = true;
      dialogRows = 2;
      if (dialogClosed) {
         if (choiceIndex == 0) {
            GameCanvas.changeState(12);
         } else {
            choiceIndex = 0;
            GameCanvas.changeState(4);
         }
      }
   }

   //事件状态
   final void talkToNoticeBoard() {
      // Step 0 shows text 61 and moves to step 1 without changing state, so the next call shows
      // step 1 at once. Step 1 raises a choice and moves to step 2 only while chapter is 0;
      // otherwise it returns to state 4. Step 2 clears bit 1 of touchedActor.flags and goes back to step 1
      // and state 4.
      switch (noticeBoardStep) {
         case 0: {
            dialog = lines[61];
            if (dialogClosed) {
               noticeBoardStep = 1;
            }
            break;
         }
         case 1: {
            dialog = lines[108];
            usePagedDialog = true;
            dialogRows = 4;
            if (dialogClosed) {
               if (chapter == 0) {
                  noticeBoardStep = 2;
               } else {
                  GameCanvas.changeState(4);
               }
            }
            break;
         }
         case 2: {
            dialog = lines[60];
            if (dialogClosed) {
               touchedActor.flags &= ~2;
               noticeBoardStep = 1;
               GameCanvas.changeState(4);
            }
            break;
         }
      }
   }

   //剧情推进时清除北门的标志位
   final void openNorthGate() {
      // The gate changes only on a confirm while chapter is 5, a value set by talkToLiuBei step
      // 29. chapter then becomes 6, so later visits skip the change. -2 is ~1, so the AND clears
      // bit 0 of every actor named 北门.
      dialog = lines[109];
      usePagedDialog = true;
      dialogRows = 3;
      if (dialogClosed) {
         if (chapter == 5) {
            chapter = 6;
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
   final void talkToNorthGate() {
      // When northGateStep is 4 or any unlisted value, dialog keeps whatever the previous screen
      // set.
      switch (northGateStep) {
         case 0:
            dialog = lines[77];
            break;
         case 1:
            dialog = lines[78];
            break;
         case 2:
            dialog = lines[79];
            break;
         case 3:
            dialog = lines[80];
            break;
         case 5:
            dialog = lines[76];
            break;
      }
      if (dialogClosed) {
         GameCanvas.changeState(4);
      }
   }

   //任务剧情状态
   final void talkToLiuBei() {
      // Most steps show their text and return to state 4 on confirm without advancing, so the same
      // text repeats until another method moves chapter. The steps that do advance also prime
      // other machines. For example, step 2 sets soldierStep 1 and northGateStep 2.
      switch (chapter) {
         case 0:
            dialog = lines[0];
            if (dialogClosed) {
               chapter = 1;
               // ~2 clears bit 1 of touchedActor.flags. The |= 8 below sets bit 3 on every actor named
               // cursor; the loop never breaks, so duplicates all change. Every actor needs a
               // non-null name, or equals throws.
               touchedActor.flags &= ~2;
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
            dialog = lines[3];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialog = lines[1];
            if (dialogClosed) {
               chapter = 3;
               soldierStep = 1;
               northGateStep = 2;
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialog = lines[4];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialog = lines[2];
            if (dialogClosed) {
               // Step 4 never calls changeState, so the next call falls straight into step 29.
               // Step 29 then adds 100 gold and moves to step 5, which openNorthGate checks.
               chapter = 29;
               soldierStep = 0;
               northGateStep = 3;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("小广告")){
                     actors[i].flags |= 8;
                  }
               }
            }
            break;
         case 5:
            dialog = lines[5];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 6:
            dialog = lines[6];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 7:
            dialog = lines[7];
            if (dialogClosed) {
               // -9 is ~8, so this clears the bit 3 that |= 8 sets elsewhere.
               touchedActor.flags &= -9;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("狮子头")){
                     actors[i].flags |= 8;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 8:
            dialog = lines[8];
            if (dialogClosed) {
               chapter = 9;
               letteredActorPhase = 1;
               GameCanvas.changeState(4);
            }
            break;
         case 9:
            dialog = lines[17];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 10:
            dialog = lines[9];
            if (dialogClosed) {
               chapter = 11;
               touchedActor.flags &= -9;
               GameCanvas.changeState(4);
            }
            break;
         case 11:
            dialog = lines[10];
            if (dialogClosed) {
               chapter = 12;
               // Starts talkToZhangFei at its step 2. The loop clears bit 3 on 张飞家 and sets it on
               // 西门.
               zhangFeiStep = 2;
               touchedActor.flags &= ~2;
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
            dialog = lines[18];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 13:
            dialog = lines[26];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 14:
            dialog = lines[11];
            if (dialogClosed) {
               soldierStep = 4;
               chapter = 15;
               GameCanvas.changeState(4);
            }
            break;
         case 15:
            dialog = lines[19];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 16:
            dialog = lines[12];
            if (dialogClosed) {
               chapter = 30;
               // Clears touchedActor.contactHandled and switches to state 8, with step 30 queued. Step 30
               // raises a choice with dialogRows 1 and, on confirm, moves to step 17 without
               // changing state.
               touchedActor.contactHandled = false;
               GameCanvas.changeState(8);
            }
            break;
         case 17:
            dialog = lines[13];
            if (dialogClosed) {
               registrarStep = 5;
               chapter = 18;
               GameCanvas.changeState(4);
            }
            break;
         case 18:
            dialog = lines[20];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 19:
            dialog = lines[21];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 20:
            dialog = lines[22];
            if (dialogClosed) {
               chapter = 21;
               GameCanvas.changeState(4);
            }
            break;
         case 21:
            dialog = lines[27];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 22:
            dialog = lines[14];
            if (dialogClosed) {
               chapter = 23;
               // Starts talkToAHua at step 2, whose confirm moves this machine to step 24.
               aHuaStep = 2;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("张飞")){
                     actors[i].flags &= -9;
                  }
               }
               touchedActor.flags &= ~2;
               GameCanvas.changeState(4);
            }
            break;
         case 23:
            dialog = lines[23];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 24:
            dialog = lines[15];
            if (dialogClosed) {
               touchedActor.flags &= ~2;
               chapter = 25;
               zhangFeiStep = 7;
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
            dialog = lines[24];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 26:
            dialog = lines[25];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 27:
            dialog = lines[16];
            if (dialogClosed) {
               // Sends chapter back to step 23 while moving talkToAHua to step 4, whose confirm
               // switches to state 99.
               aHuaStep = 4;
               chapter = 23;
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
            dialog = lines[28];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 29:
            dialog = lines[29];
            useCenteredDialog = true;
            if (dialogClosed) {
               chapter = 5;
               player.gold += 100;
               GameCanvas.changeState(4);
            }
            break;
         case 30:
            dialog = lines[30];
            usePagedDialog = true;
            dialogRows = 1;
            if (dialogClosed) {
               chapter = 17;
            }
            break;
      }
   }

   //剧情状态
   final void talkToZhangFei() {
      // Steps 3 and 7 move the main story to 13 and 26. Step 9 starts talkToGuanYu at step 3 and
      // sets bit 0 on every actor named 关羽. The other steps only show text and return to state 4.
      switch (zhangFeiStep) {
         case 0:
            dialog = lines[55];
            if (dialogClosed) {
               zhangFeiStep = 1;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("刘备")){
                     actors[i].flags &= -9;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialog = lines[58];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialog = lines[10];
            if (dialogClosed) {
               zhangFeiStep = 3;
               // Clears bit 3 of touchedActor.flags, as in talkToLiuBei.
               touchedActor.flags &= -9;
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialog = lines[42];
            if (dialogClosed) {
               zhangFeiStep = 4;
               chapter = 13;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("东门")){
                     actors[i].flags |= 8;
                  }
               }
               touchedActor.flags &= ~2;
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialog = lines[46];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 5:
            dialog = lines[43];
            if (dialogClosed) {
               zhangFeiStep = 6;
               GameCanvas.changeState(4);
            }
            break;
         case 6:
            dialog = lines[44];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 7:
            dialog = lines[40];
            if (dialogClosed) {
               zhangFeiStep = 8;
               chapter = 26;
               GameCanvas.changeState(4);
            }
            break;
         case 8:
            dialog = lines[47];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 9:
            dialog = lines[41];
            if (dialogClosed) {
               guanYuStep = 3;
               zhangFeiStep = 10;
               for(int i = 0; i < actors.length; i++){
                  if(actors[i].name.equals("关羽")){
                     actors[i].flags |= 1;
                  }
               }
               GameCanvas.changeState(4);
            }
            break;
         case 10:
            dialog = lines[45];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
      }
   }

   //剧情状态
   final void talkToGuanYu() {
      // Step 0 switches to state 6 without advancing. Step 1 sets chapter 22, registrarStep 4 and
      // letteredActorPhase 2 before moving to step 2. Step 3 sets merchantStep 4 and sets bits 3 and 1 on 小刀.
      switch (guanYuStep) {
         case 0:
            dialog = lines[69];
            if (dialogClosed) {
               GameCanvas.changeState(6);
            }
            break;
         case 1:
            dialog = lines[70];
            if (dialogClosed) {
               guanYuStep = 2;
               letteredActorPhase = 2;
               registrarStep = 4;
               chapter = 22;
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialog = lines[72];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialog = lines[71];
            if (dialogClosed) {
               guanYuStep = 4;
               merchantStep = 4;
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
            dialog = lines[73];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
      }
   }

   //剧情状态
   final void talkToShiziTou() {
      // Steps 0 and 2 switch to state 6 without advancing. Step 1 advances to 2 and sets
      // soldierStep 2. Step 3 moves to 4 without changing state, so the next call shows step 4's
      // choice. That confirm sets chapter 28 and zhangFeiStep 3, sets bits 0 and 1 on 张飞, and
      // switches to state 8.
      switch (shiziTouStep) {
         case 0:
            dialog = lines[53];
            if (dialogClosed) {
               GameCanvas.changeState(6);
            }
            break;
         case 1:
            dialog = lines[54];
            if (dialogClosed) {
               shiziTouStep = 2;
               soldierStep = 2;
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialog = lines[56];
            if (dialogClosed) {
               GameCanvas.changeState(6);
            }
            break;
         case 3:
            dialog = lines[57];
            if (dialogClosed) {
               shiziTouStep = 4;
               touchedActor.flags &= -9;
            }
            break;
         case 4:
            dialog = lines[59];
            usePagedDialog = true;
            dialogRows = 2;
            if(dialogClosed){
               chapter = 28;
               zhangFeiStep = 3;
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
   final void talkToRegistrar() {
      // Step 0 sends the main story to 16 and this machine to step 1. Step 2 sends them to 20 and
      // 3, sets bit 3 on 比武场 and cursor, and moves cursor to a new position. Steps 1 and 3 to 5
      // only show text.
      switch (registrarStep) {
         case 0:
            dialog = lines[63];
            if (dialogClosed) {
               chapter = 16;
               registrarStep = 1;
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialog = lines[65];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialog = lines[64];
            if (dialogClosed) {
               chapter = 20;
               registrarStep = 3;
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
            dialog = lines[66];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialog = lines[67];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 5:
            dialog = lines[68];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
      }
   }

   //剧情状态
   final void talkToAHua() {
      // Step 0 sends the main story to 2 and northGateStep to 1. Step 2 moves to step 3 and sends the
      // main story to 24. Step 4 never advances and switches to state 99 on every confirm.
      switch (aHuaStep) {
         case 0:
            dialog = lines[31];
            if (dialogClosed) {
               chapter = 2;
               aHuaStep = 1;
               northGateStep = 1;
               GameCanvas.changeState(4);
            }
            break;
         case 1:
            dialog = lines[32];
            if (dialogClosed) {
               GameCanvas.changeState(4);
            }
            break;
         case 2:
            dialog = lines[33];
            if(dialogClosed){
               aHuaStep = 3;
               chapter = 24;
               GameCanvas.changeState(4);
            }
            break;
         case 3:
            dialog = lines[35];
            if(dialogClosed){
               GameCanvas.changeState(4);
            }
            break;
         case 4:
            dialog = lines[34];
            if(dialogClosed){
               GameCanvas.changeState(99);
            }
            break;
      }
   }
    // ===== Side story scripts, their step counters and the chest reward =====
    /**
     * Story progress state. The dialogue steps set the shown text and, once the action key
     * is pressed, advance their step counters or switch the game state.
     */

    /**
     * talkToActorI, talkToActorC and talkToActorE set bits 2, 4 and 8 here. Once all three
     * bits (mask 14) are set, whichever of those steps is acknowledged last raises chapter to 10.
     * The compound |= narrows the int result back to byte implicitly, and these small bits survive
     * the narrowing.
     */
    /**
     * Saved and restored whole at byte offset 9 of the global save record, between eventState8 and
     * eventState10.
     */
    public byte sideEventsSeen = 0;
    public int aZhenStep;
    public int profiteerStep;
    public int uncleJiStep;
    public int uncleShuStep;
    public int lakeGirlStep;
    public int hongZhiStep;
    public int oldManStep;
    public int bigBrotherStep;
    public int squadLeaderStep;
    public int beiErStep;
    public int qingSaoStep;
    public int zhangXiaofengStep;
    public int bianChengrenStep;
    public int binbinStep;
    public int weiZhentianStep;
    public static int money;

    /**
     * Five single-line steps keyed by soldierStep. Case 1 resets soldierStep to 0 and sets chapter 4
     * and northGateStep 5 before handing over, so the next call shows lines[49]. Case 2 moves to 3,
     * sets chapter 8 and sets innkeeperStep to 1, which primes talkToInnkeeper at its second line.
     * Other values of soldierStep do nothing.
     */
    final void talkToSoldier() {
        switch (this.soldierStep) {
            case 0:
                this.dialog = lines[49];
                // Cases 0, 3 and 4 never change soldierStep, so each key press hands control to
                // state 4 and the same line returns on the next entry.
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[48];
                if (dialogClosed) {
                    soldierStep = 0;
                    this.chapter = 4;
                    this.northGateStep = 5;
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[50];
                if (dialogClosed) {
                    this.soldierStep = 3;
                    this.chapter = 8;
                    this.innkeeperStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[51];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[52];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Three lines keyed by innkeeperStep. Only case 1 advances, to 2, and it flags one actor before
     * handing over. Cases 0 and 2 just hand over and repeat their line on later calls.
     */
    final void talkToInnkeeper() {
        switch (this.innkeeperStep) {
            case 0:
                this.dialog = lines[37];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[38];
                if (dialogClosed) {
                    this.innkeeperStep = 2;
                    // Unlike the for-loops in the other methods, this search stops at the first
                    // actor whose name matches, so only that actor gets bit 0x8 even if
                    // the name appears twice. If the end of the array is reached without a match,
                    // every actor is left unchanged.
                    int k = 0;
                    do {
                        if (k >= actors.length) {
                            break;
                        }
                        if (actors[k].name.equals("客栈")) {
                            actors[k].flags |= 0x8;
                            break;
                        }
                        k++;
                    } while (true);
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[39];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Case 0 hands control to state 6 without advancing assassinStep, so the move from 0 to 1
     * happens outside this method. Case 1 clears touchedActor's bit 8 before switching to
     * state 4.
     */
    final void talkToAssassin() {
        switch (this.assassinStep) {
            case 0:
                this.dialog = lines[0];
                if (dialogClosed) {
                    GameCanvas.changeState(6);
                }
                break;
            case 1:
                this.dialog = lines[1];
                if (dialogClosed) {
                    touchedActor.flags &= ~8;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows lines[81] to lines[83] for letteredActorPhase 0 to 2. The one-line and switch event methods
     * start their blocks three apart (81, 84, 87, 90, 93, 96, 99, 102, 105). A letteredActorPhase of 3
     * would therefore read the first line of the next block.
     */
    final void talkToActorA() {
        this.dialog = lines[81 + this.letteredActorPhase];
        if (dialogClosed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same pattern as talkToActorA, with its block starting at lines[84].
     */
    final void talkToActorB() {
        this.dialog = lines[84 + this.letteredActorPhase];
        if (dialogClosed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Three-line event keyed by letteredActorPhase, using lines[87] to lines[89]. Only case 1 records
     * progress in sideEventsSeen.
     */
    final void talkToActorI() {
        switch (this.letteredActorPhase) {
            case 0:
                this.dialog = lines[87];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[88];
                // Bit 2 is set on every call while this line is shown, before the key check. The
                // bit is therefore recorded even if the key is never pressed on this line.
                this.sideEventsSeen |= 2;
                if (dialogClosed) {
                    // ~sideEventsSeen & 14 is zero only when bits 2, 4 and 8 are all set. With sideEventsSeen 6, ~6
                    // & 14 is 8 and nothing changes. With sideEventsSeen 14 the result is 0 and chapter
                    // becomes 10, unless chapter is already 10 or more, in which case it is kept.
                    if ((~this.sideEventsSeen & 14) == 0 && this.chapter < 10) {
                        this.chapter = 10;
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[89];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    final void talkToActorD() {
        this.dialog = lines[90 + this.letteredActorPhase];
        if (dialogClosed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same three-step shape as talkToActorI, over lines[93] to lines[95]; case 1 contributes bit
     * 4 of the mask.
     */
    final void talkToActorC() {
        switch (this.letteredActorPhase) {
            case 0:
                this.dialog = lines[93];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[94];
                this.sideEventsSeen |= 4;
                if (dialogClosed) {
                    // Whichever of the three branches completes the mask last is the one that
                    // raises chapter, so the order in which the branches are played does not
                    // matter.
                    if ((~this.sideEventsSeen & 14) == 0 && this.chapter < 10) {
                        this.chapter = 10;
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[95];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    final void talkToActorF() {
        this.dialog = lines[96 + this.letteredActorPhase];
        if (dialogClosed) {
            GameCanvas.changeState(4);
        }
    }

    final void talkToActorG() {
        this.dialog = lines[99 + this.letteredActorPhase];
        if (dialogClosed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same three-step shape as talkToActorI, over lines[102] to lines[104].
     */
    final void talkToActorE() {
        switch (this.letteredActorPhase) {
            case 0:
                this.dialog = lines[102];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[103];
                // Bit 8 is the third bit of mask 14.
                this.sideEventsSeen |= 8;
                if (dialogClosed) {
                    if ((~this.sideEventsSeen & 14) == 0 && this.chapter < 10) {
                        this.chapter = 10;
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[104];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    final void talkToActorH() {
        this.dialog = lines[105 + this.letteredActorPhase];
        if (dialogClosed) {
            GameCanvas.changeState(4);
        }
    }

    final void talkToBridgeKeeper() {
        switch (this.bridgeKeeperStep) {
            case 0:
                this.dialog = lines[1];
                if (dialogClosed) {
                    this.bridgeKeeperStep = 4;
                }
                break;
            case 1:
                this.dialog = lines[2];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[3];
                if (dialogClosed) {
                    this.bridgeKeeperStep = 8;
                    // The player actor's bit 2 is cleared once, on leaving case 2, before the
                    // prompt in case 8 appears.
                    touchedActor.flags &= ~2;
                }
                break;
            case 3:
                this.dialog = lines[0];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[6];
                // usePagedDialog and dialogRows are rewritten on every call while this line is up. dialogRows is 3 here and
                // in case 5, and 1 in case 8.
                this.usePagedDialog = true;
                this.dialogRows = 3;
                if (dialogClosed) {
                    this.bridgeKeeperStep = 7;
                }
                break;
            case 5:
                this.dialog = lines[7];
                this.usePagedDialog = true;
                this.dialogRows = 3;
                if (dialogClosed) {
                    this.bridgeKeeperStep = 6;
                }
                break;
            case 6:
                this.dialog = lines[5];
                if (dialogClosed) {
                    // Setting bridgeKeeperStep to 1 parks this method on lines[2], and setting guFacaiStep
                    // to 1 hands the story on to talkToGuFacai.
                    this.bridgeKeeperStep = 1;
                    this.guFacaiStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 7:
                this.dialog = lines[4];
                if (dialogClosed) {
                    this.bridgeKeeperStep = 5;
                }
                break;
            case 8:
                this.dialog = lines[8];
                this.usePagedDialog = true;
                this.dialogRows = 1;
                if (dialogClosed) {
                    this.bridgeKeeperStep = 3;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps keyed by guFacaiStep. Case 1 advances to 2 and flags matching actors. Case 3 jumps to 5
     * and sets bridgeKeeperStep to 2, which sends talkToBridgeKeeper into its second sequence. Case 5
     * pauses the dialogue and then drops back to 4. Cases 0, 2 and 4 wait on their line.
     */
    final void talkToGuFacai() {
        switch (this.guFacaiStep) {
            case 0:
                this.dialog = lines[10];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[11];
                if (dialogClosed) {
                    this.guFacaiStep = 2;
                    // Every actor whose name equals the name is flagged, not only the
                    // first.
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].name.equals("大青虫")) {
                            actors[k].flags |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[12];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[13];
                if (dialogClosed) {
                    this.guFacaiStep = 5;
                    this.bridgeKeeperStep = 2;
                }
                break;
            case 4:
                this.dialog = lines[9];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                this.dialog = lines[14];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.guFacaiStep = 4;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps keyed by oldLingStep; the value 1 has no case and does nothing. Case 0 leads to the
     * choice at case 8. One branch runs 2, 9, then parks at 4; the other runs 3, then 5. Case 6
     * runs through 10 and then parks at 7.
     */
    final void talkToOldLing() {
        switch (this.oldLingStep) {
            case 0:
                this.dialog = lines[16];
                if (dialogClosed) {
                    this.oldLingStep = 8;
                }
                break;
            case 2:
                this.dialog = lines[18];
                if (dialogClosed) {
                    this.oldLingStep = 9;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].name.equals("猪大戒")) {
                            actors[k].flags |= 0x8;
                        }

                    }
                }
                break;
            case 3:
                this.dialog = lines[19];
                if (dialogClosed) {
                    this.oldLingStep = 5;
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[20];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                // Case 5 depends on merchantStep. A value of 0 shows one line and waits, and 1 shows
                // another line and then rejoins the case 2 path at 9. Any other merchantStep value
                // leaves the previous text in dialog and never advances.
                if (this.merchantStep == 0) {
                    this.dialog = lines[21];
                    if (dialogClosed) {
                        GameCanvas.changeState(4);
                    }
                } else if (this.merchantStep == 1) {
                    this.dialog = lines[22];
                    if (dialogClosed) {
                        this.oldLingStep = 9;
                        for (int k = 0; k < actors.length; k++) {
                            if (actors[k].name.equals("猪大戒")) {
                                actors[k].flags |= 0x8;
                            }

                        }
                    }
                }
                break;
            case 6:
                this.dialog = lines[23];
                if (dialogClosed) {
                    this.oldLingStep = 10;
                }
                break;
            case 7:
                this.dialog = lines[15];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 8:
                this.dialog = lines[24];
                this.selecting = true;
                this.dialogRows = 2;
                if (dialogClosed) {
                    // choiceIndex 0 goes to case 2. Any other value goes to case 3, and choiceIndex is reset
                    // so the next choice starts on the first option.
                    if (this.choiceIndex == 0) {
                        this.oldLingStep = 2;
                    } else {
                        this.oldLingStep = 3;
                        this.choiceIndex = 0;
                    }
                    this.selecting = false;
                }
                break;
            case 9:
                this.dialog = lines[25];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.oldLingStep = 4;
                    GameCanvas.changeState(4);
                }
                break;
            case 10:
                this.dialog = lines[26];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.oldLingStep = 7;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * xiaodaoStep 0 hands control to state 6 without changing anything. xiaodaoStep 1 sets
     * oldLingStep to 6, so talkToOldLing next shows lines[23], and then switches to state 8. Values
     * outside 0 and 1 do nothing, because there is no default.
     */
    final void talkToXiaodao() {
        switch (this.xiaodaoStep) {
            case 0:
                this.dialog = lines[33];
                if (dialogClosed) {
                    GameCanvas.changeState(6);
                }
                break;
            case 1:
                this.dialog = lines[34];
                if (dialogClosed) {
                    this.oldLingStep = 6;
                    GameCanvas.changeState(8);
                }
                break;
        }
    }

    /**
     * aZhenStep 0 hands control to state 6. aZhenStep 1 sets merchantStep to 2, so talkToMerchant shows
     * lines[31] next; it also clears touchedActor's bit 8 and flags every matching actor.
     */
    final void talkToAZhen() {
        switch (this.aZhenStep) {
            case 0:
                this.dialog = lines[35];
                if (dialogClosed) {
                    GameCanvas.changeState(6);
                }
                break;
            case 1:
                this.dialog = lines[36];
                if (dialogClosed) {
                    this.merchantStep = 2;
                    touchedActor.flags &= ~8;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].name.equals("关羽")) {
                            actors[k].flags |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Steps keyed by merchantStep. Cases 2 and 6 chain without leaving the method: 2 sets chapter 7
     * and moves to 6, which pauses the dialogue and then parks at 3. Case 4 moves to 5 before
     * handing control to state 6, so the return lands on lines[62], which sets chapter 27.
     */
    final void talkToMerchant() {
        switch (this.merchantStep) {
            case 0:
                this.dialog = lines[28];
                if (dialogClosed) {
                    this.merchantStep = 1;
                    // Matching actors are flagged here only when talkToOldLing has reached
                    // oldLingStep 7.
                    if (this.oldLingStep == 7) {
                        for (int k = 0; k < actors.length; k++) {
                            if (actors[k].name.equals("阿真")) {
                                actors[k].flags |= 0x8;
                            }

                        }
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                // In case 1 the oldLingStep test and the flagging run on every call, not only on
                // the key press. Repeating the OR leaves an already set bit unchanged.
                if (this.oldLingStep == 7) {
                    this.dialog = lines[29];
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].name.equals("阿真")) {
                            actors[k].flags |= 0x8;
                        }

                    }
                } else {
                    this.dialog = lines[30];
                }
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[31];
                if (dialogClosed) {
                    this.chapter = 7;
                    this.merchantStep = 6;
                }
                break;
            case 3:
                this.dialog = lines[27];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                // Moving to 5 before switching to state 6 means the next entry shows lines[62]
                // instead of repeating lines[74].
                this.dialog = lines[74];
                if (dialogClosed) {
                    this.merchantStep = 5;
                    GameCanvas.changeState(6);
                }
                break;
            case 5:
                this.dialog = lines[62];
                if (dialogClosed) {
                    this.chapter = 27;
                    GameCanvas.changeState(4);
                }
                break;
            case 6:
                this.dialog = lines[32];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.merchantStep = 3;
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Step 0 shows its line and, on the key press, moves to step 1 and hands over; step 1 then
     * shows its follow-up line on every entry. talkToUncleJi, talkToUncleShu, talkToLakeGirl,
     * talkToHongZhi, talkToOldMan, talkToZhangXiaofeng and talkToBianChengren follow the same shape, each
     * with its own counter and pair of lines.
     */
    final void talkToProfiteer() {
        switch (this.profiteerStep) {
            case 0:
                this.dialog = lines[2];
                if (dialogClosed) {
                    this.profiteerStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[3];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Shows lines[4] and then lines[5], keyed by uncleJiStep; values above 1 show nothing new.
     */
    final void talkToUncleJi() {
        switch (this.uncleJiStep) {
            case 0:
                this.dialog = lines[4];
                if (dialogClosed) {
                    this.uncleJiStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[5];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    final void talkToUncleShu() {
        switch (this.uncleShuStep) {
            case 0:
                this.dialog = lines[6];
                if (dialogClosed) {
                    this.uncleShuStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[7];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    final void talkToLakeGirl() {
        switch (this.lakeGirlStep) {
            case 0:
                this.dialog = lines[8];
                if (dialogClosed) {
                    this.lakeGirlStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[9];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Single line with no counter. Each key press sets chapter 19 and registrarStep 2 and hands
     * over, so a later call repeats the same writes.
     */
    final void talkToDragon() {
        this.dialog = lines[21];
        this.usePagedDialog = true;
        this.dialogRows = 2;
        if (dialogClosed) {
            this.chapter = 19;
            this.registrarStep = 2;
            GameCanvas.changeState(4);
        }
    }

    final void talkToHongZhi() {
        switch (this.hongZhiStep) {
            case 0:
                this.dialog = lines[10];
                if (dialogClosed) {
                    this.hongZhiStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[11];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    final void talkToOldMan() {
        switch (this.oldManStep) {
            case 0:
                this.dialog = lines[12];
                if (dialogClosed) {
                    this.oldManStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[13];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Same two-step shape as talkToProfiteer, except that leaving step 0 also clears the player
     * actor's bit 2, so that clear happens once per pass.
     */
    final void talkToBigBrother() {
        switch (this.bigBrotherStep) {
            case 0:
                this.dialog = lines[17];
                if (dialogClosed) {
                    this.bigBrotherStep = 1;
                    touchedActor.flags &= ~2;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[18];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Same two-step shape as talkToBigBrother, over lines[19] and lines[20], keyed by squadLeaderStep.
     */
    final void talkToSquadLeader() {
        switch (this.squadLeaderStep) {
            case 0:
                this.dialog = lines[19];
                if (dialogClosed) {
                    this.squadLeaderStep = 1;
                    touchedActor.flags &= ~2;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[20];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * beiErStep 0 moves straight to 1 without leaving the method. Step 1 pauses the dialogue;
     * on the key press it sets zhangFeiStep 9 and chapter 25, clears touchedActor's bit 2 and
     * moves to 2. After that only lines[15] is shown.
     */
    final void talkToBeiEr() {
        switch (this.beiErStep) {
            case 0:
                this.dialog = lines[14];
                if (dialogClosed) {
                    this.beiErStep = 1;
                }
                break;
            case 1:
                this.dialog = lines[16];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.beiErStep = 2;
                    this.zhangFeiStep = 9;
                    this.chapter = 25;
                    touchedActor.flags &= ~2;
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[15];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Steps keyed by qingSaoStep. Step 0 leads to the choice at 8: choiceIndex 0 goes to 1, which flags
     * matching actors and parks at 3, and any other value goes to 2, which parks at 4. Step 5 is
     * entered from talkToQingSaoSon and leads through 6, which grants item 10, to 7.
     */
    final void talkToQingSao() {
        switch (this.qingSaoStep) {
            case 0:
                this.dialog = lines[0];
                if (dialogClosed) {
                    this.qingSaoStep = 8;
                }
                break;
            case 1:
                this.dialog = lines[1];
                if (dialogClosed) {
                    this.qingSaoStep = 3;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].name.equals("庆嫂的儿子")) {
                            actors[k].flags |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[2];
                if (dialogClosed) {
                    this.qingSaoStep = 4;
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[4];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[3];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                this.dialog = lines[5];
                if (dialogClosed) {
                    this.qingSaoStep = 6;
                }
                break;
            case 6:
                this.dialog = lines[7];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.qingSaoStep = 7;
                    addItem(10);
                    GameCanvas.changeState(4);
                }
                break;
            case 7:
                this.dialog = lines[6];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 8:
                this.dialog = lines[8];
                this.selecting = true;
                this.dialogRows = 2;
                if (dialogClosed) {
                    // The return and the break end the method the same way. choiceIndex is reset only on
                    // the second branch, because on the first branch it is already 0.
                    if (this.choiceIndex == 0) {
                        this.qingSaoStep = 1;
                        this.selecting = false;
                        return;
                    }
                    this.qingSaoStep = 2;
                    this.choiceIndex = 0;
                    this.selecting = false;
                }
                break;
        }
    }

    /**
     * Sets qingSaoStep to 5, so talkToQingSao resumes at lines[5]. In the same key press it moves the
     * talked-to actor (touchedActor) to fixed coordinates and clears bit 0 of its flags.
     */
    final void talkToQingSaoSon() {
        this.dialog = lines[9];
        if (dialogClosed) {
            this.qingSaoStep = 5;
            touchedActor.posX = 0x21c00;
            touchedActor.posY = 0x18b00;
            touchedActor.flags &= ~1;
            GameCanvas.changeState(4);
        }
    }

    /**
     * Single line that, on the key press, sets chapter 14 and zhangFeiStep 5, then rebuilds the
     * player's stats from the level raised by 3.
     */
    final void talkToKuangShe() {
        this.dialog = lines[20];
        this.usePagedDialog = true;
        this.dialogRows = 2;
        if (dialogClosed) {
            this.chapter = 14;
            this.zhangFeiStep = 5;
            // raise the level by 3 and recompute the level-based stats
            player.level += 3;
            player.exp = 0;
            // experience is rebuilt from zero as the sum of k*k + 20 for k from 1 to level -
            // 1. With a new level of 5 that gives (1+4+9+16) + 4*20 = 110. A level of 1
            // or less leaves it at 0.
            for (int k = 1; k < player.level; k++) {
                player.exp += k * k + 20;
            }

            player.agility = 3 * (player.level + 1) + 17;
            player.attackPower = 50 + (player.level + 1) * 12;
            player.defensePower = 8 * (player.level + 1) + 22;
            // Every formula here uses level + 1. With level 5, agility is 3*6+17 = 35,
            // attackPower is 50+12*6 = 122, defensePower is 8*6+22 = 70, and maxHp is 50+50*6 = 350.
            player.maxHp = 50 + 50 * (player.level + 1);
            player.hp = totalStat(0);
            // maxMp uses the same formula as maxHp, so both hold 350 at level 5. hp and
            // mp are computed only after the base stats above have been written.
            player.maxMp = 50 + 50 * (player.level + 1);
            player.mp = totalStat(1);
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same two-step shape as talkToProfiteer, over lines[1] and lines[2], keyed by zhangXiaofengStep.
     */
    final void talkToZhangXiaofeng() {
        switch (this.zhangXiaofengStep) {
            case 0:
                this.dialog = lines[1];
                if (dialogClosed) {
                    this.zhangXiaofengStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[2];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Same two-step shape as talkToProfiteer, over lines[3] and lines[4], keyed by bianChengrenStep.
     */
    final void talkToBianChengren() {
        switch (this.bianChengrenStep) {
            case 0:
                this.dialog = lines[3];
                if (dialogClosed) {
                    this.bianChengrenStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[4];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * binbinStep 0 moves to 1 within the method. Step 1 pauses the dialogue and, on the key press,
     * clears touchedActor's bit 2, grants item 7 and parks at 2. The item is given only on
     * that one key press, because step 2 never returns to step 1.
     */
    final void talkToBinbin() {
        switch (this.binbinStep) {
            case 0:
                this.dialog = lines[5];
                if (dialogClosed) {
                    this.binbinStep = 1;
                }
                break;
            case 1:
                this.dialog = lines[7];
                this.useCenteredDialog = true;
                if (dialogClosed) {
                    this.binbinStep = 2;
                    touchedActor.flags &= ~2;
                    addItem(7);
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[6];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Keyed by liXiangStep, the lines run 16, 18, 19, 17 through steps 0, 2, 1, 3. Step 0 clears the
     * player actor's bit 2, step 2 sets usePagedDialog and dialogRows 2, step 1 hands over, and step 3 then repeats
     * lines[17].
     */
    final void talkToLiXiang() {
        switch (this.liXiangStep) {
            case 0:
                this.dialog = lines[16];
                if (dialogClosed) {
                    this.liXiangStep = 2;
                    touchedActor.flags &= ~2;
                }
                break;
            case 1:
                this.dialog = lines[19];
                if (dialogClosed) {
                    this.liXiangStep = 3;
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[18];
                this.usePagedDialog = true;
                this.dialogRows = 2;
                if (dialogClosed) {
                    this.liXiangStep = 1;
                }
                break;
            case 3:
                this.dialog = lines[17];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Step 0 clears touchedActor's bit 2 and opens the choice at 7. choiceIndex 0 leads to 1, which
     * flags matching actors and parks at 3; any other value leads to 2, which parks at 6. Steps 4
     * and 5 are entered only after talkToJingPotian sets weiZhentianStep to 4.
     */
    final void talkToWeiZhentian() {
        switch (this.weiZhentianStep) {
            case 0:
                this.dialog = lines[8];
                if (dialogClosed) {
                    this.weiZhentianStep = 7;
                    touchedActor.flags &= ~2;
                }
                break;
            case 1:
                this.dialog = lines[9];
                if (dialogClosed) {
                    this.weiZhentianStep = 3;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].name.equals("惊破天")) {
                            actors[k].flags |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[10];
                if (dialogClosed) {
                    this.weiZhentianStep = 6;
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[14];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[12];
                if (dialogClosed) {
                    this.weiZhentianStep = 5;
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                this.dialog = lines[13];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 6:
                this.dialog = lines[11];
                if (dialogClosed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 7:
                this.dialog = lines[15];
                this.selecting = true;
                this.dialogRows = 2;
                if (dialogClosed) {
                    // The return and the break end the method alike; choiceIndex is reset only on the
                    // second branch.
                    if (this.choiceIndex == 0) {
                        this.weiZhentianStep = 1;
                        this.selecting = false;
                        return;
                    }
                    this.weiZhentianStep = 2;
                    this.choiceIndex = 0;
                    this.selecting = false;
                }
                break;
        }
    }

    /**
     * Sets weiZhentianStep to 4, so talkToWeiZhentian shows lines[12] next, and clears touchedActor's
     * bit 8.
     */
    final void talkToJingPotian() {
        this.dialog = lines[21];
        if (dialogClosed) {
            this.weiZhentianStep = 4;
            touchedActor.flags &= ~8;
            GameCanvas.changeState(4);
        }
    }

    /**
     * Shows lines[0] and hands control to state 6. It has no counter, so it repeats whenever it is
     * called.
     */
    final void talkToYoungAssassin() {
        this.dialog = lines[0];
        if (dialogClosed) {
            GameCanvas.changeState(6);
        }
    }

    /**
     * The reward text is rebuilt from itemNames[chestItemIndex] and money on every call. The item and
     * the gold are granted only on the key press, together with clearing touchedActor's bit 8.
     */
    final void giveItemAndMoney() {
        this.dialog = "获得物品  ".concat(itemNames[chestItemIndex]).concat("#").concat("获得金钱  ")
                .concat(String.valueOf(money));
        this.useCenteredDialog = true;
        if (dialogClosed) {
            touchedActor.flags &= ~8;
            // Both rewards are applied before changeState, in the same key press.
            addItem(chestItemIndex);
            player.gold += money;
            GameCanvas.changeState(4);
        }
    }
    // ===== Battle: the phase machine updateBattle and its turn, outcome and reward fields =====
    /*
     * Drives one battle as a frame-by-frame state machine: updateBattle runs once per frame and the
     * instance field battlePhase picks the current phase. An opening transition loads the battle images
     * and copies the player's totals and the opponent's level-scaled values into instance fields. A
     * gauge phase decides whose turn it is, menu phases pick an action, and a resolve phase stores
     * damage and status results as pending values. Animation phases play them, and an apply phase
     * commits them and checks for the end. Victory, defeat and flee phases write hp and guard back to
     * the shared static player, hand out rewards and restore the map, while phaseFrames and delayFrames
     * serve as frame counters for several phases.
     */



    /**
     * Index of the chosen method; its values sit in methodStats at chosenMethodIndex*6.
     */
    public static int chosenMethodIndex;

    /**
     * Kind of player action resolved in phase 2: 0 plain attack, 1 method, 2 attack item.
     */
    public static int battleMode;

    /**
     * The opponent's current status id, and below it the player's; phase 12 resets either one to 1
     * when its status expires.
     */
    int opponentStatus;

    int playerStatus;

    boolean opponentTurn;

    /**
     * Set when a victory raised the player's level; cleared when phase 15 closes.
     */
    /**
     * When set, page 1 of drawGainScreen shows the level message; when clear, that page is
     * skipped.
     */
    boolean leveledUp;

    /**
     * Set when a method reached its use count; phase 11 holds the level-up screen until it is
     * confirmed.
     */
    boolean methodLeveledUp;

    /**
     * When set, page 2 of drawGainScreen shows the player.stats[5] message; when clear, that page
     * is skipped.
     */
    boolean bookLeveledUp;

    /**
     * Set when a victory taught a new skill or method; cleared when phase 15 closes.
     */
    /**
     * When set, the reward page adds a label at the left of the lootText row.
     */
    public boolean learnedSkill;
    /**
     * Outcome shown in phase 17: 0 escaped, 1 escape failed, 2 defeat, 4 escape blocked.
     */
    public int battleOutcome;

    public static Image fightScreenImage;


    /** Runs one frame of the battle screen; battlePhase holds the current battle phase. */
    public final void updateBattle() {
        // Phases only change battlePhase for the next frame, so each case draws and handles input for
        // its own phase alone.
        switch (battlePhase) {
            case 0:
                // Phase 0, the opening transition: frame 0 loads, frames 1 to 8 only run the
                // transition, frames 9 to 16 also draw the battle screen beneath it, and then
                // delayFrames adds six frames.
                if (phaseFrames <= 16) {
                    if (phaseFrames == 0) {
                        // The opponent's flags[0] is cleared for the battle and restored from
                        // flags[3] when it ends.
                        touchedActor.mirrorFlags[0] = false;
                        // Map images and equipment slots 1 and 2 are released before the battle
                        // images load; collection is requested and the thread sleeps 100 ms,
                        // ignoring an interrupted sleep.
                        releaseGraphics();
                        GameState.dialogFrameImage = null;
                        GameState.talkBubbleImage = null;
                        GameState.player.sprites[1] = null;
                        GameState.player.sprites[2] = null;
                        System.gc();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        loadBattleAnims();
                        player.sprites[0] = GameState.battleAnims[0];
                        // Each player total goes into a base field and a current field, so that
                        // statuses can later rescale the current value from the unchanged base.
                        playerMaxHp = totalStat(0);
                        playerBattleHp = GameState.player.hp;
                        playerMaxMp = totalStat(1);
                        playerBattleMp = player.mp;
                        baseAttack = totalStat(2);
                        playerAttack = baseAttack;
                        baseDefense = totalStat(3);
                        playerDefense = baseDefense;
                        baseSpeed = totalStat(4);
                        playerSpeed = baseSpeed;
                        playerStatus = GameState.player.statusId;
                        // At opponent level 10 these give a reward of 35, attack rating 170,
                        // defense rating 100 and speed 45.
                        expReward = touchedActor.level * 2 + 15;
                        // Save slot 2 uses a steeper hp curve: at level 10 it gives 1000+50+100 =
                        // 1150 instead of 30*10+100 = 400.
                        if (GameCanvas.saveSlot == 2)
                            opponentMaxHp = touchedActor.level * 100 + 50 + touchedActor.level * touchedActor.level;
                        else
                            opponentMaxHp = touchedActor.level * 30 + 100;
                        opponentBaseAttack = touchedActor.level * 12 + 50;
                        opponentBaseDefense = touchedActor.level * 7 + 30;
                        opponentBaseSpeed = touchedActor.level * 3 + 15;
                        opponentAttack = opponentBaseAttack;
                        opponentDefense = opponentBaseDefense;
                        opponentSpeed = opponentBaseSpeed;
                        opponentHp = opponentMaxHp;
                        opponentStatus = GameState.touchedActor.statusId;
                        opponentTurnFrames = calcOpponentGaugeFrames(opponentSpeed, playerSpeed);
                        try {
                            // A failed load is ignored and leaves fightScreenImage unchanged.
                            GameState.fightScreenImage = Image.createImage("/fightscreen.png");
                        } catch (Exception e) {
                        }
                    } else {
                        if (phaseFrames >= 9) {
                            drawVersusScreen(touchedActor.name);
                            drawPlayerWithStatus(playerStatus);
                            drawOpponentWithStatus(opponentStatus);
                            drawPlayerBars(playerMaxHp, playerBattleHp, playerMaxMp, playerBattleMp);
                            drawOpponentHpBar(opponentMaxHp, opponentHp);
                        }
                        drawTransition(phaseFrames);
                    }
                    phaseFrames++;
                } else if (delayFrames < 6) {
                    delayFrames++;
                } else {
                    phaseFrames = 0;
                    delayFrames = 0;
                    battlePhase = 1;
                }
                break;
            case 1:
                // Phase 1 fills both turn gauges to 45: the player's in 60 frames and the
                // opponent's in opponentTurnFrames frames, so with opponentTurnFrames 90 the player acts three times for
                // every two opponent turns.
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                playerTurn = false;
                opponentTurn = false;
                this.drawVersusScreen(GameState.touchedActor.name);
                drawPlayerWithStatus(playerStatus);
                drawOpponentWithStatus(opponentStatus);
                opponentGauge = opponentGaugeFrames * 45 / opponentTurnFrames;
                playerGauge = playerGaugeFrames * 45 / 60;
                drawPlayerGauge(playerGauge);
                drawOpponentGauge(opponentGauge);
                drawPlayerBars(playerMaxHp, playerBattleHp, playerMaxMp, playerBattleMp);
                drawOpponentHpBar(opponentMaxHp, opponentHp);
                playerGaugeFrames++;
                opponentGaugeFrames++;
                // The side that acts has its gauge emptied while the other side keeps its
                // progress. When both fill on the same frame, the player acts first.
                if (playerGauge >= 45) {
                    playerGaugeFrames = 0;
                    playerTurn = true;
                    // A player-side status loses one turn each time the player's turn begins.
                    if (playerStatusActive) {
                        --playerStatusTurns;
                    }
                    battlePhase = 3;
                } else if (opponentGauge >= 45) {
                    opponentGaugeFrames = 0;
                    opponentTurn = true;
                    // An opponent-side status loses one turn each time the opponent's turn begins;
                    // the opponent skips the menu and goes straight to phase 2.
                    if (opponentStatusActive) {
                        --opponentStatusTurns;
                    }
                    delayFrames = 0;
                    battlePhase = 2;
                }
                // Key code 8192 leaves through GameCanvas.changeState(16) while the gauges run.
                if (GameCanvas.isPressed(8192)) {
                    GameCanvas.changeState(16);
                }
                break;
            case 2:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 2 resolves the chosen action without drawing and only stores pending
                // results: pendingOpponentHpChange for the opponent's hp, pendingPlayerHpChange for the player's, plus
                // pendingPlayerMpChange, pendingOpponentStatus and pendingPlayerStatus, all committed in phase 12.
                if (playerTurn) {
                    playerHitChance = calcPlayerHitChance(opponentSpeed, playerSpeed);
                    // A hit needs the 1 to 100 roll to be below playerHitChance; a miss stores 0 damage.
                    int hitRoll = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    switch (battleMode) {
                        case 0:
                            if (hitRoll > 0 && hitRoll < playerHitChance) {
                                pendingOpponentHpChange = -calcDamage(playerAttack, opponentDefense);
                            } else {
                                pendingOpponentHpChange = 0;
                            }
                            battlePhase = 9;
                            break;
                        case 1:
                            if (hitRoll > 0 && hitRoll < playerHitChance) {
                                // Method rows hold six values: [1] guard value, [2] attack bonus
                                // percent, [3] level, [4] uses at this level, [5] status id. With
                                // attack 80 and bonus 25, calcDamage receives 80 + 20 = 100.
                                int bonus = playerAttack * GameState.player.methodStats[chosenMethodIndex * 6 + 2] / 100;
                                pendingOpponentHpChange = -calcDamage(playerAttack + bonus, opponentDefense);
                                // A status is queued only when it differs from the opponent's
                                // current one; the four statusEffectTable values become the pending
                                // percents and duration.
                                if ((GameState.player.methodStats[chosenMethodIndex * 6 + 5] != opponentStatus) && (GameState.player.methodStats[chosenMethodIndex * 6 + 5] != 0)) {
                                    pendingOpponentStatus = GameState.player.methodStats[chosenMethodIndex * 6 + 5];
                                    opponentStatusAttackPct = GameState.statusEffectTable[4 * pendingOpponentStatus];
                                    opponentStatusDefensePct = GameState.statusEffectTable[4 * pendingOpponentStatus + 1];
                                    opponentStatusSpeedPct = GameState.statusEffectTable[4 * pendingOpponentStatus + 2];
                                    opponentStatusTurns = GameState.statusEffectTable[4 * pendingOpponentStatus + 3];
                                }
                                // Below level 3 each hit counts one use, and methodLeveledUp is raised
                                // once uses reach level*20, so level 2 needs 40 hits.
                                if (GameState.player.methodStats[chosenMethodIndex * 6 + 3] < 3) {
                                    GameState.player.methodStats[chosenMethodIndex * 6 + 4]++;
                                    if (GameState.player.methodStats[chosenMethodIndex * 6 + 4] >= GameState.player.methodStats[chosenMethodIndex * 6 + 3] * 20) {
                                        methodLeveledUp = true;
                                    }
                                }
                            } else {
                                pendingOpponentHpChange = 0;
                            }
                            // The method's guard value is charged on hits and misses alike.
                            pendingPlayerMpChange = GameState.player.methodStats[chosenMethodIndex * 6 + 1];
                            battlePhase = 9;
                            break;
                        case 2:
                            if (hitRoll > 0 && hitRoll < playerHitChance) {
                                // Consumable rows hold seven values: [0] type, [1] hp percent, [2]
                                // guard percent, [3] attack or speed percent, [4] status id, [6]
                                // count left; type 0 items use [3] as an attack bonus here.
                                int bonus = playerAttack * GameState.player.consumableData[chosenItemIndex * 7 + 3] / 100;
                                pendingOpponentHpChange = -calcDamage(playerAttack + bonus, opponentDefense);
                                if ((GameState.player.consumableData[chosenItemIndex * 7 + 4] != 0) && (GameState.player.consumableData[chosenItemIndex * 7 + 4] != opponentStatus)) {
                                    pendingOpponentStatus = GameState.player.consumableData[chosenItemIndex * 7 + 4];
                                    opponentStatusAttackPct = GameState.statusEffectTable[4 * pendingOpponentStatus];
                                    opponentStatusDefensePct = GameState.statusEffectTable[4 * pendingOpponentStatus + 1];
                                    opponentStatusSpeedPct = GameState.statusEffectTable[4 * pendingOpponentStatus + 2];
                                    opponentStatusTurns = GameState.statusEffectTable[4 * pendingOpponentStatus + 3];
                                }
                            } else {
                                pendingOpponentHpChange = 0;
                            }
                            // One use is spent whether or not the attack hits, and removeAt is
                            // called once the count reaches 0.
                            GameState.player.consumableData[chosenItemIndex * 7 + 6]--;
                            if (GameState.player.consumableData[chosenItemIndex * 7 + 6] <= 0) {
                                removeAt(chosenItemIndex, true);
                            }
                            battlePhase = 9;
                            break;
                    }
                } else if (opponentTurn) {
                    // On the opponent's turn, listed class ids roll opponentAttackVariant, worth 5% of
                    // opponentAttack per step: 170 at step 3 adds 25. Other classes keep -1, which
                    // the clamp below turns into no bonus.
                    opponentAttackVariant = -1;
                    if (touchedActor.type == 13) {
                        opponentAttackVariant = Math.abs(GameState.random.nextInt()) % 4;
                    } else if (touchedActor.type == 11) {
                        opponentAttackVariant = Math.abs(GameState.random.nextInt()) % 6;
                    } else if (touchedActor.type == 10) {
                        opponentAttackVariant = Math.abs(GameState.random.nextInt()) % 3;
                    } else if (touchedActor.type == 14) {
                        opponentAttackVariant = Math.abs(GameState.random.nextInt()) % 3;
                    }
                    opponentHitChance = calcOpponentHitChance(opponentSpeed, playerSpeed);
                    int hitRoll = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    // statusRoll sets opponentStatusStrike: it is 1 above 65 at level 70 and up (35 in 100),
                    // above 75 from 55 to 69, above 85 from 25 to 54, and above 95 from 1 to 24. A
                    // level below 1 keeps last turn's value.
                    int statusRoll = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    if (touchedActor.level >= 70) {
                        if (statusRoll > 65) {
                            opponentStatusStrike = 1;
                        } else {
                            opponentStatusStrike = 0;
                        }
                    } else if (touchedActor.level >= 55 && touchedActor.level < 70) {
                        if (statusRoll > 75) {
                            opponentStatusStrike = 1;
                        } else {
                            opponentStatusStrike = 0;
                        }
                    } else if (touchedActor.level >= 25 && touchedActor.level < 55) {
                        if (statusRoll > 85) {
                            opponentStatusStrike = 1;
                        } else {
                            opponentStatusStrike = 0;
                        }
                    } else if (touchedActor.level >= 1 && touchedActor.level < 25) {
                        if (statusRoll > 95) {
                            opponentStatusStrike = 1;
                        } else {
                            opponentStatusStrike = 0;
                        }
                    }

                    // A status attack deals the same damage and picks status 2 or 4 with equal
                    // chance, skipping the one the player already has.
                    if (hitRoll > 0 && hitRoll < opponentHitChance) {
                        int bonus = opponentAttack * opponentAttackVariant * 5 / 100;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        switch (opponentStatusStrike) {
                            case 0:
                                pendingPlayerHpChange = -calcOpponentDamage(opponentAttack + bonus , playerDefense);
                                break;
                            case 1:
                                pendingPlayerHpChange = -calcOpponentDamage(opponentAttack + bonus, playerDefense);
                                int effect = Math.abs(GameState.random.nextInt()) % 2;
                                if (effect == 0) {
                                    if (playerStatus != 2) {
                                        pendingPlayerStatus = 2;
                                        playerStatusAttackPct = GameState.statusEffectTable[4 * pendingPlayerStatus];
                                        playerStatusDefensePct = GameState.statusEffectTable[4 * pendingPlayerStatus + 1];
                                        playerStatusSpeedPct = GameState.statusEffectTable[4 * pendingPlayerStatus + 2];
                                        playerStatusTurns = GameState.statusEffectTable[4 * pendingPlayerStatus + 3];
                                    }
                                } else {
                                    if (playerStatus != 4) {
                                        pendingPlayerStatus = 4;
                                        playerStatusAttackPct = GameState.statusEffectTable[4 * pendingPlayerStatus];
                                        playerStatusDefensePct = GameState.statusEffectTable[4 * pendingPlayerStatus + 1];
                                        playerStatusSpeedPct = GameState.statusEffectTable[4 * pendingPlayerStatus + 2];
                                        playerStatusTurns = GameState.statusEffectTable[4 * pendingPlayerStatus + 3];
                                    }
                                }
                                break;
                        }
                    } else {
                        pendingPlayerHpChange = 0;
                    }
                }
                // Every resolved action, hit or miss, goes on to the animation phase.
                battlePhase = 9;
                break;
            case 3:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 3, the action menu, leaves the screen as it is for three frames after
                // entry and only then draws and reads keys.
                if (delayFrames < 3) {
                    delayFrames++;
                } else {
                    drawVersusScreen(GameState.touchedActor.name);
                    drawPlayerWithStatus(playerStatus);
                    drawOpponentWithStatus(opponentStatus);
                    drawPlayerGauge(playerGauge);
                    drawOpponentGauge(opponentGauge);
                    drawPlayerBars(playerMaxHp, playerBattleHp, playerMaxMp, playerBattleMp);
                    drawOpponentHpBar(opponentMaxHp, opponentHp);
                    try {
                        // The image is loaded on first use; a failed load is ignored and retried
                        // on the next frame.
                        if (fightMenuImage == null) {
                            fightMenuImage = Image.createImage("/FightMenu.png");
                        }
                    } catch (Exception ex) {
                    }
                    drawFightMenu();
                    // Key 4 attacks at once, key 1 opens the submenu in phase 4, key 2 the item
                    // list, and key 8 tries to flee. The menu image is kept only for phase 4.
                    if (GameCanvas.isPressed(4)) {
                        battleMode = 0;
                        delayFrames = 0;
                        battlePhase = 2;
                        fightMenuImage = null;
                        System.gc();
                        break;
                    } else if (GameCanvas.isPressed(1)) {
                        battlePhase = 4;
                        delayFrames = 0;
                        System.gc();
                        break;
                    } else if (GameCanvas.isPressed(2)) {
                        battlePhase = 5;
                        delayFrames = 0;
                        fightMenuImage = null;
                        System.gc();
                        break;
                    } else if (GameCanvas.isPressed(8)) {
                        battlePhase = 6;
                        delayFrames = 0;
                        fightMenuImage = null;
                        System.gc();
                        break;
                    }
                }
                break;
            case 4:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                drawVersusScreen(GameState.touchedActor.name);
                drawPlayerWithStatus(playerStatus);
                drawOpponentWithStatus(opponentStatus);
                drawPlayerGauge(playerGauge);
                drawOpponentGauge(opponentGauge);
                drawPlayerBars(playerMaxHp, playerBattleHp, playerMaxMp, playerBattleMp);
                drawOpponentHpBar(opponentMaxHp, opponentHp);
                drawFightMenu();
                try {
                    if (fightMenuImage2 == null) {
                        fightMenuImage2 = Image.createImage("/FightMenu1.png");
                    }
                } catch (Exception ex) {
                }
                drawFightSubmenu();
                // Keys 4 or 128 open the method list, keys 8 or 512 the skill list, and 8192, 2 or
                // 1 return to the action menu.
                if (GameCanvas.isPressed(4) || GameCanvas.isPressed(128)) {
                    battlePhase = 19;
                    System.gc();
                    break;
                } else if (GameCanvas.isPressed(8) || GameCanvas.isPressed(512)) {
                    battlePhase = 18;
                    System.gc();
                    break;
                } else if (GameCanvas.isPressed(8192) || GameCanvas.isPressed(2) || GameCanvas.isPressed(1)) {
                    battlePhase = 3;
                    fightMenuImage2 = null;
                    break;
                }
                break;
            case 5:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 5, the item list, keeps battleListRow within 0 to consumableCount-1, with battleListTop as
                // the top of a three-row window. Moving from row 2 to row 3 with battleListTop 0
                // scrolls it to 1.
                consumableCount = countNonEmpty(GameState.player.consumableNames);
                drawItemPanel(battleListRow, GameState.player.consumableNames, GameState.player.consumableData, consumableCount);
                if (consumableCount > 0) {
                    if (GameCanvas.isPressed(4)) {
                        battleListRow--;
                        if (battleListRow < 0) {
                            battleListRow = 0;
                        }
                        if (battleListRow < battleListTop) {
                            battleListTop--;
                        }
                    } else if (GameCanvas.isPressed(8)) {
                        battleListRow++;
                        if (battleListRow > consumableCount - 1) {
                            battleListRow = consumableCount - 1;
                        }
                        if (battleListRow > battleListTop + 3 - 1) {
                            battleListTop++;
                        }
                    }
                    if (GameCanvas.isPressed(4352)) {
                        chosenItemIndex = battleListRow;
                        // Type 2 items are refused here, and phase 20 shows a message before
                        // returning to this list with the cursor kept.
                        if (GameState.player.consumableData[chosenItemIndex * 7] == 2) {
                            pendingReturnState = 5;
                            battlePhase = 20;
                        } else {
                            battleListRow = 0;
                            // Type 0 items attack through phase 2; the named ones first clear an
                            // opponent flag.
                            if (GameState.player.consumableData[chosenItemIndex * 7] == 0) {
                                battleMode = 2;
                                battleListTop = 0;
                                battlePhase = 2;
                                if (GameState.player.consumableNames[chosenItemIndex].equals("马蜂窝")) {
                                    GameState.hitEffect.setAnimation(14, false);
                                } else if (GameState.player.consumableNames[chosenItemIndex].equals("柳叶镖")) {
                                    GameState.hitEffect.setAnimation(15, false);
                                } else if (GameState.player.consumableNames[chosenItemIndex].equals("敌敌畏")) {
                                    GameState.hitEffect.setAnimation(17, false);
                                } else if (GameState.player.consumableNames[chosenItemIndex].equals("暗器")) {
                                    GameState.hitEffect.setAnimation(16, false);
                                } else if (GameState.player.consumableNames[chosenItemIndex].equals("TNT")) {
                                    GameState.hitEffect.setAnimation(18, false);
                                }

                            } else if (GameState.player.consumableData[chosenItemIndex * 7] == 1) {
                                battleListTop = 0;
                                battlePhase = 8;
                            }
                        }
                    }
                }
                // Key 8192 goes back to the action menu and resets the list position, even when
                // the list is empty.
                if (GameCanvas.isPressed(8192)) {
                    battleListRow = 0;
                    battleListTop = 0;
                    battlePhase = 3;
                }
                break;
            case 6:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 6 tries to flee: half the time it succeeds (battleOutcome 0), otherwise it
                // fails (1), and three named opponents block it (4). Phase 17 shows the outcome.
                int fleeRoll = Math.abs(GameState.random.nextInt()) % 2;
                if (fleeRoll == 0) {
                    battleOutcome = 0;
                } else {
                    battleOutcome = 1;
                }
                if (touchedActor.name.equals("关羽") || touchedActor.name.equals("小刀") || touchedActor.name.equals("狮子头")) {
                    battleOutcome = 4;
                }
                battlePhase = 17;
                GameCanvas.stopTracks();
                break;
            case 7:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 7 applies a skill whose row holds an hp percent of maximum hp, a guard
                // value and a status id: max hp 200 at 30 gives pendingPlayerHpChange 60. Phases 9 and 10 are
                // skipped.
                if (GameState.player.skillStats[chosenSkillIndex * 3] != 0) {
                    pendingPlayerHpChange = playerMaxHp * GameState.player.skillStats[chosenSkillIndex * 3] / 100;
                }
                if ((GameState.player.skillStats[chosenSkillIndex * 3] + 1) != 0) {
                    pendingPlayerMpChange = GameState.player.skillStats[chosenSkillIndex * 3 + 1];
                }
                // The skill's status goes to the player's side, and only if it differs from the
                // current one.
                if ((GameState.player.skillStats[chosenSkillIndex * 3 + 2] != 0) && (GameState.player.skillStats[chosenSkillIndex * 3 + 2] != playerStatus)) {
                    pendingPlayerStatus = GameState.player.skillStats[chosenSkillIndex * 3 + 2];
                    playerStatusAttackPct = GameState.statusEffectTable[4 * pendingPlayerStatus];
                    playerStatusDefensePct = GameState.statusEffectTable[4 * pendingPlayerStatus + 1];
                    playerStatusSpeedPct = GameState.statusEffectTable[4 * pendingPlayerStatus + 2];
                    playerStatusTurns = GameState.statusEffectTable[4 * pendingPlayerStatus + 3];
                }
                battlePhase = 11;
                break;
            case 8:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 8 applies a type 1 item: hp as a percent of playerMaxHp and guard as a
                // percent of playerMaxMp, so 150 at 20 gives pendingPlayerMpChange 30.
                if (GameState.player.consumableData[chosenItemIndex * 7 + 1] != 0) {
                    pendingPlayerHpChange = playerMaxHp * GameState.player.consumableData[chosenItemIndex * 7 + 1] / 100;
                }
                if (GameState.player.consumableData[chosenItemIndex * 7 + 2] != 0) {
                    pendingPlayerMpChange = playerMaxMp * GameState.player.consumableData[chosenItemIndex * 7 + 2] / 100;
                }
                if (GameState.player.consumableData[chosenItemIndex * 7 + 3] != 0) {
                    playerStatusSpeedPct = playerSpeed * GameState.player.consumableData[chosenItemIndex * 7 + 3] / 100;
                }
                if ((GameState.player.consumableData[chosenItemIndex * 7 + 4] != 0) && (GameState.player.consumableData[chosenItemIndex * 7 + 4] != playerStatus)) {
                    pendingPlayerStatus = GameState.player.consumableData[chosenItemIndex * 7 + 4];
                    playerStatusAttackPct = GameState.statusEffectTable[4 * pendingPlayerStatus];
                    playerStatusDefensePct = GameState.statusEffectTable[4 * pendingPlayerStatus + 1];
                    playerStatusSpeedPct = GameState.statusEffectTable[4 * pendingPlayerStatus + 2];
                    playerStatusTurns = GameState.statusEffectTable[4 * pendingPlayerStatus + 3];
                }
                // The count drops by one and the entry is removed at 0, as in phase 2.
                GameState.player.consumableData[chosenItemIndex * 7 + 6]--;
                if (GameState.player.consumableData[chosenItemIndex * 7 + 6] <= 0) {
                    removeAt(chosenItemIndex, true);
                }
                battlePhase = 11;
                break;
            case 9:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 9 plays the attack, redrawing each frame until both animated actors report
                // ready (hitEffect in animation 11 counts as ready).
                drawVersusScreen(touchedActor.name);
                drawPlayerGauge(playerGauge);
                drawOpponentGauge(opponentGauge);
                drawPlayerBars(playerMaxHp, playerBattleHp, playerMaxMp, playerBattleMp);
                drawOpponentHpBar(opponentMaxHp, opponentHp);
                if (playerTurn) {

                    drawOpponentWithStatus(opponentStatus);
                    // Method attacks use the animated pose only when battleAnims is loaded.
                    switch (battleMode) {
                        case 0:
                            drawPlayerAttack();
                            break;
                        case 1:
                            if (GameState.battleAnims == null) {
                                drawPlayerAttack();

                            } else {
                                drawPlayerMethodAttack();
                            }
                            break;
                        case 2:
                            drawPlayerItemAttack();
                            break;
                    }
                    if (player.animationEnded && (hitEffect.animationEnded || hitEffect.animation == 11)) {
                        // A method attack sets the hitEffect animation chosen by the method's name and its
                        // level from 1 to 3; every other attack sets animation 11.
                        if (battleMode == 1) {
                            if (player.methodNames[chosenMethodIndex].equals("太行刀法")) {
                                if (player.methodStats[chosenMethodIndex * 6 + 3] == 1) {
                                    hitEffect.setAnimation(12, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 2) {
                                    hitEffect.setAnimation(2, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 3) {
                                    hitEffect.setAnimation(20, true);
                                }
                            } else if (player.methodNames[chosenMethodIndex].equals(methodNameTable[0])) {
                                if (player.methodStats[chosenMethodIndex * 6 + 3] == 1) {
                                    hitEffect.setAnimation(10, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 2) {
                                    hitEffect.setAnimation(13, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 3) {
                                    hitEffect.setAnimation(13, true);
                                }
                            } else if (player.methodNames[chosenMethodIndex].equals(methodNameTable[1])) {
                                if (player.methodStats[chosenMethodIndex * 6 + 3] == 1) {
                                    hitEffect.setAnimation(20, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 2) {
                                    hitEffect.setAnimation(19, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 3) {
                                    hitEffect.setAnimation(9, true);
                                }
                            } else if (player.methodNames[chosenMethodIndex].equals(methodNameTable[2])) {
                                if (player.methodStats[chosenMethodIndex * 6 + 3] == 1) {
                                    hitEffect.setAnimation(7, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 2) {
                                    hitEffect.setAnimation(8, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 3) {
                                    hitEffect.setAnimation(9, true);
                                }
                            } else if (player.methodNames[chosenMethodIndex].equals(methodNameTable[3])) {
                                if (player.methodStats[chosenMethodIndex * 6 + 3] == 1) {
                                    hitEffect.setAnimation(8, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 2) {
                                    hitEffect.setAnimation(21, true);
                                } else if (player.methodStats[chosenMethodIndex * 6 + 3] == 3) {
                                    hitEffect.setAnimation(19, true);
                                }
                            }


                        } else {
                            hitEffect.setAnimation(11, true);
                        }
                        player.sprites[0] = GameState.battleAnims[0];
                        battlePhase = 10;
                    }
                } else if (opponentTurn) {
                    drawPlayerWithStatus(playerStatus);
                    switch (opponentStatusStrike) {
                        case 0:
                            drawOpponentAttack();
                            break;
                        case 1:
                            drawOpponentAttack();
                            break;
                    }

                    if (touchedActor.animationEnded && (hitEffect.animationEnded || hitEffect.animation == 11)) {
                        hitEffect.setAnimation(11, true);
                        battlePhase = 10;
                    }
                }
                break;
            case 10:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 10 runs at least eight frames, counted in phaseFrames, then waits for hitEffect
                // to be ready and resets phaseFrames for phase 11.
                phaseFrames++;
                drawVersusScreen(GameState.touchedActor.name);
                if (playerTurn) {
                    drawPlayerWithStatus(playerStatus);
                    drawOpponentHit(phaseFrames);
                } else {
                    if (opponentTurn) {
                        drawOpponentWithStatus(opponentStatus);
                        drawPlayerHit(phaseFrames);
                    }
                }
                drawPlayerGauge(playerGauge);
                drawOpponentGauge(opponentGauge);
                drawPlayerBars(playerMaxHp, playerBattleHp, playerMaxMp, playerBattleMp);
                drawOpponentHpBar(opponentMaxHp, opponentHp);
                if ((phaseFrames >= 8) && (hitEffect.animationEnded || hitEffect.animation == 11)) {
                    hitEffect.setAnimation(11, true);
                    phaseFrames = 0;
                    battlePhase = 11;
                }
                break;
            case 11:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 11 shows the result for frames 1 to 15, draws nothing for frames 16 to 20,
                // and decides on frame 21 or later.
                phaseFrames++;
                if (phaseFrames < 16) {
                    this.drawVersusScreen(GameState.touchedActor.name);
                    // A status still pending installation is shown as id 0 until phase 12 installs
                    // it.
                    if ((opponentStatus != pendingOpponentStatus) && (pendingOpponentStatus != 0)) {
                        drawOpponentWithStatus(0);
                    } else {
                        drawOpponentWithStatus(opponentStatus);
                    }
                    if ((playerStatus != pendingPlayerStatus) && (pendingPlayerStatus != 0)) {
                        drawPlayerWithStatus(0);
                    } else {
                        drawPlayerWithStatus(playerStatus);
                    }
                    drawPlayerGauge(playerGauge);
                    drawOpponentGauge(opponentGauge);
                    // These draw calls receive the pending changes and the frame count, so the
                    // changes can be shown before phase 12 applies them.
                    drawOpponentHpChange(opponentMaxHp, opponentHp, pendingOpponentHpChange, phaseFrames, pendingOpponentStatus);
                    drawPlayerBarsChange(playerMaxHp, playerBattleHp, pendingPlayerHpChange, playerMaxMp, playerBattleMp, pendingPlayerMpChange, phaseFrames, pendingPlayerStatus);
                    drawStatChanges(pendingPlayerHpChange, pendingPlayerMpChange, pendingOpponentHpChange, phaseFrames);
                } else {
                    if (phaseFrames > 20) {
                        // A method level-up waits for key code 4352. The bonus is rescaled per
                        // level, so 30 at level 2 becomes 15 and then 45 at level 3, and the guard
                        // value [1] drops by 100.
                        if (methodLeveledUp) {
                            drawMenuFrame(1);
                            String levelUpText = player.methodNames[chosenMethodIndex] + "升至" + (player.methodStats[chosenMethodIndex * 6 + 3] + 1) + "级";
                            GameCanvas.graphics.setColor(0xff0000);
                            drawCenteredText(levelUpText);
                            if (GameCanvas.isPressed(4352)) {
                                player.methodStats[chosenMethodIndex * 6 + 4] = 0;
                                player.methodStats[chosenMethodIndex * 6 + 2] /= player.methodStats[chosenMethodIndex * 6 + 3];
                                player.methodStats[chosenMethodIndex * 6 + 3]++;
                                player.methodStats[chosenMethodIndex * 6 + 2] *= player.methodStats[chosenMethodIndex * 6 + 3];
                                player.methodStats[chosenMethodIndex * 6 + 1] -= 100;
                                methodLeveledUp = false;
                                phaseFrames = 0;
                                battlePhase = 12;
                            }
                        } else {
                            phaseFrames = 0;
                            battlePhase = 12;
                        }
                    }
                }
                break;
            case 12:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 12 commits the pending changes once and resets their markers. With
                // GameCanvas.debugCheats set, the player's hp and guard are left unchanged, but the clamps
                // and the opponent's hp still run.
                if (pendingPlayerHpChange != 99999) {
                    if (!GameCanvas.debugCheats) {
                        playerBattleHp += pendingPlayerHpChange;
                    }
                    if (playerBattleHp <= 0) {
                        playerBattleHp = 0;
                    }
                    if (playerBattleHp >= playerMaxHp) {
                        playerBattleHp = playerMaxHp;
                    }
                    pendingPlayerHpChange = 99999;
                }
                if (pendingPlayerMpChange != 0) {
                    if (!GameCanvas.debugCheats) {
                        playerBattleMp += pendingPlayerMpChange;
                    }
                    if (playerBattleMp < 0) {
                        playerBattleMp = 0;
                    }
                    if (playerBattleMp > playerMaxMp) {
                        playerBattleMp = playerMaxMp;
                    }
                    pendingPlayerMpChange = 0;
                }
                if (pendingOpponentHpChange != 99999) {
                    opponentHp += pendingOpponentHpChange;
                    if (opponentHp < 0) {
                        opponentHp = 0;
                    }

                    pendingOpponentHpChange = 99999;
                }
                // A new opponent status recomputes the ratings from their bases: attack rating 170
                // with percent -20 becomes 136.
                if (pendingOpponentStatus != 0) {
                    if (opponentStatus != pendingOpponentStatus) {
                        opponentStatus = pendingOpponentStatus;
                        opponentAttack = opponentBaseAttack * (100 + opponentStatusAttackPct) / 100;
                        opponentDefense = opponentBaseDefense * (100 + opponentStatusDefensePct) / 100;
                        opponentSpeed = opponentBaseSpeed * (100 + opponentStatusSpeedPct) / 100;
                        opponentStatusActive = true;
                    }
                    pendingOpponentStatus = 0;
                }
                // An expired status reverts to id 1 and the base values in this same frame, so a
                // duration of 0 or less never lasts a turn.
                if (opponentStatusActive) {
                    if (opponentStatusTurns <= 0) {
                        opponentStatus = 1;
                        opponentAttack = opponentBaseAttack;
                        opponentDefense = opponentBaseDefense;
                        opponentSpeed = opponentBaseSpeed;
                        opponentStatusActive = false;
                    }
                }
                // The player's side is installed and expired the same way, scaling attack, defense
                // and speed.
                if (pendingPlayerStatus != 0) {
                    if (playerStatus != pendingPlayerStatus) {
                        playerStatus = pendingPlayerStatus;
                        playerAttack = baseAttack * (100 + playerStatusAttackPct) / 100;
                        playerDefense = baseDefense * (100 + playerStatusDefensePct) / 100;
                        playerSpeed = baseSpeed * (100 + playerStatusSpeedPct) / 100;
                        playerStatusActive = true;
                    }
                    pendingPlayerStatus = 0;
                }
                if (playerStatusActive) {
                    if (playerStatusTurns <= 0) {
                        playerStatus = 1;
                        playerAttack = baseAttack;
                        playerDefense = baseDefense;
                        playerSpeed = baseSpeed;
                        playerStatusActive = false;
                    }
                }
                // The player's hp is checked first, so if both sides reach 0 on the same turn the
                // battle is lost.
                if (playerBattleHp == 0) {
                    battlePhase = 14;
                } else if (opponentHp == 0) {
                    battlePhase = 13;
                    GameCanvas.stopTracks();
                } else {
                    battlePhase = 1;
                }
                break;
            case 13:
                {
                    // Phase 13 hands out the victory rewards in a single frame and moves to phase
                    // 15.
                    playerGaugeFrames = 0;
                    opponentGaugeFrames = 0;
                    lootText = "";
                    // nextInt() % 10 ranges from -9 to 9, so the gold is level*20 within 9
                    // percent: 182 to 218 at level 10.
                    goldReward = touchedActor.level * 20 * (100 + GameState.random.nextInt() % 10) / 100;
                    if (player.level < 99) {
                        GameState.player.exp = GameState.player.exp + expReward;
                    }
                    // The next level needs cumulative exp equal to the sum of i*i+20 for i up
                    // to the current level: 21, 45, 74. Exp is not reduced, so at most one
                    // level is gained per victory, and none at level 99.
                    int levelUpExp = 0;
                    for (int i = 1; i <= player.level; i++) {
                        levelUpExp += i * i + 20;
                    }
                    if (player.level < 99 && GameState.player.exp >= levelUpExp) {
                        // A level-up raises the player's stats and refills hp and guard to the
                        // new totals.
                        player.level++;
                        GameState.player.agility += 3;
                        GameState.player.attackPower += 12;
                        GameState.player.defensePower += 8;
                        player.maxHp += 50;
                        GameState.player.hp = totalStat(0);
                        player.maxMp += 50;
                        player.mp = totalStat(1);
                        leveledUp = true;
                    } else {
                        GameState.player.hp = playerBattleHp;
                        int mpRestore = player.maxMp * 3 / 10;
                        if (playerBattleMp + mpRestore >= totalStat(1)) {
                            playerBattleMp = totalStat(1);
                        } else {
                            playerBattleMp += mpRestore;
                        }
                        player.mp = playerBattleMp;
                    }
                    // While stats[5] is below 3, stats[6] gathers exp; at stats[5]*750 the
                    // non-zero stats 0 to 4 move to the next tier, so 41 at tier 2 becomes 20 and
                    // then 60.
                    if (player.bookStats[5] < 3) {
                        player.bookStats[6] += expReward;
                        if (player.bookStats[6] >= player.bookStats[5] * 750) {
                            for (int s = 0; s < 5; s++) {
                                if (player.bookStats[s] != 0) {
                                    player.bookStats[s] /= player.bookStats[5];
                                }
                            }
                            player.bookStats[5]++;
                            for (int s = 0; s < 5; s++) {
                                if (player.bookStats[s] != 0) {
                                    player.bookStats[s] *= player.bookStats[5];
                                }
                            }
                            player.bookStats[6] = 0;
                            bookLeveledUp = true;
                        }
                    }
                    player.gold = player.gold + goldReward;
                    // The 1 to 100 roll picks the drop: below 45 nothing, 45 to 49 a skill, 50 to
                    // 54 a method, 55 to 89 an item, and 90 or more an unidentified item. The
                    // level band picks the table.
                    int dropRoll = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    if (dropRoll >= 45) {
                        if (dropRoll >= 45 && dropRoll < 50) {
                            if (touchedActor.level >= 1 && touchedActor.level <= 10) {
                                rewardIndex = rollRewardTier(0);
                            } else if (touchedActor.level >= 11 && touchedActor.level <= 26) {
                                rewardIndex = rollRewardTier(1);
                            } else if (touchedActor.level >= 27 && touchedActor.level <= 45) {
                                rewardIndex = rollRewardTier(2);
                            } else if (touchedActor.level >= 46 && touchedActor.level <= 99) {
                                rewardIndex = rollRewardTier(3);
                            }
                            skillCount = countNonEmpty(player.skillList);
                            // A skill is added only when the loop reaches the last entry without
                            // finding it; with an empty list the loop runs once, on the free slot.
                            for (int i = 0; i < Math.max(skillCount, 1); i++) {
                                if (GameState.skillNames[rewardIndex].equals(player.skillList[i])) {
                                    break;
                                }
                                if (i >= skillCount - 1) {
                                    addSkill();
                                    lootText = GameState.skillNames[rewardIndex];
                                    learnedSkill = true;
                                }
                            }
                        } else if (dropRoll >= 50 && dropRoll < 55) {
                            if (touchedActor.level >= 1 && touchedActor.level <= 10) {
                                rewardIndex = rollRewardTier(0);
                            } else if (touchedActor.level >= 11 && touchedActor.level <= 26) {
                                rewardIndex = rollRewardTier(1);
                            } else if (touchedActor.level >= 27 && touchedActor.level <= 45) {
                                rewardIndex = rollRewardTier(2);
                            } else if (touchedActor.level >= 46 && touchedActor.level <= 99) {
                                rewardIndex = rollRewardTier(3);
                            }
                            methodCount = countNonEmpty(player.methodNames);
                            for (int i = 0; i < Math.max(methodCount, 1); i++) {
                                if (GameState.methodNameTable[rewardIndex].equals(player.methodNames[i])) {
                                    break;
                                }
                                if (i >= methodCount - 1) {
                                    addMethod();
                                    lootText = GameState.methodNameTable[rewardIndex];
                                    learnedSkill = true;
                                }
                            }
                        } else if (dropRoll >= 55 && dropRoll < 90) {
                            if (touchedActor.level >= 1 && touchedActor.level <= 10) {
                                rewardIndex = rollDrop(0);
                            } else if (touchedActor.level >= 11 && touchedActor.level <= 26) {
                                rewardIndex = rollDrop(1);
                            } else if (touchedActor.level >= 27 && touchedActor.level <= 45) {
                                rewardIndex = rollDrop(2);
                            } else if (touchedActor.level >= 46 && touchedActor.level <= 99) {
                                rewardIndex = rollDrop(3);
                            }
                            // No ownership check is made before addItem.
                            addItem(rewardIndex);
                            lootText = GameState.itemNames[rewardIndex];
                        } else {
                            addUnidentifiedItem(touchedActor.level);
                            lootText = "未鉴定物品";
                        }
                    }
                    battlePhase = 15;
                }
                break;
            case 14:
                // Phase 14 marks a defeat for phase 17 and stops the music.
                battleOutcome = 2;
                battlePhase = 17;
                GameCanvas.stopTracks();
                break;
            case 15:
                drawVersusScreen(touchedActor.name);
                drawPlayerWithStatus(playerStatus);
                drawPlayerGauge(playerGauge);
                drawOpponentGauge(opponentGauge);
                // Phase 15 shows the win banner for 20 frames and then the gains; it closes after
                // three frames with any key down.
                if (delayFrames < 20) {
                    delayFrames++;
                    drawBattleResult(3);
                } else {

                    drawGainScreen();
                    if (gainPage < 3) {
                        if (GameCanvas.pressedKeys != 0) {
                            gainPage++;
                        }
                    } else {
                        learnedSkill = false;
                        leveledUp = false;
                        bookLeveledUp = false;
                        battlePhase = 16;
                    }

                }
                break;
            case 16:
                // Phase 16 is the closing transition: frame 0 sets story state for the opponent
                // fought and restores equipment, frame 7 restores the map, and frames 9 to 16 draw
                // the map beneath the transition.
                if (phaseFrames <= 16) {
                    if (phaseFrames == 0) {
                        if (touchedActor.name.equals("猪大戒")) {
                            xiaodaoStep = 1;
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.name.equals("狮子头")) {
                            if (shiziTouStep == 2) {
                                shiziTouStep = 3;
                            } else {
                                shiziTouStep = 1;
                                touchedActor.flags &= ~8;
                            }
                        } else if (touchedActor.name.equals("阿真")) {
                            aZhenStep = 1;
                            touchedActor.setAnimation(3, true);
                        } else if (touchedActor.name.equals("大青虫")) {
                            guFacaiStep = 3;
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.name.equals("小刀")) {
                            chapter = 27;
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.name.equals("关羽")) {
                            guanYuStep = 1;
                            touchedActor.setAnimation(0, true);
                        } else if ((touchedActor.name.equals("杀手"))) {
                            assassinStep = 1;
                        } else if (touchedActor.name.equals("狂蛇")) {
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.type == 5) {
                            touchedActor.flags &= ~8;
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.type == 6) {
                            touchedActor.flags &= ~8;
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.type == 14) {
                            touchedActor.flags &= ~8;
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.type == 4) {
                            touchedActor.flags &= ~8;
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.type == 7) {
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.type == 13) {
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.type == 15) {
                            touchedActor.flags &= ~8;
                        }
                        player.sprites[0] = GameState.items[0];
                        player.sprites[1] = GameState.items[1];
                        player.sprites[2] = GameState.items[2];
                        touchedActor.mirrorFlags[0] = touchedActor.mirrorFlags[3];
                        player.setAnimation(0 + GameState.player.facing, true);
                        GameState.fightScreenImage = null;
                        System.gc();
                    } else if (phaseFrames == 7) {
                        unloadBattleAnims();
                        restoreLevel();
                    } else {
                        if (phaseFrames >= 9) {
                            this.drawView();
                            this.drawActors();
                        }
                        this.drawTransition(phaseFrames);
                    }
                    phaseFrames++;
                } else if (delayFrames < 6) {
                    delayFrames++;
                } else {
                    phaseFrames = 0;
                    delayFrames = 0;
                    // The next game state depends on the opponent; if no name or class matches,
                    // the state is left unchanged while battlePhase still returns to 0.
                    if (touchedActor.name.equals("猪大戒")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.name.equals("阿真")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.name.equals("狮子头")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.name.equals("大青虫")) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.name.equals("杀手")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.name.equals("小杀手")) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.name.equals("关羽")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.name.equals("小刀")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.name.equals("狂蛇")) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.type == 5) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.type == 6) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.type == 14) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.type == 4) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.type == 7) {
                        GameCanvas.changeState(4);
                    } else if (touchedActor.type == 13) {
                        GameCanvas.changeState(5);
                    } else if (touchedActor.type == 15) {
                        GameCanvas.changeState(4);
                    }
                    gainPage = 0;
                    battlePhase = 0;
                }
                break;
            case 17:
                // Phase 17 shows the outcome and waits for any key. An escape (0) writes hp and
                // guard back and returns to the map in state 4.
                if (this.battleOutcome == 0) {
                    playerGaugeFrames = 0;
                    opponentGaugeFrames = 0;
                    this.drawBattleResult(battleOutcome);
                    if (GameCanvas.pressedKeys != 0) {
                        GameState.player.hp = playerBattleHp;
                        player.mp = playerBattleMp;
                        touchedActor.contactHandled = true;
                        if (touchedActor.name.equals("食人花")) {
                            touchedActor.setAnimation(2, true);
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.name.equals("小蛇")) {
                            touchedActor.setAnimation(2, true);
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.name.equals("戾鬼")) {
                            touchedActor.setAnimation(2, true);
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.name.equals("小青虫")) {
                            touchedActor.setAnimation(2, true);
                            touchedActor.flags &= ~8;
                        } else if (touchedActor.name.equals("阿真")) {
                            touchedActor.setAnimation(3, true);
                        } else if (touchedActor.name.equals("猪大戒")) {
                            touchedActor.setAnimation(2, true);
                        }
                        GameState.fightScreenImage = null;
                        System.gc();
                        unloadBattleAnims();
                        this.restoreLevel();
                        player.sprites[0] = GameState.items[0];
                        player.sprites[1] = GameState.items[1];
                        player.sprites[2] = GameState.items[2];
                        touchedActor.mirrorFlags[0] = touchedActor.mirrorFlags[3];
                        player.setAnimation(0 + GameState.player.facing, true);
                        GameCanvas.changeState(4);
                        battlePhase = 0;
                    }
                } else if (this.battleOutcome == 1) {
                    this.drawBattleResult(battleOutcome);
                    if (GameCanvas.pressedKeys != 0) {
                        battlePhase = 1;
                    }
                } else if (this.battleOutcome == 4) {
                    this.drawBattleResult(battleOutcome);
                    if (GameCanvas.pressedKeys != 0) {
                        battlePhase = 3;
                    }
                } else if (this.battleOutcome == 2) {
                    playerGaugeFrames = 0;
                    opponentGaugeFrames = 0;
                    this.drawBattleResult(battleOutcome);
                    GameState.player.hp = 5;
                    player.mp = playerBattleMp;
                    if (GameCanvas.pressedKeys != 0) {
                        touchedActor.contactHandled = true;
                        if (touchedActor.name.equals("食人花")) {
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.name.equals("小蛇")) {
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.name.equals("戾鬼")) {
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.name.equals("小青虫")) {
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.name.equals("阿真")) {
                            touchedActor.setAnimation(3, true);
                        } else if (touchedActor.name.equals("猪大戒")) {
                            touchedActor.setAnimation(2, true);
                        } else if (touchedActor.name.equals("关羽")) {
                            touchedActor.setAnimation(0, true);
                        }
                        GameState.fightScreenImage = null;
                        System.gc();
                        unloadBattleAnims();
                        this.restoreLevel();
                        player.sprites[0] = GameState.items[0];
                        player.sprites[1] = GameState.items[1];
                        player.sprites[2] = GameState.items[2];
                        defeatTransition = true;
                        touchedActor.mirrorFlags[0] = touchedActor.mirrorFlags[3];
                        // Outside save slot 2 the game moves to state 8; in slot 2 the saves are
                        // deleted, saveOrLoadProgress(true) runs, and the game goes to state 2.
                        if (GameCanvas.saveSlot != 2) {
                            GameCanvas.changeState(8);
                        } else {
                            GameCanvas.deleteSaves();
                            GameCanvas.slot2Saved = false;
                            GameCanvas.saveOrLoadProgress(true);
                            GameCanvas.changeState(2);
                        }
                        battlePhase = 0;

                    }
                }

                break;
            case 18:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 18, the skill list, uses the same cursor and three-row window as phase 5;
                // key code 8192 goes back to the submenu.
                skillCount = countNonEmpty(GameState.player.skillList);
                drawAssistPanel(battleListRow, skillCount, GameState.player.skillList, GameState.player.skillStats);
                if (skillCount > 0) {
                    if (GameCanvas.isPressed(4)) {
                        battleListRow--;
                        if (battleListRow < 0) {
                            battleListRow = 0;
                        }
                        if (battleListRow < battleListTop) {
                            battleListTop--;
                        }
                    } else if (GameCanvas.isPressed(8)) {
                        battleListRow++;
                        if (battleListRow > skillCount - 1) {
                            battleListRow = skillCount - 1;
                        }
                        if (battleListRow > battleListTop + 3 - 1) {
                            battleListTop++;
                        }
                    }
                    if (GameCanvas.isPressed(4352)) {
                        chosenSkillIndex = battleListRow;
                        // A skill whose guard value would take playerBattleMp below 0 is refused in
                        // phase 20: guard 10 with value -15 gives -5.
                        if ((playerBattleMp + GameState.player.skillStats[chosenSkillIndex * 3 + 1]) < 0) {
                            pendingReturnState = 18;
                            battlePhase = 20;
                            break;
                        }
                        battleListRow = 0;
                        fightMenuImage = null;
                        fightMenuImage2 = null;
                        battleListTop = 0;
                        battlePhase = 7;
                        break;
                    }
                }
                // Key 8192 goes back even when the list is empty.
                if (GameCanvas.isPressed(8192)) {
                    battleListRow = 0;
                    battleListTop = 0;
                    battlePhase = 4;
                }
                break;
            case 19:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 19 lists methods the same way; a choice that passes the same guard check
                // starts a method attack in phase 2.
                methodCount = countNonEmpty(GameState.player.methodNames);
                drawMethodPanel(battleListRow, GameState.player.methodNames, GameState.player.methodStats, methodCount);
                if (methodCount > 0) {
                    if (GameCanvas.isPressed(4)) {
                        battleListRow--;
                        if (battleListRow < 0) {
                            battleListRow = 0;
                        }
                        if (battleListRow < battleListTop) {
                            battleListTop--;
                        }
                    } else if (GameCanvas.isPressed(8)) {
                        battleListRow++;
                        if (battleListRow > methodCount - 1) {
                            battleListRow = methodCount - 1;
                        }
                        if (battleListRow > battleListTop + 3 - 1) {
                            battleListTop++;
                        }
                    }
                    if (GameCanvas.isPressed(4352)) {
                        chosenMethodIndex = battleListRow;
                        if ((playerBattleMp + GameState.player.methodStats[chosenMethodIndex * 6 + 1]) < 0) {
                            pendingReturnState = 19;
                            battlePhase = 20;
                            break;
                        }
                        battleListRow = 0;
                        battleListTop = 0;
                        fightMenuImage = null;
                        fightMenuImage2 = null;
                        battleMode = 1;
                        battlePhase = 2;

                    }
                }
                if (GameCanvas.isPressed(8192)) {
                    battleListRow = 0;
                    battleListTop = 0;
                    battlePhase = 4;
                }
                break;
            case 20:
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playTrack(1);
                }
                // Phase 20 shows the refusal message for the list that sent it and returns there
                // on any key.
                drawRefusal(pendingReturnState);
                if (GameCanvas.pressedKeys != 0) {
                    battlePhase = pendingReturnState;
                }
                break;
        }

    }
    // ===== Battle drawing: transition, fighters, gauges and bars, speed tables, frames =====
    /*
     * Draws a turn-based battle screen onto GameCanvas.graphics and holds the shared battle state:
     * actors, images, fonts and counters kept in static fields. Every coordinate assumes a fixed 176
     * by 204 pixel screen. The panel and frame builders draw bordered boxes from tiles of spriteSheet.
     * The actor painters pick an animation from an actor's type or data and then draw it at fixed
     * offsets. The gauge painters show a bar's current value and animate a pending loss or gain. Three
     * pure methods map an attack minus defence difference to a percentage. None of the methods checks
     * for null, so the screen, images, fonts and actors must be set before any draw call.
     */

	
	/**
	 * Wipes the screen with 22 black bars, each 8 pixels apart, covering the 176 pixel width.
	 * Steps 0 to 8 widen the bars from 0 to 8 pixels. Steps 9 to 16 narrow them again: step 12
	 * gives 8-(12-8)=4 pixels. Steps above 16 draw nothing.
	 */
	public final void drawTransition(int step) {
		GameCanvas.graphics.setColor(0);
		if (step < 9) {
			for (int col = 0; col < 22; col++) {
				GameCanvas.graphics.fillRect(col * 8, 0, step, 204);
			}
			return;
		} else if (step >= 9) {
			if (step <= 16) {
				for (int col = 0; col < 22; col++) {
					GameCanvas.graphics.fillRect(col * 8, 0, 8 - (step - 8), 204);
				}
				return;
			}
		}
	}
	
	/**
	 * Repaints the whole screen, then builds two name panels and draws the versusDecor actor.
	 */
	public final void drawVersusScreen(String opponentName) {
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 176, 204);
		GameCanvas.graphics.drawImage(fightScreenImage, 0, 30, 20);
		// A second copy of the background goes directly to the right of the first, at x equal to
		// the image width.
		drawRegion(fightScreenImage, 0, 0, fightScreenImage.getWidth(), fightScreenImage.getHeight(), 2, fightScreenImage.getWidth(), 30, 20);
		// 11 tiles of 16 pixels span the 176 pixel width along the top and bottom edges.
		for (int i = 0; i < 11; i++) {
			drawRegion(spriteSheet, 50, 21, 16, 6, 0, i * 16, 0, 20);
			drawRegion(spriteSheet, 50, 21, 16, 6, 3, i * 16, 204, 36);
		}
		// Each panel is three nested rectangles, each inset by 1 pixel: black 60x25, light 58x23,
		// dark 56x21. Together they give a two-tone border.
		GameCanvas.graphics.fillRect(0, 15, 60, 25);
		GameCanvas.graphics.fillRect(116, 15, 60, 25);
		GameCanvas.graphics.setColor(230, 187, 146);
		GameCanvas.graphics.fillRect(1, 16, 58, 23);
		GameCanvas.graphics.fillRect(117, 16, 58, 23);
		GameCanvas.graphics.setColor(132, 70, 7);
		GameCanvas.graphics.fillRect(2, 17, 56, 21);
		GameCanvas.graphics.fillRect(118, 17, 56, 21);
		GameCanvas.graphics.setColor(230, 187, 146);
		GameCanvas.graphics.setFont(font);
		// The y value centres the text on row 27 of the 25 pixel panel that starts at row 15. With
		// a 16 pixel font it is 15+12-8=19. Anchor 17 centres the text horizontally on x.
		GameCanvas.graphics.drawString("李豫淳", 30, 15 + (12 - (font.getHeight() >> 1)), 17);
		GameCanvas.graphics.drawString(opponentName, 146, 15 + (12 - (font.getHeight() >> 1)), 17);
		versusDecor.setAnimation(0, false);
		// positions are kept with 8 fraction bits
		versusDecor.draw((versusDecor.posX >> 8) - 18, (versusDecor.posY >> 8) - 97);
		versusDecor.draw((versusDecor.posX >> 8) - 158, (versusDecor.posY >> 8) - 97);
	}
	
	/**
	 * Always draws the player with animation 1. A green label is added at x=30 only for status 2
	 * to 7; any other value draws the player alone.
	 */
	public final void drawPlayerWithStatus(int status) {
		player.setAnimation(1, false);
		player.draw((player.posX >> 8) - 50, (player.posY >> 8) - 129);
		if (status == 2) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("中毒", 30, 107, 20);
			return;
		} else if (status == 3) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("亢奋", 30, 107, 20);
			return;
		} else if (status == 6) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("防御", 30, 107, 20);
			return;
		} else if (status == 5) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("狂战", 30, 107, 20);
			return;
		} else if (status == 7) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("轻盈", 30, 107, 20);
			return;
		} else if (status == 4) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("恐惧", 30, 107, 20);
			return;
		}
	}

	public final void drawPlayerHit(int frame) {
		player.setAnimation(1, false);
		// shake left and right on alternate frames
		player.draw((player.posX >> 8) - 50 + (frame % 2 == 0 ? -2 : 2), (player.posY >> 8) - 129);
		hitEffect.draw((hitEffect.posX >> 8) - 50, (hitEffect.posY >> 8) - 129);
	}

	/**
	 * Right-side counterpart of drawPlayerWithStatus. Most opponent types use animation 0 and types 10 and
	 * 11 use animation 1. Any unlisted type keeps whatever animation it already had. Types 13 and
	 * 14 sit 15 pixels further left, at offset 133 instead of 118. Only statuses 2 and 4 get a
	 * label, at x=105.
	 */
	public final void drawOpponentWithStatus(int status) {
		int xOffset = 118;
		if (touchedActor.type == 4) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 7) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 9) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 6) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 5) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 15) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 14) {
			touchedActor.setAnimation(0, false);
			xOffset += 15;
		} else if (touchedActor.type == 13) {
			touchedActor.setAnimation(0, false);
			xOffset += 15;
		} else if (touchedActor.type == 11) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 10) {
			touchedActor.setAnimation(1, false);
		}
		touchedActor.draw((touchedActor.posX >> 8) - xOffset, (touchedActor.posY >> 8) - 132);
		if (status == 2) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("中毒", 105, 107, 20);
			return;
		} else if (status == 4) {
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("恐惧", 105, 107, 20);
			return;
		}
	}

	/**
	 * Uses the same type table as drawOpponentWithStatus but jitters the opponent by ±2 pixels on alternate
	 * frames, while hitEffect stays still.
	 */
	public final void drawOpponentHit(int frame) {
		int xOffset = 118;
		if (touchedActor.type == 4) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 7) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 9) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 6) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 5) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 15) {
			touchedActor.setAnimation(0, false);
		} else if (touchedActor.type == 14) {
			touchedActor.setAnimation(0, false);
			xOffset += 15;
		} else if (touchedActor.type == 13) {
			touchedActor.setAnimation(0, false);
			xOffset += 15;
		} else if (touchedActor.type == 11) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 10) {
			touchedActor.setAnimation(1, false);
		}
		touchedActor.draw((touchedActor.posX >> 8) - xOffset + (frame % 2 == 0 ? -2 : 2), (touchedActor.posY >> 8) - 132);
		hitEffect.draw((hitEffect.posX >> 8) - xOffset, (hitEffect.posY >> 8) - 132);
	}

	/**
	 * Draws both actors at the left-side offsets (50, 129), with the player on animation 2.
	 */
	public final void drawPlayerAttack() {
		player.setAnimation(2, false);
		player.draw((player.posX >> 8) - 50, (player.posY >> 8) - 129);
		hitEffect.draw((hitEffect.posX >> 8) - 50, (hitEffect.posY >> 8) - 129);
	}
	
	public final void drawPlayerItemAttack() {
		player.setAnimation(0, false);
		player.draw((player.posX >> 8) - 50, (player.posY >> 8) - 129);
		// A hidden hitEffect is skipped, so only the player is drawn.
		if (!hitEffect.animationEnded) {
			hitEffect.draw((hitEffect.posX >> 8) - 50, (hitEffect.posY >> 8) - 129);
		}
	}
	
	public final void drawPlayerMethodAttack() {
		// Field 3 of the actor's 6-int record picks the first frame and the animation. The
		// assignment into player.frames persists after the call. A value other than 1 to 3 leaves
		// both frame and animation as they were.
		if (player.methodStats[chosenMethodIndex * 6 + 3] == 1) {
			player.sprites[0] = battleAnims[0];
			player.setAnimation(2, false);
		} else if (player.methodStats[chosenMethodIndex * 6 + 3] == 2) {
			player.sprites[0] = battleAnims[2];
			player.setAnimation(0, false);
		} else if (player.methodStats[chosenMethodIndex * 6 + 3] == 3) {
			player.sprites[0] = battleAnims[1];
			player.setAnimation(0, false);
		}
		player.draw((player.posX >> 8) - 50, (player.posY >> 8) - 129);
		hitEffect.draw((hitEffect.posX >> 8) - 50, (hitEffect.posY >> 8) - 129);
	}
	
	/**
	 * Attack version of drawOpponentWithStatus's type table. Most types switch to animation 1. Types 10
	 * and 11 and hitEffect, for types 13 and 14, add opponentAttackVariant to a base animation. For type 11
	 * with opponentAttackVariant 1, that gives animation 3.
	 */
	public final void drawOpponentAttack() {
		int xOffset = 118;
		if (touchedActor.type == 4) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 7) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 9) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 6) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 5) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 15) {
			touchedActor.setAnimation(1, false);
		} else if (touchedActor.type == 14) {
			touchedActor.setAnimation(1, false);
			hitEffect.setAnimation(0 + opponentAttackVariant, false);
			xOffset += 15;
		} else if (touchedActor.type == 13) {
			touchedActor.setAnimation(1, false);
			hitEffect.setAnimation(3 + opponentAttackVariant, false);
			xOffset += 15;
		} else if (touchedActor.type == 11) {
			touchedActor.setAnimation(2 + opponentAttackVariant, false);
		} else if (touchedActor.type == 10) {
			touchedActor.setAnimation(3 + opponentAttackVariant, false);
		}
		touchedActor.draw((touchedActor.posX >> 8) - xOffset, (touchedActor.posY >> 8) - 132);
		if (!hitEffect.animationEnded) {
			if (touchedActor.type != 14 || opponentAttackVariant != 2) {
				hitEffect.draw((hitEffect.posX >> 8) - xOffset, (hitEffect.posY >> 8) - 132);
			} else {
				hitEffect.draw((hitEffect.posX >> 8) - 50, (hitEffect.posY >> 8) - 129);
				return;
			}
		}
	}
	
	/**
	 * A width of exactly 45 counts as full and is drawn in 0xFFD33B. Any other width uses the
	 * darker 0x6E5408. The strip sits at x=13, while drawOpponentGauge's sits at x=118.
	 */
	public final void drawPlayerGauge(int width) {
		if (width == 45) {
			GameCanvas.graphics.setColor(16765755);
			GameCanvas.graphics.fillRect(13, 46, width, 2);
			return;
		} else {
			GameCanvas.graphics.setColor(7230472);
			GameCanvas.graphics.fillRect(13, 46, width, 2);
			return;
		}
	}
	
	/**
	 * Each bar is a white track with a coloured fill scaled by value/max: 28 pixels red on row 57,
	 * 33 pixels blue on row 65. The fill never drops below 1 pixel, even at zero. A max of 0
	 * throws ArithmeticException. For example, hp 50 of 200 gives 28*50/200=7 pixels.
	 */
	public final void drawPlayerBars(int maxHp, int hp, int maxMp, int mp) {
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.fillRect(35, 57, 28, 3);
		GameCanvas.graphics.fillRect(35, 65, 33, 3);
		GameCanvas.graphics.setColor(16711680);
		GameCanvas.graphics.fillRect(35, 57, (28 * hp / maxHp) < 1 ? 1 : 28 * hp / maxHp, 3);
		GameCanvas.graphics.setColor(255);
		GameCanvas.graphics.fillRect(35, 65, (33 * mp / maxMp) < 1 ? 1 : 33 * mp / maxMp, 3);
	}

	public final void drawOpponentGauge(int width) {
		if (width == 45) {
			GameCanvas.graphics.setColor(16765755);
			GameCanvas.graphics.fillRect(118, 46, width, 2);
			return;
		} else {
			GameCanvas.graphics.setColor(7230472);
			GameCanvas.graphics.fillRect(118, 46, width, 2);
			return;
		}
	}

	/**
	 * Single 28 pixel red bar at x=118, with the same 1 pixel minimum and division by maxHp.
	 */
	public final void drawOpponentHpBar(int maxHp, int hp) {
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.fillRect(118, 58, 28, 3);
		GameCanvas.graphics.setColor(16711680);
		GameCanvas.graphics.fillRect(118, 58, (28 * hp / maxHp) < 1 ? 1 : 28 * hp / maxHp, 3);
	}

	/**
	 * A negative change shows a loss and a positive change shows a gain. fade tints the changing
	 * segment: fade*16 must stay within 0 to 255 for setColor, so fade runs from 0 to 15. Only
	 * labels 2 and 4 draw text.
	 */
	public final void drawOpponentHpChange(int maxHp, int hp, int change, int fade, int label) {
		if (change < 0) {
			// a loss: the lost part of the bar is drawn fading after the rest
			int lost;
			// A loss larger than the current value is clamped, so the lost segment never exceeds
			// what is shown. For example, maxHp 100, hp 60, change -25 gives kept 28*35/100=9
			// pixels and lost 28*25/100=7 pixels.
			if ((lost = -change) > hp) {
				lost = hp;
			}
			int keptWidth = 28 * (hp - lost) / maxHp;
			int lostWidth = 28 * lost / maxHp;
			// The kept part gets 1 pixel only while some value remains. A loss that empties the
			// bar may leave it at 0 pixels.
			if (keptWidth < 1 && lost < hp) {
				keptWidth = 1;
			}
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(118, 58, 28, 3);
			GameCanvas.graphics.setColor(16711680);
			GameCanvas.graphics.fillRect(118, 58, keptWidth, 3);
			GameCanvas.graphics.setColor(255, fade * 16, fade * 16);
			GameCanvas.graphics.fillRect(118 + keptWidth, 58, lostWidth, 3);
		} else {
			// 99999 is a sentinel meaning no gain: the bar is drawn with an empty gain segment.
			if (change == 99999) {
				change = 0;
			}
			int gainWidth;
			int hpWidth;
			// A gain that would pass the maximum fills the rest of the track. For example, maxHp
			// 100, hp 80, change 30: 110 > 100, so hp is 22 pixels and gain is 28-22=6 pixels.
			if (change + hp > maxHp) {
				hpWidth = 28 * hp / maxHp;
				gainWidth = 28 - hpWidth;
			} else {
				hpWidth = 28 * hp / maxHp;
				gainWidth = 28 * change / maxHp;
			}
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(118, 58, 28, 3);
			GameCanvas.graphics.setColor(16711680);
			GameCanvas.graphics.fillRect(118, 58, hpWidth, 3);
			// The gain segment starts as white at fade 0 and moves toward red as fade rises.
			GameCanvas.graphics.setColor(255, 255 - fade * 16, 255 - fade * 16);
			GameCanvas.graphics.fillRect(118 + hpWidth, 58, gainWidth, 3);
		}
		if (label == 0) {
			return;
		} else if (label == 2) {
			// The label's green grows with fade, from black at 0 to 240 at 15.
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("中毒", 105, 107, 20);
			return;
		} else if (label == 4) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("恐惧", 105, 107, 20);
			return;
		}
	}

	/**
	 * Left-side two-bar version of drawOpponentHpChange. The red 28 pixel bar on row 57 follows
	 * hpChange and the blue 33 pixel bar on row 65 follows mpChange. Each uses the same clamp, 1
	 * pixel minimum, 99999 sentinel, overflow fill and fade range of 0 to 15. Labels 2 to 7 are
	 * drawn at x=30.
	 */
	public final void drawPlayerBarsChange(int maxHp, int hp, int hpChange, int maxMp, int mp, int mpChange, int fade, int label) {
		if (hpChange < 0) {
			int lost;
			if ((lost = -hpChange) > hp) {
				lost = hp;
			}
			int keptWidth = 28 * (hp - lost) / maxHp;
			int lostWidth = 28 * lost / maxHp;
			if (keptWidth < 1 && lost < hp) {
				keptWidth = 1;
			}
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(35, 57, 28, 3);
			GameCanvas.graphics.setColor(16711680);
			GameCanvas.graphics.fillRect(35, 57, keptWidth, 3);
			GameCanvas.graphics.setColor(255, fade * 16, fade * 16);
			GameCanvas.graphics.fillRect(35 + keptWidth, 57, lostWidth, 3);
		} else {
			if (hpChange == 99999) {
				hpChange = 0;
			}
			int gainWidth;
			int hpWidth;
			if (hpChange + hp > maxHp) {
				hpWidth = 28 * hp / maxHp;
				gainWidth = 28 - hpWidth;
			} else {
				hpWidth = 28 * hp / maxHp;
				gainWidth = 28 * hpChange / maxHp;
			}
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(35, 57, 28, 3);
			GameCanvas.graphics.setColor(16711680);
			GameCanvas.graphics.fillRect(35, 57, hpWidth, 3);
			GameCanvas.graphics.setColor(255, 255 - fade * 16, 255 - fade * 16);
			GameCanvas.graphics.fillRect(35 + hpWidth, 57, gainWidth, 3);
		}
		if (mpChange < 0) {
			int lost;
			if ((lost = -mpChange) > mp) {
				lost = mp;
			}
			int keptWidth = 33 * (mp - lost) / maxMp;
			int lostWidth = 33 * lost / maxMp;
			if (keptWidth < 1 && lost < mp) {
				keptWidth = 1;
			}
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(35, 65, 33, 3);
			GameCanvas.graphics.setColor(255);
			GameCanvas.graphics.fillRect(35, 65, keptWidth, 3);
			// A blue lost segment fades toward white by raising red and green together.
			GameCanvas.graphics.setColor(fade * 16, fade * 16, 255);
			GameCanvas.graphics.fillRect(35 + keptWidth, 65, lostWidth, 3);
		} else {
			if (mpChange == 99999) {
				mpChange = 0;
			}
			int gainWidth;
			int mpWidth;
			if (mpChange + mp > maxMp) {
				mpWidth = 33 * mp / maxMp;
				gainWidth = 33 - mpWidth;
			} else {
				mpWidth = 33 * mp / maxMp;
				gainWidth = 33 * mpChange / maxMp;
			}
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(35, 65, 33, 3);
			GameCanvas.graphics.setColor(255);
			GameCanvas.graphics.fillRect(35, 65, mpWidth, 3);
			GameCanvas.graphics.setColor(255 - fade * 16, 255 - fade * 16, 255);
			GameCanvas.graphics.fillRect(35 + mpWidth, 65, gainWidth, 3);
		}
		if (label == 0) {
			return;
		} else if (label == 2) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("中毒", 30, 107, 20);
			return;
		} else if (label == 3) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("亢奋", 30, 107, 20);
			return;
		} else if (label == 6) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("防御", 30, 107, 20);
			return;
		} else if (label == 5) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("狂战", 30, 107, 20);
			return;
		} else if (label == 7) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("轻盈", 30, 107, 20);
			return;
		} else if (label == 4) {
			GameCanvas.graphics.setColor(0, fade * 16, 0);
			GameCanvas.graphics.setFont(titleFont);
			GameCanvas.graphics.drawString("恐惧", 30, 107, 20);
			return;
		}
	}

	/**
	 * Maps the difference into seven bands, each 20 wide, from 90 down to 45. The bands cover
	 * every integer, so the initial 0 is never returned. For example, opponentSpeed 40 and playerAgility 65
	 * give -25, which falls in (-30, -10] and returns 74.
	 */
	public final int calcOpponentGaugeFrames(int opponentSpeed, int playerAgility) {
		int rate = 0;
		int diff;
		if ((diff = opponentSpeed - playerAgility) <= -50) {
			rate = 90;
		} else if (diff > -50 && diff <= -30) {
			rate = 82;
		} else if (diff > -30 && diff <= -10) {
			rate = 74;
		} else if (diff > -10 && diff <= 10) {
			rate = 67;
		} else if (diff > 10 && diff <= 30) {
			rate = 59;
		} else if (diff > 30 && diff <= 50) {
			rate = 52;
		} else if (diff > 50) {
			rate = 45;
		}
		return rate;
	}

	/**
	 * Uses the same bands as calcOpponentGaugeFrames, falling in steps of 5 from 100 to 70. A difference
	 * of -25 returns 90.
	 */
	public final int calcPlayerHitChance(int opponentSpeed, int playerAgility) {
		int rate = 0;
		int diff;
		if ((diff = opponentSpeed - playerAgility) <= -50) {
			rate = 100;
		} else if (diff > -50 && diff <= -30) {
			rate = 95;
		} else if (diff > -30 && diff <= -10) {
			rate = 90;
		} else if (diff > -10 && diff <= 10) {
			rate = 85;
		} else if (diff > 10 && diff <= 30) {
			rate = 80;
		} else if (diff > 30 && diff <= 50) {
			rate = 75;
		} else if (diff > 50) {
			rate = 70;
		}
		return rate;
	}

	/**
	 * Uses the same bands rising from 70 to 100, the reverse of calcPlayerHitChance. A difference of -25
	 * returns 80.
	 */
	public final int calcOpponentHitChance(int opponentSpeed, int playerAgility) {
		int rate = 0;
		int diff;
		if ((diff = opponentSpeed - playerAgility) <= -50) {
			rate = 70;
		} else if (diff > -50 && diff <= -30) {
			rate = 75;
		} else if (diff > -30 && diff <= -10) {
			rate = 80;
		} else if (diff > -10 && diff <= 10) {
			rate = 85;
		} else if (diff > 10 && diff <= 30) {
			rate = 90;
		} else if (diff > 30 && diff <= 50) {
			rate = 95;
		} else if (diff > 50) {
			rate = 100;
		}
		return rate;
	}

	/**
	 * Resets the clip to the full screen and clears it first, so earlier clipped drawing cannot
	 * hide the frame. The corners reuse one 24x14 tile with a different transform argument each.
	 * The top and bottom edges take 8 tiles from x=24 to 152. The sides alternate two tiles over
	 * 11 rows from y=14. A light panel of 128x176 then fills the inside.
	 */
	public static final void drawBattleBackground() {
		GameCanvas.graphics.setClip(0, 0, 176, 204);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 176, 204);
		drawRegion(spriteSheet, 50, 37, 24, 14, 0, 0, 0, 20);
		drawRegion(spriteSheet, 50, 37, 24, 14, 2, 152, 0, 20);
		drawRegion(spriteSheet, 50, 37, 24, 14, 1, 0, 190, 20);
		drawRegion(spriteSheet, 50, 37, 24, 14, 3, 152, 190, 20);
		for (int i = 0; i < 8; i++) {
			drawRegion(spriteSheet, 50, 21, 16, 16, 0, 24 + (16 * i), 0, 20);
			drawRegion(spriteSheet, 50, 21, 16, 16, 3, 24 + (16 * i), 190, 20);
		}
		for (int i = 0; i < 11; i++) {
			if (i % 2 == 0) {
				drawRegion(spriteSheet, 50, 51, 24, 16, 0, 0, 14 + (16 * i), 20);
				drawRegion(spriteSheet, 50, 51, 24, 16, 2, 152, 14 + (16 * i), 20);
			} else {
				drawRegion(spriteSheet, 50, 67, 24, 16, 0, 0, 14 + (16 * i), 20);
				drawRegion(spriteSheet, 50, 67, 24, 16, 2, 152, 14 + (16 * i), 20);
			}
		}
		GameCanvas.graphics.setColor(255, 213, 148);
		GameCanvas.graphics.fillRect(24, 16, 128, 176);
		drawRegion(spriteSheet, 67, 0, 33, 15, 0, 27, 190, 36);
		drawRegion(spriteSheet, 67, 0, 33, 15, 0, 149, 190, 40);
		drawRegion(spriteSheet, 0, 104, 13, 8, 0, 36, 187, 36);
		drawRegion(spriteSheet, 13, 104, 15, 8, 0, 140, 188, 40);
	}

	/**
	 * Builds a bordered box holding rows lines of 16 pixels, reusing one corner tile with
	 * different transforms. The box top is stored in menuFrameTop. For 3 rows that is
	 * (204-80)>>1=62, with the bottom edge at 62+16+48=126. The shift applies after the
	 * subtraction. More than 10 rows gives a negative top.
	 */
	public static final void drawMenuFrame(int rows) {
		// frame is centred vertically on the 204 pixel high screen
		menuFrameTop = 204 - 16 * (rows + 2) >> 1;
		drawRegion(spriteSheet, 0, 21, 16, 16, 0, 0, menuFrameTop, 20);
		drawRegion(spriteSheet, 0, 21, 16, 16, 2, 160, menuFrameTop, 20);
		drawRegion(spriteSheet, 0, 21, 16, 16, 3, 160, menuFrameTop + 16 + (16 * rows), 20);
		drawRegion(spriteSheet, 0, 21, 16, 16, 1, 0, menuFrameTop + 16 + (16 * rows), 20);
		// 9 edge tiles span x=16 to 160, between the two 16 pixel corners on the 176 pixel width.
		for (int i = 0; i < 9; i++) {
			drawRegion(spriteSheet, 10, 21, 16, 16, 0, 16 + (16 * i), menuFrameTop, 20);
			drawRegion(spriteSheet, 10, 21, 16, 16, 3, 16 + (16 * i), menuFrameTop + 16 + (16 * rows), 20);
		}
		for (int i = 0; i < rows; i++) {
			drawRegion(spriteSheet, 0, 37, 16, 16, 0, 0, menuFrameTop + 16 + (16 * i), 20);
			drawRegion(spriteSheet, 0, 37, 16, 16, 2, 160, menuFrameTop + 16 + (16 * i), 20);
		}
		GameCanvas.graphics.setColor(255, 213, 148);
		// The 144 pixel fill covers exactly the space between the two side columns and under the
		// top edge.
		GameCanvas.graphics.fillRect(16, menuFrameTop + 16, 144, 16 * rows);
	}
    // ===== Battle lists, damage and reward rolls, gain and outcome messages =====
    /*
     * Draws the battle screen's panels, popups and result messages onto GameCanvas.graphics, and holds
     * the battle's shared state, mostly in static fields. The item, method and assist list panels
     * share one layout: up to three rows starting at the scroll offset battleListTop, a framed description
     * box below them drawn by drawFrame, the selected row redrawn in red, and scroll arrows from
     * drawScrollArrows. Each entry's stats sit in a flat int array with a fixed stride (7, 6 or 3), so
     * entry n starts at n * stride. Damage and drop rolls share one Random, and addItem/addSkill copy
     * the table row picked by rewardIndex into the player's first free slot.
     */

    public static int rs;
    public static int selection;

    /**
     * Draws a one-pixel border one pixel outside the rectangle, with each edge shortened by one
     * pixel at both ends. Four single pixels at the exact corners close the gaps diagonally, which
     * gives bevelled corners instead of square ones.
     */
    public static final void drawFrame(int startX, int startY, int width, int height) {
        GameCanvas.graphics.setColor(155, 90, 36);
        GameCanvas.graphics.drawLine(startX - 1, startY + 1, startX - 1, startY + height - 1);
        GameCanvas.graphics.drawLine(startX + 1, startY - 1, startX + width - 1, startY - 1);
        GameCanvas.graphics.drawLine(startX + 1, startY + height + 1, startX + width - 1, startY + height + 1);
        GameCanvas.graphics.drawLine(startX + width + 1, startY + 1, startX + width + 1, startY + height - 1);
        GameCanvas.graphics.drawLine(startX, startY, startX, startY);
        GameCanvas.graphics.drawLine(startX, startY + height, startX, startY + height);
        GameCanvas.graphics.drawLine(startX + width, startY, startX + width, startY);
        GameCanvas.graphics.drawLine(startX + width, startY + height, startX + width, startY + height);
    }

    /**
     * Draws small red triangles at x 88. The down arrow appears when the last visible row, offset
     * + 2, comes before the last entry, total - 1: offset 0 with total 4 gives 2 < 3, so it is
     * drawn; with total 3, 2 < 2 is false. Its tip sits 6 px above the description box, widening
     * to 7 px at 9 px above. The up arrow appears whenever offset > 0, pointing up from y 35 to
     * 38.
     */
    public static final void drawScrollArrows(int offset, int total) {
        GameCanvas.graphics.setColor(255, 0, 0);

        if (offset + 3 - 1 < total - 1) {
            GameCanvas.graphics.drawLine(88, 40 + 3 * (font.getHeight() + 3) - 6, 88, 40 + 3 * (font.getHeight() + 3) - 6);
            GameCanvas.graphics.drawLine(87, 40 + 3 * (font.getHeight() + 3) - 7, 89, 40 + 3 * (font.getHeight() + 3) - 7);
            GameCanvas.graphics.drawLine(86, 40 + 3 * (font.getHeight() + 3) - 8, 90, 40 + 3 * (font.getHeight() + 3) - 8);

            GameCanvas.graphics.drawLine(85, 40 + 3 * (font.getHeight() + 3) - 9, 91, 40 + 3 * (font.getHeight() + 3) - 9);
        }
        if (offset > 0) {
            GameCanvas.graphics.drawLine(88, 35, 88, 35);
            GameCanvas.graphics.drawLine(87, 36, 89, 36);
            GameCanvas.graphics.drawLine(86, 37, 90, 37);

            GameCanvas.graphics.drawLine(85, 38, 91, 38);
        }

    }

    /**
     * Item records are 7 ints: [0] kind (0 attack, 1 recovery), [1] HP %, [2] energy %, [3] attack
     * %, [4] effect code, [6] quantity. selectedIndex must lie in battleListTop..battleListTop+2, or the
     * red highlight lands outside the three rows.
     */
    public final void drawItemPanel(int selectedIndex, String[] names, int[] stats, int count) {

        drawBattleBackground();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setFont(titleFont);
        String title = "物        品";
        GameCanvas.graphics.drawString(title, 88, 15, Graphics.TOP | Graphics.HCENTER);
        // An empty list shows only the placeholder and returns, so stats and names are never
        // indexed.
        if (count == 0) {
            GameCanvas.graphics.drawString("(空)", 88, 92, Graphics.TOP | Graphics.HCENTER);
            return;
        } else
            GameCanvas.graphics.setFont(font);
        // Draws at most three rows, 20 px apart, from battleListTop; names needs at least battleListTop +
        // 3 entries when count is 3 or more.
        for (int i = 0; i < (3 < count ? 3 : count); i++) {
            GameCanvas.graphics.drawString(names[battleListTop + i], 30, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString(" x ", 110, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString((stats[(battleListTop + i) * 7 + 6]) + "", 145, 40 + i * 20, Graphics.TOP | Graphics.RIGHT);
        }
        GameCanvas.graphics.setColor(255, 240, 199);
        // Description box is 128x60 directly below three rows of (font height + 3); its vertical
        // middle is box top + 30.
        GameCanvas.graphics.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        GameCanvas.graphics.setColor(0);
        // Two-line text anchors the first line's BOTTOM at middle - 3 and the second line's TOP at
        // middle + 3. A single line is anchored TOP at middle - fontHeight/2, which centres it in
        // the box.
        if (stats[selectedIndex * 7] == 0) {
            if (stats[selectedIndex * 7 + 4] != 0) {
                GameCanvas.graphics.drawString("攻击力增加" + stats[selectedIndex
                        * 7 + 3] + "%", 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                String effectLabel = "";
                // Only effect code 2 gets a label; other nonzero codes leave the second line with
                // just its prefix.
                if (stats[selectedIndex * 7 + 4] == 2) {
                    effectLabel = "中毒";
                }

                GameCanvas.graphics.drawString("使敌人" + effectLabel, 88,
                        40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.graphics.drawString("攻击力增加" + stats[selectedIndex
                        * 7 + 3] + "%", 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (stats[selectedIndex * 7] == 1) {
            if (stats[selectedIndex * 7 + 4] != 0) {
                if (stats[selectedIndex * 7 + 1] != 0) {
                    // A value of exactly 100 switches to the full-restore wording instead of a
                    // percentage.
                    if (stats[selectedIndex * 7 + 1] == 100) {
                        GameCanvas.graphics.drawString("生命值全部恢复", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        GameCanvas.graphics.drawString("生命值恢复" + "+" + stats[selectedIndex
                                * 7 + 1] + "%", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                } else if (stats[selectedIndex * 7 + 2] != 0) {
                    GameCanvas.graphics.drawString("内力值恢复" + "+" + stats[selectedIndex
                            * 7 + 2] + "%", 88,
                            40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
                }
                String effectLabel = "";
                if (stats[selectedIndex * 7 + 4] == 3) {
                    effectLabel = "亢奋状态";
                } else if (stats[selectedIndex * 7 + 4] == 1) {
                    effectLabel = "正常状态";
                }
                // The status line takes the lower two-line slot when HP or energy is nonzero;
                // otherwise it uses the single-line centred position.
                if (stats[selectedIndex * 7 + 2] != 0
                        || stats[selectedIndex * 7 + 1] != 0) {
                    GameCanvas.graphics.drawString("进入" + effectLabel, 88,
                            40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.graphics.drawString("进入" + effectLabel, 88,
                            40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                if (stats[selectedIndex * 7 + 1] != 0) {
                    if (stats[selectedIndex * 7 + 1] == 100) {
                        GameCanvas.graphics.drawString("生命值全部恢复", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameCanvas.graphics.drawString("生命值恢复" + stats[selectedIndex
                                * 7 + 1] + "%", 88,
                                40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (stats[selectedIndex * 7 + 2] != 0) {
                    GameCanvas.graphics.drawString("内力值恢复" + stats[selectedIndex
                            * 7 + 2] + "%", 88,
                            40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // Redraws the selected row in red over its black copy, at row selectedIndex - battleListTop.
        GameCanvas.graphics.setColor(255, 0, 0);
        GameCanvas.graphics.drawString(names[selectedIndex], 30, 40 + (selectedIndex
                - battleListTop) * 20, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawString(" x ", 110, 40 + (selectedIndex
                - battleListTop) * 20, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawString((stats[selectedIndex * 7 + 6]) + "", 145, 40
                + (selectedIndex - battleListTop) * 20, Graphics.TOP | Graphics.RIGHT);
        drawScrollArrows(battleListTop, count);

    }

    /**
     * Method records are 6 ints: [1] energy cost, [2] attack % bonus, [3] level, [5] effect code
     * (2 and 4 have labels). The title is centred by hand, left-anchored at 88 - width/2.
     */
    public final void drawMethodPanel(int selectedIndex, String[] names, int[] stats, int count) {
        drawBattleBackground();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setFont(titleFont);
        int y = 15;
        String title = "刀        法";
        int w = titleFont.stringWidth(title);
        GameCanvas.graphics.drawString(title, 88 - w / 2, y, Graphics.TOP | Graphics.LEFT);

        GameCanvas.graphics.setFont(font);
        for (int i = 0; i < (3 < count ? 3 : count); i++) {
            GameCanvas.graphics.drawString(names[battleListTop + i], 30, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString(stats[(battleListTop + i) * 6 + 3] + "级", 125, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        GameCanvas.graphics.setColor(255, 240, 199);
        GameCanvas.graphics.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        GameCanvas.graphics.setColor(0);
        // With an effect, cost and bonus share the upper line, split around x 88 (cost
        // right-anchored at 86, bonus left-anchored at 90), and the effect goes on the lower line.
        if (stats[selectedIndex * 6 + 5] != 0) {
            GameCanvas.graphics.drawString("内" + stats[selectedIndex * 6 + 1], 86,
                    40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.RIGHT);
            GameCanvas.graphics.drawString("攻+" + stats[selectedIndex * 6 + 2]
                    + "%", 90, 40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.LEFT);
            String effectLabel = "";
            if (stats[selectedIndex * 6 + 5] == 2) {
                effectLabel = "中毒";
            } else if (stats[selectedIndex * 6 + 5] == 4) {
                effectLabel = "恐惧";
            }
            GameCanvas.graphics.drawString("使敌人" + effectLabel, 88,
                    40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameCanvas.graphics.drawString("内" + stats[selectedIndex * 6 + 1], 86,
                    40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            GameCanvas.graphics.drawString("攻+" + stats[selectedIndex * 6 + 2]
                    + "%", 90, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        GameCanvas.graphics.setColor(255, 0, 0);
        GameCanvas.graphics.drawString(names[selectedIndex], 30, 40 + (selectedIndex
                - battleListTop) * 20, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawString(stats[selectedIndex * 6 + 3] + "级", 125, 40 + (selectedIndex
                - battleListTop) * 20, Graphics.TOP | Graphics.LEFT);
        drawScrollArrows(battleListTop, count);

    }

    /**
     * Assist records are 3 ints: [0] hit % bonus, [1] energy cost, [2] state code. Codes 1, 3, 5,
     * 6 and 7 have labels; others leave the label empty.
     */
    public final void drawAssistPanel(int selectedIndex, int count, String names[],
                                      int[] stats) {
        drawBattleBackground();

        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.setFont(titleFont);
        String title = "辅 助 技 能";
        int w = titleFont.stringWidth(title);
        GameCanvas.graphics.drawString(title, 88 - w / 2, 15, Graphics.TOP | Graphics.LEFT);

        GameCanvas.graphics.setFont(font);
        for (int i = 0; i < (3 < count ? 3 : count); i++)
            GameCanvas.graphics.drawString(names[battleListTop + i], 88, 40 + i * 20, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.graphics.setColor(255, 240, 199);
        GameCanvas.graphics.fillRect(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        drawFrame(24, 40 + 3 * (font.getHeight() + 3), 128, 60);
        GameCanvas.graphics.setColor(0);
        if (stats[selectedIndex * 3 + 2] != 0) {
            // A zero hit bonus leaves the cost alone and centred; otherwise cost and bonus split
            // around x 88 the same way as in drawMethodPanel.
            if (stats[selectedIndex * 3] == 0) {
                GameCanvas.graphics.drawString("内" + stats[selectedIndex * 3 + 1], 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                GameCanvas.graphics.drawString("内" + stats[selectedIndex * 3 + 1], 86,
                        40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.RIGHT);
                GameCanvas.graphics.drawString("命+" + stats[selectedIndex * 3] + "%",
                        90, 40 + 3 * (font.getHeight() + 3) + 30 - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            String effectLabel = "";
            if (stats[selectedIndex * 3 + 2] == 3) {
                effectLabel = "亢奋状态";
            } else if (stats[selectedIndex * 3 + 2] == 5) {
                effectLabel = "狂战状态";
            } else if (stats[selectedIndex * 3 + 2] == 6) {
                effectLabel = "防御状态";
            } else if (stats[selectedIndex * 3 + 2] == 7) {
                effectLabel = "轻盈状态";
            } else if (stats[selectedIndex * 3 + 2] == 1) {
                effectLabel = "正常状态";
            }
            GameCanvas.graphics.drawString("进入" + effectLabel, 88,
                    40 + 3 * (font.getHeight() + 3) + 30 + 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (stats[selectedIndex * 3] == 0) {
                GameCanvas.graphics.drawString("内" + stats[selectedIndex * 3 + 1], 88,
                        40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.graphics.drawString("内" + stats[selectedIndex * 3 + 1], 86,
                        40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                GameCanvas.graphics.drawString("命+" + stats[selectedIndex * 3] + "%",
                        90, 40 + 3 * (font.getHeight() + 3) + 30 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }

        GameCanvas.graphics.setColor(255, 0, 0);
        GameCanvas.graphics.drawString(names[selectedIndex], 88, 40 + (selectedIndex
                - battleListTop) * 20, Graphics.TOP | Graphics.HCENTER);
        drawScrollArrows(battleListTop, count);

    }

    /**
     * Copies two 38x24 cells, stacked at source y 0 and 25 of fightMenuImage2, using calls that
     * differ only in one later argument (132 vs 174).
     */
    public final void drawFightSubmenu() {
        drawRegion(fightMenuImage2, 0, 0, 38, 24, 0, 14, 132, 20);
        drawRegion(fightMenuImage2, 0, 25, 38, 24, 0, 14, 174, 20);
    }

    /**
     * playerHpChange is drawn at the left and opponentHpChange right-aligned at x 160, both red;
     * playerMpChange is drawn in blue (setColor(255) sets only the low byte). risePixels lifts
     * all values: risePixels = 10 puts playerHpChange at y 80 and playerMpChange at y 85. A zero
     * playerMpChange is skipped.
     */
    public final void drawStatChanges(int playerHpChange, int playerMpChange, int opponentHpChange, int risePixels) {
        GameCanvas.graphics.setColor(255, 0, 0);
        GameCanvas.graphics.setFont(font);
        // 99999 means no value to show
        if (playerHpChange != 99999) {
            if (playerHpChange > 0) {
                GameCanvas.graphics.drawString("+" + playerHpChange, 8, 90 - (risePixels), Graphics.TOP | Graphics.LEFT);
            } else if (playerHpChange < 0) {
                GameCanvas.graphics.drawString(playerHpChange + "", 8, 90 - (risePixels), Graphics.TOP | Graphics.LEFT);
            } else
                GameCanvas.graphics.drawString("失误", 8, 90 - (risePixels), Graphics.TOP | Graphics.LEFT);
        }

        // Only negative opponentHpChange values are printed; zero or positive shows the miss label,
        // left-anchored 26 px inside the right edge.
        if (opponentHpChange != 99999) {
            if (opponentHpChange < 0) {
                GameCanvas.graphics.drawString(opponentHpChange + "", 160, 90 - (risePixels), Graphics.TOP | Graphics.RIGHT);
            } else
                GameCanvas.graphics.drawString("失误", 160 - 26, 90 - (risePixels), Graphics.TOP | Graphics.LEFT);
        }
        if (playerMpChange != 0) {
            GameCanvas.graphics.setColor(255);

            if (playerMpChange > 0) {
                GameCanvas.graphics.drawString("+" + playerMpChange, 45, 95 - (risePixels), Graphics.TOP | Graphics.LEFT);
            } else {
                GameCanvas.graphics.drawString(playerMpChange + "", 50, 95 - (risePixels), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawFightMenu() {

        GameCanvas.graphics.drawImage(fightMenuImage, 52, 129, Graphics.TOP | Graphics.LEFT);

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
    public final int calcOpponentDamage(int attackPower, int defense) {
        int damage;
        if ((damage = (attackPower - defense)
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
    public final int countNonEmpty(String[] names) {
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals("")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The player's item records use stride 6: slot [0] is set to 0 and slots [1..5] come from
     * methodStatTable row rewardIndex. For example, rewardIndex 2 copies methodStatTable[10..14]. The arrays need a
     * free slot, or the index runs past their end.
     */
    public final void addMethod() {
        final int emptyIndex = countNonEmpty(player.methodNames);
        player.methodNames[emptyIndex] = methodNameTable[rewardIndex];
        player.methodStats[emptyIndex * 6 + 0] = 0;

        for (int i = 0; i < 5; i++) {
            player.methodStats[emptyIndex * 6 + i + 1] = methodStatTable[(rewardIndex * 5)
                    + i];
        }
    }

    /**
     * Copies skillNames[rewardIndex] and skillStatTable[rewardIndex*3 .. rewardIndex*3+2] into the first
     * free skill slot and its 3-int record, the same layout drawAssistPanel reads.
     */
    public final void addSkill() {
        final int emptyIndex = countNonEmpty(player.skillList);
        player.skillList[emptyIndex] =
                skillNames[rewardIndex];

        for (int i = 0; i < 3; i++) {
            player.skillStats[emptyIndex * 3 + i] =
                    skillStatTable[(rewardIndex * 3) + i];
        }

    }

    /**
     * Rolls 1..100 and returns startTier when the roll is at most rewardTierChances[startTier]: a
     * threshold of 30 with a roll of 25 gives startTier. Otherwise it rolls again one index lower;
     * index 0's threshold is 100, so the roll always stops there.
     */
    public final int rollRewardTier(int startTier)
    {
        final int percentRoll = Math.abs(random.nextInt()) % 100 + 1;
        int pickedTier = 0;

        if ((percentRoll > 0) && (percentRoll <= rewardTierChances[startTier])) {
            pickedTier = startTier;
        } else {
            pickedTier = rollRewardTier(startTier - 1);
        }
        return pickedTier;
    }

    /**
     * Reads dropChances row dropTier as cumulative bands: roll ≤ c0 gives type 0, ≤ c0+c1 type 1,
     * ≤ c0+c1+c2 type 2. The result is dropTier*3 + type; with row {50, 30, 15}, a roll of 60
     * gives type 1. A roll beyond all three bands rolls again in row dropTier - 1; row 0's bands
     * add up to 100, so the roll always stops there.
     */
    public final static int rollDrop(int dropTier) {
        final int percentRoll = Math.abs(random.nextInt()) % 100 + 1;
        int band = 0;

        if ((percentRoll > 0) && (percentRoll <= dropChances[(dropTier * 4) + 0])) {
            band = 0;
        } else {
            if ((percentRoll > dropChances[(dropTier * 4) + 0])
                    && (percentRoll <= (dropChances[(dropTier * 4) + 1] + dropChances[(dropTier
                    * 4) + 0]))) {
                band = 1;
            } else {
                if ((percentRoll > (dropChances[(dropTier * 4) + 1] + dropChances[(dropTier
                        * 4) + 0]))
                        && (percentRoll <= (dropChances[(dropTier * 4) + 2]
                        + dropChances[(dropTier * 4) + 1]
                        + dropChances[(dropTier * 4) + 0]))) {
                    band = 2;
                } else {
                    return rollDrop(dropTier - 1);
                }
            }
        }
        return ((dropTier * 3) + band);
    }

    /**
     * Centres one line at x 88 and at (204 - font height) / 2 vertically: height 16 gives y 94. It
     * leaves the colour unchanged, so callers set it first.
     */
    public final static void drawCenteredText(String message) {
        GameCanvas.graphics.setFont(baseFont);
        int fontHeight = baseFont.getHeight();
        GameCanvas.graphics.drawString(message, 88, (204 - (fontHeight)) >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Redraws the panel the refusal applies to under a message frame: code 19 shows the method
     * panel with the item arrays, 18 the assist panel, 5 the consumables. Codes 19 and 18 show the
     * not-enough-energy text; code 5 shows the cannot-use-here text. Other codes draw no panel and
     * an empty message.
     */
    public final void drawRefusal(int sourcePhase) {
        if (sourcePhase == 19) {
            this.drawMethodPanel(battleListRow, player.methodNames, player.methodStats, methodCount);
        } else if (sourcePhase == 18) {
            this.drawAssistPanel(battleListRow, skillCount, player.skillList,
                    player.skillStats);
        } else if (sourcePhase == 5) {
            this.drawItemPanel(battleListRow, player.consumableNames, player.consumableData, consumableCount);
        }

        drawMenuFrame(1);
        String messageText = "";

        if (sourcePhase == 19 || sourcePhase == 18) {
            messageText = "内力值不足";
        } else if (sourcePhase == 5) {
            messageText = "该物品无法在此使用";
        }

        GameCanvas.graphics.setColor(255, 0, 0);
        drawCenteredText(messageText);

    }

    public final void drawGainScreen() {
        GameCanvas.graphics.setFont(font);
        GameCanvas.graphics.setColor(0);
        // When a conditional page's flag is clear, it bumps gainPage and returns without
        // drawing, so the next call shows the following page; page 3 and beyond draw nothing.
        switch (gainPage) {
            case 0: {
                drawMenuFrame(4);

                GameCanvas.graphics.setColor(0);
                // Centres three rows of height rowHeight around y 102: font height 12 gives rowHeight 15 and a
                // first row at 102 - 22 = 80.
                int rowHeight = font.getHeight() + 3;
                int top = 102 - (rowHeight * 3 >> 1);
                GameCanvas.graphics.drawString("获 得", 20, top, Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.drawString("经    验" + "       " + expReward, 70, top,  Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.drawString("金    钱" + "       " + goldReward, 70, top + rowHeight, Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.drawString(lootText, 70, top + rowHeight * 2, Graphics.TOP | Graphics.LEFT);
                if (learnedSkill) {
                    GameCanvas.graphics.drawString("习 得" , 20, top + rowHeight * 2, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }

            case 1: {
                if (leveledUp) {
                    drawMenuFrame(1);
                    String messageText = "等级升至" + player.level;
                    GameCanvas.graphics.setColor(255, 0, 0);
                    drawCenteredText(messageText);
                } else
                    gainPage++;
                return;
            }

            case 2: {
                if (bookLeveledUp) {
                    drawMenuFrame(1);
                    String messageText =
                            player.bookName + "升至" + player.bookStats[5];
                    GameCanvas.graphics.setColor(255, 0, 0);
                    drawCenteredText(messageText);
                } else
                    gainPage++;
                return;
            }
        }

    }

    /**
     * Codes 0-4 map to: escape succeeded, escape failed, defeat, victory, and a taunt that refuses
     * the escape. Any other code draws an empty line inside the frame.
     */
    public final void drawBattleResult(int result) {
        String messageText = "";
        if (result == 3) {
            messageText = "战 斗 胜 利";
        } else if (result == 2) {
            messageText = "战 斗 失 败";
        } else if (result == 1) {
            messageText = "逃 跑 失 败";
        } else if (result == 0) {
            messageText = "逃 跑 成 功";
        } else if (result == 4)
            messageText = "小样儿,还想跑";

        drawMenuFrame(1);
        GameCanvas.graphics.setColor(0);
        drawCenteredText(messageText);
    }
    // ===== Player totals and the player save record =====
    /*
     * Holds the game's shared static state: fonts, the player, hitEffect, versusDecor, and battle and
     * menu counters that other code reads and writes directly. totalStat combines one of the player's
     * base stats with the bonuses stored per equipment slot. saveOrLoad turns the static player into
     * one fixed-size record in a MIDP RecordStore, or fills the player back in from that record. The
     * record has no field tags, so the save branch and the load branch must walk the player's fields
     * in the same order and with the same widths. Both methods use the static player, so it must be
     * set before either is called.
     */

  public static boolean featureFlag;
  private int stateValue;
  
  /**
   * Base value of a stat slot plus the bonuses of the five equipment slots.
   * Slots 0 and 1 take percentage bonuses; the others take flat bonuses,
   * except for the last equipment slot, which always adds a percentage.
   */
  public static final int totalStat(int slot)
  {
    int base = 0;
    switch (slot)
    {
      case 0: 
        base = player.maxHp;
        break;
      case 1: 
        base = player.maxMp;
        break;
      case 2: 
        base = player.attackPower;
        break;
      case 3: 
        base = player.defensePower;
        break;
      case 4: 
        base = player.agility;
    }
    // Each percentage term is truncated on its own. Slot 0 with maxHp 150, weapon bonus 10 and
    // armor bonus 5 gives 150 + 15 + 7 = 172, because 150*5/100 truncates 7.5 to 7. Slot 3 with
    // defense 40, weapon 2, shield 6 and charm 25 gives 40 + 2 + 6 + 10 = 58, since only the charm
    // term is a percentage there.
    return slot < 2 ? 
      base + base * player.weaponStats[slot] / 100 + base * player.helmetStats[slot] / 100 + base * player.armorStats[slot] / 100 + base * player.shoesStats[slot] / 100 + base * player.bookStats[slot] / 100 : 
      base + player.weaponStats[slot] + player.helmetStats[slot] + player.armorStats[slot] + player.shoesStats[slot] + base * player.bookStats[slot] / 100;
  }
  
  /**
   * Writes the player to the save record, or reads it back when save is false.
   * useEpass selects the shared epass store instead of the numbered slot and,
   * when saving, resets the position and map first.
   */
  public final void saveOrLoad(boolean save, boolean useEpass)
  {
    RecordStore store = null;
    // The whole buffer is written whatever length is used, so the record is always 1000 bytes and
    // its unused tail stays zero. If the layout outgrows the buffer, an
    // ArrayIndexOutOfBoundsException is thrown and handled by the catch below.
    byte[] buf = new byte[1000];
    int offset = 0;
    try
    {
      // The create flag is true, so loading from a store that does not exist creates an empty one.
      // The load branch then finds no records and leaves the player unchanged.
      if (useEpass) {
        store = RecordStore.openRecordStore("/epass.sav", true);
      } else {
        store = RecordStore.openRecordStore("/" + GameCanvas.saveSlot + "x.sav", true);
      }
      if (save)
      {
        // Fixed header in bytes 0 to 27. Multi-byte values are big-endian: experience and gold
        // take 4 bytes, while mp, hp, maxHp, maxMp, attack, defense and agility take 2 bytes each.
        buf[0] = player.level;
        buf[1] = ((byte)(((Actor)player).exp >> 24));
        buf[2] = ((byte)(((Actor)player).exp >> 16 & 0xFF));
        buf[3] = ((byte)(((Actor)player).exp >> 8 & 0xFF));
        buf[4] = ((byte)(((Actor)player).exp & 0xFF));
        buf[5] = ((byte)(player.mp >> 8));
        buf[6] = ((byte)(player.mp & 0xFF));
        buf[7] = ((byte)(player.hp >> 8));
        buf[8] = ((byte)(player.hp & 0xFF));
        buf[9] = ((byte)(player.maxHp >> 8));
        buf[10] = ((byte)(player.maxHp & 0xFF));
        buf[11] = ((byte)(player.maxMp >> 8));
        buf[12] = ((byte)(player.maxMp & 0xFF));
        
        buf[13] = ((byte)(player.gold >> 24));
        buf[14] = ((byte)(player.gold >> 16 & 0xFF));
        buf[15] = ((byte)(player.gold >> 8 & 0xFF));
        buf[16] = ((byte)(player.gold & 0xFF));
        // The reset changes the player object itself, so the new position stays in effect after
        // the save. 55552 is 217*256, so it is stored as bytes 0 and 217, and the load's shift by
        // 8 rebuilds exactly 55552. A position with a nonzero low byte loses that byte in the
        // round trip.
        if (useEpass)
        {
          ((Actor)player).posX = 55552;
          ((Actor)player).posY = 36352;
        }
        // positions are fixed-point; only the integer part is stored
        buf[17] = ((byte)(((Actor)player).posX >> 16));
        buf[18] = ((byte)(((Actor)player).posX >> 8 & 0xFF));
        buf[19] = ((byte)(((Actor)player).posY >> 16));
        buf[20] = ((byte)(((Actor)player).posY >> 8 & 0xFF));
        buf[21] = ((byte)(((Actor)player).attackPower >> 8));
        buf[22] = ((byte)(((Actor)player).attackPower & 0xFF));
        buf[23] = ((byte)(((Actor)player).defensePower >> 8));
        buf[24] = ((byte)(((Actor)player).defensePower & 0xFF));
        buf[25] = ((byte)(((Actor)player).agility >> 8));
        buf[26] = ((byte)(((Actor)player).agility & 0xFF));
        if (useEpass) {
          ((Actor)player).facing = 1;
        }
        // Stored as one byte and read back with sign extension, so only mapId values from -128 to
        // 127 return unchanged.
        buf[27] = ((byte)((Actor)player).facing);
        // Everything after the header has a variable length, so each field's position depends on
        // the lengths of the names written before it.
        offset = 28;
        byte[] data = null;
        // Each equipment slot is written as a name-length byte, the UTF-8 name and five one-byte
        // bonuses. Slots 0 to 3 then add a 2-byte value at index 5. The charm adds a one-byte
        // index 5 and a 2-byte index 6, which is why the load reads six single bytes for it.
        for (int i = 0; i < 5; i++)
        {
          int[] values = null;
          if (i == 0)
          {
            data = player.weaponName.getBytes("UTF8");
            values = player.weaponStats;
          }
          else if (i == 1)
          {
            data = player.helmetName.getBytes("UTF8");
            values = player.helmetStats;
          }
          else if (i == 2)
          {
            data = player.armorName.getBytes("UTF8");
            values = player.armorStats;
          }
          else if (i == 3)
          {
            data = player.shoesName.getBytes("UTF8");
            values = player.shoesStats;
          }
          else if (i == 4)
          {
            data = player.bookName.getBytes("UTF8");
            values = player.bookStats;
          }
          // A single length byte limits each name to 255 bytes when written. The load reads the
          // byte signed, so a name longer than 127 bytes does not read back.
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
          for (int j = 0; j < 5; j++) {
            buf[(offset++)] = ((byte)values[j]);
          }
          if (i != 4)
          {
            buf[(offset++)] = ((byte)(values[5] >> 8));
            buf[(offset++)] = ((byte)(values[5] & 0xFF));
          }
          else
          {
            buf[(offset++)] = ((byte)values[5]);
            
            buf[(offset++)] = ((byte)(values[6] >> 8));
            buf[(offset++)] = ((byte)(values[6] & 0xFF));
          }
        }
        // Ten bag names are written first, then the 60 bag values as ten groups of six.
        for (int i = 0; i < 10; i++)
        {
          data = player.weaponBag[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 60; i++) {
          // The last value in each group of six, at i = 5, 11 and so on, takes two bytes. Each
          // group is therefore 7 bytes, and the 60 values take 70 bytes.
          if ((i + 1) % 6 != 0)
          {
            buf[(offset++)] = ((byte)player.weaponBagStats[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.weaponBagStats[i] >> 8));
            buf[(offset++)] = ((byte)(player.weaponBagStats[i] & 0xFF));
          }
        }
        // The storage, dialog and archive pairs share one loop here. Each gets five names and then
        // 30 values in groups of six, with the sixth value in 2 bytes. The load handles them in
        // three separate blocks in this same order.
        String[] strings = null;
        for (int i = 0; i < 3; i++)
        {
          int[] values = null;
          if (i == 0)
          {
            strings = player.helmetBag;
            values = player.helmetBagStats;
          }
          else if (i == 1)
          {
            strings = player.armorBag;
            values = player.armorBagStats;
          }
          else if (i == 2)
          {
            strings = player.shoesBag;
            values = player.shoesBagStats;
          }
          for (int j = 0; j < 5; j++)
          {
            data = strings[j].getBytes("UTF8");
            buf[(offset++)] = ((byte)data.length);
            for (int k = 0; k < data.length; k++) {
              buf[(offset++)] = data[k];
            }
          }
          for (int j = 0; j < 30; j++) {
            if ((j + 1) % 6 != 0)
            {
              buf[(offset++)] = ((byte)values[j]);
            }
            else
            {
              buf[(offset++)] = ((byte)(values[j] >> 8));
              buf[(offset++)] = ((byte)(values[j] & 0xFF));
            }
          }
        }
        for (int i = 0; i < 5; i++)
        {
          data = player.bookBag[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        // Skill values come in five groups of seven, and only the seventh value in each group
        // takes two bytes.
        for (int i = 0; i < 35; i++) {
          if ((i + 1) % 7 != 0)
          {
            buf[(offset++)] = ((byte)player.bookBagStats[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.bookBagStats[i] >> 8));
            buf[(offset++)] = ((byte)(player.bookBagStats[i] & 0xFF));
          }
        }
        for (int i = 0; i < 10; i++)
        {
          data = player.consumableNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 70; i++) {
          // Quest values come in ten groups of seven. Here the 2-byte value sits at position 5 of
          // each group rather than at the end.
          if (i % 7 != 5)
          {
            buf[(offset++)] = ((byte)player.consumableData[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.consumableData[i] >> 8));
            buf[(offset++)] = ((byte)(player.consumableData[i] & 0xFF));
          }
        }
        for (int i = 0; i < 5; i++)
        {
          data = player.methodNames[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 30; i++) {
          // Party values come in groups of six with the 2-byte value at position 1. The load casts
          // it to short, so values above 32767 come back negative.
          if (i % 6 != 1)
          {
            buf[(offset++)] = ((byte)player.methodStats[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.methodStats[i] >> 8));
            buf[(offset++)] = ((byte)(player.methodStats[i] & 0xFF));
          }
        }
        for (int i = 0; i < 6; i++)
        {
          data = player.skillList[i].getBytes("UTF8");
          buf[(offset++)] = ((byte)data.length);
          for (int j = 0; j < data.length; j++) {
            buf[(offset++)] = data[j];
          }
        }
        for (int i = 0; i < 18; i++) {
          // Marker values come in six groups of three with the 2-byte value at position 1, cast to
          // short on load just like the party values.
          if (i % 3 != 1)
          {
            buf[(offset++)] = ((byte)player.skillStats[i]);
          }
          else
          {
            buf[(offset++)] = ((byte)(player.skillStats[i] >> 8));
            buf[(offset++)] = ((byte)(player.skillStats[i] & 0xFF));
          }
        }
        // The flags close the layout. Each is stored as a single byte and read back sign-extended.
        for (byte i = 0; i < 10; i = (byte)(i + 1)) {
          buf[(offset++)] = ((byte)player.unidentifiedItems[i]);
        }
        // In a fresh store, addRecord creates record 1. Every later save overwrites that same id,
        // so the store holds a single save record. Nothing is written until the whole buffer has
        // been built, so an exception during encoding leaves the previous record as it was.
        if (store.getNumRecords() == 0) {
          store.addRecord(buf, 0, buf.length);
        } else {
          store.setRecord(1, buf, 0, buf.length);
        }
      }
      else if (store.getNumRecords() > 0)
      {
        // Reads into the same 1000-byte buffer. From this point every offset has to match the save
        // branch exactly, or all later fields shift.
        store.getRecord(1, buf, 0);
        
        player.level = buf[0];
        ((Actor)player).exp = ((buf[1] & 0xFF) << 24) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        player.mp = ((buf[5] & 0xFF) << 8) + (buf[6] & 0xFF);
        player.hp = ((buf[7] & 0xFF) << 8) + (buf[8] & 0xFF);
        player.maxHp = ((buf[9] & 0xFF) << 8) + (buf[10] & 0xFF);
        player.maxMp = ((buf[11] & 0xFF) << 8) + (buf[12] & 0xFF);
        // All four gold bytes are combined, so the full 32-bit value round-trips, including
        // negative values.
        player.gold = ((buf[13] & 0xFF) << 24) + ((buf[14] & 0xFF) << 16) + ((buf[15] & 0xFF) << 8) + (buf[16] & 0xFF);
        ((Actor)player).posX = (((buf[17] & 0xFF) << 8) + (buf[18] & 0xFF) << 8);
        ((Actor)player).posY = (((buf[19] & 0xFF) << 8) + (buf[20] & 0xFF) << 8);
        ((Actor)player).attackPower = ((buf[21] & 0xFF) << 8) + (buf[22] & 0xFF);
        ((Actor)player).defensePower = ((buf[23] & 0xFF) << 8) + (buf[24] & 0xFF);
        ((Actor)player).agility = ((buf[25] & 0xFF) << 8) + (buf[26] & 0xFF);
        ((Actor)player).facing = buf[27];
        // The load mirrors the save's variable section, reading each name's length and then
        // advancing the offset by that many bytes.
        offset = 28;
        int length = 0;
        length = buf[(offset++)];
        player.weaponName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          // Bonus bytes are sign-extended, so negative bonuses from -128 to 127 survive. The
          // trailing 2-byte value is read unsigned, from 0 to 65535.
          player.weaponStats[i] = buf[(offset++)];
        }
        player.weaponStats[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.helmetName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          player.helmetStats[i] = buf[(offset++)];
        }
        player.helmetStats[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.armorName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          player.armorStats[i] = buf[(offset++)];
        }
        player.armorStats[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.shoesName = new String(buf, offset, length, "UTF8");
        offset += length;
        for (int i = 0; i < 5; i++) {
          player.shoesStats[i] = buf[(offset++)];
        }
        player.shoesStats[5] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        length = buf[(offset++)];
        player.bookName = new String(buf, offset, length, "UTF8");
        offset += length;
        // The charm is the only slot with six single-byte bonuses and a 2-byte value at index 6,
        // which matches the extra byte written by the save.
        for (int i = 0; i < 6; i++) {
          player.bookStats[i] = buf[(offset++)];
        }
        player.bookStats[6] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
        offset += 2;
        for (int i = 0; i < 10; i++)
        {
          length = buf[(offset++)];
          player.weaponBag[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        // Mirrors the save's grouping, where (i + 1) % 6 == 0 marks the 2-byte entries.
        for (int i = 0; i < 60; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.weaponBagStats[i] = buf[(offset++)];
          }
          else
          {
            player.weaponBagStats[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.helmetBag[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.helmetBagStats[i] = buf[(offset++)];
          }
          else
          {
            player.helmetBagStats[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.armorBag[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.armorBagStats[i] = buf[(offset++)];
          }
          else
          {
            player.armorBagStats[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.shoesBag[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if ((i + 1) % 6 != 0)
          {
            player.shoesBagStats[i] = buf[(offset++)];
          }
          else
          {
            player.shoesBagStats[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.bookBag[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        // Groups of seven, with the seventh entry in 2 bytes, as in the save.
        for (int i = 0; i < 35; i++) {
          if ((i + 1) % 7 != 0)
          {
            player.bookBagStats[i] = buf[(offset++)];
          }
          else
          {
            player.bookBagStats[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 10; i++)
        {
          length = buf[(offset++)];
          player.consumableNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        // Position 5 of each group of seven is the 2-byte entry, the same test the save uses.
        for (int i = 0; i < 70; i++) {
          if (i % 7 != 5)
          {
            player.consumableData[i] = buf[(offset++)];
          }
          else
          {
            player.consumableData[i] = (((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF));
            offset += 2;
          }
        }
        for (int i = 0; i < 5; i++)
        {
          length = buf[(offset++)];
          player.methodNames[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 30; i++) {
          if (i % 6 != 1)
          {
            player.methodStats[i] = buf[(offset++)];
          }
          else
          {
            // The short cast makes this field signed, unlike the unsigned 2-byte fields read
            // elsewhere.
            player.methodStats[i] = ((short)(((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF)));
            offset += 2;
          }
        }
        for (int i = 0; i < 6; i++)
        {
          length = buf[(offset++)];
          player.skillList[i] = new String(buf, offset, length, "UTF8");
          offset += length;
        }
        for (int i = 0; i < 18; i++) {
          if (i % 3 != 1)
          {
            player.skillStats[i] = buf[(offset++)];
          }
          else
          {
            player.skillStats[i] = ((short)(((buf[offset] & 0xFF) << 8) + (buf[(offset + 1)] & 0xFF)));
            offset += 2;
          }
        }
        // The final ten single-byte flags. They end at the last offset the save wrote.
        for (byte i = 0; i < 10; i = (byte)(i + 1)) {
          player.unidentifiedItems[i] = buf[(offset++)];
        }
      }
    }
    catch (Exception e)
    {
      // Prints how far the cursor got, which points to the field in the layout where encoding or
      // decoding failed.
      System.out.println(offset);
    }
    GameCanvas.closeStore(store);
  }
    // ===== Progress and actor stores, battle animations, level change steps and entry layout =====
    /*
     * Saves and restores game progress in RecordStore records, loads and frees per-level resources,
     * and places the player and named actors when a level is entered. runLevelChangeStep is the dispatcher:
     * each call runs the one step picked by GameCanvas.frameCount. A save writes the global state,
     * then the actor states. A level change releases old data, then loads animations, world, saved
     * actor state, map, strings, layout and sprites, and finally places the camera. The static arrays
     * (items, icons, actors, actorsByY, battleAnims, battleAnimImages) are shared by all these steps.
     * targetLevel picks the level being entered, and currentLevel keys the saved actor record.
     */

    /**
     * Offscreen buffer 208x224 pixels, which is 13x14 tiles; tiles are written at their
     * coordinates modulo 13 and 14.
     */
    public static Image tileBuffer;
    
    // Per actor: one byte (low nibble = flags, bit 4 = contactHandled); some named actors also store 4 position bytes.
    public final void persistActorStates(int levelId, boolean isSave)
    {
        // Stays null if opening fails; the catch then swallows the exception and nothing is read
        // or written.
        RecordStore actorStore = null;
        // The whole 80-byte buffer is written on every save. Each actor takes one byte, and each
        // position-tracked actor takes four more, so actors.length plus four per tracked actor
        // must fit in 80. Otherwise indexing throws, the catch swallows it and no record is
        // written.
        byte[] data = new byte[80];
        int pointer = 0;
        try
        {
            // One store per slot and level, e.g. saveSlot 1 and levelId 4 give "/14.sav". Opening
            // with create set to true makes an empty store on a first load; the record-count check
            // below then skips the read and the actors keep their current values.
            actorStore = RecordStore.openRecordStore("/" + GameCanvas.saveSlot + levelId + ".sav", true);
            // The levelId decides which actor names also get their positions stored. Levels 0, 4
            // and 1 each track different names, the listed others track none, and any unlisted
            // value such as 6 opens the store but reads and writes nothing.
            switch(levelId)
            {
            case 0: 
                if(isSave)
                {
                    for(int i = 0; i < actors.length; i++)
                    {
                        // Packs the low-nibble flags with the contactHandled bit (value 16) into one byte;
                        // the load side splits them again with masks 15 and 16.
                        data[pointer++] = (byte)(actors[i].flags | (actors[i].contactHandled ? 16 : 0));
                        // The load branch repeats this exact name test. Both must match, or every
                        // later actor reads its byte from the wrong offset.
                        if(actors[i].name.equals("\u5218\u5907") || actors[i].name.equals("\u72EE\u5B50\u5934") || actors[i].name.equals("cursor"))
                        {
                            // Keeps bits 8 to 23 of the position as two bytes and drops the low 8
                            // bits. E.g. posX 120320 gives the bytes 1 and 214, and loading
                            // rebuilds (1<<16)+(214<<8) = 120320; a value that is not a multiple
                            // of 256 comes back rounded down.
                            data[pointer++] = (byte)(((Actor) (actors[i])).posX >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posX >> 8 & 255);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posY >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posY >> 8 & 255);
                        }
                    }

                    // The first save adds the record, which becomes record id 1; later saves
                    // overwrite id 1, which the load branch also reads.
                    if(actorStore.getNumRecords() == 0)
                        actorStore.addRecord(data, 0, data.length);
                    else
                        actorStore.setRecord(1, data, 0, data.length);
                } else
                if(actorStore.getNumRecords() > 0)
                {
                    // The record is read back into the same 80-byte buffer. The actors must be the
                    // same set in the same order as when saved, since bytes are matched to actors
                    // purely by position.
                    actorStore.getRecord(1, data, 0);
                    for(int i = 0; i < actors.length; i++)
                    {
                        ((actors[i])).flags = (byte)(data[pointer] & 15);
                        ((actors[i])).contactHandled = (data[pointer] & 16) != 0;
                        // Moves past the flag byte before the optional four position bytes,
                        // keeping the same stride the save loop used.
                        pointer++;
                        // Each byte is masked with 255 before shifting so that negative bytes do
                        // not sign-extend into the rebuilt position.
                        if(actors[i].name.equals("\u5218\u5907") || actors[i].name.equals("\u72EE\u5B50\u5934") || actors[i].name.equals("cursor"))
                        {
                            ((Actor) (actors[i])).posX = ((data[pointer] & 255) << 16) + ((data[pointer + 1] & 255) << 8);
                            ((Actor) (actors[i])).posY = ((data[pointer + 2] & 255) << 16) + ((data[pointer + 3] & 255) << 8);
                            pointer += 4;
                        }
                    }

                }
                break;
                
            // Same layout as level 0, but only the actor with this one name has its position
            // stored.
            case 4: // '\004'
                if(isSave)
                {
                    for(int i = 0; i < actors.length; i++)
                    {
                        data[pointer++] = (byte)(actors[i].flags | (actors[i].contactHandled ? 16 : 0));
                        if(actors[i].name.equals("\u5E86\u5AC2\u7684\u513F\u5B50"))
                        {
                            data[pointer++] = (byte)(((Actor) (actors[i])).posX >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posX >> 8 & 255);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posY >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posY >> 8 & 255);
                        }
                    }

                    if(actorStore.getNumRecords() == 0)
                        actorStore.addRecord(data, 0, data.length);
                    else
                        actorStore.setRecord(1, data, 0, data.length);
                } else
                if(actorStore.getNumRecords() > 0)
                {
                    actorStore.getRecord(1, data, 0);
                    for(int i = 0; i < actors.length; i++)
                    {
                        ((actors[i])).flags = (byte)(data[pointer] & 15);
                        ((actors[i])).contactHandled = (data[pointer] & 16) != 0;
                        pointer++;
                        if(actors[i].name.equals("\u5E86\u5AC2\u7684\u513F\u5B50"))
                        {
                            ((Actor) (actors[i])).posX = ((data[pointer] & 255) << 16) + ((data[pointer + 1] & 255) << 8);
                            ((Actor) (actors[i])).posY = ((data[pointer + 2] & 255) << 16) + ((data[pointer + 3] & 255) << 8);
                            pointer += 4;
                        }
                    }

                }
                break;
            // Same layout again, with a different single position-tracked name.
            case 1: // '\001'
                if(isSave)
                {
                    for(int i = 0; i < actors.length; i++)
                    {
                        data[pointer++] = (byte)(actors[i].flags | (actors[i].contactHandled ? 16 : 0));
                        if(actors[i].name.equals("\u732A\u5927\u6212"))
                        {
                            data[pointer++] = (byte)(((Actor) (actors[i])).posX >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posX >> 8 & 255);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posY >> 16);
                            data[pointer++] = (byte)(((Actor) (actors[i])).posY >> 8 & 255);
                        }
                    }

                    if(actorStore.getNumRecords() == 0)
                        actorStore.addRecord(data, 0, data.length);
                    else
                        actorStore.setRecord(1, data, 0, data.length);
                } else
                if(actorStore.getNumRecords() > 0)
                {
                    actorStore.getRecord(1, data, 0);
                    for(int i = 0; i < actors.length; i++)
                    {
                        ((actors[i])).flags = (byte)(data[pointer] & 15);
                        ((actors[i])).contactHandled = (data[pointer] & 16) != 0;
                        pointer++;
                        if(actors[i].name.equals("\u732A\u5927\u6212"))
                        {
                            ((Actor) (actors[i])).posX = ((data[pointer] & 255) << 16) + ((data[pointer + 1] & 255) << 8);
                            ((Actor) (actors[i])).posY = ((data[pointer + 2] & 255) << 16) + ((data[pointer + 3] & 255) << 8);
                            pointer += 4;
                        }
                    }

                }
                break;
            // These levels store one flag byte per actor and no positions.
            case 2: // '\002'
            case 3: // '\003'
            case 5: // '\005'
            case 7: // '\007'
            case 8: // '\b'
                if(isSave)
                {
                    for(int i = 0; i < actors.length; i++)
                        data[pointer++] = (byte)(actors[i].flags | (actors[i].contactHandled ? 16 : 0));

                    if(actorStore.getNumRecords() == 0)
                        actorStore.addRecord(data, 0, data.length);
                    else
                        actorStore.setRecord(1, data, 0, data.length);
                } else
                if(actorStore.getNumRecords() > 0)
                {
                    actorStore.getRecord(1, data, 0);
                    for(int i = 0; i < actors.length; i++)
                    {
                        ((actors[i])).flags = (byte)(data[pointer] & 15);
                        ((actors[i])).contactHandled = (data[pointer] & 16) != 0;
                        pointer++;
                    }

                }
                break;
            }
        } catch(Exception exception) { }
        GameCanvas.closeStore(actorStore);
    }

    /**
     * Stores the progress counters in their own record per slot, separate from the per-action
     * actor stores. runLevelChangeStep always calls it before the actor states when saving.
     */
    public final void persistGlobalState(boolean isSave)
    {
        RecordStore progressStore = null;
        byte[] data = new byte[80];
        int pointer = 0;
        try
        {
            // Store name per slot, e.g. saveSlot 2 gives "/2s.sav".
            progressStore = RecordStore.openRecordStore("/" + GameCanvas.saveSlot + "s.sav", true);
            if(isSave)
            {
                // Offset 0 holds currentLevel, offsets 1-8 and 10-24 hold the step counters, and offset 9 holds sideEventsSeen.
                // Bytes 25 to 79 are always written as zero. Each value keeps only its low 8 bits.
                data[0] = (byte)currentLevel;
                data[1] = (byte)noticeBoardStep;
                data[2] = (byte)northGateStep;
                data[3] = (byte)chapter;
                data[4] = (byte)aHuaStep;
                data[5] = (byte)soldierStep;
                data[6] = (byte)shiziTouStep;
                data[7] = (byte)innkeeperStep;
                data[8] = (byte)assassinStep;
                data[9] = sideEventsSeen;
                data[10] = (byte)zhangFeiStep;
                data[11] = (byte)guanYuStep;
                data[12] = (byte)registrarStep;
                data[13] = (byte)bridgeKeeperStep;
                data[14] = (byte)guFacaiStep;
                data[15] = (byte)oldLingStep;
                data[16] = (byte)savedCounter16;
                data[17] = (byte)letteredActorPhase;
                data[18] = (byte)xiaodaoStep;
                data[19] = (byte)profiteerStep;
                data[20] = (byte)savedCounter20;
                data[21] = (byte)uncleJiStep;
                data[22] = (byte)aZhenStep;
                data[23] = (byte)merchantStep;
                data[24] = (byte)uncleShuStep;
                // The first save adds record 1 and later saves overwrite it, the same convention
                // as the actor stores.
                if(progressStore.getNumRecords() == 0)
                    progressStore.addRecord(data, 0, data.length);
                else
                    progressStore.setRecord(1, data, 0, data.length);
            } else
            if(progressStore.getNumRecords() > 0)
            {
                // On a fresh slot there are no records, so the fields keep their current values.
                progressStore.getRecord(1, data, 0);
                // Each byte widens with sign extension, so only values from -128 to 127
                // round-trip. E.g. a stored 200 comes back as -56.
                currentLevel = data[0];
                noticeBoardStep = data[1];
                northGateStep = data[2];
                chapter = data[3];
                aHuaStep = data[4];
                soldierStep = data[5];
                shiziTouStep = data[6];
                innkeeperStep = data[7];
                assassinStep = data[8];
                sideEventsSeen = data[9];
                zhangFeiStep = data[10];
                guanYuStep = data[11];
                registrarStep = data[12];
                bridgeKeeperStep = data[13];
                guFacaiStep = data[14];
                oldLingStep = data[15];
                savedCounter16 = data[16];
                letteredActorPhase = data[17];
                xiaodaoStep = data[18];
                profiteerStep = data[19];
                savedCounter20 = data[20];
                uncleJiStep = data[21];
                aZhenStep = data[22];
                merchantStep = data[23];
                uncleShuStep = data[24];
            }
        } catch(Exception exception) { }
        GameCanvas.closeStore(progressStore);
    }

    public final void loadBattleAnims()
    {
        // Fresh arrays replace any earlier ones, so slots left unfilled after a failure stay null.
        battleAnims = new Item[3];
        battleAnimImages = new Image[3];
        int i = 0;
        DataInputStream in = null;
        try
        {
            // The index is declared outside the loop, so the first exception ends loading and
            // leaves this and every later slot null.
            for(; i < battleAnimDataPaths.length; i++)
            {
                // Resource layout: unsigned short length followed by that many bytes.
                in = new DataInputStream(GameState.class.getResourceAsStream(battleAnimDataPaths[i]));
                // The length prefix is unsigned, so a block can be 0 to 65535 bytes; a length of
                // zero makes an empty array.
                int length = in.readUnsignedShort();
                byte[] data = new byte[length];
                for(int j = 0; j < length; j++)
                    data[j] = in.readByte();
                in.close();

                battleAnims[i] = new Item();
                // Item.load receives the raw block and the 1-based index of the background (1 to
                // 3).
                battleAnims[i].load(data, i + 1);
                // The image loads only after its animation data succeeds, so a failed block also
                // leaves its image slot null.
                battleAnimImages[i] = Image.createImage(battleAnimImagePaths[i]);
            }
        }
        catch(Exception exception) { }
        GameCanvas.closeStream(in);
    }

    /**
     * There is no null check and no catch, so this needs loadBattleAnims to have run since the
     * last release; otherwise it throws NullPointerException.
     */
    public final void unloadBattleAnims()
    {
        for(int i = 0; i < battleAnims.length; i++)
        {
            battleAnims[i] = null;
            battleAnimImages[i] = null;
        }

        battleAnims = null;
        battleAnimImages = null;
        // Asks the VM to reclaim the dropped images right away rather than waiting.
        System.gc();
    }

    /**
     * Runs one step per call, chosen by GameCanvas.frameCount. Any exception, including an
     * interrupted sleep, is swallowed and the step is simply abandoned.
     */
    public final void runLevelChangeStep()
    {
        try
        {
            // Only odd values do work. Reading the cases in order, 1 and 3 save, 5 to 21 load a
            // level in sequence, and 23 saves the new level and changes state; all other values
            // just collect garbage and pause.
            switch(GameCanvas.frameCount)
            {
            case 1: // '\001'
                persistGlobalState(true);
                // Global progress is written first, then saveOrLoad runs with the save flag; actor
                // states follow in a separate step.
                saveOrLoad(true, false);
                break;

            case 3: // '\003'
                // The actor store is keyed by currentLevel, so it is written under the area last
                // recorded, not the one in targetLevel.
                persistActorStates(currentLevel, true);
                // Marks which slot now holds data, before saveOrLoadProgress is told a save
                // finished.
                if(GameCanvas.saveSlot == 0)
                    GameCanvas.slot0Saved = true;
                else
                if(GameCanvas.saveSlot == 1)
                    GameCanvas.slot1Saved = true;
                else
                    GameCanvas.slot2Saved = true;
                GameCanvas.saveOrLoadProgress(true);
                break;

            case 5: // '\005'
                // This nulls actors, icons and items, so every step after it that touches actors
                // depends on the later loading steps rebuilding them.
                releaseLevelData();
                break;

            case 7: // '\007'
                loadAnimations();
                break;

            case 9: // '\t'
                // targetLevel names the level being entered for this and the later loading steps.
                loadWorld(targetLevel);
                break;

            case 11: // '\013'
                saveOrLoad(false, false);
                break;

            case 13: // '\r'
                // Restores flags and positions for targetLevel's store after saveOrLoad has run. It
                // reads the actors array, so the arrays must already be rebuilt by this point.
                persistActorStates(targetLevel, false);
                break;

            case 15: // '\017'
                loadMap(targetLevel);
                break;

            case 17: // '\021'
                loadStrings(targetLevel);
                break;

            case 19: // '\023'
                // Layout runs before the sprite images load, and it can overwrite the flags and
                // positions just restored from the actor store.
                applyLevelLayout();
                loadAltPlayerIcons();
                break;

            case 21: // '\025'
                // Camera placement is the last loading step, after the layout has set the player's
                // position.
                updateCamera(true);
                break;

            case 23: // '\027'
                // Makes the entered level the current one before saving, so global state and the
                // actor store are both written under the new key.
                currentLevel = targetLevel;
                persistGlobalState(true);
                persistActorStates(currentLevel, true);
                saveOrLoad(true, false);
                // Leaves the loading sequence once the new level has been saved.
                GameCanvas.changeState(4);
                break;

            default:
                System.gc();
                // Idle steps sleep 50 ms so the loop does not spin while waiting for the next
                // step.
                Thread.sleep(50L);
                break;
            }
        } catch(Exception exception) { }
    }

    /**
     * Drops every per-level reference so the garbage collector can reclaim it before the next
     * level loads. items, icons, actors and actorsByY must be non-null here, because only battleAnims
     * is checked.
     */
    public final void releaseLevelData()
    {
        for(int i = 0; i < items.length; i++)
            items[i] = null;

        items = null;
        System.gc();
        // Backgrounds may already have been unloaded, so this block alone is guarded.
        if(battleAnims != null)
        {
            for(int j = 0; j < battleAnims.length; j++)
            {
                battleAnims[j] = null;
                // Assumes battleAnimImages has at least as many slots as battleAnims, which holds
                // when both come from loadBattleAnims.
                battleAnimImages[j] = null;
            }

            battleAnims = null;
            battleAnimImages = null;
            System.gc();
        }
        for(int k = 0; k < icons.length; k++)
            icons[k] = null;

        icons = null;
        System.gc();
        // actorsByY is cleared with actors' length in the same loop, so it must be at least that
        // long.
        for(int l = 0; l < actors.length; l++)
        {
            actors[l] = null;
            actorsByY[l] = null;
        }

        actors = null;
        actorsByY = null;
        System.gc();
        // Screen buffer and panel are freed as well, so they must be rebuilt before anything draws
        // again.
        releaseGraphics();
        clearStrings();
        try
        {
            // The short pause gives the collections above time to complete; a failed sleep is
            // ignored.
            Thread.sleep(100L);
        }
        catch(Exception exception) { }
    }

    public final void releaseGraphics()
    {
        tileGrid = null;
        tilesetImage = null;
        System.gc();
        tileBuffer = null;
        tileBufferGraphics = null;
        System.gc();
    }

    /**
     * Uses currentLevel rather than targetLevel, so it reloads the map of the level recorded last, then
     * re-centres the camera on it.
     */
    public final void restoreLevel()
    {
        loadMap(currentLevel);
        updateCamera(true);
    }

    /**
     * Places the player and adjusts named actors for the level in targetLevel after its map and
     * saved state are loaded. Bit value 8 of flags is set with |= 8 and cleared with &= -9.
     * Cases that set no facing keep the player's previous one.
     */
    public final void applyLevelLayout()
    {
        // A targetLevel value outside 0 to 8 changes nothing.
        switch(targetLevel)
        {
        // Level 0 has several entry points chosen by currentLevel (1 to 8); each one sets its own
        // player position and facing.
        case 0:
            // This bit is cleared for the named actor before any branch, so every entry point into
            // level 0 starts from that state.
            for(int i = 0; i < actors.length; i++)
                if(actors[i].name.equals("cursor"))
                    ((actors[i])).flags &= -9;

            // The coordinates are multiples of 256, e.g. 120320 = 470 × 256, so they survive the
            // actor-store encoding, which drops the low 8 bits.
            if(currentLevel == 1)
            {
                ((Actor) (player)).posX = 120320;
                ((Actor) (player)).posY = 14080;
                ((Actor) (player)).facing = 0;
            } else
            if(currentLevel == 2)
            {
                ((Actor) (player)).posX = 12800;
                ((Actor) (player)).posY = 79360;
                ((Actor) (player)).facing = 3;
                // These placements apply only at this progress value, and they override whatever
                // the actor store restored for the same actors.
                if(zhangFeiStep == 3)
                {
                    for(int j = 0; j < actors.length; j++)
                        if(actors[j].name.equals("\u5F20\u98DE"))
                            ((actors[j])).flags |= 8;
                        else
                        if(actors[j].name.equals("\u5218\u5907"))
                        {
                            ((Actor) (actors[j])).posX = 180736;
                            ((Actor) (actors[j])).posY = 184320;
                        } else
                        if(actors[j].name.equals("\u72EE\u5B50\u5934"))
                        {
                            ((actors[j])).flags |= 8;
                            ((actors[j])).flags |= 2;
                            ((Actor) (actors[j])).posX = 172032;
                            ((Actor) (actors[j])).posY = 188416;
                        }

                }
            } else
            if(currentLevel == 3)
            {
                // The branch tests progress before placing the player, but the player's position
                // does not depend on it.
                if(chapter == 14)
                {
                    for(int k = 0; k < actors.length; k++)
                    {
                        if(actors[k].name.equals("\u5218\u5907"))
                            ((actors[k])).flags &= -9;
                        if(actors[k].name.equals("\u5BA2\u6808"))
                            ((actors[k])).flags |= 8;
                    }

                }
                ((Actor) (player)).posX = 204800;
                ((Actor) (player)).posY = 126720;
                ((Actor) (player)).facing = 2;
            } else
            if(currentLevel == 4)
            {
                ((Actor) (player)).posX = 121600;
                ((Actor) (player)).posY = 200960;
                ((Actor) (player)).facing = 1;
            } else
            if(currentLevel == 5)
            {
                ((Actor) (player)).posX = 180480;
                ((Actor) (player)).posY = 124160;
                ((Actor) (player)).facing = 0;
                // The conditions on chapter are exclusive and checked in order: 11, then 15,
                // then any value of 18 or more.
                if(chapter == 11)
                {
                    for(int l = 0; l < actors.length; l++)
                        if(actors[l].name.equals("\u5F20\u98DE\u5BB6"))
                            ((actors[l])).flags |= 8;
                        else
                        if(actors[l].name.equals("\u5BA2\u6808"))
                            ((actors[l])).flags &= -9;
                        else
                        if(actors[l].name.equals("cursor"))
                        {
                            ((actors[l])).flags |= 8;
                            ((Actor) (actors[l])).posX = 176128;
                            ((Actor) (actors[l])).posY = 172032;
                        }

                    // Entering here at this progress value also changes innkeeperStep, which the
                    // next global save will persist.
                    innkeeperStep = 2;
                } else
                if(chapter == 15)
                {
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].name.equals("\u62A5\u540D\u5B98"))
                            ((actors[i])).flags |= 8;

                } else
                if(chapter >= 18)
                {
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].name.equals("\u5357\u95E8"))
                            ((actors[i])).flags |= 8;

                }
            } else
            if(currentLevel == 6)
            {
                ((Actor) (player)).posX = 33280;
                ((Actor) (player)).posY = 80640;
                ((Actor) (player)).facing = 0;
                // The actor keeps its restored flags except bit value 2, which is set, and is
                // moved next to the player's entry point.
                if(chapter == 24)
                {
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].name.equals("\u5218\u5907"))
                        {
                            ((actors[i])).flags |= 2;
                            ((Actor) (actors[i])).posX = 49152;
                            ((Actor) (actors[i])).posY = 74752;
                        }

                }
            } else
            if(currentLevel == 7)
            {
                ((Actor) (player)).posX = 176640;
                ((Actor) (player)).posY = 186880;
                ((Actor) (player)).facing = 0;
                // The facing change sits inside the loop, so the player turns only if an actor
                // with this name exists.
                if(chapter == 11)
                {
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].name.equals("\u5218\u5907"))
                        {
                            ((actors[i])).flags |= 8;
                            ((actors[i])).flags |= 2;
                            ((Actor) (actors[i])).posX = 176640;
                            ((Actor) (actors[i])).posY = 180992;
                            ((Actor) (player)).facing = 1;
                        }

                } else
                if(chapter == 26)
                {
                    // Both named actors are checked on every pass, so one actor could match both
                    // tests.
                    for(int i = 0; i < actors.length; i++)
                    {
                        if(actors[i].name.equals("\u5218\u5907"))
                        {
                            ((actors[i])).flags |= 8;
                            ((Actor) (actors[i])).posX = 165120;
                            ((Actor) (actors[i])).posY = 179200;
                        }
                        if(actors[i].name.equals("\u963F\u82B1\u5BB6"))
                            ((actors[i])).flags &= -9;
                    }
                }
            } else
            if(currentLevel == 8)
            {
                ((Actor) (player)).posX = 49664;
                ((Actor) (player)).posY = 183808;
                ((Actor) (player)).facing = 0;
                // Two separate passes over actors: the first places one named actor, the second
                // clears the bit on another.
                if(chapter == 22)
                {
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].name.equals("\u5218\u5907"))
                        {
                            ((actors[i])).flags |= 8;
                            ((actors[i])).flags |= 2;
                            ((Actor) (actors[i])).posX = 77824;
                            ((Actor) (actors[i])).posY = 183296;
                        }
                    for(int i = 0; i < actors.length; i++)
                        if(actors[i].name.equals("\u5BA2\u6808"))
                            ((actors[i])).flags &= -9;

                }
            }
            break;

        // Position only; the player's facing carries over from before.
        case 1: // '\001'
            ((Actor) (player)).posX = 74752;
            ((Actor) (player)).posY = 247552;
            // When this counter is 1, the bit is cleared for both named actors.
            if(registrarStep == 1)
            {
                for(int k = 0; k < actors.length; k++)
                {
                    if(actors[k].name.equals("\u5C0F\u5200"))
                        ((actors[k])).flags &= -9;
                    if(actors[k].name.equals("\u5173\u7FBD"))
                        ((actors[k])).flags &= -9;
                }

            }
            break;

        case 2: // '\002'
            ((Actor) (player)).posX = 158976;
            ((Actor) (player)).posY = 43776;
            ((Actor) (player)).facing = 2;
            break;

        case 3: // '\003'
            ((Actor) (player)).posX = 13056;
            ((Actor) (player)).posY = 32512;
            ((Actor) (player)).facing = 3;
            break;

        case 4: // '\004'
            ((Actor) (player)).posX = 36608;
            ((Actor) (player)).posY = 17408;
            ((Actor) (player)).facing = 0;
            // The bit is set only at exactly this progress value; other values keep the restored
            // flags.
            if(zhangFeiStep == 8)
            {
                for(int l = 0; l < actors.length; l++)
                    if(actors[l].name.equals("\u5907\u513F"))
                        ((actors[l])).flags |= 8;

            }
            break;

        case 5: // '\005'
            ((Actor) (player)).posX = 41984;
            ((Actor) (player)).posY = 45824;
            // Exactly one of the two branches runs, so the named actor's bit is always set or
            // cleared on entering this level.
            if(aHuaStep == 4)
            {
                for(int i = 0; i < actors.length; i++)
                    if(actors[i].name.equals("\u963F\u82B1"))
                        ((actors[i])).flags |= 8;
                    else
                    if(actors[i].name.equals("\u5218\u5907"))
                        ((actors[i])).flags &= -9;

            } else
            {
                for(int i = 0; i < actors.length; i++)
                    if(actors[i].name.equals("\u5218\u5907"))
                        ((actors[i])).flags |= 8;

            }
            break;

        // Same player position as the previous case, but no actor flags are touched.
        case 6: // '\006'
            ((Actor) (player)).posX = 41984;
            ((Actor) (player)).posY = 45824;
            break;

        case 7: // '\007'
            ((Actor) (player)).posX = 20992;
            ((Actor) (player)).posY = 45056;
            // Both tests run independently, so either or both adjustments can apply.
            if(zhangFeiStep >= 7)
            {
                for(int i = 0; i < actors.length; i++)
                    if(actors[i].name.equals("\u5173\u7FBD"))
                        ((actors[i])).flags |= 8;

            }
            // Strictly greater than 11, so the bit is cleared from progress value 12 onward.
            if(chapter > 11)
            {
                for(int i = 0; i < actors.length; i++)
                    if(actors[i].name.equals("\u5218\u5907"))
                        ((actors[i])).flags &= -9;

            }
            break;

        // Position only, with no progress checks.
        case 8: // '\b'
            ((Actor) (player)).posX = 32512;
            ((Actor) (player)).posY = 58368;
            break;
        }
    }
    // ===== Resource loading, camera, tile-map drawing and random equipment =====
    /*
     * Loads bundled binary resources, positions the player for stage events, scrolls a tile-map
     * camera, and rolls random equipment, all through static state shared with other classes.
     * loadAnimations must run before loadWorld, because loadWorld reads Actor.typeInUse and frees
     * entries of items and icons, which loadAnimations allocates. loadMap fills the tile grid, map
     * size and atlas that drawTiles reads, and sets fullRedraw so the first drawView repaints
     * everything. Each frame, updateCamera moves the camera pixel position (cameraX, cameraY)
     * toward the player, and drawView repaints only newly exposed tiles into a 208x224 wraparound
     * buffer before copying a 176x204 view to GameCanvas.graphics. rollEquipment chains findLevelIndex
     * and rollWeightedEntry, then publishes its result through itemName and itemAttributes.
     */

    /**
     * When true, the next drawView repaints the whole visible tile window instead of only the
     * exposed edges; drawView clears it.
     */
    public static boolean fullRedraw;
    /**
     * Number of 16-pixel tile columns in the atlas image, used to turn a tile index into atlas
     * coordinates.
     */
    private static int tilesetColumns;
    private static int lastBottom;


    public final void placePlayerForScene() {
        switch (currentLevel) {
            case 0:
                if (this.chapter == 7) {
                    player.posX = 107520;
                    player.posY = 30720;
                    player.facing = 0;
                    break;
                } else if (this.zhangFeiStep == 1) {
                    player.posX = 10240;
                    player.posY = 79616;
                    player.facing = 3;
                }
                break;
            case 1:
                player.posX = 74752;
                player.posY = 247552;
                player.facing = 1;
                break;
            case 2:
                player.posX = 158976;
                player.posY = 43776;
                player.facing = 2;
                break;
            case 3:
                player.posX = 13056;
                player.posY = 32512;
                player.facing = 3;
                break;
            case 4:
                player.posX = 36608;
                player.posY = 17408;
                player.facing = 0;
                break;
            case 7:
                player.posX = 32000;
                player.posY = 29440;
                this.zhangFeiStep = 9;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].name.equals("关羽")) {
                        actors[i].flags &= -2;
                    }
                    if (actors[i].name.equals("小刀")) {
                        actors[i].flags &= -9;
                    }
                }
                this.merchantStep = 4;
                break;
            case 8:
                player.posX = 32512;
                player.posY = 58368;
                break;
        }
        // Every branch falls through to here, so the animation is reset to the facing direction
        // even when currentLevel matches no case. Cases 7 and 8 keep the previous facing.
        player.setAnimation(0 + player.facing, true);
    }

    public final void loadAltPlayerIcons() {
        try {
            // 去掉前3个字符后与装备名称比较
            String weaponBaseName = player.weaponName.substring(3);
            if (weaponBaseName.equals(bladeNames[5]) || weaponBaseName.equals(bladeNames[6])
                    || weaponBaseName.equals(bladeNames[7]) || weaponBaseName.equals(bladeNames[8])
                    || weaponBaseName.equals(bladeNames[9])) {
                // Only slots 0 to 2 of icons are replaced here, each with the image at the same
                // index of altPlayerIconPaths.
                icons[2] = Image.createImage(altPlayerIconPaths[2]);
            }
            String helmetBaseName = player.helmetName.substring(3);
            if (helmetBaseName.equals(helmetNames[3]) || helmetBaseName.equals(helmetNames[4])) {
                icons[1] = Image.createImage(altPlayerIconPaths[1]);
            }
            String armorBaseName = player.armorName.substring(3);
            if (armorBaseName.equals(bodyArmorNames[3]) || armorBaseName.equals(bodyArmorNames[4])) {
                icons[0] = Image.createImage(altPlayerIconPaths[0]);
            }
        } catch (Exception e) {
        }
    }

    public final void loadAnimations() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                    GameState.class.getResourceAsStream("/anim.bin"));
            // The format is an 8-byte header, an unsigned 16-bit count, then count records, each
            // with 2 leading bytes that are skipped before Item.load.
            in.skipBytes(8); // 跳过文件头
            int count = in.readUnsignedShort();

            // A fresh zero-filled array, so an entry stays zero unless something sets it before
            // loadWorld's cleanup pass.
            Actor.typeInUse = new byte[count];
            icons = new Image[count];
            for (int i = 0; i < count; i++) {
                // The icons come from iconPaths, so that array must have at least count
                // entries. Otherwise the exception is swallowed and items stays unallocated.
                icons[i] = Image.createImage(iconPaths[i]);
            }

            items = new Item[count];
            for (int i = 0; i < count; i++) {
                in.skipBytes(2); // 跳过每条记录前的2个字节
                items[i] = new Item();
                items[i].load(in);
            }
        } catch (Exception e) {
        }
        GameCanvas.closeStream(in);
    }

    public final void loadMap(int mapId) {
        DataInputStream in = null;
        try {
            // The stream is positioned at this map's block; the first byte and the following
            // 16-bit field are read and ignored.
            in = openBinary("/map.bin", mapId);

            in.skipBytes(1);
            in.readUnsignedShort();     // 未使用字段

            // 根据地图ID选择图块集
            if (mapId == 0) {
                tilesetImage = Image.createImage(mapImageNames[0]);
            } else if (mapId == 1 || mapId == 2 || mapId == 3) {
                tilesetImage = Image.createImage(mapImageNames[1]);
            } else if (mapId == 4) {
                tilesetImage = Image.createImage(mapImageNames[3]);
            } else if (mapId == 5 || mapId == 6 || mapId == 7 || mapId == 8) {
                tilesetImage = Image.createImage(mapImageNames[2]);
            }

            mapColumns = in.readUnsignedShort();    // 地图宽度（瓦片列数）
            mapRows = in.readUnsignedShort();    // 地图高度（瓦片行数）

            // After width and height, 4 more header bytes are skipped before the tile grid.
            in.skipBytes(4);

            // 读取瓦片数据: mapColumns x mapRows 个 short
            int tileCount = mapColumns * mapRows;
            tileGrid = new short[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileGrid[i] = in.readShort();
            }

            // 初始化渲染状态
            tilesetColumns = tilesetImage.getWidth() / 16;
            // Example: a map 30 tiles wide gives 30 * 16 - 176 = 304 as the largest camera X. A
            // map narrower than the view gives a negative limit, and the clamp in updateCamera
            // then sets cameraX to that negative value.
            maxCameraX = mapColumns * 16 - 176;
            maxCameraY = mapRows * 16 - 204;
            cameraX = 0;
            cameraY = 0;
            // Camera is reset to the origin and a full repaint is forced, so stale buffer content
            // from the previous map never shows.
            fullRedraw = true;

            // 创建离屏缓冲区图像
            tileBuffer = Image.createImage(208, 224);
            tileBufferGraphics = tileBuffer.getGraphics();
        } catch (Exception e) {
        }
        GameCanvas.closeStream(in);
    }

    public final void loadWorld(int mapId) {
        DataInputStream in = null;
        try {
            in = openBinary("/world.bin", mapId);
            int count = in.readUnsignedShort();
            // actorsByY is allocated with the same length but is not filled here.
            actors = new Actor[count];
            actorsByY = new Actor[count];
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    // Only the first record becomes a Character; the rest are plain Actors. Each
                    // actor is loaded and then initialized before the name check.
                    player = new Character();
                    actors[0] = player;
                } else {
                    actors[i] = new Actor();
                }
                actors[i].readFrom(in);
                actors[i].initAfterLoad();
                // 按名称判断是否为怪物
                if (actors[i].name.equals("食人花") ||
                        actors[i].name.equals("小蛇") ||
                        actors[i].name.equals("戾鬼") ||
                        actors[i].name.equals("小青虫")) {
                    // Actor.isMonster is one static flag that is overwritten on every iteration,
                    // so after the loop it reflects only the last actor.
                    Actor.isMonster = true;
                } else {
                    Actor.isMonster = false;
                }
            }
            // Frees item definitions and icons whose Actor.typeInUse entry is still zero after
            // all actors are loaded. The loop relies on items, icons and typeInUse all having
            // the length set by loadAnimations.
            for (int i = 0; i < items.length; i++) {
                if (Actor.typeInUse[i] == 0) {
                    items[i] = null;
                    icons[i] = null;
                    System.gc();
                }
            }
            System.gc();
        } catch (Exception e) {
        }
        GameCanvas.closeStream(in);
    }

    public final void loadStrings(int mapId) {
        DataInputStream in = null;
        try {
            // mapID 5,7,6,8 使用模式0
            if (mapId == 5 || mapId == 7 || mapId == 6 || mapId == 8) {
                // Map ids 5 to 8 share the string block of map 0.
                mapId = 0;
            }
            in = new DataInputStream(
                    GameState.class.getResourceAsStream("/s.bin"));
            // 读取表
            byte[] buf = new byte[4];
            in.readFully(buf);
            // s.bin has its own layout: a little-endian 32-bit entry count, then that many
            // little-endian offsets. The offset index is mapId * 4, unlike openBinary's (mapId -
            // 1) * 4.
            int tableSize = GameCanvas.readIntLE(buf, 0);
            byte[] offsetTable = new byte[tableSize * 4];
            in.readFully(offsetTable, 0, offsetTable.length);

            // 跳到该地图的数据块
            int skip = 0;
            if (mapId > 0) {
                skip = GameCanvas.readIntLE(offsetTable, mapId * 4);
            }
            in.skipBytes(skip);

            // 读取字符串（数量为一个字节）
            int count = in.readUnsignedByte();
            lines = new String[count];
            for (int i = 0; i < count; i++) {
                lines[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
        GameCanvas.closeStream(in);
    }

    public final void clearStrings() {
        // Requires a prior successful loadStrings. After this call lines is null, so a
        // second call without reloading throws a NullPointerException.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;
        System.gc();
    }

    // 打开二进制资源，定位到 mapId 的数据块。
    static final DataInputStream openBinary(String path, int mapId) throws Exception {
        // Layout: a 2-byte header, an unsigned 16-bit entry count (kept in blockCount), then that
        // many big-endian 4-byte offsets (kept in blockOffsets). Offsets are measured from the end of
        // the table, and map 0 starts right after it with no skip. Map n uses entry n - 1.
        DataInputStream in = new DataInputStream(GameState.class.getResourceAsStream(path));
        in.skipBytes(2); // 跳过文件头
        blockCount = in.readUnsignedShort();
        blockOffsets = new byte[blockCount * 4];
        in.readFully(blockOffsets, 0, blockOffsets.length);
        int skip = 0;
        if (mapId > 0) {
            skip = readInt(blockOffsets, (mapId - 1) * 4);
        }
        in.skipBytes(skip);
        return in;
    }

    // 读取大端有符号32位。
    static final int readInt(byte[] buf, int offset) {
        // Each byte is masked to 0..255 before shifting, so negative bytes do not sign-extend.
        // Example: bytes 00 00 01 2C give 300.
        return ((buf[offset] & 0xFF) << 24)
                + ((buf[offset + 1] & 0xFF) << 16)
                + ((buf[offset + 2] & 0xFF) << 8)
                + (buf[offset + 3] & 0xFF);
    }

    // ------------------------------------------------------------------ 相机逻辑
    // 根据玩家速度计算相机偏移量大小。
    private static int dampDelta(int delta, int velocity) {
        // When the remaining distance is no larger than the player's speed, the full delta is
        // returned and the camera snaps onto the target. Otherwise the step is limited to 1, 2 or
        // 4 pixels by distance, plus the velocity when moving the same way. Example: delta 100,
        // velocity 3 becomes 97, then 4, then 7.
        if (Math.abs(delta) > Math.abs(velocity)) {
            // The velocity is subtracted only when delta and velocity have the same sign, which
            // the positive quotient shows.
            if (velocity != 0 && delta / velocity > 0) {
                delta -= velocity;
            }
            if (delta > 0) {
                if (delta < 32) {
                    delta = 1;
                } else if (delta < 64) {
                    delta = 2;
                } else {
                    delta = 4;
                }
                if (velocity > 0) {
                    delta += velocity;
                }
            } else {
                if (delta > -32) {
                    delta = -1;
                } else if (delta > -64) {
                    delta = -2;
                } else {
                    delta = -4;
                }
                if (velocity < 0) {
                    delta += velocity;
                }
            }
        }
        return delta;
    }

    // 根据速度和方向计算相机偏移，夹紧到地图边界。
    // 当 jump=true 时立即跳转并强制完全重绘。
    static final void updateCamera(boolean jump) {
        int dirX = 0;
        int dirY = 0;

        // 玩家像素坐标方向偏移（给予玩家前方可见性）
        if (player.facing == 0) {
            dirY = 51;
        } else if (player.facing == 1) {
            dirY = -51;
        } else if (player.facing == 2) {
            dirX = -44;
        } else if (player.facing == 3) {
            dirX = 44;
        }

        // 目标相机位置 = 使玩家位于视野中心的世界像素坐标
        int cameraTargetX = (player.posX >> 8) - 88;
        int cameraTargetY = (player.posY >> 8) + player.hitBox[1] - 102;

        // 应用方向超前并减去当前相机位置
        int deltaX = cameraTargetX + (dirX - cameraX);
        int deltaY = cameraTargetY + (dirY - cameraY);

        if (jump) {
            fullRedraw = true; // 强制 drawView() 完全重绘
            cameraX += deltaX;
            cameraY += deltaY;
        } else {
            cameraX += dampDelta(deltaX, player.velocityX >> 8);
            cameraY += dampDelta(deltaY, player.velocityY >> 8);
        }

        // 夹紧到地图边界
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    // ================================================================== 地图渲染

    // 更新视野周围的16x16瓦片到离屏缓冲区，然后把缓冲区blit到屏幕，
    // 正确处理缓冲区环绕。
    protected static final void drawView() {
        int tileStartX = cameraX >> 4; // convert pixels to tile x
        int tileStartY = cameraY >> 4;
        // The end tiles include the partly visible tile. Because of this the window spans at most
        // 12 columns and 14 rows, which fit in the 13x14 buffer without overwriting visible tiles.
        int tileEndX = (cameraX + 176) >> 4;
        int tileEndY = (cameraY + 204) >> 4;

        if (fullRedraw) {
            // 相机跳转：重绘整个可见窗口
            drawTiles(tileStartX, tileStartY, tileEndX, tileEndY);
            lastLeft = tileStartX;
            lastRight = tileEndX;
            lastTop = tileStartY;
            lastBottom = tileEndY;
            fullRedraw = false;
        } else {
            // 增量更新：仅重绘新暴露的瓦片边缘
            if (tileStartX != lastLeft || tileEndX != lastRight) {
                if (tileEndX > lastRight) {
                    drawTiles(lastRight + 1, tileStartY, tileEndX, tileEndY);
                } else if (tileStartX < lastLeft) {
                    drawTiles(tileStartX, tileStartY, lastLeft - 1, tileEndY);
                }
                lastLeft = tileStartX;
                lastRight = tileEndX;
            }
            if (tileStartY != lastTop || tileEndY != lastBottom) {
                if (tileEndY > lastBottom) {
                    drawTiles(tileStartX, lastBottom + 1, tileEndX, tileEndY);
                } else if (tileStartY < lastTop) {
                    drawTiles(tileStartX, tileStartY, tileEndX, lastTop - 1);
                }
                lastTop = tileStartY;
                lastBottom = tileEndY;
            }
        }

        // 从缓冲区blit到屏幕，处理环绕。
        // 缓冲区大小为208x224，drawTiles 按该尺寸环绕写入瓦片。
        int bufSrcX = cameraX % 208;
        int bufSrcY = cameraY % 224;
        int bufEndX = (cameraX + 176) % 208;
        int bufEndY = (cameraY + 204) % 224;

        // Start and end can never be equal, because 176 and 204 are smaller than the buffer sizes.
        boolean noWrapX = bufSrcX < bufEndX;   // X方向无环绕
        boolean noWrapY = bufSrcY < bufEndY;  // Y方向无环绕

        if (noWrapX && noWrapY) {
            // 无环绕：一次blit
            blitBuffer(bufSrcX, bufSrcY, 176, 204, 0, 0);
        } else if (noWrapY) {
            // X方向环绕：blit左侧，然后右侧
            int partW = 208 - bufSrcX;
            blitBuffer(bufSrcX, bufSrcY, partW, 204, 0, 0);
            blitBuffer(0, bufSrcY, bufEndX, 204, partW, 0);
        } else if (noWrapX) {
            // Y方向环绕：blit上方，然后下方
            int partH = 224 - bufSrcY;
            blitBuffer(bufSrcX, bufSrcY, 176, partH, 0, 0);
            blitBuffer(bufSrcX, 0, 176, bufEndY, 0, partH);
        } else {
            // 两个轴都环绕：四个象限
            int partW = 208 - bufSrcX;
            int partH = 224 - bufSrcY;
            blitBuffer(bufSrcX, bufSrcY, partW, partH, 0, 0);
            blitBuffer(0, bufSrcY, bufEndX, partH, partW, 0);
            blitBuffer(bufSrcX, 0, partW, bufEndY, 0, partH);
            blitBuffer(0, 0, bufEndX, bufEndY, partW, partH);
        }
    }

    // 将指定范围的地图瓦片绘制到离屏缓冲区（按缓冲区尺寸环绕）。
    protected static final void drawTiles(int x1, int y1, int x2, int y2) {
        for (int ty = y1; ty <= y2; ty++) {
            for (int tx = x1; tx <= x2; tx++) {
                // 查找地图瓦片数据
                int mapIdx = (ty % mapRows) * mapColumns + (tx % mapColumns);
                short tileValue = tileGrid[mapIdx];

                // 缓冲区中的目标位置
                int dstX = (tx % 13) << 4;
                int dstY = (ty % 14) << 4;

                // 从 tileValue 解码 tile 索引和镜像标志位
                int tileIdx = tileValue & 255;
                boolean flipX = (tileValue & 16384) != 0;
                // tileValue is sign-extended to int, but masking with 32768 still tests bit 15
                // alone.
                boolean flipY = (tileValue & 32768) != 0;
                int transform = getFlipMode(flipX, flipY);

                // 瓦片在图集网格中的像素偏移
                int srcX = (tileIdx % tilesetColumns) * 16;
                int srcY = (tileIdx / tilesetColumns) * 16;

                // 将瓦片绘制到缓冲区（裁剪到目标矩形）
                tileBufferGraphics.setClip(dstX, dstY, 16, 16);
                if (transform == 0) {
                    tileBufferGraphics.drawImage(tilesetImage, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
                } else {
                    tileBufferGraphics.drawRegion(tilesetImage, srcX, srcY, 16, 16, transform, dstX, dstY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // 将缓冲区区域 (srcX,srcY,w,h) blit 到屏幕的 (dstX,dstY)。
    protected static final void blitBuffer(int srcX, int srcY, int w, int h,
                                           int dstX, int dstY) {
        // Nothing is drawn while the canvas has no screen Graphics.
        if (GameCanvas.graphics == null) {
            return;
        }
        // 用裁剪限制区域，把缓冲区偏移绘制使源区域对齐到目标位置
        GameCanvas.graphics.setClip(dstX, dstY, w, h);
        // The clip plus the offset image position copies only the (srcX, srcY, w, h) part of the
        // buffer to (dstX, dstY).
        GameCanvas.graphics.drawImage(tileBuffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    // 将镜像标志位转换为 Graphics.drawRegion() 的变换常量。
    static final int getFlipMode(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) {
            return 0;                           // 无变换
        }
        if (flipX && !flipY) {
            return Sprite.TRANS_MIRROR;        // 水平镜像
        }
        if (!flipX && flipY) {
            return Sprite.TRANS_MIRROR_ROT180; // 垂直镜像
        }
        // Reached only when both flags are set.
        return Sprite.TRANS_ROT180;            // 水平加垂直镜像
    }

    // 在屏幕上绘制图像的一个区域。
    public static final void drawRegion(Image image, int srcX, int srcY, int w, int h,
                                        int transform, int dstX, int dstY, int anchor) {
        // Unlike blitBuffer, this call does not check whether GameCanvas.graphics is null.
        GameCanvas.graphics.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }

    // ================================================================== 随机物品生成器

    // 生成随机装备：按等级选取装备类型与编号，并随机附加前缀加成。
    static final void rollEquipment(int level) {
        int tableIndex = findLevelIndex(level);
        int encoded = rollWeightedEntry(tableIndex);
        // encoded packs the item type in bits 8 and up and the item number in the low byte.
        equipmentRandom = new Random();
        rolledCategory = encoded >> 8;
        int itemNumber = encoded & 0xFF;
        rolledPrefix = Math.abs(equipmentRandom.nextInt()) % 4;

        switch (rolledCategory) {
            case 0:
                // The name is the prefix followed by the base name. Attributes read the six-int
                // row for item itemNumber; zero stays zero, and any other value gets the prefix bonus
                // added. Example: base 5 with a prefix bonus of 2 gives 7.
                itemName = prefixes[rolledPrefix].concat(bladeNames[itemNumber]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (bladeStatTable[itemNumber * 6 + i] == 0) {
                        itemAttributes[i] = bladeStatTable[itemNumber * 6 + i];
                    } else {
                        itemAttributes[i] = bladeStatTable[itemNumber * 6 + i] + prefixBonus[rolledPrefix] * (i == 6 ? 10 : 1);
                    }
                }
                break;
            case 1:
                itemName = prefixes[rolledPrefix].concat(helmetNames[itemNumber]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (helmetStatTable[itemNumber * 6 + i] == 0) {
                        itemAttributes[i] = helmetStatTable[itemNumber * 6 + i];
                    } else {
                        itemAttributes[i] = helmetStatTable[itemNumber * 6 + i] + prefixBonus[rolledPrefix] * (i == 6 ? 10 : 1);
                    }
                }
                break;
            case 2:
                itemName = prefixes[rolledPrefix].concat(bodyArmorNames[itemNumber]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (bodyArmorStatTable[itemNumber * 6 + i] == 0) {
                        itemAttributes[i] = bodyArmorStatTable[itemNumber * 6 + i];
                    } else {
                        itemAttributes[i] = bodyArmorStatTable[itemNumber * 6 + i] + prefixBonus[rolledPrefix] * (i == 6 ? 10 : 1);
                    }
                }
                break;
            case 3:
                itemName = prefixes[rolledPrefix].concat(bootsNames[itemNumber]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (bootsStatTable[itemNumber * 6 + i] == 0) {
                        itemAttributes[i] = bootsStatTable[itemNumber * 6 + i];
                    } else {
                        itemAttributes[i] = bootsStatTable[itemNumber * 6 + i] + prefixBonus[rolledPrefix] * (i == 6 ? 10 : 1);
                    }
                }
                break;
        }
    }

    // 按权重表随机选取一项，返回 (类型 << 8 | 编号)；未命中则退回上一级表。
    public static final int rollWeightedEntry(int tableIndex) {
        // roll is taken from 0..99 and compared against cumulative thresholds in order. Example:
        // with thresholds 40 and 100, a roll of 55 picks the second triple. Type 2, number 3
        // encodes as 2 << 8 | 3 = 515.
        Random rng = new Random();
        int roll = Math.abs(rng.nextInt()) % 100;
        int len = rollTables[tableIndex].length;
        for (int i = 0; i < (len - 1) / 3; i++) {
            if (roll < rollTables[tableIndex][i * 3 + 2]) {
                return rollTables[tableIndex][i * 3] << 8 | rollTables[tableIndex][i * 3 + 1];
            }
        }
        // When no threshold is above the roll, the same procedure repeats on the preceding table
        // with a new roll.
        return rollWeightedEntry(tableIndex - 1);
    }

    // Descends the threshold table to find which frequency table to use.
    public static final int findLevelIndex(int level) {
        for (int i = 0; i < levelThresholds.length; i++) {
            if (level <= levelThresholds[i]) {
                return i;
            }
        }
        // Returned only when the level is above every threshold.
        return -1;
    }
}
