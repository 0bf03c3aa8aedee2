/**
 * Story progress state. The dialogue steps set the shown text and, once the action key
 * is pressed, advance their step counters or switch the game state.
 */
public final class GameState {
    public static Item[] items;
    /**
     * Several stage methods scan this array in order, compare each actor's paused string with a
     * fixed name and set bit 0x8 of spriteSheet on each match. Every element and its paused field
     * must be non-null, because equals is called on paused.
     */
    public static Actor[] actors;
    /**
     * runCreditStage rewrites this combatant's level and stats, and giveItemAndMoney raises its
     * gold. runCreditStage casts it to Actor, so the object must be an Actor at run time or that
     * cast throws ClassCastException.
     */
    public static Combatant player;
    /**
     * The stage methods clear bits 1, 2 and 8 of this actor's spriteSheet, and runEpilogueStep
     * overwrites its position.
     */
    public static Actor playerActor;
    public static Actor targetActor;
    /**
     * Text shown for the current step. It is static, so every this.dialog write below lands on one
     * shared field. Each stage method rewrites it on every call, even when the action key is not
     * pressed.
     */
    public static String dialog;
    /**
     * Choice index read by the two-way selection steps. A value of 0 takes the first branch; any
     * other value takes the second branch and is then reset to 0.
     */
    public static int track;
    /**
     * Every step reads this flag to decide whether to leave its current line. A step that only
     * changes its counter, without calling GameCanvas.changeState, shows the next line on the
     * following call.
     */
    public static boolean actionPressed;
    /**
     * Set to true together with pxl by several steps; no method here clears it.
     */
    public static boolean uil;
    /**
     * Set to true on closing steps before the key check; no method here sets it back to false.
     */
    public static boolean dialog_pause;
    /**
     * True while a two-way choice is shown; cleared in both branches once the key is pressed.
     */
    public static boolean selecting;
    /**
     * Written only alongside uil or selecting; the values used here are 1, 2 and 3.
     */
    public static int pxl;
    public int storyStage;
    public int lastStage;
    /**
     * Steps write fixed values into this field, among them 4, 7, 8, 10, 14, 19, 25 and 27. The
     * three flag steps only raise it to 10 when it is below 10, so they never lower a later
     * chapter.
     */
    public int chapter;
    public int halfHour;
    public int eventStep;
    public int sceneStep;
    public int endingStage;
    public int routeStep;
    public int lastLevel;
    /**
     * Step counter of runTutorialStage. runChapterStage sets it to 1, so the next tutorial call
     * shows lines[38].
     */
    public int moveSpeed;
    public int assassinFlag;
    /**
     * The event methods use this only as an offset or switch key that picks one of three
     * consecutive lines.
     */
    public int currentHp;
    /**
     * playEventStepD, runEventBranchA and runEventBranchB set bits 2, 4 and 8 here. Once all three
     * bits (mask 14) are set, whichever of those steps is acknowledged last raises chapter to 10.
     * The compound |= narrows the int result back to byte implicitly, and these small bits survive
     * the narrowing.
     */
    public byte flags = 0;
    /**
     * Step counter of runDialogueStage; runSecondaryStage case 3 also sets it to 2.
     */
    public int attackPower;
    /**
     * Step counter of runSecondaryStage; runDialogueStage case 6 sets it to 1.
     */
    public int defense;
    /**
     * Step counter of runMainStage. runRewardStage sets it to 6, and runJoinStep tests it for 7 to
     * decide whether matching actors get flagged.
     */
    public int eventFlagO;
    public static int globalStep;
    public int eventCountS;
    public int joinStep;
    /**
     * Step counter of runJoinStep. runMainStage case 5 branches on its value 0 or 1, and
     * runJoinStage sets it to 2.
     */
    public int eventFlagS;
    public int skillClass;
    public int stockLevel;
    public int agilityLevel;
    public int sting;
    public int stream;
    public int joinDialogStep;
    public int lastHalfLevel;
    public int halfLevel;
    public int eventCountUW;
    public int acting;
    public int hasItem;
    public int instinct;
    public int hasSort;
    public int mode;
    public int battle;
    /**
     * Reward index read by giveItemAndMoney. It must be a valid index into ItemName and a valid
     * argument to addItem.
     */
    public static int itemIndex;
    public static int money;
    public static final String[] ItemName;
    int counter;
    int timer;
    int cursor;
    /**
     * Dialogue table that every step indexes directly. The indices used here reach up to lines[105
     * + currentHp].
     */
    public static String[] lines;

