/*
 * Checks Bitmap's '%' filling: a number or text replaces the single placeholder, text is appended
 * when there is none, and chained fills take placeholders left to right.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitmapTest
{
	@Test
	public void numberFillsThePlaceholder()
	{
		Bitmap b = new Bitmap("Pay %M now").format(12);
		assertEquals("Pay 12M now", b.text);
		assertEquals(11, b.length);
	}

	@Test
	public void withoutPlaceholderTheTextIsAdded()
	{
		assertEquals("Turn: Ann", new Bitmap("Turn: ").append(new Bitmap("Ann")).text);
		assertEquals("Version 1.0", new Bitmap("Version %").withText("1.0").text);
	}

	@Test
	public void fillsChainOnePlaceholderAtATime()
	{
		assertEquals("3 of 5", new Bitmap("% of %").format(3).format(5).text);
	}
}
