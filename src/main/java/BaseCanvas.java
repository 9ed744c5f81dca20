import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas with the frame loop, the key flags, resources, settings and the two score
 * tables. The loop calls start once, then tick and a repaint 20 times a second; paint draws the
 * screen only while screenReady is set.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
	private static final String STORE_NAME = "settings";
	private static final int SETTING_COUNT = 307;
	private static final int SCORE_COUNT = 8;
	private static final int FRAME_TIME = 50;

	public int canvasWidth;
	public int canvasHeight;
	public int screen;
	public boolean screenReady;
	public String versionName;
	public MIDlet midlet;

	public boolean softLeft, softRight;
	public boolean keyUp, keyDown, keyLeft, keyRight, keyFire;
	public boolean key1, key2, key3, key4, key5, key6, key7, key8, key9;

	private volatile boolean running;
	private final Random randomizer = new Random();
	private final int[] settings = new int[SETTING_COUNT];
	private final int[][] scores = new int[2][SCORE_COUNT];
	private final String[][] scoreNames = new String[2][SCORE_COUNT];

	public abstract void start();

	public abstract void tick();

	public abstract void drawScreen(Graphics g);

	public abstract void pauseGame();

	/**
	 * Reads the stored settings and starts the frame loop on its own thread.
	 */
	public final void launch(MIDlet owner)
	{
		midlet = owner;
		versionName = owner.getAppProperty("MIDlet-Version");
		setFullScreenMode(true);
		clearScores(0);
		clearScores(1);
		loadSettings();
		running = true;
		new Thread(this).start();
	}

	public final void halt()
	{
		running = false;
	}

	public final void run()
	{
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		start();
		while (running)
		{
			long frameStart = System.currentTimeMillis();
			// A reply from the score server may change the screen from another thread; its
			// screen is ticked once it is ready.
			if (screenReady)
				tick();
			repaint();
			serviceRepaints();
			long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	protected final void paint(Graphics g)
	{
		if (screenReady)
			drawScreen(g);
	}

	protected void hideNotify()
	{
		pauseGame();
	}

	// =====================================================================
	// Teclas
	// =====================================================================
	protected final void keyPressed(int keyCode)
	{
		setKey(keyCode, true);
	}

	protected final void keyReleased(int keyCode)
	{
		setKey(keyCode, false);
	}

	private void setKey(int keyCode, boolean down)
	{
		// Soft keys and digits go by key code, so a digit sets its own flag only; arrows and
		// select go by game action.
		switch (keyCode)
		{
			case -6: softLeft = down; return;
			case -7: softRight = down; return;
			case KEY_NUM1: key1 = down; return;
			case KEY_NUM2: key2 = down; return;
			case KEY_NUM3: key3 = down; return;
			case KEY_NUM4: key4 = down; return;
			case KEY_NUM5: key5 = down; return;
			case KEY_NUM6: key6 = down; return;
			case KEY_NUM7: key7 = down; return;
			case KEY_NUM8: key8 = down; return;
			case KEY_NUM9: key9 = down; return;
			default: break;
		}
		switch (getGameAction(keyCode))
		{
			case UP: keyUp = down; break;
			case DOWN: keyDown = down; break;
			case LEFT: keyLeft = down; break;
			case RIGHT: keyRight = down; break;
			case FIRE: keyFire = down; break;
			default: break;
		}
	}

	public final void clearKeys()
	{
		softLeft = softRight = false;
		keyUp = keyDown = keyLeft = keyRight = keyFire = false;
		key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
	}

	// =====================================================================
	// Recursos
	// =====================================================================
	/**
	 * The PNG resource, or null where there is none.
	 */
	public final Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * The PNG resource with its PLTE chunk replaced by the whole chunk held in resource palette.
	 */
	public final Image loadRecoloredImage(String name, String palette)
	{
		byte[] png = readResource("/" + name + ".png");
		byte[] chunk = readResource("/" + palette);
		if (png == null || chunk == null)
			return null;
		int start = 8;
		while (start + 8 <= png.length && !new String(png, start + 4, 4).equals("PLTE"))
			start = nextChunk(png, start);
		if (start + 8 > png.length)
			return null;
		int end = nextChunk(png, start);
		byte[] result = new byte[png.length - (end - start) + chunk.length];
		System.arraycopy(png, 0, result, 0, start);
		System.arraycopy(chunk, 0, result, start, chunk.length);
		System.arraycopy(png, end, result, start + chunk.length, png.length - end);
		return Image.createImage(result, 0, result.length);
	}

	// A chunk is its length, type, data and CRC, so the next one starts 12 bytes past its data.
	private static int nextChunk(byte[] png, int start)
	{
		return start + 12 + ((png[start] & 0xFF) << 24 | (png[start + 1] & 0xFF) << 16 | (png[start + 2] & 0xFF) << 8 | png[start + 3] & 0xFF);
	}

	private byte[] readResource(String path)
	{
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			in.close();
			return out.toByteArray();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public final DataReader openData(String name)
	{
		return new DataReader(getClass().getResourceAsStream("/" + name));
	}

	/**
	 * A WAV effect; type 0 is the only kind the game asks for.
	 */
	public final SoundClip loadSound(String name, int type)
	{
		return new SoundClip("/" + name + ".wav", "audio/x-wav");
	}

	public final MusicTrack loadMusic(String name)
	{
		return new MusicTrack("/" + name + ".mid", "audio/midi");
	}

	public final IntroAnimation createAnimation(String name, int x, int y, int w, int h, int frames)
	{
		return new IntroAnimation(loadImage(name), x, y, w, h, frames);
	}

	// =====================================================================
	// Ajustes y records, guardados juntos en un registro RMS
	// =====================================================================
	public final int readSetting(int index)
	{
		return settings[index];
	}

	public final void writeSetting(int index, int value)
	{
		settings[index] = value;
	}

	private void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < SETTING_COUNT; i++)
					settings[i] = in.readInt();
				for (int table = 0; table < 2; table++)
				{
					for (int i = 0; i < SCORE_COUNT; i++)
					{
						scores[table][i] = in.readInt();
						scoreNames[table][i] = in.readUTF();
					}
				}
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public final synchronized void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < SETTING_COUNT; i++)
				out.writeInt(settings[i]);
			for (int table = 0; table < 2; table++)
			{
				for (int i = 0; i < SCORE_COUNT; i++)
				{
					out.writeInt(scores[table][i]);
					out.writeUTF(scoreNames[table][i]);
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Puts the score in its place, highest first, and returns that place from 0, or -1 when it
	 * does not enter the table.
	 */
	public final int addScore(int score, String name, int table)
	{
		int place = 0;
		while (place < SCORE_COUNT && scores[table][place] >= score)
			place++;
		if (place == SCORE_COUNT)
			return -1;
		for (int i = SCORE_COUNT - 1; i > place; i--)
		{
			scores[table][i] = scores[table][i - 1];
			scoreNames[table][i] = scoreNames[table][i - 1];
		}
		scores[table][place] = score;
		scoreNames[table][place] = name;
		return place;
	}

	public final int getScore(int index, int table)
	{
		return scores[table][index];
	}

	public final String getScoreName(int index, int table)
	{
		return scoreNames[table][index];
	}

	public final void clearScores(int table)
	{
		for (int i = 0; i < SCORE_COUNT; i++)
		{
			scores[table][i] = 0;
			scoreNames[table][i] = "";
		}
	}

	public final int random(int range)
	{
		return randomizer.nextInt(range);
	}

	public final void exitApp()
	{
		halt();
		midlet.notifyDestroyed();
	}
}
