/*
 * Reflection shortcuts: finding a class-level annotation by type, reading a declared field while
 * bypassing access checks, and listing the type arguments of a class's generic superclass. Field
 * read failures are printed and turned into null; failures in the other methods propagate.
 */
package com.brinovo.android.backspin.common.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectionUtil {

    /**
     * Only annotations declared on the class itself are searched; a match is tested against the
     * annotation instance's runtime class, and null means none was found.
     */
    public static <T extends Annotation> T getAnnotation(Class _class, Class<T> _annotation) {
        for (Annotation annotation : Arrays.asList(_class.getDeclaredAnnotations())) {
            if (_annotation.isAssignableFrom(annotation.getClass())) {
                return (T) annotation;
            }
        }

        return null;
    }

    /**
     * methodName is used as a field name; only fields declared on _class are found, not inherited
     * ones.
     */
    public static <T> T getFieldValue(Class _class, Object instance, String methodName) {
        try {
            Field field = _class.getDeclaredField(methodName);
            field.setAccessible(true);
            T value = (T) field.get(instance);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Throws ClassCastException when the superclass is not parameterized or a type argument is not
     * a plain Class, such as a nested generic or type variable.
     */
    public static List<Class> getGenericClassTypes(Class _class) {
        ParameterizedType superClass = (ParameterizedType) _class.getGenericSuperclass();
        List<Class> result = new ArrayList<Class>();
        for (Type type : superClass.getActualTypeArguments()) {
            result.add((Class) type);
        }

        return result;
    }

    public static boolean hasAnnotation(Class _class, Class _annotation) {
        return getAnnotation(_class, _annotation) != null;
    }

}
