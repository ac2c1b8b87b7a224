package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest
{
	@Test
	public void startUpRunsFromSplashToTheMainMenu() throws Exception
	{
		// the language list comes first: the loading state loads the splash and logo sprites
		Midlet.start();
		// The app states are awaited one after another, so the expected order is 4, 1, 2, then 3
		// after choice 37.
		Midlet.waitForScreen(11);
		Midlet.key(Midlet.FIRE);
		Midlet.waitForAppState(4);
		Midlet.waitForAppState(1);
		Midlet.waitForAppState(2);
		Midlet.waitForScreen(0);
		Midlet.choose(37);
		Midlet.waitForAppState(3);
		Midlet.key(Midlet.FIRE);
		Midlet.waitForAppState(5);
		Midlet.waitForScreen(1);
		assertEquals(1, GameEngine.settingsRecord[3]);
	}
}
