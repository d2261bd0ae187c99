/*
 * Plays Spider through emulator key presses while reading and setting SpiderGame's fields directly
 * to deal, arrange and inspect cards. The tests run in name order over one shared canvas. The
 * helpers open a game from the Spider menu, delete a game's record store to force a new deal, and
 * quit through the in-game menu, which saves the game. lay rebuilds the tableau and foundations
 * from the game's own cards, so tests can set up a position without playing it out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Spider through the running MIDlet; each test starts and ends at the Spider menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpiderTest
{

	static SolitaireCanvas canvas;

	@BeforeClass
	public static void launch( )
	{
		canvas = Emulator.startAtMainMenu( );
		toSpiderMenu( );
	}

	/**
	 * Builds a waitFor condition on the canvas state.
	 */
	static Emulator.Condition inState(final int state)
	{
		return new Emulator.Condition( ) {
			public boolean holds( )
			{
				return canvas.state == state;
			}
		};
	}

	static void toSpiderMenu( )
	{
		// From the main menu, two RIGHT presses select the third item and FIRE opens the Spider
		// menu, whose state is SPIDER_GAME.
		Emulator.press( Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE );
		Emulator.waitFor( inState( SolitaireCanvas.SPIDER_GAME ) );
	}

	static void forget(final String store)
	{
		try
		{
			// The exception is ignored when no store exists, so a new deal follows either way.
			RecordStore.deleteRecordStore( store );
		}
		catch (final Exception e)
		{
		}
	}

	// menu entry 0, 1 or 2 of the Spider menu: the saved game of that kind if there is one
	static SpiderGame open(final int entry)
	{
		for (int i = 0; i < entry; i++)
			Emulator.press( Emulator.RIGHT );
		Emulator.press( Emulator.FIRE );
		// Menu entries 0 to 2 map to consecutive states starting at DEAL_SPIDER_GAME_ONE_SUIT.
		Emulator.waitFor( inState( SolitaireCanvas.DEAL_SPIDER_GAME_ONE_SUIT + entry ) );
		// Gives the game time to become the current screen.
		Emulator.sleep( 100 );
		return (SpiderGame) canvas.currentScreen;
	}

	// a new deal
	static SpiderGame deal(final int entry)
	{
		// For example, entry 2 deletes "SPIDER_RMS_DATA_12".
		forget( "SPIDER_RMS_DATA_1" + entry );
		return open( entry );
	}

	// the in-game menu's quit: saves the game
	static void quit( )
	{
		// The right soft key opens the in-game menu, and RIGHT then FIRE chooses quit.
		Emulator.press( Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.FIRE );
		Emulator.waitFor( inState( SolitaireCanvas.MAIN_MENU ) );
		toSpiderMenu( );
	}

	// lays the game's own cards out: the columns given as cards like "K", "5h" (spades when no
	// suit is given), all face up, then full foundations; the cursor on column 0
	static void lay(final SpiderGame g, final int runs, final String... columns)
	{
		// Laid cards are taken out of this pool, so no card is used twice.
		final Vector free = new Vector( Arrays.asList( g.cards ) );
		g.stock.removeAllElements( );
		for (int i = 0; i < 10; i++)
		{
			// Ten columns and eight foundations.
			g.tableau[i].removeAllElements( );
			if (i < 8)
				g.foundations[i].removeAllElements( );
		}
		for (int c = 0; c < columns.length; c++)
			for (final String card : columns[c].split( " " ))
				for (int i = 0; i < free.size( ); i++)
				{
					final Card k = (Card) free.elementAt( i );
					// The rank is the index in "A23456789TJQK" (A is 0, K is 12), and the suit is
					// 0 for "h" and 1 otherwise; for example, "5h" is rank 4, suit 0. The first
					// matching free card is taken.
					if (k.rank == "A23456789TJQK".indexOf( card.charAt( 0 ) )
							&& k.suit == (card.endsWith( "h" ) ? 0 : 1))
					{
						free.removeElementAt( i );
						k.turnFaceUp( );
						// Cards moved here by hand get their x position from the column.
						k.x = g.columnX[c];
						g.tableau[c].addElement( k );
						break;
					}
				}
		// Fills foundations 0 to runs - 1 with 13 cards each, taken from the leftover cards in
		// pool order whatever their rank. After the 13 cards laid in test a, the remaining 91
		// exactly fill 7 foundations.
		for (int i = 0; i < runs * 13; i++)
			g.foundations[i / 13].addElement( free.elementAt( i ) );
		// The index of the last full foundation, or -1 for none; the tests expect the next run on
		// foundation runs, for example foundation 7 after lay(g, 7, ...).
		g.completedRuns = runs - 1;
		g.relayout( 0, false );
		g.cursorColumn = 0;
		// The cursor is on column 0's top card.
		g.cursorIndex = g.tableau[0].size( ) - 1;
		Emulator.sleep( 100 );
	}

	static void awaitLanding(final SpiderGame g)
	{
		Emulator.waitFor( new Emulator.Condition( ) {
			public boolean holds( )
			{
				// Done once no card is still moving.
				return g.flying.size( ) == 0;
			}
		} );
	}

	@Test
	public void aOneSuitGameIsDealtAndWonThroughItsKeys( )
	{
		final SpiderGame g = deal( 0 );
		// 104 cards minus 4 columns of 6 and 6 columns of 5 (54 dealt) leaves 50 in the stock.
		assertEquals( 50, g.stock.size( ) );
		int faceUp = 0;
		for (int i = 0; i < 10; i++)
		{
			assertEquals( i < 4 ? 6 : 5, g.tableau[i].size( ) );
			for (int j = 0; j < g.tableau[i].size( ); j++)
				if (((Card) g.tableau[i].elementAt( j )).faceUp)
					faceUp++;
			assertTrue( ((Card) g.tableau[i].lastElement( )).faceUp );
		}
		// Only the top card of each column is face up.
		assertEquals( 10, faceUp );
		for (int i = 0; i < 104; i++)
			assertEquals( 1, g.cards[i].suit );

		// With seven foundations full, joining 4 to A onto K to 5 makes the eighth and last run.
		lay( g, 7, "K Q J T 9 8 7 6 5", "4 3 2 A" );
		// Moves to column 1, walks the cursor up to its 4 (with a DOWN and UP in between), picks
		// up the run and drops it on column 0's 5.
		Emulator.press( Emulator.RIGHT, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.DOWN, Emulator.UP,
				Emulator.FIRE, Emulator.LEFT, Emulator.FIRE );
		Emulator.waitFor( new Emulator.Condition( ) {
			public boolean holds( )
			{
				return g.dialogActive;
			}
		} );
		assertEquals( 13, g.foundations[7].size( ) );
		// These keys close the win dialog and confirm a name; the one-suit high-score list then
		// starts with "aa".
		Emulator.press( Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT );
		Emulator.waitFor( inState( SolitaireCanvas.SHOW_SCORE ) );
		assertEquals( "aa", canvas.spiderNamesOneSuit[0] );
		Emulator.press( Emulator.FIRE );
		Emulator.waitFor( inState( SolitaireCanvas.SPIDER_GAME ) );
	}

	static SpiderGame tutorial( )
	{
		Emulator.press( Emulator.DOWN, Emulator.DOWN, Emulator.FIRE );
		Emulator.waitFor( inState( SolitaireCanvas.SPIDER_TUTORIAL ) );
		final SpiderGame t = (SpiderGame) canvas.currentScreen;
		assertEquals( 3, t.mode );
		return t;
	}

	// the step shows (2, 4 ... 12) and its keys have all been played
	static void awaitStep(final SpiderGame t, final int step)
	{
		// Reads the key list under "STEP" + step / 2 + "KEYS"; for example, step 4 reads
		// STEP2KEYS, and "a,b,c" counts as 3 keys.
		final int keys = t.tutorialText.getString( "STEP" + step / 2 + "KEYS" ).split( "," ).length;
		Emulator.waitFor( new Emulator.Condition( ) {
			public boolean holds( )
			{
				return t.tutorialStep == step && t.stepKeyCount == keys && t.flying.size( ) == 0;
			}
		} );
	}

	@Test
	public void bTutorialPlaysItsStepsToTheEnd( )
	{
		SpiderGame t = tutorial( );
		awaitStep( t, 2 );
		// Leaving after the first step returns to the Spider menu; the tutorial is then started
		// again from the beginning.
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitFor( inState( SolitaireCanvas.SPIDER_GAME ) );
		t = tutorial( );
		for (int step = 2; step <= 12; step += 2)
		{
			awaitStep( t, step );
			if (step == 12)
			{
				// back to step 5, then step 6 again: its run lands on the first foundation again
				assertEquals( 13, t.foundations[0].size( ) );
				// RIGHT_SOFT steps back to 10, then LEFT_SOFT moves forward to 12 again.
				Emulator.press( Emulator.RIGHT_SOFT );
				awaitStep( t, 10 );
				Emulator.press( Emulator.LEFT_SOFT );
				awaitStep( t, 12 );
			}
			// LEFT_SOFT advances the tutorial; after step 12 it ends the tutorial.
			Emulator.press( Emulator.LEFT_SOFT );
		}
		Emulator.waitFor( inState( SolitaireCanvas.SPIDER_GAME ) );
		assertEquals( 13, t.foundations[0].size( ) );
		assertEquals( 5, t.tableau[0].size( ) );
		assertTrue( ((Card) t.tableau[0].lastElement( )).faceUp );
	}

	@Test
	public void cOnlyAWholeKingToAceRunLeaves( )
	{
		final SpiderGame g = deal( 0 );
		// Column 0 holds Q to A under a 5, so it has no king; column 1 holds a whole K to A run.
		lay( g, 0, "5 Q J T 9 8 7 6 5 4 3 2 A", "K Q J T 9 8 7 6 5 4 3 2 A" );
		Emulator.press( Emulator.FIRE, Emulator.FIRE );
		awaitLanding( g );
		// Column 0 keeps all 13 cards, while column 1's whole run goes to foundation 0.
		assertEquals( 13, g.tableau[0].size( ) );
		assertEquals( 0, g.tableau[1].size( ) );
		assertEquals( 13, g.foundations[0].size( ) );
		assertEquals( 0, g.foundations[1].size( ) );
		quit( );
	}

	@Test
	public void dNoRowIsDealtWhileAColumnIsEmpty( )
	{
		// The deal for entry 2 uses four suits of 26 cards each.
		final SpiderGame g = deal( 2 );
		for (int i = 0; i < 4; i++)
			assertEquals( 26, count( g, i ) );
		// Empties column 9 by moving its cards onto column 8 directly.
		while (g.tableau[9].size( ) > 0)
		{
			g.tableau[8].addElement( g.tableau[9].firstElement( ) );
			g.tableau[9].removeElementAt( 0 );
		}
		Emulator.sleep( 100 );
		// Asking to deal a row is refused while a column is empty, so the stock and the columns
		// stay unchanged.
		Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( 50, g.stock.size( ) );
		assertEquals( 6, g.tableau[0].size( ) );
		assertEquals( 0, g.tableau[9].size( ) );
		quit( );
	}

	static int count(final SpiderGame g, final int suit)
	{
		int n = 0;
		for (int i = 0; i < 104; i++)
			if (g.cards[i].suit == suit)
				n++;
		return n;
	}

	@Test
	public void eARunOfMixedSuitsIsNotPickedUp( )
	{
		final SpiderGame g = deal( 1 );
		assertEquals( 52, count( g, 0 ) );
		assertEquals( 52, count( g, 1 ) );
		lay( g, 0, "5h 4s" );
		// UP puts the cursor on the 5 of hearts. Because the two cards differ in suit, FIRE
		// selects only one card and one card stays in the column.
		Emulator.press( Emulator.UP, Emulator.FIRE );
		assertEquals( 1, g.selection.size( ) );
		assertEquals( 1, g.tableau[0].size( ) );
		// The second FIRE puts the card back before quitting.
		Emulator.press( Emulator.FIRE );
		quit( );
	}

	@Test
	public void fTheNextRunOfAResumedGameLandsOnAnEmptyFoundation( )
	{
		SpiderGame g = deal( 0 );
		lay( g, 1, "K Q J T 9 8 7 6 5 4 3 2", "A" );
		quit( );
		g = open( 0 );
		assertEquals( 13, g.foundations[0].size( ) );
		// The ace completes column 0's run, which must land on foundation 1, so the resumed game
		// has kept its count of completed runs.
		Emulator.press( Emulator.RIGHT, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE );
		awaitLanding( g );
		assertEquals( 13, g.foundations[0].size( ) );
		assertEquals( 13, g.foundations[1].size( ) );
		// the ace held at quit completes a run: it is saved on its foundation
		lay( g, 2, "K Q J T 9 8 7 6 5 4 3 2", "A" );
		// There is no second FIRE here, so the ace is still held when quit runs.
		Emulator.press( Emulator.RIGHT, Emulator.FIRE, Emulator.LEFT );
		quit( );
		g = open( 0 );
		assertEquals( 13, g.foundations[2].size( ) );
		assertEquals( 0, g.tableau[0].size( ) );
		quit( );
	}
}
