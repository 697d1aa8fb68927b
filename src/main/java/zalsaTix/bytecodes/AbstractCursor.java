/*
 * Base for cursors: subclasses set current in moveNext, using the held source and queue; reset
 * calls Errors.fail.
 */
package zalsaTix.bytecodes;

public abstract class AbstractCursor<C, S, T> implements Cursor<T> {
    protected C source;
    protected SimpleQueue<S> queue = new SimpleQueue<>();
    protected T current;

    @Override
    public T current() {
        return this.current;
    }

    @Override
    public abstract boolean moveNext();

    @Override
    public void reset() {
        Errors.fail();
    }
}
