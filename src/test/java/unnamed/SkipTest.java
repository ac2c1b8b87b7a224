/*
 * Measures how long the computers' turns take per card played, once while pressing a key other
 * than select and once while pressing select, and checks that select is faster.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkipTest
{
	/** Ends the human's turn and plays on to the next one, pressing key during the computers' turns; ms per card they play. */
	static long msPerPlay(int key) throws Exception
	{
		Midlet.key(Midlet.SOFT1);
		long start = System.currentTimeMillis();
		boolean skipped = false;
		while(Midlet.appState() != 8 || GameEngine.state != 4)
		{
			int state = GameEngine.state;
			if(state == 10 || state == 12)
			{
				Midlet.keys(Midlet.FIRE, Midlet.RIGHT, Midlet.SOFT1);
			}
			else if(state == 11)
			{
				Midlet.key(Midlet.FIRE);
			}
			else if(state != 1 && !GameEngine.currentPlayer.isHuman)
			{
				Midlet.key(key);
				// dismissed records whether any press skipped an animation during this call.
				skipped |= GameEngine.dismissed;
			}
			Thread.sleep(40);
		}
		assertTrue(key == Midlet.FIRE ? "select skips" : "only select skips", skipped == (key == Midlet.FIRE));
		int plays = 0;
		for(Player2 p : GameEngine.players)
		{
			if(p.active && !p.isHuman)
			{
				plays += 3 - p.playsLeft;
			}
		}
		// Plays used are 3 minus playsLeft for each computer, and Math.max avoids dividing by zero
		// when none played.
		return (System.currentTimeMillis() - start) / Math.max(plays, 1);
	}

	@Test
	public void selectSkipsTheComputersAnimations() throws Exception
	{
		Midlet.toMainMenu(false);
		Midlet.choose(14);
		Midlet.toHumanTurn();
		long plain = msPerPlay(Midlet.DOWN);
		long skipping = msPerPlay(Midlet.FIRE);
		assertTrue(plain + " ms a card, skipping " + skipping, skipping < plain);
		// dismissed must be clear again once the human's turn is back.
		assertFalse("the skip ends with the turns", GameEngine.dismissed);
	}
}
