/*
 * Checks a first start with sound turned on and the default local table. It then checks that Exit
 * ends the MIDlet, and that a restart in the same emulator reads the saved settings and opens at
 * screen 6 without the language screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class StartTest
{
	@Test
	public void firstStartReachesTheMenuAndASecondStartSkipsTheLanguage() throws Exception
	{
		GameCanvas game = Phone.start("http://127.0.0.1:1/scores");
		Phone.waitFor(game, 2);
		assertEquals(176, game.canvasWidth);
		assertEquals(220, game.canvasHeight);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 6);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.waitFor(game, 5);
		assertTrue(game.soundOn);
		Phone.waitFor(game, 8);
		assertEquals("New game", game.getString(23));
		// the local table holds the eight default entries
		assertEquals("ELIOT", game.getScoreName(0, 0));
		assertEquals(500, game.getScore(0, 0));
		assertEquals("TOMMY", game.getScoreName(7, 0));
		assertEquals(150, game.getScore(7, 0));

		// Exit stops the music, saves the settings and ends the MIDlet; the next start reads them.
		Phone.choose(game, 7, 8);
		// Waits up to 100 times 50 ms for the MIDlet to end.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet; i++)
			Thread.sleep(50);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		assertEquals(-1, Phone.get(game, "musicTrack"));
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		game = Phone.current(game);
		Phone.waitFor(game, 6);
		assertEquals(1, game.readSetting(1));
	}
}
