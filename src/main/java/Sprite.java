import java.io.DataInputStream;

/**
 * Map object with an 8.8 fixed-point position: pixel = pos >> 8, so pixel 100 is stored as 25600.
 * The boxes hold pixel offsets from that position.
 */
public class Sprite {

    public int phase;  // 移动方向或阶段
    public int posX;   // 定点数位置 (实际坐标 = posX >> 8)
    public int posY;   // 定点数位置 (实际坐标 = posY >> 8)
    public int velocityX;  // 速度分量
    public int velocityY;  // 速度分量
    public int kind;       // 精灵类型，用于选择数据和动作
    public SpriteData frameData;  // 帧渲染数据
    public int animation;  // 当前动画索引
    public int flags;      // 标志位 (bit0-3: 四个方向标志)
    public boolean[] facingFlags;  // 四个方向的状态 (0-3)
    public int[] hitBox;   // 碰撞盒 [左,上,右,下]
    public int[] attackBox;  // 攻击盒
    public int[] altHitBox;  // 替代碰撞盒
    public boolean animationEnded;  // 当前动画是否播放完毕
    public int frameIndex;  // 当前帧序号
    public byte frameTick;  // 帧内计时
    public int frameId;    // 当前帧ID
    public String name;    // 精灵名称
    public byte power;     // 战力值
    public int spareO, spareP, spareQ, spareR, spareS, spareT;  // 预留字段
    public byte propFlags; // 事件/传送参数
    public boolean blocked;  // 是否被阻挡
    public int spareU;      // 预留字段

    static byte[] typeLoaded;

    /**
     * Reads one sprite record in field order. Any read error ends parsing silently, and the fields
     * not yet reached keep their previous values.
     */
    public void readFrom(DataInputStream in) {
        try {
            in.skipBytes(2);
            kind = in.readByte();
            // kind indexes both typeLoaded and MenuScreen.frames, so it must be a non-negative
            // index valid for both.
            typeLoaded[kind] = 1;
            frameData = MenuScreen.frames[kind];
            animation = in.readByte();
            flags = in.readByte();
            facingFlags = new boolean[4];
            // Only the low four bits of flags are kept. facingFlags[0] mirrors drawing and
            // reverses the sign of horizontal speed.
            facingFlags[0] = (flags & 0x01) != 0;
            facingFlags[1] = (flags & 0x02) != 0;
            facingFlags[2] = (flags & 0x04) != 0;
            facingFlags[3] = (flags & 0x08) != 0;
            in.readByte();
            // Unsigned 16-bit pixel coordinates become fixed point, e.g. 300 becomes 76800.
            posX = in.readUnsignedShort() << 8;
            posY = in.readUnsignedShort() << 8;
            name = in.readUTF();
            power = in.readByte();
            // The bonus adds 30 and caps at 99, the top of the reward tiers in update: 80 becomes
            // 99.
            if (MainCanvas.bonusUnlocked && MainCanvas.slotIndex == 1) {
                power += 30;
                if (power > 99)
                    power = 99;
            }
            propFlags = in.readByte();
            hitBox = new int[4];
            for (int i = 0; i < 4; i++)
                hitBox[i] = in.readShort();
            altHitBox = new int[4];
            for (int i = 0; i < 4; i++)
                altHitBox[i] = in.readShort();
        } catch (Exception e) {
        }
    }

    /**
     * Restarts the current animation, which also reloads velocities. The attack box is a snapshot
     * in absolute pixels at the current position and does not follow later movement.
     */
    public void computeAttackBox() {
        setAction(animation, true);
        switch (kind) {
            case 4:
            case 5:
            case 6:
            case 14:
                attackBox = new int[4];
                attackBox[0] = (posX >> 8) + hitBox[0];
                attackBox[1] = (posY >> 8) + hitBox[1];
                attackBox[2] = (posX >> 8) + hitBox[2];
                attackBox[3] = (posY >> 8) + hitBox[3];
                break;
            case 8:
                // A patrolling kind 8 starts in phase 2, moving toward smaller x.
                if (animation == 4)
                    phase = 2;
                break;
        }
    }

