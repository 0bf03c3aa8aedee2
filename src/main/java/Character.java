import java.io.DataInputStream;

public final class Character extends Actor {

    public Item[] sprites; //英雄图集
    public int gold, maxHp, mp, maxMp;
    public String weaponName; //武器名称
    public int[] weaponStats = new int[6]; //武器基础属性
    public String[] weaponBag = new String[10]; //携带的武器
    public int[] weaponBagStats = new int[60]; //携带武器的属性
    public static final int[] WEAPON_BASE = {0, 0, 5, 3, 0, 50};
    public String helmetName; //头盔名称
    public int[] helmetStats = new int[6];
    public String[] helmetBag = new String[5];
    public int[] helmetBagStats = new int[30];
    public static final int[] HELMET_BASE = {0, 0, 0, 5, 0, 100};
    public String armorName; //胸甲名称
    public int[] armorStats = new int[6];
    public String[] armorBag = new String[5];
    public int[] armorBagStats = new int[30];
    public static final int[] ARMOR_BASE = {0, 0, 0, 5, 0, 100};
    public String shoesName; //鞋子
    public int[] shoesStats = new int[6];
    public String[] shoesBag = new String[5];
    public int[] shoesBagStats = new int[30];
    public static final int[] SHOES_BASE = {0, 0, 0, 3, 0, 50};
    public String bookName; //心法名称
    public int[] bookStats = new int[7];
    public String[] bookBag = new String[5];
    public int[] bookBagStats = new int[35];
    public static final int[] BOOK_BASE = {0, 0, 10, 0, 0, 1, 0};
    public int[] unidentifiedItems = new int[10];
    public String[] consumableNames = new String[10];
    public int[] consumableData = new int[70];
    public static final String[] START_CONSUMABLE_NAMES = {"炸鸡腿", "灵芝", "巨无霸"};
    public static final int[] START_CONSUMABLE_DATA = {1, 30, 0, 0, 0, 400, 3, 1, 0, 80, 0, 0, 1200, 1, 1, 60, 0, 0, 0, 900, 1};
    public String[] methodNames = new String[5]; //招式名称
    public int[] methodStats = new int[30]; //招式属性
    public static final int[] METHOD_BASE = {0, -100, 15, 1, 0, 0};
    public String[] skillList = new String[6]; //功夫名称
    public int[] skillStats = new int[18]; //功夫属性
    public static final String[] START_SKILL_NAMES = {"回春诀", "七杀诀"};
    public static final int[] SKILL_BASE = {40, -500, 0, 0, -700, 5};

    public final void initialize() {
        int i;
        weaponName = "普通的断甲刀";
        helmetName = "普通的头巾";
        armorName = "普通的麻布衣";
        shoesName = "普通的草鞋";
        bookName = "玄武真经";
        // Runs to 6 for all five stat arrays. bookStats has a seventh entry, so index 6 is copied
        // separately after the loop.
        for (i = 0; i < 6; i++) {
            weaponStats[i] = WEAPON_BASE[i];
            helmetStats[i] = HELMET_BASE[i];
            armorStats[i] = ARMOR_BASE[i];
            shoesStats[i] = SHOES_BASE[i];
            bookStats[i] = BOOK_BASE[i];
        }
        bookStats[6] = BOOK_BASE[6];
        gold = 100;
        facing = 1;
        // facing and level must be set before the stats below, which are derived from
        // level. With level 1 the factor is 2.
        level = 1;
        // Both start at 2 * 50 + 50 = 150.
        hp = maxHp = (level + 1) * 50 + 50;
        // Both start at 150, the same formula as hp.
        maxMp = mp = (level + 1) * 50 + 50;
        // Gives 2 * 12 + 50 = 74.
        attackPower = (level + 1) * 12 + 50;
        // Gives 2 * 8 + 22 = 38.
        defensePower = (level + 1) * 8 + 22;
        // Gives 2 * 3 + 17 = 23.
        agility = (level + 1) * 3 + 17;

        for (i = 0; i < 10; i++) {
            // Only the first two of the three START_CONSUMABLE_NAMES are given to a new hero.
            consumableNames[i] = (i < 2 ? START_CONSUMABLE_NAMES[i] : "");
        }
        // consumableData uses 7 ints per consumable, 10 * 7 = 70. The first 14 entries are the data for
        // the two starting consumables.
        for (i = 0; i < 70; i++) {
            consumableData[i] = (i < 14 ? START_CONSUMABLE_DATA[i] : 0);
        }
        for (i = 0; i < 5; i++) {
            methodNames[i] = (i == 0 ? "太行刀法" : "");
        }
        for (i = 0; i < 30; i++) {
            methodStats[i] = (i < 6 ? METHOD_BASE[i] : 0);
        }
        for (i = 0; i < 6; i++) {
            skillList[i] = (i < 2 ? START_SKILL_NAMES[i] : "");
        }
        for (i = 0; i < 18; i++) {
            skillStats[i] = (i < 6 ? SKILL_BASE[i] : 0);
        }

        for (i = 0; i < 10; i++) {
            weaponBag[i] = "";
        }
        for (i = 0; i < 5; i++) {
            helmetBag[i] = "";
            armorBag[i] = "";
            shoesBag[i] = "";
        }

        // Copies entries 1 to 4 of the GameState book tables into slots 0 to 3, skipping entry 0. Book
        // data uses 7 ints per slot, so slot 1 reads internalSkillTable[14..20] into bookBagStats[7..13].
        for (i = 0; i < 4; i++) {
            bookBag[i] = GameState.internalSkillNames[i + 1];
            for (int j = 0; j < 7; j++) {
                bookBagStats[(i * 7) + j] = GameState.internalSkillTable[((i + 1) * 7) + j];
            }
        }
        // Slot 4 is left empty. Its data stays 0 because a new int array starts at 0.
        bookBag[4] = "";
        // -1 marks all ten unidentifiedItems slots as empty.
        for (i = 0; i < 10; i++) {
            unidentifiedItems[i] = -1;
        }
    }

