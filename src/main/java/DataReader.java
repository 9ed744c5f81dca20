import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data resource: bytes, big-endian ints and strings in the format of
 * DataInputStream.readUTF. A missing resource or a read past its end throws an unchecked
 * exception, since the callers have no try.
 */
public final class DataReader
{
	private final DataInputStream in;

	public DataReader(InputStream stream)
	{
		if (stream == null)
			throw new IllegalArgumentException("missing data resource");
		in = new DataInputStream(stream);
	}

	public byte readByte()
	{
		try
		{
			return in.readByte();
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	public int readInt()
	{
		try
		{
			return in.readInt();
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	public String readString()
	{
		try
		{
			return in.readUTF();
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}
}
