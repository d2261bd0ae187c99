import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The running game, as the canvas drives it, and what the three games share
abstract class GameBase
{

	SolitaireCanvas canvas;

	// read by the canvas
	boolean dialogActive; // high-score name entry is up

	boolean busy; // a tutorial key script is playing

	long elapsedTime; // play time in seconds, the score

	int mode; // score table and saved-game variant

	String[] softKeys;

	String savedLeftLabel; // labels kept while the in-game menu shows

	String savedRightLabel;

	// shared by the games
	Card[] cards;

	Vector[] tableau;

	Vector[] foundations = new Vector[4];

	int[] foundationX = new int[4];

	int[] foundationY = new int[4];

	int[] columnX;

	int[] columnY;

	Vector flying = new Vector(); // cards on their way to a foundation

	int cursorX;

	int cursorY;

	int cursorColumn;

	int cursorIndex = -1;

	int cardSpacing = 10; // vertical fan of a column

	int topY = 2;

	int margin = 2;

	byte state; // 0 idle, 3 holding cards

	long startTime; // ms, the start of the second the clock counts next

	RecordStore recordStore;

	boolean awaitingKey;

	boolean tutorialActive;

	private long lastFrame;

	GameBase(final SolitaireCanvas canvas)
	{
		this.canvas = canvas;
		startTime = System.currentTimeMillis( );
		lastFrame = startTime;
	}

	abstract void draw(Graphics g);

	abstract void handleKeys(int keys);

	abstract void update( );

	abstract void handleMenuKeys(int keys);

	abstract void restart( );

	abstract void quit( );

	// draws the clock, advanced by the whole seconds passed up to the game's last frame
	final void drawOverlay(final Graphics g)
	{
		// Only whole seconds move the clock, and startTime moves by just those, so the rest
		// carries over. Example: 2300 ms since startTime adds 2 seconds and keeps 300 ms.
		final long passed = (lastFrame - startTime) / 1000;
		if (passed > 0)
		{
			elapsedTime += passed;
			startTime += passed * 1000;
		}
		final long seconds = elapsedTime % 60;
		SolitaireCanvas.drawText( g, elapsedTime / 60 + ":" + (seconds < 10 ? "0" : "") + seconds,
				canvas.getWidth( ) / 2, canvas.getHeight( ) - SolitaireCanvas.fontHeight( ) - 2,
				Graphics.TOP | Graphics.HCENTER, false );
	}

	// per frame of a real game, before its keys: the clock leaves out the time the game was
	// away from the screen (in-game menu, program hidden)
	final void countPlayTime( )
	{
		final long now = System.currentTimeMillis( );
		// A gap of over a second between frames means the game was off the screen; startTime moves
		// past it so it never counts. The gap runs from the later of lastFrame and startTime.
		if (now - lastFrame > 1000)
			startTime += now - Math.max( lastFrame, startTime );
		lastFrame = now;
	}

	// cursor at the card's right edge
	public void focusCard(final Card c)
	{
		cursorX = c.x + SolitaireCanvas.cardFaces[c.imageIndex].getWidth( ) - 2;
		cursorY = c.y + 2;
	}

	final void shuffleCards( )
	{
		// Walks down from the last place, swapping each place with the one SolitaireCanvas.random(
		// i ) picks.
		for (int i = cards.length - 1; i > 0; i--)
		{
			final int j = SolitaireCanvas.random( i );
			final Card c = cards[i];
			cards[i] = cards[j];
			cards[j] = c;
		}
	}

	// each card of the pile as its place in cards[]
	final void writeCards(final Vector pile, final DataOutputStream out) throws IOException
	{
		for (Enumeration en = pile.elements( ); en.hasMoreElements( );)
		{
			final Object c = en.nextElement( );
			// Cards are matched by identity; a card not in cards[] writes nothing, so fewer ints
			// than the pile holds can be written.
			for (int i = 0; i < cards.length; i++)
				if (cards[i] == c)
				{
					out.writeInt( i );
					break;
				}
		}
	}

	// the rank the suit's pile takes next, counting the cards flying to it
	final int nextRank(final Vector[] piles, final int suit)
	{
		// Ranks start at 0 for the ace, so a pile's size is the rank it takes next; an empty pile
		// takes an ace.
		int rank = piles[suit].size( );
		for (Enumeration en = flying.elements( ); en.hasMoreElements( );)
			if (((Card) en.nextElement( )).suit == suit)
				rank++;
		return rank;
	}

