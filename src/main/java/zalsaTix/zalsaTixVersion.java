/*
 * Holds the integer Version and a fixed compiled-version string.
 */
package zalsaTix;

public final class zalsaTixVersion {
	public final static int Version = 1;

	private final static int cVer = 32;

	public final static String CompiledVersion()
	{
		return "1  -600 -32";
	}
}
