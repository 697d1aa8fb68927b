package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

/**
 * Trace output through BoxSystem.performance; it prints only when PrintEnable is set.
 */
public final class Trace {
	public static final Logger.Category Log = new Logger.Category("trace", false);

	public static void log(String format, Object[] args) {
		Logger.log(BoxSystem.performance.MessageFormat(format, args));
	}

	public static final class Check {
		public static void sizeExceeded(int pageSize, int needed) {
			// Only logs; the caller decides what happens to the oversized value.
			Logger.log("value of " + needed + " bytes exceeds its page of " + pageSize);
		}
	}
}
