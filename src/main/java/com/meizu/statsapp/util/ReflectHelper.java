/*
 * Finds a public method of a class by name at run time and calls it with the given arguments. It
 * chooses the first method whose parameter count and types accept those arguments.
 */
package com.meizu.statsapp.util;

import java.lang.reflect.Method;

/**
 * Calls methods that are not visible at compile time.
 */
public class ReflectHelper {

    /**
     * Invokes the public static method of the named class whose name matches and whose
     * parameters accept the given arguments; returns its result.
     */
    public static Object invokeStatic(String className, String methodName, Object[] args) throws Exception {
        Class<?> clazz = Class.forName(className);
        // A null argument array is treated as a call with no arguments.
        Object[] actual = args == null ? new Object[0] : args;
        // getMethods includes inherited public methods and has no fixed order, so when several
        // overloads fit, any one of them may be chosen.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), actual)) {
                return method.invoke(null, actual);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Primitive parameters are compared through their wrapper class, so an Integer
            // argument fits an int parameter. A null argument fits any reference parameter but no
            // primitive one.
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