    public final void readFrom(DataInputStream stream) {
        try {
            // The field order must match the data exactly: 2 skipped bytes, type, animation,
            // flags, one ignored byte, x, y, name, level, flags, then two boxes of 4
            // shorts each.
            stream.skipBytes(2);
            type = stream.readByte();
            // sprites is assigned only when type is 0, using the three shared GameState items.
            if (type == 0) {
                sprites = new Item[3];
                for (int i = 0; i < 3; i++) {
                    typeInUse[i] = 1;
                    sprites[i] = GameState.items[i];
                }
            }
            animation = stream.readByte();
            flags = stream.readByte();
            mirrorFlags = new boolean[4];
            // Bits 0 to 3 of flags become the four mirrorFlags. mirrorFlags[0] mirrors drawing
            // and horizontal speed.
            mirrorFlags[0] = ((flags & 1) != 0);
            mirrorFlags[1] = ((flags & 2) != 0);
            mirrorFlags[2] = ((flags & 4) != 0);
            mirrorFlags[3] = ((flags & 8) != 0);
            // This byte is read only to keep the stream aligned.
            stream.readByte();
            // x << 8 和 y << 8 ，就是 x * 256 和 y * 256 ，此代码将坐标转为适合本引擎的数据
            posX = stream.readUnsignedShort() << 8;
            posY = stream.readUnsignedShort() << 8;
            name = stream.readUTF();
            level = stream.readByte();
            flags = stream.readByte();
            hitBox = new int[4];
            for (int i = 0; i < 4; i++) {
                hitBox[i] = stream.readShort();
            }
            solidBox = new int[4];
            for (int i = 0; i < 4; i++) {
                solidBox[i] = stream.readShort();
            }
        } catch (Exception ignored) {
        }
    }

    public final void setAnimation(int newAnimation, boolean force) {
        // Asking for the running animation again does nothing unless force is set. This is what
        // lets update() call it every frame without restarting the animation.
        if ((newAnimation == this.animation) && (!force)) {
            return;
        }
        this.animationEnded = false;
        this.animation = newAnimation;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.frameId = this.sprites[0].getFrameIndex(this.animation, this.frameIndex);
        // This must run after animation is set, because it indexes the tables by the new
        // animation.
        loadActionParams();
    }

