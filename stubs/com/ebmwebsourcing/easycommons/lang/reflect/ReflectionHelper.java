package com.ebmwebsourcing.easycommons.lang.reflect;

import java.lang.reflect.Field;

/**
 * Stand-in for the utility library's reflection helper: sets a private field of an object.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    public static void setPrivateField(final Object object, final String fieldName, final Object value)
            throws ReflectiveOperationException {
        final Field _field = object.getClass().getDeclaredField(fieldName);
        _field.setAccessible(true);
        _field.set(object, value);
    }
}
