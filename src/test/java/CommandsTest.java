/*
 * Drives the running game through Phone from a save at level 5 and checks what each main-menu
 * command leaves behind. JUnit runs the tests in name order, and all of them share one running
 * game. Each test ends at menu 3 so the next can choose from it, and each builds on what the
 * earlier ones left: d turns sound off and e finishes the last level. Then f checks that both
 * reached the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's commands, from a saved game at level 5; each test ends back at the main menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class CommandsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once for the whole class, so any state a test changes carries over into the tests
		// after it.
		Phone.toMainMenu( 5 );
	}

	private static String shownText()
	{
		// If the items are lines cut by TextFont.wrap, which drops the space at each cut, joining
		// them with single spaces gives back the whole text to compare with Resources.text.
		return String.join( " ", (String[]) Phone.field( Phone.menu(), "items" ) );
	}

	@Test
	public void a_helpAndAboutShowTheirTexts() throws Exception
	{
		Phone.choose( 16 );
		Phone.waitMenu( 16 );
		assertEquals( Resources.text( 40 ), shownText() );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );
		Phone.choose( 17 );
		Phone.waitMenu( 14 );
		assertTrue( shownText(), shownText().contains( "version 1.0.0." ) );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );
	}

	@Test
	public void b_moreGamesPagesThroughTheLinksTheExtraPageAndALongText() throws Exception
	{
		Phone.choose( 12 );
		Phone.waitFor( "the first link", 5000, () -> "Star Miner".equals( Phone.get( "title" ) ) );
		assertNotNull( Phone.get( "image" ) );
		int pageSize = (Integer) Phone.get( "pageSize" );
		assertTrue( ( (String[]) Phone.get( "textLines" ) ).length > pageSize );
		Phone.press( Phone.DOWN );
		assertEquals( pageSize, Phone.get( "pageOffset" ) );
		Phone.press( Phone.DOWN );
		// The text is longer than one page but the second page starts at pageSize and is the last,
		// so a further DOWN leaves the offset where it is.
		assertEquals( "the last page", pageSize, Phone.get( "pageOffset" ) );
		Phone.press( Phone.UP );
		assertEquals( 0, Phone.get( "pageOffset" ) );
		// With 3 * pageSize + 1 lines the fourth page holds only the last line; the first three
		// presses from offset 0 reach 3 * pageSize, and the fourth checks that paging stops there.
		String lines[] = new String[ 3 * pageSize + 1 ];
		Arrays.fill( lines, "a line" );
		Phone.set( GameCanvas.class, "textLines", lines ); // a text of four pages
		for ( int i = 0; i < 4; i++ )
			Phone.press( Phone.DOWN );
		assertEquals( "the fourth page", 3 * pageSize, Phone.get( "pageOffset" ) );
		String titles[] = new String[5];
		for ( int i = 0; i < titles.length; i++ ) {
			Phone.press( Phone.RIGHT );
			titles[i] = (String) Phone.get( "title" );
		}
		// After the extra page RIGHT comes round to the first link again, so the fifth title
		// repeats the second.
		assertEquals( Arrays.asList( "Harbour Racer", "Puzzle Garden", "More fun on your phone", "Star Miner", "Harbour Racer" ),
			Arrays.asList( titles ) );
		Phone.press( Phone.FIRE ); // the phone takes the link and the game goes on
		assertEquals( 350, Phone.state() );
		assertNull( Phone.menu() );
		Phone.press( Phone.LEFT );
		Phone.press( Phone.LEFT );
		assertEquals( "More fun on your phone", Phone.get( "title" ) );
		assertNull( Phone.get( "image" ) );
		Phone.press( Phone.FIRE ); // the extra page has no link
		Phone.waitMenu( 26 );
		assertEquals( Resources.text( 13 ), shownText() );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );
		Phone.choose( 12 );
		Phone.waitFor( "the first link", 5000, () -> "Star Miner".equals( Phone.get( "title" ) ) );
		Phone.press( Phone.RIGHT_SOFT );
		Phone.waitMenu( 3 );
		assertEquals( 3, Phone.state() );
	}

	@Test
	public void c_aNewGameOverSavedProgressAsksFirst() throws Exception
	{
		Phone.choose( 10 );
		Phone.waitMenu( 1 );
		Phone.answer( false );
		Phone.waitMenu( 3 );
		assertEquals( 5, Phone.get( "progress" ) );
		Phone.choose( 10 );
		Phone.waitMenu( 1 );
		Phone.answer( true );
		Phone.waitMenu( 19 );
		assertEquals( 0, Phone.get( "progress" ) );
		Phone.answer( false );
		Phone.waitMenu( 5 );
		Phone.choose( 38 );
		Phone.waitMenu( 3 );
	}

	@Test
	public void d_soundOffStopsTheMusic() throws Exception
	{
		// The third player is the one expected to be playing before sound is switched off.
		Player music = ( (Player[]) Phone.field( SoundManager.class, "players" ) )[2];
		assertEquals( Player.STARTED, music.getState() );
		Phone.choose( 15 );
		Phone.waitMenu( 15 );
		Phone.answer( false );
		Phone.waitMenu( 3 );
		assertFalse( SoundManager.isEnabled() );
		assertNotEquals( Player.STARTED, music.getState() );
	}

	@Test
	public void e_theLastLevelEndsWithTheEndMessageAndThenTheMainMenu() throws Exception
	{
		Phone.set( GameCanvas.class, "progress", 21 );
		Phone.choose( 17 ); // the main menu comes anew after About, with Continue
		Phone.waitMenu( 14 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );
		Phone.choose( 9 );
		for ( int rewards = 0; rewards < 4; rewards++ ) {
			Phone.waitMenu( 25 );
			Phone.press( Phone.FIRE );
		}
		Phone.waitMenu( 5 );
		Phone.startRound();
		// One catch short of the 5 + level that Game.update needs, so a single catch ends the
		// round won.
		Phone.set( Phone.get( "game" ), "catches", 5 + Game.level - 1 );
		Phone.play( true );
		Phone.waitMenu( 17 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 9 );
		assertEquals( Resources.text( 21 ), shownText() );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );
		// The values of the main menu's items are the commands chosen elsewhere with choose, where
		// 9 is Continue; after the last level it must be gone.
		assertFalse( "no Continue", Arrays.stream( (int[]) Phone.field( Phone.menu(), "values" ) ).anyMatch( value -> value == 9 ) );
	}

	@Test
	public void f_exitSavesAndEndsTheMidlet() throws Exception
	{
		Phone.choose( 22 );
		Phone.waitMenu( 12 );
		Phone.answer( true );
		Phone.waitFor( "the end", 10000, () -> !( MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet ) );
		assertFalse( GameCanvas.isRunning() );
		RecordStore store = RecordStore.openRecordStore( "sd_14HFF24_xy8", false );
		DataInputStream saved = new DataInputStream( new ByteArrayInputStream( store.enumerateRecords( null, null, false ).nextRecord() ) );
		// The record starts with the sound flag, off since d, then the progress, which e's win
		// moved on from 21 to 22.
		assertFalse( "sound", saved.readBoolean() );
		assertEquals( "progress", 22, saved.readInt() );
	}
}
