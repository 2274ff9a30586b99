/*
 * Decides nullness and purity of methods. Explicit features from MethodSemanticInfoStorage win
 * when they give a definite answer, and type checks and method-name prefixes fill in the rest.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.collectors.Types;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class SemanticDecider {
    /**
     * Returns false only when features exist, mark the parameter nullable and none of the earlier
     * rules matched. A pure functional parameter type, a not-null feature or a method name
     * starting with add or remove all return true first. For example, setX with a nullable feature
     * gives false, while addX gives true.
     */
    static boolean isNotNullable(String parameterType, MethodDeclaration declaration, int pNum) {
        boolean pureFunctional = Types.isPureFunctional(parameterType);
        if (pureFunctional)
            return true;
        MethodSemanticFeatures features = MethodSemanticInfoStorage.getInstance().features(declaration, pNum);
        if (features != null && features.isNotNull())
            return true;
        if (StringUtils.startsWithAny(declaration.getName(), "add", "remove"))
            return true;
        return features == null || !features.isNullable();

    }

    public static boolean returnsNotNull(@Nonnull MethodDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // Index -1 asks for the return value's features. Explicit not-null or nullable decides,
        // and otherwise only names starting with create or new count as not-null.
        MethodSemanticFeatures features = MethodSemanticInfoStorage.getInstance().features(declaration, -1);
        if (features != null && features.isNotNull())
            return true;
        if (features != null && features.isNullable())
            return false;
        String name = declaration.getName();
        return StringUtils.startsWithAny(name, "create", "new");
    }

    /**
     * Names are matched by prefix, so "has" also matches hashCode and "set" matches settle.
     */
    private static Set<String> pureNames = new HashSet<>();
    private static Set<String> notPureNames = new HashSet<>();
    private static Set<String> pureClassses = new HashSet<>();

    static {
        pureNames.add("equals");
        pureNames.add("compare");
        pureNames.add("has");
        pureNames.add("get");
        pureNames.add("is");
        pureNames.add("parse");
        pureNames.add("clone");

        notPureNames.add("set");

        pureClassses.add(String.class.getName());
        pureClassses.add(Long.class.getName());
        pureClassses.add(Integer.class.getName());
        pureClassses.add(Short.class.getName());
        pureClassses.add(Double.class.getName());
        pureClassses.add(Float.class.getName());

    }

    /**
     * Features decide first: pure gives true, and mutating this or a parameter gives false. Then
     * the listed value classes, then the pure prefixes before the impure ones, so a name matching
     * both, such as "getset", is pure. Remaining static or parameterless methods are pure, and
     * anything else is not.
     */
    static boolean isPure(MethodDeclaration declaration) {
        MethodSemanticFeatures features = MethodSemanticInfoStorage.getInstance().features(declaration, -1);
        if (features != null) {
            if (features.isPure())
                return true;
            if (features.isMutatesThis() || features.isMutatesParam())
                return false;
        }
        if (pureClassses.contains(declaration.declaringClass().getName())) {
            return true;
        }
        String mName = declaration.getName();
        for (String pureName : pureNames) {
            if (mName.startsWith(pureName))
                return true;
        }
        for (String pureName : notPureNames) {
            if (mName.startsWith(pureName))
                return false;
        }
        if (declaration.isStatic())
            return true;
        if (declaration.parameterTypes().length == 0)
            return true;
        return false;
    }
}
