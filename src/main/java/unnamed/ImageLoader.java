package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static text, font, image, record and log helpers.
 * Data id 0, the language table, is UTF-8 text with one line per language: the data id of its
 * texts, a space and its name. A language's texts are UTF-8 text too, line k being text k; '|'
 * breaks a line and '%' is the placeholder that Bitmap fills.
 * A font is the platform SMALL font in one colour: createFont takes [style, r, g, b] and
 * createMappedFont takes [style] and [r, g, b]. Record n is the only record of store "r" + n.
 */
public final class ImageLoader
{
	public static MIDlet midlet;

	private static String languageNames[];
	private static int languageDataIds[];
	private static String texts[];

	private static GraphicsWrapper target;
	// a font is {rgb, style}; the first made is the default, also for setFont(null)
	private static int defaultFont[];
	private static int color;
	private static Font font;

	// line starts while wrapping
	private static short starts[] = new short[64];

	public static final void init(MIDlet m)
	{
		midlet = m;
	}

	public static final void log(String msg, int level)
	{
		System.out.println("[" + level + "] " + msg);
	}

	/**
	 * Reads the language table and gives the number of languages.
	 */
	public static final int readCount(byte table[])
	{
		String lines[] = lines(table);
		languageNames = new String[lines.length];
		languageDataIds = new int[lines.length];
		for(int i = 0; i < lines.length; i++)
		{
			int sp = lines[i].indexOf(' ');
			// Each line needs a space: "12 English" gives data id 12 and the name "English".
			languageDataIds[i] = Integer.parseInt(lines[i].substring(0, sp));
			languageNames[i] = lines[i].substring(sp + 1);
		}
		return languageNames.length;
	}

	public static final Bitmap getEntryName(int lang, int field, Bitmap out)
	{
		if(out == null)
		{
			out = new Bitmap();
		}
		out.set(languageNames[lang]);
		return out;
	}

	/**
	 * The language when it exists, otherwise -1.
	 */
	public static final int validateLanguage(int lang)
	{
		if(languageNames == null)
		{
			// The first call loads the language table.
			readCount(DataReader.readBytes(0));
		}
		return lang >= 0 && lang < languageNames.length ? lang : -1;
	}

	public static final void applyLanguage(int lang)
	{
		if(validateLanguage(lang) < 0)
		{
			// A language out of range falls back to language 0.
			lang = 0;
		}
		texts = lines(DataReader.readBytes(languageDataIds[lang]));
	}

	// texts and images load on demand, so a group needs no work
	public static final void loadGroup(int g)
	{
	}

	public static final void unloadGroup(int g)
	{
	}

	/**
	 * Text id in the chosen language (the first until one is chosen), in reuse when given.
	 */
	public static final Bitmap getText(int id, Bitmap reuse)
	{
		if(texts == null)
		{
			applyLanguage(0);
		}
		// An id past the texts gives an empty text rather than throwing.
		String s = id >= 0 && id < texts.length ? texts[id] : "";
		if(reuse == null)
		{
			return new Bitmap(s);
		}
		reuse.set(s);
		return reuse;
	}

	public static final Object createFont(byte entry[])
	{
		return newFont(rgb(entry, 1), entry[0]);
	}

	public static final Object createMappedFont(byte glyphs[], byte palette[])
	{
		return newFont(rgb(palette, 0), glyphs[0]);
	}

	public static final void setFont(Object f)
	{
		// With null, the first font made is used, and white plain before any is made.
		int spec[] = f != null ? (int[])f : defaultFont;
		if(spec == null)
		{
			spec = new int[] { 0xFFFFFF, Font.STYLE_PLAIN };
		}
		color = spec[0];
		font = Font.getFont(Font.FACE_SYSTEM, spec[1], Font.SIZE_SMALL);
	}

	public static final void setGraphics(GraphicsWrapper g)
	{
		target = g;
	}

	public static final int fontHeight()
	{
		return font().getHeight();
	}

