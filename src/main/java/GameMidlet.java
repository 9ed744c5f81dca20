import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the GameCanvas, shows it full screen and runs its frame loop. A pause
 * by the device opens the in-game menu.
 */
public final class GameMidlet extends MIDlet
{
	private GameCanvas canvas;

	protected void startApp()
	{
		// The device calls startApp again when it resumes the MIDlet; the canvas is made once.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			canvas.launch(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
		canvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.halt();
	}
}
