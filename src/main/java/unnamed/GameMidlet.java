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
		GameCanvas.running = false;
		stopMusic();
		notifyDestroyed();
	}
	
	////	TEXTS	////////////////////////////////////////////////////////////////////
	
	static void setLocale(String n)
	{
		InputStream o = null;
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
				if(s == '\n' || s == -1)
				{
					String t = r.toString();
					int u = t.indexOf('=');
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
		if(texts == null) return "";
		String o = (String)texts.get(new Integer(n));
		return o == null ? "" : o;
	}
	
	static String[] wrapText(String n, Font o, int p, int q)
	{
		Vector r = new Vector();
		int s = 0;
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
				while(w > 0 && o.stringWidth(u.substring(0, w)) > p)
					w = u.lastIndexOf(' ', w - 1);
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
		if(n != null && n.length > 0) GameCanvas.optionFlag = n[0] != 0;
	}
	
	static void finishLoading()
	{
		GameCanvas.loader.progress = 100;
	}
	
	////	SOUND	////////////////////////////////////////////////////////////////////
	
	static void playMusic(int n)
	{
	}
	
	static void stopMusic()
	{
	}
	
	////	SCREENS	////////////////////////////////////////////////////////////////////
	
	static void showScreen(int n)
	{
		screenId = n;
	}
	
	static void openScreen(int n)
	{
	}
	
	static void back()
	{
	}
	
	static void nextItem()
	{
	}
	
	static void previousItem()
	{
	}
	
	static void select()
	{
	}
	
	static void drawScreen(Graphics n)
	{
	}
	
	static void handleMenuKey(int n)
	{
	}
}
