/*
 * MIDlet entry point: the first startApp builds the SolitaireCanvas and makes it current, and the
 * static started flag makes later startApp calls keep that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SolitaireDeluxe extends MIDlet
{

	public SolitaireCanvas canvas = null;

	public static boolean started = false;

	public final void startApp( )
	{
		if (!started)
		{
			canvas = null;
			started = true;
			canvas = new SolitaireCanvas( this );
			Display.getDisplay( this ).setCurrent( canvas );
		}
	}

	public final void pauseApp( )
	{
	}

	public final void destroyApp( boolean unconditional )
	{
	}

	public final void exit( )
	{
		canvas.stopSound( );
		canvas.running = false;
	}
}
