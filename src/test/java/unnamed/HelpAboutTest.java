/*
 * Opens help and about from the main menu, checks their line scrolling and checks that back
 * returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

public class HelpAboutTest
{
	@Test
	public void helpAndAboutScrollAndGoBack() throws Exception
	{
		Midlet.toMainMenu(false);
		Midlet.choose(25);
		Midlet.waitForScreen(4);
		Midlet.keys(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.UP);
		assertEquals(2, GameEngine.textScrollLine);
		// up past the top stays at the top
		Midlet.keys(Midlet.UP, Midlet.UP, Midlet.UP);
		assertEquals(0, GameEngine.textScrollLine);
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);

		Midlet.choose(26);
		Midlet.waitForScreen(5);
		assertEquals(0, GameEngine.textScrollLine);
		Midlet.key(Midlet.DOWN);
		assertEquals(1, GameEngine.textScrollLine);
		// text 92 is given the MIDlet-Version of the JAD
		assertEquals("1.0.0", SDKMIDlet.getProperty("MIDlet-Version"));
		Midlet.key(Midlet.SOFT2);
		Midlet.waitForScreen(1);
	}
}
