/*
 * Saves a game in a first life, with records kept in files under a fresh user.home, then closes it
 * and checks in a second JVM that Continue brings it back. The first life sets the score to 123,
 * answers no at menu 15, takes the first reward out of use and exits through menu 12. SecondLife
 * starts the game with the same home and checks the sound, progress 4, the score and both rewards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What is saved comes back after the game is closed and started again: the first life runs here,
 * the second in a JVM of its own (SecondLife), both keeping their records in files.
 */
public class RestartTest
{
	@Test
	public void continueResumesTheSavedLevelScoreRewardsAndSound() throws Exception
	{
		File home = Files.createTempDirectory( "phone" ).toFile();
		// The child JVM gets the same user.home, so both lives use the same record files.
		System.setProperty( "user.home", home.getPath() );
		Phone.toMainMenu( 4, "--rms", "file" );
		Levels.score = 123;
		Phone.choose( 15 );
		Phone.waitMenu( 15 );
		Phone.answer( false );
		Phone.waitMenu( 3 );
		Phone.continueGame();
		Phone.waitMenu( 25 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 5 );
		Phone.choose( 46 );
		Phone.waitState( 11 );
		Phone.press( Phone.FIRE ); // the first reward goes out of use
		Phone.press( Phone.RIGHT_SOFT );
		Phone.waitMenu( 5 );
		Phone.choose( 38 );
		Phone.waitMenu( 3 );
		Phone.choose( 22 );
		Phone.waitMenu( 12 );
		Phone.answer( true );
		// The game has closed once the current MIDlet is no longer GameMIDlet, and only then does
		// the second life start.
		Phone.waitFor( "the end", 10000, () -> !( MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet ) );

		Process second = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
			"-Duser.home=" + home, "-Djava.awt.headless=true", "org.junit.runner.JUnitCore", SecondLife.class.getName() )
			.redirectErrorStream( true ).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and the
		// text becomes the failure message.
		String output = new String( second.getInputStream().readAllBytes() );
		assertEquals( output, 0, second.waitFor() );
	}

	public static class SecondLife
	{
		@Test
		public void resumes() throws Exception
		{
			Phone.start( "--rms", "file" );
			Phone.waitMenu( 7 );
			assertFalse( "the sound stays off", SoundManager.isEnabled() );
			Phone.answer( false );
			Phone.waitMenu( 3 );
			assertNotEquals( Player.STARTED, ( (Player[]) Phone.field( SoundManager.class, "players" ) )[2].getState() );
			Phone.choose( 9 );
			Phone.waitFor( "a menu", 15000, () -> Phone.menu() != null && Phone.menu().isShown() );
			assertEquals( "straight to the level, with no question or announcement", 5, Phone.menu().getItemId() );
			assertEquals( 4, Phone.get( "progress" ) );
			assertEquals( 123, Levels.score );
			assertEquals( 1, Levels.unlocks[ Levels.find( 9 ) ][2] );
			assertEquals( 3, Levels.unlocks[ Levels.find( 12 ) ][2] );
		}
	}
}
