/*
 * Resolves a method's generic return and parameter types under given template arguments, and maps
 * a subclass's template arguments onto a supertype; parameter resolution is annotated non-null.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;

import javax.annotation.Nonnull;

/**
 * Resolves method template arguments
 */
public interface ITemplateResolver {
    ParameterizedType resolveMethodGenericReturnType(MethodDeclaration method, TemplateArgs args);

    @Nonnull
    ParameterizedType[] resolveMethodGenericArguments(MethodDeclaration method, TemplateArgs args);

    TemplateArgs adaptToSuperType(TemplateArgs args, ClassDeclaration subclass, IClassDeclaration superType);

}
