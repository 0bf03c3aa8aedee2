/*
 * Runs a 176x204 full-screen game as a frame-driven state machine: run repaints about every 60 ms
 * until state becomes 100, and each paint turns held keys into this frame's new presses, then
 * switches on state to draw a logo, menu, dialog, loading step or gameplay handled by GameState.
 * changeState resets frameCount, so each state counts its own frames and uses particular frame
 * numbers to load resources or time out. Key callbacks set bits in keyMask that updateKeys turns
 * into edge-triggered presses. A six-byte record store keeps the sound and save-slot flags, and
 * sound.bin is split into MIDI players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: menus, loading screens, input and sound
public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Set by hideNotify and cleared by showNotify; while true, run only yields and no frames are
	 * painted.
	 */
	public static boolean paused;
	/**
	 * Assigned at the start of each paint so drawWrappedText and drawProgressBar, which take no
	 * Graphics argument, draw into the frame being painted.
	 */
	public static Graphics graphics; // current Graphics

	/**
	 * Created at loading frame 1 and set to null when a save slot is overwritten.
	 */
	public static GameState world;  // 游戏世界

	/**
	 * The value paint switches on; 100 ends the run loop. Change it through changeState so
	 * frameCount restarts and prevState is kept.
	 */
	public static int state;//定义静态变量"游戏状态"
	/**
	 * Where pause (16) returns to; changeState skips recording the help, pause and save-success
	 * states here.
	 */
	public static int prevState;  //定义"前状态" 0
	/**
	 * Target for leaving help (14) and the overwrite dialog (13); it holds either the main menu
	 * (2) or the mode menu (18).
	 */
	public static int returnState; //定义"返回状态" 0
	
	/**
	 * changeState sets this to 0 inside a paint and paint then adds 1, so the first paint of a new
	 * state sees 1; per-state setup therefore checks frameCount == 1. Only state 0 ever sees 0 on
	 * its first paint.
	 */
	static int frameCount = 0;	//定义"计数器" 0
	/**
	 * One cursor shared by every menu; states reset it on entry or on confirm.
	 */
	static int cursor;	//光标
	
	/**
	 * Read by loadStep to choose between reading the saved game and building a fresh one.
	 */
	static boolean loadFromSave;
	/**
	 * Kept only while states 0 to 2 draw it, then set to null and collected to free memory.
	 */
	Image logoImage;
	
	// Main menu options array
	static final String[] mainMenuItems = { "新 游 戏", "继续游戏",
			"声音  关", "帮  助", "关  于", "退出游戏","声音  开" };

	// Pause menu options array
	static final String[] pauseMenuItems = { "返回游戏", "保存游戏",
			"声音  关", "帮  助", "主 菜 单", "声音  开" };

	// Mode selection options array
	static final String[] modeMenuItems = { "新的旅程", "巅峰轮回",
			"勇敢游戏", "继续旅程" };

	/**
	 * Text drawn for the selected main-menu item, and in the pause menu the sound row; it is
	 * swapped between the on and off labels.
	 */
	static String currentLabel = mainMenuItems[0];
	/**
	 * Main item 2 and pause item 2 hold the same text, so this one reference tells whether
	 * currentLabel shows sound off in either menu.
	 */
	static String soundOffLabel = mainMenuItems[2];
	static final Font font = Font.getFont(0, 0, 0);

	// Persistent flags stored in "/i.sav"
	static boolean soundEnabled;
	/**
	 * The three slotNSaved flags record which saveSlot value (0, 1 or 2) holds a save; all six
	 * flags here are loaded and stored by saveOrLoadProgress.
	 */
	static boolean slot0Saved;
	static boolean bonusUnlocked;
	static boolean slot1Saved;
	static boolean slotFlag;
	static boolean slot2Saved;

	/**
	 * Set by the main menu, so the mode menu (18) starts a new game when true and continues when
	 * false.
	 */
	static boolean newGameMode;
	
	/**
	 * Full screen lets the painted 176x204 frame take the space otherwise left for soft-key
	 * labels.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
	}
	
	/**
	 * repaint plus serviceRepaints waits until paint has finished, then the loop yields until 60
	 * ms have passed since the frame began, which caps the game at about 16 frames a second.
	 */
	public final void run() {
		for (; state != 100;) {
			if (paused) {
				Thread.yield();
			} else {
				long renderStartTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				// Runs a collection when the low four bits of frameCount are zero: frames 0, 16,
				// 32 and so on.
				if ((frameCount & 15) == 0)
					System.gc();
				while (renderStartTime + 60L > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		}
		// Reached only after a state sets 100, such as Exit on the main menu.
		AlphaProject.instance.destroyApp(true);
	}
	
	// Scrolling text and menu animation variables
	int arrowSpeed = 128;        // Arrow bounce speed (8.8 fixed point = 0.5)
	/**
	 * The bounce restarts from this value after each direction flip, since arrowOffset = arrowBase
	 * + arrowSpeed * frameCount.
	 */
	int arrowBase = 0;           // Base bounce offset
	int arrowOffset;             // Current bounce offset
	/**
	 * Scrolling text starts at y = 142; drawWrappedText subtracts 2 per call, and the value 142
	 * also marks the first pass, when lines are counted.
	 */
	int textBaseY = 142;          // Initial Y position for text
	int textY;                    // Current text Y position
	/**
	 * Counted during the first drawWrappedText pass only, then used once to compute textEndTick
	 * and cleared.
	 */
	int lineCount;                // Number of text lines to display
	/**
	 * Computed as (lines * fontHeight + (lines - 1) * 10 + 80) / 2: the full text height plus the
	 * 80-pixel box, halved because text moves 2 pixels per frame. With 10 lines and a 12-pixel
	 * font, (120 + 90 + 80) / 2 = 145 frames.
	 */
	int textEndTick;              // Frame tick when text display finishes
	/**
	 * Y of the first row, so the rows of a menu are centered vertically with 10-pixel gaps.
	 */
	int menuTop = 0;              // Menu top Y position
	int yesColor;                 // Color for "Yes" option in overwrite dialog
	int noColor;                  // Color for "No" option in overwrite dialog

	/**
	 * Filled by deleteSaves with the names of the existing record stores.
	 */
	static String[] storeNames;

	/**
	 * Draws text in a 156x80 window at (10, 62) starting at y = textBaseY, one line per break,
	 * each centered at x = 88 (anchor 17 is top and horizontal center), with font height plus 10
	 * pixels between lines.
	 */
	public final void drawWrappedText(String text) {
		graphics.setClip(10, 62, 156, 80);
		int lineStart = 0;
		int lineWidth = 0;
		textY = textBaseY;
		// Width adds up character by character; a line ends at '|' (dropped from the drawn text),
		// at the first character reached once the width is at least eight wide-character widths
		// (kept on the line), or at the last character.
		for (int i = 0; i < text.length(); i++) {
			// Break at '|', after about eight wide characters, or at the end of the text
			if (text.charAt(i) != '|' && lineWidth < 8 * font.charWidth('空')
					&& i != text.length() - 1) {
				lineWidth += font.charWidth(text.charAt(i));
			} else {
				lineWidth = 0;
				graphics.drawString(text.substring(lineStart,
						text.charAt(i) == '|' ? i : i + 1), 88, textY, 17);
				// Counting only while textBaseY is still 142 means later frames of the same scroll
				// add nothing to lineCount.
				if (textBaseY == 142) {
					lineCount++;
				}
				textY += font.getHeight() + 10;
				lineStart = i + 1;
			}
		}
		// Scroll the text up by two pixels each frame
		textBaseY -= 2;
		// Restores the full-screen clip so drawing after this call is not cut to the text window.
		graphics.setClip(0, 0, 176, 204);
	}

	/**
	 * Removes every store of the current saveSlot: "/<slot>x.sav", "/<slot>s.sav" and numbered
	 * ones. Slot 1 gives "/1x.sav", "/1s.sav" and "/10.sav" to "/18.sav". The first exception ends
	 * the method, leaving later stores in place.
	 */
	public static final void deleteSaves() {
		try {
			RecordStore.deleteRecordStore("/".concat(String.valueOf(saveSlot)).concat("x.sav"));
			RecordStore.deleteRecordStore("/".concat(String.valueOf(saveSlot)).concat("s.sav"));
			// Matching each numbered name against this listing means only stores that exist are
			// passed to deleteRecordStore.
			storeNames = RecordStore.listRecordStores();
			for (int i = 0; i <= 8; i++) {
				String name = "/".concat(String.valueOf(saveSlot))
						.concat(String.valueOf(i)).concat(".sav");
				for (int j = 0; j < storeNames.length; j++) {
					if (name.equals(storeNames[j])) {
						RecordStore.deleteRecordStore(name);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * updateKeys runs first so every state reads this frame's new presses, and frameCount is
	 * increased only after the state has run.
	 */
	public final void paint(Graphics g) 
	{
		graphics = g;
		updateKeys();
		// Render current game state.
		
		switch (state) {
		
		
		// Logo sequence: frame 0 shows the first logo and loads the tile sheet, frame 15 and frame
		// 60 switch images, and frame 90 moves to the title screen.
		case 0: {
			// Show company logo as frame animation
			try {
				if (frameCount == 0) {
					// Frame 0: Load first logo, load tile graphics
					logoImage = Image.createImage("/P1.png");
					loadTileImage();
				} else if (frameCount == 15) {
					// Frame 15: Switch to splash logo
					logoImage = Image.createImage("/splogo.png");
				} else if (frameCount == 60) {
					// Frame 60: Load logo.png as next logo
					logoImage = Image.createImage("/logo.png");
				}
			} catch (Exception e) {
			}
			g.setColor(16777215);
			g.fillRect(0, 0, 176, 204);
			// Subtraction binds tighter than the shift, so this is (176 - width) / 2: the image is
			// centered with a top-left anchor (20).
			g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1,
					204 - logoImage.getHeight() >> 1, 20);
			// Each logo is dropped the frame before the next is created, so two logo images are
			// never held at once.
			if (frameCount == 14) {
				logoImage = null;
				System.gc();
			} else if (frameCount == 59) {
				logoImage = null;
				System.gc();
			} else if (frameCount == 90) {
				logoImage = null;
				changeState(1);
				System.gc();
			}			
			break;
		}
		// Title screen: frame 1 loads the sounds and the splash image, and any new key press moves
		// to the main menu.
		case 1: {
			try {
				if (frameCount == 1) {
					loadSounds();
					logoImage = Image.createImage("/splash.png");
				}
			} catch (Exception e) {
			}
			
			// Over each 30-frame cycle, frames 0 to 15 show the splash and 16 to 29 show the
			// prompt, so the two alternate and never appear together.
			if (frameCount % 30 > 15) {
				// Blinking "Press any key" text
				g.setColor(16777215);
				g.drawString("按任意键......", 88, 204 - (font.getHeight() << 1),
						17);
			}
			if (frameCount % 30 < 16) {
				g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1,
						204 - logoImage.getHeight() >> 1, 20);
			}
			if (pressedKeys != 0) {
				changeState(2);
				System.gc();
			}
			
		
			
			break;
		}
		
		case 2: {
			// Main menu state
			if (frameCount == 1) {
				try {
					if (logoImage == null) {
						logoImage = Image.createImage("/splash.png");
					}
				} catch (Exception e) {
				}
				// Reads the stored flags once so cursor skipping and the sound label below use
				// saved values.
				saveOrLoadProgress(false);
			}
			// Drawing and the bounce run only on even frames.
			if ((frameCount & 1) == 0) {
				// Bounce animation for the arrows around the selected item
				if ((arrowOffset > 10 && arrowSpeed > 0)
						|| (arrowOffset < 0 && arrowSpeed < 0)) {
					// Flipping also resets frameCount, so the ramp restarts from the new base.
					// With speed 128 from base 0, frame 2 gives 256; the next even frame sees it
					// above 10, flips to -128 with base 253, and two frames later reaches -3,
					// which flips it back.
					arrowSpeed *= -1;
					arrowBase = arrowOffset - 3;
					frameCount = 0;
				}
				// arrowOffset is in 1/256 pixel, so 128 per frame is half a pixel. The direction
				// flips once it leaves 0..10, so the arrows move about one pixel each way.
				arrowOffset = arrowBase + arrowSpeed * frameCount;
				
				g.setFont(GameState.baseFont);
				g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1,
						204 - logoImage.getHeight() >> 1, 20);
				// Dark brown copies one pixel up-left and one down-right, then yellow in the
				// middle, outline the label.
				g.setColor(135, 77, 42);
				g.drawString(currentLabel, 87, 162, 17);
				g.setColor(135, 77, 42);
				g.drawString(currentLabel, 89, 164, 17);
				g.setColor(255, 248, 45);
				g.drawString(currentLabel, 88, 163, 17);
				g.setColor(255, 197, 57);
				
				// Draw decorative lines around highlighted menu item
				for (int i = 0; i < 5; i++) {
					// For i = 0..4 each side gets a vertical line of height 2i; lines grow taller
					// away from the text, forming triangles that point at it. arrowOffset is added
					// on the left and subtracted on the right, so both move in and out together,
					// rounded to whole pixels by >> 8.
					g.drawLine(((176 - font.stringWidth(mainMenuItems[cursor]) >> 1) - 3 - i << 8)
							+ arrowOffset >> 8, 163 + (font.getHeight() >> 1) - i,
							((176 - font.stringWidth(mainMenuItems[cursor]) >> 1) - 3 - i << 8)
									+ arrowOffset >> 8,
							(163 + (font.getHeight() >> 1) - i) + (i << 1));
					g.drawLine((((176 - font.stringWidth(mainMenuItems[cursor]) >> 1) + font.stringWidth(mainMenuItems[cursor]))
							+ 4 + i << 8)
							- arrowOffset >> 8, (161 + (font.getHeight() + 4 >> 1)) - i,
							(((176 - font.stringWidth(mainMenuItems[cursor]) >> 1) + font.stringWidth(mainMenuItems[cursor]))
									+ 4 + i << 8)
									- arrowOffset >> 8,
							(161 + (font.getHeight() + 4 >> 1)) - i + (i << 1));
					
					
				}
			}

			
			
			// Menu input handling
			// LEFT
			if (isPressed(1)) {
				// Wraps to length - 2 (index 5, Exit) because index 6 is only the sound-on text,
				// not a separate item.
				cursor = cursor > 0 ? cursor - 1 : mainMenuItems.length - 2;
				
				currentLabel = mainMenuItems[cursor];
				// With no slot-0 save and no bonus, Continue is skipped: moving left lands on New
				// Game, moving right on the sound item.
				if (!slot0Saved && cursor == 1 && !bonusUnlocked) {
					cursor = 0;
					currentLabel = mainMenuItems[0];
				}
				// The sound item shows the on text when sound is enabled; otherwise
				// mainMenuItems[2] was already picked up from the cursor.
				if (soundEnabled && cursor == 2)
					currentLabel = mainMenuItems[6];
				
			} 
			// RIGHT
			else if (isPressed(2)) {
				cursor = cursor < mainMenuItems.length - 2 ? cursor + 1 : 0;
				currentLabel = mainMenuItems[cursor];
				// When selecting 继续游戏 but no saved game, skip to cursor=2
				if (!slot0Saved && cursor == 1 && !bonusUnlocked) {
					cursor = 2;
				}
				// The sound checks also replace the Continue label left in currentLabel when the
				// cursor has jumped to 2.
				if (soundEnabled && cursor == 2)
					currentLabel = mainMenuItems[6];
				else if (!soundEnabled && cursor == 2)
					currentLabel = mainMenuItems[2];
			}
			// ACTION
			else if (isPressed(4352)) {
			
				// 4352 is 256 (select or 5) plus 4096 (right soft key), so either one confirms.
				if (cursor == 0) {
					// New game requires confirmation if save exists
					newGameMode = true;
					// A slot-0 save without the bonus first asks whether to overwrite, returning
					// here on No; with the bonus the mode menu chooses a slot; otherwise the intro
					// starts at level 0.
					if (slot0Saved && !bonusUnlocked) {
						changeState(13);
						returnState = 2;
						cursor = 1;
					} else if (bonusUnlocked) {
						changeState(18);
						cursor = 0;
					} else {
						GameState.currentLevel = 0;
						changeState(20);
					}
				} else if (cursor == 1) {
					newGameMode = false;
					if (bonusUnlocked) {
						changeState(18);
						cursor = 0;
					} else {
						loadFromSave = true;
						changeState(3);
						cursor = 0;
					}
				} else if (cursor == 2) {
					// The label shows the current setting, so confirming while it reads off turns
					// sound on, then the label is swapped and the flags are stored.
					soundEnabled = currentLabel.equals(soundOffLabel);
					currentLabel = currentLabel.equals(soundOffLabel) ? mainMenuItems[6]
							: mainMenuItems[2];
					saveOrLoadProgress(true);
				} else if (cursor == 3) {
					// Help
					returnState = state;
					changeState(14);
				} else if (cursor == 4) {
					// About
					changeState(15);
				} else if (cursor == 5) {
					// Exit game
					changeState(100);
				}
			}
			// Whenever the menu is left this frame, the splash image is released; the next entry
			// reloads it at frame 1 because logoImage is null.
			if (state != 2) {
				logoImage = null;
				System.gc();
			}
			break;
		}
		// Loading screen: one loadStep per frame, with the bar filling as frameCount counts to 23.
		case 3: {
			loadStep();
			drawProgressBar();
			g.setColor(16777215);
			g.drawString("载入中...", 88, 160 - font.getHeight(), 17);
			break;
		}
		// Gameplay frame: actors update before the map view and actors are drawn, and the talk
		// bubble goes on top.
		case 4: {
			
			handleDebugKeys();
			if (soundEnabled)
				playTrack(0);
			
			GameState.updateActors();
		
			
			GameState.drawView();
		
			GameState.drawActors();
			GameState.drawTalkBubble();
		
			if (isPressed(8192)) {
				// Left soft key: status screen
				GameState.needsRefresh = true;
				// needsRefresh is set before switching so the status screen redraws on entry.
				changeState(7);
			}
			if (isPressed(4096)) {
				// Right soft key: pause menu
				changeState(16);
			}
			
			break;
		}
		// Scripted-event frame: the next action runs, the scene is drawn, then one dialog style is
		// chosen by GameState's flags in a fixed priority.
		case 5: {
			if (soundEnabled)
				playTrack(0);
			world.dispatchActionByName();
			
			GameState.drawView();
			
			GameState.drawActors();
			if (GameState.usePagedDialog) {
				GameState.drawPagedDialog();
			} else if (GameState.selecting) {
				GameState.drawChoiceDialog();
			} else if (GameState.useCenteredDialog) {
				GameState.drawCenteredDialog();
			} else {
				world.drawPortraitDialog();
			}
			break;
		}
		case 6: {
			
			world.updateBattle();
			break;
		}
		case 7: {
			handleDebugKeys();
			GameState.drawItemScreen();
			break;
		}
		case 8: {
			world.updateTransition();
			break;
		}
		case 10: {
			GameState.drawIdentifyMenu();
			break;
		}
		// Level-change steps run one per frame under the progress bar, with the "saving" label.
		case 11: {
			world.runLevelChangeStep();
			drawProgressBar();
			g.setColor(16777215);
			g.drawString("存储中...", 88, 160 - font.getHeight(), 17);
			break;
		}
		case 12: {
			if (soundEnabled)
				playTrack(0);
			GameState.updateShop();
			break;
		}
		case 13: {
			// Overwrite confirmation dialog
			if (frameCount == 1) {
				// Defaults to No so a stray confirm does not erase a save.
				cursor = 1; // Default to "No"
			}
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			GameState.drawMenuFrame(5);
			g.setColor(0);
			g.drawString("是否覆盖进度?", 88, 97, 33);
			if (cursor == 0) {
				yesColor = 16711680;
				noColor = 0;
			} else {
				yesColor = 0;
				noColor = 16711680;
			}
			g.setColor(yesColor);
			// Anchor 33 is bottom and horizontal center. With w the width of the spaced pair, Yes
			// is centered at (176 - w) / 2 and No at (176 + w) / 2, so the ">" placed left of Yes
			// moves right by cursor * w to sit beside No.
			g.drawString("是", 176 - font.stringWidth("是      否") >> 1, 102
					+ font.getHeight() + 5, 33);
			g.setColor(noColor);
			g.drawString("否", 176 + font.stringWidth("是      否") >> 1, 102
					+ font.getHeight() + 5, 33);
			g.setColor(0);
			g.drawString(">", (176 - font.stringWidth("是      否") >> 1)
					- font.charWidth('>') - 6 + cursor
					* font.stringWidth("是      否"), 102 + font.getHeight() + 5,
					36);
			
			
			// LEFT
			if (isPressed(1)) {
				// With two options, left and right both just swap 0 and 1.
				cursor = cursor - 1 < 0 ? 1 : 0;
			} 
			// RIGHT
			else if (isPressed(2)) {
				cursor = cursor + 1 > 1 ? 0 : 1;
			}
			// ACTION
			else if (isPressed(4352)) {
				
				// Yes clears the saved flag of the current saveSlot (slot 1 also clears slotFlag),
				// stores the flags, deletes that slot's stores, drops the world and starts the
				// intro at level 0; the three branches differ only in the flags cleared.
				if (cursor == 0) {
					if (saveSlot == 0) {
						GameState.currentLevel = 0;
						slot0Saved = false;
						saveOrLoadProgress(true);
						deleteSaves();
						world = null;
						System.gc();
						changeState(20);
					} else if (saveSlot == 1) {
						GameState.currentLevel = 0;
						slot1Saved = false;
						slotFlag = false;
						saveOrLoadProgress(true);
						deleteSaves();
						world = null;
						System.gc();
						changeState(20);
					} else {
						GameState.currentLevel = 0;
						slot2Saved = false;
						saveOrLoadProgress(true);
						deleteSaves();
						world = null;
						System.gc();
						changeState(20);
					}
				} else {
					

					// No returns to the menu that opened the dialog.
					changeState(returnState);
				}
				cursor = 0;
				
			}
			break;
		}
		// Help: the text scrolls in a loop until the left soft key returns to returnState.
		case 14: {
			// Help text display
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			GameState.drawMenuFrame(5);
			g.setFont(GameState.baseFont);
			// Yellow "back" label in bottom-left
			g.setColor(16776960);
			g.drawString("返回", 1, 204 - font.getHeight(), 20);
			if (isPressed(8192)) {
				changeState(returnState);
				cursor = 0;
				textBaseY = 142;
				// Not drawn again, so the text stays at 142 for the next screen.
				break;
			}
			g.setColor(0);
			drawWrappedText("操作说明|导航键控制上下左右,导航中键确定,数字键2,4,6,8控制上下左右,5键确定,左功能键:返回,查看状态.右功能键:确定,跳过,游戏菜单,导航键中键和数字键5：确定,.温馨提示|为了减少玩家存储的动作,游戏在进行场景切换时将自动保存游戏当前信息.游戏第一次通关之后,将触发出另外两种模式:颠峰轮回,保存所有人物信息,在提升一定难度的情况下,重新体验游戏故事.|勇敢游戏,一旦玩家死亡,将清空所有记录.故事简介|话说公元184年,汉帝严肃的问了百官一个问题\"这个年头什么最贵?\"百官众口不一.\"人才\"--汉帝只用了两个字诠释这个问题.也就是因为这两个字,整个汉朝掀起了一股人才选拔风,花名繁多的选拔赛一时间层出不穷.其中一项名为\"超级猛男\"的比赛,因为是手握重权的\"十常侍\"所举办,而更加的引人注目.无数渴望一夕成名的人纷纷报名参加,台上台下明争暗斗,为夺名次不惜一切.但他们并不知道伴随着比赛的进行,一场血雨腥风也即将来临...|");
			// The first paint counts lines while drawing at 142, so the end tick can be computed
			// here; at that tick the scroll and frameCount restart, which brings frame 1 back and
			// recounts.
			if (frameCount == 1) {
				textEndTick = (lineCount * font.getHeight() + (lineCount - 1)
						* 10 + 80) / 2;
				lineCount = 0;
			} else if (frameCount == textEndTick) {
				textBaseY = 142;
				frameCount = 0;
			}
			break;
		}
		// About screen, scrolled the same way as help; back always goes to the main menu.
		case 15: {
			// 关于
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			GameState.drawMenuFrame(5);
			g.setFont(GameState.baseFont);
			g.setColor(16776960);
			g.drawString("返回", 1, 204 - font.getHeight(), 20);
			if (isPressed(8192)) {
				changeState(2);
				cursor = 0;
				textBaseY = 142;
				break;
			}
			g.setColor(0);
			drawWrappedText("星海游戏中国地区独家发行|星海游戏是示例网旗下知名手机游戏品牌示例网(Nasdaq: EXMP)是中国手机娱乐先锋门户和中国领先的|2.5G无线增值服务提供商|www.publisher.example|客服电话|000-00000000|service@publisher.example|");
			if (frameCount == 1) {
				textEndTick = (lineCount * font.getHeight() + (lineCount - 1)
						* 10 + 80) / 2;
				lineCount = 0;
			} else if (frameCount == textEndTick) {
				textBaseY = 142;
				frameCount = 0;
			}
			break;
		}
		case 16: {
			// Pause menu state
			if (frameCount == 1) {
				// Initialize pause menu on first frame
				stopTracks();
				// Music stops and the stored flags are reloaded so the sound row matches the saved
				// setting.
				saveOrLoadProgress(false);
				// Set sound label based on current sound state
				currentLabel = soundEnabled ? pauseMenuItems[5]
						: pauseMenuItems[2];
				// Calculate menu centering Y position
				menuTop = (204 - (pauseMenuItems.length - 1) * font.getHeight() - (pauseMenuItems.length - 2) * 10) >> 1;
				g.setFont(GameState.baseFont);
			}
			GameState.drawBattleBackground();
			// Row 2 always shows currentLabel, red when selected; the other rows are drawn from
			// the array.
			for (int i = 0; i < pauseMenuItems.length - 1; i++) {
				// The sound item is red when selected
				if (cursor == 2) {
					g.setColor(16711680); // Red for sound toggle
				} else {
					g.setColor(0); // Black otherwise
				}
				// Always draw the current sound label (on/off) at the sound position
				g.drawString(currentLabel, 88, menuTop + 2 * (10 + font.getHeight()),
						17);
				if (i != 2) {
					// Other menu items get highlighted when selected
					if (i == cursor) {
						g.setColor(16711680); // Red for selected item
					} else {
						g.setColor(0); // Black for unselected
					}
					if (state == 16) {
						// Draw menu item at its position
						g.drawString(pauseMenuItems[i], 88, menuTop + i
								* (10 + font.getHeight()), 17);
					}
				}
			}
			// Draw cursor indicator ">>"
			if (state == 16) {
				g.setColor(0);
				g.drawString(">>", 48, menuTop + cursor
						* (10 + font.getHeight()), 17);
			}
			// Handle input
			if (isPressed(8)) {
				// DOWN: move cursor down
				cursor = cursor < pauseMenuItems.length - 2 ? cursor + 1 : 0;
			} else if (isPressed(4)) {
				// UP: move cursor up
				cursor = cursor > 0 ? cursor - 1 : pauseMenuItems.length - 2;
			} else if (isPressed(4352)) {
				// Confirm: execute selected option
				if (cursor == 0) {
					// Return to previous state (continue)
					changeState(prevState);
					cursor = 0;
					saveOrLoadProgress(false);
				} else if (cursor == 1) {
					// Save game
					if (saveSlot == 0) {
						// Saving marks the current slot, has the world write its save data, the
						// current level's actor states and global state, stores the flags, and
						// shows the success screen.
						slot0Saved = true;
					} else if (saveSlot == 1) {
						slot1Saved = true;
					} else {
						slot2Saved = true;
					}
					world.saveOrLoad(true, false);
					world.persistActorStates(GameState.currentLevel, true);
					world.persistGlobalState(true);
					
					saveOrLoadProgress(true);
					changeState(17);
					cursor = 0;
				} else if (cursor == 2) {
					// Toggle sound
					currentLabel = currentLabel.equals(soundOffLabel) ? pauseMenuItems[5]
							: pauseMenuItems[2];
					soundEnabled = !currentLabel.equals(soundOffLabel);
					saveOrLoadProgress(true);
				} else if (cursor == 3) {
					// Help menu
					returnState = state;
					changeState(14);
					cursor = 0;
				} else if (cursor == 4) {
					// Return to main menu
					changeState(2);
					// Level data is released after the switch to the main menu.
					world.releaseLevelData();
					cursor = 0;
					currentLabel = mainMenuItems[0];
				}
			} else if (isPressed(8192)) {
				// Left soft key: return to previous state
				changeState(prevState);
				cursor = 0;
				saveOrLoadProgress(false);
			}
			break;
		}
		// Shows the notice for frames up to 15, then goes back to pause; changeState does not
		// record 17, so Continue still returns to the gameplay state.
		case 17: {
			// 储存成功
			if (frameCount <= 15) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				GameState.drawMenuFrame(5);
				g.setColor(0);
				g.drawString("保存成功", 88, 102, 33);
			} else {
				changeState(16);
				cursor = 0;
			}			
			break;
		}
		case 18: {
			
			// Mode selection menu
			if (frameCount == 1) {
				// Centers three rows, since index 3 is only the Continue caption: with a 12-pixel
				// font, (204 - 36 - 20) >> 1 = 74.
				menuTop = (204 - (modeMenuItems.length - 1) * font.getHeight() - (modeMenuItems.length - 2) * 10) >> 1;
			}
			GameState.drawBattleBackground();
			if (isPressed(8)) {
				cursor = cursor < modeMenuItems.length - 2 ? cursor + 1
						: 0;
			} else if (isPressed(4)) {
				cursor = cursor > 0 ? cursor - 1
						: modeMenuItems.length - 2;
			} else if (isPressed(4352)) {
				// Confirm
				if (cursor == 0) {
					// Slot 0 is tracked by slot0Saved, slot 1 by slot1Saved, slot 2 by
					// slot2Saved.
					saveSlot = 0;
					// Each slot follows the same rule: a new game over an existing save asks to
					// overwrite and comes back here on No, a new game on an empty slot starts the
					// intro, continuing loads a saved slot, and continuing an empty slot shows the
					// "no record" notice.
					if (newGameMode) {
						if (slot0Saved) {
							changeState(13);
							returnState = 18;
						} else {
							changeState(20);
						}
					} else if (!slot0Saved) {
						changeState(19);
					} else {
						loadFromSave = true;
						changeState(3);
						cursor = 0;
					}
				} else if (cursor == 1) {
					saveSlot = 1;
					if (newGameMode) {
						if (slot1Saved) {
							changeState(13);
							returnState = 18;
							cursor = 1;
						} else {
							changeState(20);
						}
					} else if (slot1Saved) {
						loadFromSave = true;
						changeState(3);
						cursor = 0;
					} else {
						changeState(19);
					}
				} else {
					saveSlot = 2;
					if (newGameMode) {
						if (slot2Saved) {
							changeState(13);
							returnState = 18;
							cursor = 1;
						} else {
							changeState(20);
						}
					} else if (slot2Saved) {
						loadFromSave = true;
						changeState(3);
						cursor = 0;
					} else {
						changeState(19);
					}
				}
			} else if (isPressed(8192)) {
				// Left soft key
				changeState(2);
				cursor = 0;
			}
			// Input is handled before drawing here, so the state == 18 checks skip drawing on the
			// frame a choice leaves this menu.
			for (int i = 0; i < modeMenuItems.length - 1; i++) {
				if (i == cursor) {
					g.setColor(16711680);
				} else {
					g.setColor(0);
				}
				if (state == 18) {
					if (newGameMode) {
						g.drawString(modeMenuItems[i], 88, menuTop + i * (10 + font.getHeight()), 17);
					} else if (i == 0) {
						// When continuing, row 0 shows the Continue caption (index 3) instead of
						// the new-journey text.
						g.drawString(modeMenuItems[3], 88, menuTop + i * (10 + font.getHeight()), 17);
					} else {
						g.drawString(modeMenuItems[i], 88, menuTop + i * (10 + font.getHeight()), 17);
					}
				}
			}
			if (state == 18) {
				g.setColor(0);
				g.drawString(">>", 48, menuTop + cursor * (10 + font.getHeight()), 17);
			}
			break;
		}
		// Shows "no record" for frames up to 15, then returns to the mode menu.
		case 19: {
			// 提示
			if (frameCount <= 15) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 204);
				GameState.drawMenuFrame(5);
				g.setColor(0);
				g.drawString("尚无记录！", 88, 102, 33);
			} else {
				changeState(18);				
			}
			break;
		}
		// Intro story: scrolls once, shows a caption, then loads a fresh game; the right soft key
		// skips straight to loading.
		case 20: {
			g.setColor(0);
			g.setFont(GameState.baseFont);
			g.fillRect(0, 0, 176, 204);
			GameState.drawMenuFrame(5);
			// "Skip" button in bottom-right
			g.setColor(16776960);
			g.drawString("跳过", 176 - font.stringWidth("跳过"), 204 - font.getHeight(), 20);
			g.setColor(0);
			drawWrappedText("话说公元184年,汉帝严肃的问了百官一个问题\"这个年头什么最贵?\"百官众口不一.\"人才\"--汉帝只用了两个字诠释这个问题.|也就是因为这两个字,整个汉朝掀起了一股人才选拔风,花名繁多的选拔赛一时间层出不穷.其中一项名为\"超级猛男\"的比赛,因为是手握重权的\"十常侍\"所举办,而更加的引人注目.无数渴望一夕成名的人纷纷报名参加,台上台下明争暗斗,为夺名次不惜一切.但他们并不知道伴随着比赛的进行,一场血雨腥风也即将来临...|");
			if (isPressed(4096)) {
				// Right soft key: skip intro
				textBaseY = 142;
				GameState.currentLevel = 0;
				cursor = 0;
				// With loadFromSave false, loadStep builds a fresh game instead of reading a save.
				loadFromSave = false;
				changeState(3);
				lineCount = 0;				
			}
			if (frameCount == 1) {
				textEndTick = (lineCount * font.getHeight() + (lineCount - 1)
						* 10 + 80) / 2;
				lineCount = 0;
			} else if (frameCount >= textEndTick + 10 && frameCount < textEndTick + 30) {
				g.drawString("某日,幽州城中...", 88, 102 - (font.getHeight() >> 1), 17);
			} else if (frameCount >= textEndTick + 30) {
				// After the intro finished displaying, start loading the game
				textBaseY = 142;
				GameState.currentLevel = 0;
				cursor = 0;
				loadFromSave = false;
				changeState(3);
				lineCount = 0;
			}
			break;
		}
		// Ending: frames 0 to 59 draw the warning effect with the frame number; from frame 60 the
		// credit text from lines[36] scrolls.
		case 99: {
			if (soundEnabled) {
				playTrack(0);
			}
			if (frameCount < 60) {
				GameState.drawWarning(frameCount);
				break;
			}
			// Credits screen with scrolling text
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			g.setColor(16777215);
			g.setFont(GameState.baseFont);
			// Word-wrap scrolling text - draw from current position upward
			drawWrappedText(GameState.lines[36]);
			// Lines are counted on frame 60, the first credit frame. The bonus flag is set and
			// stored, and the world's save call runs, only the first time.
			if (frameCount == 60) {
				// Initialize credit scrolling at frame 60
				textEndTick = (lineCount * font.getHeight() + (lineCount - 1)
					* 10 + 80) / 2;
				lineCount = 0;
				if (!bonusUnlocked) {
					bonusUnlocked = true;
					saveOrLoadProgress(true);
					world.saveOrLoad(true, true);
				}
			} else if (frameCount >= textEndTick + 60) {
				// Credits finished, wait for input
				g.setColor(16777215);
				graphics.setClip(0, 0, 176, 204);
				g.drawString("请继续欣赏--三国猛男传", 88, 99, 33);
				g.drawString("第二部<决战洛阳>", 88, 105, 17);
				if (isPressed(4352)) {
					// Return to main menu
					frameCount = 0;
					textBaseY = 142;
					world.releaseLevelData();
					changeState(2);
					stopTracks();
				}
			}
			break;
		}
		}
		frameCount++;
	}

	/**
	 * Besides setting state, this resets frameCount and adjusts GameState flags and music
	 * depending on the state left and the state entered.
	 */
	public static final void changeState(int nextState) {

		frameCount = 0;

		if (state == 5) {
			// Leaving the scripted-event state marks the actor's contact as handled.
			GameState.touchedActor.contactHandled = true;
		} else if (state == 6) {
			// Leaving battle restores mirrorFlags[0] from the copy saved in mirrorFlags[3] on
			// entry.
			GameState.touchedActor.mirrorFlags[0] = GameState.touchedActor.mirrorFlags[3];
		}
		// This runs after the state 6 restore above and before the copy below. Entering state 6
		// from pause therefore leaves both mirrorFlags[0] and mirrorFlags[3] false.
		if (state == 16 && nextState == 6) {
			// Resume from pause: clear flag
			GameState.touchedActor.mirrorFlags[0] = false;
		}
		if (nextState == 6) {
			stopTracks();
			GameState.touchedActor.mirrorFlags[3] = GameState.touchedActor.mirrorFlags[0];
			// Find the hit effect and versus decor actors by type
			for (int i = 0; i < GameState.actors.length; i++) {
				if (GameState.actors[i].type == 12) {
					GameState.hitEffect = GameState.actors[i];
				} else if (GameState.actors[i].type == 16) {
					GameState.versusDecor = GameState.actors[i];
				}
			}
		} else if (nextState == 2) {
			currentLabel = mainMenuItems[0];
		} else if (nextState == 11) {
			stopTracks();
		} else if (nextState == 16 && !paused) {
			stopTracks();
		}
		// Pause returns with changeState(prevState), so skipping these states keeps that target on
		// the screen pause was opened from, even after visiting help or the save notice.
		if (state != 14 && state != 16 && state != 17) {
			prevState = state;
		}
		state = nextState;
	}

	/**
	 * Each odd frame from 1 to 23 runs one step, and even frames collect garbage and sleep 50 ms.
	 * An exception in a step is caught, so later steps still run; frame 23 enters gameplay. The
	 * order matters: the world exists before anything loads into it, the player is set up at 13
	 * before saved actor states at 15, and the camera is placed before the first view is drawn.
	 */
	public final void loadStep() {
		// Step-by-step loading sequence during 24-frame loading screen 加载步骤
		try {
			switch (frameCount) {
			case 1: {
				// Create new game record 创建游戏世界
				world = new GameState();
				break;
			}
			case 3: {
				if (loadFromSave) {
					world.persistGlobalState(false);
				}
				break;
			}
			case 5: {
				world.loadAnimations();
				break;
			}
			case 7: {
				world.loadWorld(GameState.currentLevel); //加载地图
				break;
			}
			case 9: {
				//加载界面和对话框图片
				GameState.dialogFrameImage = Image.createImage("/interface.png");
				GameState.talkBubbleImage = Image.createImage("/talk.png");
				break;
			}
			case 11: {
				
				world.loadMap(GameState.currentLevel); //加载游戏主题分阶段逻辑脚本

				break;
			}
			case 13: {
				if (loadFromSave) {
					// Load from a save slot
					world.saveOrLoad(false, false);
				} else if (bonusUnlocked && saveSlot == 1) {
					world.saveOrLoad(false, true);
				} else {
					// Default: a fresh player
					GameState.player.initialize();
				}
				break;
			}
			case 15: {

				if (loadFromSave) {
					world.persistActorStates(GameState.currentLevel, false);
				}
				break;
			}
			
			case 17: {
				world.loadStrings(GameState.currentLevel);
				world.loadAltPlayerIcons(); 		
				break;
			}
			case 19: {
				//初始屏幕坐标重置
				GameState.updateCamera(true);
				break;
			}
			
			case 21: {
				GameState.drawView(); //主画面更新
				break;
			}
			case 23: {
				changeState(4); //切换到游戏状态
				break;
			}
			
			default: {
				System.gc();
				Thread.sleep(50L);
			}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears to black and draws a 60x4 grey track at (58, 160) with an orange fill of frameCount *
	 * 60 / 23 pixels: 31 at frame 12, 60 at frame 23.
	 */
	public final void drawProgressBar() {
		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);
		graphics.setColor(8355711);
		graphics.fillRect(58, 160, 60, 4);
		graphics.setColor(16741378);
		// A zero here means a step already called changeState in this paint, so the bar is drawn
		// full instead of empty.
		if (frameCount == 0){
			frameCount = 23;
		}
		graphics.fillRect(58, 160, frameCount * 60 / 23, 4);
	}

	/**
	 * If the image cannot be created, spriteSheet keeps its previous value.
	 */
	public final void loadTileImage() {
		// Load Package_tile.png as spriteSheet
		try {
			GameState.spriteSheet = Image.createImage("/Package_tile.png");
		} catch (Exception e) {
		}
	}


	/**
	 * "/i.sav" is created if missing, and its record 1 holds six bytes: sound, slot0, bonus,
	 * slot1, slotFlag, slot2, each 1 for true. Loading from an empty store leaves the flags as
	 * they are, and the store is closed even after an exception.
	 */
	public static final void saveOrLoadProgress(boolean isSave) {
		RecordStore store = null;
		byte[] recordData = new byte[6];
		try {
			store = RecordStore.openRecordStore("/i.sav", true);
			
			if (isSave) {					
				recordData[0] = (byte) (soundEnabled ? 1 : 0);
				recordData[1] = (byte) (slot0Saved ? 1 : 0);
				recordData[2] = (byte) (bonusUnlocked ? 1 : 0);
				recordData[3] = (byte) (slot1Saved ? 1 : 0);
				recordData[4] = (byte) (slotFlag ? 1 : 0);
				recordData[5] = (byte) (slot2Saved ? 1 : 0);
				// The first record added to a new store gets id 1, which later saves overwrite and
				// loads read.
				if (store.getNumRecords() == 0) {
					store.addRecord(recordData, 0,
							recordData.length);
				} else {
					store.setRecord(1, recordData, 0,
							recordData.length);
				}

			} else if (store.getNumRecords() > 0) {
				store.getRecord(1, recordData, 0);
				// Any byte other than 1 reads as false.
				soundEnabled = recordData[0] == 1;
				slot0Saved = recordData[1] == 1;
				bonusUnlocked = recordData[2] == 1;
				slot1Saved = recordData[3] == 1;
				slotFlag = recordData[4] == 1;
				slot2Saved = recordData[5] == 1;
			}
		} catch (Exception e) {
		}
		closeStore(store);
	}

	/**
	 * Keeps only bits down now but not at the last call: with keyMask 0x104 and prevKeyMask 0x4,
	 * pressedKeys becomes 0x100. It must run once per frame, since a second call would clear the
	 * presses.
	 */
	public static final void updateKeys() {
		pressedKeys = ~prevKeyMask & keyMask;
		prevKeyMask = keyMask;
	}

	/**
	 * Clears all three masks so keys held when the canvas was hidden do not stay down.
	 */
	public static final void resetKeys() {
		keyMask = prevKeyMask = pressedKeys = 0;
	}

	
	/**
	 * Maps key codes to bits: 4 up, 1 left, 2 right, 8 down, 16 for 0, 32 for *, 64 for #, 1024
	 * for 9, 256 select, 4096 right soft, 8192 left soft. Digit keys, small codes and negative
	 * device codes feed the same bits.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case 50 :
		case '\001' :
		case -1 : // Key Up
			keyMask |= 4;
			break;
		case 52 :
		case '\002' :
		case -2 :
		case -3 :
			keyMask |= 1;
			break;
		case -5 :
		case -4 :
		case '\005' :
		case 54 :
			keyMask |= 2;
			break;
		case '\006' :
		case -6 :
		case 56 :
			keyMask |= 8;
			break;
		case 48 : // 0
			keyMask |= 16;
			break;
		case 42 : // *
			keyMask |= 32;
			break;
		case 35 : // #
			keyMask |= 64;
			break;
		case 53 : // Key 5
			keyMask |= 256;
			break;
		case '\026' :
		case -7 :
			keyMask |= 4096;
			break;
			
		case -22 :
			keyMask |= 4096;
			break;
		case -20 :
		case 20 :
			keyMask |= 256;
			break;
		case '\025' :
		case -21 :
			keyMask |= 0x2000;
			break;			
		case 57 : // 9
			keyMask |= 0x400;
			break;
		default :	
			break;
		}
	}

	/**
	 * Clears the bit set by keyPressed for the same code; each mask is its bit inverted, for
	 * example -257 is ~256.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
		case 50 :
		case '\001' :
		case -1 : // Key Up
			keyMask &= -5;
			break;
		case 52 :
		case '\002' :
		case -2 :
		case -3 :
			keyMask &= -2;
			break;
		case -5 :
		case -4 :
		case '\005' :
		case 54 :
			keyMask &= -3;
			break;
		case '\006' :
		case -6 :
		case 56 :
			keyMask &= -9;
			break;
		case 48 : // 0
			keyMask &= -17;
			break;
		case 42 : // *
			keyMask &= -33;
			break;
		case 35 : // #
			keyMask &= -65;
			break;
		case 53 : // Key 5
			keyMask &= -257;
			break;
		case '\026' :
		case -7 :
			keyMask &= -4097;
			break;
			
		case -22 :
			keyMask &= -4097;
			break;
		case -20 :
		case 20 : 
			keyMask &= -257;
			break;
		case '\025' :
		case -21 :
			keyMask &= -8193;
			break;		
		case 57 : // 9
			keyMask &= ~0x400;
			break;
		default :
			break;
		}
	}

	/**
	 * True only on the frame the key went down.
	 */
	public static final boolean isPressed(int buttonFlag) {
		return (pressedKeys & buttonFlag) != 0;
	}

	/**
	 * True on every frame the key stays down, using the mask copied at the last updateKeys.
	 */
	public static final boolean isHeld(int buttonFlag) {
		return (prevKeyMask & buttonFlag) != 0;
	}

	/**
	 * sound.bin holds a little-endian count N, then N little-endian offsets, then track data read
	 * in order; track i is offset[i+1] - offset[i] bytes, so N offsets give N - 1 tracks. Offsets
	 * 0, 100, 250 give tracks of 100 and 150 bytes. An exception stops further players, keeping
	 * those already realized.
	 */
	public static final void loadSounds() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(GameCanvas.class.getResourceAsStream("/sound.bin"));
			byte[] countBytes = new byte[4];
			dis.readFully(countBytes);
			int offsetCount = readIntLE(countBytes, 0);
			byte[] offsetTable = new byte[offsetCount * 4];
			dis.readFully(offsetTable, 0, offsetCount * 4);
			// If reading fails before this line, trackCount stays 0 and tracks null, and playTrack
			// returns before touching the array.
			trackCount = offsetCount - 1;
			tracks = new Player[trackCount];
			for (int i = 0; i < trackCount; i++) {
				int trackLength = readIntLE(offsetTable, (i + 1) * 4) - readIntLE(offsetTable, i * 4);
				byte[] trackData = new byte[trackLength];
				dis.readFully(trackData);
				InputStream is = new ByteArrayInputStream(trackData);
				tracks[i] = Manager.createPlayer(is, "audio/midi");
				tracks[i].realize();
				is.close();
			}
		} catch (Exception e) {
		}
		closeStream(dis);
	}

	/**
	 * Called every frame by several states; it returns early when music is off, the index is past
	 * trackCount, the player is missing, or that player is already started, so only a real change
	 * of track stops the others and starts the new one.
	 */
	public static final void playTrack(int trackIndex) {
		if (!musicEnabled)
			return;
		if (trackIndex >= trackCount)
			return;
		if (tracks[trackIndex] == null)
			return;
		// A started track is left playing, so calling this every frame with the same track does
		// not restart it.
		if (currentTrack == tracks[trackIndex]
				&& currentTrack.getState() == Player.STARTED)
			return;
		stopTracks();
		try {
			currentTrack = tracks[trackIndex];
			tracks[trackIndex].start();
		} catch (Exception e) {
		}
	}

	/**
	 * Walks every loaded player, so a track can be switched without knowing which one was playing.
	 */
	public static final void stopTracks() {
		try {
			for (int i = 0; i < trackCount; ++i){
				if (tracks[i] == null)
					continue;
				// Stops a started player, then deallocates a prefetched one back to
				// realized, so it can start again later.
				if (tracks[i].getState() == Player.STARTED)
					tracks[i].stop();
				if (tracks[i].getState() == Player.PREFETCHED)
					tracks[i].deallocate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hiding pauses the loop, clears the keys, stops music, and sends states 4 to 10 and 12 to the
	 * pause menu. paused is already true, so changeState there skips its own music stop.
	 */
	protected final void hideNotify() {
		paused = true;
		resetKeys();
		stopTracks();
		if (state > 2 && state < 13 && state != 11 && state != 3) {
			changeState(16);
		}
	}

	/**
	 * Only resumes the loop; a game sent to pause stays on the pause menu.
	 */
	protected final void showNotify() {
		paused = false;
	}

	/**
	 * Bits of keys currently down, set and cleared by the key callbacks.
	 */
	public static int keyMask = 0;
	public static int prevKeyMask = 0;
	public static int pressedKeys = 0;
	/**
	 * Separate from soundEnabled: callers check soundEnabled, while playTrack itself checks this.
	 */
	public static boolean musicEnabled = true;
	static int trackCount;
	static Player[] tracks = null;
	static Player currentTrack = null;


	
	/**
	 * Bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
	 */
	public static final int readIntLE(byte[] data, int offset) {
		return (data[offset + 3] & 0xFF) << 24
				| (data[offset + 2] & 0xFF) << 16
				| (data[offset + 1] & 0xFF) << 8
				| (data[offset] & 0xFF);
	}

	/** Closes a store that was opened; a failure to close is ignored. */
	static final void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Closes a stream that was opened; a failure to close is ignored. */
	static final void closeStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs in gameplay and on the status screen. Per keyPressed, 16 is the 0 key, 1024 the 9 key,
	 * 64 the # key and 32 the * key.
	 */
	public final void handleDebugKeys() {
		if (isPressed(16)) {
			debugCheats = !debugCheats;
		}
		if (isPressed(1024)) {
			debugOpenGates = !debugOpenGates;
			return;
		}
		// 16 toggles debugCheats, and 1024 toggles debugOpenGates and ends the call. 64 levels up and 32
		// levels down, never below 1. Level 4 gives hp and mp (4 + 1) * 50 + 50 = 300, attack 110,
		// defense 62, agility 32.
		if (isPressed(64)) {
			// 升级
			GameState.player.level++;
			GameState.player.maxHp = GameState.player.hp = (GameState.player.level + 1) * 50 + 50;
			GameState.player.maxMp = GameState.player.mp = (GameState.player.level + 1) * 50 + 50;
			GameState.player.attackPower = (GameState.player.level + 1) * 12 + 50;
			GameState.player.defensePower = (GameState.player.level + 1) * 8 + 22;
			GameState.player.agility = (GameState.player.level + 1) * 3 + 17;
			GameState.player.exp = 0;
			// Experience becomes the sum of i * i + 20 for i from 1 to level - 1: level 4 gives 21
			// + 24 + 29 = 74.
			int i = 1;
			while (i < GameState.player.level) {
				GameState.player.exp += i * i + 20;
				++i;
			}
		} else if (isPressed(32)) {
			// 降级
			if (GameState.player.level <= 1)
				return;
			GameState.player.level--;
			GameState.player.maxHp = GameState.player.hp = (GameState.player.level + 1) * 50 + 50;
			GameState.player.maxMp = GameState.player.mp = (GameState.player.level + 1) * 50 + 50;
			GameState.player.attackPower = (GameState.player.level + 1) * 12 + 50;
			GameState.player.defensePower = (GameState.player.level + 1) * 8 + 22;
			GameState.player.agility = (GameState.player.level + 1) * 3 + 17;
			GameState.player.exp = 0;
			int i = 1;
			while (i < GameState.player.level) {
				GameState.player.exp += i * i + 20;
				++i;
			}
		}
	}

	public static boolean debugCheats;

	public static boolean debugOpenGates;
	/**
	 * Chosen in the mode menu as 0, 1 or 2; it starts at 0, so main-menu paths that skip the mode
	 * menu use slot 0. It selects which saved flag is used and which stores deleteSaves removes.
	 */
	public static int saveSlot;
}