	// sends the card flying to its suit's pile when it is next there
	final boolean sendToPile(final Card c, final Vector[] piles, final int[] x, final int[] y)
	{
		// Counting flying cards keeps two cards of a suit from both being sent for the same place.
		if (c.rank != nextRank( piles, c.suit ))
			return false;
		c.turnFaceUp( );
		c.setTarget( x[c.suit], y[c.suit] );
		flying.addElement( c );
		return true;
	}

	// lands at once the cards still flying: all on pile `run`, or each on its suit's pile when
	// `run` is -1
	final void landFlying(final Vector[] piles, final int[] x, final int[] y, final int run)
	{
		while (flying.size( ) > 0)
		{
			final Card c = (Card) flying.firstElement( );
			final int pile = run < 0 ? c.suit : run;
			c.x = x[pile];
			c.y = y[pile];
			piles[pile].addElement( c );
			flying.removeElement( c );
		}
	}

	// the card is next on its pile and both piles of the other colour hold at least its rank
	final boolean isSafeMove(final Card c, final Vector[] piles)
	{
		// Suits run h, s, d, c, so suit + 1 and suit + 3 are the other colour. Example: piles {2,
		// 1, 2, 2} make 2s (suit 1, rank 1) safe, since both red piles take rank 2 next.
		return c.rank == nextRank( piles, c.suit ) && nextRank( piles, (c.suit + 1) % 4 ) >= c.rank
				&& nextRank( piles, (c.suit + 3) % 4 ) >= c.rank;
	}

	// every pile holds a whole suit
	final boolean isComplete(final Vector[] piles)
	{
		// Any pile under 13 cards fails the check; an empty array passes.
		for (int i = 0; i < piles.length; i++)
			if (piles[i].size( ) < 13)
				return false;
		return true;
	}

	// the tutorial text of the game (0 Klondike, 1 FreeCell, 2 Spider) in the current language
	final TextBundle loadTextBundle(final int game)
	{
		return new TextBundle( canvas.midlet, "/tutorial" + game + SolitaireCanvas.textFileSuffix );
	}

	// feeds the next key of a tutorial script to the game, or the rest of it and the landing
	// of the flights when instant; returns the position of the key after
	final int playKeys(final String script, int next, final boolean instant)
	{
		// Each entry must parse as an int; anything else throws NumberFormatException.
		final String[] keys = TextBundle.split( script, "," );
		// Without instant, one key per call; past the script's end nothing is fed.
		do
		{
			if (next < keys.length)
				handleKeys( Integer.parseInt( keys[next++].trim( ) ) );
		}
		while (instant && next < keys.length);
		if (instant)
			handleKeys( 0 ); // no key: lands what still flies
		// Stays true while keys of the script are left.
		busy = next < keys.length;
		return next;
	}

	// the step's text, wrapped on a panel over the bottom of the board
	final void drawTutorialText(final Graphics g, int width, int height, final String text)
	{
		width = Math.min( width, canvas.getWidth( ) - 8 );
		final String[] lines = TextBundle.wrapText( text, width - 10 );
		final int lineStep = SolitaireCanvas.fontHeight( ) + 3;
		// wrapText ends with an empty entry, so n entries are n - 1 lines. Example: 4 entries with
		// a lineStep of 13 cap the panel at 3 * 13 + 10 = 49.
		height = Math.min( height, (lines.length - 1) * lineStep + 10 );
		final int x = (canvas.getWidth( ) - width) / 2;
		final int y = canvas.getHeight( ) - InputCanvas.lineHeight - height - 2;
		g.setColor( 0xffffff );
		g.fillRect( x, y, width, height );
		g.setColor( 0xa00000 );
		g.drawRect( x, y, width - 1, height - 1 );
		// Lines that would end below height - 6 are not drawn.
		for (int i = 0; i < lines.length - 1 && (i + 1) * lineStep <= height - 6; i++)
			SolitaireCanvas.drawText( g, lines[i], x + 5, y + 5 + i * lineStep, Graphics.TOP
					| Graphics.LEFT, false );
	}
}
