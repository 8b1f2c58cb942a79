import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int screenState;
	static int menuLevel;
	static boolean resize;
	static boolean gamePause;
	static Player players[];
	static Entity arrayOfEntity[];
	static String currentLabel;
	static Player altPlayers[];
	static boolean ready;
	static int gameState;
	static int nextGameState;
	static int previousGameState = -1;
	static int savedState = -1;
	static int subState;
	static int attack;
	static Sprite textRenderer;
	static boolean skipPaint = false;
	static Image backgroundImage;
	static boolean loadingAbort;
	static int offsetX;
	static int offsetY;
	public static int viewX;
	public static int viewY;
	static int targetX;
	static int targetY;
	static boolean playing;
	static boolean redrawRequested;
	static int soundMode;
	static Graphics canvasGraphics;
	private Image backBuffer = null;
	private Graphics backBufferGraphics = null;
	private long frameStartTime;
	static byte keysui[];
	static byte keyBuffer[];
	static boolean hidden;
	static long currentTime;
	private boolean running = false;
	static long frameTime;
	static long frameDelta;
	private static long timestamp;
	static long clockMillis;
	private static Image logoImage;
	private static byte logoX;
	private static byte logoY;
	public static int lastSelection;
	public boolean resumePending = false;
	static boolean playmakesound;
	static boolean keyPressed;
	static boolean isGameActionKey;

    // Moves the first entity according to the directional and diagonal keys.
    private static void handleMovementKeys()
    {
        Player player = players[0];
        Entity entity = arrayOfEntity[0];
        int i = (keysui[3] > 0)? 1 : 0;
        int j = (keysui[4] > 0)? 1 : 0;
        int k = (keysui[1] > 0)? 1 : 0;
        int l = (keysui[2] > 0)? 1 : 0;
        // Two-key combinations and the corner keys in slots 7 to 10 are tested before single
        // directions. Only the first match moves the entity on each call.
        if(k != 0 && j != 0 || keysui[8] > 0)
        {
            entity.move(0, -721, 6, 0);
            return;
        }
        if(k != 0 && i != 0 || keysui[7] > 0)
        {
            entity.move(-721, 0, 6, 1);
            return;
        }
        if(l != 0 && j != 0 || keysui[10] > 0)
        {
            entity.move(721, 0, 4, 0);
            return;
        }
        if(l != 0 && i != 0 || keysui[9] > 0)
        {
            entity.move(0, 721, 4, 1);
            return;
        }
        if(j != 0)
        {
            entity.move(512, -512, 4, 0);
            return;
        }
        if(i != 0)
        {
            entity.move(-512, 512, 4, 1);
            return;
        }
        if(k != 0)
        {
            entity.move(-768, -768, 7, player.facing);
            return;
        }
        if(l != 0)
            entity.move(768, 768, 5, player.facing);
    }

    // Reacts to a released soft key (13 or 14); returns true when switching to phone mode.
    private static boolean handleSoftKeys()
    {
        // The soft key in slot 13 is ignored on a frame when fire was just pressed.
        if(keysui[13] < 0 && !playmakesound){
        		canvasGraphics.setColor(0x000000);
        		canvasGraphics.setClip(0, 0, 240, 320);
        		canvasGraphics.fillRect(0, 0, 240, 320);
              System.out.println("Phone MOde::::");
            screenState = 16;
            previousGameState = gameState;
            gameState = 26;
			if(GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode()))
			lastSelection = GLoftLVNI.getLastKeyCode();
            GLoftLVNI.releaseAll();
            Entity.flags &= ~0x100;
            attack = 0;
            return true;
        }
        else
        if(keysui[14] < 0)
        {
            previousGameState = gameState;
            gameState = 32;
			if(GLoftLVNI.isPlaying(0, GLoftLVNI.getLastKeyCode()))
			lastSelection = GLoftLVNI.getLastKeyCode();
            GLoftLVNI.releaseAll();
            // The pause menu opens at level -2 instead of -1 on the frame right after showNotify.
            if(resize)
            {
                menuLevel = -2;
            } else
            {
            menuLevel = -1;
            }
        }
        return false;
    }

    // Picks the player's idle animation once the entity has been idle for a while.
    private static void updateIdleAnimation() {
        Player player = players[0];
        // While the player stays in the locked area the animation is left alone. Leaving that area
        // clears the lock.
        if(World.lockedAreaId != -1)
        {
            if(player.areaId == World.lockedAreaId)
                return;
            World.lockedAreaId = -1;
        }
        // Timing rules: below 6000 ms, or with a nonzero pose, the player gets the base animation
        // (+8 when posed, +1 when flipped). From 6000 ms up to 7000 ms it gets 3. From 7000 ms on
        // it picks at random among 3, 2 and 0.
        if(Entity.idleTime > 0L && player.isAnimationDone())
        {
            boolean flag = Entity.isFlippedArea(player.areaId);
            if(Entity.poseId == 85)
            {
                player.setAnimation(flag ? 88 : 87);
                return;
            }
            if(Entity.poseId == 91)
            {
                player.setAnimation(flag ? 94 : 93);
                return;
            }
            boolean flag4 = Entity.poseId != 0;
            if(flag4 || Entity.idleTime < 6000L)
            {
                if(Entity.isFlippedArea(player.areaId))
                    player.setAnimation(((flag4) ? 1 : 0) * 8 + 1);
                else	
                    player.setAnimation(((flag4) ? 1 : 0) * 8 + 0);
                return;
            }
            if(Entity.idleTime < 7000L && player.isAnimationDone())
            {
                player.setAnimation(3);
                return;
            }
            if(Entity.idleTime >= 7000L && player.isAnimationDone())
            {
                int i = GLoftLVNI.randomRange(0, 100);
                if(i < 10)
                {
                    player.setAnimation(3);
                    return;
                }
                if(i < 50)
                    player.setAnimation(2);
                else
                    player.setAnimation(0);
            }
        }
    }

    private static void handleBackKey()
    {
        if(LinkConfig.active)
        {
            updateMenus();
            nextGameState = 107;
        }
    }

    private static void vibrate2(int milliSecs)
    {
        if( soundMode == 1) {
            try {
                Display.getDisplay(GLoftLVNI.instance).vibrate(milliSecs);
            }
            catch (Exception e) {}
        }
    }

	GameCanvas() 
    {
        keysui = new byte [15];
        keyBuffer = new byte[15];
        ready = false;
		setActive(false);
		screenState = 3;
		LinkConfig.init(GLoftLVNI.instance);
    }

    public final void hideNotify()
    {
        hidden = true;
        // No release event arrives while hidden, so held keys are cleared to keep them from
        // staying down.
        clearKeyStates();
        GLoftLVNI.onHide();
    }

    public final void showNotify()
    {
        if(screenState == 7 && (gameState == 0 || gameState == 1 || gameState == 90 || gameState == 91 || gameState == 92 || gameState == 93 || gameState == 94
                || gameState == 95 || gameState == 96 || playing && gameState != 19))
        {
            // Keeps the state saved before an earlier pause, so a resume never returns into the
            // pause state 32 itself.
            if(gameState != 32)
                previousGameState = gameState;
            menuLevel = -1;
            resumePending = true;
            nextGameState = 32;
        }
        resize = true;
        hidden = false;
        gamePause = true;
        // Resetting the timestamp keeps the time spent hidden out of frameDelta and clockMillis.
        timestamp = System.currentTimeMillis();
        clearKeyStates();
        System.out.println("showNotify");
    }

    // Ends the main loop in run().
    static void exitGame()
    {
        screenState = -1;
    }

    // Entry point of game thread.
 
	public final void run()
    {
        setCommandListener(null);
		setFullScreenMode(true);
		backBuffer = Image.createImage(getWidth(), getHeight());
		backBufferGraphics = backBuffer.getGraphics();
		running = true;
       // Main game loop.
		while (screenState >= 0)
        {
		    frameStartTime = System.currentTimeMillis();
		    if(!hidden)
		    {
				repaint();
				serviceRepaints();
		    }
		    long timeDiff = System.currentTimeMillis() - frameStartTime;
			// A negative difference, which means the clock went backwards, skips the wait rather
			// than spinning until the clock catches up.
			if ((timeDiff < 1000) && (timeDiff >=0)) 
			{
				// Cap the frame rate at about 15 fps
				while ((System.currentTimeMillis() - frameStartTime) < 66)
					Thread.yield();
			}
        }
		GLoftLVNI.instance.destroyApp(true);
    }
    
    public final void paint(Graphics g)
    {
        renderFrame(g);
        if(loadingAbort)
        {
            g.setColor(0xffffff);
            g.drawString(currentLabel, 120, 285, 17);
        }
    }

    private void renderFrame(Graphics g)
    {
		if(!running)
		    return;
	    if(hidden)
	    {
	        return;
	    }
	    currentTime = System.currentTimeMillis();
		frameDelta = currentTime - timestamp;
		timestamp = currentTime;
		clockMillis += frameDelta;
		frameTime++;
			try
			{	
				// Render into the back buffer, then copy it to the screen
	            canvasGraphics= backBufferGraphics ;
				renderState();
				g.drawImage(backBuffer,0,0,0);
			 } 
			catch(Exception e) 
			{ e.printStackTrace();}
        // Key states advance only after renderState, and resize, gamePause and redrawRequested
        // stay set for exactly one rendered frame.
        updateKeyStates();
        GLoftLVNI.processCommands();
        resize = false;
        gamePause = false;
        redrawRequested = false;
    }

    /**
     * A key already held ignores further presses. A release not yet consumed by a frame is reset
     * to 0, so a fresh press always restarts at 1.
     */
    protected final void keyPressed(int keyCode)
    {
        int mapKey = keyOnKeyPad(keyCode); 
        if (keyBuffer[mapKey] > 0 )
         return;
        else if (keyBuffer[mapKey] < 0 ) 
        	keyBuffer[mapKey] = 0;
        if(keyBuffer[mapKey] < 126)
            keyBuffer[mapKey]++;
 
    }

    protected final void keyReleased(int keyCode)
    {
        int mapKey = keyOnKeyPad(keyCode);
        if(keyBuffer[mapKey] > 0)
        {
            keyBuffer[mapKey] *= -1;
        }
    }

    // Maps a device key code to an index of the key buffers.
    private int keyOnKeyPad (int keyCode)
    {
    	isGameActionKey = false;
      // Soft key codes are checked before the digit and game-action mappings.
      if(keyCode == -6 || keyCode == -21 || keyCode == 21)
        return 14;
      if(keyCode == -7 || keyCode == -22 || keyCode == 22)
        return 13;
      //detect the key
      else
      switch(keyCode){
      case 53:
    	  return 5;
      }

		  // A negative code with the same magnitude as a digit or symbol character maps like that
		  // character.
		  int keySymbol  = Math.abs(keyCode);

      switch(keySymbol)
      { 
      case '0':
            return 6;
      case '2':
            return 1;
      case '4':
            return 3;
      case '6':
            return 4;
      case '8':
            return 2;
          case '#':
            return 12;
      case '*':
             return 11;
      case '1':
            return 7;
      case '3':
            return 8;
      case '7':
            return 9;
      case '9':
            return 10;
      }

			try
			{	
				// getGameAction can throw for codes it does not know. Those codes, and any code
				// with no match, go to the unused slot 0.
				int gameaction = getGameAction(keyCode);
				if(gameaction == Canvas.UP)
					{
                      isGameActionKey = true;
                      return 1;
					}
				if(gameaction == Canvas.LEFT)
					{ 
                      isGameActionKey = true;
                      return 3;
					}
				 if(gameaction == Canvas.RIGHT)
					{
                      isGameActionKey = true;
                      return 4;
					}
				if(gameaction == Canvas.DOWN)
					{
                      isGameActionKey = true;
                      return 2;
					}
				 if(gameaction != Canvas.FIRE)
					{	
                      return 0;
					}
                 isGameActionKey = true;
                 return 5;
			} catch(Exception e) 
			{	
				return 0;
			}
    }

    // Copies the key buffer into the per-frame key states; released keys are cleared,
    // held keys count up, and the soft keys act as released after one frame.
    private static void updateKeyStates()
    {       
        {
            playmakesound = false;
            keyPressed = false;
            // The fire slot reads 1 on the first frame of a press, or -1 when it was pressed and
            // released within a single frame.
            if(keyBuffer[5] == 1 || keyBuffer[5] == -1)
                playmakesound = true;
            for(int i = 0; i < 15; i++)
            {
                // The copy is taken before the buffer changes, so keysui holds this frame's
                // values.
                keysui[i] = keyBuffer[i];
                if(keyBuffer[i] == 0)
                    continue;
                if(keyBuffer[i] < 0)
                    keyBuffer[i] = 0;
                else
                if(keyBuffer[i] < 126)
                {
                    keyPressed = true;
                    keyBuffer[i]++;
                    // Soft keys are negated right after their first counted frame. The next frame
                    // therefore reports them as released (for example -2) while they are still
                    // held, which is what handleSoftKeys tests with < 0.
                    if(i >= 13)
                        keyBuffer[i] *= -1;
                }
            }
        }
    }

    static void clearKeyStates()
    {
        playmakesound = false;
        int i = 0;
        do
        {
            if(i >= 15)
                break;
            keysui[i] = 0;
            keyBuffer[i] = 0;
            i++;
        } while(true);
    }

    private static void buildPanelImage()
    {
        if(logoImage != null)
        {
            return;
        }
        String text = GLoftLVNI.decodeString(9);
        textRenderer.measureText(text);
        // The panel pads the text by 8 px on each side and draws six nested frames, each inset by
        // 1 px. For example, text 100x12 gives a 116x28 image with the text top at
        // 8+((28-8-4-12)>>1)=10.
        int width = Sprite.textWidth + 16;
        int height = Sprite.textHeight + 16;
        logoImage = Image.createImage(width, height);
        Graphics canvas = logoImage.getGraphics();
        canvas.setColor(3678400);
        canvas.fillRect(0, 0, width, height);
        canvas.setColor(35064);
        canvas.fillRect(1, 1, width - 2, height - 2);
        canvas.setColor(1632504);
        canvas.fillRect(2, 2, width - 4, height - 4);
        canvas.setColor(16316664);
        canvas.fillRect(3, 3, width - 6, height - 6);
        canvas.setColor(1632504);
        canvas.fillRect(4, 4, width - 8, height - 8);
        canvas.setColor(524296);
        canvas.fillRect(5, 5, width - 10, height - 10);
        canvas.setColor(8404931);
        canvas.fillRect(6, 6, width - 12, height - 12);
        textRenderer.drawText(canvas, text, width >> 1, 8 + ((height - 8 - 4 - Sprite.textHeight) >> 1), 17, 0);
    }

    // Slides the panel image in and out at the top right corner.
    private static void drawPanel(Graphics canvas)
    {
        if(logoImage == null || logoX < (byte) -logoImage.getHeight())
        {
            return;
        }
        // logoX holds the vertical offset. It rises to the image height while the panel is shown
        // at y=0, then resets to 0 with the step negated, so the panel slides up until it is fully
        // hidden. Both values are bytes, so this only works while the image height fits in a byte.
        logoX += logoY;
        if(logoX >= logoImage.getHeight())
        {
            logoX = 0;
            logoY = (byte) -logoY;
        }
        canvas.setClip(240 - logoImage.getWidth(), 0, logoImage.getWidth(), logoImage.getHeight());
        // Redraws the background under the panel's clip so the panel's previous position is
        // erased.
        canvas.drawImage(backgroundImage, 120, 160, 3);
        if(logoX >= 0)
            canvas.drawImage(logoImage, 240 - logoImage.getWidth(), 0, 0);
        else
            canvas.drawImage(logoImage, 240 - logoImage.getWidth(), logoX, 0);
        canvas.setClip(0, 0, 240, 320);
    }
}
