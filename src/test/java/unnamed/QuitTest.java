/*
 * Answers No to the sound question with down and select, then checks that sound is off. Back on
 * the main menu opens quit screen 2, and select there stops the game.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class QuitTest
{
	@Test
	public void exitAsksAndYesEndsTheGame()
	{
		Game.start(240, 320);
		Game.waitFor(() -> GameMidlet.screenId == 7 && GameMidlet.uiActive, "the sound question");
		Game.press(-2);
		Game.press(-5);
		assertFalse(GameCanvas.soundOn);
		Game.waitFor(() -> GameMidlet.screenId == 0 && GameMidlet.uiActive, "the main menu");
		Game.press(-7);
		assertEquals(2, GameMidlet.screenId);
		Game.press(-5);
		Game.waitFor(() -> !GameCanvas.running, "the end");
	}
}
