/*
 * Wraps a HashMap so that putNew and require call Errors.fail on a duplicate or missing key, while
 * the other methods pass straight through. The map reference is volatile, and copyAndPut swaps in
 * a new map instead of changing the current one. The views from asMap, keys, values and iterator
 * are live views of whichever map was current when they were taken.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CheckedMap<K, V> implements Iterable<Map.Entry<K, V>>
{
        private volatile HashMap<K, V> m;

        public CheckedMap()
        {
                m = new HashMap<K, V>();
        }

        public CheckedMap(HashMap<K, V> m)
        {
                // Wraps the given map itself, so later changes through either reference show in
                // both.
                this.m = m;
        }

        public CheckedMap(CheckedMap<K, V> src)
        {
                // Copies src's current entries into a new map; the keys and values themselves are
                // shared.
                m = new HashMap<K, V>(src.m);
        }

        public CheckedMap(int size)
        {
                m = new HashMap<K, V>(size);
        }

        public final Map<K, V> asMap()
        {
                return m;
        }

        public final V get(K key)
        {
                return m.get(key);
        }

        public final boolean containsKey(K key)
        {
                return m.containsKey(key);
        }

        public final void putNew(K key, V val)
        {
                if (key == null)
                {
                        Errors.fail();
                }

                // put returns the previous value, so a key already mapped to null passes this
                // check.
                if (m.put(key, val) != null)
                {
                        Errors.fail("MapA");
                }
        }

        public final V require(K key)
        {
                // A key mapped to null counts as missing here, just like an absent key.
                var val = m.get(key);
                if (val == null)
                {
                        Errors.fail("MapI");
                }
                return val;
        }

        public final void put(K key, V val)
        {
                m.put(key, val);
        }

        public final int size()
        {
                return m.size();
        }

        public final Set<K> keys()
        {
                return m.keySet();
        }

        public final Collection<V> values()
        {
                return m.values();
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
                return m.entrySet().iterator();
        }

        public final void remove(K key)
        {
                m.remove(key);
        }

        public final void copyAndPut(K key, V val)
        {
                // Builds a new map and replaces the reference, so code still holding the old map
                // through asMap, keys or iterator keeps the old contents. With 10 entries the new
                // map starts with capacity 44.
                HashMap<K, V> nm = new HashMap<K, V>((m.size() + 1) * 4);
                nm.putAll(m);
                nm.put(key, val);
                m = nm;
        }

        public final void clear()
        {
                m.clear();
        }

}
