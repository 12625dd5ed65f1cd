import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator's headless phone as the README starts it, presses
 * its keys and reads GameCanvas's state. The game keeps its state in statics, so every test class
 * runs in a JVM of its own and starts the game once.
 */
final class Phone
{
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Starts the MIDlet; extra arguments go to MicroEmulator first.
	 */
	static void start( String... extra ) throws Exception
	{
		String args[] = new String[ extra.length + 5 ];
		System.arraycopy( extra, 0, args, 0, extra.length );
		System.arraycopy( new String[] { "--appclassloader", "system", "--propertiesjad", "game.jad", "GameMIDlet" }, 0,
			args, extra.length, 5 );
		Class.forName( "org.microemu.app.Headless" ).getMethod( "main", String[].class ).invoke( null, (Object) args );
	}

	/**
	 * Starts the game and answers the sound question with yes, up to the main menu. A progress
	 * above 0 stands for a saved game, so that the main menu offers Continue.
	 */
	static void toMainMenu( int progress, String... extra ) throws Exception
	{
		start( extra );
		waitMenu( 7 );
		set( GameCanvas.class, "progress", progress );
		press( FIRE );
		waitMenu( 3 );
	}

	/**
	 * A field of target, private or not; target is a Class for a static field.
	 */
	static Object field( Object target, String name )
	{
		try {
			Field f = ( target instanceof Class ? (Class<?>) target : target.getClass() ).getDeclaredField( name );
			f.setAccessible( true );
			return f.get( target instanceof Class ? null : target );
		} catch ( ReflectiveOperationException e ) {
			throw new RuntimeException( e );
		}
	}

	static void set( Object target, String name, Object value ) throws ReflectiveOperationException
	{
		Field f = ( target instanceof Class ? (Class<?>) target : target.getClass() ).getDeclaredField( name );
		f.setAccessible( true );
		f.set( target instanceof Class ? null : target, value );
	}

	static Object get( String name )
	{
		return field( GameCanvas.class, name );
	}

	static int state()
	{
		return ( (int[]) get( "stateStack" ) )[0];
	}

	static Menu menu()
	{
		return (Menu) get( "menu" );
	}

	static void waitFor( String what, long millis, BooleanSupplier done ) throws InterruptedException
	{
		for ( long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep( 20 ) )
			if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );
	}

	static void waitState( int state ) throws InterruptedException
	{
		waitFor( "state " + state, 15000, () -> state() == state );
	}

	/**
	 * Waits until menu id is open and takes keys.
	 */
	static void waitMenu( int id ) throws InterruptedException
	{
		waitFor( "menu " + id, 15000, () -> {
			Menu m = menu();
			return m != null && m.getItemId() == id && m.isShown() && (Byte) get( "screenState" ) == 1;
		} );
	}

	static void hold( int key ) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
		Thread.sleep( 120 );
	}

	static void release( int key ) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( key );
		Thread.sleep( 120 );
	}

	static void press( int key ) throws InterruptedException
	{
		hold( key );
		release( key );
	}

	/**
	 * In the open list menu, moves down to the item of that value and selects it.
	 */
	static void choose( int value ) throws InterruptedException
	{
		for ( int i = 0; i < 8 && menu().getSelectedValue() != value; i++ )
			press( DOWN );
		if ( menu().getSelectedValue() != value ) throw new AssertionError( "no item " + value );
		press( FIRE );
	}

	/**
	 * In the open yes/no menu, answers.
	 */
	static void answer( boolean yes ) throws InterruptedException
	{
		if ( ( menu().getChecked() == 0 ) != yes ) press( DOWN );
		press( FIRE );
	}

	/**
	 * From the main menu: Continue, which asks first whether to play the tutorial, and no.
	 */
	static void continueGame() throws InterruptedException
	{
		choose( 9 );
		waitMenu( 19 );
		answer( false );
	}

	/**
	 * From the menu before a level: Play, then the rules, up to the running round.
	 */
	static void startRound() throws InterruptedException
	{
		choose( 45 );
		waitMenu( 18 );
		press( FIRE );
		waitFor( "play", 5000, () -> menu() == null );
	}

	/**
	 * Plays the running round until it is over: steering under the lowest good object to catch it,
	 * or away from the lowest object to miss it.
	 */
	static void play( boolean toCatch ) throws InterruptedException
	{
		int held = 0;
		for ( Object game; ( game = get( "game" ) ) != null && menu() == null && !(Boolean) field( game, "over" ); Thread.sleep( 30 ) ) {
			int objects[][] = (int[][]) field( game, "objects" ), x = ( (Integer) field( game, "player" ) >> 2 ) + 7;
			int target = -1, lowest = -1, key = 0;
			for ( int o[] : objects )
				if ( o[1] >= 0 && ( !toCatch || o[2] == 0 ) && ( lowest < 0 || o[1] < lowest ) ) {
					lowest = o[1];
					target = o[0];
				}
			if ( target >= 0 && toCatch ) key = target < x - 8 ? LEFT : target > x + 8 ? RIGHT : 0;
			if ( target >= 0 && !toCatch ) key = Math.abs( target - x ) < 50 ? ( target < 88 ? RIGHT : LEFT ) : 0;
			if ( key != held ) {
				if ( held != 0 ) MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( held );
				if ( key != 0 ) MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( key );
				held = key;
			}
		}
		if ( held != 0 ) release( held );
	}
}
