/*
 * Tests ImageLoader's text and record helpers after Emulator.setUp. wrapText returns a table
 * holding the line count, then each line's start offset, then the end of the last line, so n lines
 * take n + 2 entries. Records are saved, loaded and deleted by number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageLoaderTest
{
	@BeforeClass
	public static void setUp()
	{
		Emulator.setUp();
		ImageLoader.setFont(null);
	}

	private static short[] wrap(String s, int maxW)
	{
		return ImageLoader.wrapText(new Bitmap(s), null, maxW, (short)124);
	}

	private static int width(String s)
	{
		return ImageLoader.textWidth(new Bitmap(s));
	}

	@Test
	public void wrapsAtSpacesWithinTheWidth()
	{
		// line i spans [1 + i] to [2 + i]
		assertArrayEquals(new short[] { 2, 0, 6, 11 }, wrap("ab cd ef gh", width("ab cd")));
		// With room for everything, one line spans the whole string, 0 to 11.
		assertArrayEquals(new short[] { 1, 0, 11 }, wrap("ab cd ef gh", 1000));
	}

	@Test
	public void barForcesABreakAndIsNotShown()
	{
		short lines[] = wrap("ab|cd", 1000);
		// The bar falls inside the first line's range 0 to 3 but adds no width, so that line
		// measures as "ab".
		assertArrayEquals(new short[] { 2, 0, 3, 5 }, lines);
		assertEquals(width("ab"), ImageLoader.getTextWidth(new Bitmap("ab|cd"), lines[1], lines[2] - lines[1]));
	}

	@Test
	public void aWordWiderThanTheLineIsCut()
	{
		// With no space to break at, the word is cut where the width runs out, after four
		// characters.
		assertArrayEquals(new short[] { 2, 0, 4, 8 }, wrap("abcdefgh", width("abcd")));
	}

	@Test
	public void wrapReusesALongEnoughTable()
	{
		short out[] = new short[8];
		assertSame(out, ImageLoader.wrapText(new Bitmap("a|b"), out, 1000, (short)124));
		assertEquals(2, out[0]);
	}

	@Test
	public void textsComeByIdFromTheLanguageTable()
	{
		// The table lists one language, so index 1 is rejected with -1.
		assertEquals(1, ImageLoader.readCount(DataReader.readBytes(0)));
		assertEquals("English", ImageLoader.getEntryName(0, 0, null).text);
		assertEquals(-1, ImageLoader.validateLanguage(1));
		ImageLoader.applyLanguage(0);
		Bitmap reuse = new Bitmap();
		assertSame(reuse, ImageLoader.getText(36, reuse));
		assertEquals("Yes", reuse.text);
		assertEquals("Rent 4M", ImageLoader.getText(242, null).format(4).text);
	}

	@Test
	public void recordsRoundTripAndAbsentIsNull()
	{
		assertNull(ImageLoader.loadRecord(7));
		ImageLoader.saveRecord(7, new byte[] { 1, 2 });
		// The second save replaces the first.
		ImageLoader.saveRecord(7, new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, ImageLoader.loadRecord(7));
	}

	@Test
	public void flagIsSetWhileTheRecordIsAbsent()
	{
		assertTrue(ImageLoader.isRecordMissing(8));
		ImageLoader.saveRecord(8, new byte[] { 1 });
		assertFalse(ImageLoader.isRecordMissing(8));
		ImageLoader.deleteRecord(8);
		assertTrue(ImageLoader.isRecordMissing(8));
	}
}
