/*
 * A ClassWrapper for a type known by name only. It reports no fields, methods, constructors,
 * interfaces or superclass, public modifiers, and no generics. It is never an interface, enum or
 * annotation.
 */
package com.huawei.code.complete.bundle;

import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

public class TypeUsageFeaturesWrapper extends ClassWrapper {

    protected String name;
    protected TypeUsageFeatures features;

    public TypeUsageFeaturesWrapper(@Nullable String name,
                                    @Nullable TypeUsageFeatures features) {
        this.name = name;
        this.features = features;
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
        // Unlike UnknownClassWrapper, no superclass at all is reported here, not even Object.
        return null;
    }

    @Override
    public boolean isInterface() {
        return false;
    }

    @Override
    public int getModifiers() {
        // Only the PUBLIC flag is set, while UnknownClassWrapper reports 0.
        return Modifier.PUBLIC;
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
