/*
 * Named constants whose identity is their class plus a name string: the name drives equality,
 * hashing, toString and a message key built from the class name. Static helpers find a constant by
 * name in a given array, resolve one by reflection through a subclass's own static
 * valueOf(String), and collect a class's static fields of its own type.
 */
package com.ixlevik.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class for Typed Constants
 */
public abstract class AbstractTypedConstant implements TypedConstant, Serializable {
    private static final long serialVersionUID = -2203045907107677142L;
    
    protected String name;
 
    protected AbstractTypedConstant(String constantValue) {
        this.name = constantValue;
    }

    @Override
    public final String getName() {
        return name;
    }
    
    @Override
    public String getKey() {
        // Example: a subclass com.a.Color whose name is "RED" gives "com.a.Color.RED.label".
        return getClass().getName() + "." + name + ".label";
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so constants of two different subclasses with the same
        // name are never equal; hashCode uses only the name, which stays consistent with this.
        if (getClass() != obj.getClass())
            return false;
        AbstractTypedConstant theOther = (AbstractTypedConstant) obj;
        return name.equals(theOther.getName());
    }
    
    public boolean isEquivalent(String received){
        return getName().equals(received);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
    
    /**
     * Finds the constant among the given values whose name matches, or null if none does.
     */
    protected static final <U extends AbstractTypedConstant> U valueOf(String aValue, U[] values) {
        // Linear scan that returns the first match, so an earlier entry wins when two share a
        // name; gives null when nothing matches, including when aValue is null.
        U result = null;
        for (U type : values) {
            if (type.getName().equals(aValue)) {
                result = type;
                break;
            }
        }
        return result;
    }
    
    /**
     * Resolves a constant of the given type by invoking its static valueOf(String) method.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public static <T extends AbstractTypedConstant> T valueOf(Class<T> atcType, String name) {
        try {
            // getMethod sees only public methods, so the subclass must declare a public static
            // valueOf(String); a missing method or an exception thrown inside it comes out as
            // IllegalArgumentException.
            Method method = atcType.getMethod("valueOf", String.class);
            return (T) method.invoke(null, name);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Failed to transform name " + name + " to constant " + atcType, e);
        }
    }
    
    protected static final <U> Set<U> getFields(Class<U> clazz) {
        Set<U> accumulatedFields = new LinkedHashSet<>();
        Field[] fields = clazz.getDeclaredFields();
        if (fields != null) {
            for (Field field : fields) {
                // Only fields whose declared type is exactly clazz are taken, read with get(null)
                // as static values; fields that throw IllegalArgumentException or
                // IllegalAccessException are skipped. The LinkedHashSet keeps the order
                // getDeclaredFields returned and drops duplicates by equals.
                if (field.getType().equals(clazz)) {
                    try {
                        accumulatedFields.add((U) field.get(null));
                    }
                    catch (IllegalArgumentException | IllegalAccessException ignored) {
                    }
                }
            }
        }

        return accumulatedFields;
    }
}
