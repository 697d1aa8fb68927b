package zalsaTix.bytecodes;

/**
 * Every method throws and never returns; the generic result lets callers write "return
 * Errors.fail()". fail, failWith and raise throw a new error; rethrow, wrap and the Throwable
 * overloads throw the given one, wrapping a checked exception.
 */
public final class Errors {
	public static <T> T fail() {
		throw new IllegalStateException("fail");
	}

	public static <T> T fail(String message) {
		throw new IllegalStateException(message);
	}

	/**
	 * The Throwable overloads throw the given exception, not a new one.
	 */
	public static <T> T fail(Throwable e) {
		return rethrow(e);
	}

	public static <T> T failWith(String message) {
		return fail(message);
	}

	public static <T> T raise() {
		return fail();
	}

	public static <T> T raise(String message) {
		return fail(message);
	}

	public static <T> T raise(Throwable e) {
		return rethrow(e);
	}

	public static <T> T wrap(Throwable e) {
		return rethrow(e);
	}

	public static <T> T rethrow(Throwable e) {
		// Runtime exceptions and errors are thrown unchanged; anything else is wrapped with it as
		// the cause.
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		throw new RuntimeException(e);
	}
}
