/*
 * Drives the in-game pause menu with keys. Its options and help rows come back to it, resume and
 * the back key return to play, and quit asks for confirmation. A second test pauses the MIDlet
 * itself and checks that the paused time stays out of the game clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

public class PauseMenuTest
{
	/** A quick game up to the human's turn; fire answers the start and message screens. */
	static void toHumanTurn() throws Exception
	{
		// Outside appState 8, a quick game is started from the main menu.
		if(Midlet.appState() != 8)
		{
			Midlet.toMainMenu(false);
			Midlet.choose(14);
			Midlet.waitForAppState(8);
		}
		long end = System.currentTimeMillis() + 60000;
		// Loops until the pause menu can open on the human's turn, pressing fire for states 38 and
		// 11 along the way.
		while(!(GameEngine.canOpenPauseMenu() && GameEngine.currentPlayer.isHuman))
		{
			assertTrue("the human's turn, state " + GameEngine.state, System.currentTimeMillis() < end);
			if(GameEngine.state == 38 || GameEngine.state == 11)
			{
				Midlet.key(Midlet.FIRE);
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void pauseMenuRowsReturnToItAndQuitGoesToTheMainMenu() throws Exception
	{
		toHumanTurn();
		// The in-game state is kept so that resuming can be checked against it.
		int turn = GameEngine.state;
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(7);
		assertEquals(10, Midlet.appState());
		// options and help come back to the pause menu
		Midlet.choose(17);
		Midlet.waitForScreen(3);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(7);
		Midlet.choose(25);
		Midlet.waitForScreen(4);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(7);
		// resume, then back again; the back key resumes too
		Midlet.choose(13);
		Midlet.waitForAppState(8);
		assertEquals(turn, GameEngine.state);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(7);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForAppState(8);
		// quit: "no" stays, "yes" goes to the main menu
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(7);
		Midlet.choose(12);
		Midlet.waitForScreen(8);
		Midlet.choose(37);
		Midlet.waitForScreen(7);
		Midlet.choose(12);
		Midlet.waitForScreen(8);
		Midlet.choose(36);
		Midlet.waitForScreen(1);
		assertEquals(0, GameEngine.screenStackDepth);
	}

	@Test
	public void midletPauseStopsTheClockAndResumesInThePauseMenu() throws Exception
	{
		toHumanTurn();
		final SDKMIDlet midlet = SDKMIDlet.instance;
		long before = midlet.pausedTotal;
		Midlet.canvas().hideNotify();
		assertTrue(midlet.paused);
		Thread.sleep(1500);
		Midlet.canvas().showNotify();
		// pausedTotal sums the time spent paused, so it must grow by at least the 1.5 s slept.
		assertTrue(midlet.pausedTotal - before >= 1500);
		Midlet.waitForScreen(7);
		Midlet.waitFor("game time without the pause", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				java.lang.reflect.Field f = GameEngine.class.getDeclaredField("currentTime");
				f.setAccessible(true);
				// Game time must equal wall time minus the paused total, within 500 ms.
				return Math.abs(System.currentTimeMillis() - midlet.pausedTotal - f.getLong(null)) < 500;
			}
		});
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForAppState(8);
	}
}
