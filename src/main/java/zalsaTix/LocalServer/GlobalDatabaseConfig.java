/*
 * Process-wide tuning: two mutable cache sizes that DB.minConfig lowers, fixed limits in C, and an
 * optional string comparator that stays null until set.
 */
package zalsaTix.LocalServer;

import java.util.Comparator;

public final class GlobalDatabaseConfig {
    public static int Cache_SwapFileBuffer = 1024 * 512;
    public static int Cache_DynamicObjectLength = 1024 * 16;

    public static final class C {
        public static final int DictionaryCount = 1 << 5;
        public static final int MaxTableNameLength = 32;
        public static final String zalsaTix = "zalsaTix";
        public static final int MinBlockSize = 32;
        public static final short UpdateIncrementPos = 1 << 10;
    }

    public static Comparator<String> StringComparison = null;
}
