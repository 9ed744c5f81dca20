/*
 * Drives the main menu through Phone and checks the language choice and its cancel, the sound line
 * and its setting, the help text scrolling, and the version line of the about text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	private static final String NO_SERVER = "http://127.0.0.1:1/scores";

	@Test
	public void theChosenLanguageIsSavedAndOptionsCanChangeOrCancelIt() throws Exception
	{
		GameCanvas game = Phone.start(NO_SERVER);
		Phone.waitFor(game, 2);
		// RIGHT then FIRE picks the second language, which stores 1 in setting 2 and switches the
		// strings to French.
		Phone.press(game, Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(game, 6);
		assertEquals(1, game.readSetting(2));
		assertEquals("Oui", game.getString(1));
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 8);

		Phone.choose(game, 5, 10);
		Phone.choose(game, 1, 2);
		// Changing the language line and then leaving with SOFT_RIGHT cancels the change, so
		// setting 2 stays 1.
		Phone.press(game, Phone.RIGHT, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 10);
		assertEquals("Langue : Français", ((String[]) Phone.get(game, "menuItems"))[1]);
		assertEquals(1, game.readSetting(2));

		Phone.choose(game, 1, 2);
		// LEFT then FIRE confirms English, which stores 0 and changes the strings back.
		Phone.press(game, Phone.LEFT, Phone.FIRE);
		Phone.waitFor(game, 10);
		assertEquals("Language: English", ((String[]) Phone.get(game, "menuItems"))[1]);
		assertEquals(0, game.readSetting(2));
		assertEquals("New game", game.getString(23));
	}

	@Test
	public void theSoundLineCyclesOffMusicEffects() throws Exception
	{
		GameCanvas game = Phone.toMenu(NO_SERVER);
		assertFalse(game.soundOn);
		Phone.choose(game, 5, 10);
		String[] items = (String[]) Phone.get(game, "menuItems");
		assertEquals("Sound: off", items[0]);
		// Each select moves the line one step: off, then music with track 0 playing, then effects
		// with no track (-1), then off again.
		selectUntil(game, items, "Sound: music");
		assertTrue(game.soundOn);
		assertEquals(0, Phone.get(game, "musicTrack"));
		selectUntil(game, items, "Sound: effects");
		assertEquals(-1, Phone.get(game, "musicTrack"));
		selectUntil(game, items, "Sound: off");
		assertFalse(game.soundOn);
		// the chosen mode is kept when the options are left
		Phone.press(game, Phone.FIRE);
		Thread.sleep(500);
		Phone.press(game, Phone.FIRE, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 8);
		assertEquals(2, game.readSetting(3));
	}

	@Test
	public void helpAndAboutScrollAndAboutShowsTheVersion() throws Exception
	{
		GameCanvas game = Phone.toMenu(NO_SERVER);
		Phone.choose(game, 4, 15);
		Phone.press(game, Phone.DOWN);
		assertTrue(game.textScroll > 0);
		// One DOWN then four UP presses end at 0, so scrolling stops at the top.
		Phone.press(game, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals(0, game.textScroll);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor(game, 8);

		Phone.choose(game, 6, 14);
		String[] lines = (String[]) Phone.get(game, "bodyLines");
		assertEquals("Version 1.0.0", lines[2]);
	}

	/** Holds select until the sound line reads the given text, as opening the music player may hold up a frame. */
	private static void selectUntil(GameCanvas game, String[] items, String text) throws Exception
	{
		// Keeps the key down and polls up to 100 * 50 ms, that is 5 seconds. After the release it
		// waits 70 ms, longer than one 50 ms frame, so a tick sees the release.
		game.keyPressed(Phone.FIRE);
		for (int i = 0; i < 100 && !text.equals(items[0]); i++)
			Thread.sleep(50);
		game.keyReleased(Phone.FIRE);
		Thread.sleep(70);
		assertEquals(text, items[0]);
	}
}
