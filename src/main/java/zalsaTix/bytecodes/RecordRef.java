package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;

/**
 * Pairs a record's meta key with the value it was looked up by. The stored bytes are read through
 * the transaction's record access on demand.
 */
public final class RecordRef {
    private final PageMeta key;
    private final Object value;
    private final Object[] values;

    public static RecordRef forValue(PageMeta key, Object value) {
        return new RecordRef(key, value);
    }

    public RecordRef(PageMeta key, Object value) {
        this.key = key;
        this.value = value;
        // values aliases value only when value is an Object[]; for any other value, including
        // null, it stays null.
        if (value instanceof Object[]) {
            this.values = (Object[]) value;
        } else {
            this.values = null;
        }
    }

    public Object[] getValues() {
        return values;
    }

    public PageMeta getKey() {
        return key;
    }

    public long getAppId() {
        return key.offset;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The read-only Local is cached on the page's value object, so repeated calls for the same
     * key return the same instance.
     */
    public Local toLocal(Transaction t) {
        RecordAccess.ByteArrayValue source = t.getAccess().readValue(key);
        Local l = source.local;
        if (l == null) {
            // Build a read-only Local once and cache it on the value
            l = ByteTool.ObjectConvert(Local.class, source.getBytes());
            BEntity entity = new BEntity();
            entity.AppID = key.offset;
            entity.ActionType_2 = ActionType.SelectByKey;
            entity.Key = FNoneObject.Value;
            entity.Value = source.getBytes();
            l.Entity = entity;
            l.Readonly();
            source.local = l;
            return l;
        }
        return l;
    }

    private BEntity toEntity(Transaction t) {
        BEntity entity = new BEntity();
        entity.AppID = this.key.offset;
        entity.ActionType_2 = ActionType.SelectByKey;
        entity.Key = this.value;
        entity.Value = this.getBytes(t);
        return entity;
    }

    private <T> T fetch(Class<T> type, Transaction t) {
        RecordAccess.ByteArrayValue value = t.getAccess().readValue(key);
        return ByteTool.ObjectConvert(type, value.getBytes());
    }

    public <T> T get(Class<T> type, Transaction t, boolean matchLocal) {
        if (matchLocal) {
            // The key is queued before the type dispatch, so even an Object.class request
            // registers it.
            t.getStore().addPendingKey(this.key);
        }

        // Object.class returns the value this ref was built with, not decoded bytes. Refs made by
        // Transaction.read carry null, so they yield null here.
        if (type == Object.class) {
            return (T) this.value;
        }
        if (type == Local.class) {
            return (T) this.toLocal(t);
        }
        if (type == BEntity.class) {
            return (T) this.toEntity(t);
        }

        return fetch(type, t);
    }

    public byte[] getBytes(Transaction t) {
        return t.getAccess().readBytes(key);
    }

}
