import javax.microedition.midlet.MIDlet;

/**
 * The start: runs GameCanvas on its own thread, once, and stops it when the MIDlet is destroyed.
 */
public final class GameMIDlet extends MIDlet
{
	protected void startApp()
	{
		if ( !GameCanvas.isRunning() )
			new Thread( new GameCanvas( this ) ).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		GameCanvas.stop();
	}
}
