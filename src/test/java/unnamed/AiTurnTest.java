/*
 * Tests of the computer players. One test plays a round at each difficulty set on the custom game
 * screen; the others rig one computer's bank or hand and check what choosePayment and trimHand
 * pick. computer() reuses a running game (app state 8) or starts one through GameEndTest.newGame.
 * Game state is static and shared between tests, so the rigged tests copy each field they
 * overwrite and put it back after their asserts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AiTurnTest
{
	/**
	 * Gives the first active seat that is not human, or null when there is none.
	 */
	static Player2 computer() throws Exception
	{
		if(Midlet.appState() != 8)
		{
			GameEndTest.newGame();
		}
		for(Player2 p : GameEngine.players)
		{
			if(p.active && !p.isHuman)
			{
				return p;
			}
		}
		return null;
	}

	@Test
	public void computersPlayTheirTurnsAtEachDifficulty() throws Exception
	{
		// Each pass of the loop starts on the main menu: with no menu items yet it goes there
		// through toMainMenu, and from a running game it quits to it.
		if(GameEngine.menuItems == null)
		{
			Midlet.toMainMenu(false);
		}
		else if(Midlet.appState() == 8)
		{
			Midlet.quitToMainMenu();
		}
		// Counts down because the difficulty setting persists between passes and each LEFT steps
		// it down one: 0 wraps to 2 on the first pass, then 2 becomes 1, then 1 becomes 0.
		for(int difficulty = 2; difficulty >= 0; difficulty--)
		{
			Midlet.choose(15);
			// Screen 10 is the prompt shown over a saved game, as in ContinueTest; item 36 answers
			// yes.
			if(GameEngine.menuScreen == 10)
			{
				Midlet.choose(36);
			}
			Midlet.waitForScreen(2);
			// Moves the cursor one key at a time onto the row of item 21.
			int row = GameEngine.findItemIndex(21);
			while(GameEngine.cursor != row)
			{
				Midlet.key(GameEngine.cursor < row ? Midlet.DOWN : Midlet.UP);
			}
			// left from the lowest difficulty wraps to the highest
			Midlet.key(Midlet.LEFT);
			assertEquals(difficulty, GameEngine.settingsRecord[1]);
			Midlet.choose(20);
			Midlet.toHumanTurn();
			// After SOFT1 the test waits for the human's next turn; by then every active computer
			// must have used at least one of its three plays.
			Midlet.key(Midlet.SOFT1);
			Midlet.toHumanTurn();
			for(Player2 p : GameEngine.players)
			{
				if(p.active && !p.isHuman)
				{
					assertEquals(difficulty, p.difficulty);
					assertTrue("seat " + p.seat + " played", p.playsLeft < 3);
				}
			}
			Midlet.quitToMainMenu();
		}
	}

	@Test
	public void aComputerPaysWithTheBankCardsThatCoverTheDebtClosest() throws Exception
	{
		Player2 p = computer();
		byte[] bank = p.bankCards.clone();
		int count = p.bankCount, table = p.tableCount;
		// cards 0 and 1 are worth 1M, 6 is 2M, 11 is 3M, 19 is 10M
		p.tableCount = 0;
		p.bankCount = 4;
		System.arraycopy(new byte[] { 0, 6, 11, 19 }, 0, p.bankCards, 0, 4);
		// Debt 2 takes card 6 (2M); debt 4 takes 11 and 0 (3M + 1M); debt 7 takes only 19, since
		// 3M + 2M + 1M falls short.
		p.choosePayment(2);
		assertArrayEquals(new byte[] { 6 }, Arrays.copyOf(Player2.chosenCards, Player2.chosenCount));
		p.choosePayment(4);
		assertArrayEquals(new byte[] { 11, 0 }, Arrays.copyOf(Player2.chosenCards, Player2.chosenCount));
		p.choosePayment(7);
		assertArrayEquals(new byte[] { 19 }, Arrays.copyOf(Player2.chosenCards, Player2.chosenCount));
		p.bankCards = bank;
		p.bankCount = count;
		p.tableCount = table;
	}

	@Test
	public void aComputerDiscardsItsLowestScoredCards() throws Exception
	{
		Player2 p = computer();
		byte[] hand = p.handCards.clone();
		int count = p.handSize, pile = GameEngine.discardCount;
		p.handSize = 9;
		System.arraycopy(new byte[] { 19, 0, 20, 72, 6, 101, 59, 11, 37 }, 0, p.handCards, 0, 9);
		// refreshScores reorders the hand by rising score, as the loop checks, so the sorted copy
		// is taken afterwards.
		p.refreshScores();
		byte[] sorted = Arrays.copyOf(p.handCards, 9);
		int[] scores = Arrays.copyOf(p.scores, 9);
		for(int i = 1; i < 9; i++)
		{
			assertTrue(scores[i - 1] <= scores[i]);
		}
		// Trimming 9 cards to 7 drops the two lowest scored, which land on the discard pile in
		// that order from its old top.
		p.trimHand();
		assertEquals(7, p.handSize);
		assertArrayEquals(Arrays.copyOfRange(sorted, 2, 9), Arrays.copyOf(p.handCards, 7));
		assertArrayEquals(Arrays.copyOf(sorted, 2), Arrays.copyOfRange(GameEngine.discardPile, pile, pile + 2));
		p.handCards = hand;
		p.handSize = count;
		GameEngine.discardCount = pile;
	}
}
