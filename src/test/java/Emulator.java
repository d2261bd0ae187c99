import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and presses its keys
final class Emulator
{

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static SolitaireCanvas canvas;

	interface Condition
	{
		boolean holds( );
	}

	static SolitaireCanvas start( )
	{
		// 176 x 208 is GameBoard's reference size, so figure positions scale by 1.
		Headless.main( new String[] {
				"--appclassloader", "system", "--resizableDevice", "176", "208", "SolitaireDeluxe"
		} );
		return awaitLaunch( );
	}

	// the first launch, past the language screen with its first language
	static SolitaireCanvas startAtMainMenu( )
	{
		start( );
		press( FIRE );
		waitFor( new Condition( ) {
			public boolean holds( )
			{
				return canvas.state == SolitaireCanvas.MAIN_MENU;
			}
		} );
		return canvas;
	}

	// the next launch of the program, on the same record stores
	static SolitaireCanvas relaunch( ) throws Exception
	{
		canvas.running = false;
		// the program's thread ends once MicroEmulator has started its launcher in its place
		canvas.thread.join( 20000 );
		// Statics outlive a launch in this JVM, so the flag is cleared before the next start.
		SolitaireDeluxe.started = false;
		final Field instance = Class.forName( "org.microemu.app.Common" ).getDeclaredField( "instance" );
		instance.setAccessible( true );
		final Method init = instance.getType( ).getMethod( "initMIDlet", new Class[] { boolean.class } );
		init.invoke( instance.get( null ), new Object[] { Boolean.TRUE } );
		return awaitLaunch( );
	}

	private static SolitaireCanvas awaitLaunch( )
	{
		waitFor( new Condition( ) {
			public boolean holds( )
			{
				final Object midlet = MIDletBridge.getCurrentMIDlet( );
				return midlet instanceof SolitaireDeluxe && ((SolitaireDeluxe) midlet).canvas != null
						&& ((SolitaireDeluxe) midlet).canvas.state != SolitaireCanvas.LAUNCHING;
			}
		} );
		canvas = ((SolitaireDeluxe) MIDletBridge.getCurrentMIDlet( )).canvas;
		return canvas;
	}

	static void waitFor(final Condition condition)
	{
		// Waits at most 20 s; the AssertionError fails the test.
		final long end = System.currentTimeMillis( ) + 20000;
		while (!condition.holds( ))
		{
			if (System.currentTimeMillis( ) > end)
				throw new AssertionError( "timed out" );
			sleep( 10 );
		}
	}

	static void sleep(final long ms)
	{
		try
		{
			Thread.sleep( ms );
		}
		catch (final InterruptedException e)
		{
			throw new RuntimeException( e );
		}
	}

	private static int queued( )
	{
		try
		{
			final Field head = InputCanvas.class.getDeclaredField( "eventHead" );
			final Field tail = InputCanvas.class.getDeclaredField( "eventTail" );
			head.setAccessible( true );
			tail.setAccessible( true );
			// Nonzero while key events wait between head and tail.
			return head.getInt( null ) != tail.getInt( null ) ? 1 : 0;
		}
		catch (final Exception e)
		{
			throw new RuntimeException( e );
		}
	}

	// presses the keys between two frames, as the program's thread waits to take a key, then
	// waits until the frames after have taken them
	static void pressAtOnce(final int... keys)
	{
		synchronized (InputCanvas.class)
		{
			for (int i = 0; i < keys.length; i++)
				canvas.keyPressed( keys[i] );
		}
		// No keyReleased is sent for these keys.
		waitFor( ( ) -> queued( ) == 0 );
		sleep( 80 );
	}

	// presses each key and waits until the frame after has taken it
	static void press(final int... keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			canvas.keyPressed( keys[i] );
			canvas.keyReleased( keys[i] );
			waitFor( new Condition( ) {
				public boolean holds( )
				{
					return queued( ) == 0;
				}
			} );
			// Gives the frame that took the key time to act on it before the next key.
			sleep( 80 );
		}
	}
}
