/*
 * Plays one MIDI resource at a time, picked by canvas.soundLevel, through a single Player slot. It
 * registers itself as each player's listener so that playerUpdate keeps a playing flag per slot.
 * playSound does nothing while any flag is set. Otherwise it stops and closes every player before
 * it creates, prepares and starts a fresh one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{

	private static int STATE_OFFSET = 0;

	private int[][] playerStates;

	private Player[] players;

	SolitaireCanvas canvas;

	public SoundPlayer(final SolitaireCanvas canvas)
	{
		this.canvas = canvas;
		try
		{
			players = new Player[1];
			playerStates = new int[players.length][2];
			for (int i = 0; i < players.length; i++)
			{
				players[i] = null;
				playerStates[i][STATE_OFFSET] = 0;
			}
		}
		catch (final Exception e)
		{
			System.out.println( "Error: SoundPlayer Constructer()" );
		}
	}

	public final void playerUpdate(final Player player, final String event, final Object eventData)
	{
		int index = 0;
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].equals( player ))
				index = i;
		// A player not found in the slots falls back to index 0; STOPPED and END_OF_MEDIA both
		// clear the flag.
		if (event == PlayerListener.STARTED)
			playerStates[index][STATE_OFFSET] = 1;
		else
			if (event == PlayerListener.STOPPED)
				playerStates[index][STATE_OFFSET] = 0;
			else
				if (event == PlayerListener.END_OF_MEDIA)
					playerStates[index][STATE_OFFSET] = 0;
	}

	public final void playSound(final int index, final boolean loop)
	{
		try
		{
			for (int i = 0; i < players.length; i++)
				if (playerStates[i][STATE_OFFSET] == 1)
					return;
			stopAllSounds( );
			// Example: soundLevel 2 loads /sound/2.mid. Only index 0 fits the one-slot array, so
			// any other index throws and is caught below.
			players[index] = createPlayer( "/sound/" + canvas.soundLevel + ".mid" );
			players[index].addPlayerListener( this );
			if (loop)
				players[index].setLoopCount( -1 );
			players[index].start( );
			// Set at once rather than on STARTED, so a call right after this one returns early; a
			// looping sound keeps the flag until stopAllSounds runs.
			playerStates[index][STATE_OFFSET] = 1;
		}
		catch (final Exception e)
		{
			System.out.println( "Error: playSound() while playing sound " + index );
			e.printStackTrace( );
		}
	}

	public final void stopAllSounds( )
	{
		try
		{
			for (int i = 0; i < players.length; i++)
				try
				{
					players[i].stop( );
					players[i].removePlayerListener( this );
					players[i].deallocate( );
					players[i].close( );
					players[i] = null;
					playerStates[i][STATE_OFFSET] = 0;
				}
				catch (final Exception ex)
				{
				}
		}
		catch (final Exception ex)
		{
			System.out.println( "Error: stopAllSounds()" );
			ex.printStackTrace( );
		}
	}

	public final Player createPlayer(final String path)
	{
		Player player = null;
		try
		{
			// On failure the result is null if creation failed, or otherwise the player as far as
			// it got.
			final InputStream inputstream = getClass( ).getResourceAsStream( path );
			player = Manager.createPlayer( inputstream, "audio/midi" );
			player.realize( );
			player.prefetch( );
			player.setLoopCount( 1 );
		}
		catch (final Exception e)
		{
		}
		return player;
	}
}
