import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Klondike through the running MIDlet: each test starts and ends at the main menu
public class KlondikeTest
{

	/**
	 * A card's rank and suit are its index in these strings, so "qh" is rank 11, suit 0 and "ac"
	 * is rank 0, suit 3.
	 */
	private static final String RANKS = "a23456789tjqk", SUITS = "hsdc";

	private static SolitaireCanvas canvas;

	private static KlondikeScreen game;

	@BeforeClass
	public static void launch( )
	{
		canvas = Emulator.startAtMainMenu( );
	}

	@After
	public void backToMainMenu( )
	{
		// At most nine presses, so a state that never reaches the main menu ends the loop instead
		// of hanging every later test.
		for (int i = 0; i < 9 && canvas.state != SolitaireCanvas.MAIN_MENU; i++)
			if (canvas.state == SolitaireCanvas.SHOW_SCORE)
				Emulator.press( Emulator.FIRE );
			else if (canvas.state == SolitaireCanvas.DEAL_KLONDIKE_GAME
					|| canvas.state == SolitaireCanvas.DEAL_KLONDIKE_GAME_DRAW_THREE)
				Emulator.press( Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.FIRE ); // quit
			else
				Emulator.press( Emulator.RIGHT_SOFT );
	}

	// main menu > klondike > entry
	private static void open(final int entry)
	{
		Emulator.press( Emulator.FIRE );
		for (int i = 0; i < entry; i++)
			Emulator.press( Emulator.RIGHT );
		Emulator.press( Emulator.FIRE );
		// The screen is read right after the last press; the cast fails if the chosen entry did
		// not open a Klondike screen.
		game = (KlondikeScreen) canvas.currentScreen;
	}

	// the game's card named like "qh", face down when a '?' follows
	private static Card card(final String name)
	{
		for (final Card c : game.cards)
			if (c.rank == RANKS.indexOf( name.charAt( 0 ) ) && c.suit == SUITS.indexOf( name.charAt( 1 ) ))
			{
				// Looking a card up also turns it, so a pile built from names reads back as the
				// same names.
				c.faceUp = name.length( ) == 2;
				return c;
			}
		// Reached for any name that matches no card, such as an unknown rank letter, whose index
		// is -1.
		throw new AssertionError( name );
	}

	/**
	 * Places the named cards at x, each one step below the last; a step of 0 stacks them on one
	 * spot. Empty tokens are skipped, so "" gives an empty pile.
	 */
	private static Vector pile(final String names, final int x, int y, final int step)
	{
		final Vector pile = new Vector( );
		for (final String name : names.split( " " ))
			if (!name.isEmpty( ))
			{
				final Card c = card( name );
				c.x = x;
				c.y = y;
				y += step;
				pile.addElement( c );
			}
		return pile;
	}

	/**
	 * Writes cards in the form card() reads, with '?' after a face-down card; an empty pile gives
	 * "".
	 */
	private static String names(final Vector pile)
	{
		String names = "";
		for (final Object o : pile)
			names += " " + RANKS.charAt( ((Card) o).rank ) + SUITS.charAt( ((Card) o).suit )
					+ (((Card) o).faceUp ? "" : "?");
		return names.trim( );
	}

	private static String top(final Vector pile)
	{
		final String names = names( pile );
		// For a one-card or empty pile there is no space, and lastIndexOf's -1 makes this the
		// whole string.
		return names.substring( names.lastIndexOf( ' ' ) + 1 );
	}

