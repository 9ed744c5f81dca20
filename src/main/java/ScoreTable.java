import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online score table. A request is the query of an HTTP GET to the score server named by the
 * Score-URL attribute of the jar; it is sent on its own thread, and the reply text goes to
 * GameCanvas.handleReply, or any failure to GameCanvas.connectionFailed.
 */
public final class ScoreTable implements Runnable
{
	private final GameCanvas game;
	private String request;

	public ScoreTable(GameCanvas game)
	{
		this.game = game;
	}

	/**
	 * Asks for the best count entries, answered as NAME@SCORE@NAME@SCORE...
	 */
	public static String buildTopRequest(int count)
	{
		return "top=" + count;
	}

	/**
	 * Sends a score with the player's name and two further fields, answered with its place.
	 */
	public String buildSubmitRequest(int score, String name, String info1, String info2)
	{
		return "score=" + score + "&name=" + encode(name) + "&info1=" + encode(info1) + "&info2=" + encode(info2);
	}

	private static String encode(String text)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')
				out.append(c);
			else
				out.append('%').append(Integer.toHexString(0x100 | c & 0xFF).substring(1).toUpperCase());
		}
		return out.toString();
	}

	public void send(String request)
	{
		this.request = request;
		new Thread(this).start();
	}

	public void resend()
	{
		send(request);
	}

	public void run()
	{
		String reply;
		HttpConnection connection = null;
		try
		{
			connection = (HttpConnection) Connector.open(game.midlet.getAppProperty("Score-URL") + "?" + request);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
				bytes.write(b);
			in.close();
			reply = new String(bytes.toByteArray(), "UTF-8");
		}
		catch (Exception ex)
		{
			game.connectionFailed();
			return;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (IOException ex)
			{
			}
		}
		game.handleReply(reply);
	}
}
