package unnamed;

/**
 * The game's text object. A text may hold one '%' placeholder: format, withText and append fill
 * it in place, or add at the end when there is none, and return this text so calls chain.
 */
public final class Bitmap
{
	public int length;

	String text;

	public Bitmap()
	{
		set("");
	}

	public Bitmap(String s)
	{
		set(s);
	}

	final void set(String s)
	{
		// set is where both fields are assigned, so length always matches the text it was set
		// with.
		text = s;
		length = s.length();
	}

	public final Bitmap substring(int start, int end)
	{
		return new Bitmap(text.substring(start, end));
	}

	public final Bitmap format(int n)
	{
		return withText(String.valueOf(n));
	}

	public final Bitmap append(Bitmap other)
	{
		return withText(other.text);
	}

	public final Bitmap withText(String s)
	{
		if(s == null)
		{
			s = "";
		}
		// Only the first '%' is filled, so chained calls fill placeholders left to right: "% of %"
		// with 3 and then 5 gives "3 of 5".
		int i = text.indexOf('%');
		if(i < 0)
		{
			set(text + s);
		} else
		{
			set(text.substring(0, i) + s + text.substring(i + 1));
		}
		return this;
	}
}
