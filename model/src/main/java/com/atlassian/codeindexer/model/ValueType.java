/*
 * Maps Java classes to the value kinds a literal annotation element can have, each with a display
 * name that toString returns.
 */
package com.atlassian.codeindexer.model;

import com.google.common.primitives.Primitives;

import java.util.HashMap;
import java.util.Map;

public enum ValueType {
    TYPE_ARRAY("Array", null),
    TYPE_BOOLEAN("Boolean", Boolean.class),
    TYPE_BYTE("Byte", Byte.class),
    TYPE_CHAR("Character", Character.class),
    TYPE_CLASS("Class", Class.class),
    TYPE_DOUBLE("Double", Double.class),
    TYPE_FLOAT("Float", Float.class),
    TYPE_INTEGER("Integer", Integer.class),
    TYPE_LONG("Long", Long.class),
    TYPE_SHORT("Short", Short.class),
    TYPE_STRING("String", String.class);

    private final String humanReadableName;
    private final Class relatedClass;
    /**
     * Filled once in the static block; TYPE_ARRAY's null class becomes a null key, which HashMap
     * allows.
     */
    private static final Map<Class, ValueType> valuesByClass = new HashMap<Class, ValueType>();

    static {
        for (ValueType type:values()) {
            valuesByClass.put(type.relatedClass, type);
        }
    }

    ValueType(final String humanReadableName, Class relatedClass) {
        this.humanReadableName = humanReadableName;
        this.relatedClass = relatedClass;
    }

    public static ValueType getByClass(Class clazz) {
        // Arrays are checked first because no array class is a map key. Primitives are wrapped, so
        // int.class becomes Integer.class and yields TYPE_INTEGER; any class not in the map gives
        // null.
        if (clazz.isArray()) return TYPE_ARRAY;
        if (clazz.isPrimitive()) return valuesByClass.get(Primitives.wrap(clazz));
        return valuesByClass.get(clazz);
    }

    /**
     * True only when getByClass finds a matching type.
     */
    public static boolean isSupported(Class clazz) {
        return getByClass(clazz) != null;
    }

    @Override
    public String toString() {
        return humanReadableName;
    }

}
