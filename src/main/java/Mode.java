import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The bonus round between levels: a marker slides to and fro along a bar and 5 stops it; a stop
 * inside the try's target zone, edges included, is a hit. Five tries, three hits win, 20 points a
 * hit. type (35 to 37) is the id of the rules text, and the marker is faster for a higher type.
 */
public final class Mode
{
	static int type;
	static final int TRIES = 5, BAR_WIDTH = 136, ZONE_WIDTH = 24;
	private static final int BAR_X = 20, BAR_Y = 100;
	private static final Random random = new Random();
	/**
	 * Where each try's zone starts on the bar.
	 */
	static int zones[];
	// per try: 0 not yet, 1 hit, 2 missed
	private static int results[] = new int[TRIES];
	private static int current, hits, startTime, time, stopTime, marker;
	private static boolean stopped;

	static final String getInfo()
	{
		return Resources.text( type );
	}

	/**
	 * Makes the zones.
	 */
	static final void load( int step )
	{
		if ( step == 0 ) {
			zones = new int[ TRIES ];
			for ( int i = 0; i < TRIES; i++ )
				zones[i] = random.nextInt( BAR_WIDTH - ZONE_WIDTH );
		}
	}

	static final void unload()
	{
		zones = null;
	}

	/**
	 * Makes try n the current one; 0 starts the round over.
	 */
	static final void select( int n )
	{
		current = n;
		if ( n == 0 ) {
			hits = 0;
			results = new int[ TRIES ];
		}
	}

	static final void start( int elapsed )
	{
		startTime = time = elapsed;
		stopped = false;
	}

	/**
	 * True once the fifth try is over; a win then adds the points to Levels.score.
	 */
	static final boolean update( int elapsed )
	{
		time = elapsed;
		if ( !stopped ) {
			int p = ( elapsed - startTime ) * ( 60 + ( type - 35 ) * 40 ) / 1000 % ( BAR_WIDTH << 1 );
			marker = p <= BAR_WIDTH ? p : ( BAR_WIDTH << 1 ) - p;
			return false;
		}
		// the result of a try shows for a moment before the next one starts
		if ( elapsed - stopTime < 800 ) return false;
		if ( current < TRIES - 1 ) {
			select( current + 1 );
			start( elapsed );
			return false;
		}
		Game.score = hits * 20;
		if ( isWon() ) Levels.score += Game.score;
		return true;
	}

	static final void handleKey( int pressed, int released )
	{
		if ( pressed == 53 && !stopped ) {
			stopped = true;
			stopTime = time;
			if ( Util.isInRect( zones[ current ], 0, ZONE_WIDTH, 0, marker, 0 ) ) {
				results[ current ] = 1;
				hits++;
			} else {
				results[ current ] = 2;
			}
		}
	}

	static final boolean isWon()
	{
		return hits >= 3;
	}

	static final void draw( Graphics g )
	{
		SpriteSheet sheet = GameCanvas.spriteSheet;
		TextFont font = GameCanvas.font;
		String points = Resources.text( 51 ) + " " + hits * 20;
		Drawer.drawText( g, 176 - font.measure( points ) >> 1, 40, points, font );
		// the tries: a check for a hit, a grey block for a miss, a frame for one to come
		for ( int i = 0; i < TRIES; i++ ) {
			int x = 48 + i * 16;
			if ( results[i] != 0 ) Drawer.drawFrame( g, sheet, results[i] == 1 ? 73 : 0, false, x, 64 );
			g.setColor( i == current ? 0xFFFFFF : 0x808080 );
			g.drawRect( x - 2, 62, 11, 11 );
		}
		Drawer.drawFrame( g, sheet, 33, false, BAR_X - sheet.frames[33].width, BAR_Y );
		Drawer.drawRow( g, sheet, 34, BAR_X, BAR_WIDTH, BAR_Y );
		Drawer.drawFrame( g, sheet, 35, false, BAR_X + BAR_WIDTH, BAR_Y );
		g.setColor( 255, 210, 60 );
		g.fillRect( BAR_X + zones[ current ], BAR_Y + 2, ZONE_WIDTH + 1, sheet.frames[34].height - 4 );
		Drawer.drawFrame( g, sheet, 65, false, BAR_X + marker - ( sheet.frames[65].width >> 1 ), BAR_Y - sheet.frames[65].height - 1 );
		Drawer.drawFrame( g, sheet, 62, false, BAR_X + marker - ( sheet.frames[62].width >> 1 ), BAR_Y + sheet.frames[34].height + 1 );
	}
}
