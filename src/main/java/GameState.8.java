/*
 * Draws a turn-based battle screen onto GameCanvas.screen and holds the shared battle state:
 * actors, images, fonts and counters kept in static fields. Every coordinate assumes a fixed 176
 * by 204 pixel screen. The panel and frame builders draw bordered boxes from tiles of spriteSheet.
 * The actor painters pick an animation from an actor's type or data and then draw it at fixed
 * offsets. The gauge painters show a bar's current value and animate a pending loss or gain. Three
 * pure methods map an attack minus defence difference to a percentage. None of the methods checks
 * for null, so the screen, images, fonts and actors must be set before any draw call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState {
	public static Item[] items;
	public static Image[] icons;
	public static Image spriteSheet;
	/**
	 * Cast to Actor wherever its x and y are read, which shows those fields come from Actor.
	 */
	public static Character player;
	/**
	 * Its type field decides the animation and the horizontal offset used by the right-side
	 * painters.
	 */
	public static Actor hero;
	public static Actor enemy;
	public static Actor ally;
	public static int charOffset;
	public static int battleState;
	public static int damageTotal;
	public static int frameCounter;
	public static int frameCount;
	public static int agility2;
	public static int defenseValue;
	public static int actionCount;
	/**
	 * Row selector into player.actorData, which drawHeroAnimated reads in records of 6 ints.
	 */
	public static int actorIndex;
	public static int battleMode;
	int heroTypeId;
    int lastTileY;
    public int direction;
    int anchorY;
    public static Image backgroundImage;
    /**
     * Added to a base animation number in drawEnemyAnimated. Type 14 with value 2 also moves the
     * enemy to the left-side position.
     */
    int attackIndex;
	static Font font;
	static Font titleFont;
	/**
	 * drawMenuFrame overwrites this with the top y of the menu it last drew, so any reader after
	 * that call gets a pixel row.
	 */
	public static int animFrameIndex;
	public static Item[] animFrames;
	
	/**
	 * Wipes the screen with 22 black bars, each 8 pixels apart, covering the 176 pixel width.
	 * Steps 0 to 8 widen the bars from 0 to 8 pixels. Steps 9 to 16 narrow them again: step 12
	 * gives 8-(12-8)=4 pixels. Steps above 16 draw nothing.
	 */
	public final void drawTransition(int step) {
		GameCanvas.screen.setColor(0);
		if (step < 9) {
			for (int col = 0; col < 22; col++) {
				GameCanvas.screen.fillRect(col * 8, 0, step, 204);
			}
			return;
		} else if (step >= 9) {
			if (step <= 16) {
				for (int col = 0; col < 22; col++) {
					GameCanvas.screen.fillRect(col * 8, 0, 8 - (step - 8), 204);
				}
				return;
			}
		}
	}
	
	/**
	 * Repaints the whole screen, then builds two name panels and draws the ally actor.
	 */
	public final void drawVersusScreen(String opponentName) {
		GameCanvas.screen.setColor(0);
		GameCanvas.screen.fillRect(0, 0, 176, 204);
		GameCanvas.screen.drawImage(backgroundImage, 0, 30, 20);
		// A second copy of the background goes directly to the right of the first, at x equal to
		// the image width.
		drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, backgroundImage.getWidth(), 30, 20);
		// 11 tiles of 16 pixels span the 176 pixel width along the top and bottom edges.
		for (int i = 0; i < 11; i++) {
			drawRegion(spriteSheet, 50, 21, 16, 6, 0, i * 16, 0, 20);
			drawRegion(spriteSheet, 50, 21, 16, 6, 3, i * 16, 204, 36);
		}
		// Each panel is three nested rectangles, each inset by 1 pixel: black 60x25, light 58x23,
		// dark 56x21. Together they give a two-tone border.
		GameCanvas.screen.fillRect(0, 15, 60, 25);
		GameCanvas.screen.fillRect(116, 15, 60, 25);
		GameCanvas.screen.setColor(230, 187, 146);
		GameCanvas.screen.fillRect(1, 16, 58, 23);
		GameCanvas.screen.fillRect(117, 16, 58, 23);
		GameCanvas.screen.setColor(132, 70, 7);
		GameCanvas.screen.fillRect(2, 17, 56, 21);
		GameCanvas.screen.fillRect(118, 17, 56, 21);
		GameCanvas.screen.setColor(230, 187, 146);
		GameCanvas.screen.setFont(font);
		// The y value centres the text on row 27 of the 25 pixel panel that starts at row 15. With
		// a 16 pixel font it is 15+12-8=19. Anchor 17 centres the text horizontally on x.
		GameCanvas.screen.drawString("李豫淳", 30, 15 + (12 - (font.getHeight() >> 1)), 17);
		GameCanvas.screen.drawString(opponentName, 146, 15 + (12 - (font.getHeight() >> 1)), 17);
		ally.setAnimation(0, false);
		// positions are kept with 8 fraction bits
		ally.draw((ally.x >> 8) - 18, (ally.y >> 8) - 97);
		ally.draw((ally.x >> 8) - 158, (ally.y >> 8) - 97);
	}
	
	/**
	 * Always draws the player with animation 1. A green label is added at x=30 only for status 2
	 * to 7; any other value draws the player alone.
	 */
	public final void drawStatusLabel(int status) {
		player.setAnimation(1, false);
		player.draw((((Actor) player).x >> 8) - 50, (((Actor) player).y >> 8) - 129);
		if (status == 2) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("中毒", 30, 107, 20);
			return;
		} else if (status == 3) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("亢奋", 30, 107, 20);
			return;
		} else if (status == 6) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("防御", 30, 107, 20);
			return;
		} else if (status == 5) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("狂战", 30, 107, 20);
			return;
		} else if (status == 7) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("轻盈", 30, 107, 20);
			return;
		} else if (status == 4) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("恐惧", 30, 107, 20);
			return;
		}
	}

	public final void drawHeroPair(int frame) {
		player.setAnimation(1, false);
		// shake left and right on alternate frames
		player.draw((((Actor) player).x >> 8) - 50 + (frame % 2 == 0 ? -2 : 2), (((Actor) player).y >> 8) - 129);
		enemy.draw((enemy.x >> 8) - 50, (enemy.y >> 8) - 129);
	}

	/**
	 * Right-side counterpart of drawStatusLabel. Most hero types use animation 0 and types 10 and
	 * 11 use animation 1. Any unlisted type keeps whatever animation it already had. Types 13 and
	 * 14 sit 15 pixels further left, at offset 133 instead of 118. Only statuses 2 and 4 get a
	 * label, at x=105.
	 */
	public final void drawEnemyStatus(int status) {
		int offsetX = 118;
		if (hero.type == 4) {
			hero.setAnimation(0, false);
		} else if (hero.type == 7) {
			hero.setAnimation(0, false);
		} else if (hero.type == 9) {
			hero.setAnimation(0, false);
		} else if (hero.type == 6) {
			hero.setAnimation(0, false);
		} else if (hero.type == 5) {
			hero.setAnimation(0, false);
		} else if (hero.type == 15) {
			hero.setAnimation(0, false);
		} else if (hero.type == 14) {
			hero.setAnimation(0, false);
			offsetX += 15;
		} else if (hero.type == 13) {
			hero.setAnimation(0, false);
			offsetX += 15;
		} else if (hero.type == 11) {
			hero.setAnimation(1, false);
		} else if (hero.type == 10) {
			hero.setAnimation(1, false);
		}
		hero.draw((hero.x >> 8) - offsetX, (hero.y >> 8) - 132);
		if (status == 2) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("中毒", 105, 107, 20);
			return;
		} else if (status == 4) {
			GameCanvas.screen.setColor(65280);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("恐惧", 105, 107, 20);
			return;
		}
	}

	/**
	 * Uses the same type table as drawEnemyStatus but jitters the hero by ±2 pixels on alternate
	 * frames, while the enemy stays still.
	 */
	public final void drawEnemyPair(int frame) {
		int offsetX = 118;
		if (hero.type == 4) {
			hero.setAnimation(0, false);
		} else if (hero.type == 7) {
			hero.setAnimation(0, false);
		} else if (hero.type == 9) {
			hero.setAnimation(0, false);
		} else if (hero.type == 6) {
			hero.setAnimation(0, false);
		} else if (hero.type == 5) {
			hero.setAnimation(0, false);
		} else if (hero.type == 15) {
			hero.setAnimation(0, false);
		} else if (hero.type == 14) {
			hero.setAnimation(0, false);
			offsetX += 15;
		} else if (hero.type == 13) {
			hero.setAnimation(0, false);
			offsetX += 15;
		} else if (hero.type == 11) {
			hero.setAnimation(1, false);
		} else if (hero.type == 10) {
			hero.setAnimation(1, false);
		}
		hero.draw((hero.x >> 8) - offsetX + (frame % 2 == 0 ? -2 : 2), (hero.y >> 8) - 132);
		enemy.draw((enemy.x >> 8) - offsetX, (enemy.y >> 8) - 132);
	}

	/**
	 * Draws both actors at the left-side offsets (50, 129), with the player on animation 2.
	 */
	public final void drawHeroAndPartner() {
		player.setAnimation(2, false);
		player.draw((((Actor) player).x >> 8) - 50, (((Actor) player).y >> 8) - 129);
		enemy.draw((enemy.x >> 8) - 50, (enemy.y >> 8) - 129);
	}
	
	public final void drawHeroOnly() {
		player.setAnimation(0, false);
		player.draw((((Actor) player).x >> 8) - 50, (((Actor) player).y >> 8) - 129);
		// A hidden enemy is skipped, so only the player is drawn.
		if (!enemy.hidden) {
			enemy.draw((enemy.x >> 8) - 50, (enemy.y >> 8) - 129);
		}
	}
	
	public final void drawHeroAnimated() {
		// Field 3 of the actor's 6-int record picks the first frame and the animation. The
		// assignment into player.frames persists after the call. A value other than 1 to 3 leaves
		// both frame and animation as they were.
		if (player.actorData[actorIndex * 6 + 3] == 1) {
			player.frames[0] = animFrames[0];
			player.setAnimation(2, false);
		} else if (player.actorData[actorIndex * 6 + 3] == 2) {
			player.frames[0] = animFrames[2];
			player.setAnimation(0, false);
		} else if (player.actorData[actorIndex * 6 + 3] == 3) {
			player.frames[0] = animFrames[1];
			player.setAnimation(0, false);
		}
		player.draw((((Actor) player).x >> 8) - 50, (((Actor) player).y >> 8) - 129);
		enemy.draw((enemy.x >> 8) - 50, (enemy.y >> 8) - 129);
	}
	
	/**
	 * Attack version of drawEnemyAnimated's type table. Most types switch to animation 1. Types 10
	 * and 11 and the enemy of types 13 and 14 add attackIndex to a base animation. For type 11
	 * with attackIndex 1, that gives animation 3.
	 */
	public final void drawEnemyAnimated() {
		int offsetX = 118;
		if (hero.type == 4) {
			hero.setAnimation(1, false);
		} else if (hero.type == 7) {
			hero.setAnimation(1, false);
		} else if (hero.type == 9) {
			hero.setAnimation(1, false);
		} else if (hero.type == 6) {
			hero.setAnimation(1, false);
		} else if (hero.type == 5) {
			hero.setAnimation(1, false);
		} else if (hero.type == 15) {
			hero.setAnimation(1, false);
		} else if (hero.type == 14) {
			hero.setAnimation(1, false);
			enemy.setAnimation(0 + attackIndex, false);
			offsetX += 15;
		} else if (hero.type == 13) {
			hero.setAnimation(1, false);
			enemy.setAnimation(3 + attackIndex, false);
			offsetX += 15;
		} else if (hero.type == 11) {
			hero.setAnimation(2 + attackIndex, false);
		} else if (hero.type == 10) {
			hero.setAnimation(3 + attackIndex, false);
		}
		hero.draw((hero.x >> 8) - offsetX, (hero.y >> 8) - 132);
		if (!enemy.hidden) {
			if (hero.type != 14 || attackIndex != 2) {
				enemy.draw((enemy.x >> 8) - offsetX, (enemy.y >> 8) - 132);
			} else {
				enemy.draw((enemy.x >> 8) - 50, (enemy.y >> 8) - 129);
				return;
			}
		}
	}
	
	/**
	 * A width of exactly 45 counts as full and is drawn in 0xFFD33B. Any other width uses the
	 * darker 0x6E5408. The strip sits at x=13, while drawMpBar's sits at x=118.
	 */
	public final void drawHpBar(int width) {
		if (width == 45) {
			GameCanvas.screen.setColor(16765755);
			GameCanvas.screen.fillRect(13, 46, width, 2);
			return;
		} else {
			GameCanvas.screen.setColor(7230472);
			GameCanvas.screen.fillRect(13, 46, width, 2);
			return;
		}
	}
	
	/**
	 * Each bar is a white track with a coloured fill scaled by value/max: 28 pixels red on row 57,
	 * 33 pixels blue on row 65. The fill never drops below 1 pixel, even at zero. A max of 0
	 * throws ArithmeticException. For example, hp 50 of 200 gives 28*50/200=7 pixels.
	 */
	public final void drawBars(int maxHp, int hp, int maxMp, int mp) {
		GameCanvas.screen.setColor(16777215);
		GameCanvas.screen.fillRect(35, 57, 28, 3);
		GameCanvas.screen.fillRect(35, 65, 33, 3);
		GameCanvas.screen.setColor(16711680);
		GameCanvas.screen.fillRect(35, 57, (28 * hp / maxHp) < 1 ? 1 : 28 * hp / maxHp, 3);
		GameCanvas.screen.setColor(255);
		GameCanvas.screen.fillRect(35, 65, (33 * mp / maxMp) < 1 ? 1 : 33 * mp / maxMp, 3);
	}

	public final void drawMpBar(int width) {
		if (width == 45) {
			GameCanvas.screen.setColor(16765755);
			GameCanvas.screen.fillRect(118, 46, width, 2);
			return;
		} else {
			GameCanvas.screen.setColor(7230472);
			GameCanvas.screen.fillRect(118, 46, width, 2);
			return;
		}
	}

	/**
	 * Single 28 pixel red bar at x=118, with the same 1 pixel minimum and division by maxHp.
	 */
	public final void drawSingleBar(int maxHp, int hp) {
		GameCanvas.screen.setColor(16777215);
		GameCanvas.screen.fillRect(118, 58, 28, 3);
		GameCanvas.screen.setColor(16711680);
		GameCanvas.screen.fillRect(118, 58, (28 * hp / maxHp) < 1 ? 1 : 28 * hp / maxHp, 3);
	}

	/**
	 * A negative change shows a loss and a positive change shows a gain. fade tints the changing
	 * segment: fade*16 must stay within 0 to 255 for setColor, so fade runs from 0 to 15. Only
	 * labels 2 and 4 draw text.
	 */
	public final void drawGaugeWithLabel(int maxHp, int hp, int change, int fade, int label) {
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
			GameCanvas.screen.setColor(16777215);
			GameCanvas.screen.fillRect(118, 58, 28, 3);
			GameCanvas.screen.setColor(16711680);
			GameCanvas.screen.fillRect(118, 58, keptWidth, 3);
			GameCanvas.screen.setColor(255, fade * 16, fade * 16);
			GameCanvas.screen.fillRect(118 + keptWidth, 58, lostWidth, 3);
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
			GameCanvas.screen.setColor(16777215);
			GameCanvas.screen.fillRect(118, 58, 28, 3);
			GameCanvas.screen.setColor(16711680);
			GameCanvas.screen.fillRect(118, 58, hpWidth, 3);
			// The gain segment starts as white at fade 0 and moves toward red as fade rises.
			GameCanvas.screen.setColor(255, 255 - fade * 16, 255 - fade * 16);
			GameCanvas.screen.fillRect(118 + hpWidth, 58, gainWidth, 3);
		}
		if (label == 0) {
			return;
		} else if (label == 2) {
			// The label's green grows with fade, from black at 0 to 240 at 15.
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("中毒", 105, 107, 20);
			return;
		} else if (label == 4) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("恐惧", 105, 107, 20);
			return;
		}
	}

	/**
	 * Left-side two-bar version of drawGaugeWithLabel. The red 28 pixel bar on row 57 follows
	 * hpChange and the blue 33 pixel bar on row 65 follows mpChange. Each uses the same clamp, 1
	 * pixel minimum, 99999 sentinel, overflow fill and fade range of 0 to 15. Labels 2 to 7 are
	 * drawn at x=30.
	 */
	public final void drawDualGauge(int maxHp, int hp, int hpChange, int maxMp, int mp, int mpChange, int fade, int label) {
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
			GameCanvas.screen.setColor(16777215);
			GameCanvas.screen.fillRect(35, 57, 28, 3);
			GameCanvas.screen.setColor(16711680);
			GameCanvas.screen.fillRect(35, 57, keptWidth, 3);
			GameCanvas.screen.setColor(255, fade * 16, fade * 16);
			GameCanvas.screen.fillRect(35 + keptWidth, 57, lostWidth, 3);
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
			GameCanvas.screen.setColor(16777215);
			GameCanvas.screen.fillRect(35, 57, 28, 3);
			GameCanvas.screen.setColor(16711680);
			GameCanvas.screen.fillRect(35, 57, hpWidth, 3);
			GameCanvas.screen.setColor(255, 255 - fade * 16, 255 - fade * 16);
			GameCanvas.screen.fillRect(35 + hpWidth, 57, gainWidth, 3);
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
			GameCanvas.screen.setColor(16777215);
			GameCanvas.screen.fillRect(35, 65, 33, 3);
			GameCanvas.screen.setColor(255);
			GameCanvas.screen.fillRect(35, 65, keptWidth, 3);
			// A blue lost segment fades toward white by raising red and green together.
			GameCanvas.screen.setColor(fade * 16, fade * 16, 255);
			GameCanvas.screen.fillRect(35 + keptWidth, 65, lostWidth, 3);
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
			GameCanvas.screen.setColor(16777215);
			GameCanvas.screen.fillRect(35, 65, 33, 3);
			GameCanvas.screen.setColor(255);
			GameCanvas.screen.fillRect(35, 65, mpWidth, 3);
			GameCanvas.screen.setColor(255 - fade * 16, 255 - fade * 16, 255);
			GameCanvas.screen.fillRect(35 + mpWidth, 65, gainWidth, 3);
		}
		if (label == 0) {
			return;
		} else if (label == 2) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("中毒", 30, 107, 20);
			return;
		} else if (label == 3) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("亢奋", 30, 107, 20);
			return;
		} else if (label == 6) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("防御", 30, 107, 20);
			return;
		} else if (label == 5) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("狂战", 30, 107, 20);
			return;
		} else if (label == 7) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("轻盈", 30, 107, 20);
			return;
		} else if (label == 4) {
			GameCanvas.screen.setColor(0, fade * 16, 0);
			GameCanvas.screen.setFont(titleFont);
			GameCanvas.screen.drawString("恐惧", 30, 107, 20);
			return;
		}
	}

	/**
	 * Maps the difference into seven bands, each 20 wide, from 90 down to 45. The bands cover
	 * every integer, so the initial 0 is never returned. For example, attack 40 and defence 65
	 * give -25, which falls in (-30, -10] and returns 74.
	 */
	public final int calcEvasionRate(int attack, int defense) {
		int rate = 0;
		int diff;
		if ((diff = attack - defense) <= -50) {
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
	 * Uses the same bands as calcEvasionRate, falling in steps of 5 from 100 to 70. A difference
	 * of -25 returns 90.
	 */
	public final int calcCritRate(int attack, int defense) {
		int rate = 0;
		int diff;
		if ((diff = attack - defense) <= -50) {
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
	 * Uses the same bands rising from 70 to 100, the reverse of calcCritRate. A difference of -25
	 * returns 80.
	 */
	public final int calcAccuracy(int attack, int defense) {
		int rate = 0;
		int diff;
		if ((diff = attack - defense) <= -50) {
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
		GameCanvas.screen.setClip(0, 0, 176, 204);
		GameCanvas.screen.setColor(0);
		GameCanvas.screen.fillRect(0, 0, 176, 204);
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
		GameCanvas.screen.setColor(255, 213, 148);
		GameCanvas.screen.fillRect(24, 16, 128, 176);
		drawRegion(spriteSheet, 67, 0, 33, 15, 0, 27, 190, 36);
		drawRegion(spriteSheet, 67, 0, 33, 15, 0, 149, 190, 40);
		drawRegion(spriteSheet, 0, 104, 13, 8, 0, 36, 187, 36);
		drawRegion(spriteSheet, 13, 104, 15, 8, 0, 140, 188, 40);
	}

	/**
	 * Builds a bordered box holding rows lines of 16 pixels, reusing one corner tile with
	 * different transforms. The box top is stored in animFrameIndex. For 3 rows that is
	 * (204-80)>>1=62, with the bottom edge at 62+16+48=126. The shift applies after the
	 * subtraction. More than 10 rows gives a negative top.
	 */
	public static final void drawMenuFrame(int rows) {
		// frame is centred vertically on the 204 pixel high screen
		animFrameIndex = 204 - 16 * (rows + 2) >> 1;
		drawRegion(spriteSheet, 0, 21, 16, 16, 0, 0, animFrameIndex, 20);
		drawRegion(spriteSheet, 0, 21, 16, 16, 2, 160, animFrameIndex, 20);
		drawRegion(spriteSheet, 0, 21, 16, 16, 3, 160, animFrameIndex + 16 + (16 * rows), 20);
		drawRegion(spriteSheet, 0, 21, 16, 16, 1, 0, animFrameIndex + 16 + (16 * rows), 20);
		// 9 edge tiles span x=16 to 160, between the two 16 pixel corners on the 176 pixel width.
		for (int i = 0; i < 9; i++) {
			drawRegion(spriteSheet, 10, 21, 16, 16, 0, 16 + (16 * i), animFrameIndex, 20);
			drawRegion(spriteSheet, 10, 21, 16, 16, 3, 16 + (16 * i), animFrameIndex + 16 + (16 * rows), 20);
		}
		for (int i = 0; i < rows; i++) {
			drawRegion(spriteSheet, 0, 37, 16, 16, 0, 0, animFrameIndex + 16 + (16 * i), 20);
			drawRegion(spriteSheet, 0, 37, 16, 16, 2, 160, animFrameIndex + 16 + (16 * i), 20);
		}
		GameCanvas.screen.setColor(255, 213, 148);
		// The 144 pixel fill covers exactly the space between the two side columns and under the
		// top edge.
		GameCanvas.screen.fillRect(16, animFrameIndex + 16, 144, 16 * rows);
	}
}
