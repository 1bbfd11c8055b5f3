package unnamed;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MIDlet once per test JVM in MicroEmulator's Headless mode and waits on it. */
class Game
{
	interface Condition { boolean holds(); }
	
	static void start(int width, int height)
	{
		// Only the first call in a JVM starts the emulator. Later calls keep the running game and
		// ignore the size.
		if(GameMidlet.instance != null) return;
		// Headless runs on its own thread so this method can poll for the canvas.
		new Thread(() -> Headless.main(new String[] {"--appclassloader", "system",
			"--resizableDevice", "" + width, "" + height, "unnamed.GameMidlet"})).start();
		waitFor(() -> GameMidlet.canvas != null, "the canvas");
	}
	
	/** Starts the game and answers the sound question with Yes; the splash follows. */
	static void answerSoundQuestion()
	{
		start(240, 320);
		waitFor(() -> GameMidlet.screenId == 7 && GameMidlet.uiActive, "the sound question");
		press(-5);
	}
	
	/** Answers the sound question and waits for the main menu. */
	static void toMainMenu()
	{
		answerSoundQuestion();
		waitFor(() -> GameMidlet.screenId == 0 && GameMidlet.uiActive, "the main menu");
	}
	
	static void waitFor(Condition c, String what)
	{
		// Waits up to 15 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while(!c.holds())
		{
			if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try { Thread.sleep(20); } catch(InterruptedException e) { }
		}
	}
	
	/** Presses and releases a key as the phone does, then lets the game loop see it. */
	static void press(int key)
	{
		GameMidlet.canvas.keyPressed(key);
		// The key is held 400 ms so the game loop, which checks held actions, sees it.
		pause(400);
		GameMidlet.canvas.keyReleased(key);
		pause(300);
	}
	
	/** Taps a row of the menu screen on show. */
	static void tap(int row)
	{
		// The tap lands 4 pixels into the row, at x 120, the middle of a 240-wide screen.
		int y = GameMidlet.listScroll + row * GameMidlet.rowHeight + 4;
		GameMidlet.canvas.pointerPressed(120, y);
		GameMidlet.canvas.pointerReleased(120, y);
		pause(200);
	}
	
	static void pause(long ms)
	{
		try { Thread.sleep(ms); } catch(InterruptedException e) { }
	}
}
