/*
 * Holds the game's shared state, mostly as static fields, and draws the overworld layer on each
 * frame. updateActors advances every actor and then the camera. drawActors copies the actors into
 * the buttons array, sorts that copy by sortKey and hands the camera offsets actionCode and
 * cameraY to each flagged, visible actor. drawTalkBubble and drawDialog draw the speech frame and
 * the wrapped dialog text, and they read the key state. dispatchActionByName sends a talk action
 * to one story routine, picked by the hero's name. The static fields are shared by every GameState
 * instance, while the per-instance ints track the progress of each story script.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields are shared by every instance and by other classes. The instance fields hold
 * per-object progress and battle values, so a fresh GameState starts them at their defaults.
 */
public final class GameState {
    public static Item[] items;
    public static Image[] icons;
    public static Image background;
    public static Image frameImage;
    public static Image spriteSheet;
    /**
     * The master actor list, kept in its own order. updateActors walks it and drawActors copies
     * it, so neither method reorders it.
     */
    public static Actor[] actors;
    /**
     * Scratch array that drawActors overwrites with the sorted copy of actors. It must hold at
     * least actors.length entries, or System.arraycopy throws.
     */
    public static Actor[] buttons;
    public static Character player;
    /**
     * The actor whose name selects the script in dispatchActionByName. It and its name must be
     * non-null when that method runs.
     */
    public static Actor hero;
    public static Actor enemy;
    public static Actor ally;
    /**
     * When set, drawTalkBubble draws the bubble once and then clears this flag, so the bubble
     * appears only on frames where the flag was raised again.
     */
    public static boolean dirty;
    /**
     * Used as the bubble's world x coordinate in drawTalkBubble, with dummyInt as its world y.
     */
    public static int playerName;
    public static int dummyInt;
    public static String dialogText;
    public static Actor activeScene;
    /**
     * Chooses the dialog text colours. At 0 the first drawn line is red and later lines are black,
     * and any other value swaps them. drawDialog sets it to 1 or 0 from keys 8 and 4.
     */
    public static int attack;
    /**
     * Start index into dialogText. drawDialog takes the substring from here, and then charOffset
     * counts from the start of that substring.
     */
    public static int counter;
    public static int charOffset;
    /**
     * Toggles drawDialog: while false it draws and reads keys, and once true the next call only
     * resets it and eventDone.
     */
    public static boolean actionPressed;
    public static boolean dialogActive;
    public static boolean armorLoaded;
    public static boolean eventDone;
    /**
     * Passed to drawMenuFrame, and it also sets the y position at which drawDialog stops starting
     * new lines.
     */
    public static int battleState;
    public static int damageTotal;
    public static int frameCounter;
    public static boolean paused;
    public static int frameCount;
    public static int agility2;
    public static int defenseValue;
    public static int actionCount;
    public static boolean needsRefresh;
    public static int damageBase;
    public static int damageBonus;
    public static int attackStat;
    public static int comboTimer;
    public static int agilityStat;
    public static int selectedRow;
    /**
     * MIDP Font.getFont(face, style, size) with system face: bold at medium size here, plain
     * medium on the next line and plain small after that.
     */
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    static int menuCursor;
    public static boolean menuOpen;
    public static String resultText;
    public static final String[] armorNames = {"\u6b66\u5668\u680f", "\u5934\u76d4\u680f", "\u94e0\u7532\u680f", "\u9774\u5b50\u680f"};
    public static int battleSpeed;
    public static int animFrame;
    public static boolean canFlee;
    public static final int[] equipmentIds = {1, 4, 5, 7, 8, 10, 11};
    public static int cursor = 0;
    public static int mapOffsetY = 0;
    public static int mapIndex;
    static String dialogs = "";
    static int itemCount2;
    int lastLevel;
    public int lastStage;
    public int chapter;
    public int eventTimer;
    public int animTimer;
    public int moveSpeed;
    public int branchChoice;
    public int hitBoxH;
    public int chapterStage;
    public int baseX;
    public int spawnY;
    public int assassinFlag;
    public int currentHp;
    public byte mode = 0;
    public int attackPower;
    public int defense;
    public int eventFlagO;
    public static int eventFlagP;
    public int eventFlagQ;
    public int extraR;
    public int eventFlagS;
    public int ammo;
    public int sceneTwoStage;
    public int agility;
    public int luck;
    public int critChance;
    public int bonusStage;
    public int epilogueStage;
    public int eventCountAa;
    public int buffTimer;
    public int debuffTimer;
    public int epilogueStep;
    public int cooldown;
    public int ambushStage;
    public int altStage;
    public int bootsLevel;
    public static int itemIndex;
    public static int mapHeightPx;
    public static final int[] actorStatTable = {0, 0, 0, 0, 0, 0, 0, 99999, -10, -15, -40, 3, 10, 20, 20, 3, -30, 10, -30, 3, 20, -40, 30, 3, -20, 40, -30, 3, -30, 20, 60, 3};
    public static final int[] dropChances = {25, 50, 25, 0, 15, 20, 30, 35, 15, 20, 20, 45, 15, 15, 15, 55};
    public static final int[] accessoryList = {100, 70, 55, 45};
    public static final String[] itemNames = {"TNT", "\u70b8\u9e21\u817f", "\u9a6c\u8702\u7a9d", "\u6697\u5668", "\u53ef\u4e50", "\u7075\u829d", "\u67f3\u53f6\u9556", "\u5de8\u65e0\u9738", "\u4e94\u77f3\u6563", "\u654c\u654c\u754f", "\u897f\u6d0b\u53c2", "\u795e\u9f99\u80c6"};
    public static final int[] itemData = {0, 0, 0, 10, 0, 100, 1, 30, 0, 0, 0, 400, 0, 0, 0, 15, 2, 500, 0, 0, 0, 15, 0, 200, 1, 0, 40, 0, 0, 500, 1, 0, 80, 0, 0, 1200, 0, 0, 0, 20, 0, 300, 1, 60, 0, 0, 0, 900, 1, 0, 0, 0, 3, 500, 0, 0, 0, 30, 0, 400, 1, 100, 0, 0, 0, 1500, 1, 0, 0, 0, 1, 300};
    public static final String[] skillNames = {"\u91d1\u949f\u7f69", "\u8f7b\u8eab\u6cd5", "\u51c0\u8863\u5492", "\u91cd\u751f\u8bc0"};
    public static final int[] consumableList = {0, -800, 6, 0, -500, 7, 0, -300, 1, 100, -1000, 0};
    public static final String[] classNames = {"\u6148\u7a7a\u5200\u6cd5", "\u9634\u9633\u5200\u6cd5", "\u65e0\u6781\u5200\u6cd5", "\u6df7\u5143\u5200\u6cd5"};
    public static final int[] itemStats = {-300, 20, 1, 0, 0, -400, 25, 1, 0, 2, -500, 30, 1, 0, 0, -700, 33, 1, 0, 4};
    private int flagA;
    private int flagB;
    int animStep;
    int animPhase;
    int animCounter;
    boolean enemyBuffed;
    boolean heroBuffed;
    private int attackCooldown;
    private int baseDefenseNow;
    private int knockback;
    private int hp;
    private int guardValue;
    private int guardTimer;
    private int dodgeTimer;
    private int heroSpeed;
    private int baseAttack;
    private int baseDefense;
    private int baseSpeed;
    private int gaugeA;
    private int burnAmount;
    private int burnTimer;
    private int attackBuff;
    private int confuseTimer;
    private int hitChance;
    private int blindTimer;
    private int expPerTick;
    private int heroAtkRating;
    private int heroDefRating;
    private int bossPhase;
    private int bossTimer;
    private int aiMode;
    private int aiTimer;
    private int gaugeB;
    private int atkBuffPct;
    private int defBuffPct;
    private int baseAtkRating;
    private int baseDefRating;
    private int alertRange;
    private int chaseRange;
    private int attackRange;
    private int retreatHp;
    private int attackRange2;
    private int respawnTimer;
    private int lootId;
    private int lootCount;
    private int scoreBonus;
    public static int offsetX;
    public static int offsetY;
    private int hpChange = 99999;
    private int bestDistance = 99999;
    private int pendingReturnState = 0;
    int direction;
    int anchorY;
    boolean hasTarget;
    boolean jumpActive;
    boolean enemyHit;
    boolean heroHit;
    boolean eventStarted;
    boolean eventFinished;
    public int lastBottom;
    /**
     * One generator shared by all instances. The constructor reseeds it, so every new GameState
     * restarts its sequence from the current time.
     */
    static Random random = new Random();
    private int critStreak = 0;
    private int comboCount = 0;
    String lootText = "";
    int lootTimer;
    public static Image popupImage;
    public Image fightMenuImage;
    public Image fightMenuImage2;
    private int idleTimer = 0;
    int attackIndex;
    int skillCount;
    int itemCount;
    static Font font = Font.getFont(0, 0, 8);
    static Font baseFont = Font.getFont(0, 0, 0);
    static Font titleFont = Font.getFont(0, 0, 16);
    public static int animFrameIndex;
    public static Image[] backgroundImages;
    public static Item[] animFrames;
    public static final String[] backgroundResourcePaths = {"/x0.bin", "/x1.bin", "/x2.bin"};
    public static final String[] backgroundImagePaths = {"/Xiaowei0.png", "/Xiaowei1.png", "/Xiaowei2.png"};
    public static int animTick;
    public static int dropTimer;
    public static String[] imageFileNames;
    public static int fadeTick;
    public static byte[] mapTable;
    /**
     * Horizontal camera offset, subtracted from world x in drawTalkBubble and passed to setCamera.
     * cameraY is its vertical partner.
     */
    public static int actionCode;
    public static int cameraY;
    public static int lastDropCount;
    public static int debugMode;
    public static boolean mapLoaded;
    public static Image mapImage;
    public static int cursorX;
    public static int bannerY;
    private static int tileIndex;
    public static short[] frameDurations;
    private static int comboMultiplier;
    private static int goldAmount;
    private static int expBonus;
    private static int levelBonus;
    public static Image panelImage;
    public static Graphics screenGraphics;
    public static final String[] suffixesA = {"\u65ad\u7532\u5200", "\u65a9\u9a6c\u5200", "\u6df7\u5143\u5200", "\u9006\u9cde\u5203", "\u9f99\u9aa8\u5b9d\u5200", "\u8680\u6708\u5200", "\u65e5\u6708\u795e\u5200", "\u820d\u795e\u5b9d\u5200", "\u9752\u5e72\u5b9d\u5200", "\u7531\u9f99\u5200"};
    public static final int[] statsA = {0, 0, 5, 3, 0, 50, 0, 0, 6, 5, 0, 100, 0, 0, 7, 10, 0, 200, 0, 0, 5, 5, 5, 350, 0, 0, 10, 10, -5, 350, 0, 0, 15, 0, 0, 400, 0, 0, 15, 10, 0, 500, 0, 0, 20, 10, 0, 600, 0, 10, 20, 15, 10, 800, 5, 5, 20, 15, 10, 800};
    public static final String[] helmetNames = {"\u5934\u5dfe", "\u94c1\u76d4", "\u5b89\u5168\u5e3d", "\u91d1\u521a\u76d4", "\u7389\u9f99\u76d4", "\u4e4c\u91d1\u76d4", "\u5723\u6218\u76d4"};
    public static final int[] helmetStatTable = {0, 0, 0, 5, 0, 100, 0, 0, 0, 7, 0, 200, 0, 0, 0, 10, 0, 240, 0, 0, 0, 12, 0, 300, 0, 5, 0, 15, 0, 500, 0, 0, 0, 14, 0, 550, 10, 0, 0, 17, 0, 800};
    public static final String[] bodyArmorNames = {"\u9ebb\u5e03\u8863", "\u8695\u4e1d\u8863", "\u85e4\u6761\u94e0", "\u86df\u9f99\u94e0", "\u795e\u5723\u62a4\u7532", "\u64ce\u5929\u94e0", "\u5723\u5929\u94e0"};
    public static final int[] bodyArmorStatTable = {0, 0, 0, 5, 0, 100, 0, 0, 0, 8, 0, 200, 0, 0, 0, 10, 0, 280, 3, 0, 0, 15, 0, 400, 10, 0, 0, 20, 0, 600, 0, 0, 0, 17, 0, 400, 0, 0, 0, 24, 0, 700};
    public static final String[] bootsNames = {"\u8349\u978b", "\u5e03\u978b", "\u76ae\u9774", "\u8f7b\u58f0\u9774", "\u795e\u884c\u9774", "\u8e6c\u4e91\u5c65", "\u884c\u4e91\u9774"};
    public static final int[] bootsStatTable = {0, 0, 0, 3, 0, 50, 0, 0, 0, 5, 0, 100, 0, 0, 0, 6, 0, 150, 0, 0, 0, 10, 5, 300, 0, 0, 0, 12, 10, 500, 0, 0, 0, 12, 0, 600, 0, 0, 0, 15, 0, 800};
    public static final int[] expThresholds = {10, 26, 45, 70, 99};
    /**
     * The rows differ in length: the first three have 16 values and the last two have 25. Code
     * reading a row must use that row's own length.
     */
    public static final int[][] rollTables = {
        {0, 0, 13, 0, 1, 25, 2, 0, 50, 1, 0, 75, 3, 0, 100, 0}, {0, 2, 9, 0, 3, 18, 2, 1, 37, 1, 1, 56, 3, 1, 75, 100}, {0, 4, 7, 0, 5, 13, 2, 2, 27, 1, 2, 41, 3, 2, 55, 100},
        {0, 6, 4, 0, 7, 8, 2, 3, 11, 1, 3, 14, 3, 3, 17, 2, 5, 20, 1, 5, 23, 3, 5, 26, 100}, {0, 8, 2, 0, 9, 3, 2, 4, 5, 1, 4, 7, 3, 4, 9, 2, 6, 11, 1, 6, 13, 3, 6, 15, 100}
    };
    public static final String[] internalSkillNames = {"\u7384\u6b66\u771f\u7ecf", "\u5730\u7075\u771f\u7ecf", "\u817e\u4e91\u795e\u529f", "\u5fc3\u7167\u7ecf", "\u592a\u7384\u795e\u529f"};
    public static final int[] internalSkillTable = {0, 0, 10, 0, 0, 1, 0, 0, 0, 0, 10, 0, 1, 0, 0, 0, 0, 0, 10, 1, 0, 0, 10, 0, 0, 0, 1, 0, 10, 0, 0, 0, 0, 1, 0};
    public static final String[] prefixes = {"\u52a3\u8d28\u7684", "\u666e\u901a\u7684", "\u8f83\u597d\u7684", "\u5353\u8d8a\u7684"};
    public static final int[] prefixBonus = {-2, 0, 2, 4};
    public static int drawOffsetX;
    public static int drawOffsetY;
    public static String statusText;
    public static int[] statValues;
    static Random random2;
    public static final String[] playerImagePaths = {"/Xiaowei_yk.png", "/Xiaowei_tk.png", "/Xiaowei_dj.png"};
    public static final String[] altIconPaths = {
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
        // Copies references only. The actor objects are shared, and just the order in buttons
        // changes.
        System.arraycopy(actors, 0, buttons, 0, actors.length);
        // Sorts the whole copy in place. For example, keys 3,1,2 become 1,2,3, so lower keys come
        // first.
        sortActorsByG(0, actors.length - 1, buttons);
        for (int i = 0; i < buttons.length; i++) {
            // Needs both bit 8 of flags and isVisible. If either fails, the actor is skipped for
            // this frame.
            if ((buttons[i].flags & 8) == 0 || !buttons[i].isVisible()) {
                continue;
            }

            buttons[i].setCamera(actionCode, cameraY);
        }
    }

