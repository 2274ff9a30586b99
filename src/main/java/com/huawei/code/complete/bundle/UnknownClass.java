/*
 * Stands in for a class declaration known only by its name. Every structural query answers empty
 * or false: no fields, methods, supertypes or package, not assignable, and not user, third-party
 * or built-in. isPublic is true, adaptTemplateArgs passes its argument through, and usage hands
 * out a fresh zeroed TypeUsageFeatures. Only isPrimitive and isArray look at the name. Equality
 * and hash depend on the name alone, so two instances with one name are equal.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.TemplateArgs;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.SetUtils;

public class UnknownClass
        implements IClassDeclaration {
    /**
     * The eight Java primitive keywords. isPrimitive needs an exact match, so "int[]" is not
     * primitive.
     */
    private static final Set<String> PRIMITIVES = SetUtils.hashSet("int", "boolean", "long", "double",
            "float", "short", "char", "byte");

    public UnknownClass(@Nonnull String name) {
        Objects.requireNonNull(name);
        this.name = name;
    }

    @Override
    public boolean hasGenerics() {
        return false;
    }

    @Override
    public boolean hasField(@Nullable String fieldName) {
        return false;
    }

    @Override
    public TemplateArgs adaptTemplateArgs(@Nullable TemplateArgs resolve, @Nullable IClassDeclaration initial) {
        return resolve;
    }

    private final String name;
    /**
     * Three-state cache for isArray: -1 not yet computed, 0 no, 1 yes.
     */
    private byte isArray = -1;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FieldDeclaration[] getFields() {
        return new FieldDeclaration[0];
    }

    @Override
    public boolean isAbstract() {
        return false;
    }

    @Override
    public boolean isUserDefined() {
        return false;
    }

    @Override
    public boolean isThirdPartyDefined() {
        return false;
    }

    @Override
    public boolean isBuiltin() {
        return false;
    }

    @Override
    public boolean isAssignable(IAssignable from) {
        // False for every argument, including a raw form of this same name.
        return false;
    }

    @Override
    public MethodDeclaration[] getMethods() {
        return new MethodDeclaration[0];
    }

    @Override
    public boolean isEnum() {
        return false;
    }

    @Override
    public TypeUsageFeatures usage() {
        // A new object on each call, so changes to it are not kept by this class.
        return new TypeUsageFeatures();
    }

    @Override
    public boolean isInterface() {
        return false;
    }

    @Override
    public String getSuperClass() {
        return null;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public String[] getSuperInterfaces() {
        return new String[0];
    }

    @Override
    public String getPackage() {
        return "";
    }

    @Override
    public String toString() {
        return "U<" + name;
    }

    @Override
    public MethodDeclaration[] getAllMethods(@Nullable IClassResolver resolver) {
        return new MethodDeclaration[0];
    }

    @Override
    public boolean isPrimitive() {
        return PRIMITIVES.contains(getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnknownClass)) return false;
        UnknownClass that = (UnknownClass) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public boolean isArray() {
        if (isArray == -1) {
            // Any '[' in the name counts, so "int[]" sets 1 and "int" sets 0, and the answer is
            // then reused.
            if (name.indexOf('[') == -1)
                isArray = 0;
            else isArray = 1;
        }

        return isArray > 0;
    }
}