	// lays out the piles while the in-game menu is up; foundations: each suit's top rank, - for none
	private static void setPiles(final String foundations, final String stock, final String waste,
			final String... columns)
	{
		Emulator.press( Emulator.RIGHT_SOFT );
		// Waits for cards in flight to land, so none of them lands after the piles are replaced.
		Emulator.waitFor( ( ) -> game.flying.isEmpty( ) );
		for (int i = 0; i < 4; i++)
		{
			String names = "";
			// The four characters follow SUITS; 'j' is index 10, giving ace to jack, 11 cards,
			// while '-' is index -1 and gives none.
			for (int r = 0; r <= RANKS.indexOf( foundations.charAt( i ) ); r++)
				names += " " + RANKS.charAt( r ) + SUITS.charAt( i );
			game.foundations[i] = pile( names, game.foundationX[i], game.foundationY[i], 0 );
		}
		for (int i = 0; i < 7; i++)
			game.tableau[i] = pile( i < columns.length ? columns[i] : "", game.columnX[i], game.columnY[i],
					game.cardSpacing );
		game.stock = pile( stock, game.columnX[0], game.topY, 0 );
		game.waste = pile( waste, game.columnX[1], game.topY, 0 );
		// The second press closes the in-game menu and play resumes on the new piles.
		Emulator.press( Emulator.RIGHT_SOFT );
	}

	@Test
	public void drawOneGameIsWonThroughItsKeysAndGoesToTheNameEntry( )
	{
		open( 0 );
		// the foundations up to the jack of hearts and the queen of spades, three cards to play
		setPiles( "jqkk", "kh?", "", "qh? ks" );
		Emulator.press( Emulator.DOWN, '0' ); // the king, then the queen it covered
		assertEquals( "", names( game.tableau[0] ) );
		Emulator.press( Emulator.LEFT_SOFT, Emulator.FIRE ); // to the stock, draw: the king flies up
		Emulator.waitFor( ( ) -> game.dialogActive );
		for (int i = 0; i < 4; i++)
			assertEquals( 13, game.foundations[i].size( ) );
		Emulator.press( Emulator.FIRE, Emulator.LEFT_SOFT ); // a letter, ok
		assertEquals( SolitaireCanvas.SHOW_SCORE, canvas.state );
		// The player's name must appear in the Klondike high score names.
		assertTrue( Arrays.asList( canvas.klondikeNames ).contains( SolitaireCanvas.playerName ) );
	}

	@Test
	public void drawThreeDealsThenFansThreeCardsAndTakesTheWasteBack( )
	{
		open( 1 );
		assertEquals( 0, game.elapsedTime );
		assertTrue( game.atStock );
		// The cursor starts on the stock, two pixels inside its right edge.
		assertEquals( game.columnX[0] + SolitaireCanvas.cardFaces[0].getWidth( ) - 2, game.cursorX );
		Emulator.waitFor( ( ) -> game.flying.isEmpty( ) ); // aces dealt on top fly up
		int dealt = 0;
		for (int i = 0; i < 7; i++)
		{
			// Aces the deal put on top fly to the foundations, so they count too: 1 + 2 + ... + 7
			// = 28.
			dealt += game.tableau[i].size( ) + (i < 4 ? game.foundations[i].size( ) : 0);
			// Face-down names, then one face-up name, or nothing when a column's only card was an
			// ace that flew up.
			assertTrue( names( game.tableau[i] ).matches( "([^ ]+\\? )*[^ ?]+|" ) ); // the top face up
		}
		assertEquals( 28, dealt );
		// The other 24 cards are in the stock, all face down.
		assertTrue( names( game.stock ).matches( "([^ ]+\\? ){23}[^ ]+\\?" ) );

		setPiles( "----", "2c? 3c? 4c? 5c? 6c?", "", "ks?" );
		Emulator.press( Emulator.FIRE );
		assertEquals( "6c 5c 4c", names( game.waste ) );
		for (int i = 0; i < 3; i++)
			assertEquals( game.columnX[1] + 10 * i, ((Card) game.waste.elementAt( i )).x );
		Emulator.press( Emulator.FIRE ); // the last two: the three before close up
		assertEquals( "6c 5c 4c 3c 2c", names( game.waste ) );
		assertEquals( game.columnX[1] + 10, ((Card) game.waste.elementAt( 4 )).x );
		assertEquals( game.columnX[1], ((Card) game.waste.elementAt( 2 )).x );
		// With the stock empty, this press returns the waste to it face down, in its original
		// order.
		Emulator.press( Emulator.FIRE );
		assertEquals( "2c? 3c? 4c? 5c? 6c?", names( game.stock ) );
		assertEquals( "", names( game.waste ) );
	}

