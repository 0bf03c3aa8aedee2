import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * MainCanvas — the game's central rendering canvas and state machine.
 *
 * Runs the frame loop in a background thread, routes key events, owns the
 * game world (MenuScreen) and handles MIDI audio playback.
 *
 * Overview of responsibilities:
 *  - Main menu / pause menu rendering and navigation
 *  - Screen/state dispatch (see setScreen() for all state transitions)
 *  - Save/load of progress flags via RecordStore
 *  - Text crawl (help, about, intro, ending)
 *  - MIDI music management (playMusic / stopMusic)
 *  - Debug keys (level up/down)
 *
 * The class extends FullCanvas and implements Runnable; AlphaProject (the
 * MIDlet) is found via AlphaProject.a.
 *
 * Key static fields:
 *  - state         : current game state (switch in paint)
 *  - lastState     : previous state before an overlay screen was opened
 *  - world         : MenuScreen — the game world
 *  - graphics      : current Graphics context (set each paint() call)
 *  - directGraphics: Nokia DirectGraphics wrapper of the same context
 *  - keysHeld / keysPressed / keysPrevious : key bitmasks
 *  - midiPlayer    : JSR-135 MIDI Player instance
 *
 * The screen is 176×208 (full-screen).
 */
public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Set by hideNotify() and cleared by showNotify(); run() issues no repaints while it is set.
     */
    public static boolean paused;

    /* Core engine references and state machine */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Per-state frame counter, zeroed by setScreen() and increased once at the end of each
     * paint().
     */
    static int frame = 0;
    public static int state = 0;
    /** Saved previous state — states 14/16/17 are "overlay" screens. */
    public static int lastState;
    /**
     * Used only by states 0 to 2, and nulled whenever they finish with it.
     */
    Image image;
    public static MenuScreen world;

    /* Menu navigation cursor */
    static int menuIndex;
    /**
     * State to return to when closing a sub-screen (used by help (14) and
     * the overwrite prompt (13)).
     */
    public static int returnState;

    /* ---- Main-menu arrow bounce (state 2), then the text crawl (help, about, intro, ending) ---- */
    int arrowBase = 0;
    /**
     * Arrow offset step in 8.8 fixed point: 128 is half a pixel per frame, or 256 per redraw,
     * since the menu draws every other frame.
     */
    int arrowStep = 128;
    int arrowOffset;
    /**
     * Start of the crawl, at the bottom edge of the clip box in drawWrappedText() (64 + 80), so
     * text rises into view. It also marks the first pass of a crawl, the only one that counts
     * lines. Every exit from a crawl sets it back.
     */
    int textY = 144;
    int textLineY;
    int lineCount;
    int textEndTick;

    /* ---- Menu layout ---- */
    int menuTop = 0;

    /* ---- Overwrite prompt colours (state 13) ---- */
    int yesColor;
    int noColor;

    /** Set when the loading screen should restore a saved game. */
    static boolean loadRequested;

    /* ---- Menu label strings ---- */
    /** Labels shown in the main menu (index 2 = "sound off", 5 = "exit", 6 = "sound on"). */
    static final String[] mainMenuItems = {
        "\u65b0 \u6e38 \u620f",   // 新 游 戏
        "\u7ee7\u7eed\u6e38\u620f", // 继续游戏
        "\u58f0\u97f3  \u5173",    // 声音 关
        "\u5e2e  \u52a9",           // 帮 助
        "\u5173  \u4e8e",           // 关 于
        "\u9000\u51fa\u6e38\u620f", // 退出游戏
        "\u58f0\u97f3  \u5f00",    // 声音 开
    };

    /** Labels shown in the in-game pause menu (index 2 = sound off, 5 = sound on). */
    static final String[] pauseMenuItems = {
        "\u8fd4\u56de\u6e38\u620f", // 返回游戏
        "\u4fdd\u5b58\u6e38\u620f", // 保存游戏
        "\u58f0\u97f3  \u5173",    // 声音 关
        "\u5e2e  \u52a9",           // 帮 助
        "\u4e3b \u83dc \u5355",   // 主 菜 单
        "\u58f0\u97f3  \u5f00",    // 声音 开
    };

    /** Slot-selection labels shown when starting a new game or continuing. */
    static final String[] startMenuItems = {
        "\u65b0\u7684\u65c5\u7a0b", // 新的旅程
        "\u5dc5\u5cf0\u8f6e\u56de", // 巅峰轮回
        "\u52c7\u6562\u6e38\u620f", // 勇敢游戏
        "\u7ee7\u7eed\u65c5\u7a0b", // 继续旅程
    };

    /** The "sound off" label, compared against selectedLabel when toggling sound. */
    static String soundOffLabel = mainMenuItems[2];
    /** Label of the selected item (mutated as player navigates). */
    static String selectedLabel = mainMenuItems[0];
    /** Cached plain font for menu rendering. */
    static final Font font = Font.getFont(0, 0, 0);

    // -----------------------------------------------------------------------
    // Progress flags — stored in record 1 of /i.sav
    // -----------------------------------------------------------------------

    /** True when music is enabled. */
    static boolean soundEnabled;
    /** Save slot 0 has data. */
    static boolean slot0Saved;
    /** Set once the ending (state 99) has been reached. */
    static boolean bonusUnlocked;
    /**
     * Save slot 1 has data; byte 3 of the flag block.
     */
    static boolean slot1Saved;
    /**
     * Byte 4 of the flag block; cleared together with slot1Saved when slot 1 is overwritten.
     */
    static boolean slot1Mode;
    /** Save slot 2 has data. */
    static boolean slot2Saved;
    /** Currently selected save slot index (0/1/2). */
    static int slotIndex;
    /** True when the slot menu was opened from "new game", false from "continue". */
    static boolean newGameMode;

    /* ---- Save-file enumeration ---- */
    static String[] storeNames;

    /* ---- Key state ---- */
    /** Raw held bitmask (OR of currently-pressed key bits). */
    public static int keysHeld = 0;
    /** Held bitmask as of the last updateKeys() call. */
    public static int keysPrevious = 0;
    /** New this-frame keys (keysHeld AND NOT keysPrevious). */
    public static int keysPressed = 0;

    /* ---- JSR-135 MIDI state ---- */
    public static Player midiPlayer;
    /**
     * Kept so stopMusic() can close it after the player.
     */
    public static InputStream midiStream;

    /* ---- Debug flags ---- */
    /** Toggled by key '0' in states 4 and 7. */
    public static boolean debugCheats;
    /** Toggled by key '9' in states 4 and 7. */
    public static boolean debugOpenGates;

    public MainCanvas() {
        setFullScreenMode(true);
    }

    // -----------------------------------------------------------------------
    // Game loop — runs as a background thread, one frame every ~60 ms
    // -----------------------------------------------------------------------

    public final void run() {
        // The loop ends only when state becomes 100, which Exit in the main menu sets. paint() has
        // no case for 100.
        while (state != 100) {
            if (paused) {
                // Busy-yields while hidden; showNotify() clears paused to resume.
                Thread.yield();
                continue;
            }
            long frameStart = System.currentTimeMillis();
            repaint();          // request paint()
            serviceRepaints();  // wait until paint has completed

            // Frame-rate throttle: wait until ~60 ms have passed
            while (frameStart + 60 > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        AlphaProject.a.destroyApp(true);    // exit requested — shut down the MIDlet
    }

    // -----------------------------------------------------------------------
    // Text crawl helper — draws a block of text with pipe-delimited line breaks.
    // Lines break at every '|' character or when the line fills ~7 zh chars.
    // Used for help (state 14), about (state 15), intro (state 20), ending (state 99).
    // -----------------------------------------------------------------------

    public final void drawWrappedText(String text) {
        graphics.setClip(10, 64, 156, 80);   // 156×80 text box
        int lineStart = 0;
        int lineWidth = 0;
        textLineY = textY;

        for (int i = 0; i < text.length(); i++) {
            // Line breaks: '|' marks a forced break; wrapping kicks in at ~7 columns * zh width.
            if (text.charAt(i) == '|' || lineWidth >= 7 * font.charWidth('\u7a7a') || i == text.length() - 1) {
                lineWidth = 0;
                // charAt(i) == '|' → exclude the '|' char from substring; end otherwise: inclusive
                graphics.drawString(
                    text.substring(lineStart, text.charAt(i) == '|' ? i : i + 1),
                    88, textLineY, 17);    // anchor = HCENTER | TOP
                // drawWrappedText() is called every frame, but textY drops by 2 after each call,
                // so lines are counted only on the first call of a crawl. Callers must reset
                // lineCount once they have read it.
                if (textY == 144) {
                    lineCount++;           // count lines only while the crawl is at its start
                }
                // Example: with a 16 px font, each line takes 26 px.
                textLineY += font.getHeight() + 10;  // line spacing = font height + 10px gap
                lineStart = i + 1;         // next line starts after the break character
            } else {
                lineWidth += font.charWidth(text.charAt(i));
            }
        }

        textY -= 2;                         // advance the crawl by 2 pixels per frame
        graphics.setClip(0, 0, 176, 208);    // restore full clip (176×208 screen)
    }

    // -----------------------------------------------------------------------
    // Delete all store records for the current save slot (called on "new game")
    // -----------------------------------------------------------------------

    public static final void deleteSaves() {
        // Store names are "/" + slot + suffix. Slot 1, for example, uses /1x.sav, /1s.sav and
        // /10.sav to /18.sav.
        try {
            // Delete core slot records (<slot>x / <slot>s)
            RecordStore.deleteRecordStore(
                "/".concat(String.valueOf(slotIndex)).concat("x.sav"));
            // deleteRecordStore throws when a store does not exist, and the single catch ends the
            // method. The remaining deletions therefore run only if both the x and s stores exist.
            RecordStore.deleteRecordStore(
                "/".concat(String.valueOf(slotIndex)).concat("s.sav"));

            storeNames = RecordStore.listRecordStores();

            // Also delete the per-scene records that exist.
            for (int sceneId = 0; sceneId <= 8; sceneId++) {
                String storeName = "/"
                    .concat(String.valueOf(slotIndex))
                    .concat(String.valueOf(sceneId))
                    .concat(".sav");
                // Scene stores are matched against the listing first, so absent ones are skipped
                // instead of throwing.
                for (int j = 0; j < storeNames.length; j++) {
                    if (storeName.equals(storeNames[j])) {
                        RecordStore.deleteRecordStore(storeName);
                    }
                }
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    // -----------------------------------------------------------------------
    // paint() — main render call. Draws the current state's UI and handles
    // input for that state.
    // -----------------------------------------------------------------------

    public final void paint(Graphics g) {
        // Stored statically so this class's helpers and MenuScreen draw into this paint's context.
        // It is valid only during paint().
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        // Must run exactly once per paint and before any isKeyPressed() call. A rising edge lasts
        // only until the next updateKeys(), so a second call in the same frame would drop it.
        updateKeys();   // compute keysPressed from held-vs-previous delta

        switch (state) {

        // ----------------------------------------------------------------
        // State 0 — Start-up images: P1 → splogo → logo.
        // Runs for ~90 frames then advances to the title screen.
        // ----------------------------------------------------------------
        case 0:
            try {
                if (frame == 0) {
                    image = Image.createImage("/P1.png");
                    loadTileImage();    // also preload the tile sheet
                } else if (frame == 15) {
                    image = Image.createImage("/splogo.png");
                } else if (frame == 60) {
                    image = Image.createImage("/logo.png");
                }
            } catch (Exception ignored) {}

            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            // The subtraction binds before >> 1, which centres the image. A 100 px wide image is
            // drawn at x 38.
            g.drawImage(image, 176 - image.getWidth() >> 1,
                               208 - image.getHeight() >> 1,
                               20);     // anchor = TOP | LEFT
            // Each image is released on the frame before the next one is loaded (14/15, 59/60), so
            // no frame draws a null image. Keep these pairs one apart.
            if (frame == 14) {
                image = null;           // release P1
            } else if (frame == 59) {
                image = null;           // release splogo
            } else if (frame == 90) {
                image = null;           // release logo
                setScreen(1);           // advance to title screen
            }
            break;

        // ----------------------------------------------------------------
        // State 1 — Title screen: "Press any key" prompt alternating with the background image
        // ----------------------------------------------------------------
        case 1:
            try {
                if (frame == 1) {
                    image = Image.createImage("/splash.png");   // title background
                }
            } catch (Exception ignored) {}
            // Blinking prompt text (30-frame cycle)
            if (frame % 30 > 15) {
                g.setColor(0xffffff);
                g.drawString("\u6309\u4efb\u610f\u952e......",  // 按任意键...  (press any key)
                    88, 208 - (font.getHeight() << 1),
                    17);        // HCENTER | TOP
            }
            // Frames 0 to 15 of each 30-frame cycle show the image; frames 16 to 29 show the
            // prompt.
            if (frame % 30 < 16) {
                g.drawImage(image, 176 - image.getWidth() >> 1,
                                   208 - image.getHeight() >> 1,
                                   20);
            }
            // Any keypress → advance to main menu
            if (keysPressed != 0) {
                setScreen(2);
            }
            break;

        // ----------------------------------------------------------------
        // State 2 — Main menu. Six selectable items with bouncing selector arrows.
        // ----------------------------------------------------------------
        case 2:
            if (frame == 1) {
                try {
                    // Load the splash image again for the menu background
                    if (image == null) {
                        image = Image.createImage("/splash.png");
                    }
                } catch (Exception ignored) {}
                saveOrLoadProgress(false);  // load saved progress flags
            }

            // The menu is redrawn every other frame
            if ((frame & 1) == 0) {
                // The bounds are in 8.8 units, while each redraw adds 256, so they are crossed
                // within one step. Starting from 0 the offset runs 256, 253, -3, -6, 250, and the
                // arrows move by about one pixel.
                if (arrowOffset > 10 && arrowStep > 0
                        || arrowOffset < 0 && arrowStep < 0) {
                    // Reverse direction at movement bounds
                    arrowStep *= -1;
                    arrowBase = arrowOffset - 3;
                    // Zeroing frame here also makes the frame == 1 block above run again on the
                    // next paint. Progress flags are therefore reloaded at each reversal.
                    frame = 0;
                }

                // Current arrow X offset (8.8 fixed-point)
                arrowOffset = arrowBase + arrowStep * frame;

                g.setFont(MenuScreen.plainFontCache);
                g.drawImage(image, 176 - image.getWidth() >> 1,
                                   208 - image.getHeight() >> 1,
                                   20);

                // Draw the selected label with two offset shadow copies
                g.setColor(135, 77, 42);    // dark brown shadow
                g.drawString(selectedLabel, 87, 165, 17);
                g.setColor(135, 77, 42);
                g.drawString(selectedLabel, 89, 167, 17);
                g.setColor(255, 248, 45);   // bright yellow text body
                g.drawString(selectedLabel, 88, 166, 17);
                g.setColor(255, 197, 57);   // gold arrows

                // Draw two small triangular arrows on either side of the
                // selected menu item, pointing at it.
                for (int i = 0; i < 5; i++) {
                    // Column i spans 2i pixels around the label's middle row, forming a triangle
                    // whose tip is nearest the text. Example: a 48 px label starts at x 64. The
                    // left arrow then covers x 57 to 61 and the right one x 116 to 120, each
                    // shifted by arrowOffset / 256 in opposite directions.
                    g.drawLine(
                        ((176 - font.stringWidth(mainMenuItems[menuIndex]) >> 1) - 3 - i << 8) + arrowOffset >> 8,
                        166 + (font.getHeight() >> 1) - i,
                        ((176 - font.stringWidth(mainMenuItems[menuIndex]) >> 1) - 3 - i << 8) + arrowOffset >> 8,
                        166 + (font.getHeight() >> 1) - i + (i << 1));   // left arrow
                    g.drawLine(
                        ((176 - font.stringWidth(mainMenuItems[menuIndex]) >> 1)
                                + font.stringWidth(mainMenuItems[menuIndex]) + 4 + i << 8)
                            - arrowOffset >> 8,
                        164 + (font.getHeight() + 4 >> 1) - i,
                        ((176 - font.stringWidth(mainMenuItems[menuIndex]) >> 1)
                                + font.stringWidth(mainMenuItems[menuIndex]) + 4 + i << 8)
                            - arrowOffset >> 8,
                        164 + (font.getHeight() + 4 >> 1) - i + (i << 1));   // right arrow
                }
            }

            // ---- Navigation ----

            if (isKeyPressed(1)) {
                // Left — move selection back; wrap to the last item (5)
                menuIndex = menuIndex > 0 ? menuIndex - 1 : mainMenuItems.length - 2;
                // Cursor positions run 0 to 5. Item 6 is only the alternate sound label.
                selectedLabel = mainMenuItems[menuIndex];
                // Skip "continue" (item 1) if slot 0 has no save and the bonus is not unlocked
                if (!slot0Saved && menuIndex == 1 && !bonusUnlocked) {
                    // With no save and no bonus, Continue is skipped: moving left lands on 0,
                    // moving right on 2.
                    menuIndex = 0;
                    selectedLabel = mainMenuItems[0];
                }
                // If sound is on and we landed on item 2, show "sound on" label
                if (soundEnabled && menuIndex == 2) {
                    // The sound label always shows the current setting: item 6 while soundEnabled is
                    // true, item 2 otherwise. Both toggles keep this pairing.
                    selectedLabel = mainMenuItems[6];
                }
            } else if (isKeyPressed(2)) {
                // Right — move selection forward; wrap to top (item 0)
                menuIndex = menuIndex < mainMenuItems.length - 2 ? menuIndex + 1 : 0;
                selectedLabel = mainMenuItems[menuIndex];
                if (!slot0Saved && menuIndex == 1 && !bonusUnlocked) {
                    menuIndex = 2;
                }
                if (soundEnabled && menuIndex == 2) {
                    // Show the sound label for the current setting
                    selectedLabel = mainMenuItems[6];
                } else if (!soundEnabled && menuIndex == 2) {
                    selectedLabel = mainMenuItems[2];
                }
            } else if (isKeyPressed(0x1100)) {    // 0x1100 — select key or left soft key
                // ---- Process the selected menu item ----

                if (menuIndex == 0) {
                    // "新 游 戏" (New Game)
                    newGameMode = true;
                    // The overwrite question is asked here only for slot 0 before the bonus
                    // exists. After that, every new game goes through slot select.
                    if (slot0Saved && !bonusUnlocked) {
                        // Slot 0 already has a save — ask before overwriting it
                        setScreen(13);  // "confirm overwrite" screen
                        // returnState is read only by state 13, so setting it after setScreen()
                        // still takes effect. Answering No returns here.
                        returnState = 2;
                        menuIndex = 1;  // default cursor on "No"
                    } else if (bonusUnlocked) {
                        setScreen(18);  // slot select screen
                        menuIndex = 0;
                    } else {
                        // No save yet — go to intro crawl screen (state 20)
                        MenuScreen.baseY = menuIndex;
                        setScreen(20);
                    }
                } else if (menuIndex == 1) {
                    // "继续游戏" (Continue Game)
                    newGameMode = false;
                    if (bonusUnlocked) {
                        setScreen(18);  // slot select (when bonus is unlocked)
                        menuIndex = 0;
                    } else {
                        // Load the saved game on the loading screen
                        loadRequested = true;
                        setScreen(3);
                        menuIndex = 0;
                    }
                } else if (menuIndex == 2) {
                    // "声音 开/关" (Sound On/Off) — toggle sound
                    soundEnabled = selectedLabel.equals(soundOffLabel);
                    // soundEnabled is taken from the label before it flips. Pressing on item 6, for
                    // example, sets soundEnabled to false and then shows item 2.
                    selectedLabel = selectedLabel.equals(soundOffLabel)
                        ? mainMenuItems[6]
                        : mainMenuItems[2];
                    saveOrLoadProgress(true);  // save the toggle immediately
                } else if (menuIndex == 3) {
                    // "帮 助" (Help) → state 14 (help crawl)
                    returnState = state;
                    setScreen(14);
                } else if (menuIndex == 4) {
                    // "关 于" (About) → state 15
                    setScreen(15);
                } else if (menuIndex == 5) {
                    // "退出" (Exit) → state 100 (shutdown)
                    setScreen(100);
                }
            }

            if (state != 2) {
                // Also lets the next visit's frame == 1 block reload the background.
                image = null;   // leaving the menu — free the image
            }
            break;

        // ----------------------------------------------------------------
        // State 3 — Loading screen (progress bar). Processed by runLoadStep().
        // ----------------------------------------------------------------
        case 3:
            // Runs before drawing, so the bar reflects the step just processed. At step 23 the
            // state is already 4 when the bar is drawn.
            runLoadStep();
            drawLoadingBar();
            g.setColor(0xffffff);
            g.drawString("\u8f7d\u5165\u4e2d...",   // 载入中... (loading...)
                88, 160 - font.getHeight(), 17);
            break;

        // ----------------------------------------------------------------
        // State 4 — In-game exploration.
        // ----------------------------------------------------------------
        case 4:
            handleDebugKeys();  // debug keys

            if (soundEnabled) {
                playMusic("ingame");
            }

            MenuScreen.updateAll();
            MenuScreen.advanceMap();
            MenuScreen.sortAndDraw();
            MenuScreen.drawTalkBubble();

            // Right soft key (0x2000) — state 7
            if (isKeyPressed(0x2000)) {
                MenuScreen.needsReload = true;
                setScreen(7);
            }

            // Left soft key (0x1000) — open the pause menu
            if (isKeyPressed(0x1000)) {
                setScreen(16);
            }
            break;

        // ----------------------------------------------------------------
        // State 5 — Scripted scene.
        // ----------------------------------------------------------------
        case 5:
            if (soundEnabled) {
                playMusic("ingame");
            }
            world.dispatchAction();
            MenuScreen.advanceMap();
            MenuScreen.sortAndDraw();

            if (MenuScreen.musicOn) {
                MenuScreen.drawDialogLine();
            } else if (MenuScreen.active) {
                MenuScreen.drawText();
            } else if (MenuScreen.dirty) {
                MenuScreen.drawDialogPage();
            } else {
                world.drawDialogPortraits();
            }
            break;

        // ----------------------------------------------------------------
        // State 6 — Battle.
        // ----------------------------------------------------------------
        case 6:
            world.updateBattle();
            break;

        // ----------------------------------------------------------------
        // State 7 — Reached with the right soft key from state 4
        // ----------------------------------------------------------------
        case 7:
            handleDebugKeys();
            MenuScreen.drawMainMenu();
            break;

        // ----------------------------------------------------------------
        // State 8 — Transition
        // ----------------------------------------------------------------
        case 8:
            world.updateTransition();
            break;

        // ----------------------------------------------------------------
        // State 10 — Identify (appraisal) menu
        // ----------------------------------------------------------------
        case 10:
            MenuScreen.drawAppraisal();
            break;

        // ----------------------------------------------------------------
        // State 11 — Saving (progress bar)
        // ----------------------------------------------------------------
        case 11:
            world.handleCommand();
            drawLoadingBar();
            g.setColor(0xffffff);
            g.drawString("\u5b58\u50a8\u4e2d...",   // 存储中... (saving...)
                88, 160 - font.getHeight(), 17);
            break;

        // ----------------------------------------------------------------
        // State 12 — Shop screen (operated by MenuScreen.updateShop).
        // ----------------------------------------------------------------
        case 12:
            if (soundEnabled) {
                playMusic("ingame");
            }
            MenuScreen.updateShop();
            break;

        // ----------------------------------------------------------------
        // State 13 — Confirm dialog ("是 / 否") for the new-game overwrite prompt.
        // ----------------------------------------------------------------
        case 13:
            if (frame == 1) {
                menuIndex = 1;  // default cursor on "否" (No)
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            MenuScreen.drawPanel(5);

            // Prompt: "是否覆盖进度?" (Overwrite current progress?)
            g.setColor(0x000000);
            g.drawString("\u662f\u5426\u8986\u76d6\u8fdb\u5ea6?",   // 是否覆盖进度?
                88, 99, 33);            // HCENTER | BOTTOM

            // Selected answer in red, the other in black
            if (menuIndex == 0) {
                yesColor = 0xff0000;   // red for "是" when selected
                noColor = 0x000000;
            } else {
                yesColor = 0x000000;   // "否" is selected: it is the red one
                noColor = 0xff0000;
            }

            g.setColor(yesColor);
            // "是" (Yes) at left, "否" (No) at right
            g.drawString("\u662f",
                176 - font.stringWidth("\u662f      \u5426") >> 1,
                104 + font.getHeight() + 5, 33);
            g.setColor(noColor);
            // Anchor 33 is HCENTER | BOTTOM, so the answers are centred at (176 - W) >> 1 and (176
            // + W) >> 1, where W is the width of the spaced pair. Example: W = 80 puts Yes at 48
            // and No at 128.
            g.drawString("\u5426",
                176 + font.stringWidth("\u662f      \u5426") >> 1,
                104 + font.getHeight() + 5, 33);

            // Selection cursor ">"
            g.setColor(0x000000);
            // The cursor sits left of the Yes centre by the width of '>' plus 6 px, and moves W to
            // the right for No.
            g.drawString(">",
                (176 - font.stringWidth("\u662f      \u5426") >> 1)
                    - font.charWidth('>') - 6
                    + menuIndex * font.stringWidth("\u662f      \u5426"),
                104 + font.getHeight() + 5, 36);

            // Navigation: left or right toggles the answer
            if (isKeyPressed(1)) {
                // Both forms just flip between 0 and 1, keeping menuIndex in that range.
                menuIndex = menuIndex - 1 < 0 ? 1 : 0;
            } else if (isKeyPressed(2)) {
                menuIndex = menuIndex + 1 > 1 ? 0 : 1;
            } else if (isKeyPressed(0x1100)) {
                // Confirm pressed
                if (menuIndex == 0) {
                    // "是" (Yes) — confirmed overwrite; clear slot and delete saves
                    if (slotIndex == 0) {
                        // The flags are written before deleteSaves(), so the cleared slot flag is
                        // stored even if deletion stops early. world is dropped, and loading step
                        // 1 creates a fresh one.
                        MenuScreen.baseY = 0;
                        slot0Saved = false;
                        saveOrLoadProgress(true);
                        deleteSaves();
                        world = null;
                        setScreen(20);   // go to new-game intro crawl
                    } else if (slotIndex == 1) {
                        MenuScreen.baseY = 0;
                        slot1Saved = false;
                        slot1Mode = false;
                        saveOrLoadProgress(true);
                        deleteSaves();
                        world = null;
                        setScreen(20);
                    } else {   // slotIndex == 2
                        MenuScreen.baseY = 0;
                        slot2Saved = false;
                        saveOrLoadProgress(true);
                        deleteSaves();
                        world = null;
                        setScreen(20);
                    }
                } else {
                    // "否" (No) — return to parent state
                    setScreen(returnState);
                }
                // Runs after either answer, so the screen returned to opens with its cursor on the
                // first item.
                menuIndex = 0;
            }
            break;

        // ----------------------------------------------------------------
        // State 14 — Help screen (controls guide and story).
        // ----------------------------------------------------------------
        case 14:
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            MenuScreen.drawPanel(5);
            g.setFont(MenuScreen.plainFontCache);
            g.setColor(0xffff00);           // yellow
            g.drawString("\u8fd4\u56de",    // 返回 (back)
                175, 208 - font.getHeight(), 24);   // RIGHT | TOP

            if (isKeyPressed(0x2000)) {
                setScreen(returnState);
                menuIndex = 0;
                textY = 144;
                break;
            }

            g.setColor(0x000000);
            drawWrappedText(
                "\u64cd\u4f5c\u8bf4\u660e" +
                "|\u5bfc\u822a\u952e\u63a7\u5236\u4e0a\u4e0b\u5de6\u53f3" +
                ",\u5bfc\u822a\u4e2d\u952e\u786e\u5b9a," +
                "\u6570\u5b57\u952e2,4,6,8\u63a7\u5236\u4e0a\u4e0b\u5de6\u53f3," +
                "5\u952e\u786e\u5b9a," +
                "\u5de6\u529f\u80fd\u952e:\u786e\u5b9a,\u6e38\u620f\u83dc\u5355." +
                "\u53f3\u529f\u80fd\u952e:\u8fd4\u56de,\u8df3\u8fc7,\u67e5\u770b\u72b6\u6001." +
                "|\u6e29\u99a8\u63d0\u793a" +
                "|\u4e3a\u4e86\u51cf\u5c11\u73a9\u5bb6\u5b58\u50a8\u7684\u52a8\u4f5c," +
                "\u6e38\u620f\u5728\u8fdb\u884c\u573a\u666f\u5207\u6362\u65f6\u5c06\u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u5f53\u524d\u4fe1\u606f." +
                "\u6e38\u620f\u7b2c\u4e00\u6b21\u901a\u5173\u4e4b\u540e," +
                "\u5c06\u89e6\u53d1\u51fa\u53e6\u5916\u4e24\u79cd\u6a21\u5f0f:" +
                "\u98a0\u5cf0\u8f6e\u56de," +
                "\u4fdd\u5b58\u6240\u6709\u4eba\u7269\u4fe1\u606f," +
                "\u5728\u63d0\u5347\u4e00\u5b9a\u96be\u5ea6\u7684\u60c5\u51b5\u4e0b," +
                "\u91cd\u65b0\u4f53\u9a8c\u6e38\u620f\u6545\u4e8b." +
                "|\u52c7\u6562\u6e38\u620f,\u4e00\u65e6\u73a9\u5bb6\u6b7b\u4ea1," +
                "\u5c06\u6e05\u7a7a\u6240\u6709\u8bb0\u5f55.|" +
                "\u6545\u4e8b\u7b80\u4ecb" +
                "|\u8bdd\u8bf4\u516c\u5143184\u5e74," +
                "\u6c49\u5e1d\u4e25\u8083\u7684\u95ee\u4e86\u767e\u5b98\u4e00\u4e2a\u95ee\u9898" +
                "\"\u8fd9\u4e2a\u5e74\u5934\u4ec0\u4e48\u6700\u8d35?\"" +
                "\u767e\u5b98\u4f17\u53e3\u4e0d\u4e00." +
                "\"\u4eba\u624d\"--\u6c49\u5e1d\u53ea\u7528\u4e86\u4e24\u4e2a\u5b57\u8be0\u91ca\u8fd9\u4e2a\u95ee\u9898." +
                "\u4e5f\u5c31\u662f\u56e0\u4e3a\u8fd9\u4e24\u4e2a\u5b57," +
                "\u6574\u4e2a\u6c49\u671d\u6380\u8d77\u4e86\u4e00\u80a1\u4eba\u624d\u9009\u62d4\u98ce," +
                "\u82b1\u540d\u7e41\u591a\u7684\u9009\u62d4\u8d5b\u4e00\u65f6\u95f4\u5c42\u51fa\u4e0d\u7a77." +
                "\u5176\u4e2d\u4e00\u9879\u540d\u4e3a" +
                "\"\u8d85\u7ea7\u731b\u7537\"\u7684\u6bd4\u8d5b," +
                "\u56e0\u4e3a\u662f\u624b\u63e1\u91cd\u6743\u7684" +
                "\"\u5341\u5e38\u4f8d\"\u6240\u4e3e\u529e," +
                "\u800c\u66f4\u52a0\u7684\u5f15\u4eba\u6ce8\u76ee." +
                "\u65e0\u6570\u6e34\u671b\u4e00\u5915\u6210\u540d\u7684\u4eba\u7eb7\u7eb7\u62a5\u540d\u53c2\u52a0," +
                "\u53f0\u4e0a\u53f0\u4e0b\u660e\u4e89\u6697\u6597," +
                "\u4e3a\u593a\u540d\u6b21\u4e0d\u60dc\u4e00\u5207." +
                "\u4f46\u4ed6\u4eec\u5e76\u4e0d\u77e5\u9053\u4f34\u968f\u7740\u6bd4\u8d5b\u7684\u8fdb\u884c," +
                "\u4e00\u573a\u8840\u96e8\u8165\u98ce\u4e5f\u5373\u5c06\u6765\u4e34..." +
                "|");

            // Frames needed to scroll the whole text through the box at 2 px per frame;
            // the crawl restarts after that
            if (frame == 1) {
                // The number of frames for the whole text plus the 80 px box to scroll by at 2 px
                // per frame. Example: 10 lines of a 16 px font give (160 + 90 + 80) >> 1 = 165
                // frames. lineCount was filled by the drawWrappedText() call just above, in this
                // same paint.
                textEndTick =
                    (lineCount * font.getHeight() + (lineCount - 1) * 10 + 80)
                    >> 1;
                lineCount = 0;
            } else if (frame == textEndTick) {
                textY = 144;
                frame = 0;
            }
            break;

        // ----------------------------------------------------------------
        // State 15 — About / publisher info screen
        // ----------------------------------------------------------------
        case 15:
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            MenuScreen.drawPanel(5);
            g.setFont(MenuScreen.plainFontCache);
            g.setColor(0xffff00);
            g.drawString("\u8fd4\u56de",    // 返回 (back)
                175, 208 - font.getHeight(), 24);

            if (isKeyPressed(0x2000)) {
                setScreen(2);   // back to main menu
                menuIndex = 0;
                textY = 144;
                break;
            }

            g.setColor(0x000000);
            drawWrappedText(
                "\u9752\u77f3\u6e38\u620f\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c" +
                "|\u9752\u77f3\u6e38\u620f\u662f\u9752\u77f3\u79d1\u6280\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c" +
                "|\u9752\u77f3\u79d1\u6280(Nasdaq: XXXX)\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237" +
                "\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546" +
                "|www.publisher.example" +
                "|\u5ba2\u670d\u7535\u8bdd|010-00000000" +
                "|service@publisher.example" +
                "|");

            if (frame == 1) {
                textEndTick =
                    (lineCount * font.getHeight() + (lineCount - 1) * 10 + 80)
                    >> 1;
                lineCount = 0;
            } else if (frame == textEndTick) {
                textY = 144;
                frame = 0;
            }
            break;

        // ----------------------------------------------------------------
        // State 16 — In-game pause menu. The left soft key opens it from state 4.
        // Navigate with up (4) and down (8); confirm with 0x1100.
        // ----------------------------------------------------------------
        case 16:
            if (frame == 1) {
                stopMusic();
                saveOrLoadProgress(false);  // reload progress flags
                // Initialize pause menu with current sound label + centered position
                selectedLabel = soundEnabled
                    ? pauseMenuItems[5]     // "声音开"
                    : pauseMenuItems[2];    // "声音关"
                // Five rows (index 5 is only the alternate sound label) with four 10 px gaps.
                // Example with a 16 px font: (208 - 80 - 40) >> 1 = 44.
                menuTop = (208 - (pauseMenuItems.length - 1) * font.getHeight()
                    - (pauseMenuItems.length - 2) * 10) >> 1;
                g.setFont(MenuScreen.plainFontCache);
            }

            MenuScreen.drawBackground();

            for (int i = 0; i < pauseMenuItems.length - 1; i++) {
                if (menuIndex == 2) {
                    g.setColor(0xff0000);   // red when the sound item is selected
                } else {
                    g.setColor(0x000000);
                }
                g.drawString(selectedLabel, 88,
                    menuTop + 2 * (10 + font.getHeight()), 17);
                // Row 2 is drawn from selectedLabel above, which carries the on/off text, so the
                // list skips it.
                if (i != 2) {
                    if (i == menuIndex) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0x000000);
                    }
                    if (state == 16) {
                        g.drawString(pauseMenuItems[i], 88,
                            menuTop + i * (10 + font.getHeight()), 17);
                    }
                }
            }

            if (state == 16) {
                g.setColor(0x000000);
                g.drawString(">>", 48,
                    menuTop + menuIndex * (10 + font.getHeight()), 17);
            }

            // Navigation: key 8 = down, key 4 = up
            if (isKeyPressed(8)) {
                menuIndex = menuIndex < pauseMenuItems.length - 2 ? menuIndex + 1 : 0;
            } else if (isKeyPressed(4)) {
                menuIndex = menuIndex > 0 ? menuIndex - 1 : pauseMenuItems.length - 2;
            } else if (isKeyPressed(0x1100)) {
                if (menuIndex == 0) {
                    // "返回游戏" (Return to game) — back to previous state
                    setScreen(lastState);
                    menuIndex = 0;
                    saveOrLoadProgress(false);  // reload progress flags
                } else if (menuIndex == 1) {
                    // "保存游戏" (Save game) — mark the slot as saved and persist
                    if (slotIndex == 0) {
                        // The slot flag is set before saveOrLoadProgress(true) below, so the
                        // written block marks this slot as holding data.
                        slot0Saved = true;
                    } else if (slotIndex == 1) {
                        slot1Saved = true;
                    } else {
                        slot2Saved = true;
                    }
                    world.persistState(true, false);
                    world.persistActors(MenuScreen.baseY, true);
                    world.persistGlobals(true);
                    saveOrLoadProgress(true);
                    setScreen(17);   // show "保存成功" (save success) overlay
                    menuIndex = 0;
                } else if (menuIndex == 2) {
                    // "声音" toggle
                    selectedLabel = selectedLabel.equals(soundOffLabel)
                        ? pauseMenuItems[5]
                        : pauseMenuItems[2];
                    // equals compares text, and pauseMenuItems[2] has the same text as
                    // soundOffLabel, so the main-menu label works here too. The label is flipped
                    // first, so soundEnabled follows the new label.
                    soundEnabled = !selectedLabel.equals(soundOffLabel);
                    saveOrLoadProgress(true);
                } else if (menuIndex == 3) {
                    // "帮助" (Help) → state 14
                    returnState = state;   // 16
                    setScreen(14);
                    menuIndex = 0;
                } else if (menuIndex == 4) {
                    // "主菜单" (Main menu)
                    setScreen(2);
                    world.releaseAssets();
                    menuIndex = 0;
                    selectedLabel = mainMenuItems[0];
                }
            } else if (isKeyPressed(0x2000)) {
                // Right soft key — close pause, return to previous state
                setScreen(lastState);
                menuIndex = 0;
                saveOrLoadProgress(false);
            }
            break;

        // ----------------------------------------------------------------
        // State 17 — "保存成功" (Save successful) overlay
        // ----------------------------------------------------------------
        case 17:
            // Shown for frames 1 to 15, about 0.9 s at 60 ms per frame. It then returns to the
            // pause menu, and lastState is kept because 17 is an overlay.
            if (frame <= 15) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
                MenuScreen.drawPanel(5);
                g.setColor(0x000000);
                g.drawString("\u4fdd\u5b58\u6210\u529f",   // 保存成功 (save successful)
                    88, 104, 33);
            } else {
                setScreen(16);   // return to pause menu
                menuIndex = 0;
            }
            break;

        // ----------------------------------------------------------------
        // State 18 — Slot-select menu (new game / continue). 3 save slots.
        // ----------------------------------------------------------------
        case 18:
            if (frame == 1) {
                menuTop = (208 - (startMenuItems.length - 1) * font.getHeight()
                    - (startMenuItems.length - 2) * 10) >> 1;
            }

            MenuScreen.drawBackground();

            // Navigation: key 8 = down, key 4 = up, confirm = 0x1100
            if (isKeyPressed(8)) {
                // Slots are 0 to 2. Index 3 is only the Continue label for slot 0.
                menuIndex = menuIndex < startMenuItems.length - 2 ? menuIndex + 1 : 0;
            } else if (isKeyPressed(4)) {
                menuIndex = menuIndex > 0 ? menuIndex - 1 : startMenuItems.length - 2;
            } else if (isKeyPressed(0x1100)) {
                if (menuIndex == 0) {
                    // Slot 0
                    slotIndex = 0;
                    // A new game asks before overwriting a slot that holds data. Continue loads
                    // the slot, or shows state 19 when it is empty.
                    if (newGameMode) {
                        if (slot0Saved) {
                            // State 13 puts its cursor on No on its first frame, so menuIndex
                            // needs no setting here.
                            setScreen(13);  // confirm overwrite
                            returnState = 18;
                        } else {
                            setScreen(20);  // new-game intro crawl
                        }
                    } else if (!slot0Saved) {
                        setScreen(19);      // "尚无记录" (no record yet)
                    } else {
                        loadRequested = true;
                        setScreen(3);       // load the saved game
                        menuIndex = 0;
                    }
                } else if (menuIndex == 1) {
                    // Slot 1
                    slotIndex = 1;
                    if (newGameMode) {
                        if (slot1Saved) {
                            setScreen(13);
                            returnState = 18;
                            menuIndex = 1;
                        } else {
                            setScreen(20);
                        }
                    } else if (slot1Saved) {
                        loadRequested = true;
                        setScreen(3);
                        menuIndex = 0;
                    } else {
                        setScreen(19);
                    }
                } else {
                    // Slot 2
                    slotIndex = 2;
                    if (newGameMode) {
                        if (slot2Saved) {
                            setScreen(13);
                            returnState = 18;
                            menuIndex = 1;
                        } else {
                            setScreen(20);
                        }
                    } else if (slot2Saved) {
                        loadRequested = true;
                        setScreen(3);
                        menuIndex = 0;
                    } else {
                        setScreen(19);
                    }
                }
            } else if (isKeyPressed(0x2000)) {
                setScreen(2);
                menuIndex = 0;
            }

            // Draw the 3 slot options; the selected one in red.
            // Labels differ between new-game mode and continue mode.
            for (int i = 0; i < startMenuItems.length - 1; i++) {
                if (i == menuIndex) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x000000);
                }
                if (state == 18) {
                    if (newGameMode) {
                        // New-game mode — show start labels for all slots
                        g.drawString(startMenuItems[i], 88,
                            menuTop + i * (10 + font.getHeight()), 17);
                    } else if (i == 0) {
                        // Continue mode — slot 0 shows "继续旅程" (continue journey)
                        g.drawString(startMenuItems[3], 88,
                            menuTop + i * (10 + font.getHeight()), 17);
                    } else {
                        g.drawString(startMenuItems[i], 88,
                            menuTop + i * (10 + font.getHeight()), 17);
                    }
                }
            }

            if (state == 18) {
                g.setColor(0x000000);
                g.drawString(">>", 48,
                    menuTop + menuIndex * (10 + font.getHeight()), 17);
            }
            break;

        // ----------------------------------------------------------------
        // State 19 — "尚无记录" (No records found) dialog
        // ----------------------------------------------------------------
        case 19:
            if (frame <= 15) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
                MenuScreen.drawPanel(5);
                g.setColor(0x000000);
                g.drawString("\u5c1a\u65e0\u8bb0\u5f55\uff01",   // 尚无记录！ (no records!)
                    88, 104, 33);
            } else {
                // menuIndex is left unchanged, so the cursor stays on the empty slot.
                setScreen(18);   // return to slot select
            }
            break;

        // ----------------------------------------------------------------
        // State 20 — Intro text crawl (new game)
        // ----------------------------------------------------------------
        case 20:
            g.setColor(0x000000);
            g.setFont(MenuScreen.plainFontCache);
            g.fillRect(0, 0, 176, 208);
            MenuScreen.drawPanel(5);
            g.setColor(0xffff00);
            g.drawString("\u8df3\u8fc7",    // 跳过 (skip)
                176 - font.stringWidth("\u8df3\u8fc7"), 208 - font.getHeight(), 20);
            g.setColor(0x000000);

            drawWrappedText(
                "\u8bdd\u8bf4\u516c\u5143184\u5e74,\u6c49\u5e1d\u4e25\u8083\u7684\u95ee\u4e86\u767e\u5b98" +
                "\u4e00\u4e2a\u95ee\u9898\"\u8fd9\u4e2a\u5e74\u5934\u4ec0\u4e48\u6700\u8d35?\"" +
                "\u767e\u5b98\u4f17\u53e3\u4e0d\u4e00.\"\u4eba\u624d\"--\u6c49\u5e1d\u53ea\u7528\u4e86\u4e24" +
                "\u4e2a\u5b57\u8be0\u91ca\u8fd9\u4e2a\u95ee\u9898." +
                "|\u4e5f\u5c31\u662f\u56e0\u4e3a\u8fd9\u4e24\u4e2a\u5b57," +
                "\u6574\u4e2a\u6c49\u671d\u6380\u8d77\u4e86\u4e00\u80a1\u4eba\u624d\u9009\u62d4\u98ce," +
                "\u82b1\u540d\u7e41\u591a\u7684\u9009\u62d4\u8d5b\u4e00\u65f6\u95f4\u5c42\u51fa\u4e0d\u7a77." +
                "\u5176\u4e2d\u4e00\u9879\u540d\u4e3a\"\u8d85\u7ea7\u731b\u7537\"\u7684\u6bd4\u8d5b," +
                "\u56e0\u4e3a\u662f\u624b\u63e1\u91cd\u6743\u7684\"\u5341\u5e38\u4f8d\"\u6240\u4e3e\u529e," +
                "\u800c\u66f4\u52a0\u7684\u5f15\u4eba\u6ce8\u76ee." +
                "\u65e0\u6570\u6e34\u671b\u4e00\u5915\u6210\u540d\u7684\u4eba\u7eb7\u7eb7\u62a5\u540d\u53c2\u52a0," +
                "\u53f0\u4e0a\u53f0\u4e0b\u660e\u4e89\u6697\u6597," +
                "\u4e3a\u593a\u540d\u6b21\u4e0d\u60dc\u4e00\u5207." +
                "\u4f46\u4ed6\u4eec\u5e76\u4e0d\u77e5\u9053\u4f34\u968f\u7740\u6bd4\u8d5b\u7684\u8fdb\u884c," +
                "\u4e00\u573a\u8840\u96e8\u8165\u98ce\u4e5f\u5373\u5c06\u6765\u4e34..." +
                "|");

            // Right soft key skips the intro crawl
            if (isKeyPressed(0x2000)) {
                textY = 144;
                MenuScreen.baseY = 0;
                menuIndex = 0;
                loadRequested = false;
                setScreen(3);       // start a fresh game (goes to state 4 after loading)
                // A skip on frame 1 arrives after lines were counted. With frame now 0, the reset
                // below no longer runs, so lineCount is cleared here.
                lineCount = 0;
            }

            if (frame == 1) {
                textEndTick =
                    (lineCount * font.getHeight() + (lineCount - 1) * 10 + 80)
                    >> 1;
                lineCount = 0;
            } else if (frame >= textEndTick + 10 && frame < textEndTick + 30) {
                // The caption shows from 10 to 29 frames after the crawl's limit; at 30 the new
                // game starts loading.
                g.drawString("\u67d0\u65e5,\u5e7d\u5dde\u57ce\u4e2d...",
                    88, 104 - (font.getHeight() >> 1), 17);
            } else if (frame >= textEndTick + 30) {
                // Auto-advance after "某日,幽州城中..."
                textY = 144;
                MenuScreen.baseY = 0;
                menuIndex = 0;
                loadRequested = false;
                setScreen(3);
                lineCount = 0;
            }
            break;

        // ----------------------------------------------------------------
        // State 99 — Ending text crawl. Unlocks bonus mode on first view.
        // ----------------------------------------------------------------
        case 99:
            if (soundEnabled) {
                playMusic("ingame");
            }

            if (frame < 60) {
                MenuScreen.drawWarning(frame);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.setFont(MenuScreen.plainFontCache);

                drawWrappedText(MenuScreen.fileNames[36]);

                // The crawl starts at frame 60, after the warning, so lines are counted and the
                // limit is computed here instead of at frame 1. The closing caption waits until
                // textEndTick frames after that.
                if (frame == 60) {
                    textEndTick = (lineCount * font.getHeight()
                        + (lineCount - 1) * 10 + 80) >> 1;
                    lineCount = 0;
                    // Only the first viewing unlocks the bonus, saves the flags and writes
                    // persistState(true, true). Loading step 13 reads that data for a new slot-1
                    // game.
                    if (!bonusUnlocked) {
                        bonusUnlocked = true;
                        saveOrLoadProgress(true);
                        world.persistState(true, true);
                    }
                } else if (frame >= textEndTick + 60) {
                    // After the crawl: "请继续欣赏--三国猛男传" / "第二部<决战洛阳>"
                    g.setColor(0xffffff);
                    graphics.setClip(0, 0, 176, 208);
                    g.drawString("\u8bf7\u7ee7\u7eed\u6b23\u8d4f--\u4e09\u56fd\u731b\u7537\u4f20",
                        88,     // 请继续欣赏--三国猛男传 (please continue to enjoy)
                        101, 33);
                    g.drawString("\u7b2c\u4e8c\u90e8<\u51b3\u6218\u6d1b\u9633>",
                        88,     // 第二部<决战洛阳> (part 2: battle of Luoyang)
                        107, 17);

                    if (isKeyPressed(0x1100)) {
                        // Acknowledge and return to main menu
                        frame = 0;
                        textY = 144;
                        world.releaseAssets();
                        setScreen(2);
                        stopMusic();
                    }
                }
            }
            break;
        }

        // Every setScreen() zeroes frame mid-paint, so a state entered from paint() first runs
        // with frame 1. That is why the per-state setup checks frame == 1. A state entered from
        // hideNotify() runs its first paint with frame 0 and its setup on the second.
        frame++;
    }

    // -----------------------------------------------------------------------
    // setScreen() — master state transition handler.
    // Cleans up for the outgoing state and initializes the incoming one.
    // -----------------------------------------------------------------------

    public static final void setScreen(int nextState) {
        frame = 0;

        // Handle leaving various states
        if (state == 5) {
            // Set on every exit from state 5, whatever the next state.
            MenuScreen.player.blocked = true;
        } else if (state == 6) {
            // Restores the value that was saved into facingFlags[3] when this battle was entered.
            MenuScreen.player.facingFlags[0] = MenuScreen.player.facingFlags[3];
        }

        // This runs before the entry block below, which copies facingFlags[0] into facingFlags[3].
        // Going from the pause menu into battle therefore stores false in facingFlags[3].
        if (state == 16 && nextState == 6) {
            MenuScreen.player.facingFlags[0] = false;
        }

        // Handle entering specific states
        if (nextState == 6) {
            stopMusic();
            // Saved here and copied back to facingFlags[0] when state 6 is left.
            MenuScreen.player.facingFlags[3] = MenuScreen.player.facingFlags[0];

            // Pick the actors of kind 12 and kind 16
            for (int i = 0; i < MenuScreen.actors.length; i++) {
                if (((Actor) MenuScreen.actors[i]).kind == 12) {
                    MenuScreen.enemy = MenuScreen.actors[i];
                } else if (((Actor) MenuScreen.actors[i]).kind == 16) {
                    MenuScreen.lastZ = MenuScreen.actors[i];
                }
            }
        } else if (nextState == 2) {
            // ---- Entering main menu (state 2) ----
            selectedLabel = mainMenuItems[0];   // reset label to "新 游 戏"
        } else if (nextState == 11) {
            // ---- Entering save screen (state 11) ----
            stopMusic();
        } else if (nextState == 16 && !paused) {
            // ---- Entering pause menu (state 16) ----
            stopMusic();
        }

        // Remember the state we came from so states 14/16/17 can return to it
        if (state != 14 && state != 16 && state != 17) {
            // Overlay states 14, 16 and 17 never overwrite lastState, so it keeps the gameplay
            // state across nested overlays. For example, 4 → 16 → 14 → 16 still returns to 4
            // through lastState.
            lastState = state;
        }
        state = nextState;
    }

    // -----------------------------------------------------------------------
    // runLoadStep() — processes one step of world initialization.
    // Called once per frame during state 3 (loading); each `frame` value
    // is a loading step.
    // -----------------------------------------------------------------------

    public final void runLoadStep() {
        // An exception ends only the current step. frame still advances in paint(), so later steps
        // run even after a failed one, including the switch to state 4 at step 23.
        try {
            switch (frame) {
            case 1:
                // Step 1 must come before every other step, because all later steps go through
                // world, which is replaced here on each load.
                world = new MenuScreen();
                break;

            case 3:
                if (loadRequested) {
                    world.persistGlobals(false);
                }
                break;

            case 5:
                world.resetPositions();
                break;

            case 7:
                world.prepareScene(MenuScreen.baseY);
                break;

            case 9:
                // UI images
                MenuScreen.bgImage = Image.createImage("/interface.png");
                MenuScreen.backgroundImage = Image.createImage("/talk.png");
                MenuScreen.bgImage2 = Image.createImage("/fightscreen.png");
                world.headImage = Image.createImage("/FightMenu.png");
                world.bodyImage = Image.createImage("/FightMenu1.png");
                break;

            case 11:
                world.loadScene(MenuScreen.baseY);
                break;

            // The party comes from one of three sources. A loaded game reads the save. A new game
            // in slot 1 after the ending reads the data written by persistState(true, true) in
            // state 99. Anything else starts a fresh party.
            case 13:
                if (loadRequested) {
                    world.persistState(false, false);
                } else if (bonusUnlocked && slotIndex == 1) {
                    world.persistState(false, true);
                } else {
                    MenuScreen.party.initialize();  // fresh start
                }
                break;

            case 15:
                // Actor data is applied only for a loaded game, and only after the scene was
                // loaded at step 11.
                if (loadRequested) {
                    world.persistActors(MenuScreen.baseY, false);
                }
                break;

            case 17:
                world.enterScene(MenuScreen.baseY);
                world.finishScene();
                break;

            case 19:
                MenuScreen.refreshList(true);
                world.loadFrameSets();
                break;

            case 21:
                MenuScreen.advanceMap();
                break;

            case 23:
                setScreen(4);
                break;

            default:
                // Only odd frames 1 to 23 do work. Each even frame sleeps 50 ms inside paint(),
                // which stretches that frame past the 60 ms budget.
                Thread.sleep(50);   // 50 ms pause between loading steps
                break;
            }
        } catch (Exception ignored) {}
    }

    // -----------------------------------------------------------------------
    // drawLoadingBar() — draws a 60-px wide progress bar at (58, 160).
    // Fills proportionally to the current loading step (frame).
    // -----------------------------------------------------------------------

    public final void drawLoadingBar() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 208);      // clear screen

        graphics.setColor(0x7f7f7f);            // bar background (gray)
        graphics.fillRect(58, 160, 60, 4);

        graphics.setColor(0xff7402);            // progress fill (orange)
        if (frame == 0) {
            // After step 23, setScreen(4) has already zeroed frame, so that paint draws a full bar
            // and leaves frame at 23. The trailing frame++ then starts state 4 at frame 24.
            // Example widths: frame 11 gives 11 * 60 / 23 = 28 px; frame 23 fills all 60.
            frame = 23;     // step 0 is drawn as a full bar
        }
        // width = 60 * frame / 23   (23 steps in the loading sequence)
        graphics.fillRect(58, 160, frame * 60 / 23, 4);
    }

    // -----------------------------------------------------------------------
    // loadTileImage() — loads the tile sheet (spriteSheet)
    // -----------------------------------------------------------------------

    public final void loadTileImage() {
        try {
            MenuScreen.spriteSheet = Image.createImage("/Package_tile.png");
        } catch (Exception ignored) {}
    }

    // -----------------------------------------------------------------------
    // saveOrLoadProgress() — reads/writes the 6-byte flag block in /i.sav record 1.
    //
    // Byte layout:
    //   [0] soundEnabled     (1 = music on)
    //   [1] slot0Saved  (1 = save slot 0 exists)
    //   [2] bonusUnlocked  (1 = ending reached)
    //   [3] slot1Saved  (1 = save slot 1 exists)
    //   [4] slot1Mode
    //   [5] slot2Saved  (1 = save slot 2 exists)
    // -----------------------------------------------------------------------

    public static final void saveOrLoadProgress(boolean save) {
        RecordStore store = null;
        byte[] buffer = new byte[6];

        try {
            // Opening creates /i.sav if it is missing, so a load on a first run finds zero
            // records.
            store = RecordStore.openRecordStore("/i.sav", true);    // open or create

            if (save) {
                // Pack current boolean flags into the byte buffer
                buffer[0] = (byte) (soundEnabled     ? 1 : 0);
                buffer[1] = (byte) (slot0Saved  ? 1 : 0);
                buffer[2] = (byte) (bonusUnlocked  ? 1 : 0);
                buffer[3] = (byte) (slot1Saved  ? 1 : 0);
                buffer[4] = (byte) (slot1Mode      ? 1 : 0);
                buffer[5] = (byte) (slot2Saved  ? 1 : 0);

                // The first record in a store gets id 1, so this addRecord creates the record that
                // later calls read and overwrite as id 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(buffer, 0, buffer.length);  // add new record 1
                } else {
                    store.setRecord(1, buffer, 0, buffer.length);   // overwrite record 1
                }
            } else {
                // Unpack into boolean flags
                if (store.getNumRecords() > 0) {
                    // With no record yet, the flags keep their current values. Only a byte equal
                    // to 1 reads as true.
                    store.getRecord(1, buffer, 0);
                    soundEnabled      = buffer[0] == 1;
                    slot0Saved   = buffer[1] == 1;
                    bonusUnlocked   = buffer[2] == 1;
                    slot1Saved   = buffer[3] == 1;
                    slot1Mode       = buffer[4] == 1;
                    slot2Saved   = buffer[5] == 1;
                }
            }
        } catch (Exception ignored) {}
        try {
            store.closeRecordStore();
        } catch (Exception ignored) {}
    }

    // -----------------------------------------------------------------------
    // updateKeys() — computes keysPressed each frame from keysHeld & keysPrevious
    // -----------------------------------------------------------------------

    public static final void updateKeys() {
        // Rising-edge keys: held now AND not held at the last update
        keysPressed  = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
    }

    public static final void resetKeys() {
        keysHeld     = 0;
        keysPrevious = 0;
        keysPressed  = 0;
    }

    // -----------------------------------------------------------------------
    // keyPressed() — OR the corresponding bit into keysHeld
    // -----------------------------------------------------------------------

    public final void keyPressed(int keyCode) {
        // Each key sets one bit: 1 left, 2 right, 4 up, 8 down, 0x100 select, 0x1000 and 0x2000
        // the soft keys, and the rest number keys. Codes 48 to 57, 35 and 42 are the digit, '#'
        // and '*' key codes. keyReleased() must clear the same bit for every code listed here.
        switch (keyCode) {
        case -3:   // Left
        case  2:
        case 52:   // '4'
            keysHeld |= 0x1;
            break;
        case -2:   // Down
        case  6:
        case 56:   // '8'
            keysHeld |= 0x8;
            break;
        case -1:   // Up
        case  1:
        case 50:   // '2'
            keysHeld |= 0x4;
            break;
        case -4:   // Right
        case  5:
        case 54:   // '6'
            keysHeld |= 0x2;
            break;
        case -5:   // Select
        case 20:
        case 53:   // '5'
            keysHeld |= 0x100;
            break;
        case -6:   // Left soft key
        case 21:
            keysHeld |= 0x1000;
            break;
        case -7:   // Right soft key
        case 22:
            keysHeld |= 0x2000;
            break;
        case 35:   // '#'
            keysHeld |= 0x40;
            break;
        case 42:   // '*'
            keysHeld |= 0x20;
            break;
        case 49:   // '1'
            keysHeld |= 0x80;
            break;
        case 48:   // '0'
            keysHeld |= 0x10;
            break;
        case 57:   // '9'
            keysHeld |= 0x400;
            break;
        case 55:   // '7'
            keysHeld |= 0x200;
            break;
        }
    }

    // -----------------------------------------------------------------------
    // keyReleased() — AND NOT the corresponding bit from keysHeld
    // -----------------------------------------------------------------------

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
        case -3:
        case  2:
        case 52:
            keysHeld &= ~0x1;
            break;
        case -2:
        case  6:
        case 56:
            keysHeld &= ~0x8;
            break;
        case -1:
        case  1:
        case 50:
            keysHeld &= ~0x4;
            break;
        case -4:
        case  5:
        case 54:
            keysHeld &= ~0x2;
            break;
        case -5:
        case 20:
        case 53:
            keysHeld &= ~0x100;
            break;
        case -6:
        case 21:
            keysHeld &= ~0x1000;
            break;
        case -7:
        case 22:
            keysHeld &= ~0x2000;
            break;
        case 35:
            keysHeld &= ~0x40;
            break;
        case 42:
            keysHeld &= ~0x20;
            break;
        case 49:
            keysHeld &= ~0x80;
            break;
        case 48:
            keysHeld &= ~0x10;
            break;
        case 57:
            keysHeld &= ~0x400;
            break;
        case 55:
            keysHeld &= ~0x200;
            break;
        }
    }

    // -----------------------------------------------------------------------
    // isKeyPressed() — fires once per key down (rising edge)
    // isKeyHeld()    — fires every frame while held
    // -----------------------------------------------------------------------

    public static final boolean isKeyPressed(int keyBit) {
        // A mask with several bits, such as 0x1100, matches if any of them rose this frame.
        return (keysPressed & keyBit) != 0;
    }

    public static final boolean isKeyHeld(int keyBit) {
        // keysPrevious equals keysHeld as sampled by this frame's updateKeys(), so this reports
        // keys held at the start of the current paint, not at the previous one.
        return (keysPrevious & keyBit) != 0;
    }

    // -----------------------------------------------------------------------
    // playMusic() / stopMusic() — JSR-135 MIDI playback control
    // -----------------------------------------------------------------------

    /** Loads and starts looping playback from a .mid resource stream. */
    public final void playMusic(String baseName) {
        try {
            // A player is built only when none exists, so baseName matters only on the first call
            // after stopMusic(). Passing a different name while one is playing changes nothing.
            if (midiPlayer == null) {
                midiStream = getClass().getResourceAsStream(
                    "/" + baseName + ".mid");
                midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            }
            // setLoopCount throws IllegalStateException on a Player that is already started. The
            // catch absorbs it, so the calls made every frame in states 4, 5, 12 and 99 leave a
            // running player untouched. Only the first call after stopMusic() actually starts
            // playback.
            midiPlayer.setLoopCount(-1);    // loop forever
            midiPlayer.realize();
            midiPlayer.start();
        } catch (Exception ignored) {}
    }

    /** Stops and closes the active MIDI player. */
    public static final void stopMusic() {
        try {
            if (midiPlayer != null) {
                // Player states 400, 300, 200 and 100 are STARTED, PREFETCHED, REALIZED and
                // UNREALIZED. Re-reading the state after each call walks the player down step by
                // step before close().
                if (midiPlayer.getState() == 400) midiPlayer.stop();
                if (midiPlayer.getState() == 300) midiPlayer.deallocate();
                if (midiPlayer.getState() == 200 || midiPlayer.getState() == 100) {
                    midiPlayer.close();
                }
                // The reference is cleared before the stream is closed, so the next playMusic()
                // builds a new player even if closing the stream throws.
                midiPlayer = null;
                midiStream.close();
                midiStream = null;
            }
        } catch (Exception ignored) {}
    }

    // -----------------------------------------------------------------------
    // hideNotify() / showNotify() — canvas visibility hooks for pause/resume
    // -----------------------------------------------------------------------

    protected final void hideNotify() {
        // Set first so run() stops issuing repaints while the canvas is hidden.
        paused = true;
        // Ensures a key held down as the canvas was hidden does not stay set afterwards.
        resetKeys();
        stopMusic();
        // When hidden during states 4–12 (except loading and saving),
        // open the pause menu.
        if (state > 2 && state < 13 && state != 11 && state != 3) {
            // paused is already true, so setScreen() skips its own stopMusic() for state 16; music
            // was stopped two lines above.
            setScreen(16);
        }
    }

    protected final void showNotify() {
        paused = false;
    }

    // -----------------------------------------------------------------------
    // readInt() — reads a little-endian 32-bit int from a byte array.
    // -----------------------------------------------------------------------

    public static final int readInt(byte[] buf, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending. Example: bytes 78 56 34 12
        // (hex) from offset give 0x12345678, and four FF bytes give -1.
        return (buf[offset + 3] & 0xFF) << 24
            | (buf[offset + 2] & 0xFF) << 16
            | (buf[offset + 1] & 0xFF) << 8
            | buf[offset]       & 0xFF;
    }

    // -----------------------------------------------------------------------
    // handleDebugKeys() — debug keys: '0' toggles debugCheats, '9' toggles
    // debugOpenGates, '#' raises and '*' lowers the party level.
    // -----------------------------------------------------------------------

    public final void handleDebugKeys() {
        if (isKeyPressed(16)) {
            debugCheats = !debugCheats;
        }
        if (isKeyPressed(1024)) {
            debugOpenGates = !debugOpenGates;
            // Returning here ignores '#' and '*' pressed in the same frame as '9'.
            return;
        }

        // Example for level 3: max HP and HP 250, attack 98, defense 54, speed 29, experience (1 +
        // 20) + (4 + 20) = 45. Level has no upper bound.
        if (isKeyPressed(64)) {
            // '#' key: level up
            MenuScreen.party.level++;
            // Recalculate the party stats from the level:
            //   baseMaxHp / maxHp = (level+1)*50 + 50
            //   maxMp / hp        = (level+1)*50 + 50
            //   attack            = (level+1)*12 + 50
            //   defense           = (level+1)*8  + 22
            //   speed             = (level+1)*3  + 17
            ((Actor) MenuScreen.party).baseMaxHp =
                MenuScreen.party.maxHp = (MenuScreen.party.level + 1) * 50 + 50;
            // The chained assignment also refills hp to the new maximum.
            MenuScreen.party.maxMp =
                MenuScreen.party.hp    = (MenuScreen.party.level + 1) * 50 + 50;
            ((Actor) MenuScreen.party).attack = (MenuScreen.party.level + 1) * 12 + 50;
            ((Actor) MenuScreen.party).defense = (MenuScreen.party.level + 1) * 8  + 22;
            ((Actor) MenuScreen.party).speed = (MenuScreen.party.level + 1) * 3  + 17;
            ((Actor) MenuScreen.party).experience = 0;
            // Experience = sum of (i*i + 20) for i = 1 .. level-1
            for (int i = 1; i < MenuScreen.party.level; i++) {
                ((Actor) MenuScreen.party).experience += i * i + 20;
            }
        } else if (isKeyPressed(32) && MenuScreen.party.level > 1) {
            // '*' key: level down (requires level > 1)
            MenuScreen.party.level--;
            ((Actor) MenuScreen.party).baseMaxHp =
                MenuScreen.party.maxHp = (MenuScreen.party.level + 1) * 50 + 50;
            MenuScreen.party.maxMp =
                MenuScreen.party.hp    = (MenuScreen.party.level + 1) * 50 + 50;
            ((Actor) MenuScreen.party).attack = (MenuScreen.party.level + 1) * 12 + 50;
            ((Actor) MenuScreen.party).defense = (MenuScreen.party.level + 1) * 8  + 22;
            ((Actor) MenuScreen.party).speed = (MenuScreen.party.level + 1) * 3  + 17;
            ((Actor) MenuScreen.party).experience = 0;
            for (int i = 1; i < MenuScreen.party.level; i++) {
                ((Actor) MenuScreen.party).experience += i * i + 20;
            }
        }
    }
}
