/*
 * Reads and writes named values on objects through one interface, whether the object is a map or a
 * plain bean. accessorFor picks the accessor per class: HashMap and Local share one static
 * MapAccessor, other Map types get their own MapAccessor, and any other class gets a BeanAccessor,
 * which builds its property table by reflection once and is then kept in a class-keyed cache.
 * MapAccessor treats the map's keys as names, while BeanAccessor exposes public instance fields
 * and getter/setter pairs found up the superclass chain. Callers then use getNames, getValue,
 * setValue and typeOf with a target object.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.NotColumn;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class Accessor {
    /**
     * Built accessors keyed by class; entries are added after a miss, and the two shortcut types
     * of accessorFor are never stored here.
     */
    private static final CheckedMap<Class<?>, Accessor> accessorCache = new CheckedMap<>();
    /**
     * Shared accessor for HashMap and Local; it is built with HashMap.class, so the bean scan in
     * its constructor stops at once and finds no members.
     */
    public static final MapAccessor<HashMap<String,Object>> mapAccessor = new MapAccessor<>(HashMap.class);

    public static Accessor accessorFor(Class<?> type)
    {
        if (type == HashMap.class || type == Local.class)
        {
            return mapAccessor;
        }
        // On a miss the accessor is built first, which for a bean runs the whole reflection scan,
        // and then stored under the class so later calls reuse it.
        Accessor accessor = accessorCache.get(type);
        if (accessor == null) {
            if (isMapType(type)) {
                accessor = new MapAccessor<>(type);
            } else {
                accessor = new BeanAccessor<>(type);
            }
            accessorCache.copyAndPut(type, accessor);
        }
        return accessor;
    }

    /**
     * True for HashMap, Local and any class assignable to Map, such as a subclass of TreeMap.
     */
    public static boolean isMapType(Class<?> type) {
        if (type == HashMap.class || type == Local.class) {
            return true;
        }
        return Map.class.isAssignableFrom(type);
    }

    public abstract Collection<String> getNames(Object target);

    public abstract Object getValue(Object target, String name);

    /**
     * Returns whether the value was stored.
     */
    public abstract boolean setValue(Object target, String name, Object value);

    /**
     * Type of the named value, or null when the accessor cannot tell.
     */
    public abstract Class<?> typeOf(Object target, String name);

    /**
     * Returns a reusable getter for the named member; MapAccessor does not support this and calls
     * Errors.fail.
     */
    public abstract ValueGetter getMember(Object target, String name);

    public interface ValueGetter {
        Object getValue(Object target);
    }

    public static final class MapAccessor<T extends Map<String, Object>> extends BeanAccessor<T> {
        /**
         * Optional name-to-default table read by typeOf only when no target is given; an entry may
         * hold a Class or a sample value.
         */
        public static CheckedMap<String, Object> defaults;

        public MapAccessor(Class<?> type) {
            super(type);
        }

        @Override
        public Collection<String> getNames(Object target) {
            // Names are the live key set of the given map.
            return ((Map) target).keySet();
        }

        @Override
        public ValueGetter getMember(Object target, String name) {
            return (ValueGetter) Errors.fail();
        }

        @Override
        public Object getValue(Object target, String name) {
            return ByteTool.BGetValue((Map) target, name);
        }

        @Override
        public boolean setValue(Object target, String name, Object value) {
            ((Map) target).put(name, value);
            // Any key is accepted, so a map store always reports success.
            return true;
        }

        @Override
        public Class<?> typeOf(Object target, String name) {
            // Without a target, the type comes first from a scanned field or getter of the map
            // class, then from defaults: a Long default gives primitive long, a Class default is
            // returned as is, and any other value gives its runtime class.
            if (target == null) {
                Class<?> r = super.typeOf(target, name);
                if (r != null) {
                    return r;
                }
                if (defaults != null) {
                    Object d = defaults.get(name);
                    if (d instanceof Long) {
                        return long.class;
                    } else if (d != null) {
                        return d instanceof Class
                                ? (Class) d : d.getClass();
                    }
                }
                // Neither lookup found a type; as for a bean, an unknown name gives null.
                return null;
            }
            // With a target the type comes from the stored value: a missing key or a null value
            // gives NullValue.class, and a Long gives long.class, so {"id": 5L} yields long for
            // "id"; other values give their runtime class.
            Object r = ((Map) target).get(name);
            if (r == null) {
                return NullValue.class;
            }
            if (r instanceof Long) {
                return long.class;
            }
            return r.getClass();
        }

    }

    /**
     * Exposes public, non-static fields and getter/setter pairs of a class and its superclasses as
     * named members, leaving out anything marked NotColumn.
     */
    static class BeanAccessor<T> extends Accessor {
        /**
         * Property table keyed by name; after construction every key is an interned string.
         */
        final CheckedMap<String, PropertyMember> members = new CheckedMap<>(64);
        /**
         * Member names sorted once in the constructor; the same collection is returned for every
         * target.
         */
        final Collection<String> names;

        /**
         * One property: either a field, or a getter with its matching setter. getValue reads the
         * field when one is set, otherwise invokes the getter, and passes any failure to
         * Errors.rethrow.
         */
        final class PropertyMember implements ValueGetter {
            public Field field;
            public Method getter;
            public Method setter;

            @Override
            public Object getValue(Object target) {
                try {
                    if (this.field != null) {
                        return this.field.get(target);
                    } else {
                        return this.getter.invoke(target);
                    }
                } catch (Throwable e) {
                    return Errors.rethrow(e);
                }
            }
        }

        /**
         * A member is left out when it is not public, is static, or carries the NotColumn
         * annotation.
         */
        private static boolean isExcluded(AccessibleObject member) {
            int mo = 0;
            if (member instanceof Method) {
                mo = ((Method) member).getModifiers();
            } else {
                mo = ((Field) member).getModifiers();
            }
            if (!Modifier.isPublic(mo) || Modifier.isStatic(mo)) {
                return true;
            }
            NotColumn annotation = member.getAnnotation(NotColumn.class);
            if (annotation != null) {
                return true;
            }
            return false;
        }

        private static boolean isSpecialType(Class<?> type) {
            // A type the key codec maps to FUNCTION is reported as unsupported and then skipped.
            if (KeyCodec.forClass(type) == KeyCodec.FUNCTION) {
                Diagnostics.UnsupportedType.report(type.getName());
                return true;
            }
            return false;
        }

        public BeanAccessor(Class<?> type) {
            try {
                // Walks from the class up to, but not including, Object or HashMap; a name already
                // taken at a subclass level is kept, so a subclass member hides a superclass one
                // of the same name.
                while (type != Object.class && type != HashMap.class) {
                    Field[] fields = type.getDeclaredFields();
                    Method[] methods = type.getDeclaredMethods();
                    for (Field field : fields) {
                        String name = field.getName();
                        if (this.members.containsKey(name)) {
                            continue;
                        }
                        if (isExcluded(field)) {
                            continue;
                        }
                        if (isSpecialType(field.getType())) {
                            continue;
                        }
                        PropertyMember pm = new PropertyMember();
                        pm.field = field;
                        this.members.putNew(name, pm);
                    }

                    // Candidate getters of this level: methods with no parameters and a return
                    // type other than Object, keyed by method name.
                    CheckedMap<String, Method> getters = new CheckedMap<>();

                    for (Method method : methods) {
                        if (method.getParameterTypes().length != 0) {
                            continue;
                        }
                        if (method.getReturnType() == Object.class) {
                            continue;
                        }
                        if (isExcluded(method)) {
                            continue;
                        }
                        if (isSpecialType(method.getReturnType())) {
                            continue;
                        }
                        getters.putNew(method.getName(), method);
                    }
                    // For each candidate, a public setter taking the getter's return type is
                    // looked up, first under the getter's own name, then as set plus the rest
                    // after stripping get, then after stripping is. For example, getPrice with
                    // setPrice(double) yields the member Price, and isActive with
                    // setActive(boolean) yields Active.
                    for (Map.Entry<String, Method> e : getters) {
                        String name = e.getKey();
                        Method setter = null;
                        try {
                            setter = type.getMethod(name, e.getValue().getReturnType());
                        } catch (Exception se) {
                        }
                        if (setter == null && name.startsWith("get")) {
                            name = new String(name.substring(3));
                            try {
                                setter = type.getMethod("set" + name, e.getValue().getReturnType());
                            } catch (Exception se) {
                            }
                        }
                        if (setter == null && name.startsWith("is")) {
                            name = new String(name.substring(2));
                            try {
                                setter = type.getMethod("set" + name, e.getValue().getReturnType());
                            } catch (Exception se) {
                            }
                        }
                        // The check uses the stripped name, so a field already stored under that
                        // exact name, at this level or a subclass level, wins over the getter
                        // pair.
                        if (this.members.containsKey(name)) {
                            continue;
                        }
                        // Getters without a matching public setter are dropped, so read-only
                        // properties are not exposed.
                        if (setter == null) {
                            continue;
                        }
                        if (isExcluded(setter)) {
                            continue;
                        }
                        PropertyMember pm = new PropertyMember();
                        pm.getter = e.getValue();
                        pm.setter = setter;
                        this.members.putNew(name, pm);
                    }
                    // A class marked NotColumn still contributes its own members, but the walk
                    // stops there and its superclasses are not scanned.
                    if (type.getAnnotation(NotColumn.class) != null) {
                        break;
                    }
                    type = type.getSuperclass();
                }

            } catch (Throwable e) {
                Errors.rethrow(e);
            }
            {
                // Rebuilds the table so that each key is the interned copy of its name.
                CheckedMap<String, PropertyMember> m = new CheckedMap<>(this.members);
                this.members.clear();
                for (Map.Entry<String, PropertyMember> e : m) {
                    this.members.putNew(e.getKey().intern(), e.getValue());
                }
                m = null;
            }
            SimpleList<String> names = new SimpleList<>(this.members.keys());
            names.sort();
            this.names = names.asCollection();
        }

        @Override
        public Collection<String> getNames(Object target) {
            return this.names;
        }

        /**
         * Returns the field for a field member, otherwise its getter, or null for an unknown name.
         */
        public AccessibleObject getAccessible(Object target, String name) {
            PropertyMember member = this.members.get(name);
            if (member == null) {
                return null;
            }
            if (member.field != null) {
                return member.field;
            }
            return member.getter;
        }

        /**
         * Gives the declared type of the field or getter; the target is not used.
         */
        @Override
        public Class<?> typeOf(Object target, String name) {
            PropertyMember member = this.members.get(name);
            if (member != null) {
                if (member.field != null) {
                    return member.field.getType();
                }
                return member.getter.getReturnType();
            }
            return null;
        }

        @Override
        public ValueGetter getMember(Object target, String name) {
            PropertyMember m = this.members.get(name);
            if (null != m) {
                return m;
            }
            return m;
        }

        /**
         * An unknown name yields FNoneObject.Value rather than null, so callers can tell an absent
         * member from a member that holds null.
         */
        @Override
        public Object getValue(Object target, String name) {
            ValueGetter m = getMember(target, name);
            if (null != m) {
                return m.getValue(target);
            }
            return FNoneObject.Value;
        }

        /**
         * Tries the raw value first; if the field set or setter call throws anything, the value is
         * passed to TypeConverter.convert with the declared type and the store is tried once more.
         * For example, a String given for an int field fails the first Field.set and is then
         * converted. A setter that throws is invoked a second time with the converted value.
         * Returns false when the second attempt also throws or the name is unknown.
         */
        @Override
        public boolean setValue(Object target, String name, Object value) {
            PropertyMember member = this.members.get(name);
            if (member != null) {
                try {
                    if (member.field != null) {
                        member.field.set(target, value);
                    } else {
                        member.setter.invoke(target, value);
                    }
                } catch (Throwable e) {
                    try {
                        if (member.field != null) {
                            Object vg = TypeConverter.convert(value, member.field.getType());
                            member.field.set(target, vg);
                        } else {
                            Object vg = TypeConverter.convert(value, member.getter.getReturnType());
                            member.setter.invoke(target, vg);
                        }
                    } catch (Throwable ee) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }
}