    public static final void drawTalkBubble() {
        if (dirty) {
            // Limits drawing to the 176 by 204 pixel area starting at the top-left corner.
            GameCanvas.graphics.setClip(0, 0, 176, 204);
            try {
                // Loads the image on first use and keeps it in the static field, so later frames
                // reuse it. A failed load is swallowed and leaves the field null.
                if (frameImage == null) {
                    frameImage = Image.createImage("/talk.png");
                }
            } catch (Exception e) {
            }
            // Converts world to screen position and anchors the image at its horizontal centre and
            // top. For example, playerName 100 with actionCode 40 gives x 68, and dummyInt 150
            // with cameraY 30 gives y 62.
            GameCanvas.graphics.drawImage(frameImage, playerName - actionCode + 8, dummyInt - cameraY - 58, 1 | 16);
            dirty = false;
        }
    }

    // Quicksort of actors by sort key (draw order)
    public static final void sortActorsByG(int lo, int hi, Actor[] actors) {
        // Stops on ranges of zero or one element. This ends the recursion, including the calls
        // with i - 1 below lo or i + 1 above hi.
        if (hi <= lo) {
            return;
        }

        // Uses the last element as the pivot. i scans up from lo and j scans down from hi, and
        // each stops on a key that belongs on the other side.
        int i = lo - 1;
        int j = hi;
        int pivot = (actors[hi]).sortKey;

        while (true) {
            i++;
            // The i scan can never pass hi, because actors[hi] holds the pivot itself and is not
            // less than it.
            if ((actors[i]).sortKey < pivot) {
                continue;
            }
            do {
                j--;
            } while (pivot < (actors[j]).sortKey && j != lo);
            // Once the scans meet, everything left of i is at most the pivot and everything right
            // of j is at least it.
            if (i >= j) {
                break;
            }
            Actor tmp = actors[i];
            actors[i] = actors[j];
            actors[j] = tmp;
        }
        // Moves the pivot into its final slot i. With keys 3,1,2, the first pass swaps to 1,3,2,
        // then i stops at 1, and this swap gives 1,2,3.
        Actor tmp = actors[i];
        actors[i] = actors[hi];
        actors[hi] = tmp;
        sortActorsByG(lo, i - 1, actors);
        sortActorsByG(i + 1, hi, actors);
    }

