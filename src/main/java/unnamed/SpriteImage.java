/*
 * Holds a toolkit Image and exposes its size and a GraphicsWrapper that draws onto it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteImage {

	public Image image;

	public final void setImage(Object o) {
		// Throws ClassCastException unless o is an Image or null.
		this.image = (Image)o;
	}

	public final GraphicsWrapper createGraphics() {
		GraphicsWrapper wrapper = new GraphicsWrapper();
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		wrapper.setGraphics(g);
		return wrapper;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}
}
