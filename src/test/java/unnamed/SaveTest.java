/*
 * Exercises save record 2 on chapter 2's first level, in name order. Saving from the in-game menu
 * returns to the main menu. Continue restores units, hp, turn and gold and deletes the save, and
 * starting a level from the map also deletes it. A save made during the enemy turn restores that
 * turn.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	@BeforeClass
	public static void startACampaignLevel()
	{
		Game.toMainMenu();
		keys(-5, -4, -4, -5);
		Game.waitFor(() -> GameCanvas.state == 6 && GameData.noticeLines == null, "the level");
	}
	
	static void keys(int... codes)
	{
		for(int i = 0; i < codes.length; ++i) Game.press(codes[i]);
	}
	
	static void saveAndQuit()
	{
		// Back opens the in-game menu, and down and select save and quit to the main menu.
		keys(-7, -2, -5);
		assertEquals(0, GameMidlet.screenId);
		assertTrue(GameMidlet.hasRecord(2));
	}
	
	@Test
	public void aContinueRestoresUnitsHpTurnAndGold()
	{
		// The knight walks two rows down to (3,4) and takes an action, so its acted flag is saved.
		keys(-5, -2, -2, -5);
		Game.waitFor(() -> GameData.mode == 2, "the walk");
		keys(-4, -4, -4, -5);
		Entity knight = GameData.unitAt(3, 4);
		assertTrue(knight.acted);
		// Unusual values (info[3] 9, hp 5, gold 77) show that restoring reads the record and not
		// the level data.
		knight.info[3] = 9;
		GameData.unitAt(5, 10).hp = 5;
		GameData.gold = 77;
		saveAndQuit();
		// Row 1 of the main menu shows text 106 while a save exists.
		assertEquals(GameMidlet.getText(106), GameMidlet.rows[1]);
		GameData.gold = 0;
		keys(-2, -5);
		Game.waitFor(() -> GameCanvas.state == 6, "the saved level");
		knight = GameData.unitAt(3, 4);
		assertEquals(0, knight.team);
		assertTrue(knight.acted);
		assertEquals(9, knight.info[3]);
		assertEquals(5, GameData.unitAt(5, 10).hp);
		assertEquals(1, GameData.objects.size());
		assertEquals(77, GameData.gold);
		assertEquals(1, GameData.turn);
		assertFalse(GameMidlet.hasRecord(2));
	}
	
	@Test
	public void bChoosingALevelOnTheMapDropsTheSave()
	{
		Game.waitFor(() -> GameData.noticeLines == null, "the notice");
		saveAndQuit();
		// Select twice opens the map and starts the highlighted level fresh, so the knight is back
		// at (3,2) with 30 hp.
		keys(-5, -5);
		Game.waitFor(() -> GameCanvas.state == 6, "the fresh level");
		assertFalse(GameMidlet.hasRecord(2));
		assertEquals(30, GameData.unitAt(3, 2).hp);
		assertNull(GameData.unitAt(3, 4));
	}
	
	@Test
	public void cSavingInTheEnemyTurnKeepsWhoseTurnItIs()
	{
		Game.waitFor(() -> GameData.noticeLines == null, "the notice");
		// Left soft ends the player turn, and the save is made while team 1 acts with (5,10)
		// marked as acted.
		keys(-6);
		Game.waitFor(() -> GameData.activeTeam == 1, "the enemy turn");
		keys(-7);
		GameData.unitAt(5, 10).acted = true;
		// In the in-game menu, down and select save. On the main menu, down and select continue.
		keys(-2, -5, -2, -5);
		Game.waitFor(() -> GameCanvas.state == 6, "the saved level");
		Game.pause(300);
		assertEquals(1, GameData.activeTeam);
		assertTrue(GameData.unitAt(5, 10).acted);
	}
}
