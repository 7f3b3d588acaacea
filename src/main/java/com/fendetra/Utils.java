/*
 * Finds the application's locale resource name and cuts image strips into equal-sized tiles. Both
 * image methods draw the strip at a negative offset onto a blank mutable image and return
 * immutable copies. They use a transparent Nokia DirectUtils image when that class exists.
 */
package com.fendetra;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils
{
	public static String getExistingLocale()
	{
		String res = null;
		try
		{
			String[] names = new String[3];
			String loc = System.getProperty( "microedition.locale" );
			names[0] = "/locale." + loc;
			// For the locale "de-DE" the candidates are "/locale.de-DE", "/locale.de", then
			// "/locale.en".
			names[1] = "/locale." + ( loc != null && loc.length() >= 2 ? loc.substring( 0, 2 ) : loc );
			names[2] = "/locale.en";
			InputStream is = null;
			int i = 0;
			while ( is == null && i < 3 )
				is = Class.forName( "java.lang.Class" ).
					getResourceAsStream( names[i++] );
			// If no candidate exists, is is null here; the exception is swallowed and null is
			// returned.
			is.close();
			res = names[i - 1];
		}
		catch ( Exception ex )
		{
		}
		return res;
	}
	public static Image[] getImages()
	{
		Image[] res = null;
		try
		{
			Image img = Image.createImage( "/icons.png" );
			// One 16-pixel tile per column block, so an 80-pixel strip gives 5 tiles, and
			// "/icon.png" goes in the extra last slot at index 5.
			int count = img.getWidth() >> 4;
			res = new Image[count + 1];
			res[count] = Image.createImage( "/icon.png" );
			for ( int i = 0; i < count; ++i )
			{
				Image current = null;
				try
				{
					Class.forName( "com.nokia.mid.ui.DirectUtils" );
					current = DirectUtils.createImage(
						16, 16, 0 );
				}
				catch ( ClassNotFoundException ex )
				{
					current = Image.createImage( 16, 16 );
				}
				current.getGraphics().drawImage(
					img, - ( i << 4 ), 0, Graphics.TOP | Graphics.LEFT );
				res[i] = Image.createImage( current );
			}
		}
		catch ( IOException ex )
		{
		}
		return res;
	}
	public static Image[] getImages( String name, int delta )
	{
		Image[] res = null;
		try
		{
			Image img = Image.createImage( name );
			// Leftover columns are dropped, so a 100-pixel strip with a delta of 32 yields 3
			// tiles.
			res = new Image[img.getWidth() / delta];
			for ( int i = 0; i < img.getWidth() / delta; ++i )
			{
				Image current = null;
				try
				{
					Class.forName( "com.nokia.mid.ui.DirectUtils" );
					current = DirectUtils.createImage(
						delta, delta, 0 );
				}
				catch ( ClassNotFoundException ex )
				{
					current = Image.createImage( delta, delta );
				}
				current.getGraphics().drawImage(
					img, - ( i * delta ), 0,
					Graphics.TOP | Graphics.LEFT );
				res[i] = Image.createImage( current );
			}
		}
		catch ( IOException ex )
		{
		}
		return res;
	}
}
