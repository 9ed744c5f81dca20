/*
 * Tests the card rules by setting up tables from snapshots of 290 ints and driving handleInput one
 * tick per call, then checking cardGrid, score and the status fields. One game is shared by every
 * test, and restore sets cashMode only while a table is set up, so tests that change cashMode set
 * it back. Cards are suit * 13 + rank, and a face-down card adds 100. Column rows start at row 20,
 * the waste is at column 1 row 1, and the foundations are at row 1 of columns 3 to 6, with suit s
 * in column 3 + s.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the table, on tables set up from snapshots beside the running game.
 */
public class CardTableTest
{
	// handleInput's keys in the order GameCanvas passes them
	private static final int NONE = -1, LEFT = 1, RIGHT = 2, UP = 3, FIRE = 5, KEY1 = 6, KEY2 = 7, KEY3 = 8;
	/**
	 * Goes into snapshot slots 37 to 43, so all seven top slots start with -1 and no foundation
	 * holds a card.
	 */
	private static final int[] NO_TOP = {-1, -1, -1, -1, -1, -1, -1};
	private static GameCanvas game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		// Made once for the class and reused by every table below.
		game = Phone.toMenu("http://127.0.0.1:1/scores");
	}

	/**
	 * For example, card(4, 1) is 17, and card(12, 3) is 51, the top card of suit 3.
	 */
	private static int card(int rank, int suit)
	{
		return suit * 13 + rank;
	}

	/**
	 * GameTest relies on this offset when it checks that face-down cards are 100 or more.
	 */
	private static int faceDown(int value)
	{
		return value + 100;
	}

	/**
	 * Slot 4 holds the deck size, slots 11 to 36 hold the 26 deck cards, slots 37 to 43 hold the
	 * top row, and slots 44 onward hold seven columns of 19 rows.
	 */
	private static CardTable table(int[][] columns, int[] top, int[] deck) throws Exception
	{
		int[] snap = new int[290];
		snap[2] = 1;
		snap[3] = 22;
		snap[4] = deck.length;
		snap[5] = -1;
		snap[8] = snap[9] = snap[10] = -1;
		// Only the first 26 deck cards fit, and any unused slot gets -1.
		for (int i = 0; i < 26; i++)
			snap[11 + i] = i < deck.length ? deck[i] : -1;
		System.arraycopy(top, 0, snap, 37, 7);
		for (int c = 0; c < 7; c++)
			for (int r = 0; r < 19; r++)
				snap[44 + c * 19 + r] = c < columns.length && r < columns[c].length ? columns[c][r] : -1;
		return restore(snap);
	}

	private static CardTable restore(int[] snap) throws Exception
	{
		// A null snapshot deals a new table, as the save test shows. Resetting cashMode straight
		// after setup means later gameStatus calls use the classic rules.
		game.cashMode = true;
		CardTable table = new CardTable(game);
		table.setup(176, 220, 0, true, image("CA"), image("CC"), image("CF"), image("P"), image("DECK"), image("CHAR"), image("CITY"), image("MOON"), image("CLOUDS"), image("TELEPORT"), image("TEXTCORNERS"), image("USTA"), image("BRWI"), image("EYES"), image("CRUPIER"), image("CRUPIEREYES"), image("CRUPIERMOUTH"), image("COIN"), image("BARCORNERS"), image("UPBUTTONS"), image("DOWNBUTTONS"), image("HAND1"), image("HAND2"), image("HAND3"), image("HAND4"), image("ZOOMCOLOR"), image("ZOOMFONT"), snap);
		game.cashMode = false;
		return table;
	}

	private static Image image(String name)
	{
		return game.loadImage(name);
	}

	/**
	 * NONE leaves all 15 flags false, so the call is just one idle tick; every200TicksCost4Points
	 * shows that each call counts as a tick.
	 */
	private static void press(CardTable table, int key)
	{
		boolean[] k = new boolean[15];
		if (key >= 0)
			k[key] = true;
		table.handleInput(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], k[8], k[9], k[10], k[11], k[12], k[13], k[14]);
	}

	/**
	 * Moves animate, so the tests idle about 10 ticks before they read the grid.
	 */
	private static void idle(CardTable table, int ticks)
	{
		for (int i = 0; i < ticks; i++)
			press(table, NONE);
	}

	/**
	 * Sets the cursor directly, without key moves, and can point at a foundation row (1) or a
	 * column row (20 and up).
	 */
	private static void aim(CardTable table, int col, int row)
	{
		table.cursorCol = col;
		table.cursorRow = row;
	}

	/**
	 * Indexed as [column][row].
	 */
	private static int[][] grid(CardTable table) throws Exception
	{
		return (int[][]) Phone.get(table, "cardGrid");
	}

	@Test
	public void aCardBuildsDownInTheOtherColourAndUncoversTheOneAbove() throws Exception
	{
		// Puts the rank-4 card of suit 1 on the rank-5 card of suit 0, which is one rank lower and
		// the other colour. The face-down rank-9 card above it then turns face up without its 100.
		CardTable table = table(new int[][] {{faceDown(card(9, 3)), card(4, 1)}, {card(5, 0)}}, NO_TOP, new int[0]);
		aim(table, 0, 21);
		press(table, FIRE);
		assertEquals(card(4, 1), table.selectedCard);
		press(table, RIGHT);
		assertEquals(1, table.cursorCol);
		press(table, FIRE);
		idle(table, 10);
		int[][] grid = grid(table);
		assertEquals(card(4, 1), grid[1][21]);
		assertEquals(-1, grid[0][21]);
		assertEquals(card(9, 3), grid[0][20]);
		// The score goes from the starting 100 to 110 for the move together with the uncovered
		// card.
		assertEquals(110, table.score);

		// a run ending in card value 0, the ace of clubs, moves whole
		table = table(new int[][] {{card(1, 1), card(0, 0)}, {card(2, 3)}}, NO_TOP, new int[0]);
		// Aiming at row 20, the upper card, lifts rows 20 and 21 together, and they land at rows
		// 21 and 22 of column 1.
		aim(table, 0, 20);
		press(table, FIRE);
		aim(table, 1, 20);
		press(table, FIRE);
		grid = grid(table);
		assertEquals(card(1, 1), grid[1][21]);
		assertEquals(card(0, 0), grid[1][22]);
		assertEquals(-1, grid[0][21]);
	}

	@Test
	public void aBuildOfTheSameColourOrTheWrongRankIsRefused() throws Exception
	{
		// Suits 1 and 2 count as one colour, so the first move is refused; the rank-6 card is two
		// ranks too high, so the second is refused too.
		CardTable table = table(new int[][] {{card(4, 1)}, {card(5, 2)}, {card(6, 0)}}, NO_TOP, new int[0]);
		aim(table, 0, 20);
		press(table, FIRE);
		aim(table, 1, 20);
		press(table, FIRE);
		aim(table, 0, 20);
		press(table, FIRE);
		aim(table, 2, 20);
		press(table, FIRE);
		int[][] grid = grid(table);
		assertEquals(card(4, 1), grid[0][20]);
		assertEquals(-1, grid[1][21]);
		assertEquals(-1, grid[2][21]);
		// Refused moves leave the score at 100.
		assertEquals(100, table.score);
	}

	@Test
	public void onlyAKingGoesToAnEmptyColumn() throws Exception
	{
		CardTable table = table(new int[][] {{card(11, 1)}, {}, {card(12, 3)}}, NO_TOP, new int[0]);
		aim(table, 0, 20);
		press(table, FIRE);
		aim(table, 1, 20);
		press(table, FIRE);
		assertEquals(-1, grid(table)[1][20]);
		// The selection is cleared by hand before the king is picked up.
		table.selectedCard = -1;
		aim(table, 2, 20);
		press(table, FIRE);
		aim(table, 1, 20);
		press(table, FIRE);
		assertEquals(card(12, 3), grid(table)[1][20]);
		assertEquals(-1, grid(table)[2][20]);
	}

	@Test
	public void foundationsTakeTheirSuitUpFromTheAce() throws Exception
	{
		CardTable table = table(new int[][] {{faceDown(card(7, 0)), card(0, 1)}, {card(1, 1)}, {card(1, 3)}}, NO_TOP, new int[0]);
		aim(table, 0, 21);
		// KEY3 sends the aimed ace straight to its foundation and gives 115, which is 5 more than
		// a column build. The rank-7 card above it turns face up.
		press(table, KEY3);
		idle(table, 10);
		int[][] grid = grid(table);
		assertEquals(card(0, 1), grid[4][1]);
		assertEquals(115, table.score);
		assertEquals(card(7, 0), grid[0][20]);

		aim(table, 2, 20);
		press(table, FIRE);
		aim(table, 4, 1);
		press(table, FIRE);
		// The rank-1 card of suit 3 is refused on the suit-1 foundation. grid is the live array,
		// so later moves show in it without reading it again.
		assertEquals(card(0, 1), grid[4][1]);
		table.selectedCard = -1;

		aim(table, 1, 20);
		press(table, FIRE);
		aim(table, 4, 1);
		press(table, FIRE);
		assertEquals(card(1, 1), grid[4][1]);
		assertEquals(-1, grid[1][20]);
		// Adding the next card of the same suit gives another 15 points: 115 + 15 = 130.
		assertEquals(130, table.score);
	}

	@Test
	public void aCardTakenBackFromAFoundationCosts20() throws Exception
	{
		int[] top = {-1, -1, -1, card(1, 0), -1, -1, -1};
		CardTable table = table(new int[][] {{card(2, 1)}}, top, new int[0]);
		aim(table, 3, 1);
		press(table, FIRE);
		aim(table, 0, 20);
		press(table, FIRE);
		int[][] grid = grid(table);
		assertEquals(card(1, 0), grid[0][21]);
		// The foundation now shows the card one rank below, card(0, 0), and the score falls from
		// 100 to 80.
		assertEquals(card(0, 0), grid[3][1]);
		assertEquals(80, table.score);
	}

	@Test
	public void theDeckDrawsToTheWasteAndRecyclingCosts20() throws Exception
	{
		// KEY1 turns the next deck card onto the waste. The third press, with the deck used up,
		// starts the deck again from the first card and costs 20.
		CardTable table = table(new int[0][], NO_TOP, new int[] {card(5, 2), card(6, 2)});
		press(table, KEY1);
		idle(table, 10);
		assertEquals(card(5, 2), grid(table)[1][1]);
		press(table, KEY1);
		idle(table, 10);
		assertEquals(card(6, 2), grid(table)[1][1]);
		assertEquals(100, table.score);
		press(table, KEY1);
		idle(table, 10);
		assertEquals(card(5, 2), grid(table)[1][1]);
		assertEquals(80, table.score);
	}

	@Test
	public void every200TicksCost4Points() throws Exception
	{
		CardTable table = table(new int[0][], NO_TOP, new int[0]);
		idle(table, 199);
		assertEquals(100, table.score);
		idle(table, 1);
		assertEquals(96, table.score);
		assertEquals(200, table.elapsedTicks);
	}

	@Test
	public void kingsOnAllFoundationsWinAndASpentScoreLosesTheClassicGameOnly() throws Exception
	{
		// Top slots 3 to 6 hold the king of each suit, which is status 1, and tableSum is 4
		// foundations * 13 cards = 52.
		CardTable table = table(new int[0][], new int[] {-1, -1, -1, 12, 25, 38, 51}, new int[0]);
		assertEquals(1, table.gameStatus());
		assertEquals(52, table.tableSum);

		table = table(new int[][] {{card(3, 3)}}, NO_TOP, new int[0]);
		// Status 0 means play goes on. A score of 0 gives status 2, except in a cash game.
		assertEquals(0, table.gameStatus());
		table.score = 0;
		assertEquals(2, table.gameStatus());
		game.cashMode = true;
		try
		{
			assertEquals(0, table.gameStatus());
		}
		finally
		{
			game.cashMode = false;
		}
	}

	@Test
	public void aSavedStateSetsUpTheSameTable() throws Exception
	{
		game.cashMode = true;
		CardTable dealt = restore(null);
		game.cashMode = false;
		Image screen = Image.createImage(176, 220);
		for (int i = 0; i < 7; i++)
			dealt.paint(screen.getGraphics());
		press(dealt, KEY1);
		idle(dealt, 10);
		dealt.levelIndex = 3;
		dealt.bonus = 2;
		int[] snap = dealt.saveState();
		assertArrayEquals(snap, restore(snap).saveState());
		assertEquals(3, restore(snap).levelIndex);
	}

	@Test
	public void theBetRisesOnlyAsFarAsTheMoneyCoversAndIsPaidOnConfirm() throws Exception
	{
		// After 10 ticks the bet overlay is showing. With 12 in hand the bet rises only to level
		// 1, whose bet is 10; more KEY2 or UP presses do not raise it. FIRE pays the bet: 12 - 10
		// = 2.
		game.cashMode = true;
		CardTable table = restore(null);
		idle(table, 10);
		assertTrue(table.overlayActive && table.bannerShown);
		table.money = 12;
		press(table, KEY2);
		assertEquals(1, table.levelIndex);
		press(table, KEY2);
		assertEquals(1, table.levelIndex);
		press(table, UP);
		assertEquals(1, table.levelIndex);
		press(table, FIRE);
		assertEquals(2, table.money);
		game.cashMode = false;

		// prize thresholds: 990 reaches one, and with the bet of 10 a second
		table.money = 990;
		assertEquals(1, table.currentPrizeIndex());
		assertEquals(2, table.nextPrizeIndex());
	}
}
