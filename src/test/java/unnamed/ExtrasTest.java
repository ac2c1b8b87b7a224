/*
 * Opens the extras screen from the main menu and checks that paging and fire keep it open while
 * the back key closes it and returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest
{
	@Test
	public void extrasOpenAndTheBackKeyReturnsToTheMainMenu() throws Exception
	{
		Midlet.toMainMenu(false);
		Midlet.choose(11);
		Midlet.waitForAppState(16);
		final AssetLoader opened = GameEngine.extrasScreen;
		assertTrue(opened.open);
		// paging and a key it does not use keep it open
		Midlet.keys(Midlet.RIGHT, Midlet.LEFT, Midlet.FIRE);
		assertTrue(Midlet.appState() == 16 && opened.open);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);
		assertFalse(opened.open);
		// The field no longer holds the closed screen object after leaving.
		assertTrue(GameEngine.extrasScreen != opened);
	}
}