    public final void loadActionParams() {
        // Each action has 4 offsets. Bit 0 of its flags enables the x speed at offset 0, and bit 1
        // enables the y speed at offset 1.
        byte moveFlags = this.sprites[0].actionFlags[this.animation];
        this.velocityY = (this.velocityX = 0);
        if ((moveFlags & 0x1) != 0) {
            this.velocityX = this.sprites[0].actionOffsets[(this.animation << 2)];
            if (this.mirrorFlags[0]) {
                this.velocityX = (-this.velocityX);
            }
        }
        if ((moveFlags & 0x2) != 0) {
            this.velocityY = this.sprites[0].actionOffsets[(this.animation << 2) + 1];
        }
        if (GameCanvas.debugCheats) {
            // In debug mode both speeds are multiplied by 4.
            this.velocityX <<= 2;
            this.velocityY <<= 2;
        }
    }

    final void draw(int cameraX, int cameraY) {
        try {
            // Positions are stored multiplied by 256, so >> 8 turns them back into pixels.
            int screenX = (this.posX >> 8) - cameraX;
            int screenY = (this.posY >> 8) - cameraY;
            // Layers 1 and 2 are drawn only when layer 0 uses image set 0. When facing is 0, layer
            // 2 is drawn behind the body; otherwise both extra layers are drawn on top.
            if (this.facing != 0) {
                this.sprites[0].draw(screenX, screenY, this.mirrorFlags[0], this.frameId);
                if (this.sprites[0].imageSetIndex == 0) {
                    if (this.sprites[1] != null) {
                        this.sprites[1].draw(screenX, screenY, this.mirrorFlags[0], this.frameId);
                    }
                    if (this.sprites[2] != null) {
                        this.sprites[2].draw(screenX, screenY, this.mirrorFlags[0], this.frameId);
                    }
                }
            } else {
                if ((this.sprites[0].imageSetIndex == 0) && (this.sprites[2] != null)) {
                    this.sprites[2].draw(screenX, screenY, this.mirrorFlags[0], this.frameId);
                }
                this.sprites[0].draw(screenX, screenY, this.mirrorFlags[0], this.frameId);
                if ((this.sprites[0].imageSetIndex == 0) && (this.sprites[1] != null)) {
                    this.sprites[1].draw(screenX, screenY, this.mirrorFlags[0], this.frameId);
                }
            }
            // Resets the clip to the full 176 x 208 screen after drawing.
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            this.frameTick++;
            // frameTiming holds two values per frame, and the second is the frame's duration in
            // ticks. For example, frameIndex 2 reads entry 5.
            if (this.frameTick < this.sprites[0].frameTiming[this.animation][(this.frameIndex << 1) + 1]) {
                return;
            }
            this.frameIndex++;
            if (this.frameIndex > this.sprites[0].frameCounts[this.animation] - 1) {
                this.frameIndex = 0;
                this.animationEnded = true;
            }
            this.frameId = this.sprites[0].getFrameIndex(this.animation, this.frameIndex);
            this.frameTick = 0;
        } catch (Exception ignored) {
        }
    }

    public final void initAfterLoad() {
        // Sets facing 1, then forces the current animation to restart from frame 0.
        this.facing = 1;
        setAnimation(this.animation, true);
    }

    public final void update() {
        // Checks the four direction keys. If several are held, the last check wins, so key 2 beats
        // 1, 1 beats 4, and 4 beats 8. Facing p selects idle action p or walking action 4 + p.
        if ((GameCanvas.prevKeyMask & 0xF) != 0) {
            if (GameCanvas.isHeld(8)) {
                this.facing = 0;
            }
            if (GameCanvas.isHeld(4)) {
                this.facing = 1;
            }
            if (GameCanvas.isHeld(1)) {
                this.facing = 2;
            }
            if (GameCanvas.isHeld(2)) {
                this.facing = 3;
            }
            setAnimation(4 + this.facing, false);
        } else {
            setAnimation(0 + this.facing, false);
        }
        // The step is applied first. checkTouchContact and checkSolidContact may then take it back.
        boolean stepped = isPathClear();
        if (stepped) {
            this.posX += this.velocityX;
            this.posY += this.velocityY;
        }
        checkTouchContact();
        if (checkSolidContact() && stepped) {
            this.posX -= this.velocityX;
            this.posY -= this.velocityY;
        }
    }

    final boolean checkSolidContact() {
        // Starts at index 1, so actors[0] is never tested.
        for (int i = 1; i < GameState.actors.length; i++) {
            if ((GameState.actors[i].isOnScreen()) && (GameState.actors[i].isEnabled()) && (collidesWith(GameState.actors[i], 1))) {
                if ((GameState.actors[i].fightsOnTouch()) && (!GameState.actors[i].contactHandled)) {
                    GameState.touchedActor = GameState.actors[i];
                    GameCanvas.changeState(6);
                }
                // Returns on the first actor hit, so at most one actor can open screen 6 per
                // frame.
                return true;
            }
        }
        return false;
    }

