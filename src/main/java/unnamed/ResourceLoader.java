/*
 * Creates and prefetches one MIDI player for each resource /m0.mid to /m6.mid. Any failure leaves
 * that slot null, so callers must check a slot before playing it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class ResourceLoader
{
	static Player[] players = new Player[7];
	
	static void load(MIDlet m)
	{
		for(int n = 0; n < players.length; ++n)
		{
			try
			{
				InputStream o = m.getClass().getResourceAsStream("/m" + n + ".mid");
				players[n] = Manager.createPlayer(o, "audio/midi");
				players[n].prefetch();
			}
			catch(Exception p) { players[n] = null; }
		}
	}
}
