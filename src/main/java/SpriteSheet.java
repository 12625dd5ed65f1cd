import javax.microedition.lcdui.Image;

/**
 * An image and the frames cut from it. The image is loaded only while the sheet is prepared (see
 * Resources.prepare), and users counts the prepares not yet released.
 */
public final class SpriteSheet
{
	public Image image;
	public final Rect frames[];
	final String name;
	int users;

	SpriteSheet( String name, Rect frames[] )
	{
		this.name = name;
		this.frames = frames;
	}
}
