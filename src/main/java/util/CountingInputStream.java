package util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that counts the bytes read (and skipped) from the stream it wraps.
 */
public final class CountingInputStream extends InputStream
{

	private final InputStream in;
	private int count;

	public CountingInputStream( final InputStream in )
	{
		this.in = in;
		this.count = 0;
	}

	/** @return the number of bytes read or skipped so far */
	public final int getCount()
	{
		return count;
	}

	public final int read() throws IOException
	{
		final int b = in.read();
		if ( b != -1 )
		{
			count++;
		}
		return b;
	}

	public final int read( final byte[] buffer, final int offset, final int length ) throws IOException
	{
		final int n = in.read( buffer, offset, length );
		if ( n > 0 )
		{
			count += n;
		}
		return n;
	}

	public final long skip( final long n ) throws IOException
	{
		final long skipped = in.skip( n );
		if ( skipped > 0 )
		{
			count += (int) skipped;
		}
		return skipped;
	}

	public final void close() throws IOException
	{
		in.close();
	}
}
