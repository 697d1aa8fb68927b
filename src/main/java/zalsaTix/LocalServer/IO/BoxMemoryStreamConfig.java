/*
 * Holds a database page file in one byte array, of which the first length bytes are in use. Every
 * stream CreateStream returns reads and writes that same array, so the stream name is ignored.
 * Reads, writes and resizes lock the config object, and a write past the end grows the array.
 * getBuffer copies out the used bytes. ExistsStream is true only once some bytes exist.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;

import java.util.Arrays;

/**
 * Keeps the database in memory. The bytes given are the page file, and every stream opened is a
 * view of that one growing buffer.
 */
public class BoxMemoryStreamConfig extends DatabaseConfig {
	private byte[] data;
	private int length;

	public BoxMemoryStreamConfig(byte[] data) {
		this.data = data;
		this.length = data.length;
	}

	/**
	 * A copy of the page file as it stands.
	 */
	public byte[] getBuffer() {
		synchronized (this) {
			return Arrays.copyOf(data, length);
		}
	}

	@Override
	public IBStream CreateStream(String k, StreamAccess rwMode) {
		return new MemoryStream();
	}

	@Override
	public boolean ExistsStream(String k) {
		return length > 0;
	}

	private final class MemoryStream implements IBStream {
		@Override
		public int Read(long position, byte[] buffer, int offset, int len) {
			synchronized (BoxMemoryStreamConfig.this) {
				// Clamps to the bytes left: with length 100, position 90 and len 20, n is 10. A
				// position at or past the end gives 0, not -1.
				int n = (int) Math.max(0, Math.min(len, length - position));
				if (n > 0) {
					System.arraycopy(data, (int) position, buffer, offset, n);
				}
				return n;
			}
		}

		@Override
		public void Write(long position, byte[] buffer, int offset, int len) {
			synchronized (BoxMemoryStreamConfig.this) {
				if (position + len > length) {
					SetLength(position + len);
				}
				System.arraycopy(buffer, offset, data, (int) position, len);
			}
		}

		@Override
		public long Length() {
			return length;
		}

		@Override
		public void SetLength(long newLength) {
			synchronized (BoxMemoryStreamConfig.this) {
				if (newLength > data.length) {
					// Growth at least doubles the capacity, so repeated appends copy rarely: a
					// 100-byte array asked for 120 becomes 200.
					data = Arrays.copyOf(data, (int) Math.max(newLength, data.length * 2L));
				} else if (newLength < length) {
					// Shrinking zeroes the dropped tail, so a later regrow reads zeros rather than
					// stale bytes.
					Arrays.fill(data, (int) newLength, length, (byte) 0);
				}
				length = (int) newLength;
			}
		}

		@Override
		public void Flush() {
		}

		@Override
		public void close() {
		}
	}
}
