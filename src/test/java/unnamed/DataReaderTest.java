/*
 * Checks DataReader against the game's own data: stream reads are big-endian and fill buffers
 * whole, absent ids throw or give null, and readEntry walks a block's length-prefixed entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class DataReaderTest
{
	@Test
	public void readsDataByIdBigEndian() throws IOException
	{
		// data 3 starts with the block entry length 1, then entry 0 = [0]
		DataReader r = new DataReader(3);
		assertEquals(DataReader.readBytes(3).length, r.length);
		assertEquals(1, r.readShort());
		assertEquals(0, r.read());
		// Needs data 3 to hold at least seven bytes: a short, a byte and an int.
		assertEquals(0, r.readInt());
		r.close();
	}

	@Test(expected = IOException.class)
	public void absentDataThrows() throws IOException
	{
		new DataReader(9999);
	}

	@Test(expected = EOFException.class)
	public void readFillsTheWholeBufferOrThrows() throws IOException
	{
		// readFully wants all four bytes, so data 2 holds fewer than four.
		new DataReader(2).read(new byte[4]);
	}

	@Test
	public void blocksGiveTheirEntries()
	{
		// Entry 4 of data 3 has four bytes and entry 1 has length 0.
		assertArrayEquals(new byte[] { 0, 0x1A, 0x31, 0x46 }, DataReader.readEntry(3, 4));
		assertArrayEquals(new byte[0], DataReader.readEntry(3, 1));
		assertArrayEquals(new byte[] { 1 }, DataReader.readBlock(9));
		// Data 9 holds a single entry.
		assertNull(DataReader.readEntry(9, 1));
		assertNull(DataReader.readBytes(9999));
	}
}
