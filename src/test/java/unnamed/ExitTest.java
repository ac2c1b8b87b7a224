package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

public class ExitTest
{
	@Test
	public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception
	{
		// the language pick saved record 0 with sound on; "no sound" is kept only on exit
		Midlet.toMainMenu(false);
		assertEquals(0, ImageLoader.loadRecord(0)[3]);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(9);
		// "No" goes back
		Midlet.choose(37);
		Midlet.waitForScreen(1);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(9);
		// the MIDlet ends while the key is down: no release is sent
		while(GameEngine.cursor != GameEngine.findItemIndex(36))
		{
			Midlet.key(Midlet.UP);
		}
		Midlet.canvas().keyPressed(Midlet.FIRE);
		Midlet.waitFor("the MIDlet ended", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// finished is private, so it is read by reflection.
				java.lang.reflect.Field f = SDKMIDlet.class.getDeclaredField("finished");
				f.setAccessible(true);
				return f.getBoolean(SDKMIDlet.instance);
			}
		});
		// The whole settings record is written on exit, sound byte included.
		assertArrayEquals(GameEngine.settingsRecord, ImageLoader.loadRecord(0));
		assertEquals(1, ImageLoader.loadRecord(0)[3]);
	}
}
