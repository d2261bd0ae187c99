import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Options > Theme and Sound, and the theme's '*' effect; each test starts and ends at the main menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{

	/**
	 * Tests run in name order and share this canvas, which relaunches replace.
	 */
	static SolitaireCanvas canvas;

	@BeforeClass
	public static void start( )
	{
		canvas = Emulator.startAtMainMenu( );
	}

	// from the main menu, edits Options entry `entry` by `steps` to the right and confirms
	static void setOption(final int entry, final int steps)
	{
		Emulator.press( Emulator.LEFT, Emulator.FIRE );
		for (int i = 0; i < entry; i++)
			Emulator.press( Emulator.RIGHT );
		Emulator.press( Emulator.FIRE );
		for (int i = 0; i < steps; i++)
			Emulator.press( Emulator.RIGHT );
		// Fire confirms the edit; the right soft key leaves Options.
		Emulator.press( Emulator.FIRE, Emulator.RIGHT_SOFT );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.MAIN_MENU );
	}

	static int[] pixels(final Image image)
	{
		final int[] pixels = new int[image.getWidth( ) * image.getHeight( )];
		image.getRGB( pixels, 0, image.getWidth( ), 0, 0, image.getWidth( ), image.getHeight( ) );
		return pixels;
	}

	// the top left pixel of the screen, which no menu covers
	static int corner( )
	{
		final int[] pixel = new int[1];
		try
		{
			// Reads GameCanvas's private offscreenBuffer by reflection; if the field is renamed,
			// this throws RuntimeException.
			final Field buffer = GameCanvas.class.getDeclaredField( "offscreenBuffer" );
			buffer.setAccessible( true );
			((Image) buffer.get( canvas )).getRGB( pixel, 0, 1, 0, 0, 1, 1 );
		}
		catch (final ReflectiveOperationException e)
		{
			throw new RuntimeException( e );
		}
		// The alpha byte is dropped so the colour compares as 0xRRGGBB.
		return pixel[0] & 0xffffff;
	}

	static void assertStarTheme( ) throws Exception
	{
		assertEquals( 1, canvas.themeAnimator.type );
		assertArrayEquals( pixels( Image.createImage( "/images/cards/0_bg_star.png" ) ),
				pixels( SolitaireCanvas.cardBackground[0] ) );
		assertArrayEquals( pixels( Image.createImage( "/images/smallcards/0_bg_star.png" ) ),
				pixels( SolitaireCanvas.smallCardBackground[0] ) );
		// The new background shows on a later paint, so the test waits for it.
		Emulator.waitFor( ( ) -> corner( ) == 0x6a5a9a );
	}

	// SoundPlayer's player of the tune
	static Player tune( )
	{
		try
		{
			final Field players = SoundPlayer.class.getDeclaredField( "players" );
			players.setAccessible( true );
			return ((Player[]) players.get( canvas.soundPlayer ))[0];
		}
		catch (final ReflectiveOperationException e)
		{
			throw new RuntimeException( e );
		}
	}

	// the tune's sequencer runs: it has none when the synthesizer could not open its line
	static boolean playing(final int tune)
	{
		// soundLevel 0 to 3 is tune 1 to 4, 4 is off and 5 is random; a media time past 0 means
		// the sequencer advanced.
		return canvas.soundLevel == tune && tune( ) != null && tune( ).getMediaTime( ) > 0;
	}

	@Test
	public void aStarKeyPlaysTheSeaFlagOnce( )
	{
		Emulator.waitFor( ( ) -> corner( ) == 0x4a86c8 );
		// 0 while no effect runs; '*' sets it to a time ahead, and it returns to 0 when the effect
		// ends.
		assertEquals( 0, canvas.themeAnimator.effectEnd );
		Emulator.press( '*' );
		assertTrue( canvas.themeAnimator.effectEnd > System.currentTimeMillis( ) );
		Emulator.waitFor( ( ) -> canvas.themeAnimator.effectEnd == 0 );
	}

	@Test
	public void bThemeIsAppliedAndKept( ) throws Exception
	{
		setOption( 0, 1 );
		assertStarTheme( );
		canvas = Emulator.relaunch( );
		assertEquals( SolitaireCanvas.MAIN_MENU, canvas.state );
		assertStarTheme( );
	}

	@Test
	public void cTuneOffAndRandomAreKept( ) throws Exception
	{
		setOption( 1, 2 ); // tune 1, two to the right: tune 3
		Emulator.waitFor( ( ) -> playing( 2 ) );
		canvas = Emulator.relaunch( );
		Emulator.waitFor( ( ) -> playing( 2 ) );
		setOption( 1, 2 ); // tune 3, two to the right: off
		// Gives the player time to stop; once the sound is off the tune's player is null.
		Emulator.sleep( 300 );
		assertNull( tune( ) );
		canvas = Emulator.relaunch( );
		Emulator.sleep( 300 );
		assertEquals( 4, canvas.soundLevel );
		assertNull( tune( ) );
		setOption( 1, 1 ); // off, one to the right: random
		// Random is kept as savedSoundLevel, while soundLevel holds the tune in play.
		assertEquals( 5, canvas.savedSoundLevel );
		setOption( 1, 0 ); // Sound opens on random: confirmed unchanged, it stays
		assertEquals( 5, canvas.savedSoundLevel );
	}
}
