/*
 * Wraps core reflection so that callers handle three checked lookup exceptions instead of the many
 * reflective ones. Method and constructor calls both pass their parameter types through
 * primitiveTypes, make the member accessible and then invoke it. Field reads and writes share the
 * field helper for lookup and access. Lookups see only members declared directly on the given
 * class, never inherited ones.
 */
package com.solmetro.gd.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes fields and calls methods and constructors declared by a given class, whatever
 * their access. Parameter types given as Integer stand for int. A method's or constructor's own
 * unchecked exception is thrown on; every other failure is a lookup exception.
 */
public final class Reflection {
    private Reflection() {
    }

    public static class MethodLookupException extends Exception {
        MethodLookupException(Throwable cause) {
            super(cause);
        }
    }

    public static class FieldLookupException extends Exception {
        FieldLookupException(Throwable cause) {
            super(cause);
        }
    }

    public static class ClassLookupException extends Exception {
        ClassLookupException(Throwable cause) {
            super(cause);
        }
    }

    public static void invokeVoidMethod(Class<?> clazz, Object target, String name, Class<?>[] types, Object... args)
            throws MethodLookupException {
        // The method's return value is dropped.
        invokeMethod(clazz, target, name, types, args);
    }

    /** Calls the method declared by clazz; target is null for a static method. */
    public static Object invokeMethod(Class<?> clazz, Object target, String name, Class<?>[] types, Object... args)
            throws MethodLookupException {
        try {
            // A null types array looks up a no-argument method. A public method inherited from a
            // superclass is not found and ends as MethodLookupException.
            Method method = clazz.getDeclaredMethod(name, primitiveTypes(types));
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // uncheckedCause throws an Error itself and returns anything else for this line to
            // throw.
            throw uncheckedCause(e);
        } catch (ReflectiveOperationException e) {
            throw new MethodLookupException(e);
        }
    }

    public static Object newInstance(String className, Class<?>[] types, Object... args) throws ClassLookupException {
        try {
            // A missing class fails in findClass with ClassLookupException, which passes through
            // the catches below unchanged.
            Constructor<?> constructor = findClass(className).getDeclaredConstructor(primitiveTypes(types));
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw uncheckedCause(e);
        } catch (ReflectiveOperationException e) {
            throw new ClassLookupException(e);
        }
    }

    public static Class<?> findClass(String className) throws ClassLookupException {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ClassLookupException(e);
        }
    }

    /** Reads the field declared by clazz; target is null for a static field. */
    public static Object getFieldValue(Class<?> clazz, Object target, String name) throws FieldLookupException {
        try {
            // field() has already made the field accessible. A target of the wrong type or a null
            // target for an instance field throws an unchecked exception that is not wrapped.
            return field(clazz, name).get(target);
        } catch (IllegalAccessException e) {
            throw new FieldLookupException(e);
        }
    }

    public static void setFieldValue(Class<?> clazz, Object target, String name, Object value) throws FieldLookupException {
        try {
            field(clazz, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new FieldLookupException(e);
        }
    }

    private static Field field(Class<?> clazz, String name) throws FieldLookupException {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new FieldLookupException(e);
        }
    }

    private static Class<?>[] primitiveTypes(Class<?>[] types) {
        if (types == null) {
            return new Class<?>[0];
        }
        // The clone leaves the caller's array unchanged. For example, {Integer.class,
        // String.class} becomes {int.class, String.class}, while Long.class stays as it is, so a
        // long parameter must be given as long.class.
        Class<?>[] result = types.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] == Integer.class) {
                result[i] = int.class;
            }
        }
        return result;
    }

    private static RuntimeException uncheckedCause(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        // A checked exception from the callee is wrapped in a RuntimeException.
        return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    }
}
