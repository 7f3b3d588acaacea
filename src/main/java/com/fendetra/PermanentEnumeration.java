/*
 * Reads one bracketed section of a text resource line by line, turning each line into the fields
 * found between semicolons. PermanentStore supplies the byte offset of the section's first line,
 * and the constructor skips to it. The field ch always holds the one byte already read ahead, and
 * both hasMoreElements and nextElement depend on it.
 */
package com.fendetra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

class PermanentEnumeration implements Enumeration
{
	private InputStream	is;
	/**
	 * Lookahead byte; a '[' (the next header) or -1 (end of stream) ends the section.
	 */
	private int			ch		= 0;
	
	PermanentEnumeration( String filename, int pos )
	{
		try
		{
			is = Class.forName( "java.lang.Class" ).
				getResourceAsStream( filename );
			for ( int i = 0; i < pos; ++i )
				ch = is.read();
		}
		catch ( Exception ex )
		{
		}
	}
	
	public boolean hasMoreElements()
	{
		// true while the current record section has lines left
		return ch != '[' && ch != -1;
	}

	public Object nextElement()
	{
		String[] res = null;
		if ( ch != '[' && ch != -1 )
		{
			try
			{
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				// Two placeholder bytes, later overwritten with the big-endian line length, so
				// that readUTF can decode the line bytes as modified UTF-8.
				line.write( 0 );
				line.write( 0 );
				int len = 1;
				line.write( ch );
				while (   ( ch = is.read() ) != -1 &&
					      ch != 13 &&
					      ch != 10 )
				{
					++len;
					line.write( ch );
				}
				while ( ( ch = is.read() ) == 13 || ch == 10 );
				byte[] buf = line.toByteArray();
				buf[0] = (byte) ( ( len >> 8 ) & 0xFF );
				buf[1] = (byte) ( len & 0xFF );
				line.close();
				String ln = new DataInputStream(
					new ByteArrayInputStream( buf ) ).readUTF();
				Vector v = new Vector();
				int n = 0, next = 0;
				// Splits on every ';' and keeps empty fields, so "a;;b" gives "a", "", "b".
				while ( ( n = ln.substring( next ).indexOf( ";" ) ) >= 0 )
				{
					n += next;
					v.addElement( ln.substring( next, n ) );
					next = n + 1;
				}
				v.addElement( ln.substring( next ) );
				res = new String[v.size()];
				for ( int i = 0; i < v.size(); ++i )
					res[i] = (String) v.elementAt( i );
				if ( ch == '[' || ch == -1 )
					is.close();
			}
			catch ( IOException ex )
			{
			}
		}
		// Null once the section is exhausted or reading has failed.
		return res;
	}
}
