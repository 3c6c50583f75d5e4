/*
 * Static reflection helpers: collecting annotated fields across a class hierarchy, classifying
 * field types, reading and writing fields past access checks, and finding methods by name. The
 * OrThrow variants raise the reflective exception, while their paired variants turn it into null
 * or false.
 */
package com.jaltatra.dk.utils;

import com.jaltatra.dk.log.LogEvent;
import com.jaltatra.dk.log.LogLevel;
import com.jaltatra.dk.log.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@LogLevel(LogEvent.Level.DISABLED)
public final class ReflectUtils {

    private ReflectUtils() {
        // Only static methods
    }

    /**
     * Walks from the given class up through every superclass, including Object, adding declared
     * fields of any visibility; interfaces are not visited. For example, a model extending
     * SQLiteDAO gets its own annotated fields before the inherited mId. An empty list means no
     * field carries the annotation.
     */
    public static List<Field> getAnnotatedFields(final Class<?> nodeClass, final Class<? extends Annotation> filter) {
        final List<Field> fields = new ArrayList<Field>();
        Class<?> currentClass = nodeClass;
        do {
            for (final Field field : currentClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(filter))
                    fields.add(field);
            }

        } while ((currentClass = currentClass.getSuperclass()) != null);
        return fields;
    }

    /**
     * isAssignableFrom is called on the argument, so each of these tests is true for the exact
     * primitive or wrapper and also for any supertype of the wrapper; for example,
     * isInteger(Object.class) and isInteger(Number.class) are both true.
     */
    public static boolean isBoolean(final Class<?> type) {
        return type.isAssignableFrom(Boolean.class) || type.isAssignableFrom(boolean.class);
    }

    public static boolean isByte(final Class<?> type) {
        return type.isAssignableFrom(byte.class) || type.isAssignableFrom(Byte.class);
    }

    public static boolean isShort(final Class<?> type) {
        return type.isAssignableFrom(short.class) || type.isAssignableFrom(Short.class);
    }

    public static boolean isInteger(final Class<?> type) {
        return type.isAssignableFrom(int.class) || type.isAssignableFrom(Integer.class);
    }

    public static boolean isLong(final Class<?> type) {
        return type.isAssignableFrom(long.class) || type.isAssignableFrom(Long.class);
    }

    public static boolean isFloat(final Class<?> type) {
        return type.isAssignableFrom(float.class) || type.isAssignableFrom(Float.class);
    }

    public static boolean isDouble(final Class<?> type) {
        return type.isAssignableFrom(double.class) || type.isAssignableFrom(Double.class);
    }

    public static boolean isString(final Class<?> type) {
        return type.isAssignableFrom(String.class);
    }

    public static boolean isByteArray(final Class<?> type) {
        return type.isAssignableFrom(byte[].class);
    }

    public static Object getFieldValueOrThrow(final Object instance, final Field field) throws IllegalAccessException {
        // Turns off access checks on this Field object so private fields can be read, and the flag
        // stays set for later calls.
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * A null return cannot tell a failed read from a field that holds null.
     */
    public static Object getFieldValueOrNull(final Object instance, final Field field) {
        try {
            return getFieldValueOrThrow(instance, field);
        } catch (final IllegalAccessException e) {
            Logger.error(e);
            return null;
        }
    }

    public static void setFieldValueOrThrow(final Object instance, final Field field, final Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(instance, value);
    }

    /**
     * Only IllegalAccessException becomes false. A value of the wrong type, or null for a
     * primitive field, throws IllegalArgumentException to the caller.
     */
    public static boolean setFieldValue(final Object instance, final Field field, final Object value) {
        try {
            setFieldValueOrThrow(instance, field, value);
            return true;
        } catch (final IllegalAccessException e) {
            return false;
        }
    }

    /**
     * Returns the first declared method with that name, searching the class before its
     * superclasses. Among overloads, which one comes first depends on getDeclaredMethods, whose
     * order is unspecified.
     */
    public static Method getMethodByNameOrThrow(final Class<?> clazz, final String name) throws NoSuchMethodException {
        Class<?> currentClass = clazz;
        do {
            for (final Method method : currentClass.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return method;
                }
            }
        } while ((currentClass = currentClass.getSuperclass()) != null);

        throw new NoSuchMethodException(name + " not found in " + clazz);
    }

    public static Method getMethodByNameOrNull(final Class<?> clazz, final String name) {
        try {
            return getMethodByNameOrThrow(clazz, name);
        } catch (final NoSuchMethodException e) {
            Logger.error(e);
            return null;
        }
    }
}