	public static final int fontAscent()
	{
		return font().getBaselinePosition();
	}

	public static final int lineHeight()
	{
		return font().getHeight();
	}

	public static final int textWidth(Bitmap s)
	{
		return getTextWidth(s, 0, s.length);
	}

	/**
	 * Width of what drawLines shows of the range: trailing spaces and '|' are not shown.
	 */
	public static final int getTextWidth(Bitmap s, int start, int len)
	{
		// Measures the same shown range that drawRange draws, so widths match what appears.
		return font().substringWidth(s.text, start, shown(s.text, start, start + len) - start);
	}

	/**
	 * Word-wraps s to maxW pixels, sep forcing a break. Gives [n, start of line 0 .. line n-1,
	 * end], so line i spans [1 + i] to [2 + i]; out is used when it is long enough.
	 */
	public static final short[] wrapText(Bitmap s, short out[], int maxW, short sep)
	{
		String t = s.text;
		Font f = font();
		int n = 0;
		int a = 0;
		while(a < s.length)
		{
			int b = s.length;
			int space = -1;
			int w = 0;
			for(int i = a; i < s.length; i++)
			{
				char c = t.charAt(i);
				if(c == sep)
				{
					b = i + 1;
					break;
				}
				w += f.charWidth(c);
				// A space never forces a break, so a line can end in spaces; shown drops them when
				// drawing.
				if(c == ' ')
				{
					space = i;
				} else if(w > maxW && i > a)
				{
					// break after the last space, or inside a word too long for a line
					b = space > a ? space + 1 : i;
					break;
				}
			}
			// Keeps a slot past this start free for the closing end written after the loop.
			if(n + 2 > starts.length)
			{
				short bigger[] = new short[starts.length * 2];
				System.arraycopy(starts, 0, bigger, 0, n + 1);
				starts = bigger;
			}
			starts[n++] = (short)a;
			a = b;
		}
		// Empty text gives n 0 and out {0, 0}.
		starts[n] = (short)a;
		if(out == null || out.length < n + 2)
		{
			out = new short[n + 2];
		}
		out[0] = (short)n;
		System.arraycopy(starts, 0, out, 1, n + 1);
		return out;
	}

	/**
	 * Draws lines first .. first + count - 1 (1-based) from the top of the block that all the
	 * lines would fill at the anchor.
	 */
	public static final void drawLines(Bitmap s, short lines[], int first, int count, int x, int y, int anchor)
	{
		int lh = lineHeight();
		// The height is that of all lines, so a VCENTER or BOTTOM anchor places the whole block
		// even when only some lines are drawn.
		int top = top(y, lines[0] * lh, anchor);
		// The loop stops at line lines[0], so a count past the end draws nothing more.
		for(int i = first; i < first + count && i <= lines[0]; i++)
		{
			drawRange(s.text, lines[i], lines[i + 1], x, top, anchor);
			top += lh;
		}
	}

	public static final void drawText(Bitmap s, int x, int y, int anchor)
	{
		drawRange(s.text, 0, s.length, x, top(y, fontHeight(), anchor), anchor);
	}

	public static final SpriteImage createImage(int w, int h)
	{
		return wrap(Image.createImage(w, h));
	}

	/**
	 * flags 256 keeps the alpha of the pixels.
	 */
	public static final SpriteImage createImage(int argb[], int w, int h, int flags)
	{
		return wrap(Image.createRGBImage(argb, w, h, (flags & 256) != 0));
	}

	public static final SpriteImage loadImage(String path) throws IOException
	{
		return wrap(Image.createImage(path));
	}

	public static final GraphicsWrapper createGraphicsWrapper()
	{
		return new GraphicsWrapper();
	}