    // Runs the script of the NPC being talked to, chosen by its name
    public final void dispatchActionByName() {
        // The tests run in order and the first match wins. If no name matches, nothing runs.
        if (hero.name.equals("\u699c\u6587")) {
            runStageR();
        } else if (hero.name.equals("\u5c0f\u5e7f\u544a")) {
            openNorthGate();
        } else if (hero.name.equals("\u5218\u5907")) {
            updateQuestC();
        } else if (hero.name.equals("\u72ee\u5b50\u5934")) {
            updateQuestF();
        } else if (hero.name.equals("\u5ba2\u6808\u8001\u677f")) {
            runTutorialStage();
        } else if (hero.name.equals("\u5317\u95e8")) {
            updateLabelB();
        } else if (hero.name.equals("\u963f\u82b1")) {
            updateQuestH();
        } else if (hero.name.equals("\u5b98\u5175")) {
            runChapterStage();
        } else if (hero.name.equals("\u5b88\u6865\u4eba")) {
            runDialogueStage();
        } else if (hero.name.equals("\u987e\u53d1\u8d22")) {
            runSecondaryStage();
        } else if (hero.name.equals("\u51cc\u8001\u5934")) {
            runMainStage();
        } else if (hero.name.equals("\u5c0f\u5200")) {
            runRewardStage();
        } else if (hero.name.equals("\u732a\u5927\u6212")) {
            selectFirstOption();
        } else if (hero.name.equals("\u963f\u771f")) {
            runJoinStage();
        } else if (hero.name.equals("A")) {
            playEventLine();
        } else if (hero.name.equals("B")) {
            playEventLineAlt();
        } else if (hero.name.equals("C")) {
            runEventBranchA();
        } else if (hero.name.equals("D")) {
            playEventStepA();
        } else if (hero.name.equals("E")) {
            runEventBranchB();
        } else if (hero.name.equals("F")) {
            playEventStepB();
        } else if (hero.name.equals("G")) {
            playEventStepC();
        } else if (hero.name.equals("H")) {
            runEventBranchC();
        } else if (hero.name.equals("I")) {
            playEventStepD();
        } else if (hero.name.equals("\u5f20\u98de")) {
            updateQuestD();
        } else if (hero.name.equals("\u5978\u5546")) {
            runIntroStage();
        } else if (hero.name.equals("\u9e21\u4f2f")) {
            runSceneTwo();
        } else if (hero.name.equals("\u6811\u4f2f")) {
            runSceneThree();
        } else if (hero.name.equals("\u6e56\u5973")) {
            runSceneFour();
        } else if (hero.name.equals("\u6740\u624b")) {
            runBattleStage();
        } else if (hero.name.equals("\u5173\u7fbd")) {
            updateQuestE();
        } else if (hero.name.equals("\u5907\u513f")) {
            runEndingStage();
        } else if (hero.name.equals("\u62a5\u540d\u5b98")) {
            updateQuestG();
        } else if (hero.name.equals("\u6d2a\u667a")) {
            runBonusStage();
        } else if (hero.name.equals("\u8001\u6c49")) {
            runJoinDialogue();
        } else if (hero.name.equals("\u5927\u54e5")) {
            runEpilogueStage();
        } else if (hero.name.equals("\u4ec0\u957f")) {
            runSecondaryTwo();
        } else if (hero.name.equals("\u5f20\u5c0f\u75af")) {
            runAmbushStage();
        } else if (hero.name.equals("\u8fb9\u6210\u4ec1")) {
            runAltStage();
        } else if (hero.name.equals("\u6ee8\u6ee8")) {
            runFinalBattle();
        } else if (hero.name.equals("\u674e\u9999")) {
            runAltSequence();
        } else if (hero.name.equals("\u5c0f\u6740\u624b")) {
            endScene();
        } else if (hero.name.equals("\u5e86\u5ac2")) {
            runRivalStage();
        } else if (hero.name.equals("\u5e86\u5ac2\u7684\u513f\u5b50")) {
            runEpilogueStep();
        } else if (hero.name.equals("\u5a01\u9707\u5929")) {
            runFinalBattleSteps();
        } else if (((Actor) hero).tileX == 8 && ((Actor) hero).tileY == 8) {
            giveItemAndMoney();
        } else if (hero.name.equals("\u9274\u5b9a\u4eba")) {
            selectSecondOption();
        } else if (hero.name.equals("\u72c2\u86c7")) {
            runCreditStage();
        } else if (hero.name.equals("\u9f99")) {
            runFinalScene();
        } else if (hero.name.equals("\u5546\u4eba")) {
            talkToMerchant();
        } else if (hero.name.equals("\u60ca\u7834\u5929")) {
            startRecruit();
        }
    }

