/*
 * Plays games to their end through key input, then checks the winner, the remarks, the statistics
 * in record 3 and the way back through the results screen to the main menu. newGame starts each
 * game and toResultsAndBack closes it, and typed codes such as *1379# set up an ending directly.
 * Record 3 begins with three 16-bit counts, each written low byte first: streak, wins and games
 * played.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class GameEndTest
{
	/** A quick game up to the human's turn, from the first screen or the main menu. */
	static void newGame() throws Exception
	{
		// A null menuItems means no menu has been built yet, so the start-up screens are walked
		// first.
		if(GameEngine.menuItems == null)
		{
			Midlet.toMainMenu(false);
		}
		Midlet.choose(14);
		// When screen 10 follows the pick, item 36 gets past it to the game.
		if(GameEngine.menuScreen == 10)
		{
			Midlet.choose(36);
		}
		Midlet.toHumanTurn();
	}

	static void waitForState(final int state) throws Exception
	{
		Midlet.waitFor("in-game state " + state, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameEngine.state == state;
			}
		});
	}

	/** From the game-over state through the results screen back to the main menu. */
	static void toResultsAndBack() throws Exception
	{
		waitForState(31);
		Midlet.key(Midlet.DOWN);
		assertEquals("only select leaves the game-over state", 31, GameEngine.state);
		Midlet.key(Midlet.FIRE);
		Midlet.waitForAppState(17);
		// Record 1 holds the saved game and must be gone once the game has ended.
		assertTrue("the finished game's save is forgotten", ImageLoader.isRecordMissing(1));
		// up at the first row leaves it at the top
		Midlet.key(Midlet.UP);
		assertEquals(0, GameEngine.statsFirstRow);
		Midlet.key(Midlet.FIRE);
		Midlet.waitForScreen(1);
		// findItemIndex(16) locates the Continue row, and one of its 0x6000 flag bits must now be
		// set.
		assertTrue("no Continue row", (GameEngine.menuItems[GameEngine.findItemIndex(16)] & 0x6000) != 0);
	}

	@Test
	public void threeSetsWinAndTheStatisticsAreKept() throws Exception
	{
		newGame();
		// *1379# gives the human three complete sets
		Midlet.keys(42, 49, 51, 55, 57, 35);
		waitForState(32);
		Player2 human = GameEngine.currentPlayer;
		assertTrue(human.isHuman);
		assertEquals(3, human.completeSetCount);
		// the winner's and the others' bubbles: texts 26 and 27 of each character's lines
		assertEquals(ImageLoader.getText(GameEngine.speechTextsOf(human.character, 26)[0], null).text, human.remark.text);
		for(Player2 p : GameEngine.players)
		{
			if(p.active && !p.isHuman)
			{
				assertEquals(ImageLoader.getText(GameEngine.speechTextsOf(p.character, 27)[0], null).text, p.remark.text);
			}
		}
		// One win from a fresh record gives streak 1, wins 1 and games 1.
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 1, 0 }, java.util.Arrays.copyOf(ImageLoader.loadRecord(3), 6));
		toResultsAndBack();

		// *1777#: a computer player wins, the human's streak ends
		newGame();
		Midlet.keys(42, 49, 55, 55, 55, 35);
		waitForState(31);
		assertFalse(GameEngine.players[GameEngine.activePlayer].isHuman);
		// The streak falls to 0, wins stay at 1 and games rise to 2.
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 2, 0 }, java.util.Arrays.copyOf(ImageLoader.loadRecord(3), 6));
		toResultsAndBack();
	}

	@Test
	public void theStatisticsRecordReadsBackAsWritten() throws Exception
	{
		if(GameEngine.menuItems == null)
		{
			Midlet.toMainMenu(false);
		}
		short streak = GameEngine.winStreak, won = GameEngine.gamesWon, played = GameEngine.gamesPlayed;
		GameEngine.winStreak = 300;
		GameEngine.gamesWon = 2;
		GameEngine.gamesPlayed = 513;
		GameEngine.saveStatistics();
		// 300 = 1·256 + 44 gives bytes 44, 1; 2 gives 2, 0; 513 = 2·256 + 1 gives 1, 2.
		assertArrayEquals(new byte[] { 44, 1, 2, 0, 1, 2 }, java.util.Arrays.copyOf(ImageLoader.loadRecord(3), 6));
		// The fields are cleared, so the checks below pass only if loadStatistics read the record
		// back.
		GameEngine.winStreak = GameEngine.gamesWon = GameEngine.gamesPlayed = 0;
		GameEngine.loadStatistics();
		assertEquals(300, GameEngine.winStreak);
		assertEquals(2, GameEngine.gamesWon);
		assertEquals(513, GameEngine.gamesPlayed);
		// The old counts are restored and saved, so record 3 is left as it was for the other tests
		// in this JVM.
		GameEngine.winStreak = streak;
		GameEngine.gamesWon = won;
		GameEngine.gamesPlayed = played;
		GameEngine.saveStatistics();
	}

	@Test
	public void aSetIsCompleteWhenItsColourHoldsItsCapacity() throws Exception
	{
		newGame();
		Player2 human = GameEngine.currentPlayer;
		// cards 20 and 21 are the two properties of colour 0, which holds two
		assertEquals(2, GameEngine.setSizeOf(GameEngine.currentColorOf(20)));
		human.placePropertyOn(20, true, -1);
		assertEquals(0, human.completeSetCount);
		human.placePropertyOn(21, true, -1);
		assertEquals(1, human.completeSetCount);
		assertFalse(human.checkForWin());
		human.takeFromTable(20, null, true);
		assertEquals(0, human.completeSetCount);
		human.takeFromTable(21, null, true);
		assertEquals(0, human.tableCount);
		Midlet.quitToMainMenu();
	}

	@Test
	public void theDeckRunningOutEndsTheGame() throws Exception
	{
		newGame();
		// With both the deck and the discard pile empty, no card can be drawn, so ending the turn
		// with SOFT1 has to end the game.
		GameEngine.discardCount = 0;
		GameEngine.deckSize = 0;
		Midlet.key(Midlet.SOFT1);
		Midlet.waitFor("the game over", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameEngine.state == 31 || GameEngine.state == 11;
			}
		});
		assertTrue(GameEngine.deckExhausted);
		assertEquals(ImageLoader.getText(234, null).text, GameEngine.getGameOverText().text);
		// State 11 lasts until fire is pressed, and toResultsAndBack then waits for state 31.
		while(GameEngine.state == 11)
		{
			Midlet.key(Midlet.FIRE);
		}
		toResultsAndBack();
	}
}
