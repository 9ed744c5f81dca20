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
		Phone.waitFor(game, 8);
		assertEquals("New game", game.getString(23));
		assertEquals("ELIOT", game.getScoreName(0, 0));
		assertEquals(150, game.getScore(7, 0));

		// Exit (menu item 7) saves the settings and ends the MIDlet; the next start reads them.
		Phone.press(game, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet; i++)
			Thread.sleep(50);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		game = Phone.current();
		Phone.waitFor(game, 6);
	}
}
