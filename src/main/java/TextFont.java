import java.util.Vector;

/**
 * A bitmap font: frame i of its sprite sheet is the glyph of the character 32 + i. Other
 * characters are drawn as '?'.
 */
public final class TextFont
{
	SpriteSheet sheet;
	int textHeight;
	private final int spacing, fixedWidth;
	private final boolean upperCase;

	/**
	 * The glyphs are the frames of image in pack. A line is as high as the glyph of reference plus
	 * lineSpacing; spacing is added after every character; upperCase draws letters as capitals;
	 * a font that is not proportional gives every character the width of reference.
	 */
	TextFont( String pack, String image, char reference, int spacing, int lineSpacing,
		boolean upperCase, boolean proportional )
	{
		Resources.prepare( sheet = Resources.loadSpriteSheet( pack, image ) );
		this.spacing = spacing;
		this.upperCase = upperCase;
		Rect r = sheet.frames[ frame( reference ) ];
		textHeight = r.height + lineSpacing;
		fixedWidth = proportional ? 0 : r.width;
	}

	/**
	 * As above, with 'W' for reference and no extra spacing.
	 */
	TextFont( String pack, String image, boolean upperCase, boolean proportional )
	{
		this( pack, image, 'W', 0, 0, upperCase, proportional );
	}

	final int frame( char c )
	{
		if ( upperCase ) c = Character.toUpperCase( c );
		return c >= 32 && c < 32 + sheet.frames.length ? c - 32 : '?' - 32;
	}

	final int charWidth( char c )
	{
		return ( fixedWidth > 0 ? fixedWidth : sheet.frames[ frame( c ) ].width ) + spacing;
	}

	final int measure( String s )
	{
		int width = 0;
		for ( int i = 0; i < s.length(); i++ )
			width += charWidth( s.charAt( i ) );
		return width;
	}

	/**
	 * Splits text at '\n', and where a line grows wider than width, at its last space, which is
	 * dropped; a word wider than width is cut. Integer.MAX_VALUE splits at '\n' only.
	 */
	final String[] wrap( String text, int width )
	{
		Vector lines = new Vector();
		int start = 0, lineWidth = 0, space = -1;
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if ( c == '\n' ) {
				lines.addElement( text.substring( start, i ) );
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			if ( c == ' ' ) space = i;
			lineWidth += charWidth( c );
			if ( lineWidth > width && i > start ) {
				boolean atSpace = space > start;
				lines.addElement( text.substring( start, atSpace ? space : i ) );
				start = atSpace ? space + 1 : i;
				lineWidth = measure( text.substring( start, i + 1 ) );
			}
		}
		lines.addElement( text.substring( start ) );
		String result[] = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}
}
