/*
 * Draws one decorative figure on the board: either the board logo (kind 4) or an animated theme
 * sprite (kinds 1 to 3). The constructor maps a reference position to screen coordinates and
 * shifts it by an offset based on the day of month of board.startTime. It also picks the frame
 * list. draw then steps that list through FrameAnimator on every second call.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

final class Figure extends FrameAnimator
{

	int posX;

	int posY;

	int kind;

	int drawCount;

	private final GameBoard board;

	public Figure(final GameBoard board, int xPos, int yPos, final int person,
			final boolean moveRight)
	{
		this.board = board;
		drawCount = 0;
		int xCenter = 0;
		int yCenter = 0;
		// convert the position from reference coordinates to screen coordinates
		if (board.refWidth > board.screen.getWidth( ))
			xPos = (xPos - board.originX) / (board.refWidth / board.screen.getWidth( ));
		else
			xPos = (xPos - board.originX) * (board.screen.getWidth( ) / board.refWidth);
		if (board.refHeight > board.screen.getHeight( ))
			yPos = (yPos - board.originY) / (board.refHeight / board.screen.getHeight( ));
		else
			yPos = (yPos - board.originY) * (board.screen.getHeight( ) / board.refHeight);
		final Calendar calendar = Calendar.getInstance( );
		calendar.setTime( new Date( board.startTime ) );
		// the offset from the position depends on the day of the month
		final int day = calendar.get( Calendar.DAY_OF_MONTH ) + 1;
		// Example, with day = DAY_OF_MONTH+1: when moving right, day 10 gives posX = xPos-40 and
		// posY = yPos-10+5 = yPos-5, while day 20 gives xPos+40 and yPos-15.
		if (moveRight)
		{
			posX = xPos + (8 * (day - 15));
			if (day < 15)
			{
				posY = yPos + (2 * (day - 15));
				posY += 5;
			}
			else
				if (day > 15)
				{
					posY = yPos + (2 * -(day - 15));
					posY -= 5;
				}
				else
					posY = yPos + (2 * (day - 15));
		}
		else
		{
			posX = xPos + (-8 * (30 - day + 15));
			if (day < 15)
			{
				posY = yPos + (-2 * (30 - day + 15));
				posY += 5;
			}
			else
				if (day > 15)
				{
					posY = yPos + (-2 * (30 - day + 15));
					posY -= 5;
				}
				else
					posY = yPos + (-2 * (30 - day + 15));
		}
		kind = person;
		// Only kinds 1 to 3 set frames. Each image fills four entries, so at the two-draw pace
		// every image stays on screen for eight draws.
		switch (person)
		{
			case 1:
				setFrames( new int[] {
						6, 6, 6, 6, 7, 7, 7, 7
				} );
				break;
			case 2:
				setFrames( new int[] {
						8, 8, 8, 8, 9, 9, 9, 9
				} );
				break;
			case 3:
				setFrames( new int[] {
						10, 10, 10, 10, 11, 11, 11, 11
				} );
				break;
		}
	}

	public final void draw(final Graphics g)
	{
		if (kind == 4)
		{
			g.drawImage( board.logo, posX, posY, Graphics.TOP | Graphics.LEFT );
			return;
		}
		final int imageIndex = super.frames[super.frameIndex];
		g.drawImage( SolitaireCanvas.themeImages[imageIndex], posX, posY, Graphics.TOP
				| Graphics.LEFT );
		// advance the animation every second draw
		if (drawCount == 0)
			nextFrame( );
		drawCount = (drawCount + 1) % 2;
	}
}
