/*
 * Declares two shared Logger categories, each built with a message text and false as its second
 * argument.
 */
package zalsaTix.bytecodes;

/**
 * Warnings only: neither category throws.
 */
public final class Diagnostics {
	public static final Logger.Category BufferGrowth = new Logger.Category("buffer grew", false);
	public static final Logger.Category UnsupportedType = new Logger.Category("member type not supported", false);
}
