public final class Layout
{
	/**
	 * p percent of value, rounded down: percent( 176, 20 ) is 35.
	 */
	static final int percent( int value, int p )
	{
		return value * p / 100;
	}

	/**
	 * Linear from 'from' at start to 'to' after duration ms, and held at 'to' after that.
	 */
	static final int interpolate( long now, long start, int from, int to, int duration )
	{
		if ( now - start >= duration ) return to;
		if ( now <= start ) return from;
		return from + (int) ( ( to - from ) * ( now - start ) / duration );
	}
}
