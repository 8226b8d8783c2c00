package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the battle data files; a read error leaves as a RuntimeException. */
public final class DataReader
{
	private DataInputStream in;

	public DataReader(InputStream input)
	{
		in = new DataInputStream(input);
	}

	public final String readString()
	{
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final byte readByte()
	{
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final short readShort()
	{
		return (short)((readByte() << 8) | (readByte() & 0xff));
	}

	public final int readInt()
	{
		return (readShort() << 16) | (readShort() & 0xffff);
	}

	public final boolean readBoolean()
	{
		return readByte() != 0;
	}

	/** one signed byte; the byte -128 says that a full int follows */
	public final int readSmallInt()
	{
		byte b = readByte();
		return b == -128 ? readInt() : b;
	}
}
