/*
 * Plays the game screen in name order, a_ to e_, because b_ to e_ each start on the screen the
 * previous test left. a_ never touches the screen: newGame builds a Game of one variant at level
 * 0, and livesAfter and firstObjects step its update with their own clock in 20 ms steps while
 * reading and writing its private objects, player and lives. The later tests press keys through
 * Phone, with Phone.play steering the running round to a win or a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play screen, in the order a new player meets it: the tutorial, a won level, a lost one.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu( 0 );
	}

	private static Game newGame( int variant )
	{
		// Game.level is static, so it is reset here; otherwise the game would load whatever level
		// an earlier test left.
		Game.level = 0;
		Game game = Game.create( variant );
		game.load( 0 );
		return game;
	}

	// the lives left after one object of that kind falls, above the player or far from it
	private static int livesAfter( int variant, boolean bad, boolean caught ) throws Exception
	{
		Game game = newGame( variant );
		// Pushing the next spawn out of reach leaves only the object set up below to fall.
		Phone.set( game, "nextSpawn", Integer.MAX_VALUE );
		int object[] = ( (int[][]) Phone.field( game, "objects" ) )[0];
		// The player's position is shifted right by 2 to match object x, as Phone.play does.
		// Adding 7 puts the object above the player, and adding 80 puts it far to the side.
		object[0] = ( (Integer) Phone.field( game, "player" ) >> 2 ) + ( caught ? 7 : 80 );
		object[1] = 0;
		object[2] = bad ? 1 : 0;
		// The loop stops once the object's second slot goes negative, which Phone.play also treats
		// as an object that is no longer falling.
		for ( int time = 0; object[1] >= 0; time += 20 )
			game.update( time );
		game.dispose();
		return (Integer) Phone.field( game, "lives" );
	}

	// the first three objects that fall, 1 for a bad one
	private static String firstObjects( int variant )
	{
		Game game = newGame( variant );
		String kinds = "";
		for ( int time = 0; kinds.length() < 3; time += 20 ) {
			game.update( time );
			for ( int object[] : (int[][]) Phone.field( game, "objects" ) )
				if ( object[1] == time ) kinds += object[2];
		}
		game.dispose();
		return kinds;
	}

	@Test
	public void a_eachVariantHasItsOwnBadObjectsAndChargesALifeForItsOwnFault() throws Exception
	{
		assertEquals( "000", firstObjects( 1 ) );
		assertEquals( "every third is bad", "001", firstObjects( 2 ) );
		assertEquals( "every other is bad", "010", firstObjects( 3 ) );
		assertEquals( "variant 1: a missed ball", 2, livesAfter( 1, false, false ) );
		assertEquals( "variant 2: a red ball caught", 2, livesAfter( 2, true, true ) );
		assertEquals( "variant 2: a missed ball is free", 3, livesAfter( 2, false, false ) );
	}

	@Test
	public void b_theTutorialLeadsToTheFirstRealLevel() throws Exception
	{
		Phone.choose( 10 );
		Phone.waitMenu( 19 );
		Phone.answer( true );
		Phone.waitState( 5 );
		Phone.waitFor( "the first hint", 5000, () -> Resources.text( 41 ).equals( Progress.pending ) );
		Phone.press( Phone.LEFT_SOFT );
		assertNull( "the soft key put the hint away instead of pausing", Phone.menu() );
		assertNull( Progress.pending );
		// Holding and then releasing RIGHT is what moves the tutorial on to hint 42.
		Phone.hold( Phone.RIGHT );
		Phone.release( Phone.RIGHT );
		assertEquals( Resources.text( 42 ), Progress.pending );
		Phone.press( Phone.FIRE );
		Phone.play( true );
		Phone.waitMenu( 24 );
		// After the tutorial round is won, stage is Integer.MAX_VALUE. After menus 20 and 5 it is
		// -1 and progress is still 0, so the tutorial does not count as a level.
		assertEquals( Integer.MAX_VALUE, Progress.stage );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 20 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 5 );
		assertEquals( -1, Progress.stage );
		assertEquals( 0, Phone.get( "progress" ) );
	}

	@Test
	public void c_aWonLevelShowsTheResultsAndAddsThemToTheTotal() throws Exception
	{
		Phone.startRound();
		Phone.play( true );
		Phone.waitMenu( 17 );
		assertEquals( 7, Phone.state() );
		assertEquals( 50, Game.getScore() );
		assertTrue( Game.getBonus() > 0 && Game.getBonus() % 20 == 0 );
		assertEquals( 50 + Game.getBonus(), Levels.score );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 5 );
		// Closing the results moves the saved progress from 0 to 1.
		assertEquals( 1, Phone.get( "progress" ) );
	}

	@Test
	public void d_aLostLevelAsksToTryAgainAndYesPlaysItFromTheStart() throws Exception
	{
		Phone.startRound();
		Phone.play( false );
		Phone.waitMenu( 13 );
		assertFalse( Game.isWon() );
		Phone.answer( true );
		Phone.waitFor( "the round again", 5000, () -> Phone.menu() == null );
		Object game = Phone.get( "game" );
		// Yes restarts the same round with no catches, three lives and not over.
		assertEquals( 0, Phone.field( game, "catches" ) );
		assertEquals( 3, Phone.field( game, "lives" ) );
		assertFalse( (Boolean) Phone.field( game, "over" ) );
		assertEquals( 5, Phone.state() );
	}

	@Test
	public void e_theLeftSoftKeyPausesAndThePauseMenuWorks() throws Exception
	{
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitMenu( 2 );
		// Item 54 opens menu 18, whose items joined with spaces give Game.getInfo().
		Phone.choose( 54 );
		Phone.waitMenu( 18 );
		assertEquals( Game.getInfo(), String.join( " ", (String[]) Phone.field( Phone.menu(), "items" ) ) );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the round", 5000, () -> Phone.menu() == null );
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitMenu( 2 );
		// Item 25 of the pause menu asks the same question 13 that a loss asks, and yes restarts
		// the round.
		Phone.choose( 25 );
		Phone.waitMenu( 13 );
		Phone.answer( true );
		Phone.waitFor( "the round again", 5000, () -> Phone.menu() == null );
		assertEquals( 5, Phone.state() );
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitMenu( 2 );
		// Item 38 leads back to the main menu after a yes at menu 6.
		Phone.choose( 38 );
		Phone.waitMenu( 6 );
		Phone.answer( true );
		Phone.waitMenu( 3 );
		assertEquals( 3, Phone.state() );
	}
}
