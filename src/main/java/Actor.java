import java.io.DataInputStream;

/**
 * Map object with an 8.8 fixed-point position: pixel = pos >> 8, so pixel 100 is stored as 25600.
 * The boxes hold pixel offsets from that position.
 */
public class Actor {

    public int facing;  // 移动方向或阶段
    public int posX;   // 定点数位置 (实际坐标 = posX >> 8)
    public int posY;   // 定点数位置 (实际坐标 = posY >> 8)
    public int velocityX;  // 速度分量
    public int velocityY;  // 速度分量
    public int type;       // 精灵类型，用于选择数据和动作
    public Item frameData;  // 帧渲染数据
    public int animation;  // 当前动画索引
    public int flags;      // 事件标志位 (1 可对话, 2 自动对话, 4 战斗, 8 显示); 读取时先暂存四个方向标志
    public boolean[] mirrorFlags;  // 记录中的四个标志: [0] 水平镜像, [3] 战斗时暂存 [0]
    public int[] hitBox;   // 碰撞盒 [左,上,右,下]
    public int[] chaseArea;  // 追击范围
    public int[] solidBox;  // 实体碰撞盒
    public boolean animationEnded;  // 当前动画是否播放完毕
    public int frameIndex;  // 当前帧序号
    public byte frameTick;  // 帧内计时
    public int frameId;    // 当前帧ID
    public String name;    // 精灵名称
    public byte level;     // 战力值
    public int hp, exp, attackPower, defensePower, agility, statusId;  // 生命、经验、攻击、防御、敏捷、战斗初始状态
    public boolean contactHandled;  // 本次接触已处理，离开接触后清除
    public int respawnCounter;      // 怪物隐藏后的帧计数，超过 300 重新显示

    static byte[] typeInUse;
    static boolean isMonster;

    /**
     * Reads one sprite record in field order. Any read error ends parsing silently, and the fields
     * not yet reached keep their previous values.
     */
    public void readFrom(DataInputStream in) {
        try {
            in.skipBytes(2);
            type = in.readByte();
            // type indexes both typeInUse and GameState.items, so it must be a non-negative
            // index valid for both.
            typeInUse[type] = 1;
            frameData = GameState.items[type];
            animation = in.readByte();
            flags = in.readByte();
            mirrorFlags = new boolean[4];
            // Only the low four bits of flags are kept. mirrorFlags[0] mirrors drawing and
            // reverses the sign of horizontal speed.
            mirrorFlags[0] = (flags & 0x01) != 0;
            mirrorFlags[1] = (flags & 0x02) != 0;
            mirrorFlags[2] = (flags & 0x04) != 0;
            mirrorFlags[3] = (flags & 0x08) != 0;
            in.readByte();
            // Unsigned 16-bit pixel coordinates become fixed point, e.g. 300 becomes 76800.
            posX = in.readUnsignedShort() << 8;
            posY = in.readUnsignedShort() << 8;
            name = in.readUTF();
            level = in.readByte();
            // The bonus adds 30 and caps at 99, the top of the reward tiers in update: 80 becomes
            // 99.
            if (GameCanvas.bonusUnlocked && GameCanvas.saveSlot == 1) {
                level = (byte) Math.min(level + 30, 99);
            }
            // The event bits replace the facing byte, which mirrorFlags now hold.
            flags = in.readByte();
            hitBox = new int[4];
            for (int i = 0; i < 4; i++)
                hitBox[i] = in.readShort();
            solidBox = new int[4];
            for (int i = 0; i < 4; i++)
                solidBox[i] = in.readShort();
        } catch (Exception e) {
        }
    }

