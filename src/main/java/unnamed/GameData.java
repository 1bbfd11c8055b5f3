package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData
{
	//Images and frames
	static short[] imageIds;
	static byte[][] spriteTable;
	static short[][] frames;
	static Image[] images;
	static boolean[] imageUsed;
	static byte[] frameTransform;
	static short[] frameX;
	static short[] frameY;
	static byte[][] textBlocks;
	
	//Items
	static Vector itemList = new Vector();
	static byte[][] items;
	
	//Tilesets
	static byte[] tilesetFrames;
	static byte[][] tileTypes;
	static int[][] tileNames;
	static byte[][][] tileFlags;
	static byte[][][] tileLinks;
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
	static short[][] characterAttrs;
	static short[][] characterBonus;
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
	static byte[][] monsterDrops;
	
	//Skills
	static byte[][] skillData;
	static int[] skillNames;
	static int[] skillTexts;
	static short[] skillCost;
	static short[] skillPower;
	static short[] skillRange;
	static boolean[][] skillFlags;
	static short[][] skillAttrs;
	static byte[][] skillEffects;
	
	//Shops
	static int[] shopNames;
	static byte[][] shopItems;
	static byte[][] shopSkills;
	
	//Chapters
	static int[] chapterNames;
	static byte[][] chapterLevels;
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
	static Vector animQueue = new Vector();
	static Vector objects = new Vector();
	static Vector entities = new Vector();
	static Vector pickups = new Vector();
	static byte tilesetIndex;
	static int tilesetFrame;
	static byte tileWidth;
	static byte tileHeight;
	static byte[][][] mapCells;
	static byte mapType;
	static byte cursorCol;
	static byte cursorRow;
	static short[][] attrModifiers;
	static byte[] mapAllies;
	static byte[] mapEnemies;
	static byte[] mapTriggers;
	static byte[] mapGoals;
	static byte[] objectiveStates = new byte[0];
	static int[] objectiveTexts = new int[0];
	static String[][] objectiveLines = new String[0][];
	static int objectiveScroll = 0;
	static short[][] sceneHeader;
	static byte[][] sceneArea;
	static byte[][] sceneStart;
	static byte[][] sceneEnd;
	static short[][][] sceneSteps;
	static short[][][] sceneConds;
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
	static int previousMode = -1;
	static Vector selection = new Vector();
	static Vector path = null;
	static byte[] slotItems = new byte[0];
	static byte selectedSlot = 0;
	static int slotScroll = 0;
	static int pageIndex = 0;
	static Vector[] pageLists;
	static int cameraX, cameraY;
	static int viewOffsetX, viewOffsetY;
	static int viewCols = 1, viewRows = 1;
	static int overviewWidth, overviewHeight;
	static int skillTextId = 0;
	static int shopLine = 0;
	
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
	}
	
	static void saveProgress(int n)
	{
	}
	
	////	LEVELS	////////////////////////////////////////////////////////////////////
	
	static void addObject(int n, int o, int p, int q) { }
	static void addEntity(int n, int o, int p, int q) { }
	static void addPickup(int n, int o, int p, int q) { }
	static void resetLevel() { }
	static boolean restoreGame() { return false; }
	static boolean loadNextLevel() { return false; }
	static void beginLevel(int n) { }
	static void startNextLevel() { }
	static void retryLevel() { }
	static int checkLevelEnd() { return -1; }
	static void showNotice(int n, int o, int p) { }
	
	////	PLAY	////////////////////////////////////////////////////////////////////
	
	static void updateTimers() { }
	static void updateUnits() { }
	static void updateEffects() { }
	static void updateScrolling() { }
	static void updateCursor() { }
	static void updateAttacks() { }
	static void updateSkills() { }
	static void updateTurn() { }
	static void updateEnemies() { }
	static void updateScripts() { }
	static void updatePopups() { }
	static void snapCursor() { }
	static void updateSelection() { }
	static void setMode(int n) { }
	static void selectSlot() { }
	static void previewMove() { }
	static void previewAction() { }
	static void handleLevelInput() { }
	static void handleOverviewInput() { }
	static void layoutOverview() { }
	static void openList(Vector n) { }
	static void layoutSkillText(String n) { }
	static void setSkillLine(int n) { }
	static void setShopLine(int n) { }
	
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
	
	static void drawMap(Graphics n) { }
	static void drawUnits(Graphics n, int o, int p) { }
	static void drawOverlay(Graphics n, int o, int p, boolean q) { }
	static void drawInterface(Graphics n) { }
	static void drawSkillMenu(Graphics n) { }
	static void drawShop(Graphics n) { }
}
