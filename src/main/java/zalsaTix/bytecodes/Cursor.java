/*
 * Forward cursor read by CursorIterable and SimpleList: moveNext advances, current reads.
 */
package zalsaTix.bytecodes;

public interface Cursor<T>
{
        T current();

        boolean moveNext();

        void reset();
}
