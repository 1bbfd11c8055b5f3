/*
 * Starts on a 320x240 landscape screen and checks that the exiting flag is set before loading
 * completes and that the message lines match the exit text. A key press then stops the game.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class LandscapeTest
{
	@Test
	public void landscapeStartShowsTheExitMessageAndAnyKeyEnds()
	{
		Game.start(320, 240);
		Game.waitFor(() -> GameMidlet.texts != null, "the texts");
		Game.pause(500);
		assertTrue(GameCanvas.exiting);
		assertTrue(GameCanvas.loader.progress < 100);
		assertEquals(GameMidlet.getText(262156).substring(0, 9), GameCanvas.messageLines[0].substring(0, 9));
		GameMidlet.canvas.keyPressed('5');
		assertFalse(GameCanvas.running);
	}
}
