package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatCodeTest
{
	static final int STAR = 42, HASH = 35;

	static void code(int a, int b, int c, int d) throws Exception
	{
		// Keys are character codes: '*' is 42, '#' is 35 and digit d is 48 + d.
		Midlet.keys(STAR, 48 + a, 48 + b, 48 + c, 48 + d, HASH);
	}

	@Test
	public void theKeySequencesDoWhatTheirActionsDo() throws Exception
	{
		Midlet.toMainMenu(false);
		// unlimited plays only count in a game
		code(9, 7, 1, 7);
		assertFalse(GameEngine.unlimitedPlays);
		Midlet.choose(14);
		Midlet.toHumanTurn();
		Player2 human = GameEngine.currentPlayer;

		// *9717#: the human's plays use up none of the three
		code(9, 7, 1, 7);
		assertTrue(GameEngine.unlimitedPlays);
		// At most eight steps right to reach a card of type 6 or 0.
		for(int i = 0; i < 8 && GameEngine.typeOf(GameEngine.candidateCards[GameEngine.candidateCursor]) != 6
				&& GameEngine.typeOf(GameEngine.candidateCards[GameEngine.candidateCursor]) != 0; i++)
		{
			Midlet.key(Midlet.RIGHT);
		}
		int hand = human.handSize;
		Midlet.keys(Midlet.FIRE, Midlet.FIRE);
		Midlet.toHumanTurn();
		assertEquals(hand - 1, human.handSize);
		assertEquals(3, human.playsLeft);
		// Entering the same code again turns it off.
		code(9, 7, 1, 7);
		assertFalse(GameEngine.unlimitedPlays);

		// a mistyped code does nothing
		code(1, 3, 7, 8);
		assertEquals(0, human.completeSetCount);
		// State 4 is unchanged after the wrong code.
		assertEquals(4, GameEngine.state);

		// *1100#: debug mode, where 9 fills the hand with the next card id
		code(1, 1, 0, 0);
		assertTrue(GameEngine.debugMode);
		int id = GameEngine.debugHandCard;
		Midlet.key(57);
		assertEquals(5, human.handSize);
		for(int i = 0; i < 5; i++)
		{
			// Card ids wrap at 106.
			assertEquals((id + 1) % 106, human.handCards[i]);
		}
		// A tip state is set so the test can see that leaving debug mode resets it.
		GameEngine.setTipState(3, 2);
		code(1, 1, 0, 0);
		assertFalse(GameEngine.debugMode);
		assertEquals(0, GameEngine.tipStates[3]);

		// *7371#: the deck counts as run out and the current player has three sets
		code(7, 3, 7, 1);
		assertTrue(GameEngine.deckExhausted);
		assertEquals(3, human.completeSetCount);
		// Goes through the results back to the menu, so later tests start there.
		GameEndTest.toResultsAndBack();
	}
}
