/*
 * Models one playing card: suit, rank, face state, a cached color and image slot, and a pixel
 * position that can glide toward a target. Callers set a destination with setTarget and then call
 * moveTowardTarget once per frame. Each of those calls picks its pixel steps from the remaining
 * distance through stepFor. draw shows the face image chosen by imageIndex from
 * SolitaireCanvas.smallCardFaces, or the shared card back when the card is face down.
 */
import javax.microedition.lcdui.Graphics;

public final class Card
{

	byte suit;

	byte rank;

	boolean faceUp;

	/**
	 * Set once from suit by the constructor; changing suit afterwards updates neither this field
	 * nor imageIndex.
	 */
	byte color;

	/**
	 * Slot in SolitaireCanvas.smallCardFaces; the suits map to distinct slots only while rank
	 * stays within 0 to 12.
	 */
	int imageIndex;

	public int x;

	public int y;

	int targetX;

	int targetY;

	Card(final byte suit, final byte rank, final boolean faceUp)
	{
		this.suit = suit;
		this.rank = rank;
		imageIndex = computeIndex( suit, rank );
		this.faceUp = faceUp;
		// Must come after the suit assignment, because getColor reads the field rather than the
		// parameter.
		color = getColor( );
	}

	private final int computeIndex(final byte suit, final byte rank)
	{
		// Example: suit 2 with rank 5 gives 26+5=31; a suit outside 0 to 3 leaves index 0.
		int imageIndex = 0;
		switch (suit)
		{
			case 0:
				imageIndex = rank;
				break;
			case 1:
				imageIndex = rank + 13;
				break;
			case 2:
				imageIndex = rank + 26;
				break;
			case 3:
				imageIndex = rank + 39;
				break;
		}
		return imageIndex;
	}

	Card(final byte suit, final byte rank, final boolean faceUp, final int xd, final int yd)
	{
		this( suit, rank, faceUp );
		x = xd;
		y = yd;
	}

	// hearts and diamonds are red (0), spades and clubs black (1)
	public final byte getColor( )
	{
		if (suit == 0 || suit == 2)
			return 0;
		return 1;
	}

	public final Card copy( )
	{
		// The target is not copied, so the copy starts with targetX and targetY at 0.
		return new Card( this.suit, this.rank, this.faceUp, this.x, this.y );
	}

	public final int getIndex( )
	{
		return suit * 13 + rank;
	}

	public final void turnFaceUp( )
	{
		this.faceUp = true;
	}

	public final void turnFaceDown( )
	{
		this.faceUp = false;
	}

	public final String toString( )
	{
		String type = "";
		String colour = "";
		switch (suit)
		{
			case 0:
				type = "Hearts";
				break;
			case 1:
				type = "Spade";
				break;
			case 2:
				type = "Diamonds";
				break;
			case 3:
				type = "Clubs";
				break;
		}
		switch (color)
		{
			case 0:
				colour = "Red";
				break;
			case 1:
				colour = "Black";
				break;
		}
		return "Type : " + type + " Color : " + colour + " Number : " + this.rank;
	}

	public final void draw(final Graphics aGraphics)
	{
		if (faceUp)
			aGraphics.drawImage( SolitaireCanvas.smallCardFaces[imageIndex], x, y,
					Graphics.TOP | Graphics.LEFT );
		else
			aGraphics.drawImage( SolitaireCanvas.smallCardBackground[0], x, y,
					Graphics.TOP | Graphics.LEFT );
	}

	public final void setTarget(final int x, final int y)
	{
		targetX = x;
		targetY = y;
	}

	public final int stepFor(final int distance)
	{
		// Distances under 15 get small odd steps: 12 gives 9 and 2 gives 1. From 25 up the step is
		// (distance-25)/3, or 20 when that falls under 10, so 40 gives 20, 55 gives 10 and 100
		// gives 25.
		int step = 0;
		if (distance < 15)
		{
			if (distance > 10)
				step = 9;
			else
				if (distance > 6)
					step = 7;
				else
					if (distance > 3)
						step = 5;
					else
						if (distance > 2)
							step = 3;
						else
							step = 1;
		}
		else
		{
			if (distance < 25)
				step = 20;
			else
				step = (distance - 25) / 3;
			if (step < 10)
				step = 20;
		}
		return step;
	}

	public final void moveTowardTarget( )
	{
		int nextX = 0;
		int nextY = 0;
		final int deltaX = targetX - x;
		final int deltaY = targetY - y;
		final int absDeltaX = Math.abs( deltaX );
		final int absDeltaY = Math.abs( deltaY );
		nextX = x;
		nextY = y;
		// the axis with the greater distance moves every call, the other only
		// while it is far enough behind
		int minorStepX = 0;
		int majorStepX = 0;
		if (deltaX >= 0)
		{
			minorStepX = 1 * stepFor( absDeltaX );
			majorStepX = 1 * stepFor( absDeltaX );
		}
		else
		{
			minorStepX = -1 * stepFor( absDeltaX );
			majorStepX = -1 * stepFor( absDeltaX );
		}
		int minorStepY = 0;
		int majorStepY = 0;
		if (deltaY >= 0)
		{
			minorStepY = 1 * stepFor( absDeltaY );
			majorStepY = 1 * stepFor( absDeltaY );
		}
		else
		{
			minorStepY = -1 * stepFor( absDeltaY );
			majorStepY = -1 * stepFor( absDeltaY );
		}
		int absGreater = 0;
		int absLesser = 0;
		int countdownValue = 0;
		// Example: dx=40 and dy=10 make x the major axis; 40/2+10=30 is below 40, so only x moves,
		// by stepFor(40)=20. With dy=30 instead, 20+30=50 reaches 40, so y also moves by
		// stepFor(30)=20.
		if (absDeltaX >= absDeltaY)
		{
			minorStepX = 0;
			majorStepY = 0;
			absGreater = absDeltaX;
			absLesser = absDeltaY;
		}
		else
		{
			majorStepX = 0;
			minorStepY = 0;
			absGreater = absDeltaY;
			absLesser = absDeltaX;
		}
		countdownValue = absGreater / 2;
		countdownValue += absLesser;
		if (countdownValue >= absGreater)
		{
			nextX += minorStepX;
			nextY += minorStepY;
		}
		nextX += majorStepX;
		nextY += majorStepY;
		this.x = nextX;
		this.y = nextY;
	}
}
