/*
 * Drives the game through Phone against a ScoreServer started fresh for each test, so each test
 * begins with an empty online table. The tests cover winning and naming a score and sending it,
 * the local table's cursor, reading the online table or failing to reach it, and how addScore
 * orders a full table.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoresTest
{
	private HttpServer server;
	private String url;

	@Before
	public void startScoreServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and the URL is then built from the port
		// actually bound.
		server = ScoreServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scores";
	}

	@After
	public void stopScoreServer()
	{
		server.stop(0);
	}

	@Test
	public void aWonGameTakesANameForTheLocalTableAndItsScoreCanBeSent() throws Exception
	{
		GameCanvas game = Phone.playing(url);
		CardTable table = Phone.dealt(game);
		// the score is divided by the seconds played, so the game lasts more than one
		Thread.sleep(1200);
		// Writing these four values into the grid ends the game as won, which waitFor detects as
		// screen 21 showing the win text.
		int[][] grid = (int[][]) Phone.get(table, "cardGrid");
		grid[3][1] = 12;
		grid[4][1] = 25;
		grid[5][1] = 38;
		grid[6][1] = 51;
		Phone.waitFor(game, 21);
		int score = table.score;
		assertTrue(Phone.body(game).startsWith("You won! Score: " + score + " Time: 00:0"));

		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 12);
		// the first letter skips the blank: A down to Z
		Phone.press(game, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.FIRE);
		Phone.press(game, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 40);
		// lastRank 0 means the won score outranks ELIOT's default 500, which moves down to row 1.
		assertEquals(0, Phone.get(game, "lastRank"));
		assertEquals("ZBA Z", game.getScoreName(0, 0));
		assertEquals(score, game.getScore(0, 0));
		assertEquals("ELIOT", game.getScoreName(1, 0));

		// The fresh server holds no other entry, so it answers place 1, which the game keeps as
		// rank.
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 38);
		assertEquals(1, Phone.get(game, "rank"));
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 39);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 34);
		assertEquals("ZBA Z", game.getScoreName(0, 1));
		assertEquals(score, game.getScore(0, 1));
	}

	@Test
	public void theLocalTableScrollsWhereTheScreenIsShort() throws Exception
	{
		GameCanvas game = Phone.toMenu(url);
		Phone.choose(game, 3, 33);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 35);
		Phone.press(game, Phone.DOWN);
		assertEquals(1, Phone.get(game, "cursorIndex"));
		Phone.press(game, Phone.DOWN);
		// The cursor stops at index 1, so this second DOWN leaves it there.
		assertEquals(1, Phone.get(game, "cursorIndex"));
		Phone.press(game, Phone.UP);
		assertEquals(0, Phone.get(game, "cursorIndex"));
	}

	@Test
	public void theOnlineTableShowsTheServersEntries() throws Exception
	{
		// The server sorts what it is sent, so BOB with 900 comes first; a row with no entry reads
		// as score 0.
		send("?score=700&name=ANN");
		send("?score=900&name=BOB");
		GameCanvas game = Phone.toMenu(url);
		Phone.choose(game, 3, 33);
		Phone.press(game, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(game, 39);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 34);
		assertEquals("BOB", game.getScoreName(0, 1));
		assertEquals(900, game.getScore(0, 1));
		assertEquals("ANN", game.getScoreName(1, 1));
		assertEquals(0, game.getScore(2, 1));
	}

	@Test
	public void aFailedConnectionCanBeTriedAgainOrLeft() throws Exception
	{
		// Nothing is expected to answer on port 1, so the fetch ends on screen 37; SOFT_LEFT tries
		// again through 36 back to 37, and SOFT_RIGHT leaves for 33.
		GameCanvas game = Phone.toMenu("http://127.0.0.1:1/scores");
		Phone.choose(game, 3, 33);
		Phone.press(game, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(game, 39);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 37);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 36);
		Phone.waitFor(game, 37);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 33);
	}

	@Test
	public void scoresKeepTheHighestFirstAndALowOneDoesNotEnterAFullTable() throws Exception
	{
		GameCanvas game = Phone.toMenu(url);
		game.clearScores(1);
		// Trace: A5, then B9 above it, then C7 at 1, then D7 at 2, after the equal C. Four 8s give
		// B, E, E, E, E, C, D, A, with D at 6 and A at 7. F5 gets -1 because an equal score does
		// not enter the full table.
		assertEquals(0, game.addScore(5, "A", 1));
		assertEquals(0, game.addScore(9, "B", 1));
		assertEquals(1, game.addScore(7, "C", 1));
		assertEquals(2, game.addScore(7, "D", 1));
		for (int i = 0; i < 4; i++)
			game.addScore(8, "E", 1);
		assertEquals("D", game.getScoreName(6, 1));
		assertEquals(5, game.getScore(7, 1));
		assertEquals(-1, game.addScore(5, "F", 1));
		assertEquals("A", game.getScoreName(7, 1));
	}

	private void send(String query) throws Exception
	{
		// Reads the whole reply so the server has stored the score before the game starts.
		InputStream in = new URL(url + query).openStream();
		while (in.read() != -1)
			;
		in.close();
	}
}
