/*
 * Builds the extras screen's resource base at full screen size. loadAssets puts
 * GameEngine.extrasFont in all five font slots, loads image group 4, reads data resource 1 into a
 * byte array passed to setData, and builds unless the build is deferred. reset unloads group 4 and
 * installs a new instance as GameEngine.extrasScreen.
 */
package unnamed;

public final class AssetLoader extends ResourceBase implements Layout
{
	public AssetLoader()
	{
		super(Layout.screenWidth, Layout.screenHeight);
	}

	public final SpriteImage loadImage(String name)
	{
		if(name.compareTo("27684") == 0)
		{
			// Only this exact name gets a "0" appended before the path is built.
			name += 0;
		}
		try
		{
			String lower = name.toLowerCase();
			return ImageLoader.loadImage("/" + lower + ".png");
		}
		catch(Exception ex)
		{
			// Any load failure gives null rather than an exception.
			return null;
		}
	}

	public final void loadAssets(boolean deferBuild)
	{
		// All five font slots get the same font, GameEngine.extrasFont.
		Object fonts[] = new Object[5];
		for(int i = 0; i < fonts.length; i++)
			fonts[i] = GameEngine.extrasFont;

		setFonts(fonts);
		ImageLoader.loadGroup(4);
		byte data[] = null;
		try
		{
			DataReader assetReader = new DataReader(1);
			data = new byte[assetReader.length];
			assetReader.read(data);
			assetReader.close();
		}
		catch(Exception ex) { }
		DataReader.release();
		setData(data);
		if(!deferBuild)
		{
			build();
		}
	}

	public final void reset()
	{
		ImageLoader.unloadGroup(4);
		GameEngine.extrasScreen = null;
		GameEngine.extrasScreen = new AssetLoader();
	}
}
