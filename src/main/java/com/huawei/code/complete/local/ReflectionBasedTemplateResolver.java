/*
 * Resolves generic return and argument types of methods by loading the declaring class through
 * reflection and delegating to a per-class ClassReflectionBasedTemplateResolver. The class is a
 * singleton, and both resolve methods share one cache of per-class resolvers keyed by class name,
 * so each resolver is built once and reused. Non-generic declaring classes, and classes that fail
 * to load or resolve, produce no generic information rather than an error. adaptToSuperType passes
 * its arguments through unchanged.
 */
package com.huawei.code.complete.local;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.ClassReflectionBasedTemplateResolver;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.ITemplateResolver;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;
import com.huawei.code.complete.util.ClassUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReflectionBasedTemplateResolver implements ITemplateResolver {

    /**
     * Per-class resolvers keyed by declaring class name. Entries are only added, never removed.
     */
    private final Map<String, ClassReflectionBasedTemplateResolver> resolverHashMap = new HashMap<>();
    private static final ReflectionBasedTemplateResolver RESOLVER = new ReflectionBasedTemplateResolver();

    public static ITemplateResolver getInstance() {
        return RESOLVER;
    }

    private ReflectionBasedTemplateResolver() {

    }

    @Override
    public ParameterizedType resolveMethodGenericReturnType(@Nonnull MethodDeclaration decl,
                                                            @Nullable TemplateArgs args) {
        Objects.requireNonNull(decl);
        IClassDeclaration cd = decl.declaringClass();

        // Only declaring classes with generics are looked up. Others get null without touching the
        // cache.
        if (cd.hasGenerics()) {
            try {
                String name = cd.getName();

                if (resolverHashMap.containsKey(name)) {
                    ClassReflectionBasedTemplateResolver resolver = resolverHashMap.get(name);
                    return resolver.resolveMethodGenericReturnType(decl, args);
                } else {
                    // If loading the class or building the resolver throws, nothing is stored, so
                    // the next call for the same name tries again.
                    ClassReflectionBasedTemplateResolver resolver = new ClassReflectionBasedTemplateResolver(ClassUtil.forName(cd.getName()));
                    resolverHashMap.put(name, resolver);
                    return resolver.resolveMethodGenericReturnType(decl, args);
                }
            } catch (Exception exception) {
                // class is not loadable, no generic information available
            }
        }
        // null means that no generic return type could be determined.
        return null;
    }

    @Override
    @Nonnull
    public ParameterizedType[] resolveMethodGenericArguments(@Nonnull MethodDeclaration decl, @Nullable TemplateArgs args) {
        Objects.requireNonNull(decl);
        IClassDeclaration cd = decl.declaringClass();
        // Uses the same cache as resolveMethodGenericReturnType, but the fallback is an empty
        // array rather than null, which keeps the @Nonnull contract.
        if (cd.hasGenerics()) {
            try {
                String name = cd.getName();

                if (resolverHashMap.containsKey(name)) {
                    ClassReflectionBasedTemplateResolver resolver = resolverHashMap.get(name);
                    return resolver.resolveMethodGenericArguments(decl, args);
                } else {
                    ClassReflectionBasedTemplateResolver resolver = new ClassReflectionBasedTemplateResolver(ClassUtil.forName(cd.getName()));
                    resolverHashMap.put(name, resolver);
                    return resolver.resolveMethodGenericArguments(decl, args);
                }
            } catch (Exception exception) {
                // class is not loadable, no generic information available
            }
        }
        return new ParameterizedType[0];
    }

    /**
     * Returns the given arguments unchanged; cd and decl are ignored.
     */
    @Override
    public TemplateArgs adaptToSuperType(@Nullable TemplateArgs resolve,
                                         @Nullable ClassDeclaration cd,
                                         @Nullable IClassDeclaration decl) {
        return resolve;
    }
}
