/*
 * Draws and drives a chapter map: a header names the current chapter, with arrows toward its
 * neighbours, and one row follows for each level of that chapter. Keys and taps change the chapter
 * index and a level cursor. Both input paths end in update, which clamps the cursor to
 * 0..chapterProgress[chapter], so the highlight never rests on a locked row. Choosing the
 * highlighted level through start deletes record 2, copies chapter and level into GameData and
 * switches the canvas to state 5.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapView
{
	int chapter = 0;
	int level = 0;
	
	public MapView(GameMidlet n)
	{
	}
	
	/**
	 * Y of the first level row: two font heights for the header plus 16 pixels. handleTouch uses
	 * the same value to tell header taps from row taps.
	 */
	int rowTop()
	{
		return GameCanvas.fonts[1].getHeight() * 2 + 16;
	}
	
	/**
	 * Row pitch is font height plus 10. The highlight box is drawn 4 pixels shorter, which leaves
	 * a gap between rows.
	 */
	int rowHeight()
	{
		return GameCanvas.fonts[1].getHeight() + 10;
	}
	
	void draw(Graphics n)
	{
		int o = GameCanvas.canvasWidth;
		int p = GameCanvas.canvasHeight;
		Font q = GameCanvas.fonts[1];
		GameData.fillFrame(n, GameData.frameBackground, 0, 0, o, p);
		n.setClip(0, 0, o, p);
		n.setFont(q);
		
		int r = GameCanvas.palette[0];
		GameMidlet.drawLabel(n, GameMidlet.getText(GameData.chapterNames[chapter]), o / 2, 8, Graphics.HCENTER | Graphics.TOP);
		if(chapter > 0) GameMidlet.drawLabel(n, "<", 8, 8, Graphics.LEFT | Graphics.TOP);
		if(chapter < GameData.chapterNames.length - 1) GameMidlet.drawLabel(n, ">", o - 8, 8, Graphics.RIGHT | Graphics.TOP);
		
		byte[] s = GameData.chapterLevels[chapter];
		for(int t = 0; t < s.length; ++t)
		{
			int u = rowTop() + t * rowHeight();
			// The marker is offset by half the difference between the row height and field 4 of
			// the marker frame.
			if(t == GameData.chapterPosition[chapter])
				GameData.drawFrameClipped(n, GameData.frameMarker, -1, 12, u + (rowHeight() - GameData.frames[GameData.frameMarker][4]) / 2, 0, 0, o, p);
			n.setClip(0, 0, o, p);
			if(t == level)
			{
				n.setColor(r);
				n.drawRect(32, u, o - 44, rowHeight() - 4);
			}
			String v = GameMidlet.getText(GameData.levelTitles[s[t]]);
			// Rows past the unlocked progress are drawn as a plain string in palette colour 2
			// instead of as a label.
			if(t > GameData.chapterProgress[chapter])
			{
				n.setColor(GameCanvas.palette[2]);
				n.drawString(v, 40, u + 4, Graphics.LEFT | Graphics.TOP);
			}
			else GameMidlet.drawLabel(n, v, 40, u + 4, Graphics.LEFT | Graphics.TOP);
		}
		GameMidlet.drawLabel(n, GameMidlet.getText(119), o - 4, p - 4, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	void update()
	{
		if(level > GameData.chapterProgress[chapter]) level = GameData.chapterProgress[chapter];
		if(level < 0) level = 0;
	}
	
	void handleInput()
	{
		// Only the first matching action is handled per call, in this priority order, so holding
		// two actions at once never applies both.
		if(GameCanvas.isActionHeld(13))
			GameMidlet.showScreen(0);
		else if(GameCanvas.isActionHeld(3) && chapter > 0)
			--chapter;
		else if(GameCanvas.isActionHeld(4) && chapter < GameData.chapterNames.length - 1)
			++chapter;
		else if(GameCanvas.isActionHeld(1) && level > 0)
			--level;
		else if(GameCanvas.isActionHeld(2) && level < GameData.chapterProgress[chapter])
			++level;
		else if(GameCanvas.isActionHeld(10))
			start();
		update();
	}
	
	void start()
	{
		GameMidlet.deleteRecord(2);
		GameData.currentChapter = chapter;
		GameData.currentLevel = level;
		GameCanvas.setState(5);
	}
	
	void handleTouch(int n, int o)
	{
		// Taps above the rows act as the chapter arrows: the left half steps back and the right
		// half steps forward.
		if(o < rowTop())
		{
			if(n < GameCanvas.canvasWidth / 2 && chapter > 0) --chapter;
			else if(n >= GameCanvas.canvasWidth / 2 && chapter < GameData.chapterNames.length - 1) ++chapter;
		}
		else
		{
			// With rowTop 40 and rowHeight 22, a tap at y=90 gives (90-40)/22 = 2. Tapping the
			// highlighted row starts it, and tapping another unlocked row only moves the
			// highlight.
			int p = (o - rowTop()) / rowHeight();
			if(p == level) start();
			else if(p <= GameData.chapterProgress[chapter]) level = p;
		}
		update();
	}
}
