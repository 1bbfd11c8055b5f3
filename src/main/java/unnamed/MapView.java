package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapView
{
	public MapView(GameMidlet n)
	{
	}
	
	void draw(Graphics n) { }
	void update() { }
	void handleInput() { }
	void handleTouch(int n, int o) { }
}
