/*
 * Identity test; DataPage implements it, and pages match when they share a meta.
 */
package zalsaTix.bytecodes;

public interface Matcher<T>
{
        boolean sameAs(T another);
}
