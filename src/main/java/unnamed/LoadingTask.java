/*
 * Runnable that passes its stored id to the canvas's handleEvent when run.
 */
package unnamed;

public class LoadingTask implements Runnable
{
	GameCanvas canvas;
	int id;
	int progress = 0;
	
	public LoadingTask(GameCanvas n, int o)
	{
		canvas = n;
		id = o;
	}
	
	public void run()
	{
		canvas.handleEvent(id);
	}
}
