/*
 * Turns key events into bit masks for game code, in one of two modes kept in static state shared
 * by every instance. In mode 0, presses and releases set and clear bits in actionBits, which
 * takeKeyState returns as a held-key mask. In mode 1, each press is cut down to that key's bit
 * alone and queued in a ring buffer, which takeKeyState drains one event at a time. Soft key
 * presses also call the CommandListener with the left or right command, and every press is checked
 * against a four-key sequence that sets cheatActivated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class InputCanvas extends GameCanvas
{

	static int lineHeight = 0;

	public boolean cheatActivated = false;

	int[] keyBuffer = new int[4];

	int cheatIndex = 0;

	int[] cheatCode = new int[] {
			'#', '0', '0', '*'
	};

	/**
	 * Ring buffer of key masks; one slot always stays empty to tell full from empty, so at most
	 * two events wait.
	 */
	private static int[] eventQueue = new int[] {
			0, 0, 0
	};

	private CommandListener commandListener = null;

	private static int keyMode = 0;

	private static int eventHead = 0;

	private static int eventTail = 0;

	private boolean directionalKeys = true;

	public Command leftCommand;

	public Command rightCommand;

	/**
	 * Bits 0x1 to 0x800 are keys 0 to 9, * and #; 0x10000 left, 0x20000 up, 0x40000 right, 0x80000
	 * down, 0x100000 fire, 0x200000 left soft key, 0x400000 right soft key.
	 */
	private int actionBits;

	protected static Image backBuffer = null;

	static
	{
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}

	public InputCanvas()
	{
		// false keeps key events reaching keyPressed and keyReleased; the back buffer is static,
		// so only the first instance creates it, sized with the fixed height of 208.
		super( false );
		if (backBuffer == null)
			backBuffer = Image.createImage( getWidth( ), getHeight( ) );
		clearKeyState( );
		lineHeight = Font.getDefaultFont( ).getHeight( ) + 2;
		setFullScreenMode( true );
	}

	public final void setCommand(int commandType, String label)
	{
		// Type 0 sets the left command and 1 the right one; a null label removes it, and other
		// types are ignored.
		if (commandType == 0)
			if (label == null)
				leftCommand = null;
			else
				leftCommand = new Command( label, Command.SCREEN, 1 );
		else
			if (commandType == 1)
				if (label == null)
					rightCommand = null;
				else
					rightCommand = new Command( label, Command.SCREEN, 2 );
	}

	public final int takeKeyState( )
	{
		try
		{
			int state = 0;
			// Bits other than the soft keys stay set until release, so a held key shows on every
			// read; a mode other than 0 or 1 returns 0.
			if (keyMode == 0)
			{
				state = actionBits;
				// soft key bits are reported only once
				if ((actionBits & 0x200000) != 0)
					actionBits &= ~0x200000;
				if ((actionBits & 0x400000) != 0)
					actionBits &= ~0x400000;
			}
			else
				if (keyMode == 1)
					state = dequeueKey( );
			return state;
		}
		catch (final Exception e)
		{
			return 0;
		}
	}

	public final void setCommandListener(final CommandListener cl)
	{
		commandListener = cl;
	}

	public final void clearKeyState( )
	{
		actionBits = 0;
	}

	public final Graphics getGraphics( )
	{
		return super.getGraphics( );
	}

	public final int getHeight( )
	{
		return 208;
	}

	public final void paint(final Graphics g)
	{
		super.paint( g );
	}

	public final void keyPressed(final int keyCode)
	{
		try
		{
			// Example: '#','0','#' fails at the third key, which restarts the count at 1 because
			// it matches the first key of the sequence; four matches in a row set the flag.
			keyBuffer[cheatIndex] = keyCode;
			if (keyBuffer[cheatIndex] == cheatCode[cheatIndex])
			{
				cheatIndex++;
				if (cheatIndex >= cheatCode.length)
				{
					cheatActivated = true;
					System.out.println( "Cheat on" );
					cheatIndex = 0;
				}
			}
			else
				cheatIndex = keyCode == cheatCode[0] ? 1 : 0; // a new start of the code
		}
		catch (final Exception e)
		{
		}
		if (keyMode == 0)
			setKeyBit( keyCode, true );
		else
			if (keyMode == 1)
			{
				// Clearing first makes the queued event hold only this key's bit.
				clearKeyState( );
				setKeyBit( keyCode, true );
				enqueueKey( actionBits );
			}
	}

	public final void keyReleased(final int keyCode)
	{
		// Mode 1 ignores releases because its queued events are single presses.
		if (keyMode == 0)
			setKeyBit( keyCode, false );
	}

	public final void keyRepeated(final int keyCode)
	{
		// Repeats count as new presses, so in mode 1 a held key keeps queuing events.
		keyPressed( keyCode );
	}

	private final void setKeyBit(final int keyCode, final boolean pressed)
	{
		// -6 and -7 are the soft keys, which are not mapped to game actions
		final boolean softKey = (keyCode == -6 || keyCode == -7);
		try
		{
			// A key that getGameAction maps to one of the five actions returns early, so it sets
			// only its direction or fire bit and never its digit bit; if getGameAction throws, the
			// raw key code is tried below.
			int gameAction = 0;
			if (!softKey)
				gameAction = getGameAction( keyCode );
			switch (gameAction)
			{
				case Canvas.UP:
					if (pressed)
						actionBits |= 0x20000;
					else
						actionBits &= ~0x20000;
					directionalKeys = false;
					return;
				case Canvas.LEFT:
					if (pressed)
						actionBits |= 0x10000;
					else
						actionBits &= ~0x10000;
					directionalKeys = false;
					return;
				case Canvas.RIGHT:
					if (pressed)
						actionBits |= 0x40000;
					else
						actionBits &= ~0x40000;
					directionalKeys = false;
					return;
				case Canvas.DOWN:
					if (pressed)
						actionBits |= 0x80000;
					else
						actionBits &= ~0x80000;
					directionalKeys = false;
					return;
				case Canvas.FIRE:
					if (pressed)
						actionBits |= 0x100000;
					else
						actionBits &= ~0x100000;
					directionalKeys = false;
					return;
			}
		}
		catch (final Exception ex)
		{
		}
		switch (keyCode)
		{
			case -7:
				if (pressed)
				{
					actionBits |= 0x400000;
					if (commandListener != null)
						commandListener.commandAction( rightCommand, this );
				}
				else
					actionBits &= ~0x400000;
				break;
			case -6:
				if (pressed)
				{
					actionBits |= 0x200000;
					if (commandListener != null)
						commandListener.commandAction( leftCommand, this );
				}
				else
					actionBits &= ~0x200000;
				break;
			case '0':
				if (pressed)
				{
					actionBits |= 0x1;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x1;
				break;
			case '1':
				if (pressed)
				{
					actionBits |= 0x2;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x2;
				break;
			case '2':
				if (pressed)
				{
					actionBits |= 0x4;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x4;
				break;
			case '3':
				if (pressed)
				{
					actionBits |= 0x8;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x8;
				break;
			case '4':
				if (pressed)
				{
					actionBits |= 0x10;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x10;
				break;
			case '5':
				if (pressed)
				{
					actionBits |= 0x20;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x20;
				break;
			case '6':
				if (pressed)
				{
					actionBits |= 0x40;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x40;
				break;
			case '7':
				if (pressed)
				{
					actionBits |= 0x80;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x80;
				break;
			case '8':
				if (pressed)
				{
					actionBits |= 0x100;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x100;
				break;
			case '9':
				if (pressed)
				{
					actionBits |= 0x200;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x200;
				break;
			case '*':
				if (pressed)
				{
					actionBits |= 0x400;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x400;
				break;
			case '#':
				if (pressed)
				{
					actionBits |= 0x800;
					if (directionalKeys)
						break;
				}
				else
					actionBits &= ~0x800;
				break;
		}
	}

	// true and clears the state if fire, key 5 or a soft key was pressed
	public final boolean consumeAction( )
	{
		if (keyMode == 1)
		{
			// the event taken last: those still queued are presses of their own
			final int i = (eventHead + eventQueue.length - 1) % eventQueue.length;
			// 0x100020 combines fire (0x100000) and key 5 (0x20). Example: with eventHead 0 and
			// three slots, the checked slot is 2.
			if ((eventQueue[i] & 0x100020) != 0 || (eventQueue[i] & 0x400000) != 0
					|| (eventQueue[i] & 0x200000) != 0)
			{
				eventQueue[i] = 0;
				clearKeyState( );
				return true;
			}
		}
		else
			if (keyMode == 0)
				if ((actionBits & 0x100020) != 0 || (actionBits & 0x400000) != 0
						|| (actionBits & 0x200000) != 0)
				{
					actionBits = 0;
					clearKeyState( );
					return true;
				}
		return false;
	}

	public final void addCommand(final Command cmd)
	{
		if (cmd == null)
			return;
		// One command per side: SCREEN, OK, HELP and ITEM replace the right command, while BACK,
		// CANCEL and EXIT replace the left one; other types such as STOP are dropped.
		switch (cmd.getCommandType( ))
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
				rightCommand = cmd;
				return;
			case Command.BACK:
			case Command.CANCEL:
			case Command.EXIT:
				leftCommand = cmd;
				return;
		}
	}

	public final void removeCommand(final Command cmd)
	{
		if (cmd == null)
			return;
		if (rightCommand != null && cmd.equals( rightCommand ))
			rightCommand = null;
		if (leftCommand != null && cmd.equals( leftCommand ))
			leftCommand = null;
	}

	public final void drawSoftKeyLabels(final Graphics g)
	{
		// Labels sit 2 pixels above the bottom of the fixed 208-pixel height, 5 pixels in from
		// each side.
		if (leftCommand != null && leftCommand.getLabel( ) != "")
			SolitaireCanvas.drawText( g, leftCommand.getLabel( ), 5, getHeight( )
					- SolitaireCanvas.fontHeight( ) - 2, Graphics.TOP | Graphics.LEFT,
					true );
		if (rightCommand != null && rightCommand.getLabel( ) != "")
			SolitaireCanvas.drawText( g, rightCommand.getLabel( ), getWidth( ) - 5,
					getHeight( ) - SolitaireCanvas.fontHeight( ) - 2, Graphics.TOP
							| Graphics.RIGHT, true );
	}

	public static final int rgb(final int r, final int g, final int b)
	{
		// Each part is masked to 8 bits: rgb(255,128,0) is 0xFF8000, and rgb(256,0,0) is 0.
		return ((0xFF & r) << 16) + ((0xFF & g) << 8) + (0xFF & b);
	}

	private static final synchronized void enqueueKey(final int eventButtons)
	{
		// From empty (head 0, tail 0), two presses fill slots 0 and 1; a third press moves the
		// tail back to 0, meets the head and is dropped.
		final int token = eventTail;
		eventTail++;
		if (eventTail == eventQueue.length)
			eventTail = 0;
		if (eventTail != eventHead)
			eventQueue[token] = eventButtons;
		else
			eventTail = token; // full: the press is dropped, the queued ones kept
	}

	private static final synchronized int dequeueKey( )
	{
		final int eventButtons = eventQueue[eventHead];
		if (eventHead != eventTail)
		{
			eventHead++;
			if (eventHead == eventQueue.length)
				eventHead = 0;
			return eventButtons;
		}
		else
			return 0;
	}

	public static final void setMode(final int mode)
	{
		// Switching mode discards queued events; actionBits is an instance field and is not
		// cleared here.
		keyMode = mode;
		eventQueue = new int[] {
				0, 0, 0
		};
		eventTail = 0;
		eventHead = 0;
	}
}
