import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
	boolean enabled;
	Vector players;

	public SoundPlayer (boolean enabled) {
		this.enabled = enabled;
		players = new Vector();
	}

	/**
	 * Returns the new player's index, or -1 when the resource is missing or the player cannot be
	 * created.
	 */
	public final int loadPlayer (String filename, String type) {
		InputStream is = null;
		Player p = null;
		// A failed load keeps its place as null, so the ids stay those of the load order.
		int id = players.size();
		players.addElement(null);
		try {
			is = getClass().getResourceAsStream(filename);
			// resource not found in the jar
			if (is == null)
				return -1;
			p = Manager.createPlayer(is, type);
			p.realize();
			p.prefetch();
			players.setElementAt(p, id);

			return id;
		}
		catch (Exception ex) {
			// a failed load releases its player and stream
			if (p != null)
				p.close();
			try {
				is.close();
			}
			catch (Exception e) {
			}
		}

		return -1;
	}

	public final void play(int id, int count) {
		if (!enabled)
			return;
		if (id == -1)
			return;
		if (id >= players.size())
			return;

		// Only one player sounds at a time. Starting any id stops all the others first.
		stopAll();
		try {
			Player pl = (Player)players.elementAt(id);
			if (pl != null) {
				pl.prefetch();
				pl.setLoopCount(count);
				pl.start();
			}
		}
		catch (Exception ex) {
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.size(); i++)
			stop(i);
	}

	public final void stop(int id) {
		if (id == -1)
			return;
		if (id >= players.size())
			return;

		try {
			Player pl = (Player)players.elementAt(id);
			if (pl != null)
				pl.stop();
		}
		catch (Exception ex) {
		}
	}
}
