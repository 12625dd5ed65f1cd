import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The play screen, a catch game: the player moves along the bottom while 4 or 6 is held, and
 * objects fall at random places. Variant 1: every object is good and a missed one costs a life.
 * Variant 2: every third object is bad and catching one costs a life. Variant 3: as 2, faster, and
 * every other object is bad. 5 + level catches win, with 3 lives; objects come faster with the
 * level. Time is the game time given to update, which stands still while a menu is up.
 * <p>
 * The tutorial (Progress.stage from 0) shows hint 41 until the player has moved, then hint 42, and
 * loses no lives; after 3 catches menu 24 shows text 43, and when it closes the round is won.
 */
public final class Game
{
	static int variant, level;
	/**
	 * Points of the last round; Mode sets them for its rounds.
	 */
	static int score;
	private static int bonus;
	private static boolean won, left, right;
	private static final Random random = new Random();
	private static final int TOP = 14, PLAYER_Y = 194;

	private final int badEvery, fallTime, spawnTime;
	private SpriteSheet sheet;
	// player: its x in quarter pixels, as it moves a quarter pixel a ms
	private int time, clock, nextSpawn, player, catches, lives, spawned;
	private boolean started, over;
	// falling objects: x, the clock when it began to fall (-1 for a free slot), bad (1) or good (0)
	private final int objects[][] = new int[8][3];

	private Game( int badEvery, int fallTime, int spawnTime )
	{
		this.badEvery = badEvery;
		this.fallTime = fallTime;
		this.spawnTime = spawnTime;
	}

	static final Game create( int variant )
	{
		int fall = 2600 - 100 * level, spawn = 1200 - 40 * level;
		if ( variant == 3 ) return new Game( 2, fall * 3 / 4, spawn * 3 / 4 );
		return new Game( variant == 2 ? 3 : 0, fall, spawn );
	}

	static final String getInfo()
	{
		return Util.replacePlaceholder( Resources.text( 26 + variant ), '$', "" + ( 5 + level ) );
	}

	static final int getScore()
	{
		return score;
	}

	static final int getBonus()
	{
		return bonus;
	}

	static final boolean isWon()
	{
		return won;
	}

	static final void handleKey( int pressed, int released )
	{
		if ( pressed == 52 ) left = true;
		if ( pressed == 54 ) right = true;
		if ( released == 52 ) left = false;
		if ( released == 54 ) right = false;
		// 5 or the left soft key puts a hint away
		if ( pressed == 53 || pressed == -6 ) Progress.pending = null;
	}

	final void load( int step )
	{
		if ( step == 0 ) {
			Resources.prepare( sheet = Resources.loadSpriteSheet( "gfx_anm.obj", "anm.png" ) );
			resume();
		}
	}

	final void dispose()
	{
		Resources.release( sheet );
	}

	/**
	 * Starts the round over.
	 */
	final void resume()
	{
		started = over = won = false;
		clock = nextSpawn = catches = spawned = 0;
		lives = 3;
		player = 176 - sheet.frames[0].width >> 1 << 2;
		for ( int i = 0; i < objects.length; i++ )
			objects[i][1] = -1;
		if ( Progress.stage == 0 ) Progress.pending = Resources.text( 41 );
	}

	/**
	 * True once the round is over, won or lost.
	 */
	final boolean update( int elapsed )
	{
		if ( !started ) {
			started = true;
			time = elapsed;
			SoundManager.play( 3 );
		}
		int delta = elapsed - time;
		time = elapsed;
		if ( over ) return true;
		if ( Progress.stage == Integer.MAX_VALUE ) {
			// the closing message is up until pending is cleared
			if ( Progress.pending == null ) finish( true );
			return over;
		}
		// nothing moves while a hint is up
		if ( Progress.pending != null ) return false;
		clock += delta;

		int x = Util.clamp( player + ( right ? delta : 0 ) - ( left ? delta : 0 ), 0, 176 - sheet.frames[0].width << 2 );
		if ( x != player && Progress.stage == 0 ) {
			Progress.stage = 1;
			Progress.pending = Resources.text( 42 );
		}
		player = x;
		int playerX = player >> 2;

		if ( clock >= nextSpawn ) {
			for ( int i = 0; i < objects.length; i++ )
				if ( objects[i][1] < 0 ) {
					objects[i][0] = random.nextInt( 176 - sheet.frames[1].width );
					objects[i][1] = clock;
					objects[i][2] = badEvery > 0 && spawned % badEvery == badEvery - 1 ? 1 : 0;
					break;
				}
			spawned++;
			nextSpawn = clock + spawnTime;
		}

		for ( int i = 0; i < objects.length; i++ ) {
			if ( objects[i][1] < 0 ) continue;
			int y = objectY( objects[i] );
			Rect r = sheet.frames[ 1 + objects[i][2] ];
			if ( y < PLAYER_Y + sheet.frames[0].height && y + r.height > PLAYER_Y
				&& objects[i][0] < playerX + sheet.frames[0].width && objects[i][0] + r.width > playerX ) {
				objects[i][1] = -1;
				if ( objects[i][2] == 0 ) catches++;
				else lose();
			} else if ( y >= 208 ) {
				objects[i][1] = -1;
				if ( objects[i][2] == 0 && badEvery == 0 ) lose();
			}
		}

		if ( Progress.stage < 0 ) {
			if ( catches >= 5 + level ) finish( true );
			else if ( lives == 0 ) finish( false );
		} else if ( catches >= 3 ) {
			Progress.stage = Integer.MAX_VALUE;
			Progress.pending = Resources.text( 43 );
			GameCanvas.showMenu( 24, null, Progress.pending, false );
		}
		return over;
	}

	private void lose()
	{
		// the tutorial costs no lives
		if ( Progress.stage < 0 ) lives--;
	}

	private void finish( boolean win )
	{
		over = true;
		won = win;
		score = catches * 10;
		bonus = win ? lives * 20 : 0;
		if ( win ) Levels.score += score + bonus;
	}

	private int objectY( int object[] )
	{
		return TOP + ( clock - object[1] ) * ( 208 - TOP ) / fallTime;
	}

	final void draw( Graphics g )
	{
		// rewards in use in the background
		for ( int i = 0; i < Levels.unlocks.length; i++ )
			if ( Levels.unlocks[i][2] == 3 )
				Drawer.drawFrame( g, sheet, Levels.unlocks[i][0], false, 4 + i * 29, 60 );
		for ( int i = 0; i < objects.length; i++ )
			if ( objects[i][1] >= 0 )
				Drawer.drawFrame( g, sheet, 1 + objects[i][2], false, objects[i][0], objectY( objects[i] ) );
		Drawer.drawFrame( g, sheet, 0, false, player >> 2, PLAYER_Y );

		TextFont font = GameCanvas.font;
		Drawer.drawText( g, 2, 1, catches + "/" + ( 5 + level ), font );
		for ( int i = 0; i < lives; i++ )
			Drawer.drawFrame( g, sheet, 1, false, 174 - ( i + 1 ) * 12, 2 );
		if ( Progress.pending != null && Progress.stage != Integer.MAX_VALUE )
			GameCanvas.showText( g, Progress.pending );
	}
}
