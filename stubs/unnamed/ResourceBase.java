package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A small working replacement of the maker's SDK extra-content screen, whose code and content
 * cannot be had. It pages through the images named in data id 1.
 *
 * Data id 1: one count byte, then per entry one length byte and that many ASCII bytes of an image
 * name. Each name is loaded through loadImage (AssetLoader turns it into /name.png).
 */
public abstract class ResourceBase
{
	/** True while the screen is open; build sets it, the back key clears it. */
	public boolean open;

	private final int width;
	private final int height;
	private Object fonts[];
	private byte data[];
	private String names[];
	private SpriteImage pictures[];
	private int current;

	public ResourceBase(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** Images are looked up by name; null when absent. */
	public abstract SpriteImage loadImage(String name);

	/** The fonts; the first one draws the entry name. */
	public final void setFonts(Object newFonts[])
	{
		fonts = newFonts;
	}

	public final void setData(byte bytes[])
	{
		data = bytes;
	}

	/** True when the data holds at least one entry. */
	public final boolean hasEntries()
	{
		return data != null && data.length > 0 && (data[0] & 0xFF) > 0;
	}

	/** Reads the entry names, loads their images and opens the screen. */
	public final void build()
	{
		int count = hasEntries() ? data[0] & 0xFF : 0;
		names = new String[count];
		pictures = new SpriteImage[count];
		int pos = 1;
		for(int i = 0; i < count; i++)
		{
			// A short or broken table leaves the remaining entries empty.
			if(pos >= data.length)
			{
				names[i] = "";
				continue;
			}
			int len = data[pos++] & 0xFF;
			if(pos + len > data.length)
				len = data.length - pos;
			names[i] = new String(data, pos, len);
			pos += len;
			pictures[i] = loadImage(names[i]);
		}
		current = 0;
		open = true;
	}

	/** Closes the screen at once when there is nothing to show. */
	public final void step()
	{
		if(names == null || names.length == 0)
			open = false;
	}

	public final void draw(GraphicsWrapper g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if(names == null || names.length == 0)
			return;

		SpriteImage picture = pictures[current];
		if(picture != null)
			g.drawImage(picture, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

		// The name goes at the bottom in the first font, with the position in the list.
		ImageLoader.setGraphics(g);
		ImageLoader.setFont(fonts != null && fonts.length > 0 ? fonts[0] : null);
		ImageLoader.drawText(new Bitmap(names[current] + " " + (current + 1) + "/" + names.length), width / 2, height - 2, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/** Key bits as translated by KeyCanvas: left 4, right 8, right soft 64. */
	public final void handleKey(int key)
	{
		if(key == 64)
		{
			open = false;
			return;
		}
		if(names == null || names.length == 0)
			return;
		if(key == 4)
			current = (current + names.length - 1) % names.length;
		else if(key == 8)
			current = (current + 1) % names.length;
	}
}
