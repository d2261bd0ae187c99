import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// What the canvas does with the running game: in-game menu, saved game, win, clock
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest
{

	static SolitaireCanvas canvas;

	@BeforeClass
	public static void launch( )
	{
		canvas = Emulator.startAtMainMenu( );
	}

	// main menu > Klondike > draw one (entry 0) or draw three (entry 1)
	private static KlondikeScreen deal(final int entry)
	{
		Emulator.press( Emulator.FIRE );
		// Each RIGHT moves one entry along the variants.
		for (int i = 0; i < entry; i++)
			Emulator.press( Emulator.RIGHT );
		Emulator.press( Emulator.FIRE );
		Emulator.waitFor( new Emulator.Condition( ) {
			public boolean holds( )
			{
				// The draw three deal state sits one above draw one.
				return canvas.state == SolitaireCanvas.DEAL_KLONDIKE_GAME + entry;
			}
		} );
		return (KlondikeScreen) canvas.currentScreen;
	}

	private static String layout(final KlondikeScreen game)
	{
		String text = "";
		for (int i = 0; i < game.tableau.length; i++)
			text += cards( game.tableau[i] ) + "/";
		return text + cards( game.stock );
	}

	private static String cards(final Vector pile)
	{
		String text = "";
		for (int i = 0; i < pile.size( ); i++)
			text += ((Card) pile.elementAt( i )).getIndex( ) + ",";
		return text;
	}

	private static void quitToMainMenu( )
	{
		Emulator.press( Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.FIRE );
		assertEquals( SolitaireCanvas.MAIN_MENU, canvas.state );
	}

	private static void cheatWin( )
	{
		Emulator.press( '#', '0', '0', '*' );
	}

	@Test
	public void a_restartFromTheInGameMenuDealsAgain( )
	{
		final KlondikeScreen game = deal( 0 );
		Emulator.press( Emulator.LEFT_SOFT );
		// A deal leaves 52 - 28 = 24 in the stock; draw one takes 1.
		assertEquals( 23, game.stock.size( ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		assertEquals( SolitaireCanvas.INGAME_MENU, canvas.state );
		Emulator.press( Emulator.FIRE );
		assertEquals( SolitaireCanvas.DEAL_KLONDIKE_GAME, canvas.state );
		assertEquals( 0, game.waste.size( ) );
		assertEquals( 24, game.stock.size( ) );
		assertEquals( game.softKeys[2], canvas.leftCommand.getLabel( ) ); // on the stock: draw
		// the right soft key in the menu goes back to the game as it was
		Emulator.press( Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT );
		assertEquals( SolitaireCanvas.DEAL_KLONDIKE_GAME, canvas.state );
		// The card drawn before the menu is still out: 23 left.
		assertEquals( 23, game.stock.size( ) );
		quitToMainMenu( );
	}

	@Test
	public void b_quitSavesTheGameAndTheNextDealResumesItWithItsTime( )
	{
		KlondikeScreen game = deal( 0 );
		Emulator.press( Emulator.LEFT_SOFT );
		game.elapsedTime = 75;
		final String saved = layout( game );
		quitToMainMenu( );
		game = deal( 0 );
		assertEquals( saved, layout( game ) );
		// The clock may run on after the resume, hence at least 75.
		assertTrue( game.elapsedTime >= 75 );
		// the resumed game is won: the deal after it is a new one
		cheatWin( );
		Emulator.waitFor( new Emulator.Condition( ) {
			public boolean holds( )
			{
				return game( ).dialogActive || canvas.state == SolitaireCanvas.SHOW_SCORE;
			}
		} );
		if (game( ).dialogActive)
			Emulator.press( Emulator.LEFT_SOFT );
		Emulator.press( Emulator.FIRE, Emulator.RIGHT_SOFT );
		assertEquals( SolitaireCanvas.MAIN_MENU, canvas.state );
		game = deal( 0 );
		assertNotEquals( saved, layout( game ) );
		// A new deal starts its clock afresh, well under 75.
		assertTrue( game.elapsedTime < 75 );
		quitToMainMenu( );
	}

	private static KlondikeScreen game( )
	{
		return (KlondikeScreen) canvas.currentScreen;
	}

	@Test
	public void c_aWinningTimeTakesANameAndShowsItInItsVariantsTable( )
	{
		final KlondikeScreen game = deal( 1 );
		game.elapsedTime = 42;
		cheatWin( );
		assertTrue( game.dialogActive );
		// the third letter, twice, then one deleted and one more
		Emulator.press( Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT_SOFT,
				Emulator.RIGHT, Emulator.FIRE );
		assertEquals( "cd", SolitaireCanvas.playerName );
		Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( SolitaireCanvas.SHOW_SCORE, canvas.state );
		assertFalse( game.dialogActive );
		assertEquals( "cd", canvas.klondikeNamesDrawThree[0] );
		assertEquals( 42, canvas.klondikeTimesDrawThree[0] );
		for (int i = 0; i < 5; i++)
			assertNotEquals( "cd", canvas.klondikeNames[i] );
		assertEquals( "cd :     0 : 42 min", canvas.highScoreLines[8] );
		// kept in the draw three table's records
		final long[] times = new long[5];
		// The draw three table's records sit one key above draw one's.
		canvas.loadScores( times, new String[5], SolitaireCanvas.klondikeScoreKey + 1 );
		assertEquals( 42, times[0] );
		Emulator.press( Emulator.FIRE, Emulator.RIGHT_SOFT );
		assertEquals( SolitaireCanvas.MAIN_MENU, canvas.state );
	}

	@Test
	public void d_theClockCountsPlayedSecondsOnly( )
	{
		final KlondikeScreen game = deal( 1 );
		Emulator.sleep( 2300 );
		final long played = game.elapsedTime;
		// 2300 ms are 2 whole seconds; the 300 ms carry over.
		assertEquals( 2, played );
		// the time in the in-game menu does not count
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.sleep( 3000 );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.sleep( 300 );
		// The 1 allows the second already under way when the menu opened.
		assertTrue( game.elapsedTime <= played + 1 );
		quitToMainMenu( );
	}

	@Test
	public void e_keysPressedBetweenTwoFramesAreTakenInTurn( )
	{
		final KlondikeScreen game = deal( 0 );
		final int stock = game.stock.size( );
		// two at once, three times: each place of the key queue comes first once
		for (int i = 0; i < 3; i++)
			Emulator.pressAtOnce( Emulator.FIRE, Emulator.FIRE );
		// Each FIRE on the stock draws one card: 3 * 2 = 6.
		assertEquals( stock - 6, game.stock.size( ) );
		// a third press finds the queue full and is dropped; the two before it are kept
		Emulator.pressAtOnce( Emulator.FIRE, Emulator.FIRE, Emulator.FIRE );
		assertEquals( stock - 8, game.stock.size( ) );
		quitToMainMenu( );
	}
}
