/*
 * Read-only description of a class used by completion: its names, kind flags, members, supertypes
 * and usage statistics. Default helpers derive the simple name, look up members by name and
 * classify the type.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.TemplateArgs;

public interface IClassDeclaration {
    String getName();

    boolean isAbstract();

    boolean isInterface();

    boolean isEnum();

    boolean isUserDefined();

    boolean hasGenerics();

    boolean isThirdPartyDefined();

    boolean isBuiltin();

    boolean isAssignable(IAssignable type);

    /**
     * Only methods declared in this class
     */
    MethodDeclaration[] getMethods();

    /**
     * Methods including those inherited from superclasses.
     */
    MethodDeclaration[] getAllMethods(IClassResolver resolver);

    boolean isPrimitive();

    TypeUsageFeatures usage();

    default String getSimpleName() {
        String name = getName();
        // Cuts after the last dot, so java.util.Map becomes Map, while a name without dots is
        // returned whole.
        int i = name.lastIndexOf('.');
        if (i != -1) return name.substring(i + 1);
        return name;
    }

    String getSuperClass();

    default MethodDeclaration getByName(String name) {
        // Returns the first method declared in this class with that name, so among overloads only
        // the earliest in getMethods order is found; returns null when none match.
        for (MethodDeclaration methodDeclaration : getMethods()) {
            if (methodDeclaration.getName().equals(name)) return methodDeclaration;
        }
        return null;
    }

    /**
     * Get only array of super interfaces
     */
    String[] getSuperInterfaces();

    FieldDeclaration[] getFields();

    default boolean isInstantiable() {
        return !isInterface() && !isAbstract() && !isEnum();
    }

    boolean isPublic();

    String getPackage();

    boolean hasField(String name);

    TemplateArgs adaptTemplateArgs(TemplateArgs args, IClassDeclaration target);

    default boolean isJavaLangObject() {
        return getName().equals("java.lang.Object");
    }

    default FieldDeclaration getField(String name) {
        for (FieldDeclaration field : getFields()) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    default boolean isArray() {
        // Any '[' in the name marks an array type, e.g. int[] or java.lang.String[][].
        return getName().indexOf('[') != -1;
    }

}
