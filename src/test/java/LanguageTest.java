/*
 * Drives the running MIDlet through emulator key presses to check the language picker shown at
 * first launch, its persistence across a relaunch, switching to German in Options, the wrapped
 * about text with its scroll limits, and the text bundles. The tests share one static canvas and
 * run in name order, so each test starts where the previous one left the app. Test a leaves
 * language 1 chosen. Test b switches to German. Test c returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The languages: chosen at the first launch, switched in Options; the about panel; the text files
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{

	/**
	 * Expected right soft-key label of the main menu, indexed by languageIndex; index 4 is the
	 * German "ende" that test b expects.
	 */
	static final String[] EXIT = { "exit", "quitter", "esci", "salir", "ende" };

	/**
	 * Replaced by each relaunch, so later tests work on the relaunched instance.
	 */
	static SolitaireCanvas canvas;

	@BeforeClass
	public static void start( )
	{
		canvas = Emulator.start( );
	}

	@Test
	public void aFirstLaunchChoiceIsKept( ) throws Exception
	{
		// With no stored choice, the launch opens the picker.
		assertEquals( SolitaireCanvas.LANGUAGE_FILE, canvas.state );
		// one press, one language
		Emulator.press( Emulator.RIGHT );
		// editIndex starts at 0, so one RIGHT press selects index 1.
		assertEquals( 1, canvas.editIndex );
		Emulator.press( Emulator.FIRE );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.MAIN_MENU );
		final int chosen = canvas.languageIndex;
		assertEquals( 1, chosen );
		assertEquals( EXIT[chosen], canvas.rightCommand.getLabel( ) );
		// The relaunch skips the picker because the choice was stored; the old canvas is not used
		// after this.
		canvas = Emulator.relaunch( );
		assertEquals( SolitaireCanvas.MAIN_MENU, canvas.state );
		assertEquals( chosen, canvas.languageIndex );
		assertEquals( EXIT[chosen], canvas.rightCommand.getLabel( ) );
	}

	@Test
	public void bOptionsSwitchTheLanguage( )
	{
		// Opens Options, moves to its entry 2 (the language entry, "sprache" once in German) and
		// starts editing it.
		Emulator.press( Emulator.LEFT, Emulator.FIRE, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE );
		// Presses RIGHT until index 4 is reached; from index 1 that takes three presses, and the
		// bound of 4 stops the loop from running on if the index never gets there.
		for (int i = 0; i < 4 && canvas.editIndex != 4; i++)
			Emulator.press( Emulator.RIGHT );
		Emulator.press( Emulator.FIRE );
		// The German labels show that the bundle was reloaded before the test leaves Options.
		Emulator.waitFor( ( ) -> "ändern".equals( canvas.leftCommand.getLabel( ) ) );
		assertEquals( "zurück", canvas.rightCommand.getLabel( ) );
		assertEquals( "sprache", canvas.optionsMenuItems[2] );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.MAIN_MENU );
		assertEquals( "ende", canvas.rightCommand.getLabel( ) );
		assertEquals( "optionen", canvas.mainMenuItems[3] );
		// The suffix is static, so every later bundle load uses the German file.
		assertEquals( "_de.txt", SolitaireCanvas.textFileSuffix );
	}

	@Test
	public void cAboutIsWrappedAndScrollsBetweenItsEnds( )
	{
		Emulator.press( Emulator.LEFT, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.TEXT_BROWSER );
		assertEquals( "ok", canvas.leftCommand.getLabel( ) );
		// The about panel has only the ok command.
		assertEquals( "", canvas.rightCommand.getLabel( ) );
		final String[] lines = canvas.aboutLines;
		String text = "";
		// The last entry of aboutLines is left out of both the width check and the rebuilt text,
		// which must still equal aboutText with single spaces between lines.
		for (int i = 0; i < lines.length - 1; i++)
		{
			// Each wrapped line fits in the panel width minus a 10-pixel margin.
			assertTrue( SolitaireCanvas.measureText( lines[i] ) <= canvas.panelWidth - 10 );
			text += lines[i] + " ";
		}
		assertEquals( canvas.aboutText, text.trim( ) );
		// scrolled to the end, the last line shows in the last row the panel holds
		final int end = lines.length - 1 - (canvas.panelHeight - 10) / (SolitaireCanvas.fontHeight( ) + 6);
		// UP at offset 0 stays at 0, so the DOWN that follows gives 1.
		Emulator.press( Emulator.UP, Emulator.DOWN );
		assertEquals( 1, canvas.scrollOffset );
		// Set directly to end - 1, so the first DOWN reaches end and the second must stay there.
		canvas.scrollOffset = end - 1;
		Emulator.press( Emulator.DOWN, Emulator.DOWN );
		assertEquals( end, canvas.scrollOffset );
		Emulator.press( Emulator.FIRE, Emulator.RIGHT_SOFT );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.MAIN_MENU );
	}

	@Test
	public void dMissingKeyAndEmptyTokens( )
	{
		final TextBundle bundle = new TextBundle( canvas.midlet, "/txt_en.txt" );
		assertNull( bundle.getString( "no_such_key" ) );
		assertNull( bundle.getStrings( "no_such_key" ) );
		// Empty tokens are kept, both between adjacent separators and after a trailing one. An
		// empty input yields one empty token.
		assertArrayEquals( new String[] { "a", "", "b", "" }, TextBundle.split( "a::b:", ":" ) );
		assertArrayEquals( new String[] { "" }, TextBundle.split( "", "|" ) );
	}

	@Test
	public void eEveryFileHasEachMenuInTheFontsGlyphs( )
	{
		final String[] keys = { "main_menu_soft_keys", "main_menu", "klondike_menu", "freecell_menu",
				"spider_menu", "options_menu", "ingame_menu", "themes", "sound_options", "languages",
				"high_score_menu1", "high_score_menu2", "language_text", "about_text", "klondike_soft_keys",
				"freecell_soft_keys", "spider_soft_keys" };
		// Parallel to keys: counts[i] is the number of entries expected under keys[i].
		final int[] counts = { 5, 4, 4, 3, 5, 4, 2, 5, 6, 5, 5, 6, 1, 1, 3, 3, 2 };
		for (final String language : new String[] { "en", "fr", "it", "sp", "de" })
		{
			final TextBundle bundle = new TextBundle( canvas.midlet, "/txt_" + language + ".txt" );
			for (int i = 0; i < keys.length; i++)
			{
				final String[] entries = bundle.getStrings( keys[i] );
				assertEquals( language + " " + keys[i], counts[i], entries.length );
				// Every character must be a space or appear in glyphCharset; the failure message
				// names the language and the character.
				for (final char c : String.join( " ", entries ).toCharArray( ))
					assertTrue( language + " " + c, c == ' ' || SolitaireCanvas.glyphCharset.indexOf( c ) >= 0 );
			}
		}
	}
}
