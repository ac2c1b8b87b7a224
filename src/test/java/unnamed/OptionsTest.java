package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void optionsChangeSoundVibrationAndLevelAndTheSettingsAreKept() throws Exception
	{
		Midlet.toMainMenu(false);
		Midlet.choose(17);
		Midlet.waitForScreen(3);
		// sound off -> on plays sound 8 (id 64)
		assertEquals(22, GameEngine.menuItems[GameEngine.cursor]);
		Midlet.key(Midlet.RIGHT);
		assertEquals(0, GameEngine.settingsRecord[3]);
		assertTrue(GameEngine.soundPlayer.enabled);
		assertEquals(64, GameEngine.soundPlayer.currentSound);
		// fire on an option row changes nothing
		Midlet.key(Midlet.FIRE);
		Midlet.waitForScreen(3);
		assertEquals(0, GameEngine.settingsRecord[3]);
		// vibration on -> off, both ways round
		Midlet.key(Midlet.DOWN);
		assertEquals(18, GameEngine.menuItems[GameEngine.cursor]);
		// Vibration starts at 0 (on): 0, 1, 0, then 1.
		Midlet.keys(Midlet.LEFT, Midlet.LEFT, Midlet.RIGHT);
		assertEquals(1, GameEngine.settingsRecord[4]);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);

		// the level sits on the custom game screen and reaches the players
		Midlet.choose(15);
		Midlet.waitForScreen(2);
		Midlet.key(Midlet.DOWN);
		assertEquals(21, GameEngine.menuItems[GameEngine.cursor]);
		// The level from 0: 1, 2, 0, then left back to 2.
		Midlet.keys(Midlet.RIGHT, Midlet.RIGHT, Midlet.RIGHT, Midlet.LEFT);
		assertEquals(2, GameEngine.settingsRecord[1]);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);
		Midlet.choose(14);
		// The level is copied to the human's seat when the game starts.
		Midlet.waitForAppState(8);
		assertEquals(2, GameEngine.players[0].difficulty);

		// saveStates writes record 0 and loadStates reads it back
		final byte[] kept = GameEngine.settingsRecord.clone();
		GameEngine.saveStates();
		assertArrayEquals(kept, ImageLoader.loadRecord(0));
		// Zeroed first so that only loadStates can restore the kept bytes.
		java.util.Arrays.fill(GameEngine.settingsRecord, (byte)0);
		assertTrue(GameEngine.loadStates());
		assertArrayEquals(kept, GameEngine.settingsRecord);
	}
}
