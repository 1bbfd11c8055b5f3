/*
 * Each test starts from a fresh main menu. The @Before method forces state 4, clears the screen
 * history and shows screen 0 with the UI active, so these tests do not depend on order.
 */
package unnamed;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest
{
	@BeforeClass
	public static void reachTheMainMenu()
	{
		Game.toMainMenu();
		assertEquals(4, GameCanvas.state);
	}
	
	@Before
	public void showTheMainMenu()
	{
		GameCanvas.setState(4);
		GameMidlet.history.removeAllElements();
		GameMidlet.showScreen(0);
		GameMidlet.setUi(true);
		Game.pause(200);
	}
	
	@Test
	public void soundAnswerIsKeptInRecordZero()
	{
		// The earlier Yes to the sound question was stored in record 0, so loadSettings restores
		// soundOn after it is cleared.
		assertTrue(GameCanvas.soundOn);
		GameCanvas.soundOn = false;
		GameMidlet.loadSettings();
		assertTrue(GameCanvas.soundOn);
	}
	
	@Test
	public void helpListsTheKeysAndBackReturns()
	{
		Game.press(-2);
		Game.press(-5);
		assertEquals(1, GameMidlet.screenId);
		boolean found = false;
		for(int i = 0; i < GameMidlet.rows.length; ++i)
			found |= GameMidlet.rows[i].equals("Select: Fire 5");
		assertTrue(found);
		Game.press(-7);
		assertEquals(0, GameMidlet.screenId);
	}
	
	@Test
	public void listSelectionWrapsBothWays()
	{
		// Up from row 0 wraps to the last row, and down from the last row wraps back to 0.
		GameMidlet.selectedIndex = 0;
		Game.press(-1);
		assertEquals(GameMidlet.rows.length - 1, GameMidlet.selectedIndex);
		Game.press(-2);
		assertEquals(0, GameMidlet.selectedIndex);
	}
	
	@Test
	public void aRowTappedTwiceIsSelected()
	{
		// The first tap only highlights row 2, and the second opens its screen (2). Two taps on
		// row 1 there return to the main menu.
		Game.tap(2);
		assertEquals(0, GameMidlet.screenId);
		assertEquals(2, GameMidlet.selectedIndex);
		Game.tap(2);
		assertEquals(2, GameMidlet.screenId);
		Game.tap(1);
		Game.tap(1);
		assertEquals(0, GameMidlet.screenId);
	}
	
	@Test
	public void dataErrorKeyOpensTheQuitScreenWhoseBackClosesIt()
	{
		// In state 11 with the UI off, select opens quit screen 2, and back closes the UI.
		GameCanvas.setState(11);
		GameMidlet.setUi(false);
		Game.press(-5);
		assertEquals(2, GameMidlet.screenId);
		assertTrue(GameMidlet.uiActive);
		Game.press(-7);
		assertFalse(GameMidlet.uiActive);
	}
	
	@Test
	public void hidingShowsThePausedDialogAndZeroResumes()
	{
		// Hiding the canvas opens the paused dialog and drops the menu UI. The '0' key closes the
		// dialog and restores the UI.
		GameMidlet.canvas.hideNotify();
		assertTrue(GameCanvas.dialogOpen);
		assertFalse(GameMidlet.uiActive);
		Game.press('0');
		assertFalse(GameCanvas.dialogOpen);
		assertTrue(GameMidlet.uiActive);
	}
}