	private static void awaitStep(final int step)
	{
		// tutorialStep is twice the step number, so step 3 is 6; the step counts as shown once a
		// key was played, nothing is busy and no card flies.
		Emulator.waitFor( ( ) -> game.tutorialStep == 2 * step && game.keyState > 0 && !game.busy
				&& game.flying.isEmpty( ) );
	}

	@Test
	public void tutorialPlaysItsStepsGoesBackAndReturnsToTheKlondikeMenu( )
	{
		open( 3 );
		awaitStep( 1 );
		Emulator.press( Emulator.RIGHT_SOFT ); // back from the first step leaves
		// Going back from the first step leaves the tutorial for the Klondike menu.
		assertEquals( SolitaireCanvas.KLONDIKE_GAME, canvas.state );
		Emulator.press( Emulator.RIGHT_SOFT );
		open( 3 );
		awaitStep( 1 ); // a draw; the ace on column 0 went up
		assertEquals( "9h", names( game.waste ) );
		assertEquals( "", names( game.tableau[0] ) );
		assertEquals( "ah", names( game.foundations[0] ) );
		Emulator.press( Emulator.LEFT_SOFT );
		awaitStep( 2 ); // the nine onto the ten of spades
		assertEquals( "", names( game.waste ) );
		assertEquals( "6c? th? 8d? ks? ts 9h", names( game.tableau[4] ) );
		Emulator.press( Emulator.LEFT_SOFT );
		awaitStep( 3 ); // 0: the two of hearts up, the jack under it turned
		assertEquals( "ah 2h", names( game.foundations[0] ) );
		assertEquals( "jd", names( game.tableau[1] ) );
		// Going back replays step 2 from its start, so column 1 again holds the two on the
		// face-down jack.
		Emulator.press( Emulator.RIGHT_SOFT ); // back to step 2, played again
		awaitStep( 2 );
		assertEquals( "jd? 2h", names( game.tableau[1] ) );
		assertEquals( "6c? th? 8d? ks? ts 9h", names( game.tableau[4] ) );
		Emulator.press( Emulator.LEFT_SOFT );
		awaitStep( 3 );
		Emulator.press( Emulator.LEFT_SOFT );
		// Catches step 4 just after its first key; the left soft key then plays its remaining keys
		// at once, so keyState reaches 7 without waiting.
		Emulator.waitFor( ( ) -> game.tutorialStep == 8 && game.keyState == 1 );
		Emulator.press( Emulator.LEFT_SOFT ); // finishes the step at once
		assertEquals( 8, game.tutorialStep );
		assertEquals( 7, game.keyState );
		awaitStep( 4 ); // the ten and nine onto the jack, the king turned
		assertEquals( "jd ts 9h", names( game.tableau[1] ) );
		assertEquals( "ks", top( game.tableau[4] ) );
		Emulator.press( Emulator.LEFT_SOFT );
		awaitStep( 5 ); // the king to the empty column
		assertEquals( "ks", names( game.tableau[0] ) );
		assertEquals( "8d", top( game.tableau[4] ) );
		Emulator.press( Emulator.LEFT_SOFT );
		awaitStep( 6 ); // a draw taken back
		assertEquals( "", names( game.waste ) );
		assertEquals( "7c?", top( game.stock ) );
		Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( SolitaireCanvas.KLONDIKE_GAME, canvas.state );
	}

