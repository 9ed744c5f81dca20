import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound resource played through javax.microedition.media. Each play opens a new Player, since
 * the host closes a Player once it stops. Where the machine has no audio, nothing plays and the
 * game goes on.
 */
public class SoundClip
{
	private final String resource;
	private final String contentType;
	private Player player;

	public SoundClip(String resource, String contentType)
	{
		this.resource = resource;
		this.contentType = contentType;
	}

	public final void play()
	{
		play(1);
	}

	/**
	 * Plays the sound loops times; -1 repeats it until stop.
	 */
	public final void play(int loops)
	{
		stop();
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
			player.realize();
			if (loops != 1)
				player.setLoopCount(loops);
			player.start();
		}
		catch (Exception ex)
		{
			player = null;
		}
	}

	public final void stop()
	{
		if (player == null)
			return;
		try
		{
			player.close();
		}
		catch (Exception ex)
		{
		}
		player = null;
	}
}
