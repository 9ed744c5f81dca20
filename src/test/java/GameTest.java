/*
 * Plays classic games from start to end through Phone: the deal, the first-game instructions,
 * cursor and draw keys, giving up, the game menu, a device pause driven through MicroEmulator's
 * MIDletAccess, and a score that runs out.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest
{
	private static final String NO_SERVER = "http://127.0.0.1:1/scores";

	@Test
	public void aNewGameIsDealtAndPlayedAndItsInstructionsShowOnlyOnce() throws Exception
	{
		GameCanvas game = Phone.toMenu(NO_SERVER);
		Phone.choose(game, 0, 13);
		CardTable table = Phone.dealt(game);
		int[][] grid = (int[][]) Phone.get(table, "cardGrid");
		// Column c has c face-down cards from row 20 on, then one face-up card, then nothing. For
		// example, column 2 has rows 20 and 21 face down, row 22 face up, and row 23 empty.
		for (int c = 0; c < 7; c++)
		{
			for (int r = 0; r < c; r++)
				assertTrue(grid[c][20 + r] >= 100);
			assertTrue(grid[c][20 + c] >= 0 && grid[c][20 + c] < 52);
			assertEquals(-1, grid[c][21 + c]);
		}
		assertTrue(table.messageShown);
		// Dismissing the instructions sets setting 15, which marks them as seen.
		Phone.press(game, Phone.SOFT_LEFT);
		assertEquals(1, game.readSetting(15));
		assertFalse(table.messageShown);

		Phone.press(game, Phone.RIGHT);
		assertEquals(1, table.cursorCol);
		// KEY6 moves right to column 2, and two KEY4 presses move left back to column 0.
		Phone.press(game, Phone.KEY6, Phone.KEY4, Phone.KEY4);
		assertEquals(0, table.cursorCol);
		Phone.press(game, Phone.KEY1);
		Thread.sleep(1000);
		assertTrue(grid[1][1] >= 0 && grid[1][1] < 52);
		// After a second the drawn card is on the waste, and at 50 ms a frame at least 20 ticks
		// have passed.
		assertTrue(table.elapsedTicks >= 20);
		Phone.press(game, Phone.KEY9);
		assertTrue(table.bannerActive);

		// give up: the round ends as lost, and its result offers a new game
		Phone.press(game, Phone.SOFT_RIGHT, Phone.FIRE);
		Phone.waitFor(game, 21);
		// The result screen of a lost round offers string 1 on its left soft key, which starts a
		// new game.
		assertEquals(game.getString(1), Phone.get(game, "leftLabel"));
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 13);
		Phone.dealt(game);
		assertFalse((Boolean) Phone.get(game, "dialogOpen"));
	}

	@Test
	public void theGameMenuResumesTheTableAndADevicePauseOpensIt() throws Exception
	{
		GameCanvas game = Phone.playing(NO_SERVER);
		CardTable table = Phone.dealt(game);
		int panelY = table.panelY;
		Phone.press(game, Phone.SOFT_RIGHT);
		assertTrue((Boolean) Phone.get(game, "dialogOpen"));
		assertTrue(table.messageShown);
		Phone.press(game, Phone.SOFT_RIGHT);
		assertFalse((Boolean) Phone.get(game, "dialogOpen"));
		assertFalse(table.messageShown);
		assertEquals(panelY, table.panelY);

		MIDletAccess device = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Two pauses in a row, then a resume, still leave the game menu open once the canvas is
		// shown again. Closing the menu returns to screen 13.
		device.pauseApp();
		device.pauseApp();
		device.startApp();
		Thread.sleep(300);
		assertTrue((Boolean) Phone.get(game, "dialogOpen"));
		Phone.press(game, Phone.SOFT_RIGHT);
		assertFalse((Boolean) Phone.get(game, "dialogOpen"));
		assertFalse(table.messageShown);
		assertEquals(13, game.screen);
	}

	@Test
	public void aSpentScoreLosesTheRound() throws Exception
	{
		GameCanvas game = Phone.playing(NO_SERVER);
		CardTable table = Phone.dealt(game);
		// Setting the score to 0 during play is enough to end the round as lost.
		table.score = 0;
		Phone.waitFor(game, 21);
		assertTrue(Phone.body(game).startsWith("Game over."));
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 8);
	}
}
