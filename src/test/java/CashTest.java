import static org.junit.Assert.*;

import org.junit.Test;

public class CashTest
{
	private static final String NO_SERVER = "http://127.0.0.1:1/scores";

	/** A cash game with its bet of 10 paid, after the first-game instructions. */
	private static GameCanvas bettingGame() throws Exception
	{
		GameCanvas game = Phone.toMenu(NO_SERVER);
		Phone.choose(game, 1, 13);
		CardTable table = Phone.dealt(game);
		assertEquals(540, table.money);
		Phone.press(game, Phone.SOFT_LEFT);
		// Waits up to 40 * 50 ms, that is 2 seconds, for the bet banner.
		for (int i = 0; i < 40 && !table.bannerShown; i++)
			Thread.sleep(50);
		Phone.press(game, Phone.KEY2, Phone.UP, Phone.KEY8);
		assertEquals(1, table.levelIndex);
		Phone.press(game, Phone.FIRE);
		assertEquals(530, table.money);
		return game;
	}

	@Test
	public void aSavedCashGameContinuesExactlyAndStartingOverWipesIt() throws Exception
	{
		GameCanvas game = bettingGame();
		CardTable table = Phone.dealt(game);
		Phone.press(game, Phone.KEY1);
		// Gives the draw time to settle before the state is saved.
		Thread.sleep(800);
		int[] state = table.saveState();
		// Leaving through the game menu saves the game: setting 12 is 1, setting 13 is the money
		// and setting 16 is the bet level.
		Phone.press(game, Phone.SOFT_RIGHT, Phone.FIRE);
		Phone.waitFor(game, 8);
		assertEquals(1, game.readSetting(12));
		assertEquals(530, game.readSetting(13));
		assertEquals(1, game.readSetting(16));

		Phone.choose(game, 2, 13);
		assertArrayEquals(state, table.saveState());
		assertEquals(530, table.money);
		assertEquals(1, table.levelIndex);

		Phone.press(game, Phone.SOFT_RIGHT, Phone.FIRE);
		Phone.waitFor(game, 8);
		Phone.choose(game, 1, 9);
		// Starting a new game while one is saved first asks to confirm. SOFT_RIGHT backs out and
		// keeps the save; SOFT_LEFT wipes it and brings back 540.
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 8);
		assertEquals(1, game.readSetting(12));
		Phone.choose(game, 1, 9);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 13);
		assertEquals(0, game.readSetting(12));
		assertEquals(540, table.money);
	}

	/** Continues a stored cash game at level 0 (bet 5, 4 cards wanted) and ends its round. */
	private static GameCanvas roundEndedWith(int money, int spadesTop, int heartsTop) throws Exception
	{
		GameCanvas game = Phone.toMenu(NO_SERVER);
		int[] snap = new int[290];
		// Fills slots 5 to 176 (11 + 26 + 7 + 133 = 177) with -1, so the deck, the top row and
		// every column start empty.
		for (int i = 5; i < 11 + 26 + 7 + 133; i++)
			snap[i] = -1;
		snap[7] = 0;
		// Values 1 and 14 are rank 1 of suits 0 and 1, so each foundation holds 2 cards, 4 in all.
		// Value 13 is rank 0 of suit 1, which makes 3 in all.
		snap[37 + 3] = spadesTop;
		snap[37 + 4] = heartsTop;
		game.writeSetting(12, 1);
		game.writeSetting(13, money);
		game.writeSetting(15, 1);
		game.writeSetting(16, 1);
		for (int i = 0; i < 290; i++)
			game.writeSetting(17 + i, snap[i]);
		Phone.choose(game, 2, 13);
		Phone.press(game, Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(game, 21);
		return game;
	}

	@Test
	public void aRoundThatReachesTheSumPaysTheBetBackAndAFifthOfItPerCard() throws Exception
	{
		GameCanvas game = roundEndedWith(100, 1, 14);
		// The bet of 5 was already paid, so the return is 5 plus 4 cards * (5 / 5) = 9, and 100 +
		// 9 = 109.
		assertEquals(109, game.readSetting(13));
		assertTrue(Phone.body(game).startsWith("You win 4 $ ! Money: 109$"));
	}

	@Test
	public void aRoundShortOfTheSumKeepsTheBet() throws Exception
	{
		GameCanvas game = roundEndedWith(100, 1, 13);
		// With 3 cards the sum of 4 is not reached, so nothing comes back.
		assertEquals(100, game.readSetting(13));
		assertTrue(Phone.body(game).startsWith("You lose 5 $ ! Money: 100$"));
	}

	@Test
	public void crossingAPrizeThresholdShowsTheLevelUp() throws Exception
	{
		GameCanvas game = roundEndedWith(695, 1, 14);
		// 695 + 9 = 704, which passes the next prize threshold.
		assertEquals(704, game.readSetting(13));
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 21);
		assertEquals("Level up! New level: 1 ", Phone.body(game));
	}

	@Test
	public void fourDollarsOrLessIsBankruptAndStartsAgainAt540() throws Exception
	{
		// 4 dollars with a lost round means broke: the money goes back to 540 and setting 12 no
		// longer marks a saved game.
		GameCanvas game = roundEndedWith(4, 1, 13);
		assertTrue(Phone.body(game).startsWith("You are broke!"));
		assertEquals(540, game.readSetting(13));
		assertEquals(0, game.readSetting(12));
	}

	@Test
	public void theLastLevelEndsTheGameAndStartsAgainAt540() throws Exception
	{
		// 8990 + 9 = 8999, which reaches the last level.
		GameCanvas game = roundEndedWith(8990, 1, 14);
		assertTrue(Phone.body(game).startsWith("You reached the last level!"));
		assertEquals(540, game.readSetting(13));
		assertEquals(0, game.readSetting(12));
	}
}
