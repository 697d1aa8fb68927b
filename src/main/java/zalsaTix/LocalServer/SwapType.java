/*
 * A single-constant enum; Last is its only value.
 */
package zalsaTix.LocalServer;

public enum SwapType {
	Last
}