	public static final void saveRecord(int n, byte data[])
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("r" + n, true);
			// The store is created empty on the first save, which adds record 1; later saves
			// overwrite record 1.
			if(rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			} else
			{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			// A failed save is only logged; the caller is not told.
			log("saveRecord " + n + ": " + e, 4);
		}
	}

	/**
	 * Null when record n is absent.
	 */
	public static final byte[] loadRecord(int n)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("r" + n, false);
			byte data[] = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		}
		catch(Exception e)
		{
			// Any failure, including a store that does not exist, reads as absent.
			return null;
		}
	}

	/**
	 * True while record n is absent.
	 */
	public static final boolean isRecordMissing(int n)
	{
		return loadRecord(n) == null;
	}

	/**
	 * Erases record n.
	 */
	public static final void deleteRecord(int n)
	{
		try
		{
			RecordStore.deleteRecordStore("r" + n);
		}
		catch(Exception e) { }
	}

	private static Font font()
	{
		if(font == null)
		{
			setFont(null);
		}
		return font;
	}

	private static int[] newFont(int rgb, int style)
	{
		int f[] = new int[] { rgb, style };
		if(defaultFont == null)
		{
			defaultFont = f;
		}
		return f;
	}

	private static int rgb(byte b[], int off)
	{
		// Bytes 0x12 0x34 0x56 give 0x123456.
		return ((b[off] & 0xFF) << 16) | ((b[off + 1] & 0xFF) << 8) | (b[off + 2] & 0xFF);
	}

	private static SpriteImage wrap(Image image)
	{
		SpriteImage s = new SpriteImage();
		s.setImage(image);
		return s;
	}

	// end of the shown part of [a, b): trailing spaces and '|' dropped
	private static int shown(String t, int a, int b)
	{
		while(b > a && (t.charAt(b - 1) == ' ' || t.charAt(b - 1) == '|'))
		{
			b--;
		}
		return b;
	}

	// top of a block of height h placed at y by the vertical bits of anchor
	private static int top(int y, int h, int anchor)
	{
		if((anchor & Graphics.VCENTER) != 0)
		{
			return y - h / 2;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			return y - h;
		}
		if((anchor & Graphics.BASELINE) != 0)
		{
			// With BASELINE the first line's baseline sits on y, whatever the block height.
			return y - fontAscent();
		}
		// TOP or no vertical bit puts the top at y.
		return y;
	}

	// draws t[a, b) at top, placed across x by the horizontal bits of anchor
	private static void drawRange(String t, int a, int b, int x, int top, int anchor)
	{
		Font f = font();
		b = shown(t, a, b);
		int w = f.substringWidth(t, a, b - a);
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= w / 2;
		} else if((anchor & Graphics.RIGHT) != 0)
		{
			x -= w;
		}
		Graphics g = target.graphics;
		g.setFont(f);
		g.setColor(color);
		// Placement is already worked out, so the platform draws at TOP | LEFT.
		g.drawSubstring(t, a, b - a, x, top, Graphics.TOP | Graphics.LEFT);
	}

	// the lines of UTF-8 text, '\r' dropped; none for null
	private static String[] lines(byte data[])
	{
		String t = "";
		try
		{
			if(data != null)
			{
				t = new String(data, "UTF-8");
			}
		}
		catch(IOException e) { }
		int n = 0;
		for(int i = 0; i < t.length(); i++)
		{
			if(t.charAt(i) == '\n')
			{
				n++;
			}
		}
		// A last line without '\n' still counts, and a trailing '\n' adds no empty line: "a\nb"
		// gives two lines, "a\n" gives one.
		if(t.length() > 0 && t.charAt(t.length() - 1) != '\n')
		{
			n++;
		}
		String out[] = new String[n];
		int a = 0;
		for(int i = 0; i < n; i++)
		{
			int b = t.indexOf('\n', a);
			if(b < 0)
			{
				b = t.length();
			}
			// Dropping '\r' lets CRLF files give the same lines.
			int e = b > a && t.charAt(b - 1) == '\r' ? b - 1 : b;
			out[i] = t.substring(a, e);
			a = b + 1;
		}
		return out;
	}
}