    /**
     * Five single-line steps keyed by lastLevel. Case 1 resets lastLevel to 0 and sets chapter 4
     * and lastStage 5 before handing over, so the next call shows lines[49]. Case 2 moves to 3,
     * sets chapter 8 and sets moveSpeed to 1, which primes runTutorialStage at its second line.
     * Other values of lastLevel do nothing.
     */
    final void runChapterStage() {
        switch (this.lastLevel) {
            case 0:
                this.dialog = lines[49];
                // Cases 0, 3 and 4 never change lastLevel, so each key press hands control to
                // state 4 and the same line returns on the next entry.
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[48];
                if (actionPressed) {
                    lastLevel = 0;
                    this.chapter = 4;
                    this.lastStage = 5;
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[50];
                if (actionPressed) {
                    this.lastLevel = 3;
                    this.chapter = 8;
                    this.moveSpeed = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[51];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[52];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Three lines keyed by moveSpeed. Only case 1 advances, to 2, and it flags one actor before
     * handing over. Cases 0 and 2 just hand over and repeat their line on later calls.
     */
    final void runTutorialStage() {
        switch (this.moveSpeed) {
            case 0:
                this.dialog = lines[37];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[38];
                if (actionPressed) {
                    this.moveSpeed = 2;
                    // Unlike the for-loops in the other methods, this search stops at the first
                    // actor whose paused string matches, so only that actor gets bit 0x8 even if
                    // the name appears twice. If the end of the array is reached without a match,
                    // every actor is left unchanged.
                    int k = 0;
                    do {
                        if (k >= actors.length) {
                            break;
                        }
                        if (actors[k].paused.equals("客栈")) {
                            actors[k].spriteSheet |= 0x8;
                            break;
                        }
                        k++;
                    } while (true);
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[39];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Case 0 hands control to state 6 without advancing assassinFlag, so the move from 0 to 1
     * happens outside this method. Case 1 clears the player actor's bit 8 before switching to
     * state 4.
     */
    final void runBattleStage() {
        switch (this.assassinFlag) {
            case 0:
                this.dialog = lines[0];
                if (actionPressed) {
                    GameCanvas.changeState(6);
                }
                break;
            case 1:
                this.dialog = lines[1];
                if (actionPressed) {
                    playerActor.spriteSheet &= ~8;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows lines[81] to lines[83] for currentHp 0 to 2. The one-line and switch event methods
     * start their blocks three apart (81, 84, 87, 90, 93, 96, 99, 102, 105). A currentHp of 3
     * would therefore read the first line of the next block.
     */
    final void playEventLine() {
        this.dialog = lines[81 + this.currentHp];
        if (actionPressed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same pattern as playEventLine, with its block starting at lines[84].
     */
    final void playEventLineAlt() {
        this.dialog = lines[84 + this.currentHp];
        if (actionPressed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Three-line event keyed by currentHp, using lines[87] to lines[89]. Only case 1 records
     * progress in flags.
     */
    final void playEventStepD() {
        switch (this.currentHp) {
            case 0:
                this.dialog = lines[87];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[88];
                // Bit 2 is set on every call while this line is shown, before the key check. The
                // bit is therefore recorded even if the key is never pressed on this line.
                this.flags |= 2;
                if (actionPressed) {
                    // ~flags & 14 is zero only when bits 2, 4 and 8 are all set. With flags 6, ~6
                    // & 14 is 8 and nothing changes. With flags 14 the result is 0 and chapter
                    // becomes 10, unless chapter is already 10 or more, in which case it is kept.
                    if ((~this.flags & 14) == 0 && this.chapter < 10) {
                        this.chapter = 10;
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[89];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    final void playEventStepA() {
        this.dialog = lines[90 + this.currentHp];
        if (actionPressed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same three-step shape as playEventStepD, over lines[93] to lines[95]; case 1 contributes bit
     * 4 of the mask.
     */
    final void runEventBranchA() {
        switch (this.currentHp) {
            case 0:
                this.dialog = lines[93];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[94];
                this.flags |= 4;
                if (actionPressed) {
                    // Whichever of the three branches completes the mask last is the one that
                    // raises chapter, so the order in which the branches are played does not
                    // matter.
                    if ((~this.flags & 14) == 0 && this.chapter < 10) {
                        this.chapter = 10;
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[95];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    final void playEventStepB() {
        this.dialog = lines[96 + this.currentHp];
        if (actionPressed) {
            GameCanvas.changeState(4);
        }
    }

    final void playEventStepC() {
        this.dialog = lines[99 + this.currentHp];
        if (actionPressed) {
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same three-step shape as playEventStepD, over lines[102] to lines[104].
     */
    final void runEventBranchB() {
        switch (this.currentHp) {
            case 0:
                this.dialog = lines[102];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[103];
                // Bit 8 is the third bit of mask 14.
                this.flags |= 8;
                if (actionPressed) {
                    if ((~this.flags & 14) == 0 && this.chapter < 10) {
                        this.chapter = 10;
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[104];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    final void playEventStepD_Alt() {
        this.dialog = lines[105 + this.currentHp];
        if (actionPressed) {
            GameCanvas.changeState(4);
        }
    }

    final void runDialogueStage() {
        switch (this.attackPower) {
            case 0:
                this.dialog = lines[1];
                if (actionPressed) {
                    this.attackPower = 4;
                }
                break;
            case 1:
                this.dialog = lines[2];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[3];
                if (actionPressed) {
                    this.attackPower = 8;
                    // The player actor's bit 2 is cleared once, on leaving case 2, before the
                    // prompt in case 8 appears.
                    playerActor.spriteSheet &= ~2;
                }
                break;
            case 3:
                this.dialog = lines[0];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[6];
                // uil and pxl are rewritten on every call while this line is up. pxl is 3 here and
                // in case 5, and 1 in case 8.
                this.uil = true;
                this.pxl = 3;
                if (actionPressed) {
                    this.attackPower = 7;
                }
                break;
            case 5:
                this.dialog = lines[7];
                this.uil = true;
                this.pxl = 3;
                if (actionPressed) {
                    this.attackPower = 6;
                }
                break;
            case 6:
                this.dialog = lines[5];
                if (actionPressed) {
                    // Setting attackPower to 1 parks this method on lines[2], and setting defense
                    // to 1 hands the story on to runSecondaryStage.
                    this.attackPower = 1;
                    this.defense = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 7:
                this.dialog = lines[4];
                if (actionPressed) {
                    this.attackPower = 5;
                }
                break;
            case 8:
                this.dialog = lines[8];
                this.uil = true;
                this.pxl = 1;
                if (actionPressed) {
                    this.attackPower = 3;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps keyed by defense. Case 1 advances to 2 and flags matching actors. Case 3 jumps to 5
     * and sets attackPower to 2, which sends runDialogueStage into its second sequence. Case 5
     * pauses the dialogue and then drops back to 4. Cases 0, 2 and 4 wait on their line.
     */
    final void runSecondaryStage() {
        switch (this.defense) {
            case 0:
                this.dialog = lines[10];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[11];
                if (actionPressed) {
                    this.defense = 2;
                    // Every actor whose paused string equals the name is flagged, not only the
                    // first.
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].paused.equals("大青虫")) {
                            actors[k].spriteSheet |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[12];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[13];
                if (actionPressed) {
                    this.defense = 5;
                    this.attackPower = 2;
                }
                break;
            case 4:
                this.dialog = lines[9];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                this.dialog = lines[14];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.defense = 4;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps keyed by eventFlagO; the value 1 has no case and does nothing. Case 0 leads to the
     * choice at case 8. One branch runs 2, 9, then parks at 4; the other runs 3, then 5. Case 6
     * runs through 10 and then parks at 7.
     */
    final void runMainStage() {
        switch (this.eventFlagO) {
            case 0:
                this.dialog = lines[16];
                if (actionPressed) {
                    this.eventFlagO = 8;
                }
                break;
            case 2:
                this.dialog = lines[18];
                if (actionPressed) {
                    this.eventFlagO = 9;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].paused.equals("猪大戒")) {
                            actors[k].spriteSheet |= 0x8;
                        }

                    }
                }
                break;
            case 3:
                this.dialog = lines[19];
                if (actionPressed) {
                    this.eventFlagO = 5;
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[20];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                // Case 5 depends on eventFlagS. A value of 0 shows one line and waits, and 1 shows
                // another line and then rejoins the case 2 path at 9. Any other eventFlagS value
                // leaves the previous text in dialog and never advances.
                if (this.eventFlagS == 0) {
                    this.dialog = lines[21];
                    if (actionPressed) {
                        GameCanvas.changeState(4);
                    }
                } else if (this.eventFlagS == 1) {
                    this.dialog = lines[22];
                    if (actionPressed) {
                        this.eventFlagO = 9;
                        for (int k = 0; k < actors.length; k++) {
                            if (actors[k].paused.equals("猪大戒")) {
                                actors[k].spriteSheet |= 0x8;
                            }

                        }
                    }
                }
                break;
            case 6:
                this.dialog = lines[23];
                if (actionPressed) {
                    this.eventFlagO = 10;
                }
                break;
            case 7:
                this.dialog = lines[15];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 8:
                this.dialog = lines[24];
                this.selecting = true;
                this.pxl = 2;
                if (actionPressed) {
                    // track 0 goes to case 2. Any other value goes to case 3, and track is reset
                    // so the next choice starts on the first option.
                    if (this.track == 0) {
                        this.eventFlagO = 2;
                    } else {
                        this.eventFlagO = 3;
                        this.track = 0;
                    }
                    this.selecting = false;
                }
                break;
            case 9:
                this.dialog = lines[25];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.eventFlagO = 4;
                    GameCanvas.changeState(4);
                }
                break;
            case 10:
                this.dialog = lines[26];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.eventFlagO = 7;
                    GameCanvas.changeState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * eventCountS 0 hands control to state 6 without changing anything. eventCountS 1 sets
     * eventFlagO to 6, so runMainStage next shows lines[23], and then switches to state 8. Values
     * outside 0 and 1 do nothing, because there is no default.
     */
    final void runRewardStage() {
        switch (this.eventCountS) {
            case 0:
                this.dialog = lines[33];
                if (actionPressed) {
                    GameCanvas.changeState(6);
                }
                break;
            case 1:
                this.dialog = lines[34];
                if (actionPressed) {
                    this.eventFlagO = 6;
                    GameCanvas.changeState(8);
                }
                break;
        }
    }

    /**
     * joinStep 0 hands control to state 6. joinStep 1 sets eventFlagS to 2, so runJoinStep shows
     * lines[31] next; it also clears the player actor's bit 8 and flags every matching actor.
     */
    final void runJoinStage() {
        switch (this.joinStep) {
            case 0:
                this.dialog = lines[35];
                if (actionPressed) {
                    GameCanvas.changeState(6);
                }
                break;
            case 1:
                this.dialog = lines[36];
                if (actionPressed) {
                    this.eventFlagS = 2;
                    playerActor.spriteSheet &= ~8;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].paused.equals("关羽")) {
                            actors[k].spriteSheet |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Steps keyed by eventFlagS. Cases 2 and 6 chain without leaving the method: 2 sets chapter 7
     * and moves to 6, which pauses the dialogue and then parks at 3. Case 4 moves to 5 before
     * handing control to state 6, so the return lands on lines[62], which sets chapter 27.
     */
    final void runJoinStep() {
        switch (this.eventFlagS) {
            case 0:
                this.dialog = lines[28];
                if (actionPressed) {
                    this.eventFlagS = 1;
                    // Matching actors are flagged here only when runMainStage has reached
                    // eventFlagO 7.
                    if (this.eventFlagO == 7) {
                        for (int k = 0; k < actors.length; k++) {
                            if (actors[k].paused.equals("阿真")) {
                                actors[k].spriteSheet |= 0x8;
                            }

                        }
                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                // In case 1 the eventFlagO test and the flagging run on every call, not only on
                // the key press. Repeating the OR leaves an already set bit unchanged.
                if (this.eventFlagO == 7) {
                    this.dialog = lines[29];
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].paused.equals("阿真")) {
                            actors[k].spriteSheet |= 0x8;
                        }

                    }
                } else {
                    this.dialog = lines[30];
                }
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[31];
                if (actionPressed) {
                    this.chapter = 7;
                    this.eventFlagS = 6;
                }
                break;
            case 3:
                this.dialog = lines[27];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                // Moving to 5 before switching to state 6 means the next entry shows lines[62]
                // instead of repeating lines[74].
                this.dialog = lines[74];
                if (actionPressed) {
                    this.eventFlagS = 5;
                    GameCanvas.changeState(6);
                }
                break;
            case 5:
                this.dialog = lines[62];
                if (actionPressed) {
                    this.chapter = 27;
                    GameCanvas.changeState(4);
                }
                break;
            case 6:
                this.dialog = lines[32];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.eventFlagS = 3;
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Step 0 shows its line and, on the key press, moves to step 1 and hands over; step 1 then
     * shows its follow-up line on every entry. runSceneTwo, runSceneThree, runSceneFour,
     * runBonusStage, runJoinDialogue, runAmbushStage and runAltStage follow the same shape, each
     * with its own counter and pair of lines.
     */
    final void runIntroStage() {
        switch (this.skillClass) {
            case 0:
                this.dialog = lines[2];
                if (actionPressed) {
                    this.skillClass = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[3];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Shows lines[4] and then lines[5], keyed by stockLevel; values above 1 show nothing new.
     */
    final void runSceneTwo() {
        switch (this.stockLevel) {
            case 0:
                this.dialog = lines[4];
                if (actionPressed) {
                    this.stockLevel = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[5];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    final void runSceneThree() {
        switch (this.agilityLevel) {
            case 0:
                this.dialog = lines[6];
                if (actionPressed) {
                    this.agilityLevel = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[7];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    final void runSceneFour() {
        switch (this.sting) {
            case 0:
                this.dialog = lines[8];
                if (actionPressed) {
                    this.sting = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[9];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Single line with no counter. Each key press sets chapter 19 and endingStage 2 and hands
     * over, so a later call repeats the same writes.
     */
    final void runFinalScene() {
        this.dialog = lines[21];
        this.uil = true;
        this.pxl = 2;
        if (actionPressed) {
            this.chapter = 19;
            this.endingStage = 2;
            GameCanvas.changeState(4);
        }
    }

    final void runBonusStage() {
        switch (this.stream) {
            case 0:
                this.dialog = lines[10];
                if (actionPressed) {
                    this.stream = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[11];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    final void runJoinDialogue() {
        switch (this.joinDialogStep) {
            case 0:
                this.dialog = lines[12];
                if (actionPressed) {
                    this.joinDialogStep = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[13];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Same two-step shape as runIntroStage, except that leaving step 0 also clears the player
     * actor's bit 2, so that clear happens once per pass.
     */
    final void runEpilogueStage() {
        switch (this.lastHalfLevel) {
            case 0:
                this.dialog = lines[17];
                if (actionPressed) {
                    this.lastHalfLevel = 1;
                    playerActor.spriteSheet &= ~2;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[18];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Same two-step shape as runEpilogueStage, over lines[19] and lines[20], keyed by halfLevel.
     */
    final void runSecondaryTwo() {
        switch (this.halfLevel) {
            case 0:
                this.dialog = lines[19];
                if (actionPressed) {
                    this.halfLevel = 1;
                    playerActor.spriteSheet &= ~2;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[20];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * eventCountUW 0 moves straight to 1 without leaving the method. Step 1 pauses the dialogue;
     * on the key press it sets halfHour 9 and chapter 25, clears the player actor's bit 2 and
     * moves to 2. After that only lines[15] is shown.
     */
    final void runEndingStage() {
        switch (this.eventCountUW) {
            case 0:
                this.dialog = lines[14];
                if (actionPressed) {
                    this.eventCountUW = 1;
                }
                break;
            case 1:
                this.dialog = lines[16];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.eventCountUW = 2;
                    this.halfHour = 9;
                    this.chapter = 25;
                    playerActor.spriteSheet &= ~2;
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[15];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Steps keyed by acting. Step 0 leads to the choice at 8: track 0 goes to 1, which flags
     * matching actors and parks at 3, and any other value goes to 2, which parks at 4. Step 5 is
     * entered from runEpilogueStep and leads through 6, which grants item 10, to 7.
     */
    final void runRivalStage() {
        switch (this.acting) {
            case 0:
                this.dialog = lines[0];
                if (actionPressed) {
                    this.acting = 8;
                }
                break;
            case 1:
                this.dialog = lines[1];
                if (actionPressed) {
                    this.acting = 3;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].paused.equals("庆嫂的儿子")) {
                            actors[k].spriteSheet |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[2];
                if (actionPressed) {
                    this.acting = 4;
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[4];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[3];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                this.dialog = lines[5];
                if (actionPressed) {
                    this.acting = 6;
                }
                break;
            case 6:
                this.dialog = lines[7];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.acting = 7;
                    addItem(10);
                    GameCanvas.changeState(4);
                }
                break;
            case 7:
                this.dialog = lines[6];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 8:
                this.dialog = lines[8];
                this.selecting = true;
                this.pxl = 2;
                if (actionPressed) {
                    // The return and the break end the method the same way. track is reset only on
                    // the second branch, because on the first branch it is already 0.
                    if (this.track == 0) {
                        this.acting = 1;
                        this.selecting = false;
                        return;
                    }
                    this.acting = 2;
                    this.track = 0;
                    this.selecting = false;
                }
                break;
        }
    }

    /**
     * Sets acting to 5, so runRivalStage resumes at lines[5]. In the same key press it moves the
     * player actor to fixed coordinates and clears bit 1 of its spriteSheet.
     */
    final void runEpilogueStep() {
        this.dialog = lines[9];
        if (actionPressed) {
            this.acting = 5;
            ((Actor) playerActor).posX = 0x21c00;
            ((Actor) playerActor).posY = 0x18b00;
            playerActor.spriteSheet &= ~1;
            GameCanvas.changeState(4);
        }
    }

    /**
     * Single line that, on the key press, sets chapter 14 and halfHour 5, then rebuilds the
     * player's stats from the raised frameImage.
     */
    final void runCreditStage() {
        this.dialog = lines[20];
        this.uil = true;
        this.pxl = 2;
        if (actionPressed) {
            this.chapter = 0x0e;
            this.halfHour = 5;
            // raise the level by 3 and recompute the level-based stats
            player.frameImage += 3;
            ((Actor) player).experience = 0;
            // experience is rebuilt from zero as the sum of k*k + 20 for k from 1 to frameImage -
            // 1. With a new frameImage of 5 that gives (1+4+9+16) + 4*20 = 110. A frameImage of 1
            // or less leaves it at 0.
            for (int k = 1; k < player.frameImage; k++) {
                ((Actor) player).experience += k * k + 20;
            }

            ((Actor) player).agility = 3 * (player.frameImage + 1) + 17;
            ((Actor) player).attackBase = 50 + (player.frameImage + 1) * 12;
            ((Actor) player).defenseBase = 8 * (player.frameImage + 1) + 22;
            // Every formula here uses frameImage + 1. With frameImage 5, agility is 3*6+17 = 35,
            // attackBase is 50+12*6 = 122, defenseBase is 8*6+22 = 70, and enemy is 50+50*6 = 350.
            player.enemy = 50 + 50 * (player.frameImage + 1);
            ((Actor) player).maxHp = totalStat(0);
            // attack uses the same formula as enemy, so both hold 350 at frameImage 5. maxHp and
            // activeScene are computed only after the base stats above have been written.
            player.attack = 50 + 50 * (player.frameImage + 1);
            player.activeScene = totalStat(1);
            GameCanvas.changeState(4);
        }
    }

    /**
     * Same two-step shape as runIntroStage, over lines[1] and lines[2], keyed by hasItem.
     */
    final void runAmbushStage() {
        switch (this.hasItem) {
            case 0:
                this.dialog = lines[1];
                if (actionPressed) {
                    this.hasItem = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[2];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Same two-step shape as runIntroStage, over lines[3] and lines[4], keyed by instinct.
     */
    final void runAltStage() {
        switch (this.instinct) {
            case 0:
                this.dialog = lines[3];
                if (actionPressed) {
                    this.instinct = 1;
                    GameCanvas.changeState(4);
                }
                break;
            case 1:
                this.dialog = lines[4];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * hasSort 0 moves to 1 within the method. Step 1 pauses the dialogue and, on the key press,
     * clears the player actor's bit 2, grants item 7 and parks at 2. The item is given only on
     * that one key press, because step 2 never returns to step 1.
     */
    final void runFinalBattle() {
        switch (this.hasSort) {
            case 0:
                this.dialog = lines[5];
                if (actionPressed) {
                    this.hasSort = 1;
                }
                break;
            case 1:
                this.dialog = lines[7];
                this.dialog_pause = true;
                if (actionPressed) {
                    this.hasSort = 2;
                    playerActor.spriteSheet &= ~2;
                    addItem(7);
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[6];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Keyed by mode, the lines run 16, 18, 19, 17 through steps 0, 2, 1, 3. Step 0 clears the
     * player actor's bit 2, step 2 sets uil and pxl 2, step 1 hands over, and step 3 then repeats
     * lines[17].
     */
    final void runAltSequence() {
        switch (this.mode) {
            case 0:
                this.dialog = lines[16];
                if (actionPressed) {
                    this.mode = 2;
                    playerActor.spriteSheet &= ~2;
                }
                break;
            case 1:
                this.dialog = lines[19];
                if (actionPressed) {
                    this.mode = 3;
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[18];
                this.uil = true;
                this.pxl = 2;
                if (actionPressed) {
                    this.mode = 1;
                }
                break;
            case 3:
                this.dialog = lines[17];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
        }
    }

    /**
     * Step 0 clears the player actor's bit 2 and opens the choice at 7. track 0 leads to 1, which
     * flags matching actors and parks at 3; any other value leads to 2, which parks at 6. Steps 4
     * and 5 are entered only after startRecruit sets battle to 4.
     */
    final void runFinalBattleSteps() {
        switch (this.battle) {
            case 0:
                this.dialog = lines[8];
                if (actionPressed) {
                    this.battle = 7;
                    playerActor.spriteSheet &= ~2;
                }
                break;
            case 1:
                this.dialog = lines[9];
                if (actionPressed) {
                    this.battle = 3;
                    for (int k = 0; k < actors.length; k++) {
                        if (actors[k].paused.equals("惊破天")) {
                            actors[k].spriteSheet |= 0x8;
                        }

                    }
                    GameCanvas.changeState(4);
                }
                break;
            case 2:
                this.dialog = lines[10];
                if (actionPressed) {
                    this.battle = 6;
                    GameCanvas.changeState(4);
                }
                break;
            case 3:
                this.dialog = lines[14];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 4:
                this.dialog = lines[12];
                if (actionPressed) {
                    this.battle = 5;
                    GameCanvas.changeState(4);
                }
                break;
            case 5:
                this.dialog = lines[13];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 6:
                this.dialog = lines[11];
                if (actionPressed) {
                    GameCanvas.changeState(4);
                }
                break;
            case 7:
                this.dialog = lines[15];
                this.selecting = true;
                this.pxl = 2;
                if (actionPressed) {
                    // The return and the break end the method alike; track is reset only on the
                    // second branch.
                    if (this.track == 0) {
                        this.battle = 1;
                        this.selecting = false;
                        return;
                    }
                    this.battle = 2;
                    this.track = 0;
                    this.selecting = false;
                }
                break;
        }
    }

    /**
     * Sets battle to 4, so runFinalBattleSteps shows lines[12] next, and clears the player actor's
     * bit 8.
     */
    final void startRecruit() {
        this.dialog = lines[21];
        if (actionPressed) {
            this.battle = 4;
            playerActor.spriteSheet &= ~8;
            GameCanvas.changeState(4);
        }
    }

    /**
     * Shows lines[0] and hands control to state 6. It has no counter, so it repeats whenever it is
     * called.
     */
    final void endScene() {
        this.dialog = lines[0];
        if (actionPressed) {
            GameCanvas.changeState(6);
        }
    }

    /**
     * The reward text is rebuilt from ItemName[itemIndex] and money on every call. The item and
     * the gold are granted only on the key press, together with clearing the player actor's bit 8.
     */
    final void giveItemAndMoney() {
        this.dialog = "获得物品  ".concat(ItemName[itemIndex]).concat("#").concat("获得金钱  ")
                .concat(String.valueOf(money));
        this.dialog_pause = true;
        if (actionPressed) {
            playerActor.spriteSheet &= ~8;
            // Both rewards are applied before changeState, in the same key press.
            addItem(itemIndex);
            player.gold += money;
            GameCanvas.changeState(4);
        }
    }
}
