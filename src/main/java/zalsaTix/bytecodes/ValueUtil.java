package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.util.Objects;

public final class ValueUtil {
	/**
	 * Null-safe, and deep for arrays.
	 */
	public static boolean equal(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	/**
	 * Orders keys and query values: null first; numbers by value across their types; strings by
	 * GlobalDatabaseConfig.StringComparison when it is set; arrays element by element; other
	 * values of one class by their natural order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		// The same reference, including two nulls, is equal before any type check.
		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			return a == null ? -1 : 1;
		}
		if (a instanceof Object[] && b instanceof Object[]) {
			Object[] x = (Object[]) a, y = (Object[]) b;
			for (int i = 0; i < x.length && i < y.length; i++) {
				int c = compare(x[i], y[i]);
				if (c != 0) {
					return c;
				}
			}
			// A prefix orders first, so [1, 2] comes before [1, 2, 3].
			return Integer.compare(x.length, y.length);
		}
		if (a instanceof Number && b instanceof Number) {
			// Integral pairs compare as long to stay exact; any other pair goes through double, so
			// 2 against 2.5 gives -1.
			if (isIntegral(a) && isIntegral(b)) {
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			}
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String && b instanceof String && GlobalDatabaseConfig.StringComparison != null) {
			return GlobalDatabaseConfig.StringComparison.compare((String) a, (String) b);
		}
		// Values of different classes not covered above are refused, for example a String with a
		// Boolean.
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return Errors.fail("cannot compare " + a.getClass().getName() + " with " + b.getClass().getName());
	}

	private static boolean isIntegral(Object n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}
}