    public static final void drawDialog() {
        // Alternates frames. After a confirm the next call draws nothing and only clears
        // actionPressed and eventDone, so one press is not read twice.
        if (!actionPressed) {
            GameCanvas.graphics.setFont(defaultFont);
            GameCanvas.graphics.setClip(0, 0, 176, 204);

            // Draws the frame first so the text lands on top of it.
            drawMenuFrame(battleState);

            if (attack == 0) {
                GameCanvas.graphics.setColor(0xff0000);
            } else {
                GameCanvas.graphics.setColor(0);
            }

            // Drops the first counter characters. charOffset then skips further characters of this
            // substring when the loop starts.
            String text = dialogText.substring(counter);
            int lineNo = 0;
            int lineWidth = 0;
            StringBuffer buffer = new StringBuffer();
            Object marker = null;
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
                    // Stops drawing once this exact equality holds. Because the test is equality,
                    // not an upper bound, lines keep coming until y lands on that value.
                    if (y - (animFrameIndex + 10) == 20 * battleState) {
                        break;
                    }

                    // Every line after the first uses the colour opposite to the one picked above.
                    if (attack == 0) {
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
                attack = 1;
            } else if (GameCanvas.isPressed(4)) {
                attack = 0;
            }

            // Confirming resets both offsets and clears dialogText. A caller must set new text
            // before the next drawing frame, because the substring call would throw on null.
            if (GameCanvas.isPressed(256)) {
                charOffset = 0;
                counter = 0;
                actionPressed = true;
                dialogText = null;
                System.gc();
                return;
            }
        } else {
            // This frame draws nothing. It only re-arms drawDialog and clears eventDone.
            actionPressed = false;
            eventDone = false;
        }
    }

}
