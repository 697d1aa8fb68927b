/*
 * Base for an action on one value that returns nothing.
 */
package zalsaTix.bytecodes;

public abstract class Callback<A> {

    public abstract void accept(A a);

}
