/*
 * Loads bundled binary resources, positions the player for stage events, scrolls a tile-map
 * camera, and rolls random equipment, all through static state shared with other classes.
 * loadAnimations must run before loadWorld, because loadWorld reads Actor.survivorFlags and frees
 * entries of items and icons, which loadAnimations allocates. loadMap fills the tile grid, map
 * size and atlas that the renderer reads, and sets isBusy so the first drawView repaints
 * everything. Each frame, updateCamera moves the camera pixel position (actionCode, cameraY)
 * toward the player, and drawView repaints only newly exposed tiles into a 208x224 wraparound
 * buffer before copying a 176x204 view to GameCanvas.screen. initEncounter chains findLevelIndex
 * and rollWeightedEntry, then publishes its result through itemName and itemAttributes.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameState {

    // ===== fields =====

    public static Item[] items;
    /**
     * Icons indexed like items; loadWorld nulls the entries whose Actor.survivorFlags value is
     * zero.
     */
    public static Image[] icons;
    /**
     * All actors from the current world block; index 0 is always the same object as player.
     */
    public static Actor[] actors;
    public static Actor[] buttons;
    /**
     * Created by loadWorld for the first world record; its targetX/targetY are in units of 1/256
     * pixel, as shown by the >> 8 in updateCamera.
     */
    public static Character player;
    public static Actor ally;
    public static Actor activeScene;
    public static int counter;
    public static int charOffset;
    public static boolean accessoryName;
    public static int battleState;
    public static boolean paused;
    public static int attackStat;
    public static int comboTimer;
    public static int agilityStat;
    public static int selectedRow;
    public int chapter;
    public int eventTimer;
    public int eventFlagS;
    private int flagA;
    private int flagB;
    private int attackRange2;
    public static int animTick;
    public static String[] imageFileNames;
    public static int fadeTick;
    public static byte[] mapTable;
    /**
     * Camera left edge in map pixels, clamped by updateCamera to 0..lastDropCount.
     */
    public static int actionCode;
    /**
     * Camera top edge in map pixels, clamped to 0..debugMode.
     */
    public static int cameraY;
    /**
     * Largest camera X: map width in pixels minus the 176-pixel view width.
     */
    public static int lastDropCount;
    /**
     * Largest camera Y: map height in pixels minus the 204-pixel view height.
     */
    public static int debugMode;
    /**
     * When true, the next drawView repaints the whole visible tile window instead of only the
     * exposed edges; drawView clears it.
     */
    public static boolean isBusy;
    public static Image panelImage;
    /**
     * Map width in tiles, read by loadMap.
     */
    public static int cursorX;
    /**
     * Map height in tiles, read by loadMap.
     */
    public static int bannerY;
    /**
     * Number of 16-pixel tile columns in the atlas image, used to turn a tile index into atlas
     * coordinates.
     */
    private static int frameTimer;
    /**
     * Row-major tile grid of cursorX * bannerY entries; the low 8 bits are the atlas tile index
     * and bits 14 and 15 are flip flags.
     */
    public static short[] frameDurations;
    /**
     * This field and the three after it store the tile columns and rows last painted into the
     * buffer, so drawView can detect newly exposed edges.
     */
    private static int comboMultiplier;
    private static int goldAmount;
    private static int expBonus;
    private static int lastBottom;
    /**
     * Offscreen buffer 208x224 pixels, which is 13x14 tiles; tiles are written at their
     * coordinates modulo 13 and 14.
     */
    public static Image buffer;
    public static Graphics screenGraphics;
    public static final String[] suffixesA;
    /**
     * Six ints per entry, indexed rawB * 6 + i, in parallel with suffixesA; the helmet, body armor
     * and boots tables use the same layout.
     */
    public static final int[] statsA;
    public static final String[] helmetNames;
    public static final int[] helmetStatTable;
    public static final String[] bodyArmorNames;
    public static final int[] bodyArmorStatTable;
    public static final String[] bootsNames;
    public static final int[] bootsStatTable;
    /**
     * Ascending level limits; the index of the first limit that is not below a level selects the
     * rollTables row.
     */
    public static final int[] expThresholds;
    /**
     * Each row holds triples (item type, item number, cumulative percent threshold) followed by
     * one element that the roll loop does not read.
     */
    public static final int[][] rollTables;
    public static final String[] prefixes;
    public static final int[] prefixBonus;
    /**
     * Item type from the last roll: 0 selects suffixesA, 1 helmets, 2 body armor, 3 boots.
     */
    public static int drawOffsetX;
    /**
     * Prefix index from the last roll, always 0..3 when the random value is not negative.
     */
    public static int drawOffsetY;
    public static String itemName;
    public static int[] itemAttributes;
    static Random random2;
    public static final String[] iconPaths;
    public static final String[] altIconPaths;
    public static final String[] mapImageNames;

    // ===== methods =====

    public final void applyStageStats() {
        switch (animTick) {
            case 0:
                if (this.chapter == 7) {
                    ((Actor) player).targetX = 107520;
                    ((Actor) player).targetY = 30720;
                    ((Actor) player).facing = 0;
                    break;
                } else if (this.eventTimer == 1) {
                    ((Actor) player).targetX = 10240;
                    ((Actor) player).targetY = 79616;
                    ((Actor) player).facing = 3;
                }
                break;
            case 1:
                ((Actor) player).targetX = 74752;
                ((Actor) player).targetY = 247552;
                ((Actor) player).facing = 1;
                break;
            case 2:
                ((Actor) player).targetX = 158976;
                ((Actor) player).targetY = 43776;
                ((Actor) player).facing = 2;
                break;
            case 3:
                ((Actor) player).targetX = 13056;
                ((Actor) player).targetY = 32512;
                ((Actor) player).facing = 3;
                break;
            case 4:
                ((Actor) player).targetX = 36608;
                ((Actor) player).targetY = 17408;
                ((Actor) player).facing = 0;
                break;
            case 7:
                ((Actor) player).targetX = 32000;
                ((Actor) player).targetY = 29440;
                this.eventTimer = 9;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].name.equals("关羽")) {
                        actors[i].flags &= -2;
                    }
                    if (actors[i].name.equals("小刀")) {
                        actors[i].flags &= -9;
                    }
                }
                this.eventFlagS = 4;
                break;
            case 8:
                ((Actor) player).targetX = 32512;
                ((Actor) player).targetY = 58368;
                break;
        }
        // Every branch falls through to here, so the animation is reset to the facing direction
        // even when animTick matches no case. Cases 7 and 8 keep the previous facing.
        player.setAnimation(0 + ((Actor) player).facing, true);
    }

    public final void loadSpriteImages() {
        try {
            // 去掉前3个字符后与装备名称比较
            String typeA = player.playerName.substring(3);
            if (typeA.equals(suffixesA[5]) || typeA.equals(suffixesA[6])
                    || typeA.equals(suffixesA[7]) || typeA.equals(suffixesA[8])
                    || typeA.equals(suffixesA[9])) {
                // Only slots 0 to 2 of icons are replaced here, each with the image at the same
                // index of iconPaths.
                icons[2] = Image.createImage(iconPaths[2]);
            }
            String typeB = player.actionPressed.substring(3);
            if (typeB.equals(helmetNames[3]) || typeB.equals(helmetNames[4])) {
                icons[1] = Image.createImage(iconPaths[1]);
            }
            String typeC = player.smallFont.substring(3);
            if (typeC.equals(bodyArmorNames[3]) || typeC.equals(bodyArmorNames[4])) {
                icons[0] = Image.createImage(iconPaths[0]);
            }
        } catch (Exception e) {
        }
    }

    public final void loadAnimations() {
        try {
            DataInputStream in = new DataInputStream(
                    "/anim.bin".getClass().getResourceAsStream("/anim.bin"));
            // The format is an 8-byte header, an unsigned 16-bit count, then count records, each
            // with 2 leading bytes that are skipped before Item.load.
            in.skipBytes(8); // 跳过文件头
            int count = in.readUnsignedShort();

            // A fresh zero-filled array, so an entry stays zero unless something sets it before
            // loadWorld's cleanup pass.
            Actor.survivorFlags = new byte[count];
            icons = new Image[count];
            for (int i = 0; i < count; i++) {
                // The icons come from altIconPaths, so that array must have at least count
                // entries. Otherwise the exception is swallowed and items stays unallocated.
                icons[i] = Image.createImage(altIconPaths[i]);
            }

            items = new Item[count];
            for (int i = 0; i < count; i++) {
                in.skipBytes(2); // 跳过每条记录前的2个字节
                items[i] = new Item();
                items[i].load(in);
            }
        } catch (Exception e) {
        }
    }

    public final void loadMap(int mapId) {
        try {
            // The stream is positioned at this map's block; the first byte and the following
            // 16-bit field are read and ignored.
            DataInputStream in = openBinary("/map.bin", mapId);

            in.skipBytes(1);
            in.readUnsignedShort();     // 未使用字段

            // 根据地图ID选择图块集
            if (mapId == 0) {
                panelImage = Image.createImage(mapImageNames[0]);
            } else if (mapId == 1 || mapId == 2 || mapId == 3) {
                panelImage = Image.createImage(mapImageNames[1]);
            } else if (mapId == 4) {
                panelImage = Image.createImage(mapImageNames[3]);
            } else if (mapId == 5 || mapId == 6 || mapId == 7 || mapId == 8) {
                panelImage = Image.createImage(mapImageNames[2]);
            }

            cursorX = in.readUnsignedShort();    // 地图宽度（瓦片列数）
            bannerY = in.readUnsignedShort();    // 地图高度（瓦片行数）

            // After width and height, 4 more header bytes are skipped before the tile grid.
            in.skipBytes(4);

            // 读取瓦片数据: cursorX x bannerY 个 short
            int tileCount = cursorX * bannerY;
            frameDurations = new short[tileCount];
            for (int i = 0; i < tileCount; i++) {
                frameDurations[i] = in.readShort();
            }

            // 初始化渲染状态
            frameTimer = panelImage.getWidth() / 16;
            // Example: a map 30 tiles wide gives 30 * 16 - 176 = 304 as the largest camera X. A
            // map narrower than the view gives a negative limit, and the clamp in updateCamera
            // then sets actionCode to that negative value.
            lastDropCount = cursorX * 16 - 176;
            debugMode = bannerY * 16 - 204;
            actionCode = 0;
            cameraY = 0;
            // Camera is reset to the origin and a full repaint is forced, so stale buffer content
            // from the previous map never shows.
            isBusy = true;

            // 创建离屏缓冲区图像
            buffer = Image.createImage(208, 224);
            screenGraphics = buffer.getGraphics();
        } catch (Exception e) {
        }
    }

    public final void loadWorld(int mapId) {
        try {
            DataInputStream in = openBinary("/world.bin", mapId);
            int count = in.readUnsignedShort();
            // buttons is allocated with the same length but is not filled here.
            actors = new Actor[count];
            buttons = new Actor[count];
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    // Only the first record becomes a Character; the rest are plain Actors. Each
                    // actor is loaded and then initialized before the name check.
                    player = new Character();
                    actors[0] = player;
                } else {
                    actors[i] = new Actor();
                }
                actors[i].load(in);
                actors[i].init();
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
            // Frees item definitions and icons whose Actor.survivorFlags entry is still zero after
            // all actors are loaded. The loop relies on items, icons and survivorFlags all having
            // the length set by loadAnimations.
            for (int i = 0; i < items.length; i++) {
                if (Actor.survivorFlags[i] == 0) {
                    items[i] = null;
                    icons[i] = null;
                    System.gc();
                }
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    public final void loadStrings(int mapId) {
        try {
            // mapID 5,7,6,8 使用模式0
            if (mapId == 5 || mapId == 7 || mapId == 6 || mapId == 8) {
                // Map ids 5 to 8 share the string block of map 0.
                mapId = 0;
            }
            DataInputStream in = new DataInputStream(
                    "/s.bin".getClass().getResourceAsStream("/s.bin"));
            // 读取表
            byte[] buf = new byte[4];
            in.read(buf);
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
            in.skip(skip);

            // 读取字符串（数量为一个字节）
            int count = in.readUnsignedByte();
            imageFileNames = new String[count];
            for (int i = 0; i < count; i++) {
                imageFileNames[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
    }

    public final void clearStrings() {
        // Requires a prior successful loadStrings. After this call imageFileNames is null, so a
        // second call without reloading throws a NullPointerException.
        for (int i = 0; i < imageFileNames.length; i++) {
            imageFileNames[i] = null;
        }
        imageFileNames = null;
        System.gc();
    }

    // 打开二进制资源，定位到 mapId 的数据块。
    static final DataInputStream openBinary(String path, int mapId) throws Exception {
        // Layout: a 2-byte header, an unsigned 16-bit entry count (kept in fadeTick), then that
        // many big-endian 4-byte offsets (kept in mapTable). Offsets are measured from the end of
        // the table, and map 0 starts right after it with no skip. Map n uses entry n - 1.
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        in.skipBytes(2); // 跳过文件头
        fadeTick = in.readUnsignedShort();
        mapTable = new byte[fadeTick * 4];
        in.readFully(mapTable, 0, mapTable.length);
        int skip = 0;
        if (mapId > 0) {
            skip = readInt(mapTable, (mapId - 1) * 4);
        }
        in.skip(skip);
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
        int offsetX = 0;
        int offsetY = 0;
        int dirX = 0;
        int dirY = 0;

        // 玩家像素坐标方向偏移（给予玩家前方可见性）
        if (((Actor) player).facing == 0) {
            dirY = 51;
        } else if (((Actor) player).facing == 1) {
            dirY = -51;
        } else if (((Actor) player).facing == 2) {
            dirX = -44;
        } else if (((Actor) player).facing == 3) {
            dirX = 44;
        }

        // 目标相机位置 = 使玩家位于视野中心的世界像素坐标
        int targetX = (((Actor) player).targetX >> 8) - 88;
        int targetY = (((Actor) player).targetY >> 8) + player.mapOffsetY[1] - 102;

        // 应用方向超前并减去当前相机位置
        int deltaX = targetX + (dirX - actionCode);
        int deltaY = targetY + (dirY - cameraY);

        if (jump) {
            isBusy = true; // 强制 drawView() 完全重绘
            actionCode += deltaX;
            cameraY += deltaY;
        } else {
            actionCode += dampDelta(deltaX, ((Actor) player).velocityX >> 8);
            cameraY += dampDelta(deltaY, ((Actor) player).velocityY >> 8);
        }

        // 夹紧到地图边界
        if (actionCode < 0) {
            actionCode = 0;
        }
        if (actionCode > lastDropCount) {
            actionCode = lastDropCount;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > debugMode) {
            cameraY = debugMode;
        }
    }

    // ================================================================== 地图渲染

    // 更新视野周围的16x16瓦片到离屏缓冲区，然后把缓冲区blit到屏幕，
    // 正确处理缓冲区环绕。
    protected static final void drawView() {
        int tileStartX = actionCode >> 4; // convert pixels to tile x
        int tileStartY = cameraY >> 4;
        // The end tiles include the partly visible tile. Because of this the window spans at most
        // 12 columns and 14 rows, which fit in the 13x14 buffer without overwriting visible tiles.
        int tileEndX = (actionCode + 176) >> 4;
        int tileEndY = (cameraY + 204) >> 4;

        if (isBusy) {
            // 相机跳转：重绘整个可见窗口
            drawTiles(tileStartX, tileStartY, tileEndX, tileEndY);
            comboMultiplier = tileStartX;
            expBonus = tileEndX;
            goldAmount = tileStartY;
            lastBottom = tileEndY;
            isBusy = false;
        } else {
            // 增量更新：仅重绘新暴露的瓦片边缘
            if (tileStartX != comboMultiplier || tileEndX != expBonus) {
                if (tileEndX > expBonus) {
                    drawTiles(expBonus + 1, tileStartY, tileEndX, tileEndY);
                } else if (tileStartX < comboMultiplier) {
                    drawTiles(tileStartX, tileStartY, comboMultiplier - 1, tileEndY);
                }
                comboMultiplier = tileStartX;
                expBonus = tileEndX;
            }
            if (tileStartY != goldAmount || tileEndY != lastBottom) {
                if (tileEndY > lastBottom) {
                    drawTiles(tileStartX, lastBottom + 1, tileEndX, tileEndY);
                } else if (tileStartY < goldAmount) {
                    drawTiles(tileStartX, tileStartY, tileEndX, goldAmount - 1);
                }
                goldAmount = tileStartY;
                lastBottom = tileEndY;
            }
        }

        // 从缓冲区blit到屏幕，处理环绕。
        // 缓冲区大小为208x224，drawTiles 按该尺寸环绕写入瓦片。
        int bufSrcX = actionCode % 208;
        int bufSrcY = cameraY % 224;
        int bufDstEnd = (actionCode + 176) % 208;
        int bufDstYEnd = (cameraY + 204) % 224;

        // Start and end can never be equal, because 176 and 204 are smaller than the buffer sizes.
        boolean xo = bufSrcX < bufDstEnd;   // X方向无环绕
        boolean yo = bufSrcY < bufDstYEnd;  // Y方向无环绕

        if (xo && yo) {
            // 无环绕：一次blit
            blitBuffer(bufSrcX, bufSrcY, 176, 204, 0, 0);
        } else if (yo) {
            // X方向环绕：blit左侧，然后右侧
            int partW = 208 - bufSrcX;
            blitBuffer(bufSrcX, bufSrcY, partW, 204, 0, 0);
            blitBuffer(0, bufSrcY, bufDstEnd, 204, partW, 0);
        } else if (xo) {
            // Y方向环绕：blit上方，然后下方
            int partH = 224 - bufSrcY;
            blitBuffer(bufSrcX, bufSrcY, 176, partH, 0, 0);
            blitBuffer(bufSrcX, 0, 176, bufDstYEnd, 0, partH);
        } else {
            // 两个轴都环绕：四个象限
            int partW = 208 - bufSrcX;
            int partH = 224 - bufSrcY;
            blitBuffer(bufSrcX, bufSrcY, partW, partH, 0, 0);
            blitBuffer(0, bufSrcY, bufDstEnd, partH, partW, 0);
            blitBuffer(bufSrcX, 0, partW, bufDstYEnd, 0, partH);
            blitBuffer(0, 0, bufDstEnd, bufDstYEnd, partW, partH);
        }
    }

    // 将指定范围的地图瓦片绘制到离屏缓冲区（按缓冲区尺寸环绕）。
    protected static final void drawTiles(int x1, int y1, int x2, int y2) {
        for (int ty = y1; ty <= y2; ty++) {
            for (int tx = x1; tx <= x2; tx++) {
                // 查找地图瓦片数据
                int mapIdx = (ty % bannerY) * cursorX + (tx % cursorX);
                short profile16 = frameDurations[mapIdx];

                // 缓冲区中的目标位置
                int dstX = (tx % 13) << 4;
                int dstY = (ty % 14) << 4;

                // 从 profile16 解码 tile 索引和镜像标志位
                int tileIdx = profile16 & 255;
                boolean xl = (profile16 & 16384) != 0;
                // profile16 is sign-extended to int, but masking with 32768 still tests bit 15
                // alone.
                boolean yl = (profile16 & 32768) != 0;
                int transform = getFlipMode(xl, yl);

                // 瓦片在图集网格中的像素偏移
                int srcX = (tileIdx % frameTimer) * 16;
                int srcY = (tileIdx / frameTimer) * 16;

                // 将瓦片绘制到缓冲区（裁剪到目标矩形）
                screenGraphics.setClip(dstX, dstY, 16, 16);
                if (transform == 0) {
                    screenGraphics.drawImage(panelImage, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
                } else {
                    screenGraphics.drawRegion(panelImage, srcX, srcY, 16, 16, transform, dstX, dstY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // 将缓冲区区域 (srcX,srcY,w,h) blit 到屏幕的 (dstX,dstY)。
    protected static final void blitBuffer(int srcX, int srcY, int w, int h,
                                           int dstX, int dstY) {
        // Nothing is drawn while the canvas has no screen Graphics.
        if (GameCanvas.screen == null) {
            return;
        }
        // 用裁剪限制区域，把缓冲区偏移绘制使源区域对齐到目标位置
        GameCanvas.screen.setClip(dstX, dstY, w, h);
        // The clip plus the offset image position copies only the (srcX, srcY, w, h) part of the
        // buffer to (dstX, dstY).
        GameCanvas.screen.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    // 将镜像标志位转换为 Graphics.drawRegion() 的变换常量。
    static final int getFlipMode(boolean xl, boolean yl) {
        if (!xl && !yl) {
            return 0;                           // 无变换
        }
        if (xl && !yl) {
            return Sprite.TRANS_MIRROR;        // 水平镜像
        }
        if (!xl && yl) {
            return Sprite.TRANS_MIRROR_ROT180; // 垂直镜像
        }
        // Reached only when both flags are set.
        return Sprite.TRANS_ROT180;            // 水平加垂直镜像
    }

    // 在屏幕上绘制图像的一个区域。
    public static final void drawRegion(Image image, int srcX, int srcY, int w, int h,
                                        int transform, int dstX, int dstY, int anchor) {
        // Unlike blitBuffer, this call does not check whether GameCanvas.screen is null.
        GameCanvas.screen.drawRegion(image, srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }

    // ================================================================== 随机物品生成器

    // 生成随机装备：按等级选取装备类型与编号，并随机附加前缀加成。
    static final void initEncounter(int level) {
        int freqIdx = findLevelIndex(level);
        int encoded = rollWeightedEntry(freqIdx);
        // encoded packs the item type in bits 8 and up and the item number in the low byte.
        random2 = new Random();
        drawOffsetX = encoded >> 8;
        int rawB = encoded & 0xFF;
        drawOffsetY = Math.abs(random2.nextInt()) % 4;

        switch (drawOffsetX) {
            case 0:
                // The name is the prefix followed by the base name. Attributes read the six-int
                // row for item rawB; zero stays zero, and any other value gets the prefix bonus
                // added. Example: base 5 with a prefix bonus of 2 gives 7.
                itemName = prefixes[drawOffsetY].concat(suffixesA[rawB]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (statsA[rawB * 6 + i] == 0) {
                        itemAttributes[i] = statsA[rawB * 6 + i];
                    } else {
                        itemAttributes[i] = statsA[rawB * 6 + i] + prefixBonus[drawOffsetY] * (i == 6 ? 10 : 1);
                    }
                }
                break;
            case 1:
                itemName = prefixes[drawOffsetY].concat(helmetNames[rawB]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (helmetStatTable[rawB * 6 + i] == 0) {
                        itemAttributes[i] = helmetStatTable[rawB * 6 + i];
                    } else {
                        itemAttributes[i] = helmetStatTable[rawB * 6 + i] + prefixBonus[drawOffsetY] * (i == 6 ? 10 : 1);
                    }
                }
                break;
            case 2:
                itemName = prefixes[drawOffsetY].concat(bodyArmorNames[rawB]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (bodyArmorStatTable[rawB * 6 + i] == 0) {
                        itemAttributes[i] = bodyArmorStatTable[rawB * 6 + i];
                    } else {
                        itemAttributes[i] = bodyArmorStatTable[rawB * 6 + i] + prefixBonus[drawOffsetY] * (i == 6 ? 10 : 1);
                    }
                }
                break;
            case 3:
                itemName = prefixes[drawOffsetY].concat(bootsNames[rawB]);
                itemAttributes = new int[6];
                for (int i = 0; i < 6; i++) {
                    if (bootsStatTable[rawB * 6 + i] == 0) {
                        itemAttributes[i] = bootsStatTable[rawB * 6 + i];
                    } else {
                        itemAttributes[i] = bootsStatTable[rawB * 6 + i] + prefixBonus[drawOffsetY] * (i == 6 ? 10 : 1);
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
        for (int i = 0; i < expThresholds.length; i++) {
            if (level <= expThresholds[i]) {
                return i;
            }
        }
        // Returned only when the level is above every threshold.
        return -1;
    }
}
