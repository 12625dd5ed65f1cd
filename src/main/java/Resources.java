import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's files. A name with or without a leading '/' is a resource at the root.
 * <p>
 * String table (loadStrings): UTF-8 text, one string a line; line i, counted from 0, is text i.
 * <p>
 * Pack (loadPack, *.obj): the frame tables of images, as big-endian 16-bit values read with
 * Util.readShort: the number of images, then for each image the length of its name, the name in
 * ASCII, the number of its frames, and for each frame x, y, width and height in the image.
 */
public final class Resources
{
	private static String strings[];
	// pack name to its bytes, pack and image name to a sheet, image name to a kept image
	private static final Hashtable packs = new Hashtable(), sheets = new Hashtable(), images = new Hashtable();

	private static String path( String name )
	{
		return name.startsWith( "/" ) ? name : "/" + name;
	}

	/**
	 * The whole file, or null when it is absent or cannot be read.
	 */
	static final byte[] readBytes( String name )
	{
		InputStream in = Resources.class.getResourceAsStream( path( name ) );
		if ( in == null ) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			for ( int n; ( n = in.read( buffer ) ) > 0; )
				out.write( buffer, 0, n );
			return out.toByteArray();
		} catch ( IOException e ) {
			return null;
		} finally {
			try {
				in.close();
			} catch ( IOException e ) {}
		}
	}

	static final void loadStrings( String name )
	{
		byte data[] = readBytes( name );
		String s;
		try {
			s = new String( data, "UTF-8" );
		} catch ( UnsupportedEncodingException e ) {
			s = new String( data );
		}
		Vector lines = new Vector();
		for ( int start = 0, end; start < s.length(); start = end + 1 ) {
			end = s.indexOf( '\n', start );
			if ( end < 0 ) end = s.length();
			// a line may end in "\r\n"
			lines.addElement( s.substring( start, end > start && s.charAt( end - 1 ) == '\r' ? end - 1 : end ) );
		}
		strings = new String[ lines.size() ];
		lines.copyInto( strings );
	}

	static final String text( int id )
	{
		return strings[ id ];
	}

	static final void loadPack( String name )
	{
		packs.put( name, readBytes( name ) );
	}

	/**
	 * The frames of image in pack, which is read first if it is not kept yet. The same names give
	 * the same sheet; its image comes with prepare().
	 */
	static final SpriteSheet loadSpriteSheet( String pack, String image )
	{
		SpriteSheet sheet = (SpriteSheet) sheets.get( pack + "/" + image );
		if ( sheet != null ) return sheet;
		if ( !packs.containsKey( pack ) ) loadPack( pack );
		byte data[] = (byte[]) packs.get( pack );
		for ( int i = Util.readShort( data, 0 ), pos = 2; i > 0; i-- ) {
			int length = Util.readShort( data, pos );
			String name = new String( data, pos + 2, length );
			pos += 2 + length;
			Rect frames[] = new Rect[ Util.readShort( data, pos ) ];
			pos += 2;
			for ( int f = 0; f < frames.length; f++, pos += 8 )
				frames[f] = new Rect( Util.readShort( data, pos ), Util.readShort( data, pos + 2 ),
					Util.readShort( data, pos + 4 ), Util.readShort( data, pos + 6 ) );
			if ( name.equals( image ) ) {
				sheet = new SpriteSheet( image, frames );
				sheets.put( pack + "/" + image, sheet );
				return sheet;
			}
		}
		return null;
	}

	/**
	 * Counts a user of the sheet; the first loads its image.
	 */
	static final void prepare( SpriteSheet sheet )
	{
		if ( sheet.users++ == 0 ) sheet.image = loadImage( sheet.name );
	}

	/**
	 * Counts a user off; the last drops the image.
	 */
	static final void release( SpriteSheet sheet )
	{
		if ( --sheet.users == 0 ) sheet.image = null;
	}

	static final Image loadImage( String name )
	{
		return loadImage( name, false );
	}

	/**
	 * A kept image is loaded once and held until releaseImage(); null when the file is absent.
	 */
	static final Image loadImage( String name, boolean keep )
	{
		Image image = (Image) images.get( name );
		if ( image == null ) {
			try {
				image = Image.createImage( path( name ) );
			} catch ( IOException e ) {
				return null;
			}
			if ( keep ) images.put( name, image );
		}
		return image;
	}

	static final void releaseImage( String name )
	{
		images.remove( name );
	}
}
