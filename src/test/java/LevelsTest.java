/*
 * Starts from a saved game at progress 3 and runs in name order, since b_ opens the rewards screen
 * from the level menu that a_ ends on. a_ checks that Continue shows announcement menu 25 the
 * first time and goes straight to menu 5 the second time. b_ steps through the rewards screen,
 * state 11, reading the third slot of Levels.unlocks rows: 0 locked, 1 reached, 3 in use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rewards, from a saved game at the level that the third reward needs.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu( 3 );
	}

	@Test
	public void a_aRewardsLevelAnnouncesItOnceBeforeTheLevel() throws Exception
	{
		Phone.continueGame();
		Phone.waitMenu( 25 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 5 );
		Phone.choose( 38 );
		Phone.waitMenu( 3 );
		Phone.choose( 9 );
		Phone.waitFor( "a menu", 15000, () -> Phone.menu() != null && Phone.menu().isShown() );
		assertEquals( "no second announcement", 5, Phone.menu().getItemId() );
	}

	@Test
	public void b_onTheRewardsScreenAReachedRewardTogglesAndALockedOneOnlyShowsItsLevel() throws Exception
	{
		Phone.choose( 46 );
		Phone.waitState( 11 );
		int reached[] = Levels.unlocks[ Levels.find( 10 ) ], locked[] = Levels.unlocks[ Levels.find( 13 ) ];
		// Two RIGHTs reach the reward for level 10, FIRE turns it to in use, and LEFT_SOFT turns
		// it back.
		Phone.press( Phone.RIGHT );
		Phone.press( Phone.RIGHT );
		Phone.press( Phone.FIRE );
		assertEquals( "in use", 3, reached[2] );
		Phone.press( Phone.LEFT_SOFT );
		assertEquals( "reached", 1, reached[2] );
		Phone.press( Phone.RIGHT );
		Phone.press( Phone.FIRE );
		assertEquals( 0, locked[2] );
		assertNotNull( Phone.field( Levels.class, "hint" ) );
		Phone.press( Phone.RIGHT_SOFT );
		assertNull( Phone.field( Levels.class, "hint" ) );
		assertEquals( 11, Phone.state() );
		Phone.press( Phone.RIGHT_SOFT );
		Phone.waitMenu( 5 );
	}
}
