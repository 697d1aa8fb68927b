package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

public final class Buffers {
	/**
	 * Names reported once when a buffer tagged with setSlot(i) first grows.
	 */
	public static String[] slotNames = new String[8];

	/**
	 * A growable buffer starting at GlobalDatabaseConfig.Cache_DynamicObjectLength bytes.
	 */
	public static BufferStream newDynamicBuffer() {
		// Each call makes a fresh buffer, sized from the config value at call time.
		return new BufferStream(GlobalDatabaseConfig.Cache_DynamicObjectLength);
	}
}
