/*
 * Starts the game with no saved state and waits through states 1, 10 and 2 to the sound question,
 * menu 7. It then checks that the main menu moves with both the number keys and the joystick
 * codes, and that LEFT_SOFT opens menu 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughLogoCoverLoadingAndSoundQuestionToAMainMenuThatTakesKeys() throws Exception
	{
		Phone.start();
		Phone.waitState( 1 );
		Phone.waitState( 10 );
		Phone.waitState( 2 );
		Phone.waitMenu( 7 );
		Phone.press( Phone.FIRE );
		Phone.waitMenu( 3 );

		Menu menu = Phone.menu();
		assertEquals( "New game comes first", 10, menu.getSelectedValue() );
		Phone.press( Phone.DOWN );
		assertEquals( 16, menu.getSelectedValue() );
		Phone.press( Phone.UP );
		assertEquals( 10, menu.getSelectedValue() );
		Phone.press( -2 ); // the joystick's down
		assertEquals( 16, menu.getSelectedValue() );
		Phone.press( Phone.LEFT_SOFT );
		Phone.waitMenu( 16 );
		Phone.press( -5 ); // the joystick's fire
		Phone.waitMenu( 3 );
	}
}
