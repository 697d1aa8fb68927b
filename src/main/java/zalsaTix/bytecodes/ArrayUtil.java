package zalsaTix.bytecodes;

import java.util.Arrays;

public final class ArrayUtil {
	/**
	 * a followed by b, in an array of a's runtime type.
	 */
	@SafeVarargs
	public static <T> T[] combine(T[] a, T... b) {
		// copyOf keeps a's runtime component type, so a String[] stays a String[]. Combining [x]
		// with [y, z] gives [x, y, z].
		T[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * a without its first n elements.
	 */
	public static <T> T[] dropFirst(T[] a, int n) {
		// n equal to the length gives an empty array; n past the length throws
		// ArrayIndexOutOfBoundsException.
		return Arrays.copyOfRange(a, n, a.length);
	}
}
