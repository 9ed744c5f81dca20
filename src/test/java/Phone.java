import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless launcher inside the test JVM, with its settings in
 * memory, and presses its keys as the device does.
 */
final class Phone
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int KEY1 = 49, KEY2 = 50, KEY4 = 52, KEY6 = 54, KEY8 = 56, KEY9 = 57;

	private Phone()
	{
	}

	/** Starts the game in a new emulator, so with no stored settings, and returns its canvas. */
	static GameCanvas start(String scoreUrl) throws Exception
	{
		GameCanvas previous = null;
		if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)
		{
			previous = current(null);
			previous.halt();
		}
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Patience,,GameMidlet\nMIDlet-Name: Patience\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\nScore-URL: " + scoreUrl + "\n");
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "GameMidlet", "--propertiesjad", jad.getAbsolutePath()});
		return current(previous);
	}

	/** The canvas of the running game, once it is another than the given one. */
	static GameCanvas current(GameCanvas previous) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			Object shown = MIDletBridge.getCurrentMIDlet() instanceof GameMidlet ? Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() : null;
			if (shown instanceof GameCanvas && shown != previous)
				return (GameCanvas) shown;
			Thread.sleep(50);
		}
		throw new AssertionError("the game canvas is not shown");
	}

	static void press(GameCanvas game, int... keys) throws Exception
	{
		for (int key : keys)
		{
			game.keyPressed(key);
			Thread.sleep(130);
			game.keyReleased(key);
			Thread.sleep(70);
		}
	}

	/** Starts the game and answers the first questions: English, sound off; ends on the menu. */
	static GameCanvas toMenu(String scoreUrl) throws Exception
	{
		GameCanvas game = start(scoreUrl);
		waitFor(game, 2);
		press(game, FIRE);
		waitFor(game, 6);
		press(game, SOFT_RIGHT);
		waitFor(game, 8);
		return game;
	}

	/** A new classic game, dealt, with the first-game instructions closed. */
	static GameCanvas playing(String scoreUrl) throws Exception
	{
		GameCanvas game = toMenu(scoreUrl);
		choose(game, 0, 13);
		dealt(game);
		press(game, SOFT_LEFT);
		return game;
	}

	/** Chooses a main-menu item and waits for its screen. */
	static void choose(GameCanvas game, int item, int screen) throws Exception
	{
		for (int i = 0; i < item; i++)
			press(game, DOWN);
		press(game, FIRE);
		waitFor(game, screen);
	}

	static Object get(Object target, String name) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** The lines of the screen's text, joined. */
	static String body(GameCanvas game) throws Exception
	{
		StringBuffer text = new StringBuffer();
		String[] lines = (String[]) get(game, "bodyLines");
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]).append(' ');
		return text.toString();
	}

	/** The game's table, once its tableau is dealt. */
	static CardTable dealt(GameCanvas game) throws Exception
	{
		CardTable table = (CardTable) get(game, "solitaire");
		for (int i = 0; i < 100 && table.phase != 0; i++)
			Thread.sleep(50);
		assertEquals(0, table.phase);
		return table;
	}

	/**
	 * Waits until the given screen is loaded and ready. screen is read again after screenReady,
	 * since a busy machine can stall the test between the two reads while a screen passes by.
	 */
	static void waitFor(GameCanvas game, int screen) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (game.screen == screen && game.screenReady)
			{
				Thread.yield();
				if (game.screen == screen)
					break;
			}
			Thread.sleep(50);
		}
		if (game.screen != screen)
			throw new AssertionError("expected screen " + screen + " but it is " + game.screen);
	}
}
