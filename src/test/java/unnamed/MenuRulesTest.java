package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

public class MenuRulesTest
{
	@Test
	public void menuStackCursorAndOptionValues() throws Exception
	{
		Midlet.toMainMenu(false);
		// the long main menu does not wrap: up from the first shown row (Continue is hidden) stays
		int first = GameEngine.findItemIndex(14);
		assertEquals(first, GameEngine.cursor);
		Midlet.key(Midlet.UP);
		assertEquals(first, GameEngine.cursor);

		// a short list wraps and skips the hidden language row (one language)
		Midlet.choose(17);
		Midlet.waitForScreen(3);
		// Rows 22, 18 and the hidden language row: down twice from 22 wraps back to 22, up wraps
		// to 18.
		Midlet.keys(Midlet.DOWN, Midlet.DOWN);
		assertEquals(22, GameEngine.menuItems[GameEngine.cursor]);
		Midlet.keys(Midlet.UP);
		assertEquals(18, GameEngine.menuItems[GameEngine.cursor]);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);

		// a 0x2000 row takes no space but the cursor stops on it (the players row)
		Midlet.choose(15);
		Midlet.waitForScreen(2);
		// Down from the first row reaches the level row (21), then the players row.
		Midlet.keys(Midlet.DOWN, Midlet.DOWN);
		assertEquals(0x2000 | 45, GameEngine.menuItems[GameEngine.cursor]);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);

		// the rest with the loop stopped
		SDKMIDlet.instance.pause();
		// Gives the game loop time to stop, so the calls below do not race with a frame.
		Thread.sleep(200);
		try
		{
			GameEngine.cursor = first + 2;
			GameEngine.navigateTo(3);
			GameEngine.navigateTo(11);
			// Each navigateTo pushes the screen being left: 1, then 3.
			assertEquals(2, GameEngine.screenStackDepth);
			assertEquals(3, GameEngine.peekScreen());
			GameEngine.popScreen();
			assertEquals(3, GameEngine.menuScreen);
			GameEngine.popScreen();
			assertEquals(1, GameEngine.menuScreen);
			assertEquals(first + 2, GameEngine.cursor);
			assertEquals(0, GameEngine.screenStackDepth);
			GameEngine.popScreen();
			assertEquals(1, GameEngine.menuScreen);
			assertEquals(0, GameEngine.screenStackDepth);

			// values cycle both ways within their range
			GameEngine.navigateTo(3);
			GameEngine.settingsRecord[1] = 2;
			// The level runs 0..2: 2 + 1 wraps to 0, 0 - 1 wraps back to 2.
			GameEngine.adjustOption(21, 1);
			assertEquals(0, GameEngine.settingsRecord[1]);
			GameEngine.adjustOption(21, -1);
			assertEquals(2, GameEngine.settingsRecord[1]);
			GameEngine.settingsRecord[4] = 0;
			GameEngine.adjustOption(18, -1);
			assertEquals(1, GameEngine.settingsRecord[4]);
			// The 0x4000 flag makes no difference: vibration, 0..1, wraps from 1 to 0.
			GameEngine.adjustOption(0x4000 | 18, 1);
			assertEquals(0, GameEngine.settingsRecord[4]);
			GameEngine.adjustOption(22, 1);
			// 0 in settingsRecord[3] means sound on.
			assertEquals(0, GameEngine.settingsRecord[3]);
			assertEquals(true, GameEngine.soundPlayer.enabled);
			// no change when the cursor is not on an option row
			GameEngine.cursor = GameEngine.findItemIndex(10);
			GameEngine.adjustOption(22, 1);
			assertEquals(0, GameEngine.settingsRecord[3]);
			// This level must show up at byte 1 of record 0 once the language pick saves the
			// settings.
			GameEngine.settingsRecord[1] = 1;
			GameEngine.navigateTo(11);
		}
		finally
		{
			SDKMIDlet.instance.resume();
		}
		// the language list opened from the options saves the pick and stays in the menu
		Midlet.key(Midlet.FIRE);
		assertEquals(1, ImageLoader.loadRecord(0)[1]);
		Midlet.waitForScreen(11);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(3);
	}
}
