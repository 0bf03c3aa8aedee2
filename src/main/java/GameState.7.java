/*
 * Drives one battle as a frame-by-frame state machine: updateState runs once per frame and the
 * instance field anchorY picks the current phase. An opening transition loads the battle images
 * and copies the player's totals and the opponent's level-scaled values into instance fields. A
 * gauge phase decides whose turn it is, menu phases pick an action, and a resolve phase stores
 * damage and status results as pending values. Animation phases play them, and an apply phase
 * commits them and checks for the end. Victory, defeat and flee phases write hp and guard back to
 * the shared static player, hand out rewards and restore the map, while lootId and respawnTimer
 * serve as frame counters for several phases.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Equipment put back into player.equipped slots 0 to 2 when the battle ends; during the battle
     * slot 0 holds animFrames[0] and slots 1 and 2 are null.
     */
    public static Item[] items;

    public static Image[] icons;

    public static Image background;
    public static Image frameImage;
    public static Image spriteSheet;
    public static Actor[] buttons;

    public static Character player;
    public static Actor hero;
    public static Actor enemy;
    public static Actor ally;

    public static boolean dirty;

    public static Actor activeScene;

    public static int attack;

    public static int charOffset;

    public static int battleState;

    public static int damageTotal;

    public static int frameCounter;

    public static boolean paused;

    public static int frameCount;

    public static int agility2;

    public static int defenseValue;

    public static int actionCount;

    public static int damageBase;

    public static int damageBonus;

    public static int attackStat;

    public static int comboTimer;

    public static int agilityStat;

    public static int selectedRow;

    static int menuCursor;

    public static boolean menuOpen;

    public static int battleSpeed;

    public static int animFrame;

    public static boolean canFlee;

    /**
     * Count of non-empty consumable names, recounted on every frame of the item list and used as
     * the cursor's upper bound.
     */
    int baseX;

    public int chapter;

    public int animTimer;

    /**
     * Changed on exit from the battle against one named opponent: a value of 2 becomes 3, and any
     * other value becomes 1.
     */
    public int moveSpeed;

    public int assassinFlag;

    public int defense;

    public int eventFlagQ;

    public int recruitFlag;

    /** Four values per status id: attack, defense and speed change in percent, then duration. */
    public static final int[] actorStatTable;
    public static final String[] itemNames;

    public static final String[] skillNames;

    public static final int[] consumableList;

    public static final String[] classNames;
    /**
     * Status id that a player hit wants to put on the opponent; 0 means none is pending. It is set
     * in phase 2, shown in phase 11, and installed and cleared in phase 12.
     */
    private int flagA;

    /**
     * Status id pending for the player's side, coming from an opponent's status attack, a skill or
     * a healing item; 0 means none. Phase 12 installs and clears it like flagA.
     */
    private int flagB;

    /**
     * Index of the reward rolled at victory; it selects from skillNames, classNames or itemNames
     * depending on the drop band.
     */
    int animStep;

    /**
     * Turns left on the player-side status, loaded from the fourth actorStatTable value and
     * counted down each time the player's turn starts while enemyBuffed is set.
     */
    int animPhase;

    /**
     * Turns left on the opponent-side status, counted down at the start of each opponent turn
     * while heroBuffed is set; at 0 phase 12 restores the opponent's base ratings.
     */
    int animCounter;

    /**
     * True while a status installed through flagB scales attackCooldown, baseDefenseNow and
     * heroSpeed.
     */
    boolean enemyBuffed;

    /**
     * True while a status installed through flagA scales heroAtkRating, heroDefRating and
     * bossPhase.
     */
    boolean heroBuffed;

    /**
     * The player's current attack: baseAttack, scaled by any active flagB status, and fed into the
     * player's damage rolls.
     */
    private int attackCooldown;

    /**
     * The player's current defense: baseDefense scaled by the flagB status, set against the
     * opponent's damage.
     */
    private int baseDefenseNow;

    /**
     * The player's maximum hp for this battle, from totalStat(0); hp is clamped to it, and skill
     * and item heals are percentages of it.
     */
    private int knockback;

    /**
     * The player's hp during the battle; it is copied back to the player object only on victory,
     * escape or defeat.
     */
    private int hp;

    /**
     * Maximum guard from totalStat(1); it is the upper clamp for guardTimer and the base for item
     * guard percentages.
     */
    private int guardValue;

    /**
     * Current guard; a method or skill can be chosen only while guardTimer plus its guard value
     * stays at or above 0.
     */
    private int guardTimer;

    /**
     * Frames counted toward the player's turn; gaugeA is dodgeTimer*45/60, so the player's gauge
     * is full after 60 frames.
     */
    private int dodgeTimer;

    private int heroSpeed;

    /**
     * baseAttack, baseDefense and baseSpeed keep the player's unmodified totals from battle start;
     * each new status scales from them, so it replaces the old one rather than compounding it.
     */
    private int baseAttack;

    private int baseDefense;

    private int baseSpeed;

    private int gaugeA;

    /**
     * Pending guard change, added to guardTimer in phase 12 and then zeroed; it is set by a
     * method's cost, a skill or an item.
     */
    private int burnAmount;

    /**
     * Speed percent of a player-side status; phase 12 reads it only while installing a new flagB
     * status.
     */
    private int burnTimer;

    private int attackBuff;

    private int confuseTimer;

    /**
     * Bound for the player's hit roll; the 1 to 100 roll hits only below it, so a value of 90 hits
     * 89 times in 100.
     */
    private int hitChance;

    /**
     * Gold won in the last victory.
     */
    private int blindTimer;

    /**
     * Victory reward of opponent level*2+15 (35 at level 10), added to both the player's exp and
     * stats[6].
     */
    private int expPerTick;

    /**
     * The opponent's current attack and defense ratings, scaled from baseAtkRating and
     * baseDefRating by a flagA status.
     */
    private int heroAtkRating;

    private int heroDefRating;

    /**
     * The opponent's current speed, alertRange scaled by a flagA status; it is paired with
     * heroSpeed in every rate calculation.
     */
    private int bossPhase;

    /**
     * The opponent's maximum hp, fixed for the battle and drawn together with aiMode as the
     * opponent's bar.
     */
    private int bossTimer;

    /**
     * The opponent's remaining hp; when phase 12 sees it at 0, the battle is won.
     */
    private int aiMode;

    /**
     * Frames the opponent's gauge needs to fill, set once from calcEvasionRate at battle start, so
     * later speed statuses do not change it.
     */
    private int aiTimer;

    private int gaugeB;

    /**
     * Attack and defense percents of a pending flagA status, with the speed percent held in
     * retreatHp.
     */
    private int atkBuffPct;

    private int defBuffPct;

    /**
     * Opponent base ratings taken from its level: attack level*12+50, defense level*7+30, and
     * speed (alertRange) level*3+15.
     */
    private int baseAtkRating;

    private int baseDefRating;

    private int alertRange;

    /**
     * Frames counted toward the opponent's turn; gaugeB is chaseRange*45/aiTimer.
     */
    private int chaseRange;

    /**
     * 1 when the opponent's attack also tries to inflict a status, otherwise 0; it is rolled by
     * level band on each opponent turn.
     */
    private int attackRange;

    private int retreatHp;

    /**
     * Bound for the opponent's hit roll, from calcAccuracy.
     */
    private int attackRange2;

    /**
     * Short delay counter used by the transitions, the action menu and the result banner.
     */
    private int respawnTimer;

    /**
     * Frame counter for the opening and closing transitions and for phases 10 and 11.
     */
    private int lootId;

    /**
     * Index of the chosen consumable; its values sit in consumableStats at lootCount*7.
     */
    private int lootCount;

    /**
     * Index of the chosen skill; its values sit in skillStats at scoreBonus*3.
     */
    private int scoreBonus;

    /**
     * Index of the chosen method; its values sit in methodStats at actorIndex*6.
     */
    public static int actorIndex;

    /**
     * Kind of player action resolved in phase 2: 0 plain attack, 1 method, 2 attack item.
     */
    public static int battleMode;

    /** 99999 marks that no change is pending. */
    private int hpChange = 99999;

    /** 99999 marks that no change is pending. */
    private int bestDistance = 99999;

    /**
     * Phase that phase 20 returns to once its refusal message is dismissed.
     */
    private int pendingReturnState = 0;

    /**
     * The opponent's current status id, and below it the player's; phase 12 resets either one to 1
     * when its status expires.
     */
    int heroTypeId;

    int lastTileY;

    /**
     * hasTarget marks that the current action is the player's, and canAttack that it is the
     * opponent's; at most one is true.
     */
    boolean hasTarget;

    boolean canAttack;

    /**
     * Set when a victory raised the player's level; cleared when phase 15 closes.
     */
    boolean isDead;

    /**
     * Set when a method reached its use count; phase 11 holds the level-up screen until it is
     * confirmed.
     */
    boolean evolving;

    boolean expUp;

    /**
     * Set when a victory taught a new skill or method; cleared when phase 15 closes.
     */
    public boolean isInvincible;
    /**
     * Outcome shown in phase 17: 0 escaped, 1 escape failed, 2 defeat, 4 escape blocked.
     */
    public int direction;

    static Random random;
    /**
     * Frames with a key down on the gain screen; phase 15 closes at 3, and the counter is reset
     * only when the battle exits.
     */
    private int critStreak = 0;

    /**
     * Cursor row in the item, skill and method lists; it is reset whenever a list is left.
     */
    private int comboCount = 0;

    /**
     * Name of the reward won in the last victory; it stays empty when nothing dropped.
     */
    String lootText = "";

    /**
     * A battle must start with this at 0, because only phase 0 loads the images and takes the stat
     * snapshots; phases 16 and 17 set it back to 0.
     */
    int anchorY;

    public static Image backgroundImage;

    /**
     * Menu images loaded on first use in phases 3 and 4 and set to null when their menus are left.
     */
    public Image fightMenuImage;

    public Image fightMenuImage2;

    /**
     * Top row of the three-row window in the list phases.
     */
    private int idleTimer = 0;

    /**
     * Step count for the opponent's attack bonus; -1 for classes without a bonus.
     */
    int attackIndex;

    int skillCount;

    int itemCount;

    public static int animFrameIndex;

    public static Item[] animFrames;

    public static int animTick;
    public static int dropTimer;

    public static int fadeTick;

    public static int lastDropCount;

    public static int debugMode;


    /** Runs one frame of the battle screen; anchorY holds the current battle phase. */
    public final void updateState() {
        // Phases only change anchorY for the next frame, so each case draws and handles input for
        // its own phase alone.
        switch (anchorY) {
            case 0:
                // Phase 0, the opening transition: frame 0 loads, frames 1 to 8 only run the
                // transition, frames 9 to 16 also draw the battle screen beneath it, and then
                // respawnTimer adds six frames.
                if (lootId <= 16) {
                    if (lootId == 0) {
                        // The opponent's flags[0] is cleared for the battle and restored from
                        // flags[3] when it ends.
                        hero.flags[0] = false;
                        // Map images and equipment slots 1 and 2 are released before the battle
                        // images load; collection is requested and the thread sleeps 100 ms,
                        // ignoring an interrupted sleep.
                        releaseGraphics();
                        GameState.background = null;
                        GameState.frameImage = null;
                        GameState.player.equipped[1] = null;
                        GameState.player.equipped[2] = null;
                        System.gc();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        loadBackgrounds();
                        player.equipped[0] = GameState.animFrames[0];
                        // Each player total goes into a base field and a current field, so that
                        // statuses can later rescale the current value from the unchanged base.
                        knockback = totalStat(0);
                        hp = ((Actor)GameState.player).hp;
                        guardValue = totalStat(1);
                        guardTimer = player.guard;
                        baseAttack = totalStat(2);
                        attackCooldown = baseAttack;
                        baseDefense = totalStat(3);
                        baseDefenseNow = baseDefense;
                        baseSpeed = totalStat(4);
                        heroSpeed = baseSpeed;
                        lastTileY = ((Actor)GameState.player).tileId;
                        // At opponent level 10 these give a reward of 35, attack rating 170,
                        // defense rating 100 and speed 45.
                        expPerTick = hero.level * 2 + 15;
                        // Save slot 2 uses a steeper hp curve: at level 10 it gives 1000+50+100 =
                        // 1150 instead of 30*10+100 = 400.
                        if (Game.saveSlot == 2)
                            bossTimer = hero.level * 100 + 50 + hero.level * hero.level;
                        else
                            bossTimer = hero.level * 30 + 100;
                        baseAtkRating = hero.level * 12 + 50;
                        baseDefRating = hero.level * 7 + 30;
                        alertRange = hero.level * 3 + 15;
                        heroAtkRating = baseAtkRating;
                        heroDefRating = baseDefRating;
                        bossPhase = alertRange;
                        aiMode = bossTimer;
                        heroTypeId = ((Actor)GameState.hero).tileId;
                        aiTimer = calcEvasionRate(bossPhase, heroSpeed);
                        try {
                            // A failed load is ignored and leaves backgroundImage unchanged.
                            GameState.backgroundImage = Image.createImage("/fightscreen.png");
                        } catch (Exception e) {
                        }
                    } else {
                        if (lootId >= 9) {
                            drawVersusScreen(hero.name);
                            drawStatusLabel(lastTileY);
                            drawEnemyStatus(heroTypeId);
                            drawBars(knockback, hp, guardValue, guardTimer);
                            drawSingleBar(bossTimer, aiMode);
                        }
                        drawTransition(lootId);
                    }
                    lootId++;
                } else if (respawnTimer < 6) {
                    respawnTimer++;
                } else {
                    lootId = 0;
                    respawnTimer = 0;
                    anchorY = 1;
                }
                break;
            case 1:
                // Phase 1 fills both turn gauges to 45: the player's in 60 frames and the
                // opponent's in aiTimer frames, so with aiTimer 90 the player acts three times for
                // every two opponent turns.
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                hasTarget = false;
                canAttack = false;
                this.drawVersusScreen(((Actor)GameState.hero).name);
                drawStatusLabel(lastTileY);
                drawEnemyStatus(heroTypeId);
                gaugeB = chaseRange * 45 / aiTimer;
                gaugeA = dodgeTimer * 45 / 60;
                drawHpBar(gaugeA);
                drawMpBar(gaugeB);
                drawBars(knockback, hp, guardValue, guardTimer);
                drawSingleBar(bossTimer, aiMode);
                dodgeTimer++;
                chaseRange++;
                // The side that acts has its gauge emptied while the other side keeps its
                // progress.
                if (gaugeA >= 45) {
                    if (gaugeB < 45) {
                        dodgeTimer = 0;
                        hasTarget = true;
                        // A player-side status loses one turn each time the player's turn begins.
                        if (enemyBuffed) {
                            --animPhase;
                        }
                        anchorY = 3;
                    }
                } else if (gaugeB >= 45) {
                    chaseRange = 0;
                    canAttack = true;
                    // An opponent-side status loses one turn each time the opponent's turn begins;
                    // the opponent skips the menu and goes straight to phase 2.
                    if (heroBuffed) {
                        --animCounter;
                    }
                    respawnTimer = 0;
                    anchorY = 2;
                }
                // Key code 8192 leaves through Game.changeState(16) while the gauges run.
                if (Game.isPressed(8192)) {
                    Game.changeState(16);
                }
                break;
            case 2:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 2 resolves the chosen action without drawing and only stores pending
                // results: bestDistance for the opponent's hp, hpChange for the player's, plus
                // burnAmount, flagA and flagB, all committed in phase 12.
                if (hasTarget) {
                    hitChance = calcCritRate(bossPhase, heroSpeed);
                    // A hit needs the 1 to 100 roll to be below hitChance; a miss stores 0 damage.
                    int number = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    switch (battleMode) {
                        case 0:
                            if (number > 0 && number < hitChance) {
                                bestDistance = -calcDamage(attackCooldown, heroDefRating);
                            } else {
                                bestDistance = 0;
                            }
                            anchorY = 9;
                            break;
                        case 1:
                            if (number > 0 && number < hitChance) {
                                // Method rows hold six values: [1] guard value, [2] attack bonus
                                // percent, [3] level, [4] uses at this level, [5] status id. With
                                // attack 80 and bonus 25, calcDamage receives 80 + 20 = 100.
                                int bonus = attackCooldown * GameState.player.methodStats[actorIndex * 6 + 2] / 100;
                                bestDistance = -calcDamage(attackCooldown + bonus, heroDefRating);
                                // A status is queued only when it differs from the opponent's
                                // current one; the four actorStatTable values become the pending
                                // percents and duration.
                                if ((GameState.player.methodStats[actorIndex * 6 + 5] != heroTypeId) && (GameState.player.methodStats[actorIndex * 6 + 5] != 0)) {
                                    flagA = GameState.player.methodStats[actorIndex * 6 + 5];
                                    atkBuffPct = GameState.actorStatTable[4 * flagA];
                                    defBuffPct = GameState.actorStatTable[4 * flagA + 1];
                                    retreatHp = GameState.actorStatTable[4 * flagA + 2];
                                    animCounter = GameState.actorStatTable[4 * flagA + 3];
                                }
                                // Below level 3 each hit counts one use, and evolving is raised
                                // once uses reach level*20, so level 2 needs 40 hits.
                                if (GameState.player.methodStats[actorIndex * 6 + 3] < 3) {
                                    GameState.player.methodStats[actorIndex * 6 + 4]++;
                                    if (GameState.player.methodStats[actorIndex * 6 + 4] >= GameState.player.methodStats[actorIndex * 6 + 3] * 20) {
                                        evolving = true;
                                    }
                                }
                            } else {
                                bestDistance = 0;
                            }
                            // The method's guard value is charged on hits and misses alike.
                            burnAmount = GameState.player.methodStats[actorIndex * 6 + 1];
                            anchorY = 9;
                            break;
                        case 2:
                            if (number > 0 && number < hitChance) {
                                // Consumable rows hold seven values: [0] type, [1] hp percent, [2]
                                // guard percent, [3] attack or speed percent, [4] status id, [6]
                                // count left; type 0 items use [3] as an attack bonus here.
                                int bonus = attackCooldown * GameState.player.consumableStats[lootCount * 7 + 3] / 100;
                                bestDistance = -calcDamage(attackCooldown + bonus, heroDefRating);
                                if ((GameState.player.consumableStats[lootCount * 7 + 4] != 0) && (GameState.player.consumableStats[lootCount * 7 + 4] != heroTypeId)) {
                                    flagA = GameState.player.consumableStats[lootCount * 7 + 4];
                                    atkBuffPct = GameState.actorStatTable[4 * flagA];
                                    defBuffPct = GameState.actorStatTable[4 * flagA + 1];
                                    retreatHp = GameState.actorStatTable[4 * flagA + 2];
                                    animCounter = GameState.actorStatTable[4 * flagA + 3];
                                }
                            } else {
                                bestDistance = 0;
                            }
                            // One use is spent whether or not the attack hits, and removeAt is
                            // called once the count reaches 0.
                            GameState.player.consumableStats[lootCount * 7 + 6]--;
                            if (GameState.player.consumableStats[lootCount * 7 + 6] <= 0) {
                                removeAt(lootCount, true);
                            }
                            anchorY = 9;
                            break;
                    }
                } else if (canAttack) {
                    // On the opponent's turn, listed class ids roll attackIndex, worth 5% of
                    // heroAtkRating per step: 170 at step 3 adds 25. Other classes keep -1, which
                    // the clamp below turns into no bonus.
                    attackIndex = -1;
                    if (((Actor)GameState.hero).classId == 13) {
                        attackIndex = Math.abs(GameState.random.nextInt()) % 4;
                    } else if (((Actor)GameState.hero).classId == 11) {
                        attackIndex = Math.abs(GameState.random.nextInt()) % 6;
                    } else if (((Actor)GameState.hero).classId == 10) {
                        attackIndex = Math.abs(GameState.random.nextInt()) % 3;
                    } else if (((Actor)GameState.hero).classId == 14) {
                        attackIndex = Math.abs(GameState.random.nextInt()) % 3;
                    }
                    attackRange2 = calcAccuracy(bossPhase, heroSpeed);
                    int number = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    // mood sets attackRange: it is 1 above 65 at level 70 and up (35 in 100),
                    // above 75 from 55 to 69, above 85 from 25 to 54, and above 95 from 1 to 24. A
                    // level below 1 keeps last turn's value.
                    int mood = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    if (hero.level >= 70) {
                        if (mood > 65) {
                            attackRange = 1;
                        } else {
                            attackRange = 0;
                        }
                    } else if (hero.level >= 55 && hero.level < 70) {
                        if (mood > 75) {
                            attackRange = 1;
                        } else {
                            attackRange = 0;
                        }
                    } else if (hero.level >= 25 && hero.level < 55) {
                        if (mood > 85) {
                            attackRange = 1;
                        } else {
                            attackRange = 0;
                        }
                    } else if (hero.level >= 1 && hero.level < 25) {
                        if (mood > 95) {
                            attackRange = 1;
                        } else {
                            attackRange = 0;
                        }
                    }

                    // A status attack deals the same damage and picks status 2 or 4 with equal
                    // chance, skipping the one the player already has.
                    if (number > 0 && number < attackRange2) {
                        int bonus = heroAtkRating * attackIndex * 5 / 100;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        switch (attackRange) {
                            case 0:
                                hpChange = -calcDamageVariant(heroAtkRating + bonus , baseDefenseNow);
                                break;
                            case 1:
                                hpChange = -calcDamageVariant(heroAtkRating + bonus, baseDefenseNow);
                                int effect = Math.abs(GameState.random.nextInt()) % 2;
                                if (effect == 0) {
                                    if (lastTileY != 2) {
                                        flagB = 2;
                                        attackBuff = GameState.actorStatTable[4 * flagB];
                                        confuseTimer = GameState.actorStatTable[4 * flagB + 1];
                                        burnTimer = GameState.actorStatTable[4 * flagB + 2];
                                        animPhase = GameState.actorStatTable[4 * flagB + 3];
                                    }
                                } else {
                                    if (lastTileY != 4) {
                                        flagB = 4;
                                        attackBuff = GameState.actorStatTable[4 * flagB];
                                        confuseTimer = GameState.actorStatTable[4 * flagB + 1];
                                        burnTimer = GameState.actorStatTable[4 * flagB + 2];
                                        animPhase = GameState.actorStatTable[4 * flagB + 3];
                                    }
                                }
                                break;
                        }
                    } else {
                        hpChange = 0;
                    }
                }
                // Every resolved action, hit or miss, goes on to the animation phase.
                anchorY = 9;
                break;
            case 3:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 3, the action menu, leaves the screen as it is for three frames after
                // entry and only then draws and reads keys.
                if (respawnTimer < 3) {
                    respawnTimer++;
                } else {
                    drawVersusScreen(((Actor)GameState.hero).name);
                    drawStatusLabel(lastTileY);
                    drawEnemyStatus(heroTypeId);
                    drawHpBar(gaugeA);
                    drawMpBar(gaugeB);
                    drawBars(knockback, hp, guardValue, guardTimer);
                    drawSingleBar(bossTimer, aiMode);
                    try {
                        // The image is loaded on first use; a failed load is ignored and retried
                        // on the next frame.
                        if (fightMenuImage == null) {
                            fightMenuImage = Image.createImage("/FightMenu.png");
                        }
                    } catch (Exception ex) {
                    }
                    drawPortrait();
                    // Key 4 attacks at once, key 1 opens the submenu in phase 4, key 2 the item
                    // list, and key 8 tries to flee. The menu image is kept only for phase 4.
                    if (Game.isPressed(4)) {
                        battleMode = 0;
                        respawnTimer = 0;
                        anchorY = 2;
                        fightMenuImage = null;
                        System.gc();
                        break;
                    } else if (Game.isPressed(1)) {
                        anchorY = 4;
                        respawnTimer = 0;
                        System.gc();
                        break;
                    } else if (Game.isPressed(2)) {
                        anchorY = 5;
                        respawnTimer = 0;
                        fightMenuImage = null;
                        System.gc();
                        break;
                    } else if (Game.isPressed(8)) {
                        anchorY = 6;
                        respawnTimer = 0;
                        fightMenuImage = null;
                        System.gc();
                        break;
                    }
                }
                break;
            case 4:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                drawVersusScreen(((Actor)GameState.hero).name);
                drawStatusLabel(lastTileY);
                drawEnemyStatus(heroTypeId);
                drawHpBar(gaugeA);
                drawMpBar(gaugeB);
                drawBars(knockback, hp, guardValue, guardTimer);
                drawSingleBar(bossTimer, aiMode);
                drawPortrait();
                try {
                    if (fightMenuImage2 == null) {
                        fightMenuImage2 = Image.createImage("/FightMenu1.png");
                    }
                } catch (Exception ex) {
                }
                drawIcons();
                // Keys 4 or 128 open the method list, keys 8 or 512 the skill list, and 8192, 2 or
                // 1 return to the action menu.
                if (Game.isPressed(4) || Game.isPressed(128)) {
                    anchorY = 19;
                    System.gc();
                    break;
                } else if (Game.isPressed(8) || Game.isPressed(512)) {
                    anchorY = 18;
                    System.gc();
                    break;
                } else if (Game.isPressed(8192) || Game.isPressed(2) || Game.isPressed(1)) {
                    anchorY = 3;
                    fightMenuImage2 = null;
                    break;
                }
                break;
            case 5:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 5, the item list, keeps comboCount within 0 to baseX-1, with idleTimer as
                // the top of a three-row window. Moving from row 2 to row 3 with idleTimer 0
                // scrolls it to 1.
                baseX = countNonEmpty(GameState.player.consumableNames);
                drawItemPanel(comboCount, GameState.player.consumableNames, GameState.player.consumableStats, baseX);
                if (baseX > 0) {
                    if (Game.isPressed(4)) {
                        comboCount--;
                        if (comboCount < 0) {
                            comboCount = 0;
                        }
                        if (comboCount < idleTimer) {
                            idleTimer--;
                        }
                    } else if (Game.isPressed(8)) {
                        comboCount++;
                        if (comboCount > baseX - 1) {
                            comboCount = baseX - 1;
                        }
                        if (comboCount > idleTimer + 3 - 1) {
                            idleTimer++;
                        }
                    }
                    if (Game.isPressed(4352)) {
                        lootCount = comboCount;
                        // Type 2 items are refused here, and phase 20 shows a message before
                        // returning to this list with the cursor kept.
                        if (GameState.player.consumableStats[lootCount * 7] == 2) {
                            pendingReturnState = 5;
                            anchorY = 20;
                        } else {
                            comboCount = 0;
                            // Type 0 items attack through phase 2; the named ones first clear an
                            // opponent flag.
                            if (GameState.player.consumableStats[lootCount * 7] == 0) {
                                battleMode = 2;
                                idleTimer = 0;
                                anchorY = 2;
                                if (GameState.player.consumableNames[lootCount].equals("马蜂窝")) {
                                    GameState.enemy.setFlag(14, false);
                                } else if (GameState.player.consumableNames[lootCount].equals("柳叶镖")) {
                                    GameState.enemy.setFlag(15, false);
                                } else if (GameState.player.consumableNames[lootCount].equals("敌敌畏")) {
                                    GameState.enemy.setFlag(17, false);
                                } else if (GameState.player.consumableNames[lootCount].equals("暗器")) {
                                    GameState.enemy.setFlag(16, false);
                                } else if (GameState.player.consumableNames[lootCount].equals("TNT")) {
                                    GameState.enemy.setFlag(18, false);
                                }

                            } else if (GameState.player.consumableStats[lootCount * 7] == 1) {
                                idleTimer = 0;
                                anchorY = 8;
                            }
                        }
                    }
                }
                // Key 8192 goes back to the action menu and resets the list position, even when
                // the list is empty.
                if (Game.isPressed(8192)) {
                    comboCount = 0;
                    idleTimer = 0;
                    anchorY = 3;
                }
                break;
            case 6:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 6 tries to flee: half the time it succeeds (direction 0), otherwise it
                // fails (1), and three named opponents block it (4). Phase 17 shows the outcome.
                int rand = 0;
                rand = Math.abs(GameState.random.nextInt()) % 2;
                if (rand == 0) {
                    direction = 0;
                } else {
                    direction = 1;
                }
                if (hero.name.equals("关羽") || hero.name.equals("小刀") || hero.name.equals("狮子头")) {
                    direction = 4;
                }
                anchorY = 17;
                Game.stopTracks();
                break;
            case 7:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 7 applies a skill whose row holds an hp percent of maximum hp, a guard
                // value and a status id: max hp 200 at 30 gives hpChange 60. Phases 9 and 10 are
                // skipped.
                if (GameState.player.skillStats[scoreBonus * 3] != 0) {
                    hpChange = knockback * GameState.player.skillStats[scoreBonus * 3] / 100;
                }
                if ((GameState.player.skillStats[scoreBonus * 3] + 1) != 0) {
                    burnAmount = GameState.player.skillStats[scoreBonus * 3 + 1];
                }
                // The skill's status goes to the player's side, and only if it differs from the
                // current one.
                if ((GameState.player.skillStats[scoreBonus * 3 + 2] != 0) && (GameState.player.skillStats[scoreBonus * 3 + 2] != lastTileY)) {
                    flagB = GameState.player.skillStats[scoreBonus * 3 + 2];
                    attackBuff = GameState.actorStatTable[4 * flagB];
                    confuseTimer = GameState.actorStatTable[4 * flagB + 1];
                    burnTimer = GameState.actorStatTable[4 * flagB + 2];
                    animPhase = GameState.actorStatTable[4 * flagB + 3];
                }
                anchorY = 11;
                break;
            case 8:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 8 applies a type 1 item: hp as a percent of knockback and guard as a
                // percent of guardValue, so 150 at 20 gives burnAmount 30.
                if (GameState.player.consumableStats[lootCount * 7 + 1] != 0) {
                    hpChange = knockback * GameState.player.consumableStats[lootCount * 7 + 1] / 100;
                }
                if (GameState.player.consumableStats[lootCount * 7 + 2] != 0) {
                    burnAmount = guardValue * GameState.player.consumableStats[lootCount * 7 + 2] / 100;
                }
                if (GameState.player.consumableStats[lootCount * 7 + 3] != 0) {
                    burnTimer = heroSpeed * GameState.player.consumableStats[lootCount * 7 + 3] / 100;
                }
                if ((GameState.player.consumableStats[lootCount * 7 + 4] != 0) && (GameState.player.consumableStats[lootCount * 7 + 4] != lastTileY)) {
                    flagB = GameState.player.consumableStats[lootCount * 7 + 4];
                    attackBuff = GameState.actorStatTable[4 * flagB];
                    confuseTimer = GameState.actorStatTable[4 * flagB + 1];
                    burnTimer = GameState.actorStatTable[4 * flagB + 2];
                    animPhase = GameState.actorStatTable[4 * flagB + 3];
                }
                // The count drops by one and the entry is removed at 0, as in phase 2.
                GameState.player.consumableStats[lootCount * 7 + 6]--;
                if (GameState.player.consumableStats[lootCount * 7 + 6] <= 0) {
                    removeAt(lootCount, true);
                }
                anchorY = 11;
                break;
            case 9:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 9 plays the attack, redrawing each frame until both animated actors report
                // ready (an enemy of kind 11 counts as ready).
                drawVersusScreen(hero.name);
                drawHpBar(gaugeA);
                drawMpBar(gaugeB);
                drawBars(knockback, hp, guardValue, guardTimer);
                drawSingleBar(bossTimer, aiMode);
                if (hasTarget) {

                    drawEnemyStatus(heroTypeId);
                    // Method attacks use the animated pose only when animFrames is loaded.
                    switch (battleMode) {
                        case 0:
                            drawHeroAndPartner();
                            break;
                        case 1:
                            if (GameState.animFrames == null) {
                                drawHeroAndPartner();

                            } else {
                                drawHeroAnimated();
                            }
                            break;
                        case 2:
                            drawHeroOnly();
                            break;
                    }
                    if (player.ready && (enemy.ready || enemy.kind == 11)) {
                        // A method attack sets the enemy flag chosen by the method's name and its
                        // level from 1 to 3; every other attack sets flag 11.
                        if (battleMode == 1) {
                            if (player.methodNames[actorIndex].equals("太行刀法")) {
                                if (player.methodStats[actorIndex * 6 + 3] == 1) {
                                    enemy.setFlag(12, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 2) {
                                    enemy.setFlag(2, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 3) {
                                    enemy.setFlag(20, true);
                                }
                            } else if (player.methodNames[actorIndex].equals(classNames[0])) {
                                if (player.methodStats[actorIndex * 6 + 3] == 1) {
                                    enemy.setFlag(10, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 2) {
                                    enemy.setFlag(13, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 3) {
                                    enemy.setFlag(13, true);
                                }
                            } else if (player.methodNames[actorIndex].equals(classNames[1])) {
                                if (player.methodStats[actorIndex * 6 + 3] == 1) {
                                    enemy.setFlag(20, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 2) {
                                    enemy.setFlag(19, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 3) {
                                    enemy.setFlag(9, true);
                                }
                            } else if (player.methodNames[actorIndex].equals(classNames[2])) {
                                if (player.methodStats[actorIndex * 6 + 3] == 1) {
                                    enemy.setFlag(7, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 2) {
                                    enemy.setFlag(8, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 3) {
                                    enemy.setFlag(9, true);
                                }
                            } else if (player.methodNames[actorIndex].equals(classNames[3])) {
                                if (player.methodStats[actorIndex * 6 + 3] == 1) {
                                    enemy.setFlag(8, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 2) {
                                    enemy.setFlag(21, true);
                                } else if (player.methodStats[actorIndex * 6 + 3] == 3) {
                                    enemy.setFlag(19, true);
                                }
                            }


                        } else {
                            enemy.setFlag(11, true);
                        }
                        player.equipped[0] = GameState.animFrames[0];
                        anchorY = 10;
                    }
                } else if (canAttack) {
                    drawStatusLabel(lastTileY);
                    switch (attackRange) {
                        case 0:
                            drawWeaponPanel();
                            break;
                        case 1:
                            drawWeaponPanel();
                            break;
                    }

                    if (hero.ready && (enemy.ready || enemy.kind == 11)) {
                        enemy.setFlag(11, true);
                        anchorY = 10;
                    }
                }
                break;
            case 10:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 10 runs at least eight frames, counted in lootId, then waits for the enemy
                // to be ready and resets lootId for phase 11.
                lootId++;
                drawVersusScreen(GameState.hero.name);
                if (hasTarget) {
                    drawStatusLabel(lastTileY);
                    drawEnemyPair(lootId);
                } else {
                    if (canAttack) {
                        drawEnemyStatus(heroTypeId);
                        drawHeroPair(lootId);
                    }
                }
                drawHpBar(gaugeA);
                drawMpBar(gaugeB);
                drawBars(knockback, hp, guardValue, guardTimer);
                drawSingleBar(bossTimer, aiMode);
                if ((lootId >= 8) && (enemy.ready || enemy.kind == 11)) {
                    enemy.setFlag(11, true);
                    lootId = 0;
                    anchorY = 11;
                }
                break;
            case 11:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 11 shows the result for frames 1 to 15, draws nothing for frames 16 to 20,
                // and decides on frame 21 or later.
                lootId++;
                if (lootId < 16) {
                    this.drawVersusScreen(GameState.hero.name);
                    // A status still pending installation is shown as id 0 until phase 12 installs
                    // it.
                    if ((heroTypeId != flagA) && (flagA != 0)) {
                        drawEnemyStatus(0);
                    } else {
                        drawEnemyStatus(heroTypeId);
                    }
                    if ((lastTileY != flagB) && (flagB != 0)) {
                        drawStatusLabel(0);
                    } else {
                        drawStatusLabel(lastTileY);
                    }
                    drawHpBar(gaugeA);
                    drawMpBar(gaugeB);
                    // These draw calls receive the pending changes and the frame count, so the
                    // changes can be shown before phase 12 applies them.
                    drawGaugeWithLabel(bossTimer, aiMode, bestDistance, lootId, flagA);
                    drawDualGauge(knockback, hp, hpChange, guardValue, guardTimer, burnAmount, lootId, flagB);
                    drawStatChanges(hpChange, burnAmount, bestDistance, lootId);
                } else {
                    if (lootId > 20) {
                        // A method level-up waits for key code 4352. The bonus is rescaled per
                        // level, so 30 at level 2 becomes 15 and then 45 at level 3, and the guard
                        // value [1] drops by 100.
                        if (evolving) {
                            drawMenuFrame(1);
                            String words = player.methodNames[actorIndex] + "升至" + (player.methodStats[actorIndex * 6 + 3] + 1) + "级";
                            Game.graphics.setColor(0xff0000);
                            drawCenteredText(words);
                            if (Game.isPressed(4352)) {
                                player.methodStats[actorIndex * 6 + 4] = 0;
                                player.methodStats[actorIndex * 6 + 2] /= player.methodStats[actorIndex * 6 + 3];
                                player.methodStats[actorIndex * 6 + 3]++;
                                player.methodStats[actorIndex * 6 + 2] *= player.methodStats[actorIndex * 6 + 3];
                                player.methodStats[actorIndex * 6 + 1] -= 100;
                                evolving = false;
                                lootId = 0;
                                anchorY = 12;
                            }
                        } else {
                            lootId = 0;
                            anchorY = 12;
                        }
                    }
                }
                break;
            case 12:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 12 commits the pending changes once and resets their markers. With
                // Game.showDebug set, the player's hp and guard are left unchanged, but the clamps
                // and the opponent's hp still run.
                if (hpChange != 99999) {
                    if (!Game.showDebug) {
                        hp += hpChange;
                    }
                    if (hp <= 0) {
                        hp = 0;
                    }
                    if (hp >= knockback) {
                        hp = knockback;
                    }
                    hpChange = 99999;
                }
                if (burnAmount != 0) {
                    if (!Game.showDebug) {
                        guardTimer += burnAmount;
                    }
                    if (guardTimer < 0) {
                        guardTimer = 0;
                    }
                    if (guardTimer > guardValue) {
                        guardTimer = guardValue;
                    }
                    burnAmount = 0;
                }
                if (bestDistance != 99999) {
                    aiMode += bestDistance;
                    if (aiMode < 0) {
                        aiMode = 0;
                    }

                    bestDistance = 99999;
                }
                // A new opponent status recomputes the ratings from their bases: attack rating 170
                // with percent -20 becomes 136.
                if (flagA != 0) {
                    if (heroTypeId != flagA) {
                        heroTypeId = flagA;
                        heroAtkRating = baseAtkRating * (100 + atkBuffPct) / 100;
                        heroDefRating = baseDefRating * (100 + defBuffPct) / 100;
                        bossPhase = alertRange * (100 + retreatHp) / 100;
                        heroBuffed = true;
                    }
                    flagA = 0;
                }
                // An expired status reverts to id 1 and the base values in this same frame, so a
                // duration of 0 or less never lasts a turn.
                if (heroBuffed) {
                    if (animCounter <= 0) {
                        heroTypeId = 1;
                        heroAtkRating = baseAtkRating;
                        heroDefRating = baseDefRating;
                        bossPhase = alertRange;
                        heroBuffed = false;
                    }
                }
                // The player's side is installed and expired the same way, scaling attack, defense
                // and speed.
                if (flagB != 0) {
                    if (lastTileY != flagB) {
                        lastTileY = flagB;
                        attackCooldown = baseAttack * (100 + attackBuff) / 100;
                        baseDefenseNow = baseDefense * (100 + confuseTimer) / 100;
                        heroSpeed = baseSpeed * (100 + burnTimer) / 100;
                        enemyBuffed = true;
                    }
                    flagB = 0;
                }
                if (enemyBuffed) {
                    if (animPhase <= 0) {
                        lastTileY = 1;
                        attackCooldown = baseAttack;
                        baseDefenseNow = baseDefense;
                        heroSpeed = baseSpeed;
                        enemyBuffed = false;
                    }
                }
                // The player's hp is checked first, so if both sides reach 0 on the same turn the
                // battle is lost.
                if (hp == 0) {
                    anchorY = 14;
                } else if (aiMode == 0) {
                    anchorY = 13;
                    Game.stopTracks();
                } else {
                    anchorY = 1;
                }
                break;
            case 13:
                {
                    // Phase 13 hands out the victory rewards in a single frame and moves to phase
                    // 15.
                    dodgeTimer = 0;
                    chaseRange = 0;
                    lootText = "";
                    // nextInt() % 10 ranges from -9 to 9, so the gold is level*20 within 9
                    // percent: 182 to 218 at level 10.
                    blindTimer = hero.level * 20 * (100 + GameState.random.nextInt() % 10) / 100;
                    if (player.level < 99) {
                        ((Actor)GameState.player).exp = ((Actor)GameState.player).exp + expPerTick;
                        // The next level needs cumulative exp equal to the sum of i*i+20 for i up
                        // to the current level: 21, 45, 74. Exp is not reduced, so at most one
                        // level is gained per victory.
                        int next = 0;
                        for (int i = 1; i <= player.level; i++) {
                            next += i * i + 20;
                        }
                        if (((Actor)GameState.player).exp >= next) {
                            // A level-up raises the player's stats and refills hp and guard to the
                            // new totals.
                            player.level++;
                            ((Actor)GameState.player).strength += 3;
                            ((Actor)GameState.player).mp += 12;
                            ((Actor)GameState.player).defense += 8;
                            player.maxMp += 50;
                            ((Actor)GameState.player).hp = totalStat(0);
                            player.guardPool += 50;
                            player.guard = totalStat(1);
                            isDead = true;
                        } else {
                            ((Actor)GameState.player).hp = hp;
                            int Guardleft = player.guardPool * 3 / 10;
                            if (guardTimer + Guardleft >= totalStat(1)) {
                                guardTimer = totalStat(1);
                            } else {
                                guardTimer += Guardleft;
                            }
                            player.guard = guardTimer;
                        }
                    }
                    // While stats[5] is below 3, stats[6] gathers exp; at stats[5]*750 the
                    // non-zero stats 0 to 4 move to the next tier, so 41 at tier 2 becomes 20 and
                    // then 60.
                    if (player.stats[5] < 3) {
                        player.stats[6] += expPerTick;
                        if (player.stats[6] >= player.stats[5] * 750) {
                            for (int s = 0; s < 5; s++) {
                                if (player.stats[s] != 0) {
                                    player.stats[s] /= player.stats[5];
                                }
                            }
                            player.stats[5]++;
                            for (int s = 0; s < 5; s++) {
                                if (player.stats[s] != 0) {
                                    player.stats[s] *= player.stats[5];
                                }
                            }
                            player.stats[6] = 0;
                            expUp = true;
                        }
                    }
                    player.gold = player.gold + blindTimer;
                    // The 1 to 100 roll picks the drop: below 45 nothing, 45 to 49 a skill, 50 to
                    // 54 a method, 55 to 89 an item, and 90 or more an unidentified item. The
                    // level band picks the table.
                    int level_Control = Math.abs(GameState.random.nextInt()) % 100 + 1;
                    if (level_Control >= 45) {
                        if (level_Control >= 45 && level_Control < 50) {
                            if (hero.level >= 1 && hero.level <= 10) {
                                animStep = rollChance(0);
                            } else if (hero.level >= 11 && hero.level <= 26) {
                                animStep = rollChance(1);
                            } else if (hero.level >= 27 && hero.level <= 45) {
                                animStep = rollChance(2);
                            } else if (hero.level >= 46 && hero.level <= 99) {
                                animStep = rollChance(3);
                            }
                            skillCount = countNonEmpty(player.skillList);
                            // A skill is added only when the loop reaches the last entry without
                            // finding it; with an empty list the loop never runs and nothing is
                            // learned.
                            for (int i = 0; i < skillCount; i++) {
                                if (GameState.skillNames[animStep].equals(player.skillList[i])) {
                                    break;
                                }
                                if (i == skillCount - 1) {
                                    addSkill();
                                    lootText = GameState.skillNames[animStep];
                                    isInvincible = true;
                                }
                            }
                        } else if (level_Control >= 50 && level_Control < 55) {
                            if (hero.level >= 1 && hero.level <= 10) {
                                animStep = rollChance(0);
                            } else if (hero.level >= 11 && hero.level <= 26) {
                                animStep = rollChance(1);
                            } else if (hero.level >= 27 && hero.level <= 45) {
                                animStep = rollChance(2);
                            } else if (hero.level >= 46 && hero.level <= 99) {
                                animStep = rollChance(3);
                            }
                            itemCount = countNonEmpty(player.methodNames);
                            for (int i = 0; i < itemCount; i++) {
                                if (GameState.classNames[animStep].equals(player.methodNames[i])) {
                                    break;
                                }
                                if (i == itemCount - 1) {
                                    addMethod();
                                    lootText = GameState.classNames[animStep];
                                    isInvincible = true;
                                }
                            }
                        } else if (level_Control >= 55 && level_Control < 90) {
                            if (hero.level >= 1 && hero.level <= 10) {
                                animStep = rollDrop(0);
                            } else if (hero.level >= 11 && hero.level <= 26) {
                                animStep = rollDrop(1);
                            } else if (hero.level >= 27 && hero.level <= 45) {
                                animStep = rollDrop(2);
                            } else if (hero.level >= 46 && hero.level <= 99) {
                                animStep = rollDrop(3);
                            }
                            // No ownership check is made before addItem.
                            addItem(animStep);
                            lootText = GameState.itemNames[animStep];
                        } else {
                            addSlot(hero.level);
                            lootText = "未鉴定物品";
                        }
                    }
                    anchorY = 15;
                }
                break;
            case 14:
                // Phase 14 marks a defeat for phase 17 and stops the music.
                direction = 2;
                anchorY = 17;
                Game.stopTracks();
                break;
            case 15:
                drawVersusScreen(hero.name);
                drawStatusLabel(lastTileY);
                drawHpBar(gaugeA);
                drawMpBar(gaugeB);
                // Phase 15 shows the win banner for 20 frames and then the gains; it closes after
                // three frames with any key down.
                if (respawnTimer < 20) {
                    respawnTimer++;
                    drawBattleResult(3);
                } else {

                    drawGainScreen();
                    if (critStreak < 3) {
                        if (Game.pressedKeys != 0) {
                            critStreak++;
                        }
                    } else {
                        isInvincible = false;
                        isDead = false;
                        expUp = false;
                        anchorY = 16;
                    }

                }
                break;
            case 16:
                // Phase 16 is the closing transition: frame 0 sets story state for the opponent
                // fought and restores equipment, frame 7 restores the map, and frames 9 to 16 draw
                // the map beneath the transition.
                if (lootId <= 16) {
                    if (lootId == 0) {
                        if (hero.name.equals("猪大戒")) {
                            eventFlagQ = 1;
                            hero.setFlag(2, true);
                        } else if (hero.name.equals("狮子头")) {
                            if (moveSpeed == 2) {
                                moveSpeed = 3;
                            } else {
                                moveSpeed = 1;
                                hero.statusFlags &= ~8;
                            }
                        } else if (hero.name.equals("阿真")) {
                            recruitFlag = 1;
                            hero.setFlag(3, true);
                        } else if (hero.name.equals("大青虫")) {
                            defense = 3;
                            hero.statusFlags &= ~8;
                        } else if (hero.name.equals("小刀")) {
                            chapter = 27;
                            hero.statusFlags &= ~8;
                        } else if (hero.name.equals("关羽")) {
                            animTimer = 1;
                            hero.setFlag(0, true);
                        } else if ((hero.name.equals("杀手"))) {
                            assassinFlag = 1;
                        } else if (hero.name.equals("狂蛇")) {
                            hero.statusFlags &= ~8;
                        } else if (((Actor)hero).classId == 5) {
                            hero.statusFlags &= ~8;
                            hero.setFlag(2, true);
                        } else if (((Actor)hero).classId == 6) {
                            hero.statusFlags &= ~8;
                            hero.setFlag(2, true);
                        } else if (((Actor)hero).classId == 14) {
                            hero.statusFlags &= ~8;
                            hero.setFlag(2, true);
                        } else if (((Actor)hero).classId == 4) {
                            hero.statusFlags &= ~8;
                            hero.setFlag(2, true);
                        } else if (((Actor)hero).classId == 7) {
                            hero.statusFlags &= ~8;
                        } else if (((Actor)hero).classId == 13) {
                            hero.statusFlags &= ~8;
                        } else if (((Actor)hero).classId == 15) {
                            hero.statusFlags &= ~8;
                        }
                        player.equipped[0] = GameState.items[0];
                        player.equipped[1] = GameState.items[1];
                        player.equipped[2] = GameState.items[2];
                        hero.flags[0] = hero.flags[3];
                        player.setFlag(0 + ((Actor)GameState.player).mapId, true);
                        GameState.backgroundImage = null;
                        System.gc();
                    } else if (lootId == 7) {
                        unloadBackgrounds();
                        restoreLevel();
                    } else {
                        if (lootId >= 9) {
                            this.drawView();
                            this.drawActors();
                        }
                        this.drawTransition(lootId);
                    }
                    lootId++;
                } else if (respawnTimer < 6) {
                    respawnTimer++;
                } else {
                    lootId = 0;
                    respawnTimer = 0;
                    // The next game state depends on the opponent; if no name or class matches,
                    // the state is left unchanged while anchorY still returns to 0.
                    if (hero.name.equals("猪大戒")) {
                        Game.changeState(5);
                    } else if (hero.name.equals("阿真")) {
                        Game.changeState(5);
                    } else if (hero.name.equals("狮子头")) {
                        Game.changeState(5);
                    } else if (hero.name.equals("大青虫")) {
                        Game.changeState(4);
                    } else if (hero.name.equals("杀手")) {
                        Game.changeState(5);
                    } else if (hero.name.equals("小杀手")) {
                        Game.changeState(4);
                    } else if (hero.name.equals("关羽")) {
                        Game.changeState(5);
                    } else if (hero.name.equals("小刀")) {
                        Game.changeState(5);
                    } else if (hero.name.equals("狂蛇")) {
                        Game.changeState(5);
                    } else if (((Actor)hero).classId == 5) {
                        Game.changeState(4);
                    } else if (((Actor)hero).classId == 6) {
                        Game.changeState(4);
                    } else if (((Actor)hero).classId == 14) {
                        Game.changeState(4);
                    } else if (((Actor)hero).classId == 4) {
                        Game.changeState(4);
                    } else if (((Actor)hero).classId == 7) {
                        Game.changeState(4);
                    } else if (((Actor)hero).classId == 13) {
                        Game.changeState(5);
                    } else if (((Actor)hero).classId == 15) {
                        Game.changeState(4);
                    }
                    critStreak = 0;
                    anchorY = 0;
                }
                break;
            case 17:
                // Phase 17 shows the outcome and waits for any key. An escape (0) writes hp and
                // guard back and returns to the map in state 4.
                if (this.direction == 0) {
                    dodgeTimer = 0;
                    chaseRange = 0;
                    this.drawBattleResult(direction);
                    if (Game.pressedKeys != 0) {
                        ((Actor)GameState.player).hp = hp;
                        player.guard = guardTimer;
                        hero.joined = true;
                        if (hero.name.equals("食人花")) {
                            hero.setFlag(2, true);
                            hero.statusFlags &= ~8;
                        } else if (hero.name.equals("小蛇")) {
                            hero.setFlag(2, true);
                            hero.statusFlags &= ~8;
                        } else if (hero.name.equals("戾鬼")) {
                            hero.setFlag(2, true);
                            hero.statusFlags &= ~8;
                        } else if (hero.name.equals("小青虫")) {
                            hero.setFlag(2, true);
                            hero.statusFlags &= ~8;
                        } else if (hero.name.equals("阿真")) {
                            hero.setFlag(3, true);
                        } else if (hero.name.equals("猪大戒")) {
                            hero.setFlag(2, true);
                        }
                        GameState.backgroundImage = null;
                        System.gc();
                        unloadBackgrounds();
                        this.restoreLevel();
                        player.equipped[0] = GameState.items[0];
                        player.equipped[1] = GameState.items[1];
                        player.equipped[2] = GameState.items[2];
                        hero.flags[0] = hero.flags[3];
                        player.setFlag(0 + ((Actor)GameState.player).mapId, true);
                        Game.changeState(4);
                        anchorY = 0;
                    }
                } else if (this.direction == 1) {
                    this.drawBattleResult(direction);
                    if (Game.pressedKeys != 0) {
                        anchorY = 1;
                    }
                } else if (this.direction == 4) {
                    this.drawBattleResult(direction);
                    if (Game.pressedKeys != 0) {
                        anchorY = 3;
                    }
                } else if (this.direction == 2) {
                    dodgeTimer = 0;
                    chaseRange = 0;
                    this.drawBattleResult(direction);
                    ((Actor)GameState.player).hp = 5;
                    player.guard = guardTimer;
                    if (Game.pressedKeys != 0) {
                        hero.joined = true;
                        if (hero.name.equals("食人花")) {
                            hero.setFlag(2, true);
                        } else if (hero.name.equals("小蛇")) {
                            hero.setFlag(2, true);
                        } else if (hero.name.equals("戾鬼")) {
                            hero.setFlag(2, true);
                        } else if (hero.name.equals("小青虫")) {
                            hero.setFlag(2, true);
                        } else if (hero.name.equals("阿真")) {
                            hero.setFlag(3, true);
                        } else if (hero.name.equals("猪大戒")) {
                            hero.setFlag(2, true);
                        } else if (hero.name.equals("关羽")) {
                            hero.setFlag(0, true);
                        }
                        GameState.backgroundImage = null;
                        System.gc();
                        unloadBackgrounds();
                        this.restoreLevel();
                        player.equipped[0] = GameState.items[0];
                        player.equipped[1] = GameState.items[1];
                        player.equipped[2] = GameState.items[2];
                        paused = true;
                        hero.flags[0] = hero.flags[3];
                        // Outside save slot 2 the game moves to state 8; in slot 2 the saves are
                        // deleted, saveOrLoadProgress(true) runs, and the game goes to state 2.
                        if (Game.saveSlot != 2) {
                            Game.changeState(8);
                        } else {
                            Game.deleteSaves();
                            Game.slot2Saved = false;
                            Game.saveOrLoadProgress(true);
                            Game.changeState(2);
                        }
                        anchorY = 0;

                    }
                }

                break;
            case 18:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 18, the skill list, uses the same cursor and three-row window as phase 5;
                // key code 8192 goes back to the submenu.
                skillCount = countNonEmpty(GameState.player.skillList);
                drawAssistPanel(comboCount, skillCount, GameState.player.skillList, GameState.player.skillStats);
                if (skillCount > 0) {
                    if (Game.isPressed(4)) {
                        comboCount--;
                        if (comboCount < 0) {
                            comboCount = 0;
                        }
                        if (comboCount < idleTimer) {
                            idleTimer--;
                        }
                    } else if (Game.isPressed(8)) {
                        comboCount++;
                        if (comboCount > skillCount - 1) {
                            comboCount = skillCount - 1;
                        }
                        if (comboCount > idleTimer + 3 - 1) {
                            idleTimer++;
                        }
                    }
                    if (Game.isPressed(4352)) {
                        scoreBonus = comboCount;
                        // A skill whose guard value would take guardTimer below 0 is refused in
                        // phase 20: guard 10 with value -15 gives -5.
                        if ((guardTimer + GameState.player.skillStats[scoreBonus * 3 + 1]) < 0) {
                            pendingReturnState = 18;
                            anchorY = 20;
                            break;
                        }
                        comboCount = 0;
                        fightMenuImage = null;
                        fightMenuImage2 = null;
                        idleTimer = 0;
                        anchorY = 7;
                        break;
                    } else if (Game.isPressed(8192)) {
                        comboCount = 0;
                        idleTimer = 0;
                        anchorY = 4;
                    }
                }
                break;
            case 19:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 19 lists methods the same way; a choice that passes the same guard check
                // starts a method attack in phase 2.
                itemCount = countNonEmpty(GameState.player.methodNames);
                drawMethodPanel(comboCount, GameState.player.methodNames, GameState.player.methodStats, itemCount);
                if (itemCount > 0) {
                    if (Game.isPressed(4)) {
                        comboCount--;
                        if (comboCount < 0) {
                            comboCount = 0;
                        }
                        if (comboCount < idleTimer) {
                            idleTimer--;
                        }
                    } else if (Game.isPressed(8)) {
                        comboCount++;
                        if (comboCount > itemCount - 1) {
                            comboCount = itemCount - 1;
                        }
                        if (comboCount > idleTimer + 3 - 1) {
                            idleTimer++;
                        }
                    }
                    if (Game.isPressed(4352)) {
                        actorIndex = comboCount;
                        if ((guardTimer + GameState.player.methodStats[actorIndex * 6 + 1]) < 0) {
                            pendingReturnState = 19;
                            anchorY = 20;
                            break;
                        }
                        comboCount = 0;
                        idleTimer = 0;
                        fightMenuImage = null;
                        fightMenuImage2 = null;
                        battleMode = 1;
                        anchorY = 2;

                    } else if (Game.isPressed(8192)) {
                        comboCount = 0;
                        idleTimer = 0;
                        anchorY = 4;
                    }
                }
                break;
            case 20:
                if (Game.soundEnabled) {
                    Game.playTrack(1);
                }
                // Phase 20 shows the refusal message for the list that sent it and returns there
                // on any key.
                drawItemResult(pendingReturnState);
                if (Game.pressedKeys != 0) {
                    anchorY = pendingReturnState;
                }
                break;
        }

    }

}
