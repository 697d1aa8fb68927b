/*
 * Reads an input stream to its end, handing any IOException to Errors.rethrow.
 */
package zalsaTix.bytecodes;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
	public static byte[] readAll(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			return Errors.rethrow(e);
		}
	}
}
