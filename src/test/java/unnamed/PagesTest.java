/*
 * Runs in name order on the first level of chapter 2 and keeps the unit found at (3,2) across
 * tests. The tests cover monster pages, the shop, the inventory and a description screen. Each
 * test leaves the cursor and mode where the next one expects them, so skipping or reordering tests
 * breaks the rest.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest
{
	static Entity knight;
	
	@BeforeClass
	public static void startTheLevelWithTheShop()
	{
		Game.toMainMenu();
		// Select opens the map, two rights reach chapter 2, and select starts its first level.
		keys(-5, -4, -4, -5);
		Game.waitFor(() -> GameCanvas.state == 6 && GameData.noticeLines == null, "the level");
		knight = GameData.unitAt(3, 2);
	}
	
	static void keys(int... codes)
	{
		for(int i = 0; i < codes.length; ++i) Game.press(codes[i]);
	}
	
	static void repeat(int code, int times)
	{
		for(int i = 0; i < times; ++i) Game.press(code);
	}
	
	@Test
	public void aMonsterPagesOpenAListAndAnEntryDescription()
	{
		// Eight downs and two rights put the cursor on a monster, and select opens its pages (mode
		// 4).
		repeat(-2, 8);
		repeat(-4, 2);
		keys(-5);
		assertEquals(4, GameData.mode);
		assertEquals(1, GameData.pageLists[1].size());
		// The second page list holds one entry. It opens as screen 8 with Potion as its row, and
		// select shows its description in state 8.
		keys(-2, -5);
		assertEquals(8, GameMidlet.screenId);
		assertEquals("Potion", GameMidlet.rows[0]);
		keys(-5);
		assertEquals(8, GameCanvas.state);
		assertEquals(GameMidlet.getText(51), GameData.skillLines[0]);
		keys(-5, -7);
		assertEquals(6, GameCanvas.state);
		assertEquals(-1, GameData.mode);
	}
	
	@Test
	public void bShopSellsWhileGoldLasts()
	{
		// The cursor returns to (3,2). The unit walks right twice and down once, then the third
		// action opens the shop (state 10).
		repeat(-1, 8);
		repeat(-3, 2);
		keys(-5, -4, -4, -2, -5);
		Game.waitFor(() -> GameData.mode == 2, "the walk");
		keys(-4, -4, -4, -5);
		assertEquals(10, GameCanvas.state);
		// The first purchase leaves 40 gold and one item. A line four rows lower costs 25 and
		// teaches skill 1. Buying again with 15 gold fails and shows notice 139.
		keys(-5);
		assertEquals(40, GameData.gold);
		assertEquals(1, GameData.itemList.size());
		repeat(-2, 4);
		keys(-5);
		assertEquals(15, GameData.gold);
		assertTrue(knight.skills.contains(new Integer(1)));
		keys(-5);
		assertEquals(15, GameData.gold);
		assertEquals(GameMidlet.getText(139), GameData.noticeLines[0]);
		// Three more downs leave shopLine at 4, because the cursor stops at the last line.
		repeat(-2, 3);
		assertEquals(4, GameData.shopLine);
		keys(-6);
		assertEquals(6, GameCanvas.state);
		assertEquals(1, GameData.slotItems[GameData.slotItems.length - 4]);
	}
	
	@Test
	public void cInventoryUsesOnlyASelectedItem()
	{
		// Hp is lowered to 20 so that the item's +10 heal can be seen.
		knight.hp = 20;
		keys(-3, -5);
		assertEquals(6, GameData.mode);
		// A tap near the bottom of the page area moves to page 3.
		int y = GameData.pageTop + GameData.pageHeight - 2;
		GameMidlet.canvas.pointerPressed(20, y);
		GameMidlet.canvas.pointerReleased(20, y);
		assertEquals(3, GameData.pageIndex);
		repeat(-1, 3);
		keys(-6);
		assertEquals(6, GameData.mode);
		// Left soft with nothing selected stays in mode 6. After one item is marked, left soft
		// moves to mode 5, and select uses it: hp goes 20 to 30, the list empties and the unit is
		// done acting.
		keys(-2, -5, -5);
		assertEquals(1, GameData.selection.size());
		keys(-6);
		assertEquals(5, GameData.mode);
		keys(-5);
		assertEquals(30, knight.hp);
		assertEquals(0, GameData.itemList.size());
		assertTrue(knight.acted);
		assertEquals(-1, GameData.mode);
	}
	
	@Test
	public void dDescriptionStaysWithinItsLines()
	{
		// Opens the description for text 134. A 15-line text ending in a newline then gives 16
		// lines. Up stays at 0, and eight downs stop at 16 minus the visible rows.
		keys(-3, -5, -5, -6);
		assertEquals(8, GameCanvas.state);
		assertEquals(GameMidlet.getText(134), GameData.skillLines[0]);
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < 15; ++i) text.append("line ").append(i).append('\n');
		GameData.layoutSkillText(text.toString());
		keys(-1);
		assertEquals(0, GameData.skillLine);
		repeat(-2, 8);
		assertEquals(16 - GameData.skillRows(), GameData.skillLine);
		keys(-6);
		assertEquals(6, GameCanvas.state);
	}
}
