/*
 * Row map for Local-typed tables: a HashMap sized from DictionaryCount whose put, putAll and
 * remove call Errors.raise once Readonly() has been called. hashCode and equals defer to the
 * attached BEntity, so Entity must be set before hashing or comparing.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;

import java.util.HashMap;
import java.util.Map;

public final class Local extends HashMap<String, Object> {
    private static final long serialVersionUID = 5740128113871630126L;

    public Local() {
        super(GlobalDatabaseConfig.C.DictionaryCount);
    }

    public void Readonly() {
        this.isReadonly = true;
    }

    private boolean isReadonly = false;

    private void checkReadonly() {
        if (this.isReadonly) {
            Errors.raise("Readonly, clone()");
        }
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        checkReadonly();
        super.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        checkReadonly();
        return super.remove(key);
    }

    @Override
    public Object put(String key, Object value) {
        checkReadonly();
        // Keys are interned, so equal key strings share one instance.
        return super.put(key.intern(), value);
    }

    /**
     * Returns a plain mutable HashMap without the read-only flag or Entity, which is how a
     * read-only row is edited.
     */
    @Override
    public HashMap<String, Object> clone() {
        return new HashMap<String, Object>(this);
    }

    public BEntity Entity;

    @Override
    public int hashCode() {
        return Entity.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        Local l = (Local) obj;
        return Entity.equals(l.Entity);
    }
}
