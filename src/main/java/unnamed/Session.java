package unnamed;

import java.util.Hashtable;

import javax.microedition.media.Player;

/**
 * The sound and vibration manager; its one instance is a SoundPlayer. Sound bytes come through
 * loader (mode 1); players made by createPlayer are cached per sound id.
 */
public abstract class Session
{
	public interface Loader
	{
		byte[] read(int id);
	}

	private static Session instance;

	public int mode;
	public Loader loader;
	public boolean enabled = true;
	public int loopCount = 1;
	public int currentSound = -1;
	public boolean wavSupported;

	// while paused play does nothing
	boolean paused;

	private final Hashtable sounds = new Hashtable();
	private final Hashtable players = new Hashtable();

	public static Session getInstance()
	{
		if(instance == null)
		{
			// The first call makes the single SoundPlayer; later calls return it.
			instance = new SoundPlayer();
		}
		return instance;
	}

	public abstract Object createPlayer(byte data[]);

	public abstract void play(int id);

	public abstract void stop(int id);

	public abstract void vibrate(int ms);

	public void setPaused(boolean p)
	{
		paused = p;
		if(p)
		{
			// Pausing also stops the current sound.
			stop();
		}
	}

	public void setEnabled(boolean on)
	{
		enabled = on;
		if(!on)
		{
			stop();
		}
	}

	public void setLoopCount(int n)
	{
		loopCount = n;
	}

	public int getVolume()
	{
		return 100;
	}

	public void stop()
	{
		// -1 means no current sound.
		if(currentSound != -1)
		{
			stop(currentSound);
		}
	}

	public void stopAll()
	{
		stop();
		vibrate(0);
	}

	// nothing is queued, so only the current sound is dropped
	public void clearPending()
	{
		stop();
	}

	public void prefetch(int id)
	{
		Integer key = new Integer(id);
		// Bytes are cached only when the loader gives some, so a null is asked for again on a
		// later call.
		if(sounds.get(key) == null && loader != null)
		{
			byte data[] = loader.read(id);
			if(data != null)
			{
				sounds.put(key, data);
			}
		}
	}

	/**
	 * The cached player, else one made from the cached or loaded bytes; null when none can be made.
	 */
	public Object getPlayer(int id)
	{
		Integer key = new Integer(id);
		Object player = players.get(key);
		if(player == null)
		{
			// Prefetched bytes are used first; bytes read here are not added to sounds, only the
			// player is kept.
			byte data[] = (byte[])sounds.get(key);
			if(data == null && loader != null)
			{
				data = loader.read(id);
			}
			if(data != null && (player = createPlayer(data)) != null)
			{
				players.put(key, player);
			}
		}
		return player;
	}

	public void unload(int id)
	{
		// The current sound is stopped before its player is closed.
		if(id == currentSound)
		{
			stop(id);
		}
		Integer key = new Integer(id);
		sounds.remove(key);
		// unload casts to Player, so players from createPlayer must be Players here.
		Player player = (Player)players.remove(key);
		if(player != null)
		{
			player.close();
		}
	}
}