    public void update() {
        switch (kind) {
            case 8:
                // Patrol: phase 2 steps by -velocityX, phase 3 by +velocityX. When the next cell
                // is blocked, the phase swaps, the sprite steps the other way this tick and
                // facingFlags[0] toggles so drawing mirrors. velocityX itself is not reloaded.
                if (animation == 4) {
                    if (isPathClear()) {
                        if (phase == 2) {
                            posX -= velocityX;
                        } else {
                            posX += velocityX;
                        }
                    } else {
                        if (phase == 2) {
                            phase = 3;
                            posX += velocityX;
                        } else {
                            phase = 2;
                            posX -= velocityX;
                        }
                        facingFlags[0] = !facingFlags[0];
                    }
                } else {
                    // Switching to animation 8 keeps this branch from firing again next tick,
                    // since the branch requires animation 7.
                    if (animation == 7 && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        setAction(8, true);
                        // Power picks one of four reward tiers. Power 0 or below leaves itemIndex2
                        // unchanged.
                        if (power >= 1 && power <= 10) {
                            MenuScreen.itemIndex2 = MenuScreen.rollSkillSlot(0);
                        } else if (power >= 11 && power <= 26) {
                            MenuScreen.itemIndex2 = MenuScreen.rollSkillSlot(1);
                        } else if (power >= 27 && power <= 45) {
                            MenuScreen.itemIndex2 = MenuScreen.rollSkillSlot(2);
                        } else if (power >= 46 && power <= 99) {
                            MenuScreen.itemIndex2 = MenuScreen.rollSkillSlot(3);
                        }
                        // nextInt() % 10 lies in -9..9, so gold is 91% to 109% of power * 20.
                        // Power 50 gives 910 to 1090.
                        MenuScreen.goldReward = power * 20 * (100 + MenuScreen.random.nextInt() % 10) / 100;
                        MenuScreen.player = this;
                        // Sets the party animation to the index equal to its phase, with no
                        // restart if it is already playing.
                        MenuScreen.party.setAction(0 + MenuScreen.party.phase, false);
                        MainCanvas.setScreen(5);
                        break;
                    }
                    // Gates are tested in order. The first match stores its destination number in
                    // fileSize and opens screen 11. The north gate and 回城 check only the block
                    // bit; the others need canPassGate.
                    if (name.equals("北门") && collidesWith(MenuScreen.party, 0) && !isBlockedByGate()) {
                        MenuScreen.fileSize = 1;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("西门") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 2;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("东门") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 3;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("南门") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 4;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("阿花家") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 6;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("张飞家") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 7;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("比武场") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 8;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("回城") && collidesWith(MenuScreen.party, 0) && !isBlockedByGate()) {
                        MenuScreen.fileSize = 0;
                        MainCanvas.setScreen(11);
                        break;
                    }
                    if (name.equals("客栈") && collidesWith(MenuScreen.party, 0) && canPassGate()) {
                        MenuScreen.fileSize = 5;
                        MainCanvas.setScreen(11);
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 14:
                // Chase: moves velocityX along the straight line to the party. isqrt(d² >> 8)
                // returns the fixed-point distance d. For a gap of 3 by 4 pixels (768 and 1024
                // raw), the squares sum to 1638400; >> 8 gives 6400 and isqrt gives 1280 (5 px).
                // So dx = velocityX * 768 / 1280 = 0.6 * velocityX.
                if (canPassGate() && collidesWith(MenuScreen.party, 2) && !blocked && !isBlockedByGate()
                        && MainCanvas.state == 4) {
                    // The squares fit in an int only while each axis gap is below about 181 pixels
                    // (46340 raw). A zero distance gives a zero divisor.
                    int dx = (posX < MenuScreen.party.posX ? velocityX : -velocityX)
                            * Math.abs(posX - MenuScreen.party.posX)
                            / isqrt(Math.abs(
                                    (posX - MenuScreen.party.posX) * (posX - MenuScreen.party.posX))
                                    + Math.abs((posY - MenuScreen.party.posY) * (posY - MenuScreen.party.posY))
                                    >> 8);
                    int dy = (posY < MenuScreen.party.posY ? velocityX : -velocityX)
                            * Math.abs(posY - MenuScreen.party.posY)
                            / isqrt(Math.abs(
                                    (posX - MenuScreen.party.posX) * (posX - MenuScreen.party.posX))
                                    + Math.abs((posY - MenuScreen.party.posY) * (posY - MenuScreen.party.posY))
                                    >> 8);
                    posX += dx;
                    posY += dy;
                }
                break;
        }
    }

    /**
     * Open for the listed gate names when debugFlag2 is set. Otherwise open only when propFlags
     * bit 8 is set.
     */
    public final boolean canPassGate() {
        if ((name.equals("西门") || name.equals("东门") || name.equals("南门")
                || name.equals("张飞家") || name.equals("比武场") || name.equals("客栈"))
                && MainCanvas.debugFlag2) {
            return true;
        }
        if ((propFlags & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Blocked when propFlags bit 1 is set. debugFlag2 unblocks only the north gate.
     */
    public final boolean isBlockedByGate() {
        if (name.equals("北门") && MainCanvas.debugFlag2) {
            return false;
        }
        if ((propFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isFlagTwoSet() {
        if ((propFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isFlagFourSet() {
        if ((propFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Without force, asking for the current animation keeps its frame progress. Otherwise the
     * animation restarts at frame 0, clears animationEnded and reloads velocities.
     */
    public void setAction(int newAnimation, boolean force) {
        if (newAnimation == animation && !force) {
            return;
        }
        animationEnded = false;
        animation = newAnimation;
        frameIndex = 0;
        frameTick = 0;
        frameId = frameData.getFrameIndex(animation, frameIndex);
        loadActionParams();
    }

    /**
     * Each animation owns four actionOffsets slots: slot 0 is horizontal speed, slot 1 vertical.
     * Animation 3 reads indices 12 and 13. Speeds not enabled by actionFlags stay 0.
     */
    public void loadActionParams() {
        byte moveFlags = frameData.actionFlags[animation];
        velocityY = 0;
        velocityX = 0;
        if ((moveFlags & 1) != 0) {
            velocityX = frameData.actionOffsets[animation << 2];
            if (facingFlags[0])
                velocityX = -velocityX;
        }
        if ((moveFlags & 2) != 0) {
            velocityY = frameData.actionOffsets[(animation << 2) + 1];
        }
    }

    /**
     * Draws the current frame, then advances timing; one call is one tick. An error skips the rest
     * of the tick.
     */
    void animateAndDraw(int offsetX, int offsetY) {
        try {
            int drawX = (posX >> 8) - offsetX;
            int drawY = (posY >> 8) - offsetY;
            frameData.draw(drawX, drawY, facingFlags[0], frameId);
            MainCanvas.graphics.setClip(0, 0, 176, 208);
            frameTick++;
            // The second byte of each frame pair is its length in ticks. A length of 3 shows the
            // frame for three calls; 0 or 1 advances on every call.
            if (frameTick < frameData.frameTiming[animation][(frameIndex << 1) + 1]) {
                return;
            }
            frameIndex++;
            if (frameIndex > frameData.frameCounts[animation] - 1) {
                // Kinds 13 and 14 hold the last frame of animation 1; all others loop.
                // animationEnded is set in both cases and stays true until setAction.
                if (kind == 13 && animation == 1 || kind == 14 && animation == 1) {
                    frameIndex--;
                } else {
                    frameIndex = 0;
                }
                animationEnded = true;
            }
            frameId = frameData.getFrameIndex(animation, frameIndex);
            frameTick = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Newton iteration for sqrt(value * 256), so an input scaled by 256 comes back in the same 8.8
     * scale: 6400 gives 1280. value must be positive, since 0 divides by zero. Stops once a step
     * changes the estimate by less than 256.
     */
    public static final int isqrt(int value) {
        int result = value;
        int last = 0;
        while (true) {
            int t = result + value / result * 256;
            t >>= 1;
            int diff = result >= t ? result - t : t - result;
            if (diff < 256) {
                return result;
            }
            result = t;
        }
    }

    /**
     * Overlap test on top-left corners. Boxes overlap when the corner gap on each axis is at most
     * the width or height of the box lying further left or up; touching edges count. Type 0 uses
     * hitBox and type 1 altHitBox. Any other type tests this sprite's attackBox against the
     * other's hitBox, so computeAttackBox must run first.
     */
    final boolean collidesWith(Sprite other, int type) {
        int minHalfW, minHalfH;
        if (type == 0) {
            minHalfW = ((posX >> 8) + hitBox[0] < (other.posX >> 8) + other.hitBox[0])
                    ? hitBox[2] - hitBox[0] : other.hitBox[2] - other.hitBox[0];
            minHalfH = ((posY >> 8) + hitBox[1] < (other.posY >> 8) + other.hitBox[1])
                    ? hitBox[3] - hitBox[1] : other.hitBox[3] - other.hitBox[1];
            if (Math.abs((other.posX >> 8) + other.hitBox[0] - ((posX >> 8) + hitBox[0])) > minHalfW
                    || Math.abs((other.posY >> 8) + other.hitBox[1] - ((posY >> 8) + hitBox[1])) > minHalfH) {
                return false;
            }
        } else if (type == 1) {
            minHalfW = ((posX >> 8) + altHitBox[0] < (other.posX >> 8) + other.altHitBox[0])
                    ? altHitBox[2] - altHitBox[0] : other.altHitBox[2] - other.altHitBox[0];
            minHalfH = ((posY >> 8) + altHitBox[1] < (other.posY >> 8) + other.altHitBox[1])
                    ? altHitBox[3] - altHitBox[1] : other.altHitBox[3] - other.altHitBox[1];
            if (Math.abs((other.posX >> 8) + other.altHitBox[0] - ((posX >> 8) + altHitBox[0])) > minHalfW
                    || Math.abs((other.posY >> 8) + other.altHitBox[1] - ((posY >> 8) + altHitBox[1])) > minHalfH) {
                return false;
            }
        } else {
            minHalfW = attackBox[0] < (other.posX >> 8) + other.hitBox[0]
                    ? attackBox[2] - attackBox[0] : other.hitBox[2] - other.hitBox[0];
            minHalfH = attackBox[1] < (other.posY >> 8) + other.hitBox[1]
                    ? attackBox[3] - attackBox[1] : other.hitBox[3] - other.hitBox[1];
            if (Math.abs((other.posX >> 8) + other.hitBox[0] - attackBox[0]) > minHalfW
                    || Math.abs((other.posY >> 8) + other.hitBox[1] - attackBox[1]) > minHalfH) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the edge facing the phase at the next position: 0 is the bottom row, 1 the top row, 2
     * the left column, 3 the right column. A tile with bit 0x100 blocks, and an edge off the map
     * counts as blocked. Any other phase is always clear.
     */
    final boolean isPathClear() {
        switch (phase) {
            case 0: {
                int startX = (posX >> 8) + hitBox[0];
                int startY = (posY + velocityY >> 8) + hitBox[3];
                int endX = (posX >> 8) + hitBox[2];
                int endY = (posY + velocityY >> 8) + hitBox[3];
                int startIdx = tileIndex(startX, startY);
                int endIdx = tileIndex(endX, endY);
                if (startIdx == -1 || endIdx == -1)
                    return false;
                for (int i = startIdx; i <= endIdx; i++) {
                    if ((MenuScreen.shortBuffer[i] & 0x100) != 0)
                        return false;
                }
                break;
            }
            case 1: {
                int startX = (posX >> 8) + hitBox[0];
                int startY = (posY + velocityY >> 8) + hitBox[1];
                int endX = (posX >> 8) + hitBox[2];
                int endY = (posY + velocityY >> 8) + hitBox[1];
                int startIdx = tileIndex(startX, startY);
                int endIdx = tileIndex(endX, endY);
                if (startIdx == -1 || endIdx == -1)
                    return false;
                for (int i = startIdx; i <= endIdx; i++) {
                    if ((MenuScreen.shortBuffer[i] & 0x100) != 0)
                        return false;
                }
                break;
            }
            case 2: {
                int startX = (posX + velocityX >> 8) + hitBox[0];
                int startY = (posY >> 8) + hitBox[1];
                int endX = (posX + velocityX >> 8) + hitBox[0];
                int endY = (posY >> 8) + hitBox[3];
                int startIdx = tileIndex(startX, startY);
                int endIdx = tileIndex(endX, endY);
                if (startIdx == -1 || endIdx == -1)
                    return false;
                // The column scan steps one map row at a time, drawX tiles per row.
                for (int i = startIdx; i <= endIdx; i += MenuScreen.drawX) {
                    if ((MenuScreen.shortBuffer[i] & 0x100) != 0)
                        return false;
                }
                break;
            }
            case 3: {
                int startX = (posX + velocityX >> 8) + hitBox[2];
                int startY = (posY >> 8) + hitBox[1];
                int endX = (posX + velocityX >> 8) + hitBox[2];
                int endY = (posY >> 8) + hitBox[3];
                int startIdx = tileIndex(startX, startY);
                int endIdx = tileIndex(endX, endY);
                if (startIdx == -1 || endIdx == -1)
                    return false;
                for (int i = startIdx; i <= endIdx; i += MenuScreen.drawX) {
                    if ((MenuScreen.shortBuffer[i] & 0x100) != 0)
                        return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Row-major index into a map of drawX by drawY tiles, 16 pixels each. x 40, y 20 with drawX 30
     * gives 2 + 30 = 32. Points outside the map return -1.
     */
    final int tileIndex(int x, int y) {
        if (x >= 0 && x < MenuScreen.drawX * 16 && y >= 0 && y < MenuScreen.drawY * 16) {
            return x / 16 + y / 16 * MenuScreen.drawX;
        }
        return -1;
    }

    /**
     * Same corner test as collidesWith, against a 176 by 208 rectangle at the camera offset. True
     * when the hit box overlaps that screen area.
     */
    public final boolean isNearTarget() {
        int halfW = (posX >> 8) + hitBox[0] < MenuScreen.cameraOffsetX
                ? hitBox[2] - hitBox[0] : 176;
        int halfH = (posY >> 8) + hitBox[1] < MenuScreen.cameraOffsetY
                ? hitBox[3] - hitBox[1] : 208;
        if (Math.abs(MenuScreen.cameraOffsetX - ((posX >> 8) + hitBox[0])) > halfW
                || Math.abs(MenuScreen.cameraOffsetY - ((posY >> 8) + hitBox[1])) > halfH) {
            return false;
        }
        return true;
    }
}
