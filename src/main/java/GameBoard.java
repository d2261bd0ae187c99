import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The animated background of a theme (0 sea, 1 star, 2 mountain, 3 plain), painted first on
// every screen. The theme's images: 0 the background, 1 the effect, 2 the logo, 6 to 11 the
// walking figures.
final class GameBoard
{

	private static final long EFFECT_LENGTH = 3000;

	SolitaireCanvas screen;

	byte type;

	boolean active; // the theme's images are there to draw and tint with

	// the reference frame of the figures' positions
	int refWidth = 176;

	int refHeight = 208;

	int originX = 0;

	int originY = 0;

	long startTime;

	Image logo;

	// the moth of the star theme, driven by the canvas
	boolean mothActive;

	boolean mothVisible;

	long mothStart;

	long mothTime;

	long mothDuration = 4000;

	long effectEnd; // the flag, spaceship or tram runs until then, 0 when none

	private Figure[] figures = new Figure[0];

	public GameBoard(final SolitaireCanvas screen, final byte type)
	{
		this.screen = screen;
		this.type = type;
		startTime = System.currentTimeMillis( );
		// Without theme images the figure array stays empty.
		active = SolitaireCanvas.themeImages != null;
		if (active)
		{
			logo = SolitaireCanvas.themeImages[2];
			figures = new Figure[] {
					new Figure( this, 60, 150, 1, true ), new Figure( this, 330, 168, 2, false ),
					new Figure( this, 100, 186, 3, true ), new Figure( this, 40, 40, 4, true )
			};
		}
	}

	public final void draw(final Graphics g)
	{
		final Image[] images = SolitaireCanvas.themeImages;
		g.drawImage( images[0], 0, 0, Graphics.TOP | Graphics.LEFT );
		for (int i = 0; i < figures.length; i++)
			figures[i].draw( g );
		final long now = System.currentTimeMillis( );
		if (mothVisible)
		{
			// the moth flutters across the sky
			final long t = now - mothTime;
			// Example: 2000 ms in on a 176-wide screen, x = 100 % 176 = 100; y flips between 50
			// and 56 every 150 ms.
			g.drawImage( images[1], (int) (t / 20 % screen.getWidth( )), 50 + (int) (t / 150 % 2) * 6,
					Graphics.TOP | Graphics.LEFT );
		}
		if (effectEnd == 0)
			return;
		if (now >= effectEnd)
		{
			effectEnd = 0;
			return;
		}
		// done runs from 0 to 3000 across the effect. Example: 1500 ms in puts the flag at y = 150
		// - 65 = 85.
		final int done = (int) (EFFECT_LENGTH - (effectEnd - now));
		final int width = screen.getWidth( ) + images[1].getWidth( );
		// Type 1 has no case here; its image 1 is only the moth.
		switch (type)
		{
			case 0: // the flag goes up its pole
				g.drawImage( images[1], 20, 150 - 130 * done / (int) EFFECT_LENGTH, Graphics.TOP
						| Graphics.LEFT );
				break;
			case 2: // the spaceship crosses the sky
				// The ship starts one image width off the left edge and ends at the right edge.
				g.drawImage( images[1], width * done / (int) EFFECT_LENGTH - images[1].getWidth( ), 30,
						Graphics.TOP | Graphics.LEFT );
				break;
			case 3: // the tram drives along the street
				// The tram runs the other way, from the right edge to one image width off the
				// left.
				g.drawImage( images[1], screen.getWidth( ) - width * done / (int) EFFECT_LENGTH, 170,
						Graphics.TOP | Graphics.LEFT );
				break;
		}
	}

	private final void startEffect( )
	{
		// A trigger while an effect runs neither restarts nor lengthens it.
		if (effectEnd == 0)
			effectEnd = System.currentTimeMillis( ) + EFFECT_LENGTH;
	}

	public final void triggerFlag( )
	{
		startEffect( );
	}

	public final void triggerSpaceship( )
	{
		startEffect( );
	}

	public final void triggerTram( )
	{
		startEffect( );
	}
}
