// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: an abstract
// Canvas that takes the whole screen. Nothing else of the Nokia API is provided.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub does not throw on addCommand.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
