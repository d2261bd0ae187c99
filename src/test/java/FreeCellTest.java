import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// FreeCell through the running MIDlet: the tutorial, a won game, then rules on a dealt game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeCellTest
{

	/**
	 * Shared across the tests: the name order runs a_ to f_ in turn, each starting where the last
	 * left off.
	 */
	static SolitaireCanvas canvas;

	static FreeCellGame game;

	@BeforeClass
	public static void toFreeCellMenu( )
	{
		canvas = Emulator.startAtMainMenu( );
		Emulator.press( Emulator.RIGHT, Emulator.FIRE );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.FREE_CELL );
	}

	// "Qh Ks" -> the cards of the running game
	static Vector cards(final String names)
	{
		final Vector pile = new Vector( );
		// Ranks index "A23456789TJQK" and suits "hsdc". Empty names match nothing, and cards come
		// out in the order of the names.
		for (final String n : names.split( " " ))
			for (final Card c : game.cards)
				if (!n.isEmpty( ) && c.rank == "A23456789TJQK".indexOf( n.charAt( 0 ) )
						&& c.suit == "hsdc".indexOf( n.charAt( 1 ) ))
					pile.addElement( c );
		return pile;
	}

	static String names(final Vector pile)
	{
		String s = "";
		for (int i = 0; i < pile.size( ); i++)
		{
			final Card c = (Card) pile.elementAt( i );
			s += (i > 0 ? " " : "") + "A23456789TJQK".charAt( c.rank ) + "hsdc".charAt( c.suit );
		}
		return s;
	}

	// lays out a position: suit piles holding the first cards of each suit, free cells,
	// columns; the cursor on the last card of column 0
	static void lay(final int[] piles, final String free, final String... columns)
	{
		final Vector[] suitPiles = new Vector[4];
		final Vector[] cols = new Vector[8];
		for (int s = 0; s < 4; s++)
		{
			suitPiles[s] = new Vector( );
			// Each suit pile is filled from the ace up: 3 gives A, 2, 3 of that suit.
			for (int r = 0; r < piles[s]; r++)
				suitPiles[s].addElement( cards( "A23456789TJQK".charAt( r ) + "" + "hsdc".charAt( s ) ).firstElement( ) );
		}
		final Vector cells = cards( free );
		for (int i = 0; i < cells.size( ); i++)
			((Card) cells.elementAt( i )).x = game.columnX[i];
		for (int i = 0; i < 8; i++)
		{
			cols[i] = cards( i < columns.length ? columns[i] : "" );
			for (int j = 0; j < cols[i].size( ); j++)
			{
				((Card) cols[i].elementAt( j )).x = game.columnX[i];
				((Card) cols[i].elementAt( j )).y = game.rowY[i] + j * game.cardSpacing;
			}
		}
		idle( game ); // nothing left flying, then piles last: no card moves between the swaps
		game.freeCells = cells;
		game.columns = cols;
		game.suitPiles = suitPiles;
		game.solved = false;
		game.selecting = false;
		game.state = 0;
		game.picked.removeAllElements( );
		game.cursorColumn = 0;
		// Column 0 must hold a card, as lastElement throws on an empty Vector.
		game.cursorIndex = cols[0].size( ) - 1;
		game.focusCard( (Card) cols[0].lastElement( ) );
		Emulator.sleep( 100 );
	}

	static void dealt( )
	{
		// On the FreeCell menu, FIRE on its first entry deals; otherwise a deal is taken to be
		// running.
		if (canvas.state == SolitaireCanvas.FREE_CELL)
			Emulator.press( Emulator.FIRE );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.DEAL_FREECELL_GAME );
		game = (FreeCellGame) canvas.currentScreen;
	}

	static void idle(final FreeCellGame g)
	{
		// Gives frames time to start any flight before busy and flying are checked.
		Emulator.sleep( 200 );
		Emulator.waitFor( ( ) -> !g.busy && g.flying.isEmpty( ) );
	}

	@Test
	public void a_tutorialPlaysItsStepsGoesBackAndReturnsToTheMenu( )
	{
		Emulator.press( Emulator.DOWN, Emulator.FIRE );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.FREECELL_TUTORIAL );
		idle( (FreeCellGame) canvas.currentScreen );
		Emulator.press( Emulator.RIGHT_SOFT ); // back from the first step: out
		assertEquals( SolitaireCanvas.FREE_CELL, canvas.state );

		Emulator.press( Emulator.DOWN, Emulator.FIRE );
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.FREECELL_TUTORIAL );
		final FreeCellGame g = (FreeCellGame) canvas.currentScreen;
		// tutorialStep counts two per step: step 2 is 4, step 3 is 6.
		while (g.tutorialStep < 6)
			Emulator.press( Emulator.LEFT_SOFT );
		idle( g );
		assertEquals( "", names( g.freeCells ) ); // step 3 sent the parked 2 up
		Emulator.press( Emulator.RIGHT_SOFT ); // back to step 2, played again
		assertEquals( 4, g.tutorialStep );
		idle( g );
		assertEquals( "2s", names( g.freeCells ) );
		assertEquals( "7c Kd Qc Kc", names( g.columns[6] ) );

		// 40 presses bound the walk through the steps so a stuck tutorial ends the loop.
		for (int i = 0; i < 40 && canvas.state == SolitaireCanvas.FREECELL_TUTORIAL; i++)
			Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( SolitaireCanvas.FREE_CELL, canvas.state );
		assertEquals( "8c 5s Ks 2c 7d 4c Qd Jc Td 9s 8h", names( g.columns[1] ) );
		assertEquals( "7c Kd Qc", names( g.columns[6] ) );
		assertEquals( "Kc", names( g.columns[7] ) );
	}

	@Test
	public void b_dealtGameIsWonThroughItsKeysAndGoesToTheHighScores( )
	{
		dealt( );
		assertEquals( 0, game.elapsedTime );
		idle( game ); // card i dealt face up to column i % 8, aces gone up
		int count = 0;
		for (int s = 0; s < 4; s++)
			count += game.suitPiles[s].size( );
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < game.columns[i].size( ); j++, count++)
			{
				// Card i sits at column i % 8, row i / 8. Example: card 9 is column 1, row 1.
				assertSame( game.cards[i + 8 * j], game.columns[i].elementAt( j ) );
				assertTrue( game.cards[i + 8 * j].faceUp );
			}
		assertEquals( 52, count );

		// Hearts full; spades and diamonds lack their kings, clubs its queen and king: the four
		// cards laid here.
		lay( new int[] { 13, 12, 12, 11 }, "", "Qc Kd", "Ks Kc" );
		Emulator.press( '0' ); // Kd and Qc go up, Kc and Ks follow by themselves
		Emulator.waitFor( ( ) -> game.dialogActive );
		assertTrue( game.isComplete( game.suitPiles ) );
		Emulator.press( Emulator.FIRE, Emulator.LEFT_SOFT ); // name "a", ok
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.SHOW_SCORE );
		assertEquals( "a", canvas.freecellNames[0] );
		assertEquals( game.elapsedTime, canvas.freecellTimes[0] );
		Emulator.press( Emulator.FIRE );
		assertEquals( SolitaireCanvas.FREE_CELL, canvas.state );
	}

	@Test
	public void c_runMovesAsFarAsFreeCellsAndEmptyColumnsAllowOnlyOnTheOtherColour( )
	{
		dealt( );
		// one free cell left, one empty column: (1 + 1) * 2 = 4 cards, 2 onto the empty one
		lay( new int[4], "Kh Kd Ks", "Kc Td 9c 8h", "Js", "5h 6h", "5d", "4h", "4d", "3h" );
		Emulator.press( Emulator.UP, Emulator.UP, Emulator.FIRE, Emulator.RIGHT );
		assertEquals( 1, game.cursorColumn );
		Emulator.press( Emulator.RIGHT ); // not onto the empty column: back home
		assertEquals( 0, game.cursorColumn );
		Emulator.press( Emulator.FIRE, Emulator.UP, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE );
		assertEquals( "Kc Td", names( game.columns[0] ) );
		assertEquals( "9c 8h", names( game.columns[7] ) );

		lay( new int[4], "", "Kc 8h", "9d", "9c", "5h 6h", "5d", "4h", "4d", "3h" );
		Emulator.press( Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE );
		assertEquals( "9d", names( game.columns[1] ) );
		assertEquals( "9c 8h", names( game.columns[2] ) );
	}

	@Test
	public void d_cardParkedInAFreeCellIsTakenBack( )
	{
		dealt( );
		lay( new int[4], "Qs", "Kc 8h", "9d", "9c", "5h 6h", "5d", "4h", "4d", "3h" );
		Emulator.press( Emulator.FIRE, Emulator.UP );
		assertEquals( 1, game.cursorColumn ); // the cell it shows in
		Emulator.press( Emulator.FIRE );
		assertEquals( "Qs 8h", names( game.freeCells ) );
		assertEquals( "Kc", names( game.columns[0] ) );
		Emulator.press( Emulator.FIRE ); // fire takes it
		assertEquals( "8h", names( game.picked ) );
		assertEquals( "Qs", names( game.freeCells ) );
		Emulator.press( Emulator.FIRE ); // not playable: back into its cell
		assertEquals( "Qs 8h", names( game.freeCells ) );
		Emulator.press( Emulator.LEFT_SOFT, Emulator.RIGHT, Emulator.FIRE ); // the soft key too
		assertEquals( "Qs", names( game.freeCells ) );
		assertEquals( "9c 8h", names( game.columns[2] ) );
		assertFalse( game.selecting );
	}

	@Test
	public void e_isSafeToSendWhenBothOtherColourPilesHoldItsRank( )
	{
		dealt( );
		lay( new int[] { 2, 1, 2, 2 }, "", "Qh Kh" );
		assertTrue( game.isSafeToSend( (Card) cards( "2s" ).firstElement( ) ) );
		// Rank 2 is next on hearts, but spades take rank 1 next, below it.
		assertFalse( game.isSafeToSend( (Card) cards( "3h" ).firstElement( ) ) );
		// Clubs take rank 2 next, not the 4's rank 3.
		assertFalse( game.isSafeToSend( (Card) cards( "4c" ).firstElement( ) ) );
		game.flying.addElement( cards( "2s" ).firstElement( ) ); // counts on its pile
		// With 2s flying, spades count rank 2 next, which reaches the 3's rank 2.
		assertTrue( game.isSafeToSend( (Card) cards( "3h" ).firstElement( ) ) );
		game.flying.removeAllElements( );
		// two cards of a suit go up at once, the higher one from nearer: rank order
		lay( new int[] { 2, 3, 2, 3 }, "4h", "Kd Qd Jd Td 9d 8d 7d 6d 5d 3h" );
		Emulator.press( Emulator.DOWN );
		Emulator.waitFor( ( ) -> game.suitPiles[0].size( ) == 4 );
		assertEquals( "Ah 2h 3h 4h", names( game.suitPiles[0] ) );
	}

	@Test
	public void f_aCardHeldAtQuitIsSavedOnTheSuitPileItGoesTo( )
	{
		dealt( );
		// Hearts run to 7h, so 8h on column 0 is next for them when held.
		lay( new int[] { 7, 0, 0, 0 }, "", "Kc 8h", "9d 2s" );
		Emulator.press( Emulator.FIRE, Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.FIRE ); // held, quit
		Emulator.waitFor( ( ) -> canvas.state == SolitaireCanvas.MAIN_MENU );
		Emulator.press( Emulator.RIGHT, Emulator.FIRE );
		// This deal resumes the saved game.
		dealt( );
		assertEquals( "Ah 2h 3h 4h 5h 6h 7h 8h", names( game.suitPiles[0] ) );
		assertEquals( "Kc", names( game.columns[0] ) );
	}
}
