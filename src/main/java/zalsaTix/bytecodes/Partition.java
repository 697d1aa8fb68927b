package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

import java.util.Arrays;

/**
 * One read handle on the page file; FilePageStore locks each one while it reads.
 */
public final class Partition {
	final IBStream stream;

	public Partition(IBStream stream) {
		this.stream = stream;
	}

	/**
	 * Fills len bytes of dst from the file at offset; bytes past the end of the file read as 0.
	 */
	public void read(long offset, byte[] dst, int pos, int len) {
		int done = 0;
		while (done < len) {
			int n = stream.Read(offset + done, dst, pos + done, len - done);
			// A read of 0 or fewer bytes is taken as the end of the file, and the rest of the
			// range is then zero-filled.
			if (n <= 0) {
				break;
			}
			done += n;
		}
		Arrays.fill(dst, pos + done, pos + len, (byte) 0);
	}
}
