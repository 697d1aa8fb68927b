/*
 * Holds fixed named conditions and one logging path: a Category either throws an
 * IllegalStateException with its text or logs it through BoxSystem.performance, as its raises flag
 * says.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

/**
 * Named conditions. A raising category throws from report and write; the others only log.
 * raise and fail always throw.
 */
public final class Logger {
	public static final Category Closed = new Category("transaction closed", true);
	public static final Category closedError = new Category("database closed", true);
	public static final Category Missing = new Category("no such table", true);
	public static final Category Race = new Category("transaction changed while a cursor was open", true);
	public static final Category Unstrict = new Category("change on a non-primary database", false);
	public static final Category unsupportedValue = new Category("value cannot be indexed", false);
	public static final Category typeMismatch = new Category("node type mismatch", true);
	public static final Category invalidName = new Category("invalid name", true);

	public static void log(String message) {
		BoxSystem.performance.Print(message);
	}

	public static final class Category {
		private final String name;
		private final boolean raises;

		public Category(String name, boolean raises) {
			this.name = name;
			this.raises = raises;
		}

		private String text(Object[] args) {
			StringBuilder sb = new StringBuilder(name);
			for (int i = 0; i < args.length; i++) {
				// With args a and b, "invalid name" becomes "invalid name: a, b"; no args leave
				// the bare name.
				sb.append(i == 0 ? ": " : ", ").append(args[i]);
			}
			return sb.toString();
		}

		public void report(Object... args) {
			// Discards the null that write returns for a category that does not raise.
			write(args);
		}

		public Object write(Object... args) {
			if (raises) {
				throw new IllegalStateException(text(args));
			}
			log(text(args));
			return null;
		}

		/**
		 * Throws with the bare name whatever raises says; the generic return lets the call stand
		 * as a value of any type.
		 */
		public <T> T raise() {
			throw new IllegalStateException(name);
		}

		public <T> T fail(Object[] args) {
			throw new IllegalStateException(text(args));
		}
	}
}
