/*
 * Drives the custom game screen, menu item 15 and screen 2. Its three opponent pickers each edit
 * one column of the opponentChoices row for the human's character, where 4 means nobody. With
 * every picker at nobody Start must leave the app on that screen; with pickers 1 and 2 given
 * characters, those characters take seats 2 and 3 and seat 1 stays empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomGameTest
{
	private static int column(int picker)
	{
		// Maps picker 0, 1 or 2 to the column that holds its choice.
		return picker == 0 ? GameEngine.firstOpponentColumn : picker == 1 ? GameEngine.secondOpponentColumn : GameEngine.thirdOpponentColumn;
	}

	/** Selects the picker with left/right, then fire, key, fire: one step of its character. */
	private static void step(int picker, int key) throws Exception
	{
		// Gives up after three RIGHT presses even if the picker was not reached.
		for(int i = 0; i < 3 && GameEngine.selectedOpponentPicker != picker; i++)
		{
			Midlet.key(Midlet.RIGHT);
		}
		Midlet.keys(Midlet.FIRE, key, Midlet.FIRE);
	}

	@Test
	public void customGameSeatsThePickedOpponentsAndRefusesToStartWithNone() throws Exception
	{
		Midlet.toMainMenu(false);
		Midlet.choose(15);
		Midlet.waitForScreen(2);
		// three different characters are offered at first
		int[] row = GameEngine.opponentChoices[GameEngine.humanCharacter];
		assertTrue(row[column(0)] != row[column(1)] && row[column(1)] != row[column(2)] && row[column(0)] != row[column(2)]);
		// every picker set to nobody (4): Start does nothing
		Midlet.keys(Midlet.DOWN, Midlet.DOWN);
		for(int picker = 0; picker < 3; picker++)
		{
			// At most five steps, so a picker that never reaches 4 fails the assert below instead
			// of looping forever.
			for(int i = 0; i < 5 && row[column(picker)] != 4; i++)
			{
				step(picker, Midlet.RIGHT);
			}
			assertEquals(4, row[column(picker)]);
		}
		Midlet.keys(Midlet.UP, Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Thread.sleep(500);
		// After the wait the app is still in state 9 on screen 2, so Start was refused.
		assertEquals(9, Midlet.appState());
		assertEquals(2, GameEngine.menuScreen);
		// two opponents back, then Start
		Midlet.keys(Midlet.DOWN, Midlet.DOWN);
		// One LEFT step moves each of pickers 1 and 2 back from nobody to a character.
		step(1, Midlet.LEFT);
		step(2, Midlet.LEFT);
		int second = row[column(1)], third = row[column(2)];
		assertTrue(second != 4 && third != 4 && second != third);
		Midlet.keys(Midlet.UP, Midlet.UP);
		Midlet.key(Midlet.FIRE);
		Midlet.waitForAppState(8);
		// Picker 0 stayed at nobody, so seat 1 is empty; the human in seat 0 and seats 2 and 3
		// make three active players.
		assertFalse(GameEngine.players[1].active);
		assertTrue(GameEngine.players[2].active);
		assertTrue(GameEngine.players[3].active);
		assertEquals(second, GameEngine.players[2].character);
		assertEquals(third, GameEngine.players[3].character);
		assertTrue(GameEngine.players[0].isHuman);
		assertEquals(3, GameEngine.activeCount);
	}
}
