/*
 * Plays chapter 2's first level in name order with four units found by start cell: (3,2), (4,3),
 * (5,10) and (8,12). The tests run through heal, move, attack, the enemy turn and victory, then
 * defeat and a cancelled walk on the next level. Fields such as hp, positions, map cells and the
 * entity list are set directly so that each outcome is forced rather than played out.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	static Entity knight, cleric, goblin, orc;
	
	@BeforeClass
	public static void startTheFirstCampaignLevel()
	{
		Game.toMainMenu();
		Game.press(-5);
		Game.press(-4);
		Game.press(-4);
		Game.press(-5);
		Game.waitFor(() -> GameCanvas.state == 6 && GameData.noticeLines == null, "the level");
		knight = GameData.unitAt(3, 2);
		cleric = GameData.unitAt(4, 3);
		goblin = GameData.unitAt(5, 10);
		orc = GameData.unitAt(8, 12);
	}
	
	static void keys(int... codes)
	{
		for(int i = 0; i < codes.length; ++i) Game.press(codes[i]);
	}
	
	@Test
	public void aHealSkillMendsAnAllyInRange()
	{
		// Knight hp 20 plus the cleric's 10-point heal gives 30, and the heal leaves the cleric at
		// 11 sp.
		knight.hp = 20;
		// Down and right reach the cleric at (4,3). Select twice opens the action step (mode 2).
		// Right and select pick the skill (mode 3), and up-left then targets (3,2).
		keys(-2, -4, -5, -5);
		assertEquals(2, GameData.mode);
		keys(-4, -5);
		assertEquals(3, GameData.mode);
		keys(-1, -3, -5);
		Game.waitFor(() -> GameData.caster == null, "the skill");
		assertEquals(30, knight.hp);
		assertEquals(11, cleric.sp);
		assertTrue(cleric.acted);
		assertEquals(-1, GameData.mode);
	}
	
	@Test
	public void bMoveGoesAroundBlockedAndOccupiedCellsAndCollectsThePickup()
	{
		keys(-5);
		assertEquals(0, GameData.mode);
		assertEquals(0, GameData.mapCells[3][4][3]);
		assertEquals(0, GameData.mapCells[6][3][3]);
		assertEquals(1, GameData.mapCells[2][5][3]);
		// Left and three downs give a four-entry path ending at (2,5), where the pickup is
		// collected.
		keys(-3, -2, -2, -2);
		assertEquals(4, GameData.path.size());
		keys(-5);
		Game.waitFor(() -> GameData.mode == 2, "the walk");
		assertEquals(2, knight.col);
		assertEquals(5, knight.row);
		assertEquals(1, GameData.itemList.size());
		assertEquals(0, GameData.pickups.size());
	}
	
	@Test
	public void cAttackCountsTileDefenceAndADefeatedMonsterPays()
	{
		// The goblin is placed just below the knight at (2,6) with 6 hp, and field 0 of that cell
		// is set to 1.
		goblin.col = 2;
		goblin.row = 6;
		goblin.hp = 6;
		GameData.mapCells[6][2][0] = 1;
		keys(-5);
		assertEquals(3, GameData.mode);
		// Select on the knight's own cell does not attack, so attacker stays null. Down and select
		// then target the goblin.
		keys(-5);
		assertNull(GameData.attacker);
		keys(-2, -5);
		Game.waitFor(() -> GameData.attacker == null, "the attack");
		// The goblin is removed, gold reaches 65 and a pickup appears at (2,6).
		assertEquals(6, ((int[])GameData.animQueue.lastElement())[0]);
		assertFalse(GameData.entities.contains(goblin));
		assertEquals(65, GameData.gold);
		assertNotNull(GameData.findAt(GameData.pickups, 2, 6));
	}
	
	@Test
	public void dEnemiesActInTheirTurnAndTheLeftSoftKeyEndsOurs()
	{
		// Both player units have acted, so team 1 is active. After its turn, team 0 resumes on
		// turn 2 with the orc nearer to (2,5).
		assertEquals(1, GameData.activeTeam);
		Game.waitFor(() -> GameData.activeTeam == 0 && !GameData.busy(), "the enemy turn");
		assertEquals(2, GameData.turn);
		assertTrue(GameData.distance(orc.col, orc.row, 2, 5) < GameData.distance(8, 12, 2, 5));
		Game.waitFor(() -> GameData.noticeLines == null, "the turn notice");
		keys(-6);
		Game.waitFor(() -> GameData.turn == 3, "the next turn");
	}
	
	@Test
	public void eVictoryIsReportedOnceThenUnlocksTheNextLevelForGood()
	{
		// Removing the last enemy triggers victory. checkLevelEnd then returns -1, so the end is
		// reported only once.
		GameData.entities.removeElement(orc);
		Game.waitFor(() -> GameData.levelOver, "the victory");
		assertEquals(GameMidlet.getText(209).substring(0, 8), GameData.noticeLines[0].substring(0, 8));
		assertEquals(-1, GameData.checkLevelEnd());
		assertEquals(1, GameData.chapterProgress[2]);
		keys(-5);
		Game.waitFor(() -> GameCanvas.state == 6 && GameData.currentLevel == 1, "the next level");
		// Clearing progress and reloading record 1 restores it to 1, which shows that the unlock
		// was saved.
		GameData.chapterProgress[2] = 0;
		GameData.loadRecord(1);
		assertEquals(1, GameData.chapterProgress[2]);
	}
	
	@Test
	public void fDefeatRestartsTheLevel()
	{
		// Removing both player units forces a defeat, and select restarts level 1 with two player
		// units.
		GameData.entities.removeElement(GameData.unitAt(3, 2));
		GameData.entities.removeElement(GameData.unitAt(4, 3));
		Game.waitFor(() -> GameData.levelOver, "the defeat");
		assertEquals(GameMidlet.getText(172).substring(0, 6), GameData.noticeLines[0].substring(0, 6));
		keys(-5);
		Game.waitFor(() -> GameCanvas.state == 6 && GameData.teamSize(0) == 2, "the restart");
		assertEquals(1, GameData.currentLevel);
	}
	
	@Test
	public void gCancellingAWalkStopsTheUnitWhereItStands()
	{
		Game.waitFor(() -> GameData.noticeLines == null, "the notice");
		Entity k = GameData.unitAt(3, 2);
		keys(-5, -2, -2, -2, -3);
		assertEquals(4, GameData.path.size());
		// Select is held to start the walk, and back is pressed during it. The unit stops early
		// above row 5 but still counts as moved.
		GameMidlet.canvas.keyPressed(-5);
		Game.waitFor(() -> GameData.walker != null, "the walk");
		GameMidlet.canvas.keyPressed(-7);
		GameMidlet.canvas.keyReleased(-5);
		GameMidlet.canvas.keyReleased(-7);
		Game.waitFor(() -> !GameData.busy(), "the cancelled walk");
		assertTrue(k.moved);
		assertTrue(k.row < 5);
	}
}
