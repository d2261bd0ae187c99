import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// The texts of one resource file: a key=value line each, the entries of an array split by '|'
final class TextBundle
{

	private final Hashtable values = new Hashtable( );

	TextBundle(final SolitaireDeluxe midlet, final String path)
	{
		try
		{
			final InputStream in = midlet.getClass( ).getResourceAsStream( path );
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
			final byte[] buffer = new byte[1024];
			// The whole resource is read before decoding, so no UTF-8 sequence is split across
			// reads.
			for (int n = in.read( buffer ); n != -1; n = in.read( buffer ))
				bytes.write( buffer, 0, n );
			in.close( );
			final String[] lines = split( new String( bytes.toByteArray( ), "UTF-8" ), "\n" );
			for (int i = 0; i < lines.length; i++)
			{
				final int equals = lines[i].indexOf( '=' );
				// Lines without '=' or starting with it are skipped; keys keep their spaces,
				// values are trimmed, which also drops a trailing '\r'.
				if (equals > 0)
					values.put( lines[i].substring( 0, equals ), lines[i].substring( equals + 1 ).trim( ) );
			}
		}
		catch (final Exception e)
		{
			// Any failure leaves the table empty, since entries go in only after the whole read;
			// getString then returns null.
			System.out.println( "Error loading " + path );
		}
	}

	public final String getString(final String key)
	{
		return (String) values.get( key );
	}

	public final String[] getStrings(final String key)
	{
		final String value = getString( key );
		return value == null ? null : split( value, "|" );
	}

	// one entry of an array
	public final String getText(final String key, final int index)
	{
		// Throws on a missing key or an index past the entries.
		return getStrings( key )[index];
	}

	// the text in lines of at most width pixels of the bitmap font, each line ended by a
	// break: the last entry is the empty rest
	public static final String[] wrapText(final String text, final int width)
	{
		final StringBuffer wrapped = new StringBuffer( );
		String line = "";
		final String[] words = split( text, " " );
		for (int i = 0; i < words.length; i++)
		{
			if (words[i].length( ) == 0)
				continue;
			// A word wider than the width still gets its own line, unbroken.
			if (line.length( ) > 0 && SolitaireCanvas.measureText( line + " " + words[i] ) > width)
			{
				wrapped.append( line ).append( '\n' );
				line = words[i];
			}
			else
				line = line.length( ) == 0 ? words[i] : line + " " + words[i];
		}
		wrapped.append( line ).append( '\n' );
		return split( wrapped.toString( ), "\n" );
	}

	// the parts between the separators, empty ones included
	public static final String[] split(final String text, final String separator)
	{
		final Vector parts = new Vector( );
		int start = 0;
		// Example: split( "a||b", "|" ) gives "a", "", "b"; an empty text gives one empty entry.
		for (int end = text.indexOf( separator ); end != -1; end = text.indexOf( separator, start ))
		{
			parts.addElement( text.substring( start, end ) );
			start = end + separator.length( );
		}
		parts.addElement( text.substring( start ) );
		final String[] result = new String[parts.size( )];
		parts.copyInto( result );
		return result;
	}
}
