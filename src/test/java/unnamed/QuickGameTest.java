/*
 * Starts a quick game from the main menu and checks the seating and the deal, then checks that
 * play reaches the human's turn with a saved game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class QuickGameTest
{
	@Test
	public void quickGameSeatsTheHumanAgainstComputerPlayersAndPlaysToTheHumanTurn() throws Exception
	{
		Midlet.toMainMenu(false);
		// No saved game exists before the game starts.
		assertNull(ImageLoader.loadRecord(1));
		Midlet.choose(14);
		Midlet.waitForAppState(8);
		Midlet.waitFor("the starting player", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameEngine.state == 38;
			}
		});
		// seat 0 is the human; the other active seats are distinct computer characters 0..3
		int seats = 0;
		// used marks each computer character already seen, so a repeat fails.
		boolean[] used = new boolean[4];
		for(int i = 0; i < 4; i++)
		{
			Player2 p = GameEngine.players[i];
			if(p.active)
			{
				seats++;
				assertEquals(i == 0, p.isHuman);
				if(i > 0)
				{
					assertFalse("character used twice", used[p.character]);
					used[p.character] = true;
				}
			}
		}
		assertTrue(GameEngine.players[0].active);
		assertTrue("2 to 4 seats: " + seats, seats >= 2 && seats <= 4);
		assertEquals(seats, GameEngine.activeCount);
		// fire stops the choice; every seat is dealt 5, the starter draws 2
		Midlet.key(Midlet.FIRE);
		// A 106-card deck loses five cards per seat and two for the starter, so with three seats
		// the deal is done at 89 or fewer.
		final int dealt = 106 - 5 * seats - 2;
		Midlet.waitFor("the deal", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameEngine.deckSize <= dealt;
			}
		});
		for(int i = 0; i < 4; i++)
		{
			Player2 p = GameEngine.players[i];
			// The count includes cards already moved from the hand to the table or bank.
			assertTrue(!p.active || p.handSize + p.tableCount + p.bankCount >= 5);
		}
		// computer turns run by themselves; the human's turn starts with a saved game
		long end = System.currentTimeMillis() + 60000;
		// The human's turn counts only when the state stack is empty as well as the state being 4.
		while(!(GameEngine.state == 4 && GameEngine.currentPlayer.isHuman && GameEngine.stateStackDepth == 0))
		{
			assertTrue("the human's turn", System.currentTimeMillis() < end);
			// State 12 is answered with fire then SOFT1, and every other state except 4 gets fire.
			if(GameEngine.state == 12)
			{
				Midlet.keys(Midlet.FIRE, Midlet.SOFT1);
			}
			else if(GameEngine.state != 4)
			{
				Midlet.key(Midlet.FIRE);
			}
			Thread.sleep(100);
		}
		assertTrue(GameEngine.players[0].handSize > 0);
		assertEquals(3, GameEngine.players[0].playsLeft);
		assertNotNull(ImageLoader.loadRecord(1));
	}
}
