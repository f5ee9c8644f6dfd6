/*
 * Stand-in for outside code: lib.zip.gzip.InflaterStream, a GZIP-decoding InputStream from a
 * J2ME zip library that the first commit does not ship. This replacement (not part of the
 * application sources) hands the decoding on to java.util.zip.GZIPInputStream of the host JVM.
 */
package lib.zip.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class InflaterStream extends InputStream
{

	private final GZIPInputStream in;

	/**
	 * @param compressed a GZIP stream
	 * @param mode       the library's mode flag; PhoneLookup passes 0 (plain GZIP), the only one
	 *                   this stand-in knows
	 */
	public InflaterStream( final InputStream compressed, final byte mode ) throws IOException
	{
		this.in = new GZIPInputStream( compressed );
	}

	public final int read() throws IOException
	{
		return in.read();
	}

	public final int read( final byte[] buffer, final int offset, final int length ) throws IOException
	{
		return in.read( buffer, offset, length );
	}

	public final long skip( final long n ) throws IOException
	{
		return in.skip( n );
	}

	public final int available() throws IOException
	{
		return in.available();
	}

	public final void close() throws IOException
	{
		in.close();
	}
}
