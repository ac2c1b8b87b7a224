/*
 * Checks the rules of play by calling engine and player methods directly, with no key input. Each
 * test starts from a fresh setUpGame with the human in seat 0 and one computer seat as the
 * opponent. card pulls chosen cards out of the stack, so a test controls exactly what lies in
 * banks, tables and hands. Results are read from the players' counters and GameEngine's fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of play, on a game the engine sets up while the main menu is shown (no frames run it). */
public class GameRulesTest
{
	private Player2 human, other;

	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		Midlet.toMainMenu(false);
	}

	@Before
	public void newGame()
	{
		GameEngine.gameType = 1;
		GameEngine.setUpGame(false);
		human = GameEngine.players[0];
		other = GameEngine.players[GameEngine.nextComputerSeat(1)];
	}

	private static int card(int id)
	{
		// The test fails unless the stack hands back exactly the card asked for.
		assertEquals(id, GameEngine.takeMatching(id, -1, -1));
		return id;
	}

	@Test
	public void aDebtIsPaidFromTheBankFirstAndFromTheTableWhenTheBankIsShort()
	{
		other.addToBank(card(0), false);
		other.addToBank(card(6), false);
		other.addToBank(card(17), false);
		other.placeProperty(card(37), true);
		// 2 is covered exactly by the 2M card
		other.choosePayment(2);
		assertEquals(1, Player2.chosenCount);
		assertEquals(6, Player2.chosenCards[0]);
		assertEquals(0, Player2.paymentRemainder);
		// 9 is more than the bank's 8: the 4M property goes too
		other.choosePayment(9);
		// Only the set of chosen cards is checked, so the copy is sorted first.
		byte[] paid = Arrays.copyOf(Player2.chosenCards, Player2.chosenCount);
		Arrays.sort(paid);
		assertEquals("[0, 6, 17, 37]", Arrays.toString(paid));
		// giveCard sends each card to selectedPlayer: money goes to the human's bank and the
		// property goes to the human's table.
		GameEngine.selectedPlayer = human;
		for(byte tile : paid)
		{
			other.giveCard(tile, false);
		}
		assertEquals(8, human.bankTotal);
		assertEquals(1, human.tableCount);
		assertEquals(37, human.tableCards[0]);
		assertEquals(0, other.bankCount);
		assertEquals(0, other.tableCount);
	}

	@Test
	public void setsAreCompleteAtTheirSizeAndThreeOfThemWin()
	{
		human.placeProperty(card(22), true);
		human.placeProperty(card(23), true);
		// Colour 1 needs three cards, so two are not yet a complete set.
		assertFalse(human.isCompleteSet(1));
		human.placeProperty(card(24), true);
		assertTrue(human.isCompleteSet(1));
		assertEquals(1, human.completeSetCount);
		// a card taken out of a complete set breaks it and goes to the other table
		human.takeFromTable(24, other, false);
		assertEquals(0, human.completeSetCount);
		assertEquals(1, other.tableCount);
		assertEquals(24, other.tableCards[0]);
		human.placeProperty(card(20), true);
		human.placeProperty(card(21), true);
		human.placeProperty(card(40), true);
		human.placeProperty(card(41), true);
		// Two complete sets, colours 0 and 7, are not enough to win.
		assertFalse(human.checkForWin());
		human.placeProperty(card(42), true);
		human.placeProperty(card(43), true);
		assertEquals(3, human.completeSetCount);
		assertTrue(human.checkForWin());
		// checkForWin also moves the game to state 32 with seat 0 as the active player.
		assertEquals(32, GameEngine.state);
		assertEquals(0, GameEngine.activePlayer);
	}

	@Test
	public void stealsNeedTheRightKindOfSetOnAnotherTable()
	{
		int steal = card(88), stealSet = card(94);
		// With no property on another table, neither steal card can be played.
		assertFalse(human.isPlayable(steal, false));
		assertFalse(human.isPlayable(stealSet, false));
		other.placeProperty(card(22), true);
		assertTrue(human.isPlayable(steal, false));
		// One property of colour 1 allows a single-card steal but not a set steal.
		assertFalse(human.isPlayable(stealSet, false));
		other.placeProperty(card(20), true);
		other.placeProperty(card(21), true);
		assertTrue(human.isPlayable(stealSet, false));
		// only a complete set left: nothing to steal one card from
		other.takeFromTable(22, null, false);
		assertFalse(human.isPlayable(steal, false));
		// the complete set is what a steal-a-set takes
		GameEngine.prepareSetSteal(other.seatNo, 0);
		byte[] set = Arrays.copyOf(GameEngine.stolenSetCards, 2);
		Arrays.sort(set);
		assertEquals("[20, 21]", Arrays.toString(set));
	}

	@Test
	public void buildingsGoOnCompleteSetsAHotelOnlyOverAHouse()
	{
		int house = card(101), hotel = card(104);
		human.placeProperty(card(42), true);
		human.placeProperty(card(43), true);
		// the two-card set 8 is complete but takes no buildings
		assertTrue(human.isCompleteSet(8));
		// Set 8 takes no buildings, so the house waits until colour 7 is complete.
		assertFalse(human.isPlayable(house, false));
		human.placeProperty(card(40), true);
		human.placeProperty(card(41), true);
		assertTrue(human.isPlayable(house, false));
		assertFalse(human.isPlayable(hotel, false));
		human.placeBuilding(house, 7);
		assertTrue(human.isPlayable(hotel, false));
		assertFalse(human.isPlayable(card(102), false));
	}

	@Test
	public void aComputerChargesTheRentOfEitherColourItsOpponentsCanPay()
	{
		// card 65 charges the rent of colour 6 or 7; two colour-7 properties ask 8M of each player
		other.placeProperty(card(40), true);
		other.placeProperty(card(41), true);
		// No opponent has money yet, so the rent card scores 0.
		assertEquals(0, GameEngine.scoreForPlay(65, other, false));
		int[][] banks = { { 17, 11 }, { 18, 12 }, { 14, 15 } };
		int opponents = 0;
		for(Player2 p : GameEngine.players)
		{
			if(p.active && p != other)
			{
				p.addToBank(card(banks[opponents][0]), false);
				p.addToBank(card(banks[opponents++][1]), false);
			}
		}
		// Each opponent who can pay adds the 8M rent to the base weight playWeights[11]; with
		// three opponents the score is that weight plus 24.
		assertEquals(other.playWeights[11] + 8 * opponents, GameEngine.scoreForPlay(65, other, false));
	}

	@Test
	public void amountsShowTheLabelOfTheirSignAndNumber()
	{
		String[] cards = new String[4], properties = new String[4];
		int[] amounts = { 1, 2, -1, -2 };
		for(int i = 0; i < 4; i++)
		{
			// The first byte picks the label (1 for cards, 2 for properties), and the signed
			// second byte sets both the sign and the plural, so -2 gives "-2 cards".
			cards[i] = new SpriteUnit(5, 0, 0, new byte[] { 1, (byte)amounts[i], 0 }, null).text.text;
			properties[i] = new SpriteUnit(5, 0, 0, new byte[] { 2, (byte)amounts[i], 0 }, null).text.text;
		}
		assertEquals("[+1 card, +2 cards, -1 card, -2 cards]", Arrays.toString(cards));
		assertEquals("[+1 prop, +2 props, -1 prop, -2 props]", Arrays.toString(properties));
	}

	@Test
	public void aTurnDrawsTwoOrFiveWithAnEmptyHand()
	{
		GameEngine.setCurrentPlayer(0);
		// With firstTurn cleared, setPlayState(1) draws 5 for an empty hand and 2 once the hand
		// holds a card.
		human.firstTurn = false;
		GameEngine.setPlayState(1);
		assertEquals(5, GameEngine.cardsToDraw);
		human.addToHand(card(0));
		GameEngine.setPlayState(1);
		assertEquals(2, GameEngine.cardsToDraw);
	}

	@Test
	public void aComputerHandOverSevenIsTrimmedOntoTheDiscardPile()
	{
		for(int i = 0; i < 9; i++)
		{
			other.addToHand(GameEngine.takeFromStack(-1, -1));
		}
		int discarded = GameEngine.discardCount;
		// Trimming nine cards to seven puts the two extra cards on the discard pile.
		other.trimHand();
		assertEquals(7, other.handSize);
		assertEquals(discarded + 2, GameEngine.discardCount);
	}

	@Test
	public void eachPlayUsesOneOfThreePlays()
	{
		GameEngine.setCurrentPlayer(0);
		int[] money = { card(1), card(2), card(3), card(4) };
		int property = card(25);
		for(int m : money)
		{
			human.addToHand(m);
		}
		human.addToHand(property);
		for(int i = 0; i < 3; i++)
		{
			assertEquals(3 - i, human.playsLeft);
			assertTrue(human.canBank(money[i]));
			human.playCard(money[i], true, false);
		}
		assertEquals(3, human.bankCount);
		assertEquals(0, human.playsLeft);
		// With no plays left, neither banking nor placing a property is allowed, and the hand
		// keeps one money card and the property.
		assertFalse(human.canBank(money[3]));
		assertFalse(human.canPlay(property));
		assertEquals(2, human.handSize);
	}
}
