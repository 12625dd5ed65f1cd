import javax.microedition.lcdui.Graphics;

/**
 * The rewards and the total score, and the rewards screen: the rewards in a row under a sliding
 * cursor, where a reached reward is put in use or out of it.
 */
public final class Levels
{
	/**
	 * Points of all won rounds.
	 */
	static int score;
	/**
	 * Rows of {reward frame in anm.png, level needed, state}, by level needed. State 0 locked, 1
	 * reached, 3 in use.
	 */
	static final int unlocks[][] = { { 9, 0, 3 }, { 12, 0, 3 }, { 10, 3, 0 }, { 13, 6, 0 }, { 11, 10, 0 }, { 14, 15, 0 } };
	/**
	 * The level reached: a reward needing at most that is reached.
	 */
	static int selected;
	/**
	 * Inset of the soft-key icons from the screen's sides.
	 */
	static int margin;
	private static SpriteSheet sheet;
	private static int cursor, previous, moveTime, cellWidth, rowY;
	private static String hint;

	static final int find( int id )
	{
		for ( int i = 0; i < unlocks.length; i++ )
			if ( unlocks[i][0] == id )
				return i;
		return -1;
	}

	static final void init()
	{
		margin = Layout.percent( 176, 2 );
		cellWidth = 176 / unlocks.length;
		rowY = Layout.percent( 208, 40 );
	}

	static final void load( int step )
	{
		if ( step == 0 ) {
			Resources.prepare( sheet = Resources.loadSpriteSheet( "gfx_anm.obj", "anm.png" ) );
			cursor = previous = 0;
			hint = null;
		}
	}

	static final void unload()
	{
		Resources.release( sheet );
		sheet = null;
	}

	static final void draw( Graphics g, int time )
	{
		drawPanel( g, GameCanvas.spriteSheetAlt, 0, 0, 176, 208 );
		TextFont font = GameCanvas.font;
		Drawer.drawText( g, 176 - font.measure( Resources.text( 46 ) ) >> 1, rowY >> 1, Resources.text( 46 ), font );
		for ( int i = 0; i < unlocks.length; i++ ) {
			Rect r = sheet.frames[ unlocks[i][0] ];
			int x = i * cellWidth + ( cellWidth - r.width >> 1 );
			Drawer.drawFrame( g, sheet, unlocks[i][0], false, x, rowY );
			// in use: a check under the picture; locked: the level it needs
			if ( unlocks[i][2] == 3 )
				Drawer.drawFrame( g, GameCanvas.spriteSheet, 73, false,
					i * cellWidth + ( cellWidth - GameCanvas.spriteSheet.frames[73].width >> 1 ), rowY + r.height + 4 );
			else if ( unlocks[i][1] > selected )
				Drawer.drawText( g, i * cellWidth + ( cellWidth - font.measure( "" + unlocks[i][1] ) >> 1 ),
					rowY + r.height + 2, "" + unlocks[i][1], font );
		}
		g.setColor( 255, 255, 255 );
		g.drawRect( Layout.interpolate( time, moveTime, previous * cellWidth, cursor * cellWidth, 250 ) + 1,
			rowY - 4, cellWidth - 2, 44 );
		Drawer.drawText( g, 176 - font.measure( Resources.text( 5 ) ), 208 - font.textHeight, Resources.text( 5 ), font );
		if ( hint != null ) GameCanvas.showText( g, hint );
	}

	static final void move( boolean right, int time )
	{
		previous = cursor;
		cursor = Util.clamp( cursor + ( right ? 1 : -1 ), 0, unlocks.length - 1 );
		moveTime = time;
	}

	/**
	 * A reached reward goes in use or out of it, a locked one shows the level it needs. With that
	 * hint up, 5 puts it away, as its footer says.
	 */
	static final void select()
	{
		if ( hint != null ) {
			hint = null;
		} else if ( unlocks[ cursor ][1] > selected ) {
			hint = Util.replacePlaceholder( Resources.text( 48 ), '$', "" + unlocks[ cursor ][1] );
		} else {
			unlocks[ cursor ][2] = unlocks[ cursor ][2] == 3 ? 1 : 3;
		}
	}

	/**
	 * Closes the hint and answers true, or answers false when there is none.
	 */
	static final boolean back()
	{
		if ( hint == null ) return false;
		hint = null;
		return true;
	}

	static final void drawPanel( Graphics g, SpriteSheet sheet, int x, int y, int width, int height )
	{
		Menu.drawBox( g, sheet, x, y, width, height, 1, 2, 3, 6, 5, 10, 11, 12, 13 );
	}
}
