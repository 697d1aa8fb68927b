package zalsaTix.LocalServer.IO;

import java.io.Closeable;

/**
 * A random-access byte stream. Read returns the count read, which may be short at the end.
 */
public interface IBStream extends Closeable {
	/**
	 * position is absolute; streams keep no moving cursor between calls.
	 */
	int Read(long position, byte[] buffer, int offset, int length);

	void Write(long position, byte[] buffer, int offset, int length);

	long Length();

	void SetLength(long length);

	void Flush();
}
