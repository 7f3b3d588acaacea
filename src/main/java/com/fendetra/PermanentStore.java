/*
 * Indexes a resource text file of named sections, each opened by a "[name]" header, and maps each
 * name to the byte offset of its first line. listRecordStores returns these names in Hashtable
 * order. enumerateRecords passes the stored offset to PermanentEnumeration, which rereads the file
 * from that point.
 */
package com.fendetra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class PermanentStore
{
	private Hashtable	Stores = new Hashtable();
	private String		FileName;
	
	public PermanentStore( String filename )
	{
		FileName = filename;
		try
		{
			InputStream is = Class.forName( "java.lang.Class" ).
				getResourceAsStream( filename );
			int ch, pos = 0;
			while ( ( ch = is.read() ) != -1 )
			{
				++pos;
				// A header right after another header starts the next section.
				while ( ch == '[' )
				{
					ByteArrayOutputStream record = new ByteArrayOutputStream();
					while ( ( ch = is.read() ) != ']' )
					{
						++pos;
						record.write( ch );
					}
					++pos;
					while ( ( ch = is.read() ) == 13 || ch == 10 )
						++pos;
					// Counts the first non-newline byte as well, so for "[x]\r\nab" pos is 6, and
					// after skipping 6 bytes the enumeration's lookahead byte is 'a'.
					++pos;
					Stores.put( new String( record.toByteArray() ),
								new Integer( pos ) );
				}
			}
			is.close();
		}
		catch ( Exception ex )
		{
		}
	}

	public String[] listRecordStores()
	{
		String[] stores_list = new String[Stores.size()];
		int count = 0;
		Enumeration e = Stores.keys();
		while ( e.hasMoreElements() )
			stores_list[count++] = (String)e.nextElement();
		return stores_list;
	}
	
	public Enumeration enumerateRecords( String name )
	{
		return new PermanentEnumeration(
			FileName, ((Integer)Stores.get( name ) ).intValue() );
	}
}
