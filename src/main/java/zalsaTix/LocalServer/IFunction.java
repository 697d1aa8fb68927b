/*
 * Callback that takes a depth and a parameter array and returns a result.
 */
package zalsaTix.LocalServer;

public interface IFunction {
    Object execute(int depth, Object[] parameters);
}
