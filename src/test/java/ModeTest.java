/*
 * Tests the bonus round from a saved game at progress 2, in name order. a_ drives Mode's statics
 * with its own clock and fixed zones. b_ and c_ enter the round through Continue and let playRound
 * press FIRE at chosen marker positions, first to lose and retry, then to win.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bonus round, reached from a saved game at the third level.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ModeTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu( 2 );
	}

	@Test
	public void a_aStopHitsFromTheZonesFirstPixelToItsLast() throws Exception
	{
		Mode.type = 35; // 60 pixels a second: the marker is at time * 60 / 1000
		Mode.load( 0 );
		java.util.Arrays.fill( Mode.zones, 30 );
		Mode.select( 0 );
		Mode.start( 0 );
		// At 60 pixels a second, 499 * 60 / 1000 = 29.94 gives 29 and 500 gives 30. Likewise 900
		// gives 54, and 917 gives 55.02, so 55.
		int stops[] = { 499, 500, 900, 917, 0 }; // the marker at 29, 30, 54, 55 and 0
		for ( int i = 0, time = 0; i < stops.length; i++ ) {
			assertFalse( Mode.update( time + stops[i] ) );
			Mode.handleKey( Phone.FIRE, 0x7FFFFFFA );
			// The clock moves on 800 ms past each stop. Only then does update return true, and
			// only after the last try.
			time += stops[i] + 800;
			assertEquals( i == stops.length - 1, Mode.update( time ) );
		}
		// The markers at 30 and 54 give 1, and those at 29, 55 and 0 give 2, so both edge pixels
		// of the zone count as hits.
		assertArrayEquals( new int[] { 2, 1, 1, 2, 2 }, (int[]) Phone.field( Mode.class, "results" ) );
		assertEquals( 40, Game.getScore() );
		assertFalse( Mode.isWon() );
	}

	// stops each of the five tries inside its zone, or outside it
	private static void playRound( boolean hit ) throws InterruptedException
	{
		Phone.waitFor( "the round", 5000, () -> Phone.menu() == null );
		for ( int i = 0; i < Mode.TRIES; i++ ) {
			int zone = Mode.zones[i], current = i;
			Phone.waitFor( "try " + i, 20000, () -> {
				int marker = (Integer) Phone.field( Mode.class, "marker" );
				// A hit waits for the marker to be more than 4 pixels inside the zone, and a miss
				// for it to be more than 4 outside. This keeps a margin at both edges for the
				// marker's movement before the key lands.
				return (Integer) Phone.field( Mode.class, "current" ) == current && !(Boolean) Phone.field( Mode.class, "stopped" )
					&& ( hit ? marker > zone + 4 && marker < zone + Mode.ZONE_WIDTH - 4 : marker < zone - 4 || marker > zone + Mode.ZONE_WIDTH + 4 );
			} );
			Phone.press( Phone.FIRE );
		}
	}

	@Test
	public void b_aLostRoundAsksToTryAgainAndYesStartsItOver() throws Exception
	{
		Phone.continueGame();
		Phone.waitMenu( 18 );
		assertEquals( 13, Phone.state() );
		Phone.press( Phone.FIRE );
		playRound( false );
		Phone.waitMenu( 13 );
		Phone.answer( true );
		Phone.waitFor( "the round again", 5000, () -> Phone.menu() == null );
		assertEquals( 0, Phone.field( Mode.class, "current" ) );
		assertEquals( 0, Phone.field( Mode.class, "hits" ) );
		assertEquals( 56, ( (int[]) Phone.get( "stateStack" ) )[1] );
	}

	@Test
	public void c_aWonRoundShowsItsPointsAndTheNextLevelFollows() throws Exception
	{
		playRound( true );
		Phone.waitMenu( 17 );
		assertEquals( "the results of a round", 1, ( (int[]) Phone.get( "stateStack" ) )[1] );
		assertEquals( 100, Game.getScore() );
		assertEquals( 100, Levels.score );
		Phone.press( Phone.FIRE );
		Phone.waitState( 14 );
		assertEquals( 3, Phone.get( "progress" ) );
	}
}
