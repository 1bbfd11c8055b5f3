/*
 * Waits until loading reaches 100 or falls into state 11. It then checks counts read from the data
 * file and that the level and save readers return false for missing indices.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
	@BeforeClass
	public static void startGame()
	{
		Game.start(240, 320);
		// State 11 also ends the wait, so a failed load fails the asserts instead of timing out.
		Game.waitFor(() -> GameCanvas.loader != null && GameCanvas.loader.progress == 100 || GameCanvas.state == 11, "the load");
	}
	
	@Test
	public void loadReadsTheDataFile()
	{
		assertNotEquals(11, GameCanvas.state);
		assertEquals(100, GameCanvas.loader.progress);
		assertTrue(GameData.frames.length >= 116);
		assertEquals(24, GameData.frames[GameData.tilesetFrames[0]][3]);
		assertEquals(3, GameData.chapterLevels.length);
		assertEquals(4, GameData.levelTitles.length);
		assertEquals(2, GameData.chapterLevels[2].length);
		assertEquals(2, GameData.characterData.length);
		assertEquals(2, GameData.skillData.length);
		assertTrue(GameData.skillFlags[1][0]);
		assertEquals("Loading...", GameMidlet.getText(138));
		assertNotNull(GameData.images[0]);
	}
	
	@Test
	public void levelReadersRejectAMissingLevel()
	{
		// Level index 4 is one past the four level titles.
		assertFalse(GameCanvas.loadLevel((byte)4));
		assertFalse(GameCanvas.loadSave((byte)9));
	}
}
