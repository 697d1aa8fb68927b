/*
 * Wraps an ArrayList with constructors from arrays, collections, iterables and cursor sources, and
 * adds in-place sorting with an optional OrderComparator and a cursor over its items. It is itself
 * a CursorSource and an Iterable, so CursorIterable.wrap returns it as is and iterates it through
 * its own Iterator. The static helpers toText and toList render values as text and turn iterables
 * into lists.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class SimpleList<T> implements CursorSource<T>, Iterable<T>
{
        private final ArrayList<T> items;

        public Collection<T> asCollection()
        {
                // Returns the backing list itself, so changes through it show in this SimpleList.
                return items;
        }

        public SimpleList()
        {
                items = new ArrayList<T>();
        }

        public SimpleList(int size)
        {
                items = new ArrayList<T>(size);
        }

        @SuppressWarnings("unchecked")
        public SimpleList(SimpleList<T> ref)
        {
                // ArrayList.clone copies the element references, so the new list can grow or
                // shrink on its own while sharing the items.
                this.items = (ArrayList<T>) ref.items.clone();
        }

        public SimpleList(Collection<T> ref)
        {
                items = new ArrayList<T>(ref);
        }

        public SimpleList(CursorSource<T> cursor)
        {
                this();
                // A null source gives an empty list; an Iterable source is read through its own
                // iterator.
                if (cursor != null)
                {
                        for (T item : CursorIterable.wrap(cursor))
                        {
                                items.add(item);
                        }
                }
        }

        public SimpleList(T[] items)
        {
                this.items = new ArrayList<T>();
                // A null array likewise gives an empty list.
                if (items != null)
                {
                        for (T item : items)
                        {
                                this.items.add(item);
                        }
                }
        }

        public SimpleList(Iterable<T> iter)
        {
                this();
                addAll(iter);
        }

        @Override
        public String toString()
        {
                return items.toString();
        }

        @Override
        public Iterator<T> iterator()
        {
                return (items.iterator());
        }

        public int size()
        {
                return items.size();
        }

        public void add(T item)
        {
                items.add(item);
        }

        public void removeItem(T item)
        {
                // Removes the first element equal to item; unlike removeAt, it never treats a
                // Short or Integer as an index.
                items.remove(item);
        }

        public T[] toArray(Class<T> cls)
        {
                // Sizing the array exactly lets ArrayList.toArray fill it and return it rather
                // than allocating another.
                T[] a = (T[]) Array.newInstance(cls, items.size());
                return items.toArray(a);
        }

        public void sort()
        {
                // Without a comparator the items must be Comparable, or Arrays.sort throws
                // ClassCastException; DataPage sorts Short slot numbers this way.
                sort(null);
        }

        public void sort(final OrderComparator<T> keyCompare)
        {
                sortList(items, keyCompare);
        }

        public T get(int index)
        {
                return items.get(index);
        }

        public void set(int index, T item)
        {
                items.set(index, item);
        }

        public void insert(int index, T item)
        {
                items.add(index, item);
        }

        private static <E> void sortList(List<E> list, final OrderComparator<E> keyCompare)
        {
                // Sorts a copy in an Object array and writes it back with set, so the list keeps
                // its size and backing object; Arrays.sort on objects is stable, so equal items
                // keep their relative order.
                Object[] a = list.toArray();
                if (keyCompare == null)
                {
                        Arrays.sort(a);
                }
                else
                {
                        Arrays.sort(a, new Comparator<Object>()
                        {

                                @Override
                                public int compare(Object o1, Object o2)
                                {
                                        return keyCompare.compare((E) o1, (E) o2);
                                }

                        });
                }
                for (int i = 0; i < a.length; i++)
                {
                        list.set(i, (E) a[i]);
                }
        }

        public void removeAt(int index)
        {
                items.remove(index);
        }

        public boolean contains(T item)
        {
                return items.contains(item);
        }

        public void clear()
        {
                items.clear();
        }

        public void addAll(Iterable<T> iter)
        {
                // Another SimpleList is appended in one call from its backing list; any other
                // iterable is walked item by item.
                if (!(iter instanceof SimpleList))
                {
                        for (T item : iter)
                        {
                                items.add(item);
                        }
                }
                else
                {
                        items.addAll(((SimpleList<T>) iter).items);
                }
        }

        @Override
        public Cursor<T> openCursor()
        {
                return new SimpleListCursor();
        }

        class SimpleListCursor implements Cursor<T>
        {
                /**
                 * Starts at -1, so moveNext must return true before current is called; after
                 * moveNext returns false, current passes an out-of-range index to items.get and
                 * throws. The cursor reads the live list, so changes made during iteration are
                 * seen.
                 */
                int index;

                SimpleListCursor()
                {
                        reset();
                }

                @Override
                public T current()
                {
                        return items.get(index);
                }

                @Override
                public boolean moveNext()
                {
                        if (++index < items.size())
                        {
                                return true;
                        }
                        return false;
                }

                @Override
                public void reset()
                {
                        index = -1;
                }
        }

        public static String toText(Object o)
        {

                // Object arrays render recursively as [a,b], nested arrays included; null becomes
                // "[NULL]", byte arrays go through ObjectDumper.toDisplayString, and anything else
                // uses toString. For example, {1, null} gives [1,[NULL]].
                if (o instanceof Object[])
                {
                        var sb = new StringBuilder();
                        sb.append("[");
                        for (Object e : (Object[]) o)
                        {
                                {
                                        // The "[" is the only character before the first element,
                                        // so a length over 1 means an element has already been
                                        // written.
                                        if (sb.length() > 1)
                                        {
                                                sb.append(",");
                                        }
                                        sb.append(toText(e));
                                }
                        }
                        sb.append("]");
                        return sb.toString();
                }
                if (o == null)
                {
                        o = "[NULL]";
                }
                return o instanceof byte[] ? ObjectDumper.toDisplayString((byte[]) o) : o.toString();
        }

        public static @SuppressWarnings("unchecked") <T> Iterable<T> toList(Iterable<T> q)
        {
                if (q == null)
                {
                        return q;
                }
                // An ArrayList is returned without copying, and so is null; anything else,
                // including a SimpleList, is copied into a new ArrayList with initial capacity 64.
                if (q instanceof ArrayList)
                {
                        return q;
                }
                ArrayList<T> items = new ArrayList<T>(64);
                for (T t : q)
                {
                        items.add(t);
                }
                return items;
        }
}
