/*
 * Plays the save and continue path: the human's turn start saved in record 1, Continue restoring
 * that state exactly, the prompt before a new game over a save, and the tutorial leaving the save
 * alone. game() turns the whole state into one string, so two states compare with a single
 * assertEquals.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ContinueTest
{
	/**
	 * Sorts a copy so only which cards a pile holds matters, not their order; the draw pile is
	 * printed unsorted.
	 */
	static String cards(byte[] tiles, int count)
	{
		byte[] c = Arrays.copyOf(tiles, count);
		Arrays.sort(c);
		return Arrays.toString(c);
	}

	/** Current seat, draw pile in order, discard pile, and each seat's hand, table and bank. */
	static String game()
	{
		StringBuilder b = new StringBuilder("seat " + GameEngine.currentPlayer.seat + " round " + GameEngine.roundCount
				+ " deck " + Arrays.toString(Arrays.copyOf(GameEngine.deckOrder, GameEngine.deckSize))
				+ " pile " + cards(GameEngine.discardPile, GameEngine.discardCount));
		for(Player2 p : GameEngine.players)
		{
			b.append("\n" + p.active + " " + p.character + " hand " + cards(p.handCards, p.handSize) + " table " + cards(p.tableCards, p.tableCount)
					+ " bank " + cards(p.bankCards, p.bankCount) + " " + p.bankTotal);
		}
		return b.toString();
	}

	static boolean continueShown()
	{
		// Continue counts as shown when neither bit of 0x6000 is set on its menu item, id 16.
		return (GameEngine.menuItems[GameEngine.findItemIndex(16)] & 0x6000) == 0;
	}

	@Test
	public void aGameLeftThroughThePauseMenuComesBackThroughContinue() throws Exception
	{
		Midlet.toMainMenu(false);
		assertFalse("no saved game yet", continueShown());
		Midlet.choose(14);
		Midlet.toHumanTurn();
		Midlet.key(Midlet.SOFT1);
		Midlet.toHumanTurn();
		String saved = game();
		assertFalse("the human's turn start is saved", ImageLoader.isRecordMissing(1));
		// Kept to prove later that neither the refused new game nor the tutorial touches the save.
		byte[] record = ImageLoader.loadRecord(1);

		Midlet.quitToMainMenu();
		assertTrue("the quit keeps the save", continueShown());
		Midlet.choose(16);
		Midlet.waitForAppState(8);
		Midlet.toHumanTurn();
		// The restored game must match the saved one card for card, with the turn's three plays
		// unused.
		assertEquals(saved, game());
		assertEquals(3, GameEngine.currentPlayer.playsLeft);

		// a new game over the save asks first; "no" keeps it
		Midlet.quitToMainMenu();
		Midlet.choose(14);
		Midlet.waitForScreen(10);
		Midlet.choose(37);
		Midlet.waitForScreen(1);
		assertArrayEquals(record, ImageLoader.loadRecord(1));

		// the tutorial saves nothing
		Midlet.choose(29);
		Midlet.toHumanTurn();
		assertArrayEquals(record, ImageLoader.loadRecord(1));
		// the tutorial's first tips open over the turn
		for(int i = 0; i < 6; i++)
		{
			// Six half-second waits, each followed by a return to the turn, give the tips time to
			// open before the quit.
			Thread.sleep(500);
			Midlet.toHumanTurn();
		}
		Midlet.quitToMainMenu();

		// "yes" forgets the save before the new game starts
		Midlet.choose(14);
		Midlet.waitForScreen(10);
		Midlet.choose(36);
		// The save is gone before the new game starts and is written again once the human's turn
		// begins.
		assertTrue(ImageLoader.isRecordMissing(1));
		Midlet.toHumanTurn();
		assertFalse(ImageLoader.isRecordMissing(1));
	}
}
