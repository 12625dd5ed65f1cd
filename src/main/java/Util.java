/**
 * Static helpers for int arrays in which a given value marks the free tail, plus small geometry,
 * clamping, byte and string utilities. indexOf returns the first matching slot or -1, and
 * contains, replace and remove build on it. remove deletes slot x by shifting the entries between
 * x and the first marker one place left, then writing the marker into the freed slot: {5,7,9,-1}
 * with x 0 and marker -1 becomes {7,9,-1,-1}. readShort reads two bytes with the high byte first,
 * so 0x01 then 0x02 gives 258. isInRect counts the right and bottom edges as inside.
 */
public final class Util
{
	static final int indexOf( int a[], int value )
	{
		for ( int i = 0; i < a.length; i++ )
			if ( a[i] == value )
				return i;
		return -1;
	}

	static final boolean contains( int a[], int value )
	{
		return indexOf(a, value) > -1;
	}

	static final int replace( int a[], int newValue, int value )
	{
		int index = indexOf( a, value );
		if ( index > -1 ) a[index] = newValue;
		return index;
	}

	static final void remove( int a[], int x, int value )
	{
		if ( x < a.length - 1 ) {
			int startPos = indexOf( a, value );
			if ( startPos < 0 ) startPos = a.length;
			int count = startPos - ( x + 1 );

			System.arraycopy( a, x + 1, a, x, count );

			startPos = indexOf( a, value );
			if ( startPos < 0 ) startPos = a.length;
			fillRange( a, value, count + x, startPos );
		} else {
			a[ x ] = value;
		}
	}

	static final void fillRange( int a[], int value, int startPos, int endPos )
	{
		for ( int i = startPos; i < endPos; i++ )
			a[ i ] = value;
	}

	static final void fill( int a[], int value )
	{
		fillRange( a, value, 0, a.length );
	}

	public static final int[] growByOne( int a[] )
	{
		int x[] = new int[ a.length + 1 ];
		System.arraycopy( a, 0, x, 0, a.length );
		return x;
	}

	static final boolean isInRect( int x, int y, int w, int h, int tx, int ty )
	{
		return tx >= x && tx <= x + w && ty >= y && ty <= y + h;
	}

	static final int clamp( int value, int min, int max )
	{
		if ( value > max ) value = max;
		// min is not used, the lower bound is always 0
		if ( value < 0 ) value = 0;
		return value;
	}

	static final short readShort( byte a[], int  startpos )
	{
		short shortRead = 0;

		for( int i= 0; i < 2; i++)
			shortRead += ( a[ i + startpos ] & 0x00FF ) << ( 8 * ( 1 - i ) );

		return shortRead;
	}

	static final String replacePlaceholder( String str, char placeholder, String inject )
	{
		int x = str.indexOf( '$' );

		if ( x >= 0 ) {
			String temp = str.substring( 0, x );
			temp += inject;
			temp += str.substring( x + 1, str.length() );
			str = temp;
		}

		return str;
	}
}