    /**
     * Restarts the current animation, which also reloads velocities. For kinds 4, 5, 6 and 14, chaseArea is a
     * snapshot in absolute pixels at the current position and does not follow later movement.
     */
    public void initAfterLoad() {
        setAnimation(animation, true);
        switch (type) {
            case 4:
            case 5:
            case 6:
            case 14:
                chaseArea = new int[4];
                chaseArea[0] = (posX >> 8) + hitBox[0];
                chaseArea[1] = (posY >> 8) + hitBox[1];
                chaseArea[2] = (posX >> 8) + hitBox[2];
                chaseArea[3] = (posY >> 8) + hitBox[3];
                break;
            case 8:
                // A patrolling type 8 starts in facing 2, moving toward smaller x.
                if (animation == 4)
                    facing = 2;
                break;
        }
    }

    public void update() {
        switch (type) {
            case 8:
                // Patrol: facing 2 steps by -velocityX, facing 3 by +velocityX. When the next cell
                // is blocked, the facing swaps, the sprite steps the other way this tick and
                // mirrorFlags[0] toggles so drawing mirrors. velocityX itself is not reloaded.
                if (animation == 4) {
                    if (isPathClear()) {
                        if (facing == 2) {
                            posX -= velocityX;
                        } else {
                            posX += velocityX;
                        }
                    } else {
                        if (facing == 2) {
                            facing = 3;
                            posX += velocityX;
                        } else {
                            facing = 2;
                            posX -= velocityX;
                        }
                        mirrorFlags[0] = !mirrorFlags[0];
                    }
                } else {
                    // Switching to animation 8 keeps this branch from firing again next tick,
                    // since the branch requires animation 7.
                    if (animation == 7 && collidesWith(GameState.player, 0) && isEnabled()) {
                        setAnimation(8, true);
                        // The level picks one of four reward tiers. A level of 0 or below leaves chestItemIndex
                        // unchanged.
                        if (level >= 1 && level <= 10) {
                            GameState.chestItemIndex = GameState.rollDrop(0);
                        } else if (level >= 11 && level <= 26) {
                            GameState.chestItemIndex = GameState.rollDrop(1);
                        } else if (level >= 27 && level <= 45) {
                            GameState.chestItemIndex = GameState.rollDrop(2);
                        } else if (level >= 46 && level <= 99) {
                            GameState.chestItemIndex = GameState.rollDrop(3);
                        }
                        // nextInt() % 10 lies in -9..9, so gold is 91% to 109% of level * 20.
                        // Level 50 gives 910 to 1090.
                        GameState.money = level * 20 * (100 + GameState.random.nextInt() % 10) / 100;
                        GameState.touchedActor = this;
                        // Sets the player's animation to the index equal to its facing, with no
                        // restart if it is already playing.
                        GameState.player.setAnimation(0 + GameState.player.facing, false);
                        GameCanvas.changeState(5);
                        break;
                    }
                    // Gates are tested in order. The first match stores its destination number in
                    // GameState.targetLevel and opens screen 11. The north gate and 回城 check only the talk
                    // bit; the others need isEnabled.
                    if (name.equals("北门") && collidesWith(GameState.player, 0) && !isTalker()) {
                        GameState.targetLevel = 1;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("西门") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 2;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("东门") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 3;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("南门") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 4;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("阿花家") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 6;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("张飞家") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 7;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("比武场") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 8;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("回城") && collidesWith(GameState.player, 0) && !isTalker()) {
                        GameState.targetLevel = 0;
                        GameCanvas.changeState(11);
                        break;
                    }
                    if (name.equals("客栈") && collidesWith(GameState.player, 0) && isEnabled()) {
                        GameState.targetLevel = 5;
                        GameCanvas.changeState(11);
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 14:
                // Chase: moves velocityX along the straight line to the player. fixedSqrt(d² >> 8)
                // returns the fixed-point distance d. For a gap of 3 by 4 pixels (768 and 1024
                // raw), the squares sum to 1638400; >> 8 gives 6400 and fixedSqrt gives 1280 (5 px).
                // So dx = velocityX * 768 / 1280 = 0.6 * velocityX.
                if (isEnabled() && collidesWith(GameState.player, 2) && !contactHandled && !isTalker()
                        && GameCanvas.state == 4 && (Math.abs(posX - GameState.player.posX) >= 16
                                || Math.abs(posY - GameState.player.posY) >= 16)) {
                    // The squares fit in an int only while each axis gap is below about 181 pixels
                    // (46340 raw). Closer than 16 raw on both axes the distance is 0 and the chase
                    // stops.
                    int dx = (posX < GameState.player.posX ? velocityX : -velocityX)
                            * Math.abs(posX - GameState.player.posX)
                            / fixedSqrt(Math.abs(
                                    (posX - GameState.player.posX) * (posX - GameState.player.posX))
                                    + Math.abs((posY - GameState.player.posY) * (posY - GameState.player.posY))
                                    >> 8);
                    int dy = (posY < GameState.player.posY ? velocityX : -velocityX)
                            * Math.abs(posY - GameState.player.posY)
                            / fixedSqrt(Math.abs(
                                    (posX - GameState.player.posX) * (posX - GameState.player.posX))
                                    + Math.abs((posY - GameState.player.posY) * (posY - GameState.player.posY))
                                    >> 8);
                    posX += dx;
                    posY += dy;
                }
                break;
        }
    }

    /**
     * Open for the listed gate names when debugOpenGates is set. Otherwise open only when flags
     * bit 8 is set.
     */
    public final boolean isEnabled() {
        if ((name.equals("西门") || name.equals("东门") || name.equals("南门")
                || name.equals("张飞家") || name.equals("比武场") || name.equals("客栈"))
                && GameCanvas.debugOpenGates) {
            return true;
        }
        if ((flags & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when flags bit 1 (talks on select) is set; debugOpenGates clears it for the north gate only.
     */
    public final boolean isTalker() {
        if (name.equals("北门") && GameCanvas.debugOpenGates) {
            return false;
        }
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean talksOnTouch() {
        if ((flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean fightsOnTouch() {
        if ((flags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Without force, asking for the current animation keeps its frame progress. Otherwise the
     * animation restarts at frame 0, clears animationEnded and reloads velocities.
     */
    public void setAnimation(int newAnimation, boolean force) {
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
            if (mirrorFlags[0])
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
    void draw(int cameraX, int cameraY) {
        try {
            int drawX = (posX >> 8) - cameraX;
            int drawY = (posY >> 8) - cameraY;
            frameData.draw(drawX, drawY, mirrorFlags[0], frameId);
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            frameTick++;
            // The second byte of each frame pair is its length in ticks. A length of 3 shows the
            // frame for three calls; 0 or 1 advances on every call.
            if (frameTick < frameData.frameTiming[animation][(frameIndex << 1) + 1]) {
                return;
            }
            frameIndex++;
            if (frameIndex > frameData.frameCounts[animation] - 1) {
                // Kinds 13 and 14 hold the last frame of animation 1; all others loop.
                // animationEnded is set in both cases and stays true until setAnimation.
                if (type == 13 && animation == 1 || type == 14 && animation == 1) {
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
    public static final int fixedSqrt(int value) {
        int result = value;
        while (true) {
            int next = result + value / result * 256;
            next >>= 1;
            int diff = result >= next ? result - next : next - result;
            if (diff < 256) {
                return result;
            }
            result = next;
        }
    }

    /**
     * Overlap test on top-left corners. Boxes overlap when the corner gap on each axis is at most
     * the width or height of the box lying further left or up; touching edges count. boxKind 0 uses
     * hitBox and boxKind 1 solidBox. Any other boxKind tests this sprite's chaseArea against the
     * other's hitBox, so initAfterLoad must run first.
     */
    final boolean collidesWith(Actor other, int boxKind) {
        int spanW, spanH;
        if (boxKind == 0) {
            spanW = ((posX >> 8) + hitBox[0] < (other.posX >> 8) + other.hitBox[0])
                    ? hitBox[2] - hitBox[0] : other.hitBox[2] - other.hitBox[0];
            spanH = ((posY >> 8) + hitBox[1] < (other.posY >> 8) + other.hitBox[1])
                    ? hitBox[3] - hitBox[1] : other.hitBox[3] - other.hitBox[1];
            if (Math.abs((other.posX >> 8) + other.hitBox[0] - ((posX >> 8) + hitBox[0])) > spanW
                    || Math.abs((other.posY >> 8) + other.hitBox[1] - ((posY >> 8) + hitBox[1])) > spanH) {
                return false;
            }
        } else if (boxKind == 1) {
            spanW = ((posX >> 8) + solidBox[0] < (other.posX >> 8) + other.solidBox[0])
                    ? solidBox[2] - solidBox[0] : other.solidBox[2] - other.solidBox[0];
            spanH = ((posY >> 8) + solidBox[1] < (other.posY >> 8) + other.solidBox[1])
                    ? solidBox[3] - solidBox[1] : other.solidBox[3] - other.solidBox[1];
            if (Math.abs((other.posX >> 8) + other.solidBox[0] - ((posX >> 8) + solidBox[0])) > spanW
                    || Math.abs((other.posY >> 8) + other.solidBox[1] - ((posY >> 8) + solidBox[1])) > spanH) {
                return false;
            }
        } else {
            spanW = chaseArea[0] < (other.posX >> 8) + other.hitBox[0]
                    ? chaseArea[2] - chaseArea[0] : other.hitBox[2] - other.hitBox[0];
            spanH = chaseArea[1] < (other.posY >> 8) + other.hitBox[1]
                    ? chaseArea[3] - chaseArea[1] : other.hitBox[3] - other.hitBox[1];
            if (Math.abs((other.posX >> 8) + other.hitBox[0] - chaseArea[0]) > spanW
                    || Math.abs((other.posY >> 8) + other.hitBox[1] - chaseArea[1]) > spanH) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the edge on the side of facing at the next position: 0 is the bottom row, 1 the top row, 2
     * the left column, 3 the right column. A tile with bit 0x100 blocks, and an edge off the map
     * counts as blocked. Any other facing is always clear.
     */
    final boolean isPathClear() {
        switch (facing) {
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
                    if ((GameState.tileGrid[i] & 0x100) != 0)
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
                    if ((GameState.tileGrid[i] & 0x100) != 0)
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
                // The column scan steps one map row at a time, mapColumns tiles per row.
                for (int i = startIdx; i <= endIdx; i += GameState.mapColumns) {
                    if ((GameState.tileGrid[i] & 0x100) != 0)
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
                for (int i = startIdx; i <= endIdx; i += GameState.mapColumns) {
                    if ((GameState.tileGrid[i] & 0x100) != 0)
                        return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Row-major index into a map of mapColumns by mapRows tiles, 16 pixels each. x 40, y 20 with mapColumns 30
     * gives 2 + 30 = 32. Points outside the map return -1.
     */
    final int tileIndex(int x, int y) {
        if (x >= 0 && x < GameState.mapColumns * 16 && y >= 0 && y < GameState.mapRows * 16) {
            return x / 16 + y / 16 * GameState.mapColumns;
        }
        return -1;
    }

    /**
     * Same corner test as collidesWith, against a 176 by 208 rectangle at the camera offset. True
     * when the hit box overlaps that screen area.
     */
    public final boolean isOnScreen() {
        int spanW = (posX >> 8) + hitBox[0] < GameState.cameraX
                ? hitBox[2] - hitBox[0] : 176;
        int spanH = (posY >> 8) + hitBox[1] < GameState.cameraY
                ? hitBox[3] - hitBox[1] : 208;
        if (Math.abs(GameState.cameraX - ((posX >> 8) + hitBox[0])) > spanW
                || Math.abs(GameState.cameraY - ((posY >> 8) + hitBox[1])) > spanH) {
            return false;
        }
        return true;
    }
}