	@Test
	public void foundationsTakeTheNextCardOfTheirSuitAndPlayItAloneWhenSafe( )
	{
		open( 0 );
		setPiles( "22aa", "", "", "ks?" );
		// In SUITS order, "22aa" puts hearts and spades up to the two and diamonds and clubs up to
		// the ace.
		assertTrue( game.fitsFoundation( card( "2d" ) ) );
		assertTrue( game.fitsFoundation( card( "2c" ) ) );
		assertFalse( game.fitsFoundation( card( "3h" ) ) ); // clubs lack the two
		assertFalse( game.fitsFoundation( card( "4h" ) ) ); // not next
		assertFalse( game.fitsFoundation( card( "ac" ) ) ); // already there

		final Card three = card( "3h?" ), four = card( "4h" );
		three.x = four.x = game.foundationX[0];
		three.y = 150; // further than the four
		four.y = 40;
		// The four is refused while the three is not yet up.
		assertFalse( game.moveToFoundation( four ) );
		assertTrue( game.moveToFoundation( three ) );
		// A face-down card sent to its foundation is turned up.
		assertTrue( three.faceUp );
		assertEquals( game.foundationY[0], three.targetY );
		assertTrue( game.moveToFoundation( four ) ); // counts the three in flight
		assertFalse( game.moveToFoundation( card( "4d" ) ) );
		Emulator.waitFor( ( ) -> game.flying.isEmpty( ) );
		assertEquals( "ah 2h 3h 4h", names( game.foundations[0] ) ); // in order, the four landed last
	}

	@Test
	public void columnsTakeAKingWhenEmptyAndTheOtherColourOneLower( )
	{
		open( 0 );
		setPiles( "----", "", "", "2h? 3h? 4h? 5h? 6h? 7h? 8h? 9h? th? jh? qh? 2d? 3d? 4d? 5d? 6d? 9c", "kh? 7c", "",
				"8s", "8d", "qc? ks", "jd" );
		Emulator.press( Emulator.DOWN, Emulator.RIGHT, Emulator.FIRE, Emulator.RIGHT );
		assertEquals( 4, game.cursorColumn ); // not the empty column, not the black eight
		Emulator.press( Emulator.FIRE );
		assertEquals( "8d 7c", names( game.tableau[4] ) );
		assertEquals( "kh", names( game.tableau[1] ) );
		Emulator.press( Emulator.RIGHT, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE );
		assertEquals( "ks", names( game.tableau[2] ) );
		assertEquals( "qc", names( game.tableau[5] ) );
		// column 0, the tallest, closes up to stay above the soft keys
		final Card last = (Card) game.tableau[0].lastElement( );
		// Column 0 holds 17 cards.
		assertTrue( last.y + SolitaireCanvas.cardFaces[0].getHeight( ) <= canvas.getHeight( )
				- SolitaireCanvas.lineHeight );
	}

	@Test
	public void aCardHeldAtQuitIsSavedOnTheFoundationItGoesTo( )
	{
		open( 0 );
		setPiles( "7---", "", "", "ks? 8h", "2c? 3d" );
		// The eight of hearts is still held when quit is chosen.
		Emulator.press( Emulator.DOWN, Emulator.FIRE, Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.FIRE ); // held, quit
		assertEquals( SolitaireCanvas.MAIN_MENU, canvas.state );
		open( 0 );
		// The saved hearts foundation ran to the seven; the held eight is added to it.
		assertEquals( "ah 2h 3h 4h 5h 6h 7h 8h", names( game.foundations[0] ) );
		assertEquals( "ks", names( game.tableau[0] ) );
	}

	@Test
	public void oneTakesTheLastDrawOfDrawOneBack( )
	{
		open( 0 );
		setPiles( "a---", "2c? 3c? 4c?", "2h", "ks?" );
		// to the waste, the left soft key back to the stock, where 0 leaves the waste alone; two draws
		Emulator.press( Emulator.RIGHT, Emulator.LEFT_SOFT, '0', Emulator.FIRE, Emulator.FIRE );
		assertEquals( "2h 4c 3c", names( game.waste ) );
		Emulator.press( '1', '1' ); // once only
		assertEquals( "2h 4c", names( game.waste ) );
		assertEquals( "2c? 3c?", names( game.stock ) );
		Emulator.press( Emulator.FIRE, Emulator.FIRE, Emulator.FIRE ); // the empty stock takes the waste back
		assertEquals( "2c? 3c? 4c? 2h?", names( game.stock ) );
		// Refilling the stock is itself a step that 1 takes back, and the waste returns in its
		// order.
		Emulator.press( '1' );
		assertEquals( "2h 4c 3c 2c", names( game.waste ) );
	}
}
