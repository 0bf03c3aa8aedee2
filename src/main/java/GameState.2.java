/*
 * Draws the game's dialog boxes, a warning title, digit strings and a curtain-style scene
 * transition on a 176x204 area of GameCanvas.screen, all through static fields shared with the
 * rest of the program. Each draw method is meant to be called once per frame. The dialog methods
 * walk dialogText page by page, using counter and charOffset as the read position, and move on
 * when key 256 is pressed. Closing a dialog sets actionPressed and nulls dialogText, and the
 * following call only clears actionPressed. updateTransition runs its own two-phase animation,
 * driven by frameCounter and damageTotal, and then switches the canvas state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState
{
    public static Item[] items;
	public static Image[] icons;
    public static Image background;
    public static Image spriteSheet;
    public static Actor[] actors;
    public static Character player;
    /**
     * Text for the open dialog; '^' separates pages. It becomes null when the dialog closes, so it
     * must be set again before another dialog method is called.
     */
    public static String dialogText;
    /**
     * Actor whose portrait drawDialog2 last picked by name; it keeps its previous value when no
     * name matches.
     */
    public static Actor activeScene;
    /**
     * Start index, in dialogText, of the page being shown; it moves past each '^' as pages
     * advance.
     */
    public static int counter;
    public int animTimer;
    /**
     * Index inside the current page where drawing resumes after a partly shown page.
     */
    public static int charOffset;
    public static boolean dialogActive;
    public static boolean armorName;
    public int moveSpeed;
    /**
     * drawScroll uses this as the number of 20-pixel text lines shown per screen, and drawText
     * uses it in its stop test.
     */
    public static int battleState;
	public static int agility2;
	/**
	 * Transition phase: 0 while the curtain closes, 2 while it opens.
	 */
	public static int frameCounter;
    public static boolean paused;
	public static int damageBonus;
    /**
     * Set on the frame a dialog closes; the next dialog call only clears it, so each close takes
     * two calls.
     */
    public static boolean actionPressed;
	/**
	 * Font.getFont(0, 0, 0) is the system face, plain style, medium size.
	 */
	public static final Font defaultFont = Font.getFont(0, 0, 0);
	public static int defenseValue;
    public static int lineIndex;
    public static int bannerY;
	public static int frameCount;
    /**
     * Curtain step, counted from 0 to 23 while closing and back down to 0 while opening.
     */
    public static int damageTotal;
    public static int actionCount;
    public static int animFrameIndex;
    private int flagB;
    public static Actor hero;
    static Font titleFont;
	

	
	 public static final void drawText()
	  {
	    if (!actionPressed)
	    {
	     GameCanvas.screen.setFont(defaultFont);
	      GameCanvas.screen.setClip(0, 0, 176, 204);
          drawMenuFrame(3);
	      GameCanvas.screen.setColor(0);
	      int i = 0;
	      int j = 0;
	      StringBuffer buffer = new StringBuffer();
	      Object pending = null;
	      // Centers a two-line block around y 102, half the screen height; for example, a 12-pixel
	      // font gives 102 - (27 >> 1) = 89.
	      int i1 = (102 - (defaultFont.getHeight() * 2 + 3 >> 1));
	      for (int k = 0; k < dialogText.length(); k++)
	      {
	        char c = dialogText.charAt(k);
	        // '#' ends a centered line
	        if (((c != '#' ? 1 : 0) | (k == charOffset ? 1 : 0)) != 0)
	        {
	          i += defaultFont.charWidth(c);
	        }
	        else
	        {
	          // The StringBuffer.delete end index is clamped to the buffer length, and k is never
	          // smaller than that length, so the buffer is emptied. Anchor 17 is TOP|HCENTER
	          // around x 88.
	          String s = buffer.toString();
	          buffer.delete(0, k);
	          GameCanvas.screen.drawString(s, 88, i1, 17);
	          // Moves down one line plus a 3-pixel gap, and stops when the offset from
	          // animFrameIndex + 10 exactly equals 20 * battleState.
	          if ((i1 += 3 + defaultFont.getHeight()) - (animFrameIndex + 10) == 20 * battleState) {
	            break;
	          }
	        }
	        if(c!= '#')
	        {
	        	buffer.append(c);
		        // Text without a closing '#' still gets its last line drawn once the final
		        // character is reached.
		        if (k == dialogText.length() - 1)
		        {
		          String s1 = buffer.toString();
		          GameCanvas.screen.drawString(s1, 88, i1, 17);
		        }
	        }
	      }
	      if (GameCanvas.isPressed(256))
	      {
	        actionPressed = true;
	        dialogText = null;
	      }
	    }
	    else
	    {
	      // Runs on the call after a close and also clears armorName.
	      actionPressed = false;
	      armorName = false;
	    }
	  }

	 
	 public static final void drawScroll()
	  {
	    if (!actionPressed)
	    {
	      GameCanvas.screen.setFont(defaultFont);
	      GameCanvas.screen.setClip(0, 0, 176, 204);
	      drawMenuFrame(battleState);
	      GameCanvas.screen.setColor(0);
	      // '^' separates pages, '#' forces a line break
	      String s3 = dialogText.substring(counter);
	      int k2;
	      String s;
	      // 94 is '^'. With no '^' the rest of the text is one page and k2 stays -1.
	      if ((k2 = s3.indexOf(94)) == -1) {
	        s = s3.substring(0);
	      } else {
	        s = s3.substring(0, k2);
	      }
	      int i = 0;
	      int j = 0;
	      // Lines start at x 20 and y animFrameIndex + 10; j holds the current line's width.
	      int k = 20;
	      int m = animFrameIndex + 10;
	      int n;
	      for (n = charOffset; n < s.length(); n++)
	      {
	        char c = s.charAt(n);
	        // Wraps when the next character would pass 136 pixels, or at '#'. A '#' at the resume
	        // point is skipped without starting an empty line.
	        if (j + defaultFont.charWidth(c) > 136 || c == '#' && n != charOffset)
	        {
	          j = 0;
	          k = 20;
	          // Lines are 20 pixels apart. With battleState 3, the fourth wrap gives 60 >= 60, so
	          // the loop ends with n at the first character not shown.
	          if ((m += 20) - (animFrameIndex + 10) >= 20 * battleState) {
	            break;
	          }
	        }
	        if (c != '#')
	        {
	          GameCanvas.screen.drawChar(c, k, m, 20);
	          k += defaultFont.charWidth(c);
	          j += defaultFont.charWidth(c);
	        }
	      }
	      if (GameCanvas.isPressed(256))
	      {
	        // When the page did not fit, the next screen resumes at n.
	        if (n < s.length() - 1)
	        {
	          charOffset = n;
	        }
	        else
	        {
	          // Without a '^', counter + s.length() equals dialogText.length(), so this test fails
	          // and k2 = -1 is never added to counter.
	          if (counter + s.length() + 1 < dialogText.length() - 1)
	          {
	            // Skips the page and its '^' separator.
	            counter += k2 + 1;
	            charOffset = 0;
	          }
	          else
	          {
	            // Last page: both positions are reset and the dialog closes.
	            charOffset = 0;
	            counter = 0;
	            actionPressed = true;
	            dialogText = null;
	            System.gc();
	          }
	        }
	      }
	    }
	    else
	    {
	      actionPressed = false;
	      dialogActive = false;
	    }
	  }
	  
	 
	 
	  public final void drawDialog2()
	  {
	    if (!actionPressed)
	    {
	      try
	      {
	        // Loaded only once. A failed load is ignored, leaving background null, and the load is
	        // tried again on the next call.
	        if (background == null) {
	          background = Image.createImage("/interface.png");
	        }
	      }
	      catch (Exception localException) {}
	      GameCanvas.screen.setClip(0, 0, 176, 204);
	      drawRegion(background, 0, 0, 14, 69, 0, 3, 204, 36);
	      drawRegion(background, 0, 0, 14, 69, 0, 173, 204, 40);
	      drawRegion(background, 17, 0, 37, 58, 0, 17, 204, 36);
	      drawRegion(background, 54, 0, 15, 58, 0, 54, 204, 36);
	      drawRegion(background, 54, 0, 15, 58, 2, 159, 204, 40);
	      for (int i = 0; i < 5; i++) {
	        drawRegion(background, 71, 0, 15, 58, 0, 69 + i * 15, 204, 36);
	      }
	      GameCanvas.screen.setColor(0);
	      // Pages are split the same way as in drawScroll. The page's first character selects the
	      // portrait and is removed at s.substring(1).
	      String s3 = GameState.dialogText.substring(GameState.counter);
	      int k2;
	      String s;
	      if ((k2 = s3.indexOf(94)) == -1) {
	        s = s3.substring(0);
	      } else {
	        s = s3.substring(0, k2);
	      }
	      // the leading digit of a page selects whose portrait is shown
	      if (s.startsWith("0"))
	      {
	        // Draws the player's three parts in the order 2, 0, 1, so later parts are painted over
	        // earlier ones.
	        GameState.player.parts[2].draw(34, 196, GameState.player.frames[0], 0);
	        GameState.player.parts[0].draw(34, 196, GameState.player.frames[0], 0);
	        GameState.player.parts[1].draw(34, 196, GameState.player.frames[0], 0);
	      }
	      else if (s.startsWith("1"))
	      {
	        // An actor of kind 3 in pose 21 is briefly switched to animation 13 for its portrait,
	        // then set back to 21.
	        if ((GameState.hero.kind == 3) && 
	          (GameState.hero.pose == 21))
	        {
	          GameState.hero.setAnimation(13, true);
	          GameState.hero.renderer.draw(34, 196, GameState.hero.frames[0], GameState.hero.level);
	          GameState.hero.setAnimation(21, true);
	        }
	        else
	        {
	          GameState.hero.renderer.draw(34, 196, GameState.hero.frames[0], GameState.hero.level);
	        }
	      }
	      else if (s.startsWith("2"))
	      {
	        // Each hero name maps to a partner found in actors by name. If several match, the last
	        // one wins. The draw takes hero.frames[0] but the partner's level.
	        if (GameState.hero.name.equals("凌老头"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("猪大戒")) {
	              GameState.activeScene = GameState.actors[j];
	            }
	          }
	          GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	        }
	        else if (GameState.hero.name.equals("小刀"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("关羽")) {
	              GameState.activeScene = GameState.actors[j];
	            }
	          }
	          GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	        }
	        else if (GameState.hero.name.equals("狮子头"))
	        {
	          // The moveSpeed field of this instance chooses between the two partners.
	          if (this.moveSpeed == 3)
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("张飞")) {
	                GameState.activeScene = GameState.actors[j];
	              }
	            }
	            GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	          }
	          else
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("刘备")) {
	                GameState.activeScene = GameState.actors[j];
	              }
	            }
	            GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	          }
	        }
	        else if ((GameState.hero.name.equals("官兵")) || (GameState.hero.name.equals("客栈老板")) || (GameState.hero.name.equals("张飞")))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("刘备")) {
	              GameState.activeScene = GameState.actors[j];
	            }
	          }
	          GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	        }
	        else if (GameState.hero.name.equals("C"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("C1")) {
	              GameState.activeScene = GameState.actors[j];
	            }
	          }
	          GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	        }
	        else if (GameState.hero.name.equals("E"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("E1")) {
	              GameState.activeScene = GameState.actors[j];
	            }
	          }
	          GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	        }
	        else if (GameState.hero.name.equals("H"))
	        {
	          for (int j = 0; j < GameState.actors.length; j++) {
	            if (GameState.actors[j].name.equals("H1")) {
	              GameState.activeScene = GameState.actors[j];
	            }
	          }
	          GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	        }
	        else if (GameState.hero.name.equals("关羽"))
	        {
	          // The animTimer field of this instance chooses the partner.
	          if (this.animTimer <= 2)
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("小刀")) {
	                GameState.activeScene = GameState.actors[j];
	              }
	            }
	            GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	          }
	          else
	          {
	            for (int j = 0; j < GameState.actors.length; j++) {
	              if (GameState.actors[j].name.equals("张飞")) {
	                GameState.activeScene = GameState.actors[j];
	              }
	            }
	            GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	          }
	        }
	      }
	      else if ((s.startsWith("3")) && 
	        (GameState.hero.name.equals("狮子头")))
	      {
	        // A page starting with '3' draws a portrait only for this one hero.
	        for (int j = 0; j < GameState.actors.length; j++) {
	          if (GameState.actors[j].name.equals("张飞")) {
	            GameState.activeScene = GameState.actors[j];
	          }
	        }
	        GameState.activeScene.renderer.draw(34, 196, GameState.hero.frames[0], GameState.activeScene.level);
	      }
	      GameCanvas.screen.setFont(GameState.defaultFont);
	      GameCanvas.screen.setClip(0, 0, 176, 204);
	      String s1 = s.substring(1);
	      int i = 0;
	      int j = 0;
	      // Every character gets a fixed 16-pixel cell, so 96 pixels hold six per line. Drawing at
	      // k + 8 with anchor 17 centers each glyph in its cell.
	      int k = 59; 
	      int m = 154 + (22 - (GameState.defaultFont.getHeight() * 2 + 3 >> 1));
	      int i1;
	      for (i1 = charOffset; i1 < s1.length(); i1++)
	      {
	        char c = s1.charAt(i1);
	        if (j + 16 > 96 || c == '#' && i1 != charOffset)
	        {
	          j = 0;
	          k = 59;
	          // Ends once a line's offset from 154 reaches 30. With a 12-pixel font, m starts at
	          // 163, the second line is at 178 (offset 24), and the third line (193, offset 39)
	          // breaks the loop, so two lines are shown.
	          if ((m += GameState.defaultFont.getHeight() + 3) - 154 >= 30) {
	            break;
	          }
	        }
	        // '>' marks the selected line only
	        if ((c != '>' || (m - 154) / 20 == GameState.lineIndex + 1) && c != '#') {
	          // With a 12-pixel font, (m - 154) / 20 is 0 on the first line and 1 on the second.
	          // So '>' appears on the first line when lineIndex is -1 and on the second when it is
	          // 0.
	          GameCanvas.screen.drawChar(c, k + 8, m, 17);
	          k += 16;
	          j += 16;
	        }
	      }
	      if (GameCanvas.isPressed(256))
	      {
	        // Here charOffset indexes into s1, the page without its leading digit.
	        if (i1 < s1.length() - 1)
	        {
	          charOffset = i1;
	        }
	        else
	        {
	          // s1 is one character shorter than the page. With no '^' the sum is
	          // dialogText.length() - 1, which still fails this test.
	          if (GameState.counter + s1.length() + 1 < GameState.dialogText.length() - 1)
	          {
	            GameState.counter += k2 + 1;
	            charOffset = 0;
	          }
	          else
	          {
	            charOffset = 0;
	            GameState.counter = 0;
	            actionPressed = true;
	            GameState.dialogText = null;
	            System.gc();
	          }
	        }
	      }
	    }
	    else
	    {
	      actionPressed = false;
	    }
	  }

	  
	  
	 // curtain wipe: close, move actors for the next scene, then open again
	 public final void updateTransition()
	 {
	   GameCanvas.screen.setClip(0, 0, 176, 204);
	   GameCanvas.screen.setColor(0);
	   // While paused, the scene is not redrawn during the closing phase.
	   if (!paused)
	   {
	     applyStageStats();
	     drawActors();
	   }
	   if (frameCounter == 0)
	   {
	     // Each bar grows 4 pixels per frame. At step 23 each bar is 92 pixels wide, 184 together,
	     // which covers the 176-pixel width.
	     if (damageTotal < 23)
	     {
	       GameCanvas.screen.fillRect(0, 0, 4 * damageTotal, 204);
	       GameCanvas.screen.fillRect(176 - 4 * damageTotal, 0, 4 * damageTotal, 204);
	       damageTotal += 1;
	     }
	     else
	     {
	       GameCanvas.screen.fillRect(0, 0, 4 * damageTotal, 204);
	       GameCanvas.screen.fillRect(176 - 4 * damageTotal, 0, 4 * damageTotal, 204);
	       // Once the screen is fully covered, scene setup for these heroes moves actors and the
	       // player, switches hero to another actor, and recenters the camera before opening.
	       if (hero.name.equals("猪大戒") && !paused)
	       {
	         hero.fixedX = 162816;
	         hero.fixedY = 132096;
	         hero.flags &= ~1;
	         hero.flags &= ~4;
	         hero.flags &= ~2;
	         int n = 0;
	         while (n < GameState.actors.length) {
	           if (GameState.actors[n].name.equals("凌老头")) {
	             GameState.hero = GameState.actors[n];
	           }
	           ++n;
	         }
	         ((Actor) player).fixedX = 143360;
	         ((Actor) player).fixedY = 137216;
	         player.setAnimation(3, true);
	         ((Actor) player).facing = 3;
	         GameState.updateCamera(true);
	         frameCounter = 2;
	       }
	       else if (hero.name.equals("狮子头") && !paused)
	       {
	         int n2 = 0;
	         while (n2 < GameState.actors.length) {
	           if (GameState.actors[n2].name.equals("张飞")) {
	             GameState.actors[n2].fixedX = 159744;
	             GameState.actors[n2].fixedY = 180224;
	             hero = GameState.actors[n2];
	           }
	           if (GameState.actors[n2].name.equals("刘备")) {
	             GameState.actors[n2].fixedX = 169216;
	             GameState.actors[n2].fixedY = 180224;
	           }
	           ++n2;
	         }
	         ((Actor) player).fixedX = 163840;
	         ((Actor) player).fixedY = 186880;
	         player.setAnimation(1, true);
	         ((Actor) player).facing = 1;
	         GameState.updateCamera(true);
	         frameCounter = 2;
	       }
	       else
	       {
	         // Any other hero goes straight to the opening phase.
	         frameCounter = 2;
	       }
	     }
	   }
	   else if (frameCounter == 2)
	   {
	     if (paused)
	     {
	       // While paused, the opening phase redraws the view, camera and actors each frame,
	       // because the call at the top skipped them.
	       drawView();
	       updateCamera(true);
	       applyStageStats();
	       drawActors();
	     }
	     // Shrinks the bars 4 pixels per frame, mirroring the closing steps.
	     if (damageTotal > 0)
	     {
	       GameCanvas.screen.fillRect(0, 0, 4 * damageTotal, 204);
	       GameCanvas.screen.fillRect(176 - 4 * damageTotal, 0, 4 * damageTotal, 204);
	       damageTotal -= 1;
	     }
	     else
	     {
	       // The next canvas state is 4 after a paused transition, 99 for one named hero, and 5
	       // otherwise.
	       if (paused)
	       {
	         GameCanvas.changeState(4);
	         paused = false;
	       }
	       else if (hero.name.equals("阿花"))
	       {
	         GameCanvas.changeState(99);
	       }
	       else
	       {
	         GameCanvas.changeState(5);
	       }
	       // damageTotal is already 0 here, so both counters are ready for the next transition.
	       frameCounter = 0;
	     }
	   }
	 }
	 
	 
	 public static final void drawWarning(int id)
	  {
	    GameCanvas.screen.setClip(0, 0, 176, 204);
	    GameCanvas.screen.setFont(titleFont);
	    drawMenuFrame(1);
	    GameCanvas.screen.setColor(0);
	    // The top bar is 2 * id pixels high. The bottom bar starts 2 * id pixels above the bottom
	    // and is 4 * id high, so the clip cuts its lower half.
	    GameCanvas.screen.fillRect(0, 0, 176, 2 * id);
	    GameCanvas.screen.fillRect(0, 204 - 2 * id, 176, 4 * id);
	    // Centers the glyphs vertically in a 48-pixel band starting at animFrameIndex.
	    int i = titleFont.getHeight();
	    // The four glyphs appear one at a time as id passes 3, 13, 23 and 33. The first two use
	    // anchor 24 (TOP|RIGHT) and the last two use 20 (TOP|LEFT).
	    if (id >= 3) {
	      GameCanvas.screen.drawString("少", 44, animFrameIndex + (48 - i) / 2, 24);
	    }
	    if (id >= 13) {
	      GameCanvas.screen.drawString("儿", 78, animFrameIndex + (48 - i) / 2, 24);
	    }
	    if (id >= 23) {
	      GameCanvas.screen.drawString("不", 98, animFrameIndex + (48 - i) / 2, 20);
	    }
	    if (id >= 33) {
	      GameCanvas.screen.drawString("宜", 132, animFrameIndex + (48 - i) / 2, 20);
	    }
	  }

	 
	 // draws the digits right to left, the last one ending at x
	 public static final void drawNumber(int n, int x, int y)
	  {
		int m, i;
	    // The loop runs only while n is nonzero, so 0 draws nothing. For 47 at x 100, it draws 7
	    // at x 100 and then 4 at x 95.
	    for (i = 0; n != 0; i = m)
	    {
	       m = n % 10;
	      n /= 10;
	      // Finds the sheet cell for the digit; the cells are 5x8 pixels in a row at y 90. A
	      // negative remainder matches no cell, so only x moves.
	      for (int j = 0; j < 10; j++) {
	        if (m == j)
	        {
	          drawRegion(spriteSheet, 5 * j, 90, 5, 8, 0, x, y, 24);
	          break;
	        }
	      }
	      x -= 5;
	    }
	  }
	 
	
}
