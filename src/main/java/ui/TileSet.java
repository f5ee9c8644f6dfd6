/*
 * Cuts an image resource into a grid of tiles, row by row and left to right within each row,
 * appending each tile to a list that getImage reads by index.
 */
package ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSet
{

	private Vector images = new Vector();

	public final Image getImage( int tileIndex )
	{
		return (Image) images.elementAt( tileIndex );
	}

	public final int getCount()
	{
		return images.size();
	}

	public final void loadTiles( final String resourceName,
			final int tileWidth, final int tileHeight ) throws IOException
	{
		final Image source = Image.createImage( resourceName );

		final int h = source.getHeight();
		final int w = source.getWidth();

		// A size of -1 falls back to the image height for both axes, giving square tiles as tall
		// as the image.
		final int TH = tileWidth == -1 ? h : tileWidth;
		final int TV = tileHeight == -1 ? h : tileHeight;

		for ( int v = 0; v < h; v += TV )
			for ( int u = 0; u < w; u += TH )
			{
				// The image width and height must be whole multiples of the tile size, since a
				// region past the edge makes createImage throw.
				final Image region = Image.createImage( source, u, v, TH, TV,
						Sprite.TRANS_NONE );
				final Image safe = Image.createImage( region );
				final Image tile = Image.createImage( safe );
				images.addElement( tile );
			}
	}

}
