/*
 * Helpers for inspection: toPropertyMap copies each name the class's Accessor reports, with its
 * value, into a new HashMap, and toDisplayString prints a byte array or [NULL].
 */
package zalsaTix.bytecodes;

import java.util.Arrays;
import java.util.HashMap;

public class ObjectDumper {
    public static HashMap<String, Object> toPropertyMap(Object obj ) {
        Accessor accessor = Accessor.accessorFor(obj.getClass());
        HashMap<String, Object> map = new HashMap<String, Object>();
        for( final String name : accessor.getNames(obj) ) {
            map.put( name, accessor.getValue( obj, name ) );
        }
        return map;
    }

    public static String toDisplayString(byte[] buffer) {
        if (buffer == null) {
            return "[NULL]";
        }
        return Arrays.toString(buffer);
    }

   
}
