/*
 * Drives one level session in method-name order, so the a, ab, b… prefixes fix the sequence. Each
 * test picks up the screen, cursor and level that the previous one left. Setup answers the sound
 * question, hides the canvas, waits for the main menu and then confirms, which reaches the chapter
 * map (state 12).
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
	@BeforeClass
	public static void openTheChapterMap()
	{
		Game.answerSoundQuestion();
		// Answering the sound question leaves the canvas in state 2 before the menu appears.
		assertEquals(2, GameCanvas.state);
		GameMidlet.canvas.hideNotify();
		Game.waitFor(() -> GameMidlet.screenId == 0 && GameMidlet.uiActive, "the main menu");
		Game.press(-5);
		assertEquals(12, GameCanvas.state);
	}
	
	static void moveCursor(int key, int times)
	{
		for(int i = 0; i < times; ++i) Game.press(key);
	}
	
	@Test
	public void aChapterMapKeepsTheHighlightOnUnlockedLevels()
	{
		Game.press(-3);
		assertEquals(0, GameCanvas.mapView.chapter);
		// From chapter 0, three right presses end on chapter 2. The third press is ignored at the
		// last chapter.
		moveCursor(-4, 3);
		assertEquals(2, GameCanvas.mapView.chapter);
		// Chapter 2 has no progress here, so down cannot move the highlight past level 0.
		Game.press(-2);
		assertEquals(0, GameCanvas.mapView.level);
		// A tap in the left half of the header area steps back one chapter.
		GameMidlet.canvas.pointerPressed(10, 10);
		assertEquals(1, GameCanvas.mapView.chapter);
		Game.press(-3);
		assertEquals(0, GameCanvas.mapView.chapter);
		Game.press('0');
		GameMidlet.canvas.hideNotify();
		Game.press(-4);
		assertEquals(1, GameCanvas.mapView.chapter);
		// Leaves chapter 0 selected, which is the chapter the later select opens.
		Game.press(-3);
	}
	
	@Test
	public void abTheMainMenuOverTheMapTakesTaps()
	{
		Game.press(-7);
		assertEquals(0, GameMidlet.screenId);
		// Help is the second-to-last row. The first tap only highlights it, and the second opens
		// screen 1.
		int help = GameMidlet.rows.length - 2;
		Game.tap(help);
		Game.tap(help);
		assertEquals(1, GameMidlet.screenId);
		Game.press(-7);
		Game.press(-5);
		assertEquals(12, GameCanvas.state);
		// Back from help and then select returns to the map with the menu UI dismissed.
		assertFalse(GameMidlet.uiActive);
	}
	
	@Test
	public void bChoosingALevelLoadsAndShowsIt()
	{
		Game.press(-5);
		Game.waitFor(() -> GameCanvas.state == 6, "the level");
		// The loaded level has four entities, one pickup and 16 map rows.
		assertEquals(4, GameData.entities.size());
		assertEquals(1, GameData.pickups.size());
		assertEquals(16, GameData.mapCells.length);
		assertEquals(GameMidlet.getText(70), GameData.noticeLines[0] + " " + GameData.noticeLines[1] + " " + GameData.noticeLines[2]);
		Game.press(-5);
		assertNull(GameData.noticeLines);
	}
	
	@Test
	public void cCursorMovesAndTheViewStopsAtTheMapEdges()
	{
		// From the start cell (col 3, row 2), 14 downs would reach row 16 and 11 rights would
		// reach col 14. Both clamp to the last cell, row 15, col 13.
		moveCursor(-2, 14);
		moveCursor(-4, 11);
		assertEquals(15, GameData.cursorRow);
		assertEquals(13, GameData.cursorCol);
		assertEquals(GameData.slotTop - 16 * 24, GameData.viewOffsetY);
		// With 24-pixel cells on a 240-wide screen, the view stops with the last column at the
		// right edge: 240 - 14*24 = -96.
		assertEquals(240 - 14 * 24, GameData.viewOffsetX);
		moveCursor(-1, 16);
		moveCursor(-3, 14);
		assertEquals(0, GameData.cursorRow);
		assertEquals(GameData.clipTop, GameData.viewOffsetY);
		assertEquals(0, GameData.viewOffsetX);
	}
	
	@Test
	public void dOverviewTapJumpsTheCursor()
	{
		Game.press('#');
		assertEquals(7, GameCanvas.state);
		GameMidlet.canvas.pointerPressed(120, 200);
		GameMidlet.canvas.pointerReleased(120, 200);
		// The overview scales 14 columns by 16 rows to 240x320, so cells are 17 wide and 20 tall.
		// A tap at (120,200) gives column 7, row 10.
		assertEquals(120 / (240 / 14), GameData.cursorCol);
		assertEquals(200 / (320 / 16), GameData.cursorRow);
		Game.press('#');
		assertEquals(6, GameCanvas.state);
	}
	
	@Test
	public void eObjectivesMenuOpensAndTheLeftSoftKeyClosesIt()
	{
		Game.press('0');
		assertTrue(GameCanvas.menuOpen);
		assertEquals(GameMidlet.getText(69), GameData.objectiveLines[0][0]);
		Game.press(-6);
		assertFalse(GameCanvas.menuOpen);
	}
	
	@Test
	public void fInGameMenuRestartsTheLevel()
	{
		// Down and back opens the in-game menu (screen 6). Hiding and then '0' leaves that screen
		// showing.
		Game.press(-2);
		Game.press(-7);
		assertEquals(6, GameMidlet.screenId);
		assertTrue(GameMidlet.uiActive);
		GameMidlet.canvas.hideNotify();
		Game.press('0');
		assertEquals(6, GameMidlet.screenId);
		// Two downs and select pick restart, which puts the cursor back on the start cell (3,2).
		// Select and down then prove the cursor moves again.
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		Game.waitFor(() -> GameCanvas.state == 6 && !GameMidlet.uiActive, "the restarted level");
		assertEquals(3, GameData.cursorCol);
		assertEquals(2, GameData.cursorRow);
		Game.press(-5);
		Game.press(-2);
		assertEquals(3, GameData.cursorRow);
	}
}