    final void checkTouchContact() {
        for (int i = 1; i < GameState.actors.length; i++) {
            if ((GameState.actors[i].isOnScreen()) && (GameState.actors[i].isEnabled()) && (collidesWith(GameState.actors[i], 0))) {
                if ((GameState.actors[i].isTalker()) && (GameState.actors[i].talksOnTouch())) {
                    this.posX -= this.velocityX;
                    this.posY -= this.velocityY;
                    setAnimation(0 + this.facing, true);
                    GameCanvas.changeState(5);
                    GameState.touchedActor = GameState.actors[i];
                } else if ((GameState.actors[i].isTalker()) && (!GameState.actors[i].talksOnTouch()) && (!GameState.actors[i].contactHandled)) {
                    GameState.showTalkBubble = true;
                    GameState.talkBubbleX = (GameState.actors[i].posX >> 8);
                    if (GameState.actors[i].name.equals("小广告")) {
                        GameState.talkBubbleY = ((GameState.actors[i].posY >> 8) + 40);
                    } else{
                        GameState.talkBubbleY = (GameState.actors[i].posY >> 8);
                    }
                    if (GameCanvas.isPressed(256)) {
                        this.posX -= this.velocityX;
                        this.posY -= this.velocityY;
                        setAnimation(0 + this.facing, true);
                        GameCanvas.changeState(5);
                        GameState.touchedActor = GameState.actors[i];
                    }
                }
            } else {
                // Because of short-circuit evaluation, respawnCounter only counts for the named monsters
                // while isEnabled is false. The post-increment compares the old value, so bit 8
                // is set on the 302nd such frame.
                GameState.actors[i].contactHandled = false;
                // 这些怪物离开后计数超过300帧，重新置位标志8
                if (((GameState.actors[i].name.equals("食人花")) || (GameState.actors[i].name.equals("小蛇"))
                        || (GameState.actors[i].name.equals("戾鬼")) || (GameState.actors[i].name.equals("小青虫")))
                        && (!GameState.actors[i].isEnabled()) && (GameState.actors[i].respawnCounter++ > 300)) {
                    GameState.actors[i].respawnCounter = 0;
                    GameState.actors[i].flags |= 8;
                }
            }
        }
    }

    /**
     * category must be 0 to 3. Returns true only when every name in that bag is non-empty.
     */
    public final boolean isBagFull(int category) {
        String[] names = null;
        int filledCount = 0;
        if (category == 0) {
            names = this.weaponBag;
        } else if (category == 1) {
            names = this.helmetBag;
        } else if (category == 2) {
            names = this.armorBag;
        } else if (category == 3) {
            names = this.shoesBag;
        }
        for (int j = 0; j < names.length; j++) {
            if (!names[j].equals("")) {
                filledCount++;
            }
        }
        if (filledCount == names.length) {
            return true;
        }
        return false;
    }

    // bagIndex 为 -1 时放入第一个空位
    public final void storeInBag(int category, String itemName, int[] itemStats, int bagIndex) {
        String[] names = null;
        int[] data = null;
        if (category == 0) {
            names = this.weaponBag;
            data = this.weaponBagStats;
        } else if (category == 1) {
            names = this.helmetBag;
            data = this.helmetBagStats;
        } else if (category == 2) {
            names = this.armorBag;
            data = this.armorBagStats;
        } else if (category == 3) {
            names = this.shoesBag;
            data = this.shoesBagStats;
        }
        // With -1, this call needs at least one empty name, so check isBagFull first. Otherwise
        // the search reaches names.length and the write fails.
        if (bagIndex == -1) {
            int i;
            for (i = 0; (i < names.length) && (!names[i].equals("")); i++) {
            }
            names[i] = itemName;
            // Slot data uses 6 ints per slot, so slot 2 fills data[12..17]. itemStats needs at
            // least 6 entries.
            for (int j = 0; j < 6; j++) {
                data[(i * 6 + j)] = itemStats[j];
            }
        } else {
            names[bagIndex] = itemName;
            for (int i = 0; i < 6; i++) {
                data[(bagIndex * 6 + i)] = itemStats[i];
            }
        }
    }
}
