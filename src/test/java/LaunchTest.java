/*
 * Checks on a fresh emulator that the first launch opens the language picker and that confirming
 * it leads to a main menu starting with klondike.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest
{

	@Test
	public void firstLaunchAsksForTheLanguageThenShowsTheMainMenu( )
	{
		final SolitaireCanvas canvas = Emulator.start( );
		assertEquals( SolitaireCanvas.LANGUAGE_FILE, canvas.state );
		Emulator.press( Emulator.FIRE );
		Emulator.waitFor( new Emulator.Condition( ) {
			public boolean holds( )
			{
				return canvas.state == SolitaireCanvas.MAIN_MENU;
			}
		} );
		assertEquals( "klondike", canvas.mainMenuItems[0] );
	}
}
