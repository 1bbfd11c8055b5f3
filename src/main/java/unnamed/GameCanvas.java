/*
 * Runs a full-screen game canvas. A thread executing run() loops about every 80 ms: it reads input
 * in handleInput, advances the current numbered state in updateState (or the map view in state
 * 12), and paints through an off-screen buffer. Static loaders parse the packed resource /d into
 * GameData tables at start-up, and read one level's map, objects, scenes and animations on
 * request, while loader.progress drives the loading bar. Key presses become per-key states that
 * updateKeys folds into action states, which isActionHeld answers; touches are hit-tested against
 * packed button rectangles and mostly end as the same key codes. Nearly all state is static and
 * shared between the game thread, loading threads and platform callbacks, so setState clears
 * stateActive while a state is being entered.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also the Runnable whose run() is the frame loop; the only instance fields are the back buffer,
 * its Graphics and the star-key counter, and everything else is static.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
		//Current GameMIDlet reference
	static GameMidlet game;
	/**
	 * Created during start-up loading; in state 12, when not null, it takes over updating, drawing
	 * and touch handling unless the UI is shown.
	 */
	static MapView mapView = null;
		//Running flag
	static boolean running = true;
		//Paused flag
	static boolean paused = false;
		//Dialog flag
	static boolean dialogOpen = false;
		//Menu
	static boolean menuOpen = false;
		//Used for timing
	static long lastFrameTime;
	
	//Main thread
	static Thread gameThread = null;
	
	//Screen dimentions
	static int canvasWidth = 0;
	/**
	 * Both dimensions are set in the constructor and again in sizeChanged, and initConstants and
	 * buildButtons derive all layout from them.
	 */
	static int canvasHeight = 0;
	
	//Color palette
	static int[] palette;
	
	//Fonts
	static Font[] fonts;
	
	//Splash screen
	static long splashStartTime = 0;
	/**
	 * -1 means no end time is scheduled yet; updateState sets it to one second after loading
	 * reaches 100 and leaves state 1 once that time has passed.
	 */
	static long splashEndTime = -1;
	/**
	 * The image currently shown in state 1 or 2; renderState draws only the background colour
	 * while it is null.
	 */
	static Image splashImage = null;
	/**
	 * Number of the next splash file in state 2; renderState also uses it minus one as the palette
	 * index for the background of the image just loaded.
	 */
	static int splashIndex = 0;
	
	//Loader instance
	static LoadingTask loader;
	
	//Variables
	static boolean suspended = false;
	/**
	 * Set when the canvas is first shown wider than tall; after that any key or tap calls
	 * destroyApp.
	 */
	static boolean exiting = false;
	/**
	 * Wrapped lines of the suspend or exit message, built lazily once the text lookup returns a
	 * non-empty string.
	 */
	static String[] messageLines = null;
	/**
	 * Each frame is drawn here first and then copied to the screen with one drawImage; sizeChanged
	 * recreates it at the new size.
	 */
	Image backBuffer;
	Graphics backGraphics;
	
	//Temporary data holders for initializing
	static byte[][] pendingObjects;
	/**
	 * Each row holds the four bytes of one record, reordered so that the last byte read comes
	 * first; loadLevel passes the rows to GameData after the stream is closed and then drops the
	 * arrays.
	 */
	static byte[][] pendingEntities;
	static byte[][] pendingPickups;

	//State variables
	static int state = -1;
	/**
	 * False while enterState is running; updateState and paint do nothing for the state until it
	 * is true.
	 */
	static boolean stateActive = false;
	
	//Touch buttons
	static int[][] buttonsAlt = null;
	/**
	 * The seven fixed play buttons from buildButtons; applyModeButtons turns them on and off by
	 * rewriting their type/id word.
	 */
	static int[][] buttonsDefault = null;
	/**
	 * The array that findButton and the press, drag and release handlers read; setAltLayout points
	 * it at buttonsAlt or buttonsDefault.
	 */
	static int[][] buttonsActive = null;
	static int buttonCount = 0;
	/**
	 * Index into buttonsActive of the button under the pointer, or -1 when there is none.
	 */
	static int selectedButton = -1;
	static boolean altLayout = false;
	/**
	 * Once set by selectButton, further drag movement is dropped and the release activates no
	 * button; releaseButton clears it.
	 */
	static boolean dragCancelled = false;
	static boolean sliderLocked = false;
	/**
	 * Becomes true once processDrag sees 5 or more pixels of movement; a release with it set is
	 * handled as a drag rather than a tap.
	 */
	static boolean pointerMoved = false;
	static int pointerX = 0;
	static int pointerY = 0;
	static int dragDx = 0;
	static int dragDy = 0;
	/**
	 * Drag totals since the press, used to test the dominant direction and, in states 8 and 10, to
	 * count how many lines to scroll.
	 */
	static int scrollX = 0;
	static int scrollY = 0;
	/**
	 * Scroll request from type 3 and 4 buttons: type 3 stores the id in the low 16 bits, type 4 in
	 * the high 16 bits; 0 means none.
	 */
	static int pendingScroll = 0;
	/**
	 * -1 when unused; a press on text-box button 3 stores its y, and any positive value makes
	 * strip-mode drags step lines instead of moving the slot strip.
	 */
	static int scrollLock = -1;
	/**
	 * slotScroll at the moment the slot strip was pressed; 0 when no strip drag is active, and
	 * releaseButton compares against it to decide whether to snap.
	 */
	static int sliderStart = 0;
	
	//Key mapping
	static final int[][] keyCodeMap = {
		{-1, 90}, {-2, 87}, {-3, 88}, {-4, 89}, {-5, 86},
		{48, 91}, {49, 92}, {50, 93}, {51, 94}, {52, 95},
		{53, 96}, {54, 97}, {55, 98}, {56, 99}, {57, 100},
		{35, 101}, {42, 102}, {-7, 104}, {-6, 103}
	};
	//Action id, mode, repeat rate, key indices
	static final short[][] actionTable = {
		{1, 0, 500, 0, 7},
		{2, 0, 500, 3, 13},
		{3, 0, 500, 1, 9},
		{4, 0, 500, 2, 11},
		{5, 0, 500, 6},
		{6, 0, 500, 8},
		{7, 0, 500, 12},
		{8, 0, 500, 14},
		{9, 15, 500, 4, 10, 18},
		{10, 0, 0, 4, 10},
		{13, 0, 0, 17},
		{12, 0, 0, 18},
		{11, 0, 0, 5},
		{14, 0, 0, 6},
		{15, 0, 0, 8},
		{16, 0, 0, 12},
		{17, 0, 0, 14},
		{18, 0, 0, 16},
		{19, 0, 0, 15},
		{20, 0, 0, 0, 7},
		{21, 0, 0, 3, 13},
		{22, 0, 0, 4, 10},
		{24, 0, 0, 17},
		{23, 0, 0, 18},
		{25, 0, 0, 5},
		{100, 0, 0, 9, 1},
		{101, 0, 0, 11, 2}
	};
	/**
	 * One entry per actionTable row; because every action id is unique, actionIndex(row id) is the
	 * row's own index.
	 */
	static int actionCount = actionTable.length;
	/**
	 * Time each action went to state 5, used to measure the repeat delay held in column 2 of its
	 * row.
	 */
	static long[] actionTime = new long[actionCount];
	/**
	 * Per-action result of updateKeys, which isActionHeld reads.
	 */
	static byte[] actionState = new byte[actionCount];
	/**
	 * One entry per key index 0 to 18 as mapped in keyPressed; keyPressed never sets index 19.
	 */
	static byte[] keyState = new byte[20];
	static byte[] keyTimer = new byte[20];
	
	//Text drawing
	static short[] textBoxes = new short[100];
	/**
	 * Three shorts per text box: horizontal speed, vertical speed and current scroll offset.
	 */
	static short[] textScroll = new short[30];
	/**
	 * Per box, which end a bounce-mode scroll last hit: 1 the lower limit, 2 the offset 0, 0
	 * neither.
	 */
	static short[] textScrollDir = new short[10];
	/**
	 * drawText reuses this single-element array for unwrapped strings, so its content is only
	 * valid until the next call.
	 */
	static String[] singleLine = new String[1];
	
	//Update counter
	static int frameCount = 0;
	
	//Menu drawing
	static int[][] menuSlots = new int[6][4];
	
	//Image indices
	static int spriteSlotG = 8;
	/**
	 * Frame indices into GameData.frames that markCommonImages always flags for loading.
	 */
	static int spriteSlotH = 20;
	static int spriteSlotI = 21;
	static int spriteSlotJ = 22;
	static int spriteSlotK = 23;
	static int spriteSlotL = 24;
	static int spriteSlotM = 25;
	static int spriteSlotN = 26;
	/**
	 * sizeChanged finds the menu slots holding this frame and places them 8 pixels lower than the
	 * other slots.
	 */
	static int frameSoftKey = 27;
	static int spriteSlotP = 28;
	static int spriteSlotQ = 29;
	static int spriteSlotR = 30;
	static boolean soundOn = false;
	
	short starPresses = 0;
	
	/**
	 * Parses the global tables from /d in one pass, in the fixed section order. Any exception is
	 * swallowed here, so the tables after a failing section stay unset and no error is reported;
	 * the streams are closed in finally.
	 */
	public static void loadGameData()
	{
		InputStream m = null;
		DataInputStream n = null;
		
		try
		{
			// Each section begins with a short. The table readers discard it, while skipSection
			// and loadLevel use it as the byte length to jump over.
			m = GameMidlet.instance.getClass().getResourceAsStream("/d");
			n = new DataInputStream(m);
			
			// Section order must match the resource. readFrameTable sizes its arrays from imageIds,
			// and the event, character, monster and skill readers size rows by attributes.length,
			// so the sprite and tile tables must come first.
			readSpriteTable(n);
			readFrameTable(n);
			readTextBlocks(n);
			readItemTable(n);
			readTilesetTable(n);
			readAttributeTable(n);
			readEventTable(n);
			readCharacterTable(n);
			readMonsterTable(n);
			readSkillTable(n);
			readShopTable(n);
			// The section between shops and chapters is not stored; its length prefix lets the
			// stream skip it whole.
			skipSection(n);
			readChapterTable(n);
		}
		catch(Exception o) { }
		finally
		{
			try
			{
				n.close();
				m.close();
			} catch(Exception p) { }
		}
	}
	
	/**
	 * Reads an unsigned-byte count of image ids, one short each, then a row count and a column
	 * count (both unsigned bytes, so 0 to 255) followed by the table bytes row by row.
	 */
	public static void readSpriteTable(DataInputStream n) throws Exception
	{
		n.readShort();
		GameData.imageIds = new short[n.readByte() & 0xFF];
		readShortArray(n, GameData.imageIds, 0);
		
		int m = n.readByte() & 0xFF;
		int o = n.readByte() & 0xFF;
		
		GameData.spriteTable = new byte[m][o];
		for(int p = 0; p < m; ++p)
		{
			for(int q = 0; q < o; ++q)
				GameData.spriteTable[p][q] = n.readByte();
		}
	}
	
	/**
	 * Each frame is seven shorts. Column 0 is an image index (markCommonImages uses it to index
	 * imageUsed), initConstants reads columns 3 and 4 as width and height, and columns 3 to 6 are
	 * doubled as they are read.
	 */
	public static void readFrameTable(DataInputStream n) throws Exception
	{
		n.readShort();
		short l = n.readShort();
		GameData.frames = new short[l][7];
		for(int m = 0; m < l; ++m)
		{
			GameData.frames[m][0] = n.readShort();
			GameData.frames[m][1] = n.readShort();
			GameData.frames[m][2] = n.readShort();
			short o = n.readShort();
			// Cast back to short after doubling, so source values above 16383 wrap negative; a
			// stored 20 becomes 40.
			GameData.frames[m][3] = (short)(o * 2);
			short p = n.readShort();
			GameData.frames[m][4] = (short)(p * 2);
			short q = n.readShort();
			GameData.frames[m][5] = (short)(q * 2);
			short r = n.readShort();
			GameData.frames[m][6] = (short)(r * 2);
		}
		// Allocated empty. renderState writes frameTransform, frameX and frameY just before each
		// drawFrame call, and markCommonImages and markAllImages set imageUsed.
		GameData.images = new Image[GameData.imageIds.length];
		GameData.imageUsed = new boolean[GameData.imageIds.length];
		GameData.frameTransform = new byte[GameData.frames.length];
		GameData.frameX = new short[GameData.frames.length];
		GameData.frameY = new short[GameData.frames.length];
	}
	
	/**
	 * Each block is an unsigned-byte length from 0 to 255, followed by that many bytes.
	 */
	public static void readTextBlocks(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.textBlocks = new byte[m][];
		for(int n = 0; n < m; ++n)
		{
			int o = l.readByte() & 0xFF;
			GameData.textBlocks[n] = new byte[o];
			l.read(GameData.textBlocks[n]);
		}
	}
	
	/**
	 * Items are fixed 11-byte records; itemList is reset to an empty Vector each time the tables
	 * load. markAllImages reads bytes 0, 2 and 4 as frame indices, with -1 meaning none.
	 */
	public static void readItemTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.itemList = new Vector();
		GameData.items = new byte[m][11];
		for(int n = 0; n < m; ++n) l.read(GameData.items[n]);
	}
	
	/**
	 * For each tileset: its frame index byte and a short tile count. For each tile: a type byte,
	 * three byte lists (flags, links, effects) each led by an unsigned-byte length, and a 24-bit
	 * name id.
	 */
	public static void readTilesetTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.tilesetFrames = new byte[m];
		GameData.tileTypes = new byte[m][];
		GameData.tileNames = new int[m][];
		GameData.tileFlags = new byte[m][][];
		GameData.tileLinks = new byte[m][][];
		GameData.tileEffects = new byte[m][][];
		for(int n = 0; n < m; ++n)
		{
			GameData.tilesetFrames[n] = l.readByte();
			
			short o = l.readShort();
			GameData.tileTypes[n] = new byte[o];
			GameData.tileNames[n] = new int[o];
			GameData.tileFlags[n] = new byte[o][];
			GameData.tileLinks[n] = new byte[o][];
			GameData.tileEffects[n] = new byte[o][];
			for(int p = 0; p < o; ++p)
			{
				GameData.tileTypes[n][p] = l.readByte();
				
				int q = l.readByte() & 0xFF;
				GameData.tileFlags[n][p] = new byte[q];
				l.read(GameData.tileFlags[n][p]);
				q = l.readByte() & 0xFF;
				GameData.tileLinks[n][p] = new byte[q];
				l.read(GameData.tileLinks[n][p]);
				q = l.readByte() & 0xFF;
				GameData.tileEffects[n][p] = new byte[q];
				l.read(GameData.tileEffects[n][p]);
				
				int r = readUnsigned24(l);
				GameData.tileNames[n][p] = r;
			}
		}
	}
	
	/**
	 * The attribute count fixed here sizes every per-attribute vector read later: events,
	 * characters, monsters, skills and level modifiers. Each attribute is a 24-bit name, six
	 * shorts and a list of byte pairs.
	 */
	public static void readAttributeTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.attributes = new short[m][6];
		GameData.attributeNames = new int[m];
		GameData.attributeLevels = new byte[m][][];
		for(int n = 0; n < m; ++n)
		{
			GameData.attributeNames[n] = readUnsigned24(l);
			readShortArray(l, GameData.attributes[n], 0);
			
			int o = l.readByte() & 0xFF;
			GameData.attributeLevels[n] = new byte[o][2];
			for(int p = 0; p < o; ++p)
			{
				GameData.attributeLevels[n][p][0] = l.readByte();
				GameData.attributeLevels[n][p][1] = l.readByte();
			}
		}
	}
	
	/**
	 * Each event is 24-bit name and text ids, 6 data bytes, a byte list, one short per attribute
	 * and a list of 4-short ranges.
	 */
	public static void readEventTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.eventData = new byte[m][6];
		GameData.eventNames = new int[m];
		GameData.eventTexts = new int[m];
		GameData.eventBytes = new byte[m][];
		// One short per attribute, so readAttributeTable must have run first.
		GameData.eventAttrs = new short[m][GameData.attributes.length];
		GameData.eventRanges = new short[m][][];
		for(int n = 0; n < m; ++n)
		{
			GameData.eventNames[n] = readUnsigned24(l);
			GameData.eventTexts[n] = readUnsigned24(l);
			
			l.read(GameData.eventData[n]);
			
			int o = l.readByte() & 0xFF;
			GameData.eventBytes[n] = new byte[o];
			if(o > 0) l.read(GameData.eventBytes[n]);
			
			readShortArray(l, GameData.eventAttrs[n], 0);
			
			int p = l.readByte() & 0xFF;
			GameData.eventRanges[n] = new short[p][4];
			if(p > 0)
			{
				for(int q = 0; q < p; ++q) readShortArray(l, GameData.eventRanges[n][q], 0);
			}
		}
	}
	
	/**
	 * Record layout: a discarded short, 24-bit name and text ids, a short id, 35 fixed bytes, an
	 * optional offset list, two per-attribute short vectors, then six byte lists each led by an
	 * unsigned-byte length.
	 */
	public static void readCharacterTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.characterData = new byte[m][35];
		GameData.characterNames = new int[m];
		GameData.characterTexts = new int[m];
		GameData.characterIds = new short[m];
		GameData.characterOffsets = new byte[m][][];
		GameData.characterAttrs = new short[m][GameData.attributes.length];
		GameData.characterBonus = new short[m][GameData.attributes.length];
		GameData.characterSkills = new byte[m][];
		GameData.characterItems = new byte[m][];
		GameData.characterEquip = new byte[m][];
		GameData.characterSpells = new byte[m][];
		GameData.characterDrops = new byte[m][];
		GameData.characterExtras = new byte[m][];
		for(int n = 0; n < m; ++n)
		{
			l.readShort();
			
			GameData.characterNames[n] = readUnsigned24(l);
			GameData.characterTexts[n] = readUnsigned24(l);
			GameData.characterIds[n] = l.readShort();
			
			l.read(GameData.characterData[n]);
			
			// Bytes 21 to 24 are doubled like frame columns 3 to 6 and cast back to byte, so
			// stored values must lie within -64 to 63; 70 would become -116.
			GameData.characterData[n][21] = (byte)(GameData.characterData[n][21] * 2);
			GameData.characterData[n][22] = (byte)(GameData.characterData[n][22] * 2);
			GameData.characterData[n][23] = (byte)(GameData.characterData[n][23] * 2);
			GameData.characterData[n][24] = (byte)(GameData.characterData[n][24] * 2);
			// A value of -1 in byte 34 means no offset list follows; otherwise a count byte and
			// that many pairs, also doubled. The count is a signed byte, so a count above 127
			// gives a negative array size and the load stops.
			if(GameData.characterData[n][34] != -1)
			{
				byte r = l.readByte();
				GameData.characterOffsets[n] = new byte[r][2];
				for(int s = 0; s < r; ++s)
				{
					l.read(GameData.characterOffsets[n][s]);
					GameData.characterOffsets[n][s][0] = (byte)(GameData.characterOffsets[n][s][0] * 2);
					GameData.characterOffsets[n][s][1] = (byte)(GameData.characterOffsets[n][s][1] * 2);
				}
			}
			
			readShortArray(l, GameData.characterAttrs[n], 0);
			readShortArray(l, GameData.characterBonus[n], 0);
			
			int o = l.readByte() & 0xFF;
			GameData.characterSkills[n] = new byte[o];
			l.read(GameData.characterSkills[n]);
			int p = l.readByte() & 0xFF;
			GameData.characterItems[n] = new byte[p];
			l.read(GameData.characterItems[n]);
			int q = l.readByte() & 0xFF;
			GameData.characterEquip[n] = new byte[q];
			l.read(GameData.characterEquip[n]);
			int t = l.readByte() & 0xFF;
			GameData.characterSpells[n] = new byte[t];
			l.read(GameData.characterSpells[n]);
			int u = l.readByte() & 0xFF;
			GameData.characterDrops[n] = new byte[u];
			l.read(GameData.characterDrops[n]);
			int v = l.readByte() & 0xFF;
			GameData.characterExtras[n] = new byte[v];
			l.read(GameData.characterExtras[n]);
		}
	}
	
	/**
	 * Follows the character layout with 34 fixed bytes, doubled bytes 23 to 26 and byte 33 as the
	 * offset flag. Here, however, the skill list comes before the attribute vectors and there is
	 * no sixth list, so the two formats are not interchangeable.
	 */
	public static void readMonsterTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.monsterData = new byte[m][34];
		GameData.monsterNames = new int[m];
		GameData.monsterTexts = new int[m];
		GameData.monsterIds = new short[m];
		GameData.monsterOffsets = new byte[m][][];
		GameData.monsterSkills = new byte[m][];
		GameData.monsterAttrs = new short[m][GameData.attributes.length];
		GameData.monsterBonus = new short[m][GameData.attributes.length];
		GameData.monsterItems = new byte[m][];
		GameData.monsterEquip = new byte[m][];
		GameData.monsterSpells = new byte[m][];
		GameData.monsterDrops = new byte[m][];
		for(int n = 0; n < m; ++n)
		{
			l.readShort();
			
			GameData.monsterNames[n] = readUnsigned24(l);
			GameData.monsterTexts[n] = readUnsigned24(l);
			GameData.monsterIds[n] = l.readShort();
			
			l.read(GameData.monsterData[n], 0, 34);
			
			GameData.monsterData[n][23] = (byte)(GameData.monsterData[n][23] * 2);
			GameData.monsterData[n][24] = (byte)(GameData.monsterData[n][24] * 2);
			GameData.monsterData[n][25] = (byte)(GameData.monsterData[n][25] * 2);
			GameData.monsterData[n][26] = (byte)(GameData.monsterData[n][26] * 2);
			if(GameData.monsterData[n][33] != -1)
			{
				byte o = l.readByte();
				GameData.monsterOffsets[n] = new byte[o][2];
				for(int p = 0; p < o; ++p)
				{
					l.read(GameData.monsterOffsets[n][p]);
					GameData.monsterOffsets[n][p][0] = (byte)(GameData.monsterOffsets[n][p][0] * 2);
					GameData.monsterOffsets[n][p][1] = (byte)(GameData.monsterOffsets[n][p][1] * 2);
				}
			}
			
			int q = l.readByte() & 0xFF;
			GameData.monsterSkills[n] = new byte[q];
			l.read(GameData.monsterSkills[n]);
			
			readShortArray(l, GameData.monsterAttrs[n], 0);
			readShortArray(l, GameData.monsterBonus[n], 0);
			
			int r = l.readByte() & 0xFF;
			GameData.monsterItems[n] = new byte[r];
			l.read(GameData.monsterItems[n]);
			int s = l.readByte() & 0xFF;
			GameData.monsterEquip[n] = new byte[s];
			l.read(GameData.monsterEquip[n]);
			int t = l.readByte() & 0xFF;
			GameData.monsterSpells[n] = new byte[t];
			l.read(GameData.monsterSpells[n]);
			int u = l.readByte() & 0xFF;
			GameData.monsterDrops[n] = new byte[u];
			l.read(GameData.monsterDrops[n]);
		}
	}
	
	/**
	 * Skill record: a discarded short, name and text ids, 13 bytes with bytes 2 to 5 doubled,
	 * cost, power and range shorts, two flags, an optional attribute vector and an effect list.
	 */
	public static void readSkillTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.skillData = new byte[m][13];
		GameData.skillNames = new int[m];
		GameData.skillTexts = new int[m];
		GameData.skillCost = new short[m];
		GameData.skillPower = new short[m];
		GameData.skillRange = new short[m];
		GameData.skillFlags = new boolean[m][2];
		GameData.skillAttrs = new short[m][];
		GameData.skillEffects = new byte[m][];
		for(int n = 0; n < m; ++n)
		{
			l.readShort();
			
			GameData.skillNames[n] = readUnsigned24(l);
			GameData.skillTexts[n] = readUnsigned24(l);
			
			l.read(GameData.skillData[n], 0, 13);
			
			GameData.skillData[n][2] = (byte)(GameData.skillData[n][2] * 2);
			GameData.skillData[n][3] = (byte)(GameData.skillData[n][3] * 2);
			GameData.skillData[n][4] = (byte)(GameData.skillData[n][4] * 2);
			GameData.skillData[n][5] = (byte)(GameData.skillData[n][5] * 2);
			
			GameData.skillCost[n] = l.readShort();
			GameData.skillPower[n] = l.readShort();
			GameData.skillRange[n] = l.readShort();
			
			GameData.skillFlags[n][0] = l.readBoolean();
			GameData.skillFlags[n][1] = l.readBoolean();
			// A per-attribute vector follows only when the second flag is true; otherwise
			// skillAttrs for that skill stays null.
			if(GameData.skillFlags[n][1] == true)
			{
				GameData.skillAttrs[n] = new short[GameData.attributes.length];
				readShortArray(l, GameData.skillAttrs[n], 0);
			}
			
			int o = l.readByte() & 0xFF;
			GameData.skillEffects[n] = new byte[o];
			l.read(GameData.skillEffects[n]);
		}
	}
	
	/**
	 * Each shop is a 24-bit name followed by an item byte list and a skill byte list, each led by
	 * an unsigned-byte length.
	 */
	public static void readShopTable(DataInputStream l) throws Exception
	{
		l.readShort();
		short m = l.readShort();
		GameData.shopNames = new int[m];
		GameData.shopItems = new byte[m][];
		GameData.shopSkills = new byte[m][];
		for(int n = 0; n < m; ++n)
		{
			GameData.shopNames[n] = readUnsigned24(l);
			
			int o = l.readByte() & 0xFF;
			GameData.shopItems[n] = new byte[o];
			l.read(GameData.shopItems[n]);
			o = l.readByte() & 0xFF;
			GameData.shopSkills[n] = new byte[o];
			l.read(GameData.shopSkills[n]);
		}
	}
	
	/**
	 * Reads the length short and skips that many bytes; nothing from this section is kept.
	 */
	public static void skipSection(DataInputStream l) throws Exception
	{
		int m = l.readShort();
		l.skip(m);
	}
	
	/**
	 * Each chapter has a 24-bit name, a signed-byte count of level bytes followed by those bytes,
	 * and a flag. A set flag puts chapterProgress at the last level index (5 levels give 4);
	 * otherwise it stays 0. The title list that follows has its own short count, and loadLevel and
	 * loadSave take its length as the number of levels.
	 */
	public static void readChapterTable(DataInputStream l) throws Exception
	{
		l.readShort();
		
		short m = l.readShort();
		GameData.chapterNames = new int[m];
		GameData.chapterLevels = new byte[m][];
		GameData.chapterProgress = new byte[m];
		GameData.chapterPosition = new byte[m];
		for(int n = 0; n < m; ++n)
		{
			GameData.chapterNames[n] = readUnsigned24(l);
			
			byte o = l.readByte();
			GameData.chapterLevels[n] = new byte[o];
			l.read(GameData.chapterLevels[n]);
			
			boolean p = l.readBoolean();
			if(p) GameData.chapterProgress[n] = (byte)(o - 1);
		}
		
		short o = l.readShort();
		GameData.levelTitles = new int[o];
		for(int p = 0; p < o; ++p)
			GameData.levelTitles[p] = readUnsigned24(l);
	}
	
	/**
	 * Fixes the screen layout in pixels from the canvas size, the fonts[1] and fonts[2] heights
	 * and frame sizes, so fonts and the frame table must exist first; sizeChanged calls it again
	 * during play. Example at 240 by 320 with a 16-pixel fonts[1]: menuTop is 68 and menuLines is
	 * (320 - 68 - 36) / 22 = 9.
	 */
	public static void initConstants()
	{
		GameData.highlightColors = new int[2];
		GameData.highlightColors[0] = 65280;
		GameData.highlightColors[1] = 16744192;
		GameData.clipTop = 24;
		GameData.clipWidth = canvasWidth;
		// The 24-pixel band at the top is left out of the clip area that renderHud draws into.
		GameData.clipHeight = canvasHeight - GameData.clipTop;
		GameData.alertColor = 16711680;
		GameData.layout = new short[19];
		GameData.layout[0] = 36;
		GameData.layout[1] = 35;
		GameData.layout[2] = 34;
		GameData.layout[3] = 33;
		GameData.layout[4] = 32;
		GameData.layout[5] = 31;
		GameData.layout[6] = 2;
		GameData.layout[7] = 12;
		GameData.layout[8] = 37;
		GameData.layout[9] = 4;
		GameData.layout[10] = 4;
		GameData.layout[11] = 6;
		GameData.layout[12] = 18;
		GameData.layout[13] = 0;
		GameData.layout[14] = 0;
		GameData.layout[15] = (short)(canvasWidth - 2);
		GameData.layout[16] = 2;
		GameData.layout[17] = 0;
		GameData.layout[18] = 24;
		GameData.frameBar = 3;
		GameData.frameCursor = 19;
		GameData.frameMarker = 17;
		GameData.frameSlot = 4;
		GameData.frameDialog = 13;
		GameData.frameBox = 9;
		GameData.frameHand = 14;
		GameData.frameAction = 15;
		GameData.frameEnd = 16;
		GameData.frameBadge = 18;
		GameData.frameBullet = 11;
		GameData.menuLeft = 20;
		GameData.menuTop = (byte)(fonts[1].getHeight() * 3 + 20);
		GameData.menuIndent = 26;
		GameData.menuLineHeight = (byte)fonts[1].getHeight();
		GameData.menuLines = (canvasHeight - GameData.menuTop - 36) / (fonts[1].getHeight() + 6);
		GameData.slotLeft = 4;
		GameData.slotTop = canvasHeight - GameData.frames[GameData.frameSlot][4] - 4;
		GameData.slotAreaWidth = canvasWidth - 56;
		// The column count is the strip width divided by the slot width, rounded up. With width
		// 240 and 40-pixel slots: 184 / 40 is 4 remainder 24, so 5 columns, a span of 200,
		// slotScrollMin -204 and slotOverflow 16.
		GameData.slotColumns = GameData.slotAreaWidth / GameData.frames[GameData.frameSlot][3];
		if(GameData.slotAreaWidth % GameData.frames[GameData.frameSlot][3] != 0) GameData.slotColumns += 1;
		GameData.slotSpan = GameData.slotColumns * GameData.frames[GameData.frameSlot][3];
		GameData.slotScrollMin = -(GameData.slotSpan + GameData.slotLeft);
		GameData.slotOverflow = GameData.slotSpan - GameData.slotAreaWidth;
		GameData.slotHeight = GameData.frames[GameData.frameSlot][4];
		GameData.slotPadX = 2;
		GameData.slotPadY = 1;
		GameData.slotInnerWidth = GameData.frames[GameData.frameSlot][3] - 4;
		GameData.slotBarHeight = 6;
		GameData.slotBarTop = 2;
		GameData.slotBarOffset = GameData.frames[GameData.frameSlot][4] - GameData.slotBarHeight - GameData.slotBarTop;
		GameData.slotColor = 10468925;
		GameData.barFrame = 51;
		GameData.barFrameBack = 52;
		GameData.frameCorner = 2;
		GameData.frameIcon = 12;
		GameData.frameCoin = 39;
		GameData.textColor = 5689101;
		GameData.lightColor = 16777215;
		GameData.shadowColor = 2247429;
		GameData.boxPadX = 16;
		GameData.boxPadY = 16;
		GameData.boxLeft = 100;
		// The text box holds three fonts[2] lines plus padding and sits 52 pixels above the
		// bottom. With a 16-pixel font and height 320, boxHeight is 80, boxTop 188 and boxBottom
		// 132, the distance from the box top to the screen bottom.
		GameData.boxTop = canvasHeight - 52 - (fonts[2].getHeight() * 3 + GameData.boxPadY * 2);
		GameData.boxWidth = canvasWidth - GameData.boxLeft;
		GameData.boxHeight = fonts[2].getHeight() * 3 + GameData.boxPadY * 2;
		GameData.boxBottom = canvasHeight - GameData.boxTop;
		GameData.boxLineHeight = fonts[2].getHeight();
		GameData.boxLines = 3;
		GameData.frameWindow = 38;
		GameData.infoTop = GameData.boxTop;
		GameData.infoWidth = 100;
		GameData.infoHeight = GameData.boxBottom;
		GameData.infoRight = 100;
		GameData.infoPadX = 26;
		GameData.infoPadY = 24;
		GameData.frameBackground = 8;
		GameData.pagePadX = 14;
		GameData.pagePadY = 16;
		// The page column is 98 by 252 pixels and ends 52 pixels above the bottom, so its top is
		// 16 on a 320-pixel screen.
		GameData.pageWidth = 70 + GameData.pagePadX * 2;
		GameData.pageHeight = 220 + GameData.pagePadY * 2;
		GameData.pageTop = canvasHeight - 52 - GameData.pageHeight;
		GameData.pageRowHeight = 56;
		// Element 0 of this array and of selectStyle is a frame index that markAllImages flags; no
		// other element is read in this class.
		GameData.cursorStyle = new byte[9];
		GameData.cursorStyle[0] = 5;
		GameData.cursorStyle[1] = 86;
		GameData.cursorStyle[2] = 10;
		GameData.cursorStyle[3] = 10;
		GameData.cursorStyle[4] = 2;
		GameData.cursorStyle[5] = -1;
		GameData.cursorStyle[6] = 1;
		GameData.cursorStyle[7] = 10;
		GameData.cursorStyle[8] = -48;
		GameData.selectStyle = new byte[9];
		GameData.selectStyle[0] = 6;
		GameData.selectStyle[1] = 52;
		GameData.selectStyle[2] = 6;
		GameData.selectStyle[3] = 6;
		GameData.selectStyle[4] = 2;
		GameData.selectStyle[5] = -1;
		GameData.selectStyle[6] = 1;
		GameData.selectStyle[7] = 10;
		GameData.selectStyle[8] = -48;
		GameData.cursorColor = 1276671;
		GameData.frameFocus = 7;
	}
	
	/**
	 * Reads level n from /d and builds its runtime lists, returning false if n is not a valid
	 * title index or any step throws. The 13 global sections are skipped by their lengths, then a
	 * short is read and ignored, then the first n level records are each skipped by their own
	 * length short.
	 */
	public static boolean loadLevel(byte n)
	{
		if(n >= GameData.levelTitles.length) return false;
		
		boolean o = true;
		DataInputStream p = null;
		InputStream q = null;
		
		try
		{
			q = GameMidlet.instance.getClass().getResourceAsStream("/d");
			p = new DataInputStream(q);
			
			for(int r = 0; r < 13; ++r)
				p.skip(p.readShort());
			
			p.readShort();
			for(int r = 0; r < n; ++r) p.skip(p.readShort());
			
			p.readShort();
			
			// Fresh per-attribute rows of four shorts for the new level.
			GameData.levelAttrs = new short[GameData.attributes.length][4];
			
			// Progress goes 0, 10, 20, 30 and 40 as the level's parts are read.
			loader.progress = 0;
			readMapCells(p);
			loader.progress = 10;
			readObjects(p);
			readEntities(p);
			loader.progress = 20;
			readPickups(p);
			readMapHeader(p);
			loader.progress = 30;
			readObjectiveTable(p);
			readSceneTable(p);
			loader.progress = 40;
			readTextTable(p);
			readAnimTable(p);
			GameData.animQueue = new Vector();
		}
		catch(Exception r) { o = false; }
		finally
		{
			try
			{
				p.close();
				q.close();
			} catch(Exception s) { }
		}
		
		// Objects, entities and pickups are added only after the stream is closed, in that order,
		// and entity info is computed only once all three lists are complete. An exception here
		// also makes the result false.
		try
		{
			for(int r = 0; r < pendingObjects.length; ++r)
			{
				GameData.addObject(pendingObjects[r][0], pendingObjects[r][1], pendingObjects[r][2], pendingObjects[r][3]);
			}
			pendingObjects = null;
			for(int r = 0; r < pendingEntities.length; ++r)
			{
				GameData.addEntity(pendingEntities[r][0], pendingEntities[r][1], pendingEntities[r][2], pendingEntities[r][3]);
			}
			pendingEntities = null;
			for(int r = 0; r < pendingPickups.length; ++r)
			{
				GameData.addPickup(pendingPickups[r][0], pendingPickups[r][1], pendingPickups[r][2], pendingPickups[r][3]);
			}
			pendingPickups = null;
			for(int r = 0; r < GameData.entities.size(); ++r)
			{
				Entity s = (Entity)GameData.entities.elementAt(r);
				s.info = s.computeInfo();
			}
		}
		catch(Exception r) { o = false; }
		return o;
	}
	
	/**
	 * Re-reads level n's map, header, scenes, texts and animations without touching
	 * loader.progress or the three runtime lists. The range check, the skipping and the
	 * false-on-error result are the same as in loadLevel.
	 */
	public static boolean loadSave(byte n)
	{
		if(n >= GameData.levelTitles.length) return false;
		
		boolean o = true;
		DataInputStream p = null;
		InputStream q = null;
		
		try
		{
			q = GameMidlet.instance.getClass().getResourceAsStream("/d");
			p = new DataInputStream(q);
			
			for(int r = 0; r < 13; ++r)
				p.skip(p.readShort());
			
			p.readShort();
			for(int r = 0; r < n; ++r) p.skip(p.readShort());
			
			p.readShort();
			
			GameData.levelAttrs = new short[GameData.attributes.length][4];
			
			readMapCells(p);
			// Skips the three 4-byte-per-entry lists that loadLevel reads with readObjects,
			// readEntities and readPickups, so the current objects, entities, pickups and animQueue
			// are left as they are.
			p.skip(p.readByte() * 4);
			p.skip(p.readByte() * 4);
			p.skip(p.readByte() * 4);
			readMapHeader(p);
			readObjectiveTable(p);
			readSceneTable(p);
			readTextTable(p);
			readAnimTable(p);
		}
		catch(Exception r) { o = false; }
		finally
		{
			try
			{
				p.close();
				q.close();
			} catch(Exception s) { }
		}
		return o;
	}
	
	/**
	 * Reads the tileset index, then the map width and height as shorts and a layer count. Cells
	 * are indexed [row][column][4]; slots 0 to 2 are set to -1 and slot 3 to 0 before the layers
	 * fill slots 0 and 1 in turn. A layer count above 2 indexes past the slot table and fails the
	 * load.
	 */
	public static void readMapCells(DataInputStream n) throws Exception
	{
		GameData.tilesetIndex = n.readByte();
		GameData.tilesetFrame = GameData.tilesetFrames[GameData.tilesetIndex];
		// The tile size comes from the tileset frame's already doubled width and height and is
		// cast to byte, so tiles must be under 128 pixels.
		GameData.tileWidth = (byte)GameData.frames[GameData.tilesetFrames[GameData.tilesetIndex]][3];
		GameData.tileHeight = (byte)GameData.frames[GameData.tilesetFrames[GameData.tilesetIndex]][4];
		short o = n.readShort();
		short p = n.readShort();
		byte q = n.readByte();
		GameData.mapCells = new byte[p][o][4];
		for(int r = 0; r < p; ++r)
		{
			for(int s = 0; s < o; ++s)
			{
				GameData.mapCells[r][s][0] = -1;
				GameData.mapCells[r][s][1] = -1;
				GameData.mapCells[r][s][3] = 0;
				GameData.mapCells[r][s][2] = -1;
			}
		}
		int[] m = new int[]{0, 1};
		for(int s = 0; s < q; ++s)
		{
			readLayer(n, GameData.mapCells, m[s]);
		}
	}
	
	/**
	 * Fills slot p of every cell, row by row. Mode 0 is one raw byte per cell. In mode 1 a count c
	 * of 0 or more copies the next c bytes, a negative count writes -1 into -c cells, and runs
	 * continue across row ends. With width 4, the bytes 2, 7, 8, -2 give the row 7, 8, -1, -1. Any
	 * other mode throws IOException.
	 */
	public static byte[][][] readLayer(DataInputStream n, byte[][][] o, int p) throws IOException
	{
		int q = n.readByte();
		int r = o.length;
		int s = o[0].length;
		
		switch(q)
		{
			case 0:
				{
					for(int t = 0; t < r; ++t)
					{
						for(int u = 0; u < s; ++u)
						{
							o[t][u][p] = n.readByte();
						}
					}
				}
				break;
			case 1:
				{
					//Run-length encoded: positive counts are literal bytes, negative counts are empty cells
					int v = 0, t = 0;
					// The end-of-map check only happens between runs, so each run must fit in what
					// is left of the map.
					while(t < r)
					{
						int u = n.readByte();
						if(u >= 0)
						{
							while(--u >= 0)
							{
								o[t][v][p] = n.readByte();
								if(++v >= s) { v = 0; ++t; }
							}
						}
						else
						{
							while(++u <= 0)
							{
								o[t][v][p] = -1;
								if(++v >= s) { v = 0; ++t; }
							}
						}
					}
				}
				break;
			default:
				throw new IOException();
		}
		
		return o;
	}
	
	public static void readObjects(DataInputStream n) throws Exception
	{
		// Empties the runtime object list; loadLevel fills it from pendingObjects after reading.
		GameData.objects = new Vector();
		// Counts here and in readEntities and readPickups are signed bytes, so at most 127 entries; a
		// larger count gives a negative size and the load fails.
		byte l = n.readByte();
		pendingObjects = new byte[l][4];
		for(int m = 0; m < l; ++m)
		{
			byte o = n.readByte(), p = n.readByte();
			byte q = n.readByte();
			byte r = n.readByte();
			// The fourth byte read is stored first, followed by the first three; readEntities and
			// readPickups use the same order.
			pendingObjects[m][0] = r;
			pendingObjects[m][1] = o;
			pendingObjects[m][2] = p;
			pendingObjects[m][3] = q;
		}
	}
	
	public static void readEntities(DataInputStream n) throws Exception
	{
		GameData.entities = new Vector();
		byte l = n.readByte();
		pendingEntities = new byte[l][4];
		for(int m = 0; m < l; ++m)
		{
			byte o = n.readByte(), p = n.readByte();
			byte q = n.readByte();
			byte r = n.readByte();
			pendingEntities[m][0] = r;
			pendingEntities[m][1] = o;
			pendingEntities[m][2] = p;
			pendingEntities[m][3] = q;
		}
	}
	
	public static void readPickups(DataInputStream n) throws Exception
	{
		GameData.pickups = new Vector();
		byte l = n.readByte();
		pendingPickups = new byte[l][4];
		for(int m = 0; m < l; ++m)
		{
			byte o = n.readByte(), p = n.readByte();
			byte q = n.readByte();
			byte r = n.readByte();
			pendingPickups[m][0] = r;
			pendingPickups[m][1] = o;
			pendingPickups[m][2] = p;
			pendingPickups[m][3] = q;
		}
	}
	
	/**
	 * Header layout: map type, cursor column and row, 3 ignored bytes, an ignored block led by an
	 * unsigned-byte length, the number of extra modifier rows, modifier pairs for row 0, then
	 * ally, enemy, trigger and goal byte lists.
	 */
	public static void readMapHeader(DataInputStream n) throws Exception
	{
		GameData.mapType = n.readByte();
		GameData.cursorCol = n.readByte();
		GameData.cursorRow = n.readByte();
		n.skip(3);
		
		n.skip(n.readByte() & 255);
		
		// Row 0 holds the map's own modifiers, and row m + 1 belongs to animation m, so
		// readAnimTable must not meet more animations than the count read here.
		GameData.attrModifiers = new short[1 + n.readByte()][GameData.attributes.length];
		
		int l = n.readByte() & 255;
		for(int m = 0; m < l; ++m)
		{
			int o = n.readByte() & 255;
			// Each pair is an attribute index and a value; an index at or above the attribute
			// count fails the load.
			GameData.attrModifiers[0][o] = (short)(n.readShort() & 65535);
		}
		
		GameData.mapAllies = new byte[n.readByte() & 255];
		n.read(GameData.mapAllies);
		GameData.mapEnemies = new byte[n.readByte() & 255];
		n.read(GameData.mapEnemies);
		GameData.mapTriggers = new byte[n.readByte() & 255];
		n.read(GameData.mapTriggers);
		GameData.mapGoals = new byte[n.readByte() & 255];
		n.read(GameData.mapGoals);
	}
	
	/**
	 * Each objective is one ignored byte and a 24-bit text id. objectiveStates starts all 0, and
	 * renderState draws a different bullet for any state other than 1.
	 */
	public static void readObjectiveTable(DataInputStream n) throws Exception
	{
		int l = n.readByte() & 255;
		GameData.objectiveStates = new byte[l];
		GameData.objectiveTexts = new int[l];
		for(int m = 0; m < l; ++m)
		{
			n.readByte();
			GameData.objectiveTexts[m] = readUnsigned24(n);
		}
	}
	
	/**
	 * Each scene has a short and a byte in header columns 1 and 2 (column 0 stays 0), and three
	 * optional blocks of 6, 3 and 3 bytes, each read only when its flag is true and null
	 * otherwise. Then come lists of steps, conditions and actions of three shorts each, and a
	 * target byte list.
	 */
	public static void readSceneTable(DataInputStream n) throws Exception
	{
		int l = n.readByte() & 255;
		GameData.sceneHeader = new short[l][3];
		GameData.sceneArea = new byte[l][];
		GameData.sceneStart = new byte[l][];
		GameData.sceneEnd = new byte[l][];
		GameData.sceneSteps = new short[l][][];
		GameData.sceneConds = new short[l][][];
		GameData.sceneActions = new short[l][][];
		GameData.sceneTargets = new byte[l][1];
		for(int m = 0; m < l; ++m)
		{
			GameData.sceneHeader[m][1] = (short)(n.readShort() & 65535);
			// The byte is sign-extended before the mask and cast back to short, so 0xFF is stored
			// as -1.
			GameData.sceneHeader[m][2] = (short)(n.readByte() & 65535);
			
			if(n.readBoolean() == true)
			{
				GameData.sceneArea[m] = new byte[6];
				n.read(GameData.sceneArea[m]);
			}
			if(n.readBoolean() == true)
			{
				GameData.sceneStart[m] = new byte[3];
				n.read(GameData.sceneStart[m]);
			}
			if(n.readBoolean() == true)
			{
				GameData.sceneEnd[m] = new byte[3];
				n.read(GameData.sceneEnd[m]);
			}
			
			int o = n.readByte() & 255;
			GameData.sceneSteps[m] = new short[o][3];
			for(int p = 0; p < o; ++p)
			{
				GameData.sceneSteps[m][p][0] = (short)(n.readByte() & 255);
				GameData.sceneSteps[m][p][1] = n.readShort();
				GameData.sceneSteps[m][p][2] = n.readShort();
			}
			
			o = n.readByte() & 255;
			GameData.sceneConds[m] = new short[o][3];
			for(int p = 0; p < o; ++p)
			{
				// Element 0 is an unsigned type byte, and readShortArray fills elements 1 and 2.
				short[] q = GameData.sceneConds[m][p];
				q[0] = (short)(n.readByte() & 255);
				readShortArray(n, q, 1);
			}
			
			o = n.readByte() & 255;
			GameData.sceneActions[m] = new short[o][3];
			for(int p = 0; p < o; ++p)
			{
				short[] r = GameData.sceneActions[m][p];
				r[0] = (short)(n.readByte() & 255);
				readShortArray(n, r, 1);
			}
			
			o = n.readByte() & 255;
			GameData.sceneTargets[m] = new byte[o];
			n.read(GameData.sceneTargets[m]);
		}
	}
	
	/**
	 * An unsigned-byte count of entries, each a short length followed by that many bytes.
	 */
	public static void readTextTable(DataInputStream n) throws Exception
	{
		int l = n.readByte() & 255;
		GameData.textData = new byte[l][];
		for(int m = 0; m < l; ++m)
		{
			short o = n.readShort();
			GameData.textData[m] = new byte[o];
			n.read(GameData.textData[m], 0, o);
		}
	}
	
	/**
	 * Each animation has an ignored short, 4 data bytes, and modifier pairs written into
	 * attrModifiers row m + 1. Then come frames made of an unsigned byte, a signed byte and two
	 * shorts, move and hit records of 5 bytes, and sound records of 3 bytes.
	 */
	public static void readAnimTable(DataInputStream n) throws Exception
	{
		int l = n.readByte() & 255;
		GameData.animData = new byte[l][4];
		GameData.animFrames = new short[l][][];
		GameData.animMoves = new byte[l][][];
		GameData.animHits = new byte[l][][];
		GameData.animSounds = new byte[l][][];
		for(int m = 0; m < l; ++m)
		{
			n.readShort();
			
			n.read(GameData.animData[m]);
			
			int o = n.readByte() & 255;
			for(int p = 0; p < o; ++p)
			{
				int q = n.readByte() & 255;
				GameData.attrModifiers[m+1][q] = (short)(n.readShort() & 65535);
			}
			
			o = n.readByte() & 255;
			GameData.animFrames[m] = new short[o][4];
			for(int p = 0; p < o; ++p)
			{
				GameData.animFrames[m][p][0] = (short)(n.readByte() & 255);
				GameData.animFrames[m][p][1] = n.readByte();
				GameData.animFrames[m][p][2] = n.readShort();
				GameData.animFrames[m][p][3] = n.readShort();
			}
			
			o = n.readByte() & 255;
			GameData.animMoves[m] = new byte[o][5];
			for(int p = 0; p < o; ++p)
				n.read(GameData.animMoves[m][p]);
			
			o = n.readByte() & 255;
			GameData.animHits[m] = new byte[o][5];
			for(int p = 0; p < o; ++p)
				n.read(GameData.animHits[m][p]);
			
			o = n.readByte() & 255;
			GameData.animSounds[m] = new byte[o][3];
			for(int p = 0; p < o; ++p)
				n.read(GameData.animSounds[m][p]);
		}
	}
	
	/**
	 * Flags, through each frame's column-0 image index, the images needed in every state: the
	 * fixed interface frames plus the frame in byte 16 of each monster and byte 13 of each
	 * character, where -1 means none. Data bytes are signed, so only frames 0 to 127 can be named
	 * that way.
	 */
	public static void markCommonImages()
	{
		GameData.imageUsed[GameData.frames[spriteSlotG][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotH][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotI][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotJ][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotK][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotL][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotM][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotN][0]] = true;
		GameData.imageUsed[GameData.frames[frameSoftKey][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotP][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotQ][0]] = true;
		GameData.imageUsed[GameData.frames[spriteSlotR][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameSlot][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameBackground][0]] = true;
		GameData.imageUsed[GameData.frames[111][0]] = true;
		GameData.imageUsed[GameData.frames[115][0]] = true;
		
		for(int l = 0; l < GameData.monsterData.length; ++l)
		{
			if(GameData.monsterData[l][16] != -1)
				GameData.imageUsed[GameData.frames[GameData.monsterData[l][16]][0]] = true;
		}
		for(int l = 0; l < GameData.characterData.length; ++l)
		{
			if(GameData.characterData[l][13] != -1)
				GameData.imageUsed[GameData.frames[GameData.characterData[l][13]][0]] = true;
		}
	}
	
	/**
	 * Extends markCommonImages to every image the loaded tables point at: tilesets, item bytes 0,
	 * 2 and 4, skill bytes 0, 1 and 10, four monster and four character bytes, layout entries 0 to
	 * 8 and the frames fixed in initConstants. It calls GameData.loadImages only after all flags
	 * are set. Flags are only ever set to true, so repeated calls add images and never remove any.
	 */
	public static void markAllImages()
	{
		markCommonImages();
		
		for(int l = 0; l < GameData.tilesetFrames.length; ++l)
			GameData.imageUsed[GameData.frames[GameData.tilesetFrames[l]][0]] = true;
		for(int l = 0; l < GameData.items.length; ++l)
		{
			if(GameData.items[l][0] != -1)
				GameData.imageUsed[GameData.frames[GameData.items[l][0]][0]] = true;
			if(GameData.items[l][2] != -1)
				GameData.imageUsed[GameData.frames[GameData.items[l][2]][0]] = true;
			if(GameData.items[l][4] != -1)
				GameData.imageUsed[GameData.frames[GameData.items[l][4]][0]] = true;
		}
		for(int l = 0; l < GameData.skillData.length; ++l)
		{
			if(GameData.skillData[l][0] != -1)
				GameData.imageUsed[GameData.frames[GameData.skillData[l][0]][0]] = true;
			if(GameData.skillData[l][1] != -1)
				GameData.imageUsed[GameData.frames[GameData.skillData[l][1]][0]] = true;
			if(GameData.skillData[l][10] != -1)
				GameData.imageUsed[GameData.frames[GameData.skillData[l][10]][0]] = true;
		}
		for(int l = 0; l < GameData.monsterData.length; ++l)
		{
			if(GameData.monsterData[l][16] != -1)
				GameData.imageUsed[GameData.frames[GameData.monsterData[l][16]][0]] = true;
			if(GameData.monsterData[l][17] != -1)
				GameData.imageUsed[GameData.frames[GameData.monsterData[l][17]][0]] = true;
			if(GameData.monsterData[l][21] != -1)
				GameData.imageUsed[GameData.frames[GameData.monsterData[l][21]][0]] = true;
			if(GameData.monsterData[l][22] != -1)
				GameData.imageUsed[GameData.frames[GameData.monsterData[l][22]][0]] = true;
		}
		for(int l = 0; l < GameData.characterData.length; ++l)
		{
			if(GameData.characterData[l][13] != -1)
				GameData.imageUsed[GameData.frames[GameData.characterData[l][13]][0]] = true;
			if(GameData.characterData[l][14] != -1)
				GameData.imageUsed[GameData.frames[GameData.characterData[l][14]][0]] = true;
			if(GameData.characterData[l][19] != -1)
				GameData.imageUsed[GameData.frames[GameData.characterData[l][19]][0]] = true;
			if(GameData.characterData[l][20] != -1)
				GameData.imageUsed[GameData.frames[GameData.characterData[l][20]][0]] = true;
		}
		
		GameData.imageUsed[GameData.frames[89][0]] = true;
		GameData.imageUsed[GameData.frames[90][0]] = true;
		
		GameData.imageUsed[GameData.frames[GameData.layout[0]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[1]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[2]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[3]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[4]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[5]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[6]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[7]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.layout[8]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameBar][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameCursor][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameMarker][0]] = true;
		
		GameData.imageUsed[GameData.frames[GameData.frameSlot][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameDialog][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameBox][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameHand][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameAction][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameEnd][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameBadge][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameBullet][0]] = true;
		
		GameData.imageUsed[GameData.frames[GameData.frameCorner][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameIcon][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameWindow][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameCoin][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameBackground][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.cursorStyle[0]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.selectStyle[0]][0]] = true;
		GameData.imageUsed[GameData.frames[GameData.frameFocus][0]] = true;
		
		GameData.loadImages();
	}
	
	/**
	 * Fills o from index p to its end, so the array's length decides how many shorts are read; the
	 * scene readers pass 1 to keep element 0 for the type byte.
	 */
	public static void readShortArray(DataInputStream n, short[] o, int p) throws Exception
	{
		for(int q = p; q < o.length; ++q)
			o[q] = n.readShort();
	}

	/**
	 * Builds a big-endian 3-byte id from 0 to 16777215; the bytes 1, 2, 3 give 66051.
	 */
	public static int readUnsigned24(DataInputStream n) throws Exception
	{
		return (n.readByte() & 0xFF) << 16 | (n.readByte() & 0xFF) << 8 | (n.readByte() & 0xFF);
	}
	
	/**
	 * Writes every element as a big-endian short, the inverse of readShortArray from index 0.
	 */
	public static void writeShortArray(DataOutputStream n, short[] o) throws Exception
	{
		for(int p = 0; p < o.length; ++p)
			n.writeShort(o[p]);
	}
	
	////	STATES	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void setState(int n)
	{
		// Clearing stateActive first stops updateState and paint from acting on a state whose
		// enterState work is still running.
		disableInput();
		state = n;
		enterState();
	}
	
	/**
	 * Runs once per state change. It starts a LoadingTask thread for states 1, 5 and 9 and resets
	 * the UI and button layout for states 2 and 11; states without a case simply become active.
	 */
	public static void enterState()
	{
		stateActive = false;
		switch (state)
		{
			case 1:
				// A missing splash image is tolerated; renderState then draws only the background.
				try { splashImage = Image.createImage("/hgsplash.png"); } catch (Exception n) { }
				loader = new LoadingTask(GameMidlet.canvas, 1);
				new Thread(loader).start();
				// -1 makes updateState start the one-second hold only after loading reaches 100.
				splashEndTime = -1;
				break;
			case 2:
				splashImage = null;
				GameMidlet.uiActive = false;
				setAltLayout(false);
				GameMidlet.playMusic(0);
				break;
			case 5:
				GameMidlet.stopMusic();
				loader = new LoadingTask(GameMidlet.canvas, 5);
				new Thread(loader).start();
				break;
			case 9:
				GameMidlet.stopMusic();
				loader = new LoadingTask(GameMidlet.canvas, 9);
				new Thread(loader).start();
				break;
			case 11:
				GameMidlet.uiActive = false;
				setAltLayout(false);
				break;
		}
		stateActive = true;
	}
	
	public static void disableInput()
	{
		stateActive = false;
	}
	
	/**
	 * Called once per frame by run() while not paused; it does nothing while a state is being
	 * entered.
	 */
	public static void updateState()
	{
		if(stateActive == false) return;
		
		switch (state)
		{
			case 1:
				if(loader != null && loader.progress >= 100)
				{
					if(splashEndTime < 0)
						splashEndTime = System.currentTimeMillis() + 1000;
					
					if(splashEndTime < System.currentTimeMillis())
					{
						splashIndex = 0;
						setState(4);
						GameMidlet.showScreen(7);
						GameMidlet.uiActive = true;
						setAltLayout(true);
					}
				}
				break;
			case 2:
				// A new splash appears every 3000 ms. A splashStartTime of 0, its initial value or
				// as set by keyPressed, loads the next one at once. Names are padded to two
				// digits: index 3 gives /splash03.png and 12 gives /splash12.png, and the first
				// missing file ends the sequence.
				if(System.currentTimeMillis() >= splashStartTime + 3000 || splashStartTime == 0)
				{
					splashStartTime = System.currentTimeMillis();
					try
					{
						if(splashIndex < 10)
							splashImage = Image.createImage("/splash0" + splashIndex + ".png");
						else splashImage = Image.createImage("/splash" + splashIndex + ".png");
						++splashIndex;
					}
					catch(Exception n)
					{
						//No more splash images
						splashImage = null;
						ResourceLoader.load(GameMidlet.instance);
						setState(4);
						GameMidlet.showScreen(0);
						GameMidlet.uiActive = true;
						setAltLayout(true);
					}
				}
				break;
			case 3:
				GameMidlet.instance.destroyApp(false);
				break;
			case 6:
			case 7:
				// While the menu or UI is up, lastTick is refreshed but playTime is not advanced,
				// so time spent there is not counted.
				if(menuOpen == true || GameMidlet.uiActive == true)
				{
					GameData.lastTick = System.currentTimeMillis();
					break;
				}
				
				if(GameData.lastTick != 0) GameData.playTime += System.currentTimeMillis() - GameData.lastTick;
				GameData.lastTick = System.currentTimeMillis();
				// blinkCounter counts 10 down to 0 and wraps, an 11-frame cycle.
				if(GameData.blinkCounter > 0) --GameData.blinkCounter;
				else GameData.blinkCounter = 10;
				
				// The GameData updates run every frame in this fixed order before the level-end
				// check.
				GameData.updateTimers();
				GameData.updateUnits();
				GameData.updateEffects();
				GameData.updateScrolling();
				GameData.updateCursor();
				GameData.updateAttacks();
				GameData.updateSkills();
				GameData.updateTurn();
				GameData.updateEnemies();
				GameData.updateScripts();
				GameData.updatePopups();
				
				// Results 0 and 1 both mark the level over. Until endConfirmed is set, they show a
				// notice and play a track; once it is set they clear both flags and start the next
				// level or retry this one. Any other result continues play.
				switch (GameData.checkLevelEnd())
				{
					case 0:
						GameData.levelOver = true;
						if(GameData.endConfirmed == false)
						{
							// Chapters 0 and 1 never advance or save here. With 5 levels, level 2
							// becomes 3, which is saved as the position and as progress if higher;
							// level 4 becomes 5, which is past the end and saves nothing.
							if (GameData.currentChapter != 0 && GameData.currentChapter != 1)
							{
								if (GameData.currentLevel <= GameData.chapterLevels[GameData.currentChapter].length - 1) ++GameData.currentLevel;
								if (GameData.currentLevel < GameData.chapterLevels[GameData.currentChapter].length)
								{
									if (GameData.currentLevel > GameData.chapterProgress[GameData.currentChapter])
										GameData.chapterProgress[GameData.currentChapter] = (byte) GameData.currentLevel;
									
									GameData.lastChapter = GameData.currentChapter;
									GameData.chapterPosition[GameData.currentChapter] = (byte) GameData.currentLevel;
									GameData.saveProgress(1);
								}
							}
							GameData.showNotice(209, -1, -1);
							GameMidlet.playMusic(5);
						}
						else
						{
							GameData.levelOver = false;
							GameData.endConfirmed = false;
							GameData.startNextLevel();
						}
						break;
					case 1:
						GameData.levelOver = true;
						if(GameData.endConfirmed == false)
						{
							GameData.showNotice(172, -1, -1);
							GameMidlet.playMusic(6);
						}
						else
						{
							GameData.levelOver = false;
							GameData.endConfirmed = false;
							GameData.retryLevel();
						}
						break;
				}
				++frameCount;
				break;
		}
	}
	
	/**
	 * Clears to black and draws the current state, then overlays the pause dialog or the
	 * objectives menu on top.
	 */
	public static void renderState(Graphics n)
	{
		n.setColor(0);
		n.fillRect(0, 0, canvasWidth, canvasHeight);
		
		switch (state)
		{
			case 1:
			{
				// Bar geometry at 240 by 320 with a 16-pixel font: q = 320 - 16 - 40 = 264 and the
				// label sits at 248. The bar box is 120 by 20 at (60, 274), and at 50 percent the
				// fill is 117 * 50 / 100 = 58 pixels wide.
				int r = canvasWidth >> 1;
				int s = fonts[1].getHeight();
				int t = loader.progress;
				
				if(t > 100) t = 100;
				
				n.setClip(0, 0, canvasWidth, canvasHeight);
				try { n.setColor(palette[0]); }
				catch(Exception u) { n.setColor(0xFFFFFF); }
				n.fillRect(0, 0, canvasWidth, canvasHeight);
				if(splashImage != null)
					n.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				
				int q = canvasHeight - s - (2 * (canvasHeight >> 4));
				
				n.setColor(palette[3]);
				try { n.drawString(GameMidlet.getText(138), r, q - s, Graphics.HCENTER | Graphics.TOP); }
				catch(Exception u) { }
				
				q += (canvasHeight >> 4) >> 1;
				
				n.drawRect(r - (canvasWidth >> 1) / 2, q, canvasWidth >> 1, canvasHeight >> 4);
				n.fillRect(r + 2 - (canvasWidth >> 1) / 2, q + 2, ((canvasWidth >> 1) - 3) * t / 100, (canvasHeight >> 4) - 3);
			}
			break;
			case 2:
			{
				n.setClip(0, 0, canvasWidth, canvasHeight);
				// An index outside the palette falls back to white.
				try { n.setColor(palette[splashIndex - 1]); }
				catch(Exception s) { n.setColor(0xFFFFFF); }
				n.fillRect(0, 0, canvasWidth, canvasHeight);
				if(splashImage != null)
					n.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
			case 11:
				{
					// State 11 shows text 61 wrapped to the screen width, one line per font height
					// from the top.
					String[] r = GameMidlet.wrapText(GameMidlet.getText(61), n.getFont(), canvasWidth, 0);
					int u = 0;
					
					n.setColor(-1);
					
					for(int v = 0; v < r.length; ++v)
					{
						n.drawString(r[v], 0, u, Graphics.TOP | Graphics.LEFT);
						u += n.getFont().getHeight();
					}
				}
				break;
			case 5:
			case 9:
				{
					int r = canvasWidth >> 1;
					int s = fonts[1].getHeight();
					int t = loader.progress;
					
					if(t > 100) t = 100;
					
					n.setClip(0, 0, canvasWidth, canvasHeight);
					try { n.setColor(palette[3]); }
					catch(Exception u) { n.setColor(0); }
					GameData.fillFrame(n, GameData.frameBackground, 0, 0, canvasWidth, canvasHeight);
					
					int q = canvasHeight - s - (2 * (canvasHeight >> 4));
					
					n.setColor(palette[8]);
					
					String[] v;
					byte[] w = GameData.chapterLevels[GameData.currentChapter];
					try
					{
						// Chapter 1 uses a fixed title; every other chapter looks up the current
						// level's title through chapterLevels and levelTitles.
						if(GameData.currentChapter == 1)
							v = GameMidlet.wrapText(GameMidlet.getText(148), fonts[2], canvasWidth - 72, 0);
						else v = GameMidlet.wrapText(GameMidlet.getText(GameData.levelTitles[w[GameData.currentLevel]]), fonts[2], canvasWidth - 72, 0);
						
						// Four or more wrapped lines are stacked from one line below the top;
						// fewer lines sit in the four-line band just above the loading label.
						if(v.length >= 4)
						{
							for(int x = 0; x < v.length; ++x)
								n.drawString(v[x], r, s * (x + 1), Graphics.HCENTER | Graphics.TOP);
						}
						else
						{
							for(int x = 0; x < v.length; ++x)
								n.drawString(v[x], r, q - (s * 4) + s * x, Graphics.HCENTER | Graphics.TOP);
						}
						
						n.drawString(GameMidlet.getText(138), r, q - s, Graphics.HCENTER | Graphics.TOP);
					}
					catch(Exception y) { }
					
					q += (canvasHeight >> 4) >> 1;
					
					n.drawRect(r - (canvasWidth >> 1) / 2, q, canvasWidth >> 1, canvasHeight >> 4);
					n.fillRect(r + 2 - (canvasWidth >> 1) / 2, q + 2, ((canvasWidth >> 1) - 3) * t / 100, (canvasHeight >> 4) - 3);
				}
				break;
			case 6:
				// Play states draw nothing of their own while the menu or UI is showing, since the
				// overlay below or the UI layer drawn in paint covers the screen.
				if(menuOpen == false && GameMidlet.uiActive == false)
				{
					GameData.drawMap(n);
					GameData.drawUnits(n, GameData.layout[13], GameData.layout[14]);
					GameData.drawOverlay(n, 0, 0, false);
					GameData.drawInterface(n);
					renderHud(n);
				}
				break;
			case 7:
				if(menuOpen == false && GameMidlet.uiActive == false)
				{
					GameData.drawOverlay(n, (canvasWidth - GameData.overviewWidth) / 2, (canvasHeight - GameData.overviewHeight) / 2, true);
					renderHud(n);
				}
				break;
			case 8:
				if(menuOpen == false && GameMidlet.uiActive == false)
				{
					GameData.drawMap(n);
					GameData.drawUnits(n, GameData.layout[13], GameData.layout[14]);
					GameData.drawOverlay(n, 0, 0, false);
					GameData.drawSkillMenu(n);
				}
				break;
			case 10:
				if(menuOpen == false && GameMidlet.uiActive == false)
				{
					GameData.drawShop(n);
				}
				break;
		}
		
		// pause sets dialogOpen when the UI was up. The dialog is a full-screen text box 3 with
		// style 44, which is 32 + 8 + 4 in drawLines: wrapped, vertically offset and horizontally
		// centred.
		if(dialogOpen == true)
		{
			n.setClip(0, 0, canvasWidth, canvasHeight);
			n.setColor(palette[3]);
			n.fillRect(0, 0, canvasWidth, canvasHeight);
			
			String u = GameMidlet.getText(211);
			String r = u + "\n" + GameMidlet.getText(262154);
			
			Font w = fonts[1];
			n.setColor(palette[0]);
			setTextStyle(3, 0, 0, canvasWidth, canvasHeight, 44);
			drawText(r, 3, w, n);
		}
		else if(menuOpen == true && GameMidlet.uiActive == false)
		{
			n.setClip(0, 0, canvasWidth, canvasHeight);
			GameData.fillFrame(n, GameData.frameBackground, 0, 0, canvasWidth, canvasHeight);
			int s = fonts[1].getHeight();
			
			String u = GameMidlet.getText(211);
			GameData.drawOutlined(n, u, canvasWidth / 2 - fonts[1].stringWidth(u) / 2, s, GameData.lightColor, GameData.shadowColor, 1);
			s += fonts[1].getHeight();
			u = GameMidlet.getText(262154);
			GameData.drawOutlined(n, u, canvasWidth / 2 - fonts[1].stringWidth(u) / 2, s, GameData.lightColor, GameData.shadowColor, 1);
			
			byte v = GameData.menuLeft;
			short[] x = GameData.frames[GameData.frameBullet];
			int y = GameData.menuTop;
			int z = 0;
			
			// z numbers lines across all objectives, and only lines z from objectiveScroll to
			// objectiveScroll + menuLines - 1 are drawn; with menuLines 9 and scroll 2, the third
			// to eleventh lines appear. The bullet is drawn when an objective's first line is
			// visible.
			for(int A = 0; A < GameData.objectiveStates.length; ++A)
			{
				if(GameData.objectiveScroll <= z && z < GameData.menuLines + GameData.objectiveScroll)
				{
					GameData.frameTransform[GameData.frameBullet] = 0;
					// Objectives in state 1 get transform 0 for their bullet; all others get
					// transform 1.
					if(GameData.objectiveStates[A] != 1) GameData.frameTransform[GameData.frameBullet] = 1;
					
					GameData.frameX[GameData.frameBullet] = v;
					// Centres the bullet vertically on the objective's first text line.
					GameData.frameY[GameData.frameBullet] = (short)(y + (fonts[1].getHeight() - x[4]) / 2);

					GameData.drawFrame(n, GameData.frameBullet, 0, 0, canvasWidth, canvasHeight);
				}
				
				for(int B = 0; B < GameData.objectiveLines[A].length; ++B)
				{
					if(GameData.objectiveScroll <= z && z < GameData.menuLines + GameData.objectiveScroll)
					{
						GameData.drawOutlined(n, GameData.objectiveLines[A][B], v + GameData.menuIndent, y, GameData.textColor, GameData.shadowColor, 1);
						y += GameData.menuLineHeight;
					}
					++z;
				}
				
				y += 6;
			}
			
			// Scroll arrows use the same frame: transform 4 left of centre when lines are hidden
			// above, and transform 3 right of centre when lines remain below.
			if(GameData.objectiveScroll > 0)
			{
				GameData.frameTransform[spriteSlotR] = 4;
				GameData.frameX[spriteSlotR] = (short)(canvasWidth / 2 - GameData.frames[spriteSlotR][3]);
				GameData.frameY[spriteSlotR] = (short)(canvasHeight - (GameData.frames[spriteSlotR][4]) - (GameData.frames[GameData.frameBackground][4] / 2));
				
				GameData.drawFrame(n, spriteSlotR, 0, 0, canvasWidth, canvasHeight);
			}
			
			int C = 0;
			for(int B = 0; B < GameData.objectiveLines.length; ++B)
				C += GameData.objectiveLines[B].length;
			
			if(GameData.menuLines + GameData.objectiveScroll < C)
			{
				GameData.frameTransform[spriteSlotR] = 3;
				GameData.frameX[spriteSlotR] = (short)(canvasWidth / 2);
				GameData.frameY[spriteSlotR] = (short)(canvasHeight - (GameData.frames[spriteSlotR][4]) - (GameData.frames[GameData.frameBackground][4] / 2));
				
				GameData.drawFrame(n, spriteSlotR, 0, 0, canvasWidth, canvasHeight);
			}
		}
	}
	
	
	////	INPUT	////////////////////////////////////////////////////////////////////
	
	protected void pointerPressed(int n, int o)
	{
		// Once the exit message is up, any touch ends the application.
		if(exiting)
		{
			GameMidlet.instance.destroyApp(false);
			return;
		}
		if(suspended)
			return;
		
		// On UI screen 6, the top-left 30 by 30 corner acts as the star key, which handleInput
		// counts.
		if(GameMidlet.uiActive && GameMidlet.screenId == 6 &&
			n <= 30 && o <= 30)
		{
			keyPressed('*');
			return;
		}
		
		// In modes 0, 2, 4, 5 and 6, and in state 12, each press starts with cleared drag totals.
		if(GameData.mode == 0 || GameData.mode == 2 || GameData.mode == 4 ||
			GameData.mode == 5 || GameData.mode == 6 || state == 12)
		{
			scrollX = 0;
			scrollY = 0;
			dragDx = 0;
			dragDy = 0;
			pointerMoved = false;
		}
		
		pointerX = n;
		pointerY = o;
		if (paused || suspended || exiting)
			return;
		
		if(state == 12 && mapView != null && !GameMidlet.uiActive)
		{
			mapView.handleTouch(n, o);
		}
		else if(dragCancelled == false)
		{
			// Button types are updated for the current mode before hit-testing, so disabled
			// buttons cannot be hit.
			if(state == 6)
				applyModeButtons();
			
			pressButton(findButton(n, o), n, o);
		}
	}
	
	/**
	 * A tap with no movement becomes a key code for some screen areas; any other release either
	 * resumes the game when paused or completes the button under the pointer. Taps while the menu
	 * or dialog is open send the 0 key, which toggles the menu or resumes.
	 */
	protected void pointerReleased(int n, int o)
	{
		if (suspended || exiting)
			return;
		
		if(menuOpen || dialogOpen)
		{
			if(!pointerMoved)
			{
				keyPressed('0');
				return;
			}
		}
		else
		{
			if(!pointerMoved)
			{
				// Outside states 7 and 12 the top-right 50 by 50 corner acts as the 0 key; the chapter map
				// takes its own taps.
				if(state != 7 && state != 12 &&
					n > (canvasWidth - 50) && n < canvasWidth && o > 0 && o < 50)
				{
					keyPressed('0');
					return;
				}
				else if(state == 7)
				{
					// In state 7, the area right of and below button 6's corner, at least 60
					// pixels each way, sends the # key; any other tap moves the cursor through
					// jumpTo.
					int r = Math.max(60, GameData.frames[GameData.frameSlot][3]);
					int s = Math.max(60, GameData.frames[GameData.frameSlot][4]);
					int t = canvasHeight - GameData.frames[GameData.frameSlot][4] + GameData.frames[GameData.frameSlot][6];
					short u = GameData.frames[GameData.frameSlot][5];
					
					if(n > canvasWidth - u - r && n < canvasWidth &&
						o > t && o < canvasHeight)
					{
						keyPressed('#');
						return;
					}
					else
					{
						jumpTo(n, o);
					}
					return;
				}
				else if(n > 0 && n < GameData.menuButtonWidth && o > 0 && o < GameData.menuButtonHeight)
				{
					// Outside states 7 and 12, a tap in the top-left menu button area, sized by
					// GameData, also sends #.
					keyPressed('#');
					return;
				}
			}
		}
		pointerX = n;
		pointerY = o;
		dragDx = 0;
		dragDy = 0;
		
		if (paused && !suspended && !exiting)
			resume();
		else
			releaseButton(findButton(n, o), n, o);
	}
	
	/**
	 * Handles one move event. The movement is added to the frame's drag delta; if the pointer has
	 * crossed into another button, selectButton switches to it, and otherwise the drag scrolls
	 * according to the state and mode.
	 */
	protected void pointerDragged(int n, int o)
	{
		if (suspended || exiting)
			return;
		
		// Any drag cancels a pending scroll request.
		if(pendingScroll != 0)
			pendingScroll = 0;
		
		if (paused)
			return;
		
		// dragDx and dragDy hold movement since processDrag last cleared them, which it does once
		// per frame.
		dragDx += n - pointerX;
		dragDy += o - pointerY;
		pointerX = n;
		pointerY = o;
		
		if (dragCancelled)
		{
			dragDx = 0;
			dragDy = 0;
			return;
		}
		
		int p = findButton(n, o);
		
		if(selectedButton != p)
		{
			selectButton(p, selectedButton);
		}
		else
		{
			if(state == 6)
			{
				// Outside the strip modes, once the drag counts as movement, it steps the menu
				// selection while the menu is open and otherwise moves the camera to the pointer.
				if(GameData.mode != 0 && GameData.mode != 2 &&
					GameData.mode != 4 && GameData.mode != 5 &&
					GameData.mode != 6)
				{
					if(pointerMoved)
					{
						if(menuOpen)
						{
							if(dragDy > 0)
								GameMidlet.canvas.keyPressed(-1);
							else if(dragDy < 0)
								GameMidlet.canvas.keyPressed(-2);
						}
						else
						{
							updateCamera(n, o);
						}
					}
				}
				else
				{
					if(scrollLock > 0)
					{
						// Counts only mostly vertical movement: |dy| - |dx| must exceed |dy| / 2.
						// So dy 10 with dx 4 passes (6 > 5), while dx 6 fails (4 > 5 is false).
						if(pointerY > 0 && pointerY < canvasHeight && Math.abs(dragDy) - Math.abs(dragDx) > Math.abs(dragDy / 2))
							scrollY += dragDy;
						
						if(dragDy > 0)
							GameMidlet.canvas.keyPressed(-1);
						else if(dragDy < 0)
							GameMidlet.canvas.keyPressed(-2);
					}
					else if(sliderStart != 0)
					{
						short q = GameData.frames[GameData.frameSlot][3];
						// The same test horizontally: dx 10 with dy 4 passes, and dy 6 fails.
						if(Math.abs(dragDx) - Math.abs(dragDy) > Math.abs(dragDx / 2))
							scrollX += dragDx;
						
						if(n > GameData.slotLeft + 10 && n <= canvasWidth - q &&
							o <= canvasHeight - 10 && o >= GameData.slotTop)
						{
							if(pointerMoved)
							{
								// The strip scrolls only when its items are wider than the area,
								// and it is held between slotScrollMin and slotLeft; the clamp
								// after each step removes any overshoot.
								if(GameData.slotItems.length * GameData.frames[GameData.frameSlot][3] > GameData.slotAreaWidth)
								{
									if(scrollX > 0)
									{
										if(GameData.slotScroll < GameData.slotLeft)
											GameData.slotScroll += dragDx;
										if(GameData.slotScroll > GameData.slotLeft)
											GameData.slotScroll = GameData.slotLeft;
									}
									else if(scrollX < 0)
									{
										if(GameData.slotScroll > GameData.slotScrollMin)
											GameData.slotScroll += dragDx;
										if(GameData.slotScroll < GameData.slotScrollMin)
											GameData.slotScroll = GameData.slotScrollMin;
									}
								}
							}
						}
						else
						{
							// Leaving the strip area ends the strip drag: the strip snaps to a
							// slot boundary and the drag totals and sliderStart are reset.
							if(GameData.slotItems.length * GameData.frames[GameData.frameSlot][3] > GameData.slotAreaWidth)
								GameData.slotScroll = snapScroll();
							
							if(n < canvasWidth - q)
								pointerMoved = false;
							
							scrollX = 0;
							scrollY = 0;
							dragDx = 0;
							dragDy = 0;
							sliderStart = 0;
						}
					}
				}
			}
			else
			{
				scrollByDrag(p, pointerX, pointerY);
			}
		}
	}
	
	/**
	 * Prepares buttonsAlt for n buttons, reusing the array when the size matches, and marks every
	 * entry unused; addButton then fills it from index 0.
	 */
	static void allocButtons(int n)
	{
		if(buttonsAlt == null || buttonsAlt.length != n)
		{
			buttonsAlt = new int[n][3];
			if(altLayout)
				buttonsActive = buttonsAlt;
		}
		clearButtons();
	}
	
	//Each button packs y/x, height/width and id/type as high/low 16-bit halves
	static void buildButtons()
	{
		// Builds seven buttons over the play screen from the current sizes. Button 0 covers the
		// whole screen with type 2 and id 0, and because findButton scans from the end, every
		// other button takes precedence over it.
		if(buttonsDefault == null)
			buttonsDefault = new int[7][3];
		
		buttonsDefault[0][0] = 0;
		buttonsDefault[0][1] =
			((short)canvasHeight << 16) & 0xFFFF0000 | (short)canvasWidth & 0xFFFF;
		buttonsDefault[0][2] = 2;
		
		int r = Math.max(32, GameData.frames[GameData.frameAction][3]);
		int s = Math.max(32, GameData.frames[GameData.frameAction][4]);
		
		// Button 1 is centred at the bottom, at least 32 pixels wide, and as tall as the action
		// frame plus one fonts[2] line.
		buttonsDefault[1][0] =
			(((short)canvasHeight - GameData.frames[GameData.frameAction][4] - fonts[2].getHeight() - 1) << 16) & 0xFFFF0000
			| (short)(canvasWidth - r) / 2 & 0xFFFF;
		buttonsDefault[1][1] =
			(((short)s) + fonts[2].getHeight() + 1) << 16 & 0xFFFF0000 | (short)r & 0xFFFF;
		// -393209 splits into a high half of -6 and a low half of 7: type 7 with id -6, so
		// releasing this button calls keyPressed(-6).
		buttonsDefault[1][2] = -393209;
		
		// Button 2 spans the slot strip; -327675 is id -5 with type 5.
		buttonsDefault[2][0] =
			((short)GameData.slotTop) << 16 & 0xFFFF0000 | (short)GameData.slotLeft & 0xFFFF;
		buttonsDefault[2][1] =
			((short)GameData.slotHeight) << 16 & 0xFFFF0000 | (short)canvasWidth & 0xFFFF;
		buttonsDefault[2][2] = -327675;
		
		// Button 3 covers the text box inside its padding, down to 6 pixels above the strip;
		// -65528 is type 8 with id -1.
		buttonsDefault[3][0] =
			((short)GameData.boxTop + GameData.boxPadY) << 16 & 0xFFFF0000 | (short)GameData.boxLeft + GameData.boxPadX & 0xFFFF;
		buttonsDefault[3][1] =
			((short)GameData.slotTop - GameData.boxTop - GameData.boxPadY - 6) << 16 & 0xFFFF0000 | (short)GameData.boxWidth & 0xFFFF;
		buttonsDefault[3][2] = -65528;
		
		// Button 4 is the page column at x 0; -65535 is type 1 with id -1.
		buttonsDefault[4][0] =
			((short)GameData.pageTop) << 16 & 0xFFFF0000 | 0;
		buttonsDefault[4][1] =
			((short)GameData.pageHeight) << 16 & 0xFFFF0000 | (short)GameData.pageWidth & 0xFFFF;
		buttonsDefault[4][2] = -65535;
		
		r = Math.max(60, GameData.frames[GameData.frameSlot][3]);
		s = Math.max(60, GameData.frames[GameData.frameSlot][4]);
		
		int t = canvasHeight - GameData.frames[GameData.frameSlot][4] + GameData.frames[GameData.frameSlot][6];
		short u = GameData.frames[GameData.frameSlot][5];
		
		// Buttons 5 and 6 are bottom corner targets of at least 60 by 60, placed at the slot
		// frame's column-5 offset from the left and right edges. Button 6 gets -458751, which is
		// type 1 with id -7.
		buttonsDefault[5][0] = 
			((short)t) << 16 & 0xFFFF0000 | ((short)u) & 0xFFFF;
		buttonsDefault[5][1] =
			((short)s) << 16 & 0xFFFF0000 | ((short)r) & 0xFFFF;
		buttonsDefault[5][2] = -65535;
		
		buttonsDefault[6][0] = 
			((short)t) << 16 & 0xFFFF0000 | (((short)canvasWidth - u - r) & 0xFFFF);
		buttonsDefault[6][1] = 
			((short)s) << 16 & 0xFFFF0000 | ((short)r) & 0xFFFF;
		buttonsDefault[6][2] = -458751;
		
		if(altLayout == false)
			buttonsActive = buttonsDefault;
	}
	
	/**
	 * A type of -1 marks an entry empty, so findButton skips it.
	 */
	static void clearButtons()
	{
		if(buttonsAlt != null)
		{
			int n = buttonsAlt.length;
			while (--n >= 0)
				buttonsAlt[n][2] = -1;
		}
		buttonCount = 0;
		dragDx = 0;
		dragDy = 0;
	}
	
	/**
	 * Packs a rectangle and a type/id into the next free alternate entry. It returns false once
	 * maxButtons + 2 entries are used or the array is full. Values are cut to 16 bits: x -4 is
	 * stored as 0xFFFC and read back as -4, while 40000 would wrap.
	 */
	static boolean addButton(int x, int y, int w, int h, int type, int id)
	{
		if (buttonCount >= GameMidlet.maxButtons + 2 || buttonsAlt == null || buttonsAlt.length <= buttonCount)
			return false;
		
		buttonsAlt[buttonCount][0] = ((short)y << 16 & 0xFFFF0000) | ((short)x & 0xFFFF);
		buttonsAlt[buttonCount][1] = ((short)h << 16 & 0xFFFF0000) | ((short)w & 0xFFFF);
		buttonsAlt[buttonCount][2] = ((short)id << 16 & 0xFFFF0000) | ((short)type & 0xFFFF);
		buttonCount++;
		
		return true;
	}
	
	/**
	 * Consumes the frame's drag delta once per frame, before the state's input handling runs.
	 */
	static void processDrag()
	{
		if (GameMidlet.uiActive)
		{
			if(dragDy != 0)
			{
				// List scrolling is held between listTop and -(listHeight - viewHeight - listTop);
				// with listTop 40, listHeight 500 and viewHeight 300 that range is -160 to 40. A
				// list that fits its view does not scroll.
				if(GameMidlet.listHeight > GameMidlet.viewHeight)
				{
					GameMidlet.listScroll += dragDy;
					
					int n = GameMidlet.listTop;
					int o = (GameMidlet.listHeight - GameMidlet.viewHeight - GameMidlet.listTop) * -1;
					if(GameMidlet.listScroll > n)
						GameMidlet.listScroll = n;
					else if(GameMidlet.listScroll < o)
						GameMidlet.listScroll = o;
				}
			}
		}
		else
		{
			if(!(state == 10 || state == 8
				|| GameData.mode == 0 || GameData.mode == 2 || GameData.mode == 4))
			{
				scrollX += dragDx;
				scrollY += dragDy;
			}
			// Movement counts once 5 pixels are reached in total or within a single frame; most
			// tap handling requires this flag to still be false.
			if(Math.abs(scrollX) >= 5 || Math.abs(scrollY) >= 5)
				pointerMoved = true;
			else if(Math.abs(dragDx) >= 5 || Math.abs(dragDy) >= 5)
				pointerMoved = true;
		}
		dragDx = 0;
		dragDy = 0;
	}
	
	/**
	 * Called when a drag moves onto a different button. It takes up the new button's effect, drops
	 * the previous button's scroll request, and then applies the slider lock and cancel rules.
	 */
	void selectButton(int newButton, int prevButton)
	{
		selectedButton = newButton;
		
		short n = -1;
		short o = -1;
		
		if(newButton >= 0)
		{
			n = (short)(buttonsActive[newButton][2] & 65535);
			short p = (short)((buttonsActive[newButton][2] & 4294901760L) >> 16);
			
			switch (n)
			{
				case 0:
					GameMidlet.selectedIndex = p;
					// A list row becomes the UI selection at once but is not kept as the selected
					// button, so a release on a row reached by dragging does not activate it.
					selectedButton = prevButton;
					break;
				case 3:
					pendingScroll = p & 0xFFFF;
					break;
				case 4:
					pendingScroll = p << 16;
					break;
			}
		}
		if(prevButton >= 0)
		{
			o = (short)(buttonsActive[prevButton][2] & 65535);
			switch (o)
			{
				case 3:
				case 4:
					pendingScroll = 0;
					break;
			}
		}
		// Moving from the full-screen type 2 button onto a scroll button locks the slider. Moving
		// from a scroll button back onto type 2 without that lock cancels the drag until release.
		if((n == 3 || n == 4) && o == 2)
			sliderLocked = true;
		
		if(sliderLocked == false && (o == 3 || o == 4) && n == 2)
		{
			dragCancelled = true;
			dragDx = 0;
			dragDy = 0;
		}
	}
	
	/**
	 * States 8 and 10 scroll by dragging. Movement is added to scrollY (in state 8 only in the
	 * lower two-thirds of the screen), and each drag event also sends one step key: -1 for
	 * downward movement and -2 for upward.
	 */
	void scrollByDrag(int n, int x, int y)
	{
		switch (state)
		{
			case 8:
				if(y > (canvasHeight / 3) && y < canvasHeight)
				{
					scrollY += dragDy;
				}
				if(dragDy > 0)
					GameMidlet.canvas.keyPressed(-1);
				else if(dragDy < 0)
					GameMidlet.canvas.keyPressed(-2);
				break;
		case 10:
			if(y > 0 && y < canvasHeight)
			{
				scrollY += dragDy;
			}
			if(dragDy > 0)
				GameMidlet.canvas.keyPressed(-1);
			else if(dragDy < 0)
				GameMidlet.canvas.keyPressed(-2);
			break;
		}
	}
	
	/**
	 * Records the pressed button and starts its effect: a scroll request for types 3 and 4, the
	 * strip's starting scroll for type 5, and the press y as scrollLock for text-box button 3.
	 */
	void pressButton(int newButton, int x, int y)
	{
		selectedButton = newButton;
		if(newButton == -1)
			return;
		
		short n = (short)(buttonsActive[newButton][2] & 65535);
		short o = (short)((buttonsActive[newButton][2] & 4294901760L) >> 16);
		
		switch (n)
		{
			case 3:
				pendingScroll = o & 0xFFFF;
				break;
			case 4:
				pendingScroll = o << 16;
				break;
			case 5:
				sliderStart = GameData.slotScroll;
				break;
			case 8:
				if(newButton == 3)
					scrollLock = y;
				break;
		}
	}
	
	/**
	 * Completes a touch. States 8 and 10 go to handleTap; otherwise the button must still be the
	 * selected one and not cancelled, and its type decides the action. All drag and selection
	 * state is reset at the end.
	 */
	void releaseButton(int newButton, int x, int y)
	{
		// In state 12 touches go to mapView instead, unless the UI is shown over it.
		if(state == 12 && !GameMidlet.uiActive)
			return;
		
		if(GameMidlet.uiActive == false && (state == 8 || state == 10))
		{
			handleTap(newButton, x, y);
		}
		else if(newButton >= 0 && selectedButton == newButton && !dragCancelled)
		{
			short u = (short)(buttonsActive[newButton][2] & 65535);
			short v = (short)((buttonsActive[newButton][2] & 4294901760L) >> 16);
			
			switch (u)
			{
				// Rows below the visible list area are ignored, and a second tap on the already
				// selected row sends -5.
				case 0:
					if(y < GameMidlet.listTop + GameMidlet.viewHeight)
					{
						if(GameMidlet.selectedIndex == v)
						{
							keyPressed(-5);
							break;
						}
						GameMidlet.selectedIndex = v;
					}
					break;
				case 1:
					if(pointerMoved == false)
					{
						if(GameMidlet.uiActive == false)
						{
							// Untouched taps on type 1 work as follows. Id 10 sends -5 and button
							// 4 picks a page row. Button 5 cycles modes: others go to 6, 6 goes to
							// 5 when something is selected, and 5 goes back to 6 unless the
							// previous mode was 2. Anything else sends its id as a key code.
							if(v == 10)
							{
								keyPressed(-5);
							}
							else if(newButton == 4)
							{
								selectPage(x, y);
							}
							else
							{
								if(GameData.mode != 4 && GameData.mode != 5 && GameData.mode != 6 && newButton == 5)
								{
									GameData.setMode(6);
								}
								else if(GameData.mode == 6 && newButton == 5)
								{
									if(GameData.selection.size() > 0)
										GameData.setMode(5);
								}
								else if(GameData.mode == 5 && newButton == 5)
								{
									if(GameData.previousMode != 2)
										GameData.setMode(6);
								}
								else
								{
									keyPressed(v);
								}
							}
						}
						else keyPressed(v);
					}
					else if(GameData.mode == 0 || GameData.mode == 2 || GameData.mode == 4)
					{
						// A release after dragging in modes 0, 2 and 4 snaps the strip instead.
						if(GameData.slotItems.length * GameData.frames[GameData.frameSlot][3] > GameData.slotAreaWidth)
							GameData.slotScroll = snapScroll();
					}
					break;
				case 2:
					if(state != 10 && state != 8 && !pointerMoved)
						handleTap(newButton, x, y);
					break;
				case 3:
				case 4:
					pendingScroll = 0;
					break;
				case 5:
					// Strip taps pick a slot in modes 0, 2 and 4. After a drag that moved the
					// strip from its start and away from the left rest position, the strip snaps
					// to a slot.
					if(GameData.mode != 0 && GameData.mode != 2 && GameData.mode != 4)
					{
						handleTap(newButton, x, y);
					}
					else if(pointerMoved == false)
					{
						selectSlotAt(GameData.slotLeft, GameData.slotScroll, x, y);
					}
					else if(sliderStart != GameData.slotScroll && scrollLock < 0 &&
						GameData.slotScroll != GameData.slotLeft &&
						GameData.slotItems.length * GameData.frames[GameData.frameSlot][3] > GameData.slotAreaWidth)
					{
						GameData.slotScroll = snapScroll();
					}
					break;
				case 7:
					keyPressed(v);
					break;
				case 8:
					if(GameData.mode == 0 || GameData.mode == 2 || GameData.mode == 4)
					{
						if(dragDy > 0)
							GameMidlet.canvas.keyPressed(-1);
						else if(dragDy < 0)
							GameMidlet.canvas.keyPressed(-2);
					}
					break;
			}
		}
		selectedButton = -1;
		sliderLocked = false;
		dragCancelled = false;
		pointerMoved = false;
		dragDx = 0;
		dragDy = 0;
		scrollX = 0;
		scrollY = 0;
		scrollLock = -1;
		sliderStart = 0;
	}
	
	/**
	 * Gives how far list rows have moved up: listTop 40 and listScroll -60 give 100, so a row
	 * drawn 100 pixels higher is still hit.
	 */
	static int scrollOffset()
	{
		if(GameMidlet.uiActive)
		{
			return (GameMidlet.listScroll - GameMidlet.listTop) * -1;
		}
		return 0;
	}
	
	/**
	 * Returns the highest-index enabled button whose rectangle, edges included, holds the point,
	 * or -1. The halves are read back through short casts, so negative coordinates survive
	 * packing.
	 */
	static int findButton(int x, int y)
	{
		if (buttonsActive == null)
			return -1;
		
		int r = buttonsActive.length;
		while (--r >= 0)
		{
			if((short)(buttonsActive[r][2] & 65535) >= 0)
			{
				short s = (short)(buttonsActive[r][0] & 65535);
				int t = (short)((buttonsActive[r][0] & 4294901760L) >> 16);
				short u = (short)(buttonsActive[r][1] & 65535);
				short v = (short)((buttonsActive[r][1] & 4294901760L) >> 16);
				
				if((short)(buttonsActive[r][2] & 65535) == 0)
					t -= scrollOffset();
				
				if(x >= s && x <= s + u && y >= t && y <= t + v)
					return r;
			}
		}
		
		return -1;
	}
	
	/**
	 * Switches between the addButton layout and the fixed play buttons, clearing the selection,
	 * drag and pending scroll so nothing carries over.
	 */
	static void setAltLayout(boolean n)
	{
		if(n)
		{
			buttonsActive = buttonsAlt;
			altLayout = true;
		}
		else
		{
			buttonsActive = buttonsDefault;
			altLayout = false;
		}
		dragCancelled = false;
		selectedButton = -1;
		dragDx = 0;
		dragDy = 0;
		pendingScroll = 0;
	}
	
	////	GRAPHICS	////////////////////////////////////////////////////////////////////
	
	static void renderHud(Graphics n)
	{
		// Positions are computed 2 pixels in from the bottom-right for the corner frame in state 7
		// or mode -1, and at the strip for the slot frame in mode 3, or in mode -1 outside state
		// 7; both are clipped below the top band.
		if (state == 7 || GameData.mode == -1)
		{
			int m = canvasWidth - GameData.frames[spriteSlotR][3] - 2;
			int o = canvasHeight - GameData.frames[spriteSlotR][4] - 2;
			GameData.drawFrameClipped(n, spriteSlotR, 2, m, o, 0, GameData.clipTop, GameData.clipWidth, GameData.clipHeight);
		}
		if ((state != 7 && GameData.mode == -1) || GameData.mode == 3)
		{
			int m = GameData.slotLeft;
			int o = GameData.slotTop + 2;
			GameData.drawFrameClipped(n, GameData.frameSlot, 38, m, o, 0, GameData.clipTop, GameData.clipWidth, GameData.clipHeight);
		}
	}
	
	/**
	 * Moves the camera point to the touch in map pixels, keeps it so the view stays inside the
	 * map, then puts the cursor on the cell under it. With 32-pixel tiles, 20 columns and viewCols
	 * 8, cameraX is held between 16 and 640 - 16 - 224 = 400, so map x 500 gives 400 and column
	 * 12. Always returns false.
	 */
	public boolean updateCamera(int x, int y)
	{
		GameData.cameraX = -GameData.viewOffsetX + x;
		GameData.cameraY = -GameData.viewOffsetY + y;
		
		if(GameData.cameraX < GameData.tileWidth / 2)
			GameData.cameraX = GameData.tileWidth / 2;
		if(GameData.cameraX > (GameData.mapCells[0].length * GameData.tileWidth) - (GameData.tileWidth / 2) - (GameData.viewCols - 1) * GameData.tileWidth)
			GameData.cameraX = (GameData.mapCells[0].length * GameData.tileWidth) - (GameData.tileWidth / 2) - (GameData.viewCols - 1) * GameData.tileWidth;
		if(GameData.cameraY < GameData.tileHeight / 2)
			GameData.cameraY = GameData.tileHeight / 2;
		if(GameData.cameraY > (GameData.mapCells.length * GameData.tileHeight) - (GameData.tileHeight / 2) - (GameData.viewRows - 1) * GameData.tileHeight)
			GameData.cameraY = (GameData.mapCells.length * GameData.tileHeight) - (GameData.tileHeight / 2) - (GameData.viewRows - 1) * GameData.tileHeight;
		
		GameData.cursorCol = (byte)(GameData.cameraX / GameData.tileWidth);
		GameData.cursorRow = (byte)(GameData.cameraY / GameData.tileHeight);
		return false;
	}
	
	/**
	 * Handles taps that are not plain button activations; always returns false.
	 */
	public boolean handleTap(int touchIndex, int touchX, int touchY)
	{
		if(!GameMidlet.uiActive)
		{
			switch (state)
			{
				case 6:
					// In state 6, a tap on the cursor's tile confirms with -5 except in modes 0
					// and 2; other taps move the camera unless the mode is 0, 2 or 4.
					if(isCentered(touchX, touchY) && GameData.mode != 0 && GameData.mode != 2)
					{
						keyPressed(-5);
					}
					else if(GameData.mode != 0 && GameData.mode != 2 && GameData.mode != 4)
					{
						updateCamera(touchX, touchY);
					}
					break;
				case 8:
					// State 8 reacts only in the lower two-thirds of the screen: a tap sends -6,
					// and a drag sends one step key.
					int u = canvasHeight / 3;
					if(touchX > 0 && touchX < canvasWidth && touchY > u && touchY < canvasHeight)
					{
						if(pointerMoved == false)
						{
							keyPressed(-6);
						}
						else
						{
							if(dragDy > 0)
								GameMidlet.canvas.keyPressed(-1);
							else if(dragDy < 0)
								GameMidlet.canvas.keyPressed(-2);
						}
					}
					break;
				case 10:
					if(touchX > 0 && touchX < canvasWidth && touchY > 0 && touchY < canvasHeight)
					{
						if(pointerMoved == false)
						{
							// In state 10, only an untouched tap on button 5 sends -6.
							if(touchIndex == 5)
							{
								keyPressed(-6);
							}
						}
						else
						{
							if(dragDy > 0)
								GameMidlet.canvas.keyPressed(-1);
							else if(dragDy < 0)
								GameMidlet.canvas.keyPressed(-2);
						}
					}
					break;
			}
		}
		return false;
	}
	
	/**
	 * True when the point, minus the view offset, lies within half a tile of the camera point on
	 * both axes; with 32-pixel tiles that means under 16 pixels each way.
	 */
	boolean isCentered(int x, int y)
	{
		int p = x - GameData.viewOffsetX;
		int q = y - GameData.viewOffsetY;

		return Math.abs(q - GameData.cameraY) < GameData.tileHeight / 2 && Math.abs(p - GameData.cameraX) < GameData.tileWidth / 2;
	}
	
	int selectPage(int n, int o)
	{
		int p = GameData.pageIndex;
		// Row from tap y: pageTop 48, pagePadY 16 and rows of 56 put y 150 in row 1; the padding
		// below the last row counts as row 3. A second tap on the same row opens its list if not
		// empty, or confirms in mode 5.
		GameData.pageIndex = Math.min(3, (o - GameData.pageTop - GameData.pagePadY) / GameData.pageRowHeight);
		
		if(GameData.mode == 5)
		{
			if(p == GameData.pageIndex)
				keyPressed(-5);
		}
		else if(p == GameData.pageIndex)
		{
			switch (GameData.pageIndex)
			{
				case 0:
					if(GameData.pageLists[0].size() > 0)
						GameData.openList(GameData.pageLists[0]);
					break;
				case 1:
					if(GameData.pageLists[1].size() > 0)
						GameData.openList(GameData.pageLists[1]);
					break;
				case 2:
					if(GameData.pageLists[2].size() > 0)
						GameData.openList(GameData.pageLists[2]);
					break;
				case 3:
					if(GameData.pageLists[3].size() > 0)
						GameData.openList(GameData.pageLists[3]);
					break;
			}
		}
		return GameData.pageIndex;
	}
	
	/**
	 * Turns a tap on the strip into a slot index, but only when the strip rests at a snap
	 * position; otherwise the previous selection is kept. With slotLeft 4, overflow 16 and
	 * 40-pixel slots, w is 12. At scroll -52, -52 % 40 is -12, so x 50 gives 1 + 62 / 40 = 2; at
	 * the rest scroll 4, x 50 gives 46 / 40 = 1.
	 */
	byte selectSlotAt(int scrollLeft, int scroll, int pointX, int pointY)
	{
		short u = GameData.frames[GameData.frameSlot][3];
		byte v = GameData.selectedSlot;
		final int w = GameData.slotOverflow - scrollLeft;
		
		if(scroll % u == -w)
			GameData.selectedSlot = (byte)(Math.abs(scroll / u) + (pointX + w) / u);
		else if(scroll % u == scrollLeft - u || scroll % u == scrollLeft)
			GameData.selectedSlot = (byte)(Math.abs(scroll - scrollLeft) / u + (pointX - scrollLeft) / u);
		
		// Taps past the strip or beyond the last item restore the previous slot. Otherwise the
		// slot is selected: a repeat confirms with -5, and a new slot previews a move in mode 0 or
		// an action in mode 2.
		if(pointX > GameData.slotAreaWidth + scrollLeft - 1 || GameData.selectedSlot > GameData.slotItems.length - 1)
		{
			GameData.selectedSlot = v;
		}
		else
		{
			GameData.selectSlot();
			if(v == GameData.selectedSlot)
				keyPressed(-5);
			else if(GameData.mode == 0)
				GameData.previewMove();
			else if(GameData.mode == 2)
				GameData.previewAction();
		}
		return GameData.selectedSlot;
	}
	
	/**
	 * Turns on the fixed buttons a mode needs by rewriting their type/id word, with -1 disabling.
	 * Modes -1, 1 and 3 use the full screen, the action button and corner 5; modes 0 and 2 the
	 * strip and text box; mode 4 the text box, page column and corner 5; modes 5 and 6 the page
	 * column and corner 5. Button 6 is never changed here.
	 */
	void applyModeButtons()
	{
		switch (GameData.mode)
		{
			case -1:
			case 1:
			case 3:
				buttonsDefault[0][2] = 2;
				buttonsDefault[1][2] = -393209;
				buttonsDefault[2][2] = -1;
				buttonsDefault[3][2] = -1;
				buttonsDefault[4][2] = -1;
				// -327679 makes corner 5 type 1 with id -5; the later cases use -393215, which is
				// type 1 with id -6.
				buttonsDefault[5][2] = -327679;
				break;
			case 0:
			case 2:
				buttonsDefault[0][2] = -1;
				buttonsDefault[1][2] = -1;
				buttonsDefault[2][2] = -327675;
				buttonsDefault[3][2] = -65528;
				buttonsDefault[4][2] = -1;
				buttonsDefault[5][2] = -1;
				break;
			case 4:
				buttonsDefault[0][2] = -1;
				buttonsDefault[1][2] = -1;
				buttonsDefault[2][2] = -1;
				buttonsDefault[3][2] = -65528;
				buttonsDefault[4][2] = -65535;
				buttonsDefault[5][2] = -393215;
				break;
			case 5:
			case 6:
				buttonsDefault[0][2] = -1;
				buttonsDefault[1][2] = -1;
				buttonsDefault[2][2] = -1;
				buttonsDefault[3][2] = -1;
				buttonsDefault[4][2] = -65535;
				buttonsDefault[5][2] = -393215;
				break;
		}
	}
	
	/**
	 * Returns -1 when the strip, measured from slotLeft, lies more than half a slot past a
	 * boundary in the negative direction, and 0 otherwise. With slotLeft 4 and 40-pixel slots,
	 * slotScroll -30 gives -26 % 40 = -26, which is below -20, so the result is -1.
	 */
	int snapOffset()
	{
		int n = 0;
		final short o = GameData.frames[GameData.frameSlot][3];
		
		if((GameData.slotScroll + GameData.slotLeft) % o < -o / 2)
			--n;
		
		return n;
	}
	
	/**
	 * Rounds slotScroll to a slot boundary, shifted by slotLeft - slotOverflow. Continuing the
	 * example, (-26 / 40 - 1) * 40 + (4 - 16) = -52, while slotScroll -10 gives 0 * 40 - 12 = -12.
	 */
	int snapScroll()
	{
		return ((GameData.slotScroll + GameData.slotLeft) / GameData.frames[GameData.frameSlot][3] + snapOffset())
			* GameData.frames[GameData.frameSlot][3] + (GameData.slotLeft - GameData.slotOverflow);
	}
	
	/**
	 * Maps a tap to a map cell by scaling the whole map to the screen, keeps it inside the map and
	 * moves the cursor there. At width 240 with 20 columns each cell is 12 pixels wide, so x 130
	 * selects column 10.
	 */
	void jumpTo(int n, int o)
	{
		int p = canvasWidth / GameData.mapCells[0].length;
		int q = canvasHeight / GameData.mapCells.length;
		byte r = (byte)(n / p);
		byte s = (byte)(o / q);
		
		if(r < 0)
			r = 0;
		else if(r > GameData.mapCells[0].length - 1)
			r = (byte)(GameData.mapCells[0].length - 1);
		if(s < 0)
			s = 0;
		else if(s > GameData.mapCells.length - 1)
			s = (byte)(GameData.mapCells.length - 1);
		
		GameData.cursorCol = r;
		GameData.cursorRow = s;
		GameData.snapCursor();
		GameData.updateSelection();
	}
	
	////	DEFAULT KEY HANDLING	//////////////////////////////////////////////////////
	
	protected void keyPressed(int n)
	{
		if(suspended)
			return;
		// While the exit message is up, any key ends the application.
		if(exiting)
		{
			game.destroyApp(false);
			return;
		}
		
		// Every key is released first, so only the newly pressed key counts as down; this
		// updateKeys settles the actions from the previous key states before the new key is set.
		clearKeys();
		updateKeys();
		
		int p = -1;
		// Key codes map to key indices 0 to 18, and indexToKeyCode is the reverse mapping.
		// Unlisted codes leave p at -1 and set nothing.
		switch (n)
		{
			case -7:
				p = 17;
				break;
			case -6:
				p = 18;
				break;
			case -5:
				p = 4;
				break;
			case -4:
				p = 2;
				break;
			case -3:
				p = 1;
				break;
			case -2:
				p = 3;
				break;
			case -1:
				p = 0;
				break;
			case '#':
				p = 15;
				break;
			case '*':
				p = 16;
				break;
			case '0':
				p = 5;
				break;
			case '1':
				p = 6;
				break;
			case '2':
				p = 7;
				break;
			case '3':
				p = 8;
				break;
			case '4':
				p = 9;
				break;
			case '5':
				p = 10;
				break;
			case '6':
				p = 11;
				break;
			case '7':
				p = 12;
				break;
			case '8':
				p = 13;
				break;
			case '9':
				p = 14;
				break;
		}
		if(p >= 0)
		{
			// In states 1 and 2, a mapped key only clears splashStartTime, which makes state 2
			// show its next image at once.
			if(state != 2 && state != 1)
			{
				keyState[p] = 20;
				keyTimer[p] = 0;
			}
			else
			{
				splashStartTime = 0;
			}
		}
		
		// With the menu open in states 6 and 8, the raw code is also stored for handleInput to
		// pass to handleMenuKey. -5 is the empty value there, so a -5 press is never forwarded.
		if(menuOpen == true)
		{
			if(state == 6 || state == 8)
			{
				GameMidlet.pendingKey = n;
			}
		}
	}
	
	/**
	 * Platform repeats are ignored; repeating comes from the delay column of actionTable in
	 * updateKeys.
	 */
	protected void keyRepeated(int n)
	{
	}
	
	/**
	 * Sets the key's timer to 10, which the next updateKeys turns into the released state 10.
	 */
	protected void keyReleased(int n)
	{
		if(suspended)
			return;
		if(exiting)
		{
			game.destroyApp(false);
			return;
		}
		
		switch (n)
		{
			default:
				break;
			case -7:
				keyTimer[17] = 10;
				break;
			case -6:
				keyTimer[18] = 10;
				break;
			case -5:
				keyTimer[4] = 10;
				break;
			case -4:
				keyTimer[2] = 10;
				break;
			case -3:
				keyTimer[1] = 10;
				break;
			case -2:
				keyTimer[3] = 10;
				break;
			case -1:
				keyTimer[0] = 10;
				break;
			case '#':
				keyTimer[15] = 10;
				break;
			case '*':
				keyTimer[16] = 10;
				break;
			case '0':
				keyTimer[5] = 10;
				break;
			case '1':
				keyTimer[6] = 10;
				break;
			case '2':
				keyTimer[7] = 10;
				break;
			case '3':
				keyTimer[8] = 10;
				break;
			case '4':
				keyTimer[9] = 10;
				break;
			case '5':
				keyTimer[10] = 10;
				break;
			case '6':
				keyTimer[11] = 10;
				break;
			case '7':
				keyTimer[12] = 10;
				break;
			case '8':
				keyTimer[13] = 10;
				break;
			case '9':
				keyTimer[14] = 10;
				break;
		}
	}
	
	/**
	 * Marks every key for release on the next updateKeys.
	 */
	static void clearKeys()
	{
		for(int n = 0; n < 20; ++n)
		{
			keyTimer[n] = 10;
		}
	}
	
	//Key states: 20 just pressed, 30 still held, 10 released; action states: 5 pressed, 15 held, 10 repeated, 0 up
	static void updateKeys()
	{
		// Actions are settled from the key states before the keys advance, so a key read at 20
		// gives action state 5 now and moves to 30 afterwards.
		for(int n = 0; n < actionCount; ++n)
		{
			short[] o = actionTable[n];
			int p = actionIndex(o[0]);
			int q = o.length;
			boolean r = false;
			boolean s = false;
			for(int t = 3; t < q; ++t)
			{
				short u = o[t];
				if (keyState[u] == 20)
					s = true;
				else if (keyState[u] == 30)
					r = true;
			}
			if (s)
			{
				actionState[p] = 5;
				actionTime[p] = System.currentTimeMillis();
			}
			else if (r)
			{
				// A key held past the row's delay gives 10, otherwise 15. actionTime is not
				// renewed, so once the delay has passed the action reports 10 every frame; action
				// 9 held for 600 ms is at 10, and isActionHeld is true for it because its mode is
				// 15.
				if ((actionTime[p] + o[2]) < System.currentTimeMillis())
					actionState[p] = 10;
				else
					actionState[p] = 15;
			}
			else
			{
				actionState[p] = 0;
			}
		}
		
		for(int n = 0; n < 20; ++n)
		{
			if (keyState[n] == 20)
				keyState[n] = 30;
			
			// A timer of 10 or 40 releases the key; keyReleased and clearKeys both set 10.
			if (keyTimer[n] == 10 || keyTimer[n] == 40)
			{
				keyState[n] = 10;
				keyTimer[n] = 0;
			}
		}
	}
	
	/**
	 * Linear search by action id, returning -1 when absent; the ids in actionTable are unique, so
	 * the row found is the only match.
	 */
	static int actionIndex(int n)
	{
		int o = -1;
		
		for(int p = actionCount - 1; p >= 0; --p)
		{
			short[] q = actionTable[p];
			if (n == q[0])
			{
				o = p;
				break;
			}
		}
		return o;
	}
	
	/**
	 * True on the frame an action is pressed, and on later frames past its repeat delay only if
	 * the row's mode column is 15, as for action 9. The held state 15 and the released state 0
	 * give false.
	 */
	static boolean isActionHeld(int n)
	{
		boolean o = false;

		int p = actionIndex(n);
		if(p >= 0)
		{
			o = actionState[p] == 5;
			if(!o)
			{
				short[] q = actionTable[p];

				if (actionState[p] == 10)
					o = q[1] == 15;
			}
		}
		
		return o;
	}
	
	static int keyCodeToText(int n)
	{
		// Unknown codes, including indexToKeyCode's default, map to -1.
		for (int o = 0; o < keyCodeMap.length; ++o)
			if(keyCodeMap[o][0] == n)
				return keyCodeMap[o][1];
		return -1;
	}
	
	/**
	 * Inverse of keyPressed's mapping from key codes to key indices; any other index returns a
	 * code that no key uses.
	 */
	static int indexToKeyCode(int n)
	{
		switch (n)
		{
			default:
				return 0xf0f0f0f0;
			case 0:
				return -1;
			case 1:
				return -3;
			case 2:
				return -4;
			case 3:
				return -2;
			case 4:
				return -5;
			case 5:
				return 48;
			case 6:
				return 49;
			case 7:
				return 50;
			case 8:
				return 51;
			case 9:
				return 52;
			case 10:
				return 53;
			case 11:
				return 54;
			case 12:
				return 55;
			case 13:
				return 56;
			case 14:
				return 57;
			case 15:
				return 35;
			case 16:
				return 42;
			case 17:
				return -7;
			case 18:
				return -6;
		}
	}
	
	/**
	 * Returns the keyCodeMap values for the keys bound to action n, or null when n is not in
	 * actionTable or its row lists no keys. Action 1 is bound to key indices 0 and 7, which are
	 * codes -1 and 50, so the result is 90 and 93.
	 */
	static int[] getKeyLabels(int n)
	{
		int o = -1;
		
		short[] p = null;
		for(o = 0; o < actionTable.length; ++o)
		{
			if(actionTable[o][0] == n)
			{
				p = actionTable[o];
				break;
			}
		}
		if(p == null)
			return null;
		
		int q = p.length - 3;
		if(q == 0)
			return null;
		
		int[] r = new int[q];
		for(o = 0; o < q; ++o)
			r[o] = keyCodeToText(indexToKeyCode(p[3+o]));
		return r;
	}
	
	////	TEXT DRAWING	////////////////////////////////////////////////////////////////
	
	public static void drawStyledText(Graphics n, int o, int p, String q, int r)
	{
		// Text boxes take 10 shorts each in textBoxes: x, y, width, height, style bits, visible
		// flag, then bound x, y, width and height. Box r starts at r * 10, so the 100 shorts hold
		// boxes 0 to 9.
		short s = textBoxes[r * 10 + 4];
		short t = textBoxes[r * 10 + 0];
		short u = textBoxes[r * 10 + 1];
		int v = textBoxes[r * 10 + 2];
		int w = textBoxes[r * 10 + 3];
		
		boolean x = (s & 256) == 256;
		boolean y = ((s & 128) == 128);
		boolean z = ((s & 512) == 512);
		
		// Style 256 narrows the clip to the bound rectangle: a box at x 30 with width 100, inside
		// bounds at x 20 with width 80, keeps x 30 and cuts the width to 70.
		if (x)
		{
			short A = textBoxes[r * 10 + 6];
			short B = textBoxes[r * 10 + 7];
			int C = (A + textBoxes[r * 10 + 8]);
			int D = (B + textBoxes[r * 10 + 9]);
			
			int E = (t + v);
			int F = (u + w);
			
			if (t < A)
				t = A;
			if (u < B)
				u = B;
			if (E > C)
				v -= E - C;
			if (F > D)
				w -= F - D;
		}
		
		n.setClip(t, u, v, w);
		// Style 128 draws an eight-way outline in colour value 3 and then the text in the current
		// colour; style 512 draws a single copy one pixel down and right as a shadow.
		if (y)
		{
			int G = n.getColor();
			
			n.setColor(3);
			
			n.drawString(q, o + 1, p + 1, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o + 1, p, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o + 1, p - 1, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o, p + 1, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o, p - 1, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o - 1, p + 1, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o - 1, p, Graphics.TOP | Graphics.LEFT);
			n.drawString(q, o - 1, p - 1, Graphics.TOP | Graphics.LEFT);
			
			n.setColor(G);
			
			n.drawString(q, o, p, Graphics.TOP | Graphics.LEFT);
		}
		else if (z)
		{
			int G = n.getColor();
			
			n.setColor(3);
			
			n.drawString(q, o + 1, p + 1, Graphics.TOP | Graphics.LEFT);
			
			n.setColor(G);
			
			n.drawString(q, o, p, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			n.drawString(q, o, p, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * The font argument is not used; drawLines has already set the font on the Graphics.
	 */
	public static void drawStyledText(String n, int o, int p, int q, Graphics r, Font s)
	{
		drawStyledText(r, o, p, n, q);
	}
	
	/**
	 * drawText and drawLines draw a box only while this flag is 1.
	 */
	public static void setTextVisible(int n, boolean o)
	{
		if(o == true)
			textBoxes[n * 10 + 5] = 1;
		else
			textBoxes[n * 10 + 5] = 0;
	}
	
	/**
	 * Stores the rectangle that style 256 clips to.
	 */
	public static void setTextBounds(int n, int o, int p, int q, int r)
	{
		textBoxes[n * 10 + 6] = (short) o;
		textBoxes[n * 10 + 7] = (short) p;
		textBoxes[n * 10 + 8] = (short) q;
		textBoxes[n * 10 + 9] = (short) r;
	}
	
	/**
	 * Sets position, size and style, and always makes the box visible.
	 */
	public static void setTextStyle(int n, int o, int p, int q, int r, int s)
	{
		textBoxes[n * 10 + 0] = (short) o;
		textBoxes[n * 10 + 1] = (short) p;
		textBoxes[n * 10 + 2] = (short) q;
		textBoxes[n * 10 + 3] = (short) r;
		textBoxes[n * 10 + 4] = (short) s;
		
		setTextVisible(n, true);
	}
	
	/**
	 * Sets the horizontal and vertical speeds and restarts the offset at 0.
	 */
	public static void setTextScroll(int n, int o, int p)
	{
		textScroll[n * 3 + 0] = (short) o;
		textScroll[n * 3 + 1] = (short) p;
		textScroll[n * 3 + 2] = 0;
	}
	
	/**
	 * Wraps to the box width when style bit 32 is set; otherwise the string is drawn as one line
	 * through the shared singleLine array.
	 */
	public static void drawText(String n, int o, Font p, Graphics q)
	{
		if (textBoxes[o * 10 + 5] == 1)
		{
			boolean r = ((textBoxes[o * 10 + 4] & 32) == 32);
			String[] s;
			
			if (r)
				s = GameMidlet.wrapText(n, p, textBoxes[o * 10 + 2], 0);
			else
			{
				s = singleLine;
				s[0] = n;
			}
			drawLines(s, o, p, q);
		}
	}
	
	/**
	 * Draws the lines of a visible box. Bits 1, 2 and 4 choose left, right or centred x for each
	 * line, and bit 8 shifts y by half the space beside one line's height. Bit 32 skips lines that
	 * fall outside the box, bit 16 scrolls overflowing text, and bit 64 makes that scroll stop at
	 * the ends.
	 */
	public static void drawLines(String[] n, int o, Font p, Graphics q)
	{
		if (textBoxes[o * 10 + 5] == 1)
		{
			short u;
			short r = textBoxes[o * 10 + 4];
			int t = 0, v = 0;
			int x = (textBoxes[o * 10 + 1]);
			short y = (textBoxes[o * 10 + 2]);
			short z = (textBoxes[o * 10 + 3]);
			int A = p.getHeight();
			
			// With box height 48 and a 16-pixel font, y moves down 16.
			if ((r & 8) == 8)
				x += (z - A) / 2;
			
			// Overflow is judged from the total line height and from the width of the first line
			// only.
			int E = n.length * A;
			int F = p.stringWidth(n[0]);
			
			boolean G = ((r & 1) == 1);
			boolean H = ((r & 2) == 2);
			boolean I = ((r & 4) == 4);
			boolean J = ((r & 16) == 16);
			boolean K = ((r & 64) == 64);
			boolean L = ((r & 32) == 32);
			
			boolean M = textScroll[o * 3 + 0] != 0;
			
			u = (textScroll[o * 3 + 0]);
			int O = (textScroll[o * 3 + 1]);
			
			int P = 0;
			int Q = -1;

			// Without bit 64 the text runs on. When the first line is wider than the box and the
			// offset has travelled that width less the box width plus 20, Q becomes the width plus
			// 20, and a second copy is drawn Q to the right so the text wraps around. Vertically,
			// the offset is set back to the box height once it reaches the total text height.
			if (!K)
			{
				if (J)
				{
					int R = F - y + 20;
					int S = textScroll[o * 3 + 2];
					if (S < 0)
						S = -S;
					
					if (F > y)
					{
						P = 1;
						if (S >= R)
							Q = F + 20;
					}
					else if (O == 0)
						textScroll[o * 3 + 2] = 0;
					
					if (E > z)
					{
						P = 1;
						if (E <= S)
							textScroll[o * 3 + 2] = (short) z;
					}
					else if (u == 0)
						textScroll[o * 3 + 2] = 0;
				}
			}
			else
			{
				if (J)
				{
					if (F > y)
					{
						P = 1;
					}
					else if (O == 0)
						textScroll[o * 3 + 2] = 0;
					
					if (E > z)
					{
						P = 1;
					}
					else if (u == 0)
						textScroll[o * 3 + 2] = 0;
				}
			}
			
			// With bit 64, the offset is held between box height minus text height and 0, and
			// textScrollDir records which limit was hit.
			if (K && P != 0)
			{
				short T = textScroll[o * 3 + 2];
				int U = z - E;
				
				textScrollDir[o] = 0;
				if (T < U)
				{
					textScroll[o * 3 + 2] = (short) U;
					textScrollDir[o] = 1;
				}
				if (T > 0)
				{
					textScroll[o * 3 + 2] = 0;
					textScrollDir[o] = 2;
				}
			}
			
			q.setFont(p);
			
			for (int i = 0; i < n.length; i++)
			{
				int W = p.stringWidth(n[i]);
				
				if (W > v)
					v = W;
				
				// For a 60-pixel line in a box at x 10 with width 100, right alignment gives x 50
				// and centring gives x 30; a centred line wider than the box starts at the box x.
				if (G)
				{
					t = textBoxes[o * 10 + 0];
				}
				else if (H)
				{
					t = (textBoxes[o * 10 + 0] + (y - W));
				}
				else if (I)
				{
					t = textBoxes[o * 10 + 0] + ((y - W) >> 1);
					if (t < textBoxes[o * 10 + 0])
						t = textBoxes[o * 10 + 0];
				}
				
				// A non-zero horizontal speed adds the offset to x; otherwise the offset moves the
				// lines vertically.
				int X = x;
				if (M)
				{
					u = textScroll[o * 3 + 0];
					if (u != 0)
					{
						t += textScroll[o * 3 + 2];
						if (W > y)
						{
							// Once the second copy has reached the box's left edge, the offset
							// returns to 0, putting the first copy there instead.
							if (!((t + Q) > textBoxes[o * 10 + 0]) && Q != -1)
								textScroll[o * 3 + 2] = 0;
						}
					}
				}
				else
					X += textScroll[o * 3 + 2];
				
				boolean Y = true;
				if (L)
				{
					int aa = X + (i * A);
					if (aa < x)
						Y = false;
					if (aa + A > x + z)
						Y = false;
				}
				
				if (Y)
				{
					drawStyledText(n[i], t, X + (i * A), o, q, p);
					if (Q > 0)
						drawStyledText(n[i], t + Q, X + (i * A), o, q, p);
				}
			}
			
			// Each call advances the offset by the horizontal speed, or by the vertical speed when
			// the horizontal one is 0, but only while the text overflows and bit 64 is clear.
			if (P != 0)
			{
				if (!K)
				{
					if (u != 0)
						textScroll[o * 3 + 2] += u;
					else
						textScroll[o * 3 + 2] += O;
				}
			}
		}
	}
	
	
	////	Message display	////////////////////////////////////////////////////////////////////////////
	
	void showMessage(int width, int height, boolean isStartup)
	{
		// A width greater than the height sets exiting at start-up and suspended later, unless
		// exiting is already set; 320 by 240 triggers it, while 240 by 320 clears suspended.
		if(width > height)
		{
			if(isStartup)
				exiting = true;
			else if(!exiting)
				suspended = true;
			
			if(messageLines == null)
			{
				String n;
				if(exiting)
					n = GameMidlet.getText(262156);
				else
					n = GameMidlet.getText(262155);
				
				//Wrap the text only once it is loaded
				if(!n.equals(""))
				{
					messageLines = GameMidlet.wrapText(n, fonts[2], canvasWidth - 10, 0);
				}
			}
	
			if(messageLines != null && !exiting)
			{
				//Pause normally
				game.pauseApp();
			}
		}
		else
		{
			//If not exiting, clear suspended state
			if(!exiting)
				suspended = false;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	
	public GameCanvas(GameMidlet n)
	{
		// The orientation is checked before the back buffer is made, so starting wider than tall
		// sets exiting at once; while the message text is still empty, paint wraps it later.
		game = n;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		
		showMessage(canvasWidth, canvasHeight, true);
		
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		backGraphics = backBuffer.getGraphics();
	}
	
	/**
	 * When suspended or exiting, draws the message over black. Otherwise it renders the active
	 * state or the map view into the back buffer and copies it, then draws the UI layer into the
	 * same buffer and copies again, so the UI covers the state drawing.
	 */
	public void paint(Graphics n)
	{
		if(suspended || exiting)
		{
			n.setClip(0, 0, canvasWidth, canvasHeight);
			n.setColor(0);
			n.fillRect(0, 0, canvasWidth, canvasHeight);
			
			n.setColor(0xFFFFFF);
			n.setFont(fonts[2]);
			
			if(messageLines != null)
			{
				int o = messageLines.length;
				int p = fonts[2].getHeight() + 2;
				// Centres the block of lines: with an 18-pixel step, 3 lines start at half the
				// height minus 27.
				int q = (canvasHeight >> 1) - ((o * p) >> 1);
				for(int r = 0; r < o; ++r)
				{
					n.drawString(messageLines[r], canvasWidth >> 1, q, Graphics.HCENTER | Graphics.TOP);
					q += p;
				}
			}
			else
			{
				try
				{
					String o;
					if(exiting)
						o = GameMidlet.getText(262156);
					else
						o = GameMidlet.getText(262155);
					
					//Wrap the text only once it is loaded
					if(!o.equals(""))
					{
						messageLines = GameMidlet.wrapText(o, fonts[2], canvasWidth - 10, 0);
						
						//Pause the game
						if(!exiting) pause();
					}
				}
				catch(Exception p) { }
			}
			return;
		}
		
		if(stateActive)
		{
			if(state == 12 && mapView != null)
			{
				mapView.draw(backGraphics);
				
				n.setClip(0, 0, canvasWidth, canvasHeight);
				n.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				renderState(backGraphics);
				
				n.setClip(0, 0, canvasWidth, canvasHeight);
				n.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		if(GameMidlet.uiActive)
		{
			// The backdrop needs frameTransform, which exists only after the frame table has been
			// read.
			if(GameData.frameTransform != null)
				GameData.drawBackdrop(backGraphics);
			GameMidlet.drawScreen(backGraphics);
			
			n.setClip(0, 0, canvasWidth, canvasHeight);
			n.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Reads the action states once per frame and dispatches by precedence: the back action 13 (key
	 * -7), then the menu toggle 11 (the 0 key), then per-state handling, then menu scrolling. UI
	 * navigation and forwarded menu keys follow, and updateKeys closes the frame.
	 */
	void handleInput()
	{
		if(!paused)
		{
			if(isActionHeld(13) && GameMidlet.uiActive == false && menuOpen == false)
			{
				// In a sub-mode, the back action steps out: modes 0, 2 and 3 return to -1 and drop
				// the selection and path; modes 1 and 4 return to the previous mode; modes 5 and 6
				// return to mode 2 if that was the previous mode, else to -1.
				if(GameData.mode != -1)
				{
					switch (GameData.mode)
					{
						case 0:
						case 2:
						case 3:
							GameData.setMode(-1);
							GameData.selection = new Vector();
							GameData.path = null;
							break;
						case 1:
						case 4:
						case 5:
						case 6:
							if(GameData.mode != 5 && GameData.mode != 6)
							{
								GameData.setMode(GameData.previousMode);
							}
							else
							{
								if(GameData.previousMode == 2)
									GameData.setMode(GameData.previousMode);
								else
									GameData.setMode(-1);
							}
							GameData.selectSlot();
							break;
					}
				}
				else if(GameData.levelOver == false)
				{
					// At mode -1, unless the level is over, the screen history is cleared and the
					// pause UI (screen 6) opens; in state 12 the map view handles it instead.
					GameMidlet.history.removeAllElements();
					if(state == 12 && mapView != null)
						mapView.handleInput();
					else GameMidlet.showScreen(6);
					
					GameMidlet.uiActive = true;
					setAltLayout(true);
				}
			}
			else if(isActionHeld(11) && GameMidlet.uiActive == false && state != 12)
			{
				// Toggles the in-game menu; music stops while it is open. The chapter map has none.
				menuOpen = !menuOpen;
				
				if(menuOpen == true)
				{
					GameMidlet.stopMusic();
					
					GameData.objectiveScroll = 0;
				}
				else
				{
					GameMidlet.playMusic(2);
				}
			}
			else if(menuOpen == false && GameMidlet.uiActive == false)
			{
				processDrag();
				
				if(state == 12 && mapView != null)
				{
					mapView.handleInput();
				}
				else
				{
					switch (state)
					{
						case 6:
							if(menuOpen == false && GameMidlet.uiActive == false)
								GameData.handleLevelInput();
							break;
						case 7:
							if(menuOpen == false && GameMidlet.uiActive == false)
								GameData.handleOverviewInput();
							break;
						case 8:
							if(menuOpen == false && GameMidlet.uiActive == false)
							{
								if(pointerMoved == false)
									GameData.setSkillLine(0);
								else
								{
									// Drag distance becomes whole lines: half a fonts[2] line per
									// step in state 8, and a full line in state 10. With a
									// 16-pixel font, scrollY 20 gives 2 lines in state 8 and 1 in
									// state 10; less than one step leaves scrollY to keep adding
									// up.
									int n = scrollY / (fonts[2].getHeight() / 2);
									if(n == 0)
										return;
									GameData.setSkillLine(Math.abs(n));
									scrollY = 0;
								}
							}
							break;
						case 10:
							if(menuOpen == false && GameMidlet.uiActive == false)
							{
								if(pointerMoved == false)
									GameData.setShopLine(0);
								else
								{
									int n = scrollY / fonts[2].getHeight();
									if(n == 0)
										return;
									GameData.setShopLine(Math.abs(n));
									scrollY = 0;
								}
							}
							break;
						case 11:
							// The error screen opens screen 2 on any of actions 12, 13, 9 or 10.
							if(isActionHeld(12)
								|| isActionHeld(13)
								|| isActionHeld(9)
								|| isActionHeld(10))
							{
								GameMidlet.openScreen(2);
							}
							break;
					}
				}
			}
			else if(menuOpen == true && GameMidlet.uiActive == false)
			{
				processDrag();
				
				// The up and down actions scroll the objectives one line at a time, never below 0
				// and never past the last screenful.
				if(isActionHeld(1) && GameData.objectiveScroll > 0)
					--GameData.objectiveScroll;
				if(isActionHeld(2))
				{
					int m = 0;
					for(int n = 0; n < GameData.objectiveLines.length; ++n)
						m += GameData.objectiveLines[n].length;
					if(GameData.objectiveScroll + GameData.menuLines < m)
						++GameData.objectiveScroll;
				}
			}
		}
		else if(GameMidlet.uiActive == false && isActionHeld(25))
		{
			// While paused, only action 25, bound to the 0 key, acts, and it resumes the game.
			resume();
		}
		
		// The star-key test at the end of this block sees keyState 20 only on the update right
		// after a press, since updateKeys then moves it to 30, so starPresses counts separate
		// presses; the tenth opens screen 73, and as starPresses is never reset this happens once.
		if(GameMidlet.uiActive)
		{
			processDrag();
			
			// UI navigation: action 21 moves to the next item and 20 to the previous, 22 selects,
			// and 23 and 24 (key codes -6 and -7) open their target screen or fall back to select
			// and back.
			if(isActionHeld(21))
				GameMidlet.nextItem();
			if(isActionHeld(20))
				GameMidlet.previousItem();
			
			if(isActionHeld(23))
			{
				if(GameMidlet.leftTarget >= 0)
					GameMidlet.openScreen(GameMidlet.leftTarget);
				else GameMidlet.select();
			}
			if(isActionHeld(22))
				GameMidlet.select();
			if(isActionHeld(24))
			{
				if(GameMidlet.rightTarget >= 0)
					GameMidlet.openScreen(GameMidlet.rightTarget);
				else GameMidlet.back();
			}
			
			//The tenth press of the star key on screen 6
			if(GameMidlet.screenId == 6 && keyState[16] == 20 && ++starPresses == 10)
				GameMidlet.showScreen(73);
		}
		else if(menuOpen == true && GameMidlet.pendingKey != -5 &&
			(state == 6 || state == 8))
		{
			GameMidlet.handleMenuKey(GameMidlet.pendingKey);
			GameMidlet.pendingKey = -5;
		}
		// updateKeys runs last, so a key pressed since the previous frame reaches action state 5
		// in time for the next frame's checks.
		updateKeys();
	}
	
	/**
	 * Going to the background pauses through pause(), which opens the menu or the pause dialog.
	 */
	public void hideNotify()
	{
		pause();
	}
	
	public void showNotify() { }
	
	/**
	 * Leaves the pause. From the dialog it returns to the UI, staying paused if the UI is on
	 * screen 6 and playing music 1 except on screen 7. Otherwise it returns to play with music 2,
	 * or with no music while the menu is open. dialogOpen is always cleared.
	 */
	public void resume()
	{
		paused = false;
		if(dialogOpen)
		{
			GameMidlet.uiActive = true;
			setAltLayout(true);
			if(GameMidlet.screenId == 6)
				paused = true;
			if(GameMidlet.screenId != 7)
				GameMidlet.playMusic(1);
		}
		else
		{
			GameMidlet.uiActive = false;
			setAltLayout(false);
			if(menuOpen)
				GameMidlet.stopMusic();
			else GameMidlet.playMusic(2);
		}
		dialogOpen = false;
	}
	
	/**
	 * With the UI or dialog up, hides the UI and marks the game paused with the dialog, which
	 * renderState then draws; otherwise it only opens the in-game menu. Music stops in both cases.
	 */
	public void pause()
	{
		// No pausing while loading in state 1, nor in the splash or on the chapter map: the map
		// draws no menu, and one opened in the splash would still be open there.
		if(state == 1 || state == 2 || state == 12)
			return;
		
		if(GameMidlet.uiActive || dialogOpen)
		{
			paused = true;
			GameMidlet.uiActive = false;
			setAltLayout(false);
			dialogOpen = true;
			GameMidlet.stopMusic();
		}
		else
		{
			menuOpen = true;
			GameMidlet.stopMusic();
		}
	}
	
	//Main loop
	
	public void run()
	{
		// Each frame runs input, then the state or map-view update unless paused, then a repaint
		// that completes before continuing. A frame lasts at least 80 ms, so one that took 30 ms
		// sleeps 50.
		while (running)
		{
			handleInput();
			
			if (!paused)
			{
				if(state == 12 && mapView != null && !GameMidlet.uiActive)
					mapView.update();
				else updateState();
			}
			
			repaint();
			serviceRepaints();
			System.gc();
			
			long n = (System.currentTimeMillis() - lastFrameTime);
			if (n < 80)
				try { Thread.sleep(80 - n); } catch (Exception e) { }
			
			lastFrameTime = System.currentTimeMillis();
		}
		
		// After the loop ends, actions still in the pressed state are moved to 10.
		for(int n = 0; n < actionCount; ++n)
		{
			int o = actionIndex(actionTable[n][0]);
			if(actionState[o] == 5)
				actionState[o] = 10;
		}
	}
	
	/**
	 * Records the new size, re-checks the orientation message and recreates the back buffer.
	 * During play it re-lays out the current state's text, rewraps the objectives while the menu
	 * is open and reruns initConstants; with the UI or dialog showing it moves the menu slots to
	 * the new bottom instead.
	 */
	public void sizeChanged(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;
		
		// Dropping the exit lines makes them be wrapped again for the new width.
		if(exiting)
			messageLines = null;
		showMessage(width, height, false);
		
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		backGraphics = backBuffer.getGraphics();
		
		if(GameMidlet.uiActive == false && dialogOpen == false)
		{
			if(state == 8)
				GameData.layoutSkillText(GameMidlet.getText(GameData.skillTextId));
			else if(state == 7)
				GameData.layoutOverview();
			else if (state == 10)
				GameData.setShopLine(GameData.shopLine);
			
			if(menuOpen == true && state != 12)
			{
				GameData.objectiveLines = new String[GameData.objectiveTexts.length][];
				for (int n = 0; n < GameData.objectiveTexts.length; ++n)
					GameData.objectiveLines[n] = GameMidlet.wrapText(GameMidlet.getText(GameData.objectiveTexts[n]), fonts[1], canvasWidth - GameData.menuLeft * 2 - GameData.menuIndent, 0);

				GameData.objectiveScroll = 0;
			}
			
			initConstants();
		}
		else
		{
			for (int c = 0; c < 6; ++c)
			{
				// Slots holding the soft-key frame sit 66 pixels above the bottom, and all others
				// 74.
				if (menuSlots[c][2] == frameSoftKey)
					menuSlots[c][1] = (canvasHeight - 66);
				else menuSlots[c][1] = (canvasHeight - 74);
			}
		}
	}

	/**
	 * Work for the loading states, keyed by the same codes enterState passes to LoadingTask: 1 for
	 * start-up, 5 for restore and 9 for the next level.
	 */
	public void handleEvent(int n)
	{
		switch(n)
		{
			case 1:
				try
				{
					// Order matters: initConstants needs the frames from loadGameData, and
					// markAllImages needs the layout set by initConstants.
					loader.progress = 0;
					GameMidlet.loadSettings();
					String o = System.getProperty("microedition.locale");
					if(o != null) o = o.toUpperCase();
					GameMidlet.setLocale(o);
					if(exiting) return;
					mapView = new MapView(game);
					loader.progress = 10;
					loadGameData();
					loader.progress = 50;
					
					if(GameMidlet.hasRecord(1))
						GameData.loadRecord(1);
					
					loader.progress = 60;
					
					// Each of the six settings is reset to the default before the layout is
					// computed.
					for (int c = 0; c < 6; ++c)
						GameData.setSetting(c, GameData.defaultSetting());
					
					initConstants();
					GameData.initLayout();
					markAllImages();
					
					loader.progress = 90;
					GameMidlet.finishLoading();
				}
				catch(Exception p)
				{
					// Any failure resets the bar and switches to state 11, which shows text 61.
					loader.progress = 0;
					setState(11);
				}
				break;
			case 5:
				GameData.resetLevel();
				if(GameData.restoreGame() == true)
				{
					// Chapter 1 starts nothing here. Other chapters record and save the level
					// position, set lastChapter only when the chapter is not 0, and begin the
					// level with argument 3 for chapter 0 and 2 otherwise.
					if(GameData.currentChapter != 1)
					{
						if(GameData.currentChapter != 0)
							GameData.lastChapter = GameData.currentChapter;
						GameData.chapterPosition[GameData.currentChapter] = (byte)GameData.currentLevel;
						GameData.saveProgress(1);
						int p = 2;
						if(GameData.currentChapter == 0)
							p = 3;
						GameData.beginLevel(p);
					}
					GameMidlet.playMusic(2);
					// Buttons are rebuilt before play begins so they match the current sizes.
					buildButtons();
					setState(6);
				}
				else
				{
					// If restoring fails, screen 72 is shown with the UI layout.
					GameMidlet.showScreen(72);
					GameMidlet.uiActive = true;
					setAltLayout(true);
				}
				break;
			case 9:
				if(GameData.loadNextLevel() == true)
				{
					GameMidlet.playMusic(2);
					buildButtons();
					setState(6);
				}
				else
				{
					GameMidlet.showScreen(72);
					GameMidlet.uiActive = true;
					setAltLayout(true);
				}
				break;
		}
	}
}
