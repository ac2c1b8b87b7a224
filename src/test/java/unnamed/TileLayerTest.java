/*
 * Checks tile layer decoding and drawing. One test loads layer 4, checks its counts and that its
 * one tile is transparent, then shows that drawing a slice and a frame element leaves a filled
 * image unchanged. The other builds a one-bit layer by hand and checks that each tile reads only
 * its own byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileLayerTest
{
	/**
	 * Runs once before both tests, since the first one creates images and loads layer data.
	 */
	@BeforeClass
	public static void setUp()
	{
		Emulator.setUp();
	}

	@Test
	public void aLayerLoadsFromItsDataAndDrawsASliceAndAFrame()
	{
		// layer 4: header data id 18, palettes and pixels id 19
		TileLayer layer = new TileLayer(4);
		assertEquals(25, layer.sliceCount);
		assertEquals(4, layer.frameCount);
		assertEquals(2, layer.paletteCount);
		assertEquals(1, layer.getFrameSize(0));
		assertEquals(1, layer.getFrameDuration(2, 0));
		// its one tile decodes to a transparent pixel
		assertEquals(0, layer.renderTile(0, 0, 1)[0] >>> 24);

		Image image = Image.createImage(20, 20);
		GraphicsWrapper g = new GraphicsWrapper();
		g.setGraphics(image.getGraphics());
		g.setColor(0x336699);
		g.fillRect(0, 0, 20, 20);
		// The filled image is read back as the reference, so any pixel touched by the draws would
		// differ.
		int before[] = new int[400];
		image.getRGB(before, 0, 20, 0, 0, 20, 20);

		TileLayer.setGraphics(g);
		layer.currentPalette = 1;
		layer.drawSlice(24, 5, 5, 0);
		layer.drawFrameElement(0, layer.getFrameSize(0) - 1, 5, 5, 0);

		// blank art leaves the target as it was
		int after[] = new int[400];
		image.getRGB(after, 0, 20, 0, 0, 20, 20);
		assertArrayEquals(before, after);
	}

	@Test
	public void aBitmaskTileDecodesItsOwnPixelsOnly()
	{
		TileLayer layer = new TileLayer();
		// one bit a pixel: tile 0 is 10100000, tile 1 is all set
		layer.pixelFormat = 17;
		layer.tileWidths = new byte[] { 8, 8 };
		layer.tileHeights = new byte[] { 1, 1 };
		layer.pixelOffsets = new int[] { 0, 1 };
		layer.pixelData = new byte[] { (byte)0xA0, (byte)0xFF };
		int o = 0xFF336699;
		layer.palettes = new int[][] { { 0, o } };
		assertArrayEquals(new int[] { o, o, o, o, o, o, o, o }, Arrays.copyOf(layer.renderTile(1, 0, 0), 8));
		// Tile 0 starts at pixel offset 0, where byte 0xA0 is 10100000: set bits take palette
		// entry o and clear bits take entry 0.
		assertArrayEquals(new int[] { o, 0, o, 0, 0, 0, 0, 0 }, Arrays.copyOf(layer.renderTile(0, 0, 0), 8));
	}
}
