package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TutorialTest
{
	/** Waits for the state, closing the tips that open on the way. */
	private static void waitForState(final int state) throws Exception
	{
		Midlet.waitFor("state " + state, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// A tip (state 11) met while waiting for another state is closed with fire, so the
				// wait does not stall on it.
				if(GameEngine.state == 11 && state != 11)
				{
					Midlet.key(Midlet.FIRE);
				}
				return GameEngine.state == state;
			}
		});
	}

	/** Closes any tip that opened with the turn. */
	private static void closeTips() throws Exception
	{
		// The pause gives a tip time to open before the check.
		Thread.sleep(300);
		while(GameEngine.state == 11)
		{
			Midlet.key(Midlet.FIRE);
			Thread.sleep(300);
		}
	}

	@Test
	public void tutorialSeatsOneTutorDealsTheStackedCardsShowsTipsAndSavesNothing() throws Exception
	{
		Midlet.toMainMenu(false);
		// Read before the tutorial starts, so the end of the test can show the record unchanged.
		byte[] tips = ImageLoader.loadRecord(2);
		Midlet.choose(29);
		Midlet.waitForAppState(8);
		assertTrue(GameEngine.isTutorialMode());
		// fixed seating: the human (character 0) in seat 0 and character 3 opposite
		assertTrue(GameEngine.players[0].isHuman);
		assertEquals(0, GameEngine.players[0].character);
		assertTrue(GameEngine.players[2].active);
		assertEquals(3, GameEngine.players[2].character);
		assertFalse(GameEngine.players[1].active);
		assertFalse(GameEngine.players[3].active);
		waitForState(38);
		Midlet.key(Midlet.FIRE);
		waitForState(4);
		closeTips();
		// the stacked deck: four money cards and a rent card, then "one player pays 5" and an any-colour rent
		Player2 human = GameEngine.players[0];
		assertEquals(7, human.handSize);
		for(int i = 0; i < 4; i++)
		{
			assertEquals(6, GameEngine.typeOf(human.handCards[i]));
		}
		assertEquals(4, GameEngine.typeOf(human.handCards[4]));
		assertEquals(2, GameEngine.subtypeOf(human.handCards[5]));
		assertEquals(5, GameEngine.typeOf(human.handCards[6]));
		// the first money card opens its tip (text 460) over the card menu
		assertEquals(human.handCards[0], GameEngine.candidateCards[GameEngine.candidateCursor]);
		Midlet.key(Midlet.FIRE);
		waitForState(11);
		assertEquals(3, GameEngine.dialogKind);
		assertEquals(2, GameEngine.tipStates[1]);
		Thread.sleep(300);
		Midlet.key(Midlet.FIRE);
		waitForState(7);
		Midlet.key(Midlet.FIRE);
		waitForState(4);
		closeTips();
		assertEquals(1, human.bankCount);
		// a rent card with no properties cannot be played: fire leaves the menu as it is
		byte rent = human.handCards[3];
		while(GameEngine.candidateCards[GameEngine.candidateCursor] != rent)
		{
			Midlet.key(Midlet.RIGHT);
		}
		Midlet.key(Midlet.FIRE);
		// Tips opening over the card menu are closed on the way to state 7.
		Midlet.waitFor("the card menu", new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				if(GameEngine.state == 11)
				{
					Midlet.key(Midlet.FIRE);
				}
				return GameEngine.state == 7;
			}
		});
		Midlet.key(Midlet.FIRE);
		// A refused play leaves the state unchanged, so there is nothing to wait for but time.
		Thread.sleep(500);
		assertEquals(7, GameEngine.state);
		// 7 cards minus the one banked money card.
		assertEquals(6, human.handSize);
		// Only the money card used a play, so two of three remain.
		assertEquals(2, human.playsLeft);
		// nothing is saved: no game record, the tip record unchanged
		assertNull(ImageLoader.loadRecord(1));
		assertArrayEquals(tips, ImageLoader.loadRecord(2));
	}
}
