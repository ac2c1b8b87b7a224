/*
 * Forwards drawing calls to a MIDP Graphics object held in a public field. It passes each
 * SpriteImage's image field to Graphics and casts the RGB buffer to int[]. setGraphics must be
 * given a Graphics before any drawing call, because graphics starts out null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper
{
	public Graphics graphics;

	public final void setGraphics(final Object target)
	{
		// The cast throws ClassCastException if the target is not a Graphics.
		this.graphics = (Graphics)target;
	}

	public final void drawLine( final int x1, final int y1, final int x2, final int y2 )
	{
		this.graphics.drawLine( x1, y1, x2, y2 );
	}

	public final void drawRect( final int x, final int y, final int width, final int height )
	{
		this.graphics.drawRect( x, y, width, height );
	}

	public final void drawRegion( final SpriteImage spriteImage, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor )
	{
		this.graphics.drawRegion( spriteImage.image, srcX, srcY, width, height, transform, x, y, anchor );
	}

	public final void fillRect( final int x, final int y, final int width, final int height )
	{
		this.graphics.fillRect( x, y, width, height );
	}

	public final int getColor()
	{
		return this.graphics.getColor();
	}

	public final void setClip( final int x, final int y, final int width, final int height )
	{
		this.graphics.setClip( x, y, width, height );
	}

	public final void setColor( final int color )
	{
		this.graphics.setColor( color );
	}

	public final void drawRGB( final Object rgb, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean processAlpha )
	{
		// rgb must be an int[] array, or the cast fails.
		this.graphics.drawRGB( (int[])rgb, offset, scanLength, x, y, width, height, processAlpha );
	}

	public final void drawImage( final SpriteImage spriteImage, final int x, final int y, final int anchor )
	{
		this.graphics.drawImage( spriteImage.image, x, y, anchor );
	}
}
