/*
 * Defines one abstract interface for class, method and field metadata so callers can treat bundle
 * classes and classes loaded at runtime alike. The reflection-backed subclasses delegate each
 * query to java.lang.reflect and create fresh wrappers for every related class, member or type on
 * each call. forClass wraps a loaded Class, and unknown builds an UnknownClassWrapper from a name
 * alone. Generic information defaults to empty here and appears only where a subclass overrides
 * the MethodWrapper defaults.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.TemplateArgs;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Wrapper, который позволяет нам иметь единый интерфейс для классов, которые найдены в пакете и
 * классов из SDK, которые мы берем через рефлекшн
 */
public abstract class ClassWrapper {
    public abstract String getName();

    public abstract ClassWrapper[] getInterfaces();

    public abstract FieldWrapper[] getDeclaredFields();

    public abstract ClassWrapper getSuperclass();

    public abstract MethodWrapper[] getDeclaredMethods();

    public abstract boolean hasGenerics();

    public abstract boolean isInterface();

    public abstract int getModifiers();

    public abstract boolean isEnum();

    public abstract boolean isAnnotation();

    /**
     * Будет ли библиотеки отнесена к тем, которые встреаются крайне редко, или возможно отсутсвуют в существующих
     * проектах.
     */
    public boolean isThirdParty() {
        // The base implementation reports every class as not third party.
        return false;
    }

    static ClassWrapper forClass(Class<?> forName) {
        return new ReflectionClassWrapper(forName);
    }

    static ClassWrapper unknown(String name) {
        return new UnknownClassWrapper(name);
    }

    public abstract MethodWrapper[] getConstructors();

    /**
     * Wraps each element in order, building a new wrapper for every class on each call.
     */
    private static ClassWrapper[] map(Class<?>[] classes) {
        ClassWrapper[] res = new ClassWrapper[classes.length];
        for (int i = 0; i < classes.length; i++) {
            res[i] = new ReflectionClassWrapper(classes[i]);
        }
        return res;
    }

    public abstract static class MemberWrapper {
        public abstract int getModifiers();

        public abstract String getName();

        public abstract ClassWrapper getType();
    }

    public abstract static class MethodWrapper extends MemberWrapper {

        public abstract ClassWrapper getReturnType();

        public abstract ClassWrapper[] getExceptionTypes();

        public abstract ClassWrapper[] getParameterTypes();


        /**
         * Together these defaults mean no generic information: an empty array, null return
         * arguments and a bound of -1.
         */
        @Nonnull
        public TemplateArgs[] getParameterTemplateArguments() {
            return new TemplateArgs[0];
        }

        public TemplateArgs getReturnTemplateArguments() {
            return null;
        }

        public int getReturnTypeBound() {
            return -1;
        }
    }

    /**
     * Holds either a Method or a constructor, since both are Executable.
     */
    public static class ReflectionMethodWrapper extends MethodWrapper {
        private final Executable method;

        public ReflectionMethodWrapper(@Nonnull Executable method) {
            Objects.requireNonNull(method);
            this.method = method;
        }

        @Override
        public String getName() {
            return method.getName();
        }

        @Override
        public int getModifiers() {
            return method.getModifiers();
        }

        @Override
        public ClassWrapper getType() {
            // The cast assumes a Method; on a wrapper built by getConstructors it throws
            // ClassCastException, and getReturnType does the same.
            return ClassWrapper.forClass(((Method) method).getReturnType());
        }

        @Override
        public ClassWrapper getReturnType() {
            return getType();
        }

        @Override
        public ClassWrapper[] getExceptionTypes() {
            Class<?>[] exceptionTypes = method.getExceptionTypes();
            return ClassWrapper.map(exceptionTypes);
        }

        @Override
        public ClassWrapper[] getParameterTypes() {
            return ClassWrapper.map(method.getParameterTypes());
        }
    }

    public static class ReflectionFieldWrapper extends FieldWrapper {
        private final Field field;

        @Override
        public int getModifiers() {
            return field.getModifiers();
        }

        public ReflectionFieldWrapper(@Nonnull Field field) {
            Objects.requireNonNull(field);
            this.field = field;
        }

        @Override
        public String getName() {
            return field.getName();
        }

        @Override
        public ClassWrapper getType() {
            return ClassWrapper.forClass(field.getType());
        }
    }

    public static class ReflectionClassWrapper extends ClassWrapper {

        private final Class<?> clazz;

        public ReflectionClassWrapper(@Nonnull Class<?> forName) {
            Objects.requireNonNull(forName);
            clazz = forName;
        }

        /**
         * True only when the class declares its own type parameters; a non-generic subclass of a
         * generic type gives false.
         */
        @Override
        public boolean hasGenerics() {
            return clazz.getTypeParameters().length > 0;
        }

        @Override
        public boolean isInterface() {
            return clazz.isInterface();
        }

        @Override
        public int getModifiers() {
            return clazz.getModifiers();
        }

        @Override
        public String getName() {
            return clazz.getName();
        }

        @Override
        public boolean isEnum() {
            return clazz.isEnum();
        }

        @Override
        public boolean isAnnotation() {
            return clazz.isAnnotation();
        }

        @Override
        public ClassWrapper[] getInterfaces() {
            Class<?>[] interfaces = clazz.getInterfaces();
            return ClassWrapper.map(interfaces);
        }

        @Override
        public FieldWrapper[] getDeclaredFields() {
            // Declared fields include non-public ones and exclude inherited ones.
            Field[] fields = clazz.getDeclaredFields();
            return fromMethods(fields);
        }

        @Override
        public ClassWrapper getSuperclass() {
            // Class.getSuperclass is null for Object, interfaces, primitives and void, and all of
            // these report Object instead; the result is never null and Object reports itself, so
            // a walk up the chain must stop at Object.
            Class<?> superclass = clazz.getSuperclass();
            if (superclass != null) {
                return new ReflectionClassWrapper(superclass);
            } else {
                return ClassWrapper.forClass(Object.class);
            }
        }

        @Override
        public MethodWrapper[] getDeclaredMethods() {
            // Declared methods only: non-public included, inherited and constructors excluded.
            Method[] declaredMethods = clazz.getDeclaredMethods();
            return fromMethods(declaredMethods);
        }

        private MethodWrapper[] fromMethods(Executable[] declaredMethods) {
            MethodWrapper[] res = new MethodWrapper[declaredMethods.length];
            for (int i = 0; i < res.length; i++) {
                res[i] = new ReflectionMethodWrapper(declaredMethods[i]);
            }
            return res;
        }

        private FieldWrapper[] fromMethods(Field[] declaredFields) {
            FieldWrapper[] res = new FieldWrapper[declaredFields.length];
            for (int i = 0; i < res.length; i++) {
                res[i] = new ReflectionFieldWrapper(declaredFields[i]);
            }
            return res;
        }

        @Override
        public MethodWrapper[] getConstructors() {
            // Only public constructors are returned, wrapped as method wrappers.
            return fromMethods(clazz.getConstructors());
        }
    }

    /**
     * Built on getModifiers, so it works for every subclass.
     */
    public boolean isPublic() {
        return Modifier.isPublic(getModifiers());
    }

    /**
     * Adds nothing to MemberWrapper beyond separating fields from methods by type.
     */
    public abstract static class FieldWrapper extends MemberWrapper {

    }
}
