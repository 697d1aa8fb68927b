/*
 * Maps each stream name to a file under one static folder shared by every instance, and wraps that
 * file in an IBStream. Each read or write on the stream seeks to the given position first. Root
 * changes the folder for all later streams, so it has to be called before streams are created.
 * Checked IOExceptions come back out unchecked through Errors.rethrow.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.Errors;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streams are files under RootPath.
 */
public class BoxFileStreamConfig extends DatabaseConfig {
	/**
	 * Empty (the working directory) or a folder path ending in a separator.
	 */
	public static String RootPath = "";

	/**
	 * Sets the folder of every file database; null keeps the current one.
	 */
	public static void Root(String root) {
		if (root != null) {
			// A separator is added so that RootPath + name forms a path: "db" becomes "db/" on
			// Unix, while an empty root stays empty and resolves against the working directory.
			RootPath = root.isEmpty() || root.endsWith(File.separator) ? root : root + File.separator;
		}
	}

	public BoxFileStreamConfig() {
	}

	@Override
	public IBStream CreateStream(String k, StreamAccess rwMode) {
		try {
			// Read access uses mode "r", which fails if the file is missing. Any other access uses
			// "rw", which creates the file.
			return new FileStream(new RandomAccessFile(RootPath + k, rwMode == StreamAccess.Read ? "r" : "rw"));
		} catch (IOException e) {
			return Errors.rethrow(e);
		}
	}

	@Override
	public boolean ExistsStream(String k) {
		return new File(RootPath + k).exists();
	}

	private static final class FileStream implements IBStream {
		private final RandomAccessFile file;

		FileStream(RandomAccessFile file) {
			this.file = file;
		}

		@Override
		public int Read(long position, byte[] buffer, int offset, int length) {
			try {
				// Seeking first makes each call independent of where the last one left the file
				// pointer. The read may return fewer bytes than asked for, or -1 at end of file.
				file.seek(position);
				return file.read(buffer, offset, length);
			} catch (IOException e) {
				return Errors.rethrow(e);
			}
		}

		@Override
		public void Write(long position, byte[] buffer, int offset, int length) {
			try {
				file.seek(position);
				file.write(buffer, offset, length);
			} catch (IOException e) {
				Errors.rethrow(e);
			}
		}

		@Override
		public long Length() {
			try {
				return file.length();
			} catch (IOException e) {
				return Errors.rethrow(e);
			}
		}

		@Override
		public void SetLength(long length) {
			try {
				file.setLength(length);
			} catch (IOException e) {
				Errors.rethrow(e);
			}
		}

		@Override
		public void Flush() {
			try {
				// sync forces the written bytes down to the storage device, not only into the
				// operating system's cache.
				file.getFD().sync();
			} catch (IOException e) {
				Errors.rethrow(e);
			}
		}

		@Override
		public void close() throws IOException {
			file.close();
		}
	}
}
