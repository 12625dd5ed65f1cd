import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws frames and text. Drawer keeps its own clip beside the Graphics clip, and callers set both
 * alike: clipped drawing narrows the Graphics clip to its rectangle inside Drawer's clip, then puts
 * Drawer's clip back.
 */
public final class Drawer
{
	private static int clipX, clipY, clipWidth = 176, clipHeight = 208;

	static final void setClip( int x, int y, int width, int height )
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	// the Graphics clip becomes the part of the rectangle inside Drawer's clip
	private static void clip( Graphics g, int x, int y, int width, int height )
	{
		int left = Math.max( x, clipX ), top = Math.max( y, clipY );
		g.setClip( left, top, Math.max( 0, Math.min( x + width, clipX + clipWidth ) - left ),
			Math.max( 0, Math.min( y + height, clipY + clipHeight ) - top ) );
	}

	static final void drawFrame( Graphics g, SpriteSheet sheet, int frame, boolean mirror, int x, int y )
	{
		Rect r = sheet.frames[ frame ];
		g.drawRegion( sheet.image, r.x, r.y, r.width, r.height,
			mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
	}

	static final void drawFrameClipped( Graphics g, SpriteSheet sheet, int frame, boolean mirror, int x, int y,
		int clipX, int clipY, int clipWidth, int clipHeight )
	{
		clip( g, clipX, clipY, clipWidth, clipHeight );
		drawFrame( g, sheet, frame, mirror, x, y );
		g.setClip( Drawer.clipX, Drawer.clipY, Drawer.clipWidth, Drawer.clipHeight );
	}

	/**
	 * The frame repeated from x across width, the last one cut at the end.
	 */
	static final void drawRow( Graphics g, SpriteSheet sheet, int frame, int x, int width, int y )
	{
		for ( int i = x; i < x + width; i += sheet.frames[ frame ].width )
			drawFrameClipped( g, sheet, frame, false, i, y, x, y, width, sheet.frames[ frame ].height );
	}

	static final void drawText( Graphics g, int x, int y, String text, TextFont font )
	{
		for ( int i = 0; i < text.length(); i++ ) {
			drawFrame( g, font.sheet, font.frame( text.charAt( i ) ), false, x, y );
			x += font.charWidth( text.charAt( i ) );
		}
	}

	/**
	 * Lines from first on, one under the other, as many as fit height; centred across width when
	 * center is set. values, when not null, are drawn at the right end of the same lines.
	 */
	static final void drawLines( Graphics g, String lines[], int x, int y, int width, int height,
		TextFont font, int first, boolean center, String values[] )
	{
		for ( int i = first, top = y; i < lines.length && top + font.textHeight <= y + height; i++, top += font.textHeight ) {
			drawText( g, center ? x + ( width - font.measure( lines[i] ) >> 1 ) : x, top, lines[i], font );
			if ( values != null ) drawText( g, x + width - font.measure( values[i] ), top, values[i], font );
		}
	}

	static final int linesFitting( int height, TextFont font )
	{
		return height / font.textHeight;
	}

	/**
	 * Text in the box x, y, width, height: centred across it when it fits and center is set, else
	 * sliding to and fro at speed pixels a second of time so that all of it is seen. middle centres
	 * it from top to bottom.
	 */
	static final void drawScrollingText( Graphics g, String text, TextFont font, int time, int speed,
		boolean middle, boolean center, int x, int y, int width, int height )
	{
		int overflow = font.measure( text ) - width;
		int left = x;
		if ( overflow <= 0 ) {
			if ( center ) left -= overflow >> 1;
		} else {
			int step = time * speed / 1000 % ( overflow << 1 );
			left -= step < overflow ? step : ( overflow << 1 ) - step;
		}
		clip( g, x, y, width, height );
		drawText( g, left, middle ? y + ( height - font.textHeight >> 1 ) : y, text, font );
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}
}
