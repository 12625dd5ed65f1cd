/*
 * Checks resource lookups, the font's line wrapping, a timing helper and two menus, all against a
 * game that start() brings up to its main menu once for the class. Most tests call static helpers
 * directly. The help and list tests instead press keys through Phone and read private menu fields,
 * and each ends back at menu 3, so the next test finds the main menu open whatever order they run
 * in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resources and drawing, with the game started up to its main menu.
 */
public class EngineTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.toMainMenu( 0 );
	}

	@Test
	public void stringTableSoundsAndMissingFiles()
	{
		assertEquals( "Yes", Resources.text( 2 ) );
		assertEquals( "Level complete", Resources.text( 34 ) );
		assertNull( Resources.readBytes( "/absent.bin" ) );
		assertNull( Resources.loadImage( "absent.png" ) );
		// After start-up, every slot of SoundManager's player table already holds a player.
		for ( Player player : (Player[]) Phone.field( SoundManager.class, "players" ) )
			assertNotNull( player );
		// loading the sounds a second time fills the new table from its first slot
		SoundManager.allocate( 2 );
		SoundManager.add( "/win", 0, 1 );
		SoundManager.add( "/menu", 0, -1 );
		for ( Player player : (Player[]) Phone.field( SoundManager.class, "players" ) )
			assertNotNull( player );
	}

	@Test
	public void aMenuShowsTheSoftKeysItIsGiven()
	{
		Menu menu = new Menu( 26, null, "", false );
		menu.setSoftKeys( 69, 62 );
		assertEquals( 62, menu.getRightCommand( false ) );
	}

	@Test
	public void spriteSheetsAreSharedAndTheirImageLivesFromFirstPrepareToLastRelease()
	{
		SpriteSheet sheet = Resources.loadSpriteSheet( "gfx_anm.obj", "anm.png" );
		assertSame( sheet, Resources.loadSpriteSheet( "gfx_anm.obj", "anm.png" ) );
		assertEquals( 15, sheet.frames.length );
		assertNull( sheet.image );
		Resources.prepare( sheet );
		Image image = sheet.image;
		assertNotNull( image );
		Resources.prepare( sheet );
		Resources.release( sheet );
		assertSame( image, sheet.image );
		Resources.release( sheet );
		assertNull( sheet.image );
	}

	@Test
	public void wrapBreaksAtSpacesAndNewLinesAndCutsAWordWiderThanTheLine()
	{
		TextFont font = GameCanvas.font;
		// The width is exactly that of "aaa bbb", so those two words share the first line and
		// "ccc" goes to the next.
		int width = font.measure( "aaa bbb" );
		assertArrayEquals( new String[] { "aaa bbb", "ccc" }, font.wrap( "aaa bbb ccc", width ) );
		assertArrayEquals( new String[] { "aaa", "bbb ccc" }, font.wrap( "aaa\nbbb ccc", width ) );
		// A word with no break point is cut where the width runs out: nine a's at a seven-a width
		// give seven a's, then two.
		assertArrayEquals( new String[] { "aaaaaaa", "aa" }, font.wrap( "aaaaaaaaa", font.measure( "aaaaaaa" ) ) );
		// With unlimited width only the newline breaks, and a newline at the very end still yields
		// an empty last line.
		assertArrayEquals( new String[] { "a=b c d", "" }, font.wrap( "a=b c d\n", Integer.MAX_VALUE ) );
		// Four line heights less one pixel still hold only three lines, so the count rounds down.
		assertEquals( 3, Drawer.linesFitting( 3 * font.textHeight + font.textHeight - 1, font ) );
	}

	@Test
	public void interpolateRunsFromItsStartToItsEndAndStaysThere()
	{
		assertEquals( 10, Layout.interpolate( 1000, 1000, 10, 210, 250 ) );
		// 125 of the 250 ms have passed, so the value is halfway from 10 to 210: 10 + 200 * 125 /
		// 250 = 110.
		assertEquals( 110, Layout.interpolate( 1125, 1000, 10, 210, 250 ) );
		assertEquals( 210, Layout.interpolate( 1250, 1000, 10, 210, 250 ) );
		assertEquals( 210, Layout.interpolate( 5000, 1000, 10, 210, 250 ) );
	}

	@Test
	public void helpPagesByWholePagesAndStopsAtTheLast() throws Exception
	{
		Phone.choose( 16 );
		Phone.waitMenu( 16 );
		Menu help = Phone.menu();
		int lines = ( (String[]) Phone.field( help, "items" ) ).length;
		// One page is as many font lines as fit in that height, and each DOWN is expected to move
		// scrollOffset by this many.
		int page = Drawer.linesFitting( Layout.percent( 208, 65 ) - 16, GameCanvas.font );
		// The last page starts at the largest multiple of page not above the last line: with 23
		// lines and 5 a page, 22 / 5 * 5 = 20.
		int last = ( lines - 1 ) / page * page;
		for ( int offset = page; offset <= last; offset += page ) {
			Phone.press( Phone.DOWN );
			assertEquals( offset, Phone.field( help, "scrollOffset" ) );
		}
		Phone.press( Phone.DOWN );
		assertEquals( last, Phone.field( help, "scrollOffset" ) );
		Phone.press( Phone.UP );
		assertEquals( last - page, Phone.field( help, "scrollOffset" ) );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );
	}

	@Test
	public void theListMovesItsSelectionAndScrollsItIntoView() throws Exception
	{
		// Taken before choosing, because scrollOffset is read from the main menu's list, not from
		// the menu 12 that choosing 22 opens.
		Menu list = Phone.menu();
		Phone.choose( 22 );
		Phone.waitMenu( 12 );
		assertEquals( "Exit is the sixth item, below the five that fit", 1, Phone.field( list, "scrollOffset" ) );
		Phone.answer( false );
		Phone.waitMenu( 3 );
	}
}
