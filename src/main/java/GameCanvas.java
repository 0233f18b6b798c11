/*
 * Full-screen canvas that loads tile and string data from an archive when built, turns key events
 * into bit masks in the shared static keyState, and runs a game thread that ticks GameEngine and
 * repaints about every 40 ms. hideNotify and showNotify pause and resume that loop through the
 * paused flag. startThread must be called before anything ticks, and stopThread ends the loop by
 * clearing gameThread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
	volatile Thread gameThread = null;
	static boolean running = false;
	long lastTick = 0L;
	int keyFlags;
	int actionCode;
	int lastKey;
	static int keyState;
	static int lastKeyState;
	static int keyStateExtra;
	public static long frameTime;
	public long pausedAt = 0L;
	static int pauseFrames = 0;
	boolean paused = false;

	GameCanvas()
	{
		setFullScreenMode(true);
		keyState = lastKeyState = keyStateExtra = 0;
		
		// The archive stays open while entries 0 and 1 are read, so it is closed only after both
		// loaders have run.
		GameEngine.openArchive("l.bin");
		GameEngine.loadTileData("f.png", new ByteArrayInputStream(GameEngine.readArchiveEntry(0)));
		GameEngine.loadStringData(new ByteArrayInputStream(GameEngine.readArchiveEntry(1)));
		GameEngine.closeArchive();
		
                try
		{
			init();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

        protected void paint(Graphics g)
		{
        	GameEngine.paint(g);
        }
	  
        public static boolean isKeyDown(int keyMask) {
      		return (keyState & keyMask) != 0;
      	}
        public static boolean isKeyHeld(int keyMask) {
        	return (lastKeyState & keyMask) != 0;
        }
	
	private void setKeyState(int key, boolean isPressed)
        {
		// Key code -10 is ignored on both press and release.
		if (key==-10) return;

		int keyBits = 0;
		

      	/* Numeric keys */
      	if (key == '1') keyBits = 0x2000;
      	else if (key == '2') keyBits = 0x4004;
      	else if (key == '3') keyBits = 0x8000;
      	else if (key == '4') keyBits = 0x10001;
      	else if (key == '5') keyBits = 0x20010;
      	else if (key == '6') keyBits = 0x40002;
      	else if (key == '7') keyBits = 0x880000;
      	else if (key == '8') keyBits = 0x100008;
      	else if (key == '9') keyBits = 0x600000;
      	else if (key == '0') keyBits = 0x1000;
        else if (key == '*') keyBits = 0x800000;
        else if (key == '#') keyBits = 0x400000;
        /* Soft keys */
        else if (key == -6) keyBits = 0x200;
        else if (key == -7) keyBits = 0x400;
        	

		// The raw code is swapped for its game action, so one key can carry both a numeric-key bit
		// and a direction bit. For example '2' gives 0x4004 and, on a device mapping it to UP, ORs
		// 0x4 again. If getGameAction throws, key keeps its raw value.
		try
		{
			key = getGameAction(key); //core game action based on key
		}
		catch (Exception e)
		{
          	}

      	if (key == Canvas.UP) keyBits |= 0x4;
      	else if (key == Canvas.DOWN) keyBits |= 0x8;
      	else if (key == Canvas.LEFT) keyBits |= 0x1;
      	else if (key == Canvas.RIGHT) keyBits |= 0x2;
      	else if (key == Canvas.FIRE) keyBits |= 0x10;
      	else if (key == '*') keyBits |= 0x800000;
      	else if (key == '#') keyBits |= 0x400000;
        	
        // On a press, earlier direction bits are dropped before the new bits are added. If the new
        // key has a direction, every non-direction bit is then cleared, so such a press leaves
        // only its own direction bits set.
        if (isPressed)
        {
			keyState &= ~0xF;
			keyState |= keyBits;

	        if ((keyBits & 0xF) != 0)
			{
                keyState &= 0xF;
            }
		}
        else
        {
			// On a release only this key's bits are cleared, so other held keys stay set.
			keyState &= ~keyBits;
		}
	}

	protected void keyPressed(int key)
	{
		setKeyState(key, true);
	}

	protected void keyReleased(int key)
	{
		setKeyState(key, false);
	}
	

	void stopGame()
		{
        stopThread();
        System.gc();
    }
    
    protected void hideNotify()
	{
		// hideNotify can arrive while the canvas is still shown, and then nothing is paused.
		if (isShown()) return;
        pausedAt = System.currentTimeMillis();
        // Key state is zeroed so no key stays down while the canvas is hidden.
        keyState = lastKeyState = keyStateExtra = 0;
        paused = true;

		GameEngine.pause();
	}

	  protected void showNotify()
	  {
	        if (pausedAt != 0)
	        {
	            // From here pausedAt holds how long the canvas was hidden in milliseconds, not
	            // when it was hidden.
	            pausedAt = (System.currentTimeMillis() - pausedAt);
	        }
	        
	        paused = false;
	        
	        keyState = lastKeyState = keyStateExtra = 0;
	        GameEngine.frameDone = true;
	            // In state 1 one frame is painted with gameState set to 2 for the duration of that
	            // paint, then 1 is restored before the normal repaint.
	            if (GameEngine.gameState == 1)
	            {
	                GameEngine.gameState = 2;
                        this.repaint();
	                this.serviceRepaints();
                        GameEngine.gameState = 1;
            }
	        
                    this.repaint();
		    if (isShown())
		    this.serviceRepaints();
	            // This makes the next loop pass sleep 400 ms once before normal pacing resumes.
	            pauseFrames = 20;
                    GameEngine.frameDone = false;
	        
	  }
        
	synchronized void startThread()
	{
            keyState = lastKeyState = keyStateExtra = 0;
            // The new thread replaces gameThread, so any older thread fails its next check in run
            // and leaves.
            gameThread = new Thread(this);
            gameThread.start();
            running = true;
        }

	synchronized void stopThread()
	{
            // run keeps looping only while its own thread equals gameThread, so clearing it is
            // what stops the loop.
            gameThread = null;
            running = false;
        }

	public void run()
	{
		long timeDelta = 0L;
		Thread run;

		run = Thread.currentThread();
		try {
		while (run == gameThread)
		{
			while(!paused && run == gameThread)
			{

			long currentTime = System.currentTimeMillis();

			frameTime = currentTime;

			GameEngine.tick();
	 			
			this.repaint();
			this.serviceRepaints();
			// timeDelta covers the tick and the paint, not the wait.
			timeDelta
				= System.currentTimeMillis()
				- currentTime;
			
			if (pauseFrames>0)
				{
				pauseFrames=0;
				Thread.sleep(400);
				}
				
			// In gameState 4, sound 0 is played every frame unless currentAnim is one of the
			// listed values.
			if ((GameEngine.gameState == 4) &&
            (GameEngine.currentAnim != 36) &&
            (GameEngine.currentAnim != 9) &&
            (GameEngine.currentAnim != 34) &&
            (GameEngine.currentAnim != 35) &&
            (GameEngine.currentAnim != 38))
			{
                GameEngine.effectId = 0;
                GameEngine.playSound(0, true);
            }

			// keep the frame time within 0..40 ms
			if (timeDelta < 0L) {
				timeDelta = 0L;
			} else if (timeDelta > 40L) {
				timeDelta = 40L;
			}
			
			// This tops each frame up to 40 ms: a 15 ms frame waits 25 ms, while a 55 ms frame is
			// clamped to 40 and only yields. The wait is inside synchronized because wait needs
			// this object's monitor.
			if (timeDelta < 40L)
				{
				synchronized (this)
					{
					this.wait(40L - timeDelta);
					continue;
				}
			}
				
			else {
				Thread.yield();
			}
			}
		}
		} catch (Exception ie) {}
	}

	private void init() throws Exception {
		
	}

}
