/*
 * CursorIterable calls openCursor once for each iterator it hands out.
 */
package zalsaTix.bytecodes;

public interface CursorSource<T>
{
        Cursor<T> openCursor();
}
