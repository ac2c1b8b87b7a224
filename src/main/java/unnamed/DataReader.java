package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads data id N, the JAR resource /d/N. Values are big-endian. A block (readBlock, readEntry)
 * is a run of entries, each a 16-bit length and that many bytes; readBlock gives entry 0.
 */
public final class DataReader
{
	public int length;

	private final DataInputStream in;

	// the last resource read whole, kept for repeated readEntry calls until release
	private static int cachedId = -1;
	private static byte[] cached;

	public DataReader(int id) throws IOException
	{
		byte data[] = load(id);
		if(data == null)
		{
			throw new IOException("no data " + id);
		}
		length = data.length;
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public final int read() throws IOException
	{
		return in.read();
	}

	public final int read(byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	}

	public final int read(byte b[], int off, int len) throws IOException
	{
		// readFully gives all len bytes or throws EOFException, never a short count.
		in.readFully(b, off, len);
		return len;
	}

	public final short readShort() throws IOException
	{
		return in.readShort();
	}

	public final int readInt() throws IOException
	{
		return in.readInt();
	}

	public final void close() throws IOException
	{
		in.close();
	}

	/**
	 * Null when the data is absent.
	 */
	public static final byte[] readBytes(int id)
	{
		return load(id);
	}

	public static final byte[] readBlock(int id)
	{
		return readEntry(id, 0);
	}

	/**
	 * Null when the data or the entry is absent.
	 */
	public static final byte[] readEntry(int id, int n)
	{
		// One resource is cached at a time, so alternating ids reload each time. A null load is
		// cached too and is not retried until another id or release.
		if(id != cachedId)
		{
			cached = load(id);
			cachedId = id;
		}
		byte data[] = cached;
		int pos = 0;
		while(data != null && pos + 2 <= data.length)
		{
			// The length is unsigned big-endian: bytes 0x01 0x02 give 258.
			int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			pos += 2;
			if(n-- == 0)
			{
				byte entry[] = new byte[len];
				// Entry n must lie wholly inside the data; a length running past the end makes
				// arraycopy throw.
				System.arraycopy(data, pos, entry, 0, len);
				return entry;
			}
			pos += len;
		}
		return null;
	}

	/**
	 * The data is a PNG.
	 */
	public static final SpriteImage loadImage(int id)
	{
		byte data[] = readBytes(id);
		SpriteImage image = new SpriteImage();
		image.setImage(Image.createImage(data, 0, data.length));
		return image;
	}

	public static final void release()
	{
		cached = null;
		cachedId = -1;
	}

	private static byte[] load(int id)
	{
		InputStream s = DataReader.class.getResourceAsStream("/d/" + id);
		if(s == null)
		{
			return null;
		}
		try
		{
			byte buf[] = new byte[1024];
			int n = 0;
			int r;
			// The loop ends at end of stream. Doubling the buffer whenever it fills keeps the
			// space asked for above zero, since a read of zero bytes would return 0 and end the
			// loop early.
			while((r = s.read(buf, n, buf.length - n)) > 0)
			{
				n += r;
				if(n == buf.length)
				{
					byte bigger[] = new byte[n * 2];
					System.arraycopy(buf, 0, bigger, 0, n);
					buf = bigger;
				}
			}
			s.close();
			// The buffer is trimmed so the array length is the resource size.
			byte data[] = new byte[n];
			System.arraycopy(buf, 0, data, 0, n);
			return data;
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
