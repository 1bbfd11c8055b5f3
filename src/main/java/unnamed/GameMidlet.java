/*
 * Starts the game and runs its menus. It loads localized texts from key=value resources, keeps
 * small byte arrays in one record store per number, plays looping music and drives a stack of menu
 * screens. showScreen builds parallel rows and actions for a screen id and lays them out.
 * nextItem, previousItem and showSelected move and scroll the selection, and select passes the
 * chosen action to run. run changes the canvas state, opens a screen (pushing the current id onto
 * history) or closes the UI, while back pops history. The menu state lives in static fields shared
 * with GameCanvas and GameData, and drawScreen paints it and re-registers touch buttons on each
 * frame.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet
{
	static GameMidlet instance = null;
	static GameCanvas canvas = null;
	static Hashtable texts = null;
	static boolean uiActive = false;
	
	//Menu screens
	static int screenId = 0;
	static int selectedIndex = 0;
	static int leftTarget = -1;
	static int rightTarget = -1;
	static int listTop = 0;
	static int listHeight = 0;
	static int viewHeight = 0;
	static int listScroll = 0;
	static int pendingKey = -5;
	static Vector history;
	static final int maxButtons = 12;
	
	//Sound
	static Player currentPlayer = null;
	
	protected void startApp()
	{
		// startApp runs again when the MIDlet resumes after pauseApp, so this check keeps a second
		// canvas and game thread from being built.
		if(instance != null) return;
		
		instance = this;
		GameCanvas.fonts = new Font[] {
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
		};
		GameCanvas.palette = new int[] {
			0xFFFFFF, 0x000000, 0x808080, 0x202040, 0xFFD040,
			0x40A040, 0xC04040, 0x4060C0, 0xFFFFFF
		};
		history = new Vector();
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		// The state is set before the thread starts, so the loop's first pass already sees state
		// 1.
		GameCanvas.setState(1);
		GameCanvas.gameThread = new Thread(canvas);
		GameCanvas.gameThread.start();
	}
	
	public void pauseApp()
	{
		canvas.pause();
	}
	
	public void destroyApp(boolean n)
	{
		// Clearing running lets the game thread's loop end; music is stopped before the MIDlet
		// reports itself destroyed.
		GameCanvas.running = false;
		stopMusic();
		notifyDestroyed();
	}
	
	////	TEXTS	////////////////////////////////////////////////////////////////////
	
	static void setLocale(String n)
	{
		InputStream o = null;
		// Only the first two characters of the locale pick the file; a null or shorter locale, or
		// a missing file, falls back to EN.txt.
		if(n != null && n.length() >= 2)
			o = instance.getClass().getResourceAsStream("/lang/" + n.substring(0, 2) + ".txt");
		if(o == null)
			o = instance.getClass().getResourceAsStream("/lang/EN.txt");
		
		Hashtable p = new Hashtable();
		try
		{
			InputStreamReader q = new InputStreamReader(o, "UTF-8");
			StringBuffer r = new StringBuffer();
			int s;
			do
			{
				s = q.read();
				// End of stream also flushes the buffer, so a last line without a trailing newline
				// is still parsed.
				if(s == '\n' || s == -1)
				{
					String t = r.toString();
					int u = t.indexOf('=');
					// u > 0 skips blank lines and lines with no key before '='. A key that is not
					// an integer throws, which ends parsing, but the entries read before it are
					// kept because texts is assigned after the catch.
					if(u > 0)
						p.put(Integer.valueOf(t.substring(0, u).trim()), replaceBreaks(t.substring(u + 1)));
					r.setLength(0);
				}
				else if(s != '\r') r.append((char)s);
			}
			while(s != -1);
			q.close();
		}
		catch(Exception v) { }
		texts = p;
	}
	
	/**
	 * Turns each literal backslash-n pair into a real line break, so "a\\nb" becomes two lines; a
	 * lone trailing backslash is kept as it is.
	 */
	static String replaceBreaks(String n)
	{
		StringBuffer o = new StringBuffer();
		for(int p = 0; p < n.length(); ++p)
		{
			if(n.charAt(p) == '\\' && p + 1 < n.length() && n.charAt(p + 1) == 'n')
			{
				o.append('\n');
				++p;
			}
			else o.append(n.charAt(p));
		}
		return o.toString();
	}
	
	static String getText(int n)
	{
		// A missing text or unloaded table gives "", so callers can draw or measure the result
		// without a null check.
		if(texts == null) return "";
		String o = (String)texts.get(new Integer(n));
		return o == null ? "" : o;
	}
	
	static String[] wrapText(String n, Font o, int p, int q)
	{
		Vector r = new Vector();
		int s = 0;
		// Using <= means text ending in '\n' yields a final empty line, and "" yields one empty
		// line; for example, "ab\n" gives "ab" and "".
		while(s <= n.length())
		{
			int t = n.indexOf('\n', s);
			if(t < 0) t = n.length();
			String u = n.substring(s, t);
			// Breaks at the last space that fits; a word wider than the line stands alone.
			while(o.stringWidth(u) > p)
			{
				int v = u.length();
				int w = u.lastIndexOf(' ', v - 1);
				// Steps back space by space until the prefix fits the width p.
				while(w > 0 && o.stringWidth(u.substring(0, w)) > p)
					w = u.lastIndexOf(' ', w - 1);
				// If no space gives a fitting prefix, the whole over-wide remainder is added as
				// one line.
				if(w <= 0) break;
				r.addElement(u.substring(0, w));
				u = u.substring(w + 1);
			}
			r.addElement(u);
			s = t + 1;
		}
		String[] x = new String[r.size()];
		r.copyInto(x);
		return x;
	}
	
	////	RECORDS	////////////////////////////////////////////////////////////////////
	
	static boolean hasRecord(int n)
	{
		return readRecord(n) != null;
	}
	
	static byte[] readRecord(int n)
	{
		try
		{
			// Each number n has its own store named "r" + n holding a single record at id 1; a
			// store that does not exist throws, and the catch turns that into null.
			RecordStore o = RecordStore.openRecordStore("r" + n, false);
			byte[] p = null;
			if(o.getNumRecords() > 0) p = o.getRecord(1);
			o.closeRecordStore();
			return p;
		}
		catch(Exception q) { return null; }
	}
	
	static void writeRecord(int n, byte[] o)
	{
		try
		{
			RecordStore p = RecordStore.openRecordStore("r" + n, true);
			// Overwrites record 1 when it exists, otherwise adds the first record, so the store
			// keeps one record.
			if(p.getNumRecords() > 0) p.setRecord(1, o, 0, o.length);
			else p.addRecord(o, 0, o.length);
			p.closeRecordStore();
		}
		catch(Exception q) { }
	}
	
	static void deleteRecord(int n)
	{
		try { RecordStore.deleteRecordStore("r" + n); }
		catch(Exception o) { }
	}
	
	static void loadSettings()
	{
		byte[] n = readRecord(0);
		// Record 0 holds one byte for the sound choice, as written by run for actions 11 and 12.
		if(n != null && n.length > 0) GameCanvas.soundOn = n[0] != 0;
	}
	
	static void finishLoading()
	{
		GameCanvas.loader.progress = 100;
	}
	
	////	SOUND	////////////////////////////////////////////////////////////////////
	
	static void playMusic(int n)
	{
		// With sound off this does nothing, and any music already playing is left running.
		if(!GameCanvas.soundOn || ResourceLoader.players[n] == null) return;
		stopMusic();
		try
		{
			currentPlayer = ResourceLoader.players[n];
			// A loop count of -1 makes the player repeat until stopped.
			currentPlayer.setLoopCount(-1);
			currentPlayer.start();
		}
		catch(Exception o) { }
	}
	
	static void stopMusic()
	{
		try
		{
			if(currentPlayer != null) currentPlayer.stop();
		}
		catch(Exception n) { }
		// Cleared even if stop throws, so a later call never stops a stale player.
		currentPlayer = null;
	}
	
	////	SCREENS	////////////////////////////////////////////////////////////////////
	
	static String[] titleLines = new String[0];
	static String[] rows = new String[0];
	static int[] actions = new int[0];
	static int leftLabel = 0;
	static int rightLabel = 0;
	static int rowHeight = 0;
	
	static void showScreen(int n)
	{
		screenId = n;
		leftTarget = -1;
		rightTarget = -1;
		leftLabel = 113;
		rightLabel = 111;
		// o is the text id of the title and 0 means no title. p and q stay index-aligned, so a
		// row's position selects its action; action 0 matches no case in run and marks a row as
		// text only.
		int o = 0;
		Vector p = new Vector();
		Vector q = new Vector();
		switch(n)
		{
			case 0:
				addRow(p, q, getText(105), 1);
				// Offered only while record 2 exists: action 8 saves progress with 2 and action 9
				// deletes it.
				if(hasRecord(2)) addRow(p, q, getText(106), 2);
				addRow(p, q, getText(107), 3);
				addRow(p, q, getText(108), 4);
				rightTarget = 2;
				rightLabel = 108;
				playMusic(1);
				break;
			case 1:
				o = 107;
				String[] r = wrapText(getText(122), GameCanvas.fonts[1], GameCanvas.canvasWidth - 20, 0);
				for(int s = 0; s < r.length; ++s) addRow(p, q, r[s], 0);
				// Text and actions of each control: move is the four arrow actions together.
				int[][] t = {{123, 1, 2, 3, 4}, {124, 10}, {125, 12}, {126, 13}, {127, 11}, {128, 19}, {129, 18}};
				for(int s = 0; s < t.length; ++s)
				{
					StringBuffer u = new StringBuffer(getText(t[s][0]) + ":");
					for(int v = 1; v < t[s].length; ++v)
					{
						int[] w = GameCanvas.getKeyLabels(t[s][v]);
						// getKeyLabels may return null, which adds no key names.
						for(int x = 0; w != null && x < w.length; ++x)
							u.append(' ').append(getText(w[x]));
					}
					addRow(p, q, u.toString(), 0);
				}
				leftLabel = 0;
				break;
			case 2:
				o = 115;
				addRow(p, q, getText(109), 5);
				addRow(p, q, getText(110), 6);
				break;
			case 6:
				o = 211;
				addRow(p, q, getText(116), 7);
				addRow(p, q, getText(117), 8);
				addRow(p, q, getText(118), 9);
				addRow(p, q, getText(119), 10);
				break;
			case 7:
				o = 114;
				addRow(p, q, getText(109), 11);
				addRow(p, q, getText(110), 12);
				rightLabel = 0;
				break;
			case 8:
				o = 141 + GameData.listKind;
				for(int s = 0; s < GameData.listEntries.size(); ++s)
					addRow(p, q, GameData.entryName(s), 13);
				break;
			case 72:
				o = 120;
				addRow(p, q, getText(112), 10);
				rightLabel = 0;
				break;
			case 73:
				addRow(p, q, getText(121), 14);
				break;
		}
		rows = new String[p.size()];
		p.copyInto(rows);
		actions = new int[q.size()];
		for(int s = 0; s < actions.length; ++s) actions[s] = ((Integer)q.elementAt(s)).intValue();
		
		Font y = GameCanvas.fonts[1];
		titleLines = o == 0 ? new String[0] : wrapText(getText(o), y, GameCanvas.canvasWidth - 20, 0);
		// Worked layout: with a font height of 16, two title lines and a canvas height of 320,
		// rowHeight is 24, listTop is 48 and viewHeight is 202; the bottom 70 pixels are left to
		// the soft keys.
		rowHeight = y.getHeight() + 8;
		listTop = titleLines.length * y.getHeight() + 16;
		viewHeight = GameCanvas.canvasHeight - listTop - 70;
		listHeight = rows.length * rowHeight;
		// listScroll is the screen y of row 0 and starts level with listTop.
		listScroll = listTop;
		selectedIndex = 0;
		// The sound question starts on the answer kept in record 0.
		if(n == 7 && hasRecord(0) && !GameCanvas.soundOn) selectedIndex = 1;
		
		// Each slot is {x, y, frame, transform}, the order in which drawScreen reads them; a
		// hidden soft key gets GameData.defaultSetting() instead.
		GameCanvas.menuSlots[0] = new int[] {0, GameCanvas.canvasHeight - 66, GameCanvas.frameSoftKey, 0};
		GameCanvas.menuSlots[1] = new int[] {GameCanvas.canvasWidth - 64, GameCanvas.canvasHeight - 66, GameCanvas.frameSoftKey, 2};
		if(leftLabel == 0) GameCanvas.menuSlots[0] = GameData.defaultSetting();
		if(rightLabel == 0) GameCanvas.menuSlots[1] = GameData.defaultSetting();
		// drawScreen registers one button per row and up to two soft-key buttons, hence the extra
		// two.
		GameCanvas.allocButtons(maxButtons + 2);
		// The key that opened the screen is used up, so the same press does not act on it too.
		GameCanvas.clearKeys();
		GameCanvas.updateKeys();
	}
	
	static void addRow(Vector n, Vector o, String p, int q)
	{
		n.addElement(p);
		o.addElement(new Integer(q));
	}
	
	static void openScreen(int n)
	{
		// Opened from outside the menus, as from the data error, the screen starts the UI.
		if(uiActive) history.addElement(new Integer(screenId));
		else setUi(true);
		showScreen(n);
	}
	
	static void setUi(boolean n)
	{
		// Closing the UI also ends the pause that screen 6 keeps after an interruption.
		if(!n) GameCanvas.paused = false;
		uiActive = n;
		GameCanvas.setAltLayout(n);
	}
	
	static void back()
	{
		// When history is empty, screen 6 resumes play through action 7 and screen 72 returns to
		// the title through action 10. Screens 0 and 7 cannot be left this way, and any other
		// screen closes the UI.
		if(history.size() > 0)
		{
			int n = ((Integer)history.lastElement()).intValue();
			history.removeElementAt(history.size() - 1);
			showScreen(n);
		}
		else if(screenId == 6) run(7);
		else if(screenId == 72) run(10);
		else if(screenId != 0 && screenId != 7) setUi(false);
	}
	
	static void nextItem()
	{
		if(rows.length == 0) return;
		// Wraps from the last row to 0. In previousItem, adding rows.length keeps the modulo from
		// going negative at 0.
		selectedIndex = (selectedIndex + 1) % rows.length;
		showSelected();
	}
	
	static void previousItem()
	{
		if(rows.length == 0) return;
		selectedIndex = (selectedIndex + rows.length - 1) % rows.length;
		showSelected();
	}
	
	static void showSelected()
	{
		// Keeps the selected row inside the view. With listTop 48, rowHeight 24 and viewHeight
		// 202, selecting row 9 at listScroll 48 puts its bottom at 288, past 250, so listScroll
		// becomes 250 - 240 = 10; wrapping back to row 0 gives y 10 < 48, so listScroll returns to
		// 48.
		int n = listScroll + selectedIndex * rowHeight;
		if(n < listTop) listScroll = listTop - selectedIndex * rowHeight;
		else if(n + rowHeight > listTop + viewHeight) listScroll = listTop + viewHeight - (selectedIndex + 1) * rowHeight;
	}
	
	static void select()
	{
		if(selectedIndex < actions.length) run(actions[selectedIndex]);
	}
	
	static void run(int n)
	{
		switch(n)
		{
			case 1:
				GameCanvas.setState(12);
				setUi(false);
				break;
			case 2:
				GameCanvas.setState(5);
				setUi(false);
				break;
			case 3:
				openScreen(1);
				break;
			case 4:
				openScreen(2);
				break;
			case 5:
				GameCanvas.setState(3);
				break;
			case 6:
				back();
				break;
			case 7:
				setUi(false);
				playMusic(2);
				break;
			case 8:
				GameData.saveProgress(2);
				GameCanvas.setState(4);
				history.removeAllElements();
				showScreen(0);
				break;
			case 9:
				setUi(false);
				deleteRecord(2);
				GameCanvas.setState(5);
				break;
			case 10:
				GameCanvas.setState(4);
				history.removeAllElements();
				showScreen(0);
				break;
			case 11:
			case 12:
				// Action 11 turns sound on and 12 turns it off; the choice is kept as one byte in
				// record 0, which loadSettings reads and showScreen uses to preselect the answer
				// on screen 7.
				GameCanvas.soundOn = n == 11;
				writeRecord(0, new byte[] {(byte)(n == 11 ? 1 : 0)});
				setUi(false);
				GameCanvas.setState(2);
				break;
			case 13:
				GameData.chooseEntry(selectedIndex);
				break;
			case 14:
				// Sets every objective state to 1 before leaving the menus.
				for(int o = 0; o < GameData.objectiveStates.length; ++o) GameData.objectiveStates[o] = 1;
				setUi(false);
				break;
		}
	}
	
	static void drawScreen(Graphics n)
	{
		int o = GameCanvas.canvasWidth;
		int p = GameCanvas.canvasHeight;
		Font q = GameCanvas.fonts[1];
		n.setFont(q);
		n.setClip(0, 0, o, p);
		for(int r = 0; r < titleLines.length; ++r)
			drawLabel(n, titleLines[r], o / 2, 8 + r * q.getHeight(), Graphics.HCENTER | Graphics.TOP);
		
		// Buttons are rebuilt on every draw, so touch areas follow the current screen's rows.
		GameCanvas.clearButtons();
		for(int r = 0; r < rows.length; ++r)
		{
			int s = listScroll + r * rowHeight;
			// Clipping to the list area stops scrolled rows from drawing over the title or soft
			// keys.
			n.setClip(0, listTop, o, viewHeight);
			if(r == selectedIndex)
			{
				n.setColor(GameCanvas.palette[7]);
				n.fillRect(10, s, o - 20, rowHeight - 2);
			}
			drawLabel(n, rows[r], o / 2, s + 4, Graphics.HCENTER | Graphics.TOP);
			GameCanvas.addButton(10, listTop + r * rowHeight, o - 20, rowHeight - 2, 0, r);
		}
		n.setClip(0, 0, o, p);
		
		// Soft keys: their sprite slots, the labels in the corners and their touch areas.
		int[] t = {leftLabel, rightLabel};
		for(int r = 0; r < 2; ++r)
		{
			int[] u = GameCanvas.menuSlots[r];
			// A soft key is skipped when its label is 0 or its slot has a negative frame.
			if(t[r] == 0 || u[2] < 0) continue;
			if(GameData.frameTransform != null)
			{
				// The slot's position and transform are written into GameData's frame tables
				// before drawFrame reads them.
				GameData.frameX[u[2]] = (short)u[0];
				GameData.frameY[u[2]] = (short)u[1];
				GameData.frameTransform[u[2]] = (byte)u[3];
				GameData.drawFrame(n, u[2], 0, 0, o, p);
				n.setClip(0, 0, o, p);
			}
			drawLabel(n, getText(t[r]), r == 0 ? 4 : o - 4, p - 4, (r == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM);
			// The soft-key buttons carry codes -6 and -7; handleMenuKey acts on -6.
			GameCanvas.addButton(u[0], u[1], 64, p - u[1], 1, r == 0 ? -6 : -7);
		}
	}
	
	static void drawLabel(Graphics n, String o, int p, int q, int r)
	{
		// A black copy drawn one pixel down and right gives the label a shadow under the
		// palette[0] text.
		n.setColor(0);
		n.drawString(o, p + 1, q + 1, r);
		n.setColor(GameCanvas.palette[0]);
		n.drawString(o, p, q, r);
	}
	
	static void handleMenuKey(int n)
	{
		// Only -6 closes the in-game menu and restarts track 2; other keys are ignored here.
		if(n == -6)
		{
			GameCanvas.menuOpen = false;
			playMusic(2);
		}
	}
}
