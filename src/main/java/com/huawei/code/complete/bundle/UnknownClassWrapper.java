/*
 * A ClassWrapper for a class known only by name. It has no fields, methods, constructors or
 * interfaces, and it is not an interface, enum or annotation. Its superclass is the wrapper for
 * Object.
 */
package com.huawei.code.complete.bundle;

import javax.annotation.Nullable;

public class UnknownClassWrapper extends ClassWrapper {
    protected String name;

    public UnknownClassWrapper(@Nullable String name) {
        this.name = name;
    }

    @Override
    public boolean hasGenerics() {
        return false;
    }

    @Override
    public FieldWrapper[] getDeclaredFields() {
        return new FieldWrapper[0];
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ClassWrapper[] getInterfaces() {
        return new ClassWrapper[0];
    }

    @Override
    public ClassWrapper getSuperclass() {
        // Gives Object as the parent, so walking up the superclass chain from here reaches
        // Object's wrapper.
        return forClass(Object.class);
    }

    @Override
    public boolean isInterface() {
        return false;
    }

    @Override
    public int getModifiers() {
        // No modifier flags are set, not even PUBLIC.
        return 0;
    }

    @Override
    public boolean isEnum() {
        return false;
    }

    @Override
    public boolean isAnnotation() {
        return false;
    }

    @Override
    public MethodWrapper[] getDeclaredMethods() {
        return new MethodWrapper[0];
    }

    @Override
    public MethodWrapper[] getConstructors() {
        return new MethodWrapper[0];
    }
}
