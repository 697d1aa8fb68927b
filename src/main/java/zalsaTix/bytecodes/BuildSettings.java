package zalsaTix.bytecodes;

/**
 * Options for translating a query; the language has none yet.
 */
public final class BuildSettings {
}
