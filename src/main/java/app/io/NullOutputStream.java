/*
 * Discards every byte written. The array writes loop byte by byte into the empty single-byte
 * write, so a subclass that overrides write(int) sees each byte.
 */
package app.io;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	public void write(int b) throws IOException {
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			write(b[off + i]);
		}
	}

	public void flush() throws IOException {
	}

	public void close() throws IOException {
	}
}
