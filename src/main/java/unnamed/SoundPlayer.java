/*
 * Plays sounds through MMAPI Players on top of Session, whose inherited getPlayer, loop count,
 * volume, paused flag and currentSound it uses. The constructor checks the supported content types
 * for audio/x-wav. createPlayer picks a MIME type from the first data byte and builds a Player
 * from the bytes. play rewinds and starts a player and records it as current, stop halts and
 * deallocates it, and isPlaying checks whether the current player is started.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Session
{
	public SoundPlayer()
	{
		String types[] = Manager.getSupportedContentTypes(null);
		for(int i = 0; i < types.length; i++)
		{
			// Needs an exact match; otherwise wavSupported keeps its inherited value.
			if(types[i].equals("audio/x-wav"))
			{
				wavSupported = true;
				break;
			}
		}
	}

	public final Object createPlayer(byte data[])
	{
		String contentType = null;
		// the first byte of the sound data identifies its format
		switch(data[0])
		{
			// AMR data begins with "#!AMR".
			case 35: // '#'
				contentType = "audio/amr";
				break;

			// WAV data begins with the RIFF header; "audio/x-wav" is used if the device lists it,
			// otherwise "audio/wav".
			case 82: // 'R'
				if(wavSupported)
				{
					contentType = "audio/x-wav";
				} else
				{
					contentType = "audio/wav";
				}
				break;

			// MIDI data begins with "MThd".
			case 77: // 'M'
				contentType = "audio/midi";
				break;

			default:
				break;
		}
		// Any other first byte returns null without trying to create a player; an empty array
		// fails earlier, at data[0].
		if(contentType == null)
		{
			if(FeatureFlags.isLoggingEnabled())
			{
				ImageLoader.log( "SDKSound" + "createPlayer" + "::Content type of the sound not recognized" ,4);
			}
			return null;
		}
		if(FeatureFlags.isLoggingEnabled())
		{
			ImageLoader.log( "SDKSound" + "createPlayer" + "::A valid content type detected :" + contentType,1 );
		}
		Player player = null;
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
			player = Manager.createPlayer(bytearrayinputstream, contentType);
			bytearrayinputstream.close();
		}
		catch(Exception exception)
		{
			if(FeatureFlags.isLoggingEnabled())
			{
				ImageLoader.log( "SDKSound" + "createPlayer" + "::Exception while trying to create player: " + exception.getMessage() ,4);
			}
		}
		// Still null if Manager.createPlayer threw.
		return player;
	}

	public final void prefetch( int id )
	{
		super.prefetch(id);
		try
		{
			// The player is fetched and discarded, so an exception from getting it is logged here
			// instead of being thrown to the caller.
			getPlayer(id);
		}
		catch(Exception exception)
		{
			if(FeatureFlags.isLoggingEnabled())
			{
				ImageLoader.log( "SDKSound" + " An error occured while trying to prefecth the sound " + " :" + id + " " + exception.getMessage() ,3 );
			}
			return;
		}
	}

	public final void play(int id)
	{
		// Nothing plays while the inherited paused flag is set.
		if(paused)
		{
			return;
		}
		Player player = (Player)getPlayer(id);
		if(player == null)
		{
			return;
		}
		try
		{
			// Rewinds on every play; a failure here is ignored, and start is still attempted.
			player.setLoopCount(loopCount);
			player.setMediaTime(0L);
		}
		catch(Exception ex) { }
		try
		{
			player.start();
			currentSound = id;
			// Volume is set after start and after currentSound is recorded; if the control is
			// missing, the exception is swallowed.
			VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
			volumecontrol.setLevel( this.getVolume() );
		}
		catch(Exception ex) { }
	}

	public final void stop( final int id )
	{
		// The guard checks only that some sound is current; the player stopped is the one for id.
		if (this.currentSound == -1)
		{
			return;
		}
		final Player player = (Player)this.getPlayer(id);
		if (player == null)
		{
			return;
		}
		try
		{
			// 400 is Player.STARTED and 300 is Player.PREFETCHED; stopping a started player leaves
			// it prefetched, so it is then deallocated.
			if (player.getState() == 400)
			{
				if (FeatureFlags.isLoggingEnabled())
				{
					ImageLoader.log("SDKSound" + " Stop the sound ID :" + id, 1);
				}
				player.stop();
			}
			if (player.getState() == 300)
			{
				player.deallocate();
			}
		}
		catch (Exception ex)
		{
			if (FeatureFlags.isLoggingEnabled())
			{
				ImageLoader.log("SDKSound" + " An error occured while stopping the sound :" + id + ":" + ex.getMessage(), 4 );
			}
			return;
		}
		// Skipped when an exception returns early, so currentSound keeps its old value in that
		// case.
		this.currentSound = -1;
	}

	public final void vibrate(final int duration)
	{
		// Multiplies before dividing, so integer division truncates only the scaled value.
		Display.getDisplay(ImageLoader.midlet).vibrate( ( duration * GameConstants.vibrationMultiplier() ) / GameConstants.vibrationDivisor() );
	}

	public final boolean isPlaying()
	{
		if(this.currentSound == -1)
		{
			return false;
		}
		Player player = (Player)getPlayer(this.currentSound);
		// Only the STARTED state counts as playing.
		if(player.getState() == 400)
		{
			return true;
		}
		return false;
	}
}
