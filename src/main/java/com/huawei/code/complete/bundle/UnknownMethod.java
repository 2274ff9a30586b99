/*
 * Placeholder method holding only a name and an optional parent class. It reports an Object return
 * type, no parameters, no thrown types, and is neither static nor local. usage returns a new
 * MethodUsageFeatures on each call, with the same fixed non-zero counts. Equality needs the
 * inherited equality plus a matching name and parent, and hashCode mixes the same three parts.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.features.MethodUsageFeatures;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UnknownMethod
        extends MethodDeclaration {
    /**
     * One shared zero-length array is returned by throwTypes, parameterTypes and
     * getParameterNames. Being empty, it has no elements a caller could change.
     */
    public static final String[] NO_STRINGS = new String[0];

    private final String name;
    private final IClassDeclaration parent;

    public UnknownMethod(@Nullable IClassDeclaration parent, @Nullable String name) {
        // The superclass receives no declaration data, so every answer the inherited code needs is
        // supplied by the overrides below.
        super(null, null, 0, (short) -2);
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public IClassDeclaration getParent() {
        return parent;
    }

    @Override
    public String getType() {
        return "java.lang.Object";
    }

    @Override
    public MethodUsageFeatures usage() {
        MethodUsageFeatures methodUsageFeatures = new MethodUsageFeatures();
        // Fixed counts set each time on a fresh object: callCount 1000, and 100 for each of the
        // other four.
        methodUsageFeatures.callCount = 1000;
        methodUsageFeatures.constructorCount = 100;
        methodUsageFeatures.repeatCount = 100;
        methodUsageFeatures.boolCount = 100;
        methodUsageFeatures.finallyCount = 100;

        return methodUsageFeatures;
    }

    @Override
    public String toString() {
        return "UnknownMethod{" +
                "name='" + name + '\'' +
                ", parent=" + parent +
                '}';
    }

    @Override
    public IClassDeclaration declaringClass() {
        return parent;
    }

    @Override
    public String[] throwTypes() {
        return NO_STRINGS;
    }

    @Override
    public String[] parameterTypes() {
        return NO_STRINGS;
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public int parameterCount() {
        return 0;
    }

    @Nonnull
    @Override
    public String[] getParameterNames() {
        return NO_STRINGS;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof UnknownMethod)) return false;
        // Both the inherited fields and name and parent must match.
        if (!super.equals(o)) return false;
        UnknownMethod that = (UnknownMethod) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(parent, that.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, parent);
    }
}
