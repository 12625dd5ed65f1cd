/**
 * The tutorial. stage: -1 no tutorial, 0 and up a step, Integer.MAX_VALUE done. pending: the hint
 * now shown, or null.
 */
public final class Progress
{
	static int stage = -1;
	static String pending;

	static final void reset()
	{
		stage = -1;
		pending = null;
	}
}
