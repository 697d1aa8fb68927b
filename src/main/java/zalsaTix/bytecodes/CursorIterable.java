/*
 * Adapts a CursorSource to Iterable: each iterator opens a new cursor, hasNext advances it and
 * next reads its current element.
 */
package zalsaTix.bytecodes;

import java.util.Iterator;

public final class CursorIterable<T> implements Iterable<T>
{
        final CursorSource<T> source;

        public CursorIterable(CursorSource<T> source)
        {
                this.source = source;
        }

        public static <T> Iterable<T> wrap(CursorSource<T> source)
        {
                // A source that is already Iterable is returned as is, so its own iterator is used
                // rather than a cursor.
                if (source instanceof Iterable)
                {
                        return (Iterable<T>) source;
                }
                else
                {
                        return new CursorIterable<T>(source);
                }
        }

        @Override
        public Iterator<T> iterator()
        {
                return (new CursorIterator<T>(source.openCursor()));
        }

        static final class CursorIterator<T> implements Iterator<T>
        {
                final Cursor<T> cursor;

                public CursorIterator(Cursor<T> cursor)
                {
                        this.cursor = cursor;
                }

                @Override
                public boolean hasNext()
                {
                        // Advancing happens here, so hasNext must be called exactly once before
                        // each next; calling it twice skips an element.
                        return cursor.moveNext();
                }

                @Override
                public T next()
                {
                        return cursor.current();
                }

                @Override
                public void remove()
                {
                        // Removal is not supported and calls Errors.fail.
                        Errors.fail();
                }
        }

}
