package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class TurnFlowTest
{
	/** Puts the cards on top of the draw pile, the first card drawn first. */
	private static void stack(List<Integer> cards)
	{
		List<Integer> pile = new ArrayList<Integer>();
		for(int i = 0; i < GameEngine.deckSize; i++)
		{
			pile.add((int)GameEngine.deckOrder[i]);
		}
		// removeAll drops every copy of the listed cards; the rest keep their order at the bottom.
		pile.removeAll(cards);
		// Added in reverse, so the first listed card ends at the highest index, the top of the
		// pile.
		for(int i = cards.size() - 1; i >= 0; i--)
		{
			pile.add(cards.get(i));
		}
		for(int i = 0; i < pile.size(); i++)
		{
			// The Integer is unboxed to int before it is narrowed to byte.
			GameEngine.deckOrder[i] = (byte)(int)pile.get(i);
		}
	}

	private static void waitForTurn() throws Exception
	{
		Midlet.waitFor("the human's turn", new Callable<Boolean>()
		{
			public Boolean call()
			{
				// State 4 counts only with nothing stacked on it, so a dialog over the hand does
				// not pass.
				return GameEngine.state == 4 && GameEngine.stateStackDepth == 0;
			}
		});
	}

	private static void waitForState(final int state) throws Exception
	{
		Midlet.waitFor("state " + state, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameEngine.state == state;
			}
		});
	}

	/** Moves the hand cursor to the card and opens its menu. */
	private static void open(int card) throws Exception
	{
		waitForTurn();
		// At most 12 moves; the assert below fails if the card is not reached.
		for(int i = 0; i < 12 && GameEngine.candidateCards[GameEngine.candidateCursor] != card; i++)
		{
			Midlet.key(Midlet.RIGHT);
		}
		assertEquals(card, GameEngine.candidateCards[GameEngine.candidateCursor]);
		Midlet.key(Midlet.FIRE);
		waitForState(7);
	}

	@Test
	public void oneTurnBanksPlaysAWildChargesEveryoneStopsAtThreePlaysAndDiscardsDownToSeven() throws Exception
	{
		Midlet.toMainMenu(false);
		Midlet.choose(14);
		Midlet.waitForAppState(8);
		waitForState(38);
		// the human is dealt money 0, the any-colour wild 57, "everyone pays 2" (82) and two properties;
		// every opponent is dealt five money cards and banks three; the human then draws two properties
		List<Integer> deal = new ArrayList<Integer>();
		for(int c : new int[] { 0, 57, 82, 20, 22 })
		{
			deal.add(c);
		}
		for(int i = 1; i < GameEngine.activeCount; i++)
		{
			for(int c = 0; c < 5; c++)
			{
				// Opponent 1 gets cards 1 to 5, opponent 2 gets 6 to 10, opponent 3 gets 11 to 15,
				// so no two players share a card.
				deal.add(1 + 5 * (i - 1) + c);
			}
		}
		deal.add(23);
		deal.add(25);
		stack(deal);
		GameEngine.setCurrentPlayer(0);
		waitForTurn();
		Player2 human = GameEngine.players[0];
		// 5 dealt plus 2 drawn.
		assertEquals(7, human.handSize);
		// four more cards through the game's draw, so that the hand ends the turn over 7
		for(int i = 0; i < 4; i++)
		{
			// 7 + 4 = 11 cards; three plays leave 8, one over the limit of 7.
			human.addToHand(GameEngine.takeFromStack(0, 0));
		}
		// the opponents bank three of their money cards, as they would in their turns
		for(int i = 1; i < 4; i++)
		{
			Player2 p = GameEngine.players[i];
			while(p.active && p.bankCount < 3)
			{
				p.playCard(p.handCards[0], true, false);
			}
		}
		int discarded = GameEngine.discardCount;

		// play 1: money goes to the bank (button 1 is the default for money)
		open(0);
		assertEquals(1, GameEngine.cardMenuOption);
		Midlet.key(Midlet.FIRE);
		waitForTurn();
		assertEquals(1, human.bankCount);
		assertEquals(2, human.playsLeft);

		// play 2: the any-colour wild asks for a colour
		open(57);
		Midlet.key(Midlet.FIRE);
		waitForState(9);
		Midlet.keys(Midlet.RIGHT, Midlet.FIRE);
		waitForTurn();
		assertEquals(1, human.tableCount);
		assertEquals(57, human.tableCards[0]);
		assertEquals(1, human.playsLeft);

		// up shows the own table, laid out card by card; back returns to the hand
		Midlet.key(Midlet.UP);
		waitForState(26);
		assertEquals(1, GameEngine.tableCardCount);
		assertEquals(57, GameEngine.tableCards[0].data[0]);
		Midlet.key(Midlet.SOFT2);

		// play 3: everyone pays 2 from the bank
		open(82);
		Midlet.key(Midlet.FIRE);
		waitForTurn();
		// The human had 1 banked card, so more than 1 means at least one opponent paid.
		assertTrue("paid to the human: " + human.bankCount, human.bankCount > 1);
		for(int i = 1; i < 4; i++)
		{
			assertTrue(!GameEngine.players[i].active || GameEngine.players[i].bankCount < 3);
		}
		assertEquals(0, human.playsLeft);

		// a fourth play is refused
		open(20);
		Midlet.key(Midlet.FIRE);
		// A refused play leaves the state unchanged, so a fixed pause stands in for a wait.
		Thread.sleep(500);
		assertEquals(7, GameEngine.state);
		assertEquals(8, human.handSize);
		Midlet.key(Midlet.SOFT2);

		// an opponent charges 2: accept, pay with nothing picked (refused), then pick and pay
		waitForTurn();
		Player2 creditor = GameEngine.players[GameEngine.nextComputerSeat(1)];
		int owned = human.bankTotal, credit = creditor.bankTotal;
		GameEngine.chargePlayers(2, 0, creditor.seat, true);
		waitForState(11);
		Thread.sleep(300);
		Midlet.key(Midlet.FIRE);
		waitForState(12);
		assertEquals(2, GameEngine.debtLeft);
		Midlet.key(Midlet.SOFT1);
		Thread.sleep(300);
		assertEquals("nothing picked: no payment", 12, GameEngine.state);
		// Each fire picks one more bank card until the picks cover the debt.
		while(GameEngine.debtLeft > 0)
		{
			Midlet.key(Midlet.FIRE);
		}
		Midlet.key(Midlet.SOFT1);
		waitForTurn();
		// A payment may exceed the debt, so the bank drops by at least 2.
		assertTrue(human.bankTotal <= owned - 2);
		// Everything that left the human's bank went to the creditor.
		assertEquals(credit + owned - human.bankTotal, creditor.bankTotal);

		// the left soft key ends the turn: 8 cards ask for one discard first
		waitForTurn();
		Midlet.key(Midlet.SOFT1);
		waitForState(11);
		Thread.sleep(300);
		Midlet.key(Midlet.FIRE);
		waitForState(10);
		Midlet.key(Midlet.SOFT1);
		Thread.sleep(300);
		assertEquals("nothing picked: no discard", 10, GameEngine.state);
		Midlet.keys(Midlet.FIRE, Midlet.SOFT1);
		Midlet.waitFor("the next player", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !GameEngine.currentPlayer.isHuman;
			}
		});
		assertEquals(7, human.handSize);
		// +2: the played "everyone pays" card and the one discarded card.
		assertEquals(discarded + 2, GameEngine.discardCount);
		assertNotSame(human, GameEngine.currentPlayer);
	}
}
