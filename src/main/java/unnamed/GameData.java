/*
 * Holds the game's tables and the running level in static fields, and plays a turn-based round on
 * them. addEntity, addObject and addPickup build the level lists, loadRecord rebuilds them from a
 * save, and restoreGame wraps the objective texts and places the cursor. On each tick
 * handleLevelInput turns keys into mode changes or sets walker, attacker or caster. The update
 * methods then move a walk one cell, resolve an attack or skill once actionWait runs out, move one
 * enemy, change sides and run scenes. Layer 3 of mapCells holds the marks that previewMove and
 * previewAction set and drawOverlay shows, and busy() holds back input and turn changes while any
 * action runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData
{
	//Images and frames
	static short[] imageIds;
	static byte[][] spriteTable;
	/**
	 * One row per frame id: {image, x, y, width, height, dx, dy}. drawFrame cuts the region from
	 * columns 1 to 4 and adds dx and dy to the frame's position.
	 */
	static short[][] frames;
	/**
	 * Indexed like imageIds. A slot stays null when its image is unused or fails to load, and
	 * every draw method skips frames whose image is null.
	 */
	static Image[] images;
	static boolean[] imageUsed;
	/**
	 * Per-frame transform and position. drawFrameClipped sets all three before each draw, so
	 * frames share no lasting placement.
	 */
	static byte[] frameTransform;
	static short[] frameX;
	static short[] frameY;
	static byte[][] textBlocks;
	
	//Items
	static Vector itemList = new Vector();
	/**
	 * Byte rows per item. Byte 3 is the attribute useItems changes, byte 5 the amount, byte 6 the
	 * shop price, bytes 7-8 the name text id and bytes 9-10 the description text id.
	 */
	static byte[][] items;
	
	//Tilesets
	static byte[] tilesetFrames;
	/**
	 * A type of 0 lets reach walk onto the tile and any other value blocks it; the overview map
	 * also colours type 0 differently.
	 */
	static byte[][] tileTypes;
	static int[][] tileNames;
	static byte[][][] tileFlags;
	static byte[][][] tileLinks;
	/**
	 * Pairs of {attribute, amount} per tile. updateSelection shows the first pair, and tileDefence
	 * sums the amounts of every pair whose attribute is 3.
	 */
	static byte[][][] tileEffects;
	
	//Attributes
	static short[][] attributes;
	static int[] attributeNames;
	static byte[][][] attributeLevels;
	
	//Events
	static byte[][] eventData;
	static int[] eventNames;
	static int[] eventTexts;
	static byte[][] eventBytes;
	static short[][] eventAttrs;
	static short[][][] eventRanges;
	
	//Characters
	static byte[][] characterData;
	static int[] characterNames;
	static int[] characterTexts;
	static short[] characterIds;
	static byte[][][] characterOffsets;
	/**
	 * Base attribute rows. The code uses index 0 as the hit-point cap, 1 as starting skill points,
	 * 2 as attack, 3 as defence, 4 as the step limit in reach and 5 as the attack range.
	 */
	static short[][] characterAttrs;
	static short[][] characterBonus;
	/**
	 * Skill ids each new unit starts with; the Entity constructor copies them into its own skills
	 * vector.
	 */
	static byte[][] characterSkills;
	static byte[][] characterItems;
	static byte[][] characterEquip;
	static byte[][] characterSpells;
	static byte[][] characterDrops;
	static byte[][] characterExtras;
	
	//Monsters
	static byte[][] monsterData;
	static int[] monsterNames;
	static int[] monsterTexts;
	static short[] monsterIds;
	static byte[][][] monsterOffsets;
	static byte[][] monsterSkills;
	static short[][] monsterAttrs;
	static short[][] monsterBonus;
	static byte[][] monsterItems;
	static byte[][] monsterEquip;
	static byte[][] monsterSpells;
	/**
	 * Item ids that hurt leaves as one-item pickups where a monster falls.
	 */
	static byte[][] monsterDrops;
	
	//Skills
	static byte[][] skillData;
	static int[] skillNames;
	static int[] skillTexts;
	static short[] skillCost;
	static short[] skillPower;
	static short[] skillRange;
	/**
	 * Flag 0 marks a healing skill, which targets its own team, may target the caster's own cell
	 * and restores hit points; skills without it deal damage to the other team.
	 */
	static boolean[][] skillFlags;
	static short[][] skillAttrs;
	static byte[][] skillEffects;
	
	//Shops
	static int[] shopNames;
	static byte[][] shopItems;
	static byte[][] shopSkills;
	
	//Chapters
	static int[] chapterNames;
	/**
	 * Level indexes per chapter, looked up with currentChapter and currentLevel by restoreGame and
	 * startNextLevel.
	 */
	static byte[][] chapterLevels;
	/**
	 * loadRecord fills this and chapterPosition with readFully, so both must already be sized to
	 * their saved length before a record is read.
	 */
	static byte[] chapterProgress;
	static byte[] chapterPosition;
	static int[] levelTitles;
	
	//Layout constants set by GameCanvas.initConstants
	static int[] highlightColors;
	static int clipTop, clipWidth, clipHeight;
	static int alertColor;
	static short[] layout;
	static int frameBar, frameCursor, frameMarker, frameSlot, frameDialog, frameBox, frameHand;
	static int frameAction, frameEnd, frameBadge, frameBullet, frameCorner, frameIcon, frameCoin;
	static int frameWindow, frameBackground, frameFocus;
	static byte menuLeft;
	static byte menuTop;
	static int menuIndent;
	static byte menuLineHeight;
	static int menuLines;
	static int slotLeft, slotTop, slotAreaWidth, slotColumns, slotSpan, slotScrollMin, slotOverflow;
	static int slotHeight, slotPadX, slotInnerWidth, slotBarHeight, slotBarTop, slotBarOffset;
	static byte slotPadY;
	static int slotColor;
	static int barFrame, barFrameBack;
	static int textColor, lightColor, shadowColor;
	static int boxPadX, boxPadY, boxLeft, boxTop, boxWidth, boxHeight, boxBottom, boxLineHeight, boxLines;
	static int infoTop, infoWidth, infoHeight, infoRight, infoPadX, infoPadY;
	static int pagePadX, pagePadY, pageWidth, pageHeight, pageTop, pageRowHeight;
	static byte[] cursorStyle;
	static byte[] selectStyle;
	static int cursorColor;
	static int menuButtonWidth, menuButtonHeight;
	
	//Level
	static short[][] levelAttrs;
	/**
	 * Rising numbers, each {value, col, row, age, color}. updateEffects ages them and drops them
	 * once age passes 10, and drawUnits lifts them 2 pixels per age tick.
	 */
	static Vector animQueue = new Vector();
	/**
	 * Rows {kind, col, row, shop}. A kind-0 object under the acting unit adds the shop slot, and
	 * openShop receives byte 3.
	 */
	static Vector objects = new Vector();
	static Vector entities = new Vector();
	/**
	 * Rows {item, col, row, count}; a team-0 unit ending its walk on one gets count copies of the
	 * item.
	 */
	static Vector pickups = new Vector();
	static byte tilesetIndex;
	static int tilesetFrame;
	static byte tileWidth;
	static byte tileHeight;
	/**
	 * Indexed [row][col][layer]. Layer 0 is the base tile, layer 1 an overlay tile that is used
	 * when it is not negative, and layer 3 the mark (0 none, 1 reachable, 2 in range).
	 */
	static byte[][][] mapCells;
	static byte mapType;
	static byte cursorCol;
	static byte cursorRow;
	/**
	 * Row 0 is added to every unit's base attributes by computeInfo.
	 */
	static short[][] attrModifiers;
	static byte[] mapAllies;
	static byte[] mapEnemies;
	static byte[] mapTriggers;
	static byte[] mapGoals;
	/**
	 * checkLevelEnd counts the level won only when every entry is 1; runScene sets entries through
	 * its kind-1 actions.
	 */
	static byte[] objectiveStates = new byte[0];
	static int[] objectiveTexts = new int[0];
	static String[][] objectiveLines = new String[0][];
	static int objectiveScroll = 0;
	/**
	 * Column 0 is set to 1 once the scene has run. Column 2 is its trigger: 0 for scenes that
	 * updateScripts checks every tick, any other value for scenes beginLevel runs on request.
	 */
	static short[][] sceneHeader;
	static byte[][] sceneArea;
	static byte[][] sceneStart;
	static byte[][] sceneEnd;
	static short[][][] sceneSteps;
	/**
	 * Rows {kind, a, b}: kind 0 needs turn to be at least a, kind 1 needs team a to have at most b
	 * units left.
	 */
	static short[][][] sceneConds;
	/**
	 * Rows {kind, a, b}: kind 0 shows text a as a notice, kind 1 sets objective a to state b.
	 */
	static short[][][] sceneActions;
	static byte[][] sceneTargets;
	static byte[][] textData;
	static byte[][] animData;
	static short[][][] animFrames;
	static byte[][][] animMoves;
	static byte[][][] animHits;
	static byte[][][] animSounds;
	
	//Progress
	static int lastChapter = 0;
	static int currentChapter = 0;
	static int currentLevel = 0;
	static int gold = 50;
	static int turn = 1;
	static long playTime = 0;
	static long lastTick = 0;
	static int blinkCounter = 10;
	static boolean levelOver = false;
	static boolean endConfirmed = false;
	
	//Play
	static int mode = -1;
	/**
	 * The mode that was left when entering 1, 4, 5 or 6 from -1, 0, 2 or 3. useItems ends the
	 * unit's action only when this is 2.
	 */
	static int previousMode = -1;
	/**
	 * Holds the acting Entity in modes 0, 2 and 3, but Integer positions in itemList while items
	 * are being marked in modes 5 and 6.
	 */
	static Vector selection = new Vector();
	/**
	 * Cells {col, row} from the first step to the destination, without the starting cell;
	 * updateUnits removes one per tick.
	 */
	static Vector path = null;
	/**
	 * In mode 0, indexes into entities of team-0 units that have not acted. In mode 2, skill ids
	 * plus -1 attack, -2 items, -3 shop and -4 end.
	 */
	static byte[] slotItems = new byte[0];
	static byte selectedSlot = 0;
	static int slotScroll = 0;
	static int pageIndex = 0;
	/**
	 * Page lists in order: skills, items, equipment, spells.
	 */
	static Vector[] pageLists;
	/**
	 * Pixel centre of the cursor cell in map space; viewOffsetX and viewOffsetY place the map's
	 * top-left corner on screen.
	 */
	static int cameraX, cameraY;
	static int viewOffsetX, viewOffsetY;
	static int viewCols = 1, viewRows = 1;
	static int overviewWidth, overviewHeight;
	static int skillTextId = 0;
	static int shopLine = 0;
	static int activeTeam = 0;
	/**
	 * The cursor cell updateCursor last saw; the starting -1 makes the first check refresh the
	 * selection.
	 */
	static int lastCol = -1, lastRow = -1;
	static String[] infoLines = new String[0];
	/**
	 * Non-null while a notice is up: it takes all level input and stops the enemy from moving.
	 */
	static String[] noticeLines = null;
	static int noticeCol, noticeRow;
	static long noticeTime;
	static Entity actor, walker, attacker, attackTarget, caster, skillTarget;
	static int castSkill, chosenAction;
	/**
	 * actionWait counts ticks until an attack or skill resolves, and enemyWait counts ticks until
	 * the next enemy may act.
	 */
	static int actionWait, enemyWait;
	/**
	 * For each cell reached by the last reach call, the cell it was reached from, stored as row *
	 * columns + col.
	 */
	static int[][] reachFrom;
	static Entity pageUnit;
	static Vector listEntries = new Vector();
	static int listKind;
	static String[] skillLines = new String[0];
	static int skillLine;
	static int shopIndex;
	static Vector shopEntries = new Vector();
	static int shopRows;
	
	////	LOADING	////////////////////////////////////////////////////////////////////
	
	static void setSetting(int n, int[] o)
	{
		GameCanvas.menuSlots[n] = o;
	}
	
	static int[] defaultSetting()
	{
		return new int[] {0, GameCanvas.canvasHeight - 74, -1, 0};
	}
	
	static void initLayout()
	{
		viewCols = 1;
		viewRows = 1;
		menuButtonWidth = 50;
		menuButtonHeight = 50;
		pageLists = new Vector[4];
		for(int n = 0; n < 4; ++n) pageLists[n] = new Vector();
		slotItems = new byte[0];
		selection = new Vector();
		slotScroll = slotLeft;
	}
	
	/**
	 * Loads each used image from "/<id>.png" once and keeps it. A failed load leaves the slot
	 * null, and images no longer marked as used are dropped.
	 */
	static void loadImages()
	{
		for(int n = 0; n < imageIds.length; ++n)
		{
			if(!imageUsed[n]) images[n] = null;
			else if(images[n] == null)
			{
				try { images[n] = Image.createImage("/" + imageIds[n] + ".png"); }
				catch(Exception o) { }
			}
		}
	}
	
	////	RECORDS	////////////////////////////////////////////////////////////////////
	
	static void loadRecord(int n)
	{
		try
		{
			// Reads what saveProgress wrote, in the same order. Every record starts with progress,
			// and only record 2 goes on to the level state. A read error stops reading, and fields
			// already read keep their new values.
			DataInputStream o = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord(n)));
			lastChapter = o.readByte();
			o.readFully(chapterProgress);
			o.readFully(chapterPosition);
			gold = o.readInt();
			itemList = new Vector();
			for(int p = o.readShort(); p > 0; --p) itemList.addElement(new Integer(o.readByte()));
			if(n != 2) return;
			
			currentChapter = o.readByte();
			currentLevel = o.readByte();
			turn = o.readShort();
			activeTeam = o.readByte();
			playTime = o.readLong();
			entities = new Vector();
			for(int p = o.readByte(); p > 0; --p)
			{
				// The bytes are id, col, row and team, the order saveProgress writes them and the
				// order the constructor takes. The constructor's default skills are replaced just
				// below.
				Entity q = new Entity(o.readByte(), o.readByte(), o.readByte(), o.readByte());
				q.hp = o.readShort();
				q.sp = o.readShort();
				q.moved = o.readBoolean();
				q.acted = o.readBoolean();
				q.skills = new Vector();
				for(int r = o.readByte(); r > 0; --r) q.skills.addElement(new Integer(o.readByte()));
				q.info = new short[attributes.length];
				GameCanvas.readShortArray(o, q.info, 0);
				entities.addElement(q);
			}
			objects = readRows(o);
			pickups = readRows(o);
		}
		catch(Exception q) { }
	}
	
	/**
	 * Writes progress, and for record n = 2 also the running level, as one byte array. Any failure
	 * drops the whole write, because the record is written only at the end.
	 */
	static void saveProgress(int n)
	{
		try
		{
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream p = new DataOutputStream(o);
			p.writeByte(lastChapter);
			p.write(chapterProgress);
			p.write(chapterPosition);
			p.writeInt(gold);
			p.writeShort(itemList.size());
			for(int q = 0; q < itemList.size(); ++q) p.writeByte(((Integer)itemList.elementAt(q)).intValue());
			if(n == 2)
			{
				p.writeByte(currentChapter);
				p.writeByte(currentLevel);
				p.writeShort(turn);
				p.writeByte(activeTeam);
				p.writeLong(playTime);
				p.writeByte(entities.size());
				for(int q = 0; q < entities.size(); ++q)
				{
					Entity r = (Entity)entities.elementAt(q);
					p.write(new byte[] {(byte)r.id, (byte)r.col, (byte)r.row, (byte)r.team});
					p.writeShort(r.hp);
					p.writeShort(r.sp);
					p.writeBoolean(r.moved);
					p.writeBoolean(r.acted);
					p.writeByte(r.skills.size());
					for(int t = 0; t < r.skills.size(); ++t) p.writeByte(((Integer)r.skills.elementAt(t)).intValue());
					GameCanvas.writeShortArray(p, r.info);
				}
				writeRows(p, objects);
				writeRows(p, pickups);
			}
			GameMidlet.writeRecord(n, o.toByteArray());
		}
		catch(Exception r) { }
	}
	
	/**
	 * A count byte, then each row's bytes. readRows reads exactly 4 bytes per row, which fits the
	 * 4-byte rows of objects and pickups.
	 */
	static void writeRows(DataOutputStream n, Vector o) throws Exception
	{
		n.writeByte(o.size());
		for(int p = 0; p < o.size(); ++p) n.write((byte[])o.elementAt(p));
	}
	
	static Vector readRows(DataInputStream n) throws Exception
	{
		Vector o = new Vector();
		for(int p = n.readByte(); p > 0; --p)
		{
			byte[] q = new byte[4];
			n.readFully(q);
			o.addElement(q);
		}
		return o;
	}
	
	////	LEVELS	////////////////////////////////////////////////////////////////////
	
	static void addObject(int n, int o, int p, int q)
	{
		objects.addElement(new byte[] {(byte)n, (byte)o, (byte)p, (byte)q});
	}
	
	/**
	 * A new unit starts at full hit points and with skill points equal to its SP attribute, both
	 * taken from computeInfo.
	 */
	static void addEntity(int n, int o, int p, int q)
	{
		Entity r = new Entity(n, o, p, q);
		r.info = r.computeInfo();
		r.hp = r.info[0];
		r.sp = r.info[1];
		entities.addElement(r);
	}
	
	static void addPickup(int n, int o, int p, int q)
	{
		pickups.addElement(new byte[] {(byte)n, (byte)o, (byte)p, (byte)q});
	}
	
	static void resetLevel()
	{
		mode = -1;
		previousMode = -1;
		selection = new Vector();
		path = null;
		levelOver = false;
		endConfirmed = false;
		turn = 1;
		activeTeam = 0;
		playTime = 0;
		lastTick = 0;
		noticeLines = null;
		objectiveScroll = 0;
		GameCanvas.menuOpen = false;
		actor = walker = attacker = caster = null;
	}
	
	/**
	 * Uses save record 2 when there is one and deletes it after loading, so the next restore
	 * starts the level fresh. Objective texts are wrapped to the canvas width less twice menuLeft
	 * and menuIndent.
	 */
	static boolean restoreGame()
	{
		boolean n;
		if(GameMidlet.hasRecord(2))
		{
			loadRecord(2);
			n = GameCanvas.loadSave(chapterLevels[currentChapter][currentLevel]);
			GameMidlet.deleteRecord(2);
		}
		else n = GameCanvas.loadLevel(chapterLevels[currentChapter][currentLevel]);
		if(n)
		{
			objectiveLines = new String[objectiveTexts.length][];
			for(int o = 0; o < objectiveTexts.length; ++o)
				objectiveLines[o] = GameMidlet.wrapText(GameMidlet.getText(objectiveTexts[o]), GameCanvas.fonts[1], GameCanvas.canvasWidth - menuLeft * 2 - menuIndent, 0);
			snapCursor();
			updateSelection();
		}
		return n;
	}
	
	static boolean loadNextLevel()
	{
		resetLevel();
		if(!restoreGame()) return false;
		// Chapter 1 runs no start scenes; chapter 0 runs the scenes with trigger 3 and every other
		// chapter those with trigger 2.
		if(currentChapter != 1) beginLevel(currentChapter == 0 ? 3 : 2);
		return true;
	}
	
	static void beginLevel(int n)
	{
		for(int o = 0; o < sceneHeader.length; ++o)
		{
			// Does not check column 0, so a scene runs here even if it has run before.
			if(sceneHeader[o][2] == n) runScene(o);
		}
	}
	
	static void runScene(int n)
	{
		for(int o = 0; o < sceneActions[n].length; ++o)
		{
			short[] p = sceneActions[n][o];
			if(p[0] == 0) showNotice(p[1], -1, -1);
			else if(p[0] == 1) objectiveStates[p[1]] = (byte)p[2];
		}
		// Marking the scene as run keeps updateScripts from running it again.
		sceneHeader[n][0] = 1;
	}
	
	static void startNextLevel()
	{
		// Only chapters 0 and 1 advance the level here. State 9 is set while levels remain, and
		// state 12 with music 1 once the chapter is done.
		if(currentChapter == 0 || currentChapter == 1) ++currentLevel;
		if(currentLevel < chapterLevels[currentChapter].length) GameCanvas.setState(9);
		else
		{
			GameCanvas.setState(12);
			GameMidlet.playMusic(1);
		}
	}
	
	static void retryLevel()
	{
		GameCanvas.setState(5);
	}
	
	/**
	 * Returns -1 while undecided, 1 when team 0 has no units left, and 0 when every objective is
	 * 1. A level with no objectives never returns 0. A finished level stays at -1 until its end
	 * notice is dismissed.
	 */
	static int checkLevelEnd()
	{
		if(levelOver && !endConfirmed) return -1;
		if(teamSize(0) == 0) return 1;
		for(int n = 0; n < objectiveStates.length; ++n)
			if(objectiveStates[n] != 1) return -1;
		return objectiveStates.length > 0 ? 0 : -1;
	}
	
	static void showNotice(int n, int o, int p)
	{
		// Wrapped to the canvas width less 40. A negative column centres the notice on screen;
		// otherwise drawInterface puts it above noticeRow.
		noticeLines = GameMidlet.wrapText(GameMidlet.getText(n), GameCanvas.fonts[2], GameCanvas.canvasWidth - 40, 0);
		noticeCol = o;
		noticeRow = p;
		noticeTime = System.currentTimeMillis();
	}
	
	////	MAP	////////////////////////////////////////////////////////////////////
	
	static Entity unitAt(int n, int o)
	{
		// Returns the first unit in entities order at the cell, or null.
		for(int p = 0; p < entities.size(); ++p)
		{
			Entity q = (Entity)entities.elementAt(p);
			if(q.col == n && q.row == o) return q;
		}
		return null;
	}
	
	static byte[] findAt(Vector n, int o, int p)
	{
		for(int q = 0; q < n.size(); ++q)
		{
			byte[] r = (byte[])n.elementAt(q);
			if(r[1] == o && r[2] == p) return r;
		}
		return null;
	}
	
	static int tileAt(int n, int o)
	{
		// mapCells is indexed by row first, so the arguments are swapped here. The overlay tile
		// wins when it is 0 or more; otherwise the base tile is used, and it may itself be
		// negative.
		int p = mapCells[o][n][1];
		return p >= 0 ? p : mapCells[o][n][0];
	}
	
	static void snapCursor()
	{
		if(cursorCol < 0) cursorCol = 0;
		if(cursorCol > mapCells[0].length - 1) cursorCol = (byte)(mapCells[0].length - 1);
		if(cursorRow < 0) cursorRow = 0;
		if(cursorRow > mapCells.length - 1) cursorRow = (byte)(mapCells.length - 1);
		// The camera targets the cell centre: with tileWidth 16, column 3 gives 3 * 16 + 8 = 56.
		cameraX = cursorCol * tileWidth + tileWidth / 2;
		cameraY = cursorRow * tileHeight + tileHeight / 2;
	}
	
	static void updateScrolling()
	{
		// Keeps the cursor two tiles away from the screen edges: with tileWidth 16 the margin is
		// 32, so camera 230 on a 240-pixel canvas with offset 0 gives 230 > 208 and the offset
		// becomes -22.
		int n = tileWidth * 2;
		if(viewOffsetX + cameraX < n) viewOffsetX = n - cameraX;
		if(viewOffsetX + cameraX > GameCanvas.canvasWidth - n) viewOffsetX = GameCanvas.canvasWidth - n - cameraX;
		if(viewOffsetY + cameraY < clipTop + n) viewOffsetY = clipTop + n - cameraY;
		if(viewOffsetY + cameraY > slotTop - n) viewOffsetY = slotTop - n - cameraY;
		
		// Runs after the margin rules, so the map edge wins. viewOffsetX stays between canvasWidth
		// minus the map width and 0, and viewOffsetY between slotTop minus the map height and
		// clipTop.
		if(viewOffsetX < GameCanvas.canvasWidth - mapCells[0].length * tileWidth) viewOffsetX = GameCanvas.canvasWidth - mapCells[0].length * tileWidth;
		if(viewOffsetX > 0) viewOffsetX = 0;
		if(viewOffsetY < slotTop - mapCells.length * tileHeight) viewOffsetY = slotTop - mapCells.length * tileHeight;
		if(viewOffsetY > clipTop) viewOffsetY = clipTop;
	}
	
	static void updateCursor()
	{
		if(cursorCol != lastCol || cursorRow != lastRow)
		{
			lastCol = cursorCol;
			lastRow = cursorRow;
			updateSelection();
		}
	}
	
	static void updateSelection()
	{
		Entity n = unitAt(cursorCol, cursorRow);
		byte[] o = findAt(objects, cursorCol, cursorRow);
		byte[] p = findAt(pickups, cursorCol, cursorRow);
		// Shows, in this order of priority, a unit, an object's shop name, a pickup's item name or
		// the tile; a tile with an effect also shows its first attribute and amount.
		if(n != null)
			infoLines = unitInfo(n);
		else if(o != null)
			infoLines = new String[] {GameMidlet.getText(shopNames[o[3]])};
		else if(p != null)
			infoLines = new String[] {GameMidlet.getText(itemName(p[0]))};
		else
		{
			int q = tileAt(cursorCol, cursorRow);
			infoLines = new String[0];
			if(q >= 0)
			{
				infoLines = new String[] {GameMidlet.getText(tileNames[tilesetIndex][q])};
				byte[] r = tileEffects[tilesetIndex][q];
				if(r.length >= 2) infoLines = new String[] {infoLines[0], GameMidlet.getText(attributeNames[r[0]]) + " +" + r[1]};
			}
		}
		// While choosing where to walk, the reach marks and the path follow the cursor.
		if(mode == 0 && walker == null) previewMove();
	}
	
	static String[] unitInfo(Entity n)
	{
		return new String[] {GameMidlet.getText(n.nameId()),
			GameMidlet.getText(1) + " " + n.hp + "/" + n.info[0] + "  " + GameMidlet.getText(2) + " " + n.sp,
			GameMidlet.getText(3) + " " + n.info[2] + "  " + GameMidlet.getText(4) + " " + n.info[3]};
	}
	
	static Vector toVector(byte[] n)
	{
		Vector o = new Vector();
		for(int p = 0; p < n.length; ++p) o.addElement(new Integer(n[p]));
		return o;
	}
	
	static int itemText(int n)
	{
		// The two bytes form an unsigned big-endian id: 0x01 and 0x2C give 256 + 44 = 300.
		return (items[n][9] & 0xFF) << 8 | items[n][10] & 0xFF;
	}
	
	static int itemName(int n)
	{
		return (items[n][7] & 0xFF) << 8 | items[n][8] & 0xFF;
	}
	
	////	PLAY	////////////////////////////////////////////////////////////////////
	
	static boolean busy()
	{
		return walker != null || attacker != null || caster != null;
	}
	
	static int distance(int n, int o, int p, int q)
	{
		return Math.abs(n - p) + Math.abs(o - q);
	}
	
	static int tileDefence(int n, int o)
	{
		int p = tileAt(n, o);
		int q = 0;
		// Walks whole pairs only, and a cell with no tile gives 0.
		for(int r = 0; p >= 0 && r + 1 < tileEffects[tilesetIndex][p].length; r += 2)
		{
			if(tileEffects[tilesetIndex][p][r] == 3) q += tileEffects[tilesetIndex][p][r + 1];
		}
		return q;
	}
	
	/**
	 * Steps from the unit to each cell within its MOVE over open tiles that no other unit holds,
	 * -1 where it cannot go; reachFrom keeps the cell each step came from.
	 */
	static int[][] reach(Entity n)
	{
		int o = mapCells.length, p = mapCells[0].length;
		int[][] q = new int[o][p];
		reachFrom = new int[o][p];
		for(int r = 0; r < o; ++r)
			for(int s = 0; s < p; ++s) q[r][s] = -1;
		// Breadth-first order means the first visit to a cell has the fewest steps, and every
		// later visit is skipped because that cell is already 0 or more.
		q[n.row][n.col] = 0;
		Vector t = new Vector();
		t.addElement(new int[] {n.col, n.row});
		int[][] u = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		while(t.size() > 0)
		{
			int[] v = (int[])t.elementAt(0);
			t.removeElementAt(0);
			// Cells already MOVE steps away are not expanded, so with MOVE 3 no cell gets a value
			// above 3.
			if(q[v[1]][v[0]] >= n.info[4]) continue;
			for(int w = 0; w < 4; ++w)
			{
				int x = v[0] + u[w][0], y = v[1] + u[w][1];
				if(x < 0 || y < 0 || x >= p || y >= o || q[y][x] >= 0) continue;
				int z = tileAt(x, y);
				if(z < 0 || tileTypes[tilesetIndex][z] != 0 || unitAt(x, y) != null) continue;
				q[y][x] = q[v[1]][v[0]] + 1;
				// With 14 columns, row 2 column 5 is stored as 2 * 14 + 5 = 33; pathTo splits it
				// back with % and /.
				reachFrom[y][x] = v[1] * p + v[0];
				t.addElement(new int[] {x, y});
			}
		}
		return q;
	}
	
	/**
	 * Follows reachFrom back from the target to the unit, putting each cell in front, so the path
	 * runs from the first step to the target. It needs a reach call on this unit that reached the
	 * target.
	 */
	static Vector pathTo(Entity n, int o, int p)
	{
		Vector q = new Vector();
		while(o != n.col || p != n.row)
		{
			q.insertElementAt(new int[] {o, p}, 0);
			int r = reachFrom[p][o];
			o = r % mapCells[0].length;
			p = r / mapCells[0].length;
		}
		return q;
	}
	
	static void updateTimers()
	{
		if(actionWait > 0) --actionWait;
		if(enemyWait > 0) --enemyWait;
	}
	
	/**
	 * Moves the walker one path cell per call. On arrival a player unit picks up anything there
	 * and opens its action bar, and an enemy attacks its nearest foe when within RANGE or else
	 * ends its turn.
	 */
	static void updateUnits()
	{
		// A walk whose path was cleared, as by cancelling, ends where the unit stands.
		if(walker == null) return;
		if(path != null && path.size() > 0)
		{
			int[] n = (int[])path.elementAt(0);
			path.removeElementAt(0);
			walker.col = n[0];
			walker.row = n[1];
			return;
		}
		Entity o = walker;
		walker = null;
		path = null;
		o.moved = true;
		if(o.team == 0)
		{
			byte[] p = findAt(pickups, o.col, o.row);
			if(p != null)
			{
				for(int q = 0; q < p[3]; ++q) itemList.addElement(new Integer(p[0]));
				pickups.removeElement(p);
			}
			setMode(2);
		}
		else
		{
			Entity p = nearestFoe(o);
			if(p != null && distance(o.col, o.row, p.col, p.row) <= o.info[5]) startAttack(o, p);
			else o.acted = true;
		}
		updateSelection();
	}
	
	/**
	 * The hit lands in updateAttacks once actionWait, set here to 4, has counted down.
	 */
	static void startAttack(Entity n, Entity o)
	{
		attacker = n;
		attackTarget = o;
		actionWait = 4;
	}
	
	static void updateEffects()
	{
		// Walks backwards so removing an entry does not skip the next one.
		for(int n = animQueue.size() - 1; n >= 0; --n)
		{
			int[] o = (int[])animQueue.elementAt(n);
			if(++o[3] > 10) animQueue.removeElementAt(n);
		}
	}
	
	static void updateAttacks()
	{
		if(attacker == null || actionWait > 0) return;
		// Damage is attack minus defence minus tile defence, but at least 1: 8 - 5 - 1 gives 2,
		// while 5 - 8 - 0 gives 1.
		int n = Math.max(1, attacker.info[2] - attackTarget.info[3] - tileDefence(attackTarget.col, attackTarget.row));
		hurt(attackTarget, n);
		endAction(attacker);
		attacker = null;
	}
	
	static void updateSkills()
	{
		if(caster == null || actionWait > 0) return;
		// Skill points are paid when the skill lands rather than when it is chosen. Healing stops
		// at the hit-point cap, and harmful skills deal their full power with no defence.
		caster.sp -= skillCost[castSkill];
		if(skillFlags[castSkill][0])
		{
			skillTarget.hp = Math.min(skillTarget.info[0], skillTarget.hp + skillPower[castSkill]);
			animQueue.addElement(new int[] {skillPower[castSkill], skillTarget.col, skillTarget.row, 0, highlightColors[0]});
		}
		else hurt(skillTarget, skillPower[castSkill]);
		endAction(caster);
		caster = null;
	}
	
	/**
	 * A unit at 0 hit points or fewer leaves entities. A monster also pays its gold and leaves
	 * each of its drops as a pickup of count 1 on its cell.
	 */
	static void hurt(Entity n, int o)
	{
		n.hp -= o;
		animQueue.addElement(new int[] {o, n.col, n.row, 0, alertColor});
		if(n.hp > 0) return;
		entities.removeElement(n);
		if(n.team == 1)
		{
			gold += monsterData[n.id][0];
			for(int p = 0; p < monsterDrops[n.id].length; ++p) addPickup(monsterDrops[n.id][p], n.col, n.row, 1);
		}
	}
	
	static void endAction(Entity n)
	{
		n.acted = true;
		// Only player units reset the mode, selection and path; enemy turns carry on in
		// updateEnemies.
		if(n.team != 0) return;
		setMode(-1);
		selection = new Vector();
		path = null;
		updateSelection();
	}
	
	static void updateTurn()
	{
		// Waits until every unit of the active side has acted. The turn number goes up only when
		// play returns to team 0, and only the new side's flags are reset.
		if(busy() || levelOver) return;
		for(int n = 0; n < entities.size(); ++n)
		{
			Entity o = (Entity)entities.elementAt(n);
			if(o.team == activeTeam && !o.acted) return;
		}
		activeTeam = 1 - activeTeam;
		if(activeTeam == 0) ++turn;
		for(int n = 0; n < entities.size(); ++n)
		{
			Entity o = (Entity)entities.elementAt(n);
			if(o.team == activeTeam)
			{
				o.moved = false;
				o.acted = false;
			}
		}
		showNotice(activeTeam == 0 ? 130 : 131, -1, -1);
		enemyWait = 8;
	}
	
	static Entity nearestFoe(Entity n)
	{
		Entity o = null;
		for(int p = 0; p < entities.size(); ++p)
		{
			Entity q = (Entity)entities.elementAt(p);
			// The strict < keeps the earlier unit in entities order on a tie.
			if(q.team != n.team && (o == null || distance(n.col, n.row, q.col, q.row) < distance(n.col, n.row, o.col, o.row))) o = q;
		}
		return o;
	}
	
	static void updateEnemies()
	{
		// Starts at most one enemy action per call, then waits 6 ticks before the next.
		if(activeTeam != 1 || busy() || enemyWait > 0 || levelOver || noticeLines != null) return;
		for(int n = 0; n < entities.size(); ++n)
		{
			Entity o = (Entity)entities.elementAt(n);
			if(o.team != 1 || o.acted) continue;
			enemyWait = 6;
			Entity p = nearestFoe(o);
			if(p == null) o.acted = true;
			else if(distance(o.col, o.row, p.col, p.row) <= o.info[5]) startAttack(o, p);
			else
			{
				// Walks to the reachable cell nearest the target, the shorter walk on a tie.
				int[][] q = reach(o);
				int r = o.col, s = o.row;
				for(int t = 0; t < q.length; ++t)
				{
					for(int u = 0; u < q[0].length; ++u)
					{
						// A negative v means the cell is closer to the target than the best found
						// so far.
						int v = distance(u, t, p.col, p.row) - distance(r, s, p.col, p.row);
						if(q[t][u] >= 0 && (v < 0 || v == 0 && q[t][u] < q[s][r])) { r = u; s = t; }
					}
				}
				walker = o;
				path = pathTo(o, r, s);
			}
			return;
		}
	}
	
	static void updateScripts()
	{
		for(int n = 0; n < sceneHeader.length; ++n)
		{
			// Only trigger-0 scenes that have not run yet are checked. Every condition must hold,
			// and a scene with no conditions runs on the first check.
			if(sceneHeader[n][2] != 0 || sceneHeader[n][0] != 0) continue;
			boolean o = true;
			for(int p = 0; p < sceneConds[n].length; ++p)
			{
				short[] q = sceneConds[n][p];
				if(q[0] == 0 && turn < q[1]) o = false;
				if(q[0] == 1 && teamSize(q[1]) > q[2]) o = false;
			}
			if(o) runScene(n);
		}
	}
	
	static int teamSize(int n)
	{
		int o = 0;
		for(int p = 0; p < entities.size(); ++p)
			if(((Entity)entities.elementAt(p)).team == n) ++o;
		return o;
	}
	
	static void updatePopups()
	{
		// Notices close by themselves after 2000 ms, except at level end, where a key press is
		// needed.
		if(noticeLines != null && !levelOver && System.currentTimeMillis() - noticeTime > 2000) noticeLines = null;
	}
	
	static void setMode(int n)
	{
		// r is true when the current mode is -1, 0, 2 or 3.
		boolean r = mode == -1 || mode == 0 || mode == 2 || mode == 3;
		if((n == 1 || n == 4 || n == 5 || n == 6) && r) previousMode = mode;
		if(n >= 4 && mode <= 3)
		{
			// Mode 4 shows the unit under the cursor; the inventory is the acting unit's, else the
			// player unit under the cursor, else the first player unit.
			pageUnit = unitAt(cursorCol, cursorRow);
			if(n == 6 && mode >= 0) pageUnit = actor;
			for(int s = 0; n == 6 && s < entities.size() && (pageUnit == null || pageUnit.team != 0); ++s)
				pageUnit = (Entity)entities.elementAt(s);
			if(n == 6) selection = new Vector();
			pageIndex = 0;
			// Page 0 is the unit's own skills vector and page 1 the shared itemList for player
			// units, while the equipment and spell pages are fresh copies.
			pageLists[0] = pageUnit.skills;
			pageLists[1] = pageUnit.team == 0 ? itemList : toVector(monsterItems[pageUnit.id]);
			pageLists[2] = toVector(pageUnit.team == 0 ? characterEquip[pageUnit.id] : monsterEquip[pageUnit.id]);
			pageLists[3] = toVector(pageUnit.team == 0 ? characterSpells[pageUnit.id] : monsterSpells[pageUnit.id]);
			infoLines = unitInfo(pageUnit);
		}
		mode = n;
		selectedSlot = 0;
		slotScroll = slotLeft;
		Vector o = new Vector();
		if(n == 0)
		{
			for(int p = 0; p < entities.size(); ++p)
			{
				Entity q = (Entity)entities.elementAt(p);
				if(q.team != 0 || q.acted) continue;
				// Keeps the slot focus on the acting unit when reopening the list.
				if(q == actor) selectedSlot = (byte)o.size();
				o.addElement(new Integer(p));
			}
		}
		else if(n == 2)
		{
			// The shop slot appears only on a kind-0 object, right before the end slot, so the
			// shop is always at slotItems.length - 2; setShopLine relies on this.
			o.addElement(new Integer(-1));
			for(int p = 0; p < actor.skills.size(); ++p) o.addElement(actor.skills.elementAt(p));
			o.addElement(new Integer(-2));
			byte[] q = findAt(objects, actor.col, actor.row);
			if(q != null && q[0] == 0) o.addElement(new Integer(-3));
			o.addElement(new Integer(-4));
		}
		slotItems = new byte[o.size()];
		for(int p = 0; p < slotItems.length; ++p) slotItems[p] = (byte)((Integer)o.elementAt(p)).intValue();
		if(n == 0 || n == 2 || n == 3)
		{
			selection = new Vector();
			selection.addElement(actor);
		}
		clearMarks();
		if(n == 0) previewMove();
		else if(n == 2 || n == 3) previewAction();
	}
	
	static void clearMarks()
	{
		for(int n = 0; n < mapCells.length; ++n)
			for(int o = 0; o < mapCells[0].length; ++o) mapCells[n][o][3] = 0;
	}
	
	static void selectSlot()
	{
		if(mode == 0 && slotItems.length > 0)
		{
			actor = (Entity)entities.elementAt(slotItems[selectedSlot]);
			selection = new Vector();
			selection.addElement(actor);
			cursorCol = (byte)actor.col;
			cursorRow = (byte)actor.row;
			snapCursor();
			previewMove();
		}
		else if(mode == 2) previewAction();
	}
	
	static void previewMove()
	{
		clearMarks();
		int[][] n = reach(actor);
		for(int o = 0; o < n.length; ++o)
			for(int p = 0; p < n[0].length; ++p)
				if(n[o][p] >= 0) mapCells[o][p][3] = 1;
		// A path is built only for a reachable cell other than the unit's own, which has a value
		// of 0.
		path = n[cursorRow][cursorCol] > 0 ? pathTo(actor, cursorCol, cursorRow) : null;
	}
	
	static void previewAction()
	{
		clearMarks();
		// The attack slot uses RANGE and skills use their range; the items, shop and end slots get
		// -1, so no cell is marked. Healing starts at distance 0, so the caster's cell counts.
		// With RANGE 1 the four neighbours are marked.
		int n = mode == 3 ? chosenAction : slotItems[selectedSlot];
		int o = n == -1 ? actor.info[5] : n >= 0 ? skillRange[n] : -1;
		int p = n >= 0 && skillFlags[n][0] ? 0 : 1;
		for(int q = 0; q < mapCells.length; ++q)
		{
			for(int r = 0; r < mapCells[0].length; ++r)
			{
				int s = distance(r, q, actor.col, actor.row);
				if(s >= p && s <= o) mapCells[q][r][3] = 2;
			}
		}
	}
	
	static boolean moveCursorByKeys()
	{
		int n = cursorCol, o = cursorRow;
		// Actions 1 and 2 move the row up and down, and 3 and 4 move the column; the return value
		// tells whether the cell changed after clamping.
		if(GameCanvas.isActionHeld(1)) --cursorRow;
		if(GameCanvas.isActionHeld(2)) ++cursorRow;
		if(GameCanvas.isActionHeld(3)) --cursorCol;
		if(GameCanvas.isActionHeld(4)) ++cursorCol;
		snapCursor();
		return n != cursorCol || o != cursorRow;
	}
	
	static void handleLevelInput()
	{
		// An open notice takes all input, and confirming one at level end confirms the end.
		if(noticeLines != null)
		{
			if(GameCanvas.isActionHeld(10))
			{
				noticeLines = null;
				if(levelOver) endConfirmed = true;
			}
			return;
		}
		if(mode < 4 && mode != 2) moveCursorByKeys();
		// Cursor moves still happen during actions and enemy turns, but no command is taken.
		if(busy() || activeTeam != 0) return;
		if(mode >= 4)
		{
			handlePageInput();
			return;
		}
		
		Entity n = unitAt(cursorCol, cursorRow);
		boolean o = GameCanvas.isActionHeld(10);
		switch(mode)
		{
			case -1:
				// An own unit that has not acted opens walking, or its action bar if it has moved.
				// Any other unit opens its pages. Action 18 opens the inventory, 12 ends the turn
				// for all player units, and 19 opens the overview.
				if(o && n != null && n.team == 0 && !n.acted)
				{
					actor = n;
					setMode(n.moved ? 2 : 0);
				}
				else if(o && n != null) setMode(4);
				else if(GameCanvas.isActionHeld(18) && n != null && n.team == 0) setMode(6);
				else if(GameCanvas.isActionHeld(12))
				{
					for(int p = 0; p < entities.size(); ++p)
					{
						Entity q = (Entity)entities.elementAt(p);
						if(q.team == 0) q.acted = true;
					}
				}
				else if(GameCanvas.isActionHeld(19))
				{
					layoutOverview();
					GameCanvas.setState(7);
				}
				break;
			case 0:
				if(o && n == actor) setMode(2);
				else if(o && path != null && mapCells[cursorRow][cursorCol][3] == 1) walker = actor;
				break;
			case 2:
				int p = selectedSlot;
				if(GameCanvas.isActionHeld(3) && selectedSlot > 0) --selectedSlot;
				if(GameCanvas.isActionHeld(4) && selectedSlot < slotItems.length - 1) ++selectedSlot;
				if(p != selectedSlot) selectSlot();
				p = slotItems[selectedSlot];
				// The attack slot is always allowed, and a skill needs enough skill points.
				if(o && (p == -1 || p >= 0 && actor.sp >= skillCost[p]))
				{
					chosenAction = p;
					setMode(3);
				}
				else if(o && p == -2) setMode(6);
				else if(o && p == -3) openShop(findAt(objects, actor.col, actor.row)[3]);
				else if(o && p == -4) endAction(actor);
				else if(GameCanvas.isActionHeld(12))
				{
					// Non-skill slots map to text 133 - p, so -1 gives 134 and -4 gives 137.
					skillTextId = p >= 0 ? skillTexts[p] : 133 - p;
					layoutSkillText(GameMidlet.getText(skillTextId));
					GameCanvas.setState(8);
				}
				break;
			case 3:
				if(o && n != null && mapCells[cursorRow][cursorCol][3] == 2)
				{
					// Healing needs a target on the acting unit's team, and other skills need one
					// from the other team.
					boolean q = chosenAction >= 0 && skillFlags[chosenAction][0];
					if(chosenAction == -1 && n.team != actor.team) startAttack(actor, n);
					else if(chosenAction >= 0 && (n.team == actor.team) == q)
					{
						caster = actor;
						skillTarget = n;
						castSkill = chosenAction;
						actionWait = 4;
					}
				}
				break;
		}
		if(mode >= 0 && mode <= 3 && mode != 1 && GameCanvas.isActionHeld(18)) setMode(1);
	}
	
	static void layoutOverview()
	{
		// Each cell gets max(1, canvas / cells) pixels: 240 / 14 gives 17, so the overview is 17 *
		// 14 = 238 wide.
		overviewWidth = Math.max(1, GameCanvas.canvasWidth / mapCells[0].length) * mapCells[0].length;
		overviewHeight = Math.max(1, GameCanvas.canvasHeight / mapCells.length) * mapCells.length;
	}
	
	static void handleOverviewInput()
	{
		if(moveCursorByKeys()) updateSelection();
		if(GameCanvas.isActionHeld(10) || GameCanvas.isActionHeld(19)) GameCanvas.setState(6);
	}
	static void handlePageInput()
	{
		// Up and down move between the four pages. In mode 5, confirm uses the marked items;
		// otherwise it opens the page's list if it has entries. Action 12 switches from mode 6 to
		// 5 when items are marked, and back unless the pages were opened from the action bar.
		if(GameCanvas.isActionHeld(1) && pageIndex > 0) --pageIndex;
		if(GameCanvas.isActionHeld(2) && pageIndex < 3) ++pageIndex;
		if(mode == 5 && GameCanvas.isActionHeld(10)) useItems();
		else if(GameCanvas.isActionHeld(10) && pageLists[pageIndex].size() > 0) openList(pageLists[pageIndex]);
		else if(mode == 6 && GameCanvas.isActionHeld(12) && selection.size() > 0) setMode(5);
		else if(mode == 5 && GameCanvas.isActionHeld(12) && previousMode != 2) setMode(6);
	}
	
	static void openList(Vector n)
	{
		listEntries = n;
		listKind = pageIndex;
		GameMidlet.showScreen(8);
		GameMidlet.setUi(true);
	}
	
	/** Names a list entry: rows 0 and 3 hold skills, rows 1 and 2 items. */
	static String entryName(int n)
	{
		int o = ((Integer)listEntries.elementAt(n)).intValue();
		String p = GameMidlet.getText(listKind == 0 || listKind == 3 ? skillNames[o] : itemName(o));
		// selection holds item positions, so "+ " marks entries already chosen for use.
		return listKind == 1 && mode == 6 && selection.contains(new Integer(n)) ? "+ " + p : p;
	}
	
	static void chooseEntry(int n)
	{
		GameMidlet.setUi(false);
		// On the items page in mode 6, picking an entry toggles its position in selection;
		// anywhere else it shows the entry's description.
		if(mode == 6 && listKind == 1)
		{
			Integer o = new Integer(n);
			if(!selection.removeElement(o)) selection.addElement(o);
			return;
		}
		int p = ((Integer)listEntries.elementAt(n)).intValue();
		skillTextId = listKind == 0 || listKind == 3 ? skillTexts[p] : itemText(p);
		layoutSkillText(GameMidlet.getText(skillTextId));
		GameCanvas.setState(8);
	}
	
	static void useItems()
	{
		// Highest positions first, so removing one leaves the others' positions in itemList.
		for(int n = itemList.size() - 1; n >= 0; --n)
		{
			if(!selection.contains(new Integer(n))) continue;
			byte[] o = items[((Integer)itemList.elementAt(n)).intValue()];
			// Attribute 0 heals up to the cap, attribute 1 adds skill points with no cap, and any
			// other attribute raises that value of info.
			if(o[3] == 0) pageUnit.hp = Math.min(pageUnit.info[0], pageUnit.hp + o[5]);
			else if(o[3] == 1) pageUnit.sp += o[5];
			else pageUnit.info[o[3]] += o[5];
			itemList.removeElementAt(n);
		}
		selection = new Vector();
		// Using items from the action bar spends the unit's action.
		if(previousMode == 2) endAction(pageUnit);
		else setMode(-1);
		updateSelection();
	}
	
	static void layoutSkillText(String n)
	{
		skillLines = GameMidlet.wrapText(n, GameCanvas.fonts[2], GameCanvas.canvasWidth - pagePadX * 4, 0);
		skillLine = 0;
	}
	
	static int skillRows()
	{
		// Lines of the small font that fit in two thirds of the canvas less the top and bottom
		// padding.
		return (GameCanvas.canvasHeight * 2 / 3 - pagePadY * 2) / GameCanvas.fonts[2].getHeight();
	}
	
	static void setSkillLine(int n)
	{
		// Scrolls n lines per key, at least 1. It stops where the last line reaches the bottom
		// row, and stays at 0 when every line fits.
		int o = n > 0 ? n : 1;
		if(GameCanvas.isActionHeld(1)) skillLine -= o;
		if(GameCanvas.isActionHeld(2)) skillLine += o;
		skillLine = Math.max(0, Math.min(skillLine, skillLines.length - skillRows()));
		if(GameCanvas.isActionHeld(10) || GameCanvas.isActionHeld(12)) GameCanvas.setState(6);
	}
	
	static void openShop(int n)
	{
		shopIndex = n;
		shopLine = 0;
		shopEntries = new Vector();
		// Items come first, then skills; each entry is {item or -1, skill or -1, price}.
		for(int o = 0; o < shopItems[n].length; ++o)
		{
			int p = shopItems[n][o];
			shopEntries.addElement(new int[] {p, -1, items[p][6]});
		}
		for(int o = 0; o < shopSkills[n].length; ++o)
		{
			int p = shopSkills[n][o];
			shopEntries.addElement(new int[] {-1, p, skillData[p][12]});
		}
		GameCanvas.setState(10);
	}
	
	static void setShopLine(int n)
	{
		// Rows that fit below the header, with 6 pixels added to each font line.
		shopRows = (GameCanvas.canvasHeight - clipTop * 3) / (GameCanvas.fonts[2].getHeight() + 6);
		
		int o = n > 0 ? n : 1;
		boolean p = GameCanvas.isActionHeld(1) || GameCanvas.isActionHeld(2) || GameCanvas.isActionHeld(10);
		if(p) noticeLines = null;
		if(GameCanvas.isActionHeld(1)) shopLine -= o;
		if(GameCanvas.isActionHeld(2)) shopLine += o;
		// The highlight stays between the first and the last entry.
		shopLine = Math.max(0, Math.min(shopLine, shopEntries.size() - 1));
		if(GameCanvas.isActionHeld(10))
		{
			int[] q = (int[])shopEntries.elementAt(shopLine);
			// Without enough gold a notice is shown and nothing changes. A bought item goes into
			// the shared itemList, and a bought skill goes to the acting unit.
			if(gold < q[2]) showNotice(139, -1, -1);
			else
			{
				gold -= q[2];
				if(q[0] >= 0) itemList.addElement(new Integer(q[0]));
				else actor.skills.addElement(new Integer(q[1]));
				showNotice(140, -1, -1);
			}
		}
		if(GameCanvas.isActionHeld(12))
		{
			noticeLines = null;
			setMode(2);
			// Closing the shop returns to the action bar with the shop slot selected.
			selectedSlot = (byte)(slotItems.length - 2);
			selectSlot();
			GameCanvas.setState(6);
		}
	}
	
	////	DRAWING	////////////////////////////////////////////////////////////////////
	
	static void drawFrame(Graphics n, int o, int p, int q, int r, int s)
	{
		n.setClip(p, q, r, s);
		short[] t = frames[o];
		if(images[t[0]] != null)
			n.drawRegion(images[t[0]], t[1], t[2], t[3], t[4], frameTransform[o], frameX[o] + t[5], frameY[o] + t[6], Graphics.TOP | Graphics.LEFT);
	}
	
	static void drawFrameClipped(Graphics n, int o, int p, int q, int r, int s, int t, int u, int v)
	{
		frameX[o] = (short)q;
		frameY[o] = (short)r;
		frameTransform[o] = 0;
		drawFrame(n, o, s, t, u, v);
		if(p < 0) return;
		// The second frame is centred on the first: a 32-pixel frame with a 16-pixel frame on top
		// gives an offset of (32 - 16) / 2 = 8.
		frameX[p] = (short)(q + (frames[o][3] - frames[p][3]) / 2);
		frameY[p] = (short)(r + (frames[o][4] - frames[p][4]) / 2);
		frameTransform[p] = 0;
		drawFrame(n, p, s, t, u, v);
	}
	
	static void fillFrame(Graphics n, int o, int p, int q, int r, int s)
	{
		n.setClip(p, q, r, s);
		short[] t = frames[o];
		if(images[t[0]] == null) return;
		// Tiles the frame from the top-left corner; the clip cuts the last row and column.
		for(int u = q; u < q + s; u += t[4])
		{
			for(int v = p; v < p + r; v += t[3])
				n.drawRegion(images[t[0]], t[1], t[2], t[3], t[4], 0, v, u, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	static void drawOutlined(Graphics n, String o, int p, int q, int r, int s, int t)
	{
		n.setFont(GameCanvas.fonts[1]);
		n.setColor(s);
		// Draws the shadow at every offset up to t pixels, which is 9 copies for t = 1, then the
		// text on top.
		for(int u = -t; u <= t; ++u)
		{
			for(int v = -t; v <= t; ++v)
				n.drawString(o, p + u, q + v, Graphics.TOP | Graphics.LEFT);
		}
		n.setColor(r);
		n.drawString(o, p, q, Graphics.TOP | Graphics.LEFT);
	}
	
	static void drawBackdrop(Graphics n)
	{
		fillFrame(n, frameBackground, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}
	
	static void drawMap(Graphics n)
	{
		n.setClip(0, clipTop, clipWidth, clipHeight);
		short[] o = frames[tilesetFrame];
		// Starts at the first column and row on screen, so cells scrolled off the top or left are
		// skipped.
		int p = Math.max(0, -viewOffsetX / tileWidth);
		int q = Math.max(0, (clipTop - viewOffsetY) / tileHeight);
		for(int r = q; r < mapCells.length && r * tileHeight + viewOffsetY < GameCanvas.canvasHeight; ++r)
		{
			for(int s = p; s < mapCells[0].length && s * tileWidth + viewOffsetX < GameCanvas.canvasWidth; ++s)
			{
				for(int t = 0; t < 2; ++t)
				{
					int u = mapCells[r][s][t];
					// Tile u is cut from a strip starting at the tileset frame's x, at x + u *
					// tileWidth. Both layers are drawn, the overlay over the base.
					if(u >= 0 && images[o[0]] != null)
						n.drawRegion(images[o[0]], o[1] + u * tileWidth, o[2], tileWidth, tileHeight, 0, s * tileWidth + viewOffsetX, r * tileHeight + viewOffsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	static void drawUnits(Graphics n, int o, int p)
	{
		o += viewOffsetX;
		p += viewOffsetY;
		for(int q = 0; q < objects.size(); ++q)
		{
			byte[] r = (byte[])objects.elementAt(q);
			drawFrameClipped(n, 89, -1, o + r[1] * tileWidth, p + r[2] * tileHeight, 0, clipTop, clipWidth, clipHeight);
		}
		for(int q = 0; q < pickups.size(); ++q)
		{
			byte[] r = (byte[])pickups.elementAt(q);
			drawFrameClipped(n, 90, -1, o + r[1] * tileWidth, p + r[2] * tileHeight, 0, clipTop, clipWidth, clipHeight);
		}
		for(int q = 0; q < entities.size(); ++q)
		{
			Entity r = (Entity)entities.elementAt(q);
			int s = o + r.col * tileWidth;
			int t = p + r.row * tileHeight;
			drawFrameClipped(n, r.frame(), -1, s, t, 0, clipTop, clipWidth, clipHeight);
			drawFrameClipped(n, barFrameBack, -1, s, t + tileHeight - frames[barFrame][4], 0, clipTop, clipWidth, clipHeight);
			// The bar's clip width follows hit points: a 16-pixel bar at 15 of 30 hit points shows
			// 16 * 15 / 30 = 8 pixels.
			drawFrameClipped(n, barFrame, -1, s, t + tileHeight - frames[barFrame][4], s, clipTop, frames[barFrame][3] * Math.max(0, r.hp) / r.info[0], clipHeight);
			if(r.acted) drawFrameClipped(n, frameBadge, -1, s, t, 0, clipTop, clipWidth, clipHeight);
		}
		n.setClip(0, clipTop, clipWidth, clipHeight);
		n.setFont(GameCanvas.fonts[1]);
		for(int q = 0; q < animQueue.size(); ++q)
		{
			int[] r = (int[])animQueue.elementAt(q);
			n.setColor(r[4]);
			n.drawString("" + r[0], o + r[1] * tileWidth + tileWidth / 2, p + r[2] * tileHeight - r[3] * 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	static void drawOverlay(Graphics n, int o, int p, boolean q)
	{
		if(q)
		{
			// In overview mode each cell is a coloured block, with a rectangle around the cursor
			// cell. Otherwise marked cells get two nested rectangles, path cells a 6-pixel dot and
			// the cursor its frame.
			int r = overviewWidth / mapCells[0].length;
			int s = overviewHeight / mapCells.length;
			n.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			for(int t = 0; t < mapCells.length; ++t)
			{
				for(int u = 0; u < mapCells[0].length; ++u)
				{
					int v = tileAt(u, t);
					int w = v < 0 ? 0 : tileTypes[tilesetIndex][v] == 0 ? GameCanvas.palette[5] : GameCanvas.palette[2];
					Entity x = unitAt(u, t);
					// A unit's team colour wins over objects and pickups, and these win over the
					// tile's walkable or blocked colour.
					if(x != null) w = GameCanvas.palette[x.team == 0 ? 7 : 6];
					else if(findAt(objects, u, t) != null || findAt(pickups, u, t) != null) w = GameCanvas.palette[4];
					n.setColor(w);
					n.fillRect(o + u * r, p + t * s, r, s);
				}
			}
			n.setColor(GameCanvas.palette[0]);
			n.drawRect(o + cursorCol * r, p + cursorRow * s, r - 1, s - 1);
			return;
		}
		o += viewOffsetX;
		p += viewOffsetY;
		n.setClip(0, clipTop, clipWidth, clipHeight);
		for(int r = 0; r < mapCells.length; ++r)
		{
			for(int s = 0; s < mapCells[0].length; ++s)
			{
				if(mapCells[r][s][3] == 0) continue;
				n.setColor(highlightColors[mapCells[r][s][3] - 1]);
				n.drawRect(o + s * tileWidth + 1, p + r * tileHeight + 1, tileWidth - 3, tileHeight - 3);
				n.drawRect(o + s * tileWidth + 2, p + r * tileHeight + 2, tileWidth - 5, tileHeight - 5);
			}
		}
		for(int r = 0; path != null && r < path.size(); ++r)
		{
			int[] s = (int[])path.elementAt(r);
			n.setColor(cursorColor);
			n.fillRect(o + s[0] * tileWidth + tileWidth / 2 - 3, p + s[1] * tileHeight + tileHeight / 2 - 3, 6, 6);
		}
		drawFrameClipped(n, cursorStyle[0], -1, o + cursorCol * tileWidth, p + cursorRow * tileHeight, 0, clipTop, clipWidth, clipHeight);
	}
	
	static void drawInterface(Graphics n)
	{
		int o = GameCanvas.canvasWidth;
		int p = GameCanvas.canvasHeight;
		Font q = GameCanvas.fonts[2];
		fillFrame(n, frameBar, 0, 0, o, clipTop);
		n.setClip(0, 0, o, p);
		n.setFont(q);
		n.setColor(lightColor);
		n.drawString(GameMidlet.getText(132) + " " + turn, 4, 4, Graphics.LEFT | Graphics.TOP);
		n.drawString(GameMidlet.getText(activeTeam == 0 ? 130 : 131), o / 2, 4, Graphics.HCENTER | Graphics.TOP);
		n.drawString("" + gold, o - 4, 4, Graphics.RIGHT | Graphics.TOP);
		// The coin sits 4 pixels to the left of the gold amount, centred in the top bar.
		drawFrameClipped(n, frameCoin, -1, o - 8 - q.stringWidth("" + gold) - frames[frameCoin][3], (clipTop - frames[frameCoin][4]) / 2, 0, 0, o, p);
		
		if(mode == 0 || mode == 2)
		{
			for(int r = 0; r < slotItems.length; ++r)
			{
				int s = slotScroll + r * frames[frameSlot][3];
				drawFrameClipped(n, frameSlot, slotIcon(r), s, slotTop, slotLeft, slotTop, slotAreaWidth, slotHeight);
				if(r == selectedSlot) drawFrameClipped(n, frameFocus, -1, s, slotTop, slotLeft, slotTop, slotAreaWidth, slotHeight);
			}
		}
		if(mode == -1)
		{
			int r = (o - frames[frameAction][3]) / 2;
			int s = p - frames[frameAction][4] - q.getHeight() - 1;
			drawFrameClipped(n, frameAction, frameEnd, r, s, 0, 0, o, p);
			n.setClip(0, 0, o, p);
			n.setColor(lightColor);
			n.drawString(GameMidlet.getText(125), o / 2, s + frames[frameAction][4], Graphics.HCENTER | Graphics.TOP);
		}
		if(mode >= 4) drawPage(n);
		
		if(mode != -1 && mode != 3)
		{
			fillFrame(n, frameBox, boxLeft, boxTop, boxWidth, boxHeight);
			n.setClip(boxLeft, boxTop, boxWidth, boxHeight);
			n.setColor(lightColor);
			for(int r = 0; r < infoLines.length && r < boxLines; ++r)
				n.drawString(infoLines[r], boxLeft + boxPadX, boxTop + boxPadY + r * boxLineHeight, Graphics.LEFT | Graphics.TOP);
		}
		
		if(noticeLines != null)
		{
			int r = noticeLines.length * q.getHeight() + 16;
			int s = (p - r) / 2;
			// A notice tied to a cell sits just above that row, but never above the map's top
			// edge.
			if(noticeCol >= 0) s = Math.max(clipTop, noticeRow * tileHeight + viewOffsetY - r - 4);
			fillFrame(n, frameDialog, 20, s, o - 40, r);
			n.setClip(0, 0, o, p);
			n.setColor(lightColor);
			for(int t = 0; t < noticeLines.length; ++t)
				n.drawString(noticeLines[t], o / 2, s + 8 + t * q.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	static int slotIcon(int n)
	{
		int o = slotItems[n];
		// In mode 0 a slot shows its unit's frame. In mode 2 a skill shows its own icon, and the
		// attack, items, shop and end slots show fixed frames.
		if(mode == 0) return ((Entity)entities.elementAt(o)).frame();
		if(o >= 0) return skillData[o][0];
		return o == -1 ? frameIcon : o == -2 ? frameHand : o == -3 ? 89 : frameEnd;
	}
	
	static void drawPage(Graphics n)
	{
		fillFrame(n, frameBox, 0, pageTop, pageWidth, pageHeight);
		n.setClip(0, pageTop, pageWidth, pageHeight);
		n.setFont(GameCanvas.fonts[2]);
		for(int o = 0; o < 4; ++o)
		{
			int p = pageTop + pagePadY + o * pageRowHeight;
			n.setColor(lightColor);
			n.drawString(GameMidlet.getText(141 + o), pagePadX, p, Graphics.LEFT | Graphics.TOP);
			String q = "" + pageLists[o].size();
			// While items are being marked, the items row shows marked over total.
			if(o == 1 && mode >= 5 && selection.size() > 0) q = GameMidlet.getText(145) + " " + selection.size() + "/" + q;
			n.drawString(q, pagePadX, p + GameCanvas.fonts[2].getHeight(), Graphics.LEFT | Graphics.TOP);
			if(o == pageIndex)
			{
				n.setColor(cursorColor);
				n.drawRect(4, p - 4, pageWidth - 9, pageRowHeight - 8);
			}
		}
	}
	
	static void drawSkillMenu(Graphics n)
	{
		// Fills the lower two thirds of the screen with as many text lines as skillRows allows.
		int o = GameCanvas.canvasHeight / 3;
		fillFrame(n, frameWindow, 0, o, GameCanvas.canvasWidth, GameCanvas.canvasHeight - o);
		n.setClip(0, o, GameCanvas.canvasWidth, GameCanvas.canvasHeight - o);
		n.setFont(GameCanvas.fonts[2]);
		n.setColor(lightColor);
		for(int p = 0; p < skillRows() && skillLine + p < skillLines.length; ++p)
			n.drawString(skillLines[skillLine + p], pagePadX * 2, o + pagePadY + p * GameCanvas.fonts[2].getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	
	static void drawShop(Graphics n)
	{
		int o = GameCanvas.canvasWidth;
		Font p = GameCanvas.fonts[2];
		drawBackdrop(n);
		n.setClip(0, 0, o, GameCanvas.canvasHeight);
		drawOutlined(n, GameMidlet.getText(shopNames[shopIndex]), 8, 4, lightColor, shadowColor, 1);
		n.setFont(p);
		n.setColor(lightColor);
		n.drawString(GameMidlet.getText(133) + " " + gold, o - 8, 4, Graphics.RIGHT | Graphics.TOP);
		// The first row shown keeps shopLine on screen: with 5 rows and shopLine 7, rows 3 to 7
		// are drawn.
		int q = Math.max(0, shopLine - shopRows + 1);
		for(int r = q; r < shopEntries.size() && r < q + shopRows; ++r)
		{
			int[] s = (int[])shopEntries.elementAt(r);
			int t = clipTop * 2 + (r - q) * (p.getHeight() + 6);
			if(r == shopLine)
			{
				n.setColor(cursorColor);
				n.fillRect(4, t - 3, o - 8, p.getHeight() + 6);
			}
			n.setColor(lightColor);
			n.drawString(GameMidlet.getText(s[0] >= 0 ? itemName(s[0]) : skillNames[s[1]]), 10, t, Graphics.LEFT | Graphics.TOP);
			n.drawString("" + s[2], o - 10, t, Graphics.RIGHT | Graphics.TOP);
		}
		if(noticeLines != null)
		{
			n.setColor(alertColor);
			for(int r = 0; r < noticeLines.length; ++r)
				n.drawString(noticeLines[r], o / 2, GameCanvas.canvasHeight - 60 + r * p.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
	}
}
