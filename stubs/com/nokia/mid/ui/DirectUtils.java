/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): only the call that
 * com.fendetra.Utils makes. MIDP mutable images are opaque, so the alpha byte is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	/**
	 * A mutable width x height image filled with the colour argb.
	 */
	public static Image createImage( int width, int height, int argb )
	{
		Image img = Image.createImage( width, height );
		Graphics g = img.getGraphics();
		g.setColor( argb & 0xFFFFFF );
		g.fillRect( 0, 0, width, height );
		return img;
	}
}
