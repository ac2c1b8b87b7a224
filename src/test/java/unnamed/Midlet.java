package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game's MIDlet in MicroEmulator with no window, as its start command does (the device
 * profile with the handset key codes, the JAD's properties, records in memory), and drives it
 * through KeyCanvas's key events. The MIDlet is loaded by this JVM's class loader, so a test reads
 * GameEngine's state directly. Each test class runs in a JVM of its own.
 */
final class Midlet
{
	/**
	 * These must match the handset key codes of the device profile that start() loads.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22;

	private static Common common;

	/** Starts the MIDlet once per JVM and waits for its first screen. */
	static void start() throws Exception
	{
		if(common != null)
		{
			return;
		}
		common = new Common(Emulator.context());
		// Records in memory make each JVM start with no saved game or statistics.
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"com.ea.sdk.SDKMIDlet", "--propertiesjad", "target/game.jad"));
		common.initParams(params, new DeviceEntry("Game keys", null, "org/microemu/device/default/game-keys.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		waitFor("the game engine", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return canvas() != null && canvas().screen != null;
			}
		});
	}

	static KeyCanvas canvas()
	{
		// The cast fails if anything but the game's canvas is shown.
		return (KeyCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** One press and release of a key, each followed by two game frames (at most 1 s). */
	static void key(int code) throws Exception
	{
		canvas().keyPressed(code);
		// Frames between press and release let the game loop run while the key is down.
		frames(2);
		canvas().keyReleased(code);
		frames(2);
	}

	private static void frames(int n) throws Exception
	{
		int end = GameEngine.frameCount + n;
		// Gives up after 100 × 10 ms = 1 s without failing, so a stopped loop does not hang a key
		// press.
		for(int i = 0; i < 100 && GameEngine.frameCount < end; i++)
		{
			Thread.sleep(10);
		}
	}

	static void keys(int... codes) throws Exception
	{
		for(int code : codes)
		{
			key(code);
		}
	}

	static int appState() throws Exception
	{
		// Read through reflection with access checks off, whatever the field's visibility.
		Field f = GameEngine.class.getDeclaredField("appState");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** Waits up to 20 s of game time for the condition. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.call())
		{
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(40);
		}
	}

	static void waitForAppState(final int state) throws Exception
	{
		waitFor("appState " + state, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return appState() == state;
			}
		});
	}

	/** Waits for menu screen n (appState 9 or 10 showing it). */
	static void waitForScreen(final int screen) throws Exception
	{
		waitFor("menu screen " + screen, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return (appState() == 9 || appState() == 10) && GameEngine.menuScreen == screen;
			}
		});
	}

	/** Moves the menu cursor to the row of item code and selects it. */
	static void choose(int item) throws Exception
	{
		int row = GameEngine.findItemIndex(item);
		// With the 0x6000 flag bits masked off, the row found must hold this very item.
		assertTrue("item " + item + " shown", (GameEngine.menuItems[row] & ~0x6000) == item);
		// At most 20 steps; each key moves one shown row, passing over hidden ones.
		for(int i = 0; i < 20 && GameEngine.cursor != row; i++)
		{
			key(GameEngine.cursor < row ? DOWN : UP);
		}
		key(FIRE);
	}

	/**
	 * Plays on in a game until the human's turn (in-game state 4): select skips the computer
	 * players' animations (not the deal, whose skip would last into the human's turn) and answers
	 * dialogs; a payment or discard gives the card under the cursor.
	 */
	static void toHumanTurn() throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while(appState() != 8 || GameEngine.state != 4)
		{
			assertTrue("waiting for the human's turn", System.currentTimeMillis() < end);
			int state = GameEngine.state;
			if(state == 10 || state == 12)
			{
				keys(FIRE, RIGHT, SOFT1);
			}
			else if(state == 38 || state == 11 || state != 1 && GameEngine.currentPlayer != null && !GameEngine.currentPlayer.isHuman)
			{
				// Reached in state 38 or 11, or in any state but 1 while a computer player is
				// current: && binds before ||.
				key(FIRE);
			}
			Thread.sleep(40);
		}
	}

	/** Leaves a game at the human's turn through the pause menu's quit, to the main menu. */
	static void quitToMainMenu() throws Exception
	{
		key(SOFT2);
		waitForScreen(7);
		choose(12);
		waitForScreen(8);
		choose(36);
		waitForScreen(1);
	}

	/** Start-up from the first screen to the main menu: language, sound answer, title, loading. */
	static void toMainMenu(boolean sound) throws Exception
	{
		start();
		waitForScreen(11);
		key(FIRE);
		waitForScreen(0);
		choose(sound ? 36 : 37);
		waitForAppState(3);
		key(FIRE);
		waitForScreen(1);
	}
}
