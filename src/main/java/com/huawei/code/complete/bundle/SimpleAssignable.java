package com.huawei.code.complete.bundle;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds information of object that be in scope or return object
 * of some statement. It has no knowledge about any generic features
 * even if original types has generics
 */
public class SimpleAssignable implements IAssignable {
    private final String typeName;

    public SimpleAssignable(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public boolean isAssignable(@Nonnull IAssignable from, int level, boolean nested) {
        Objects.requireNonNull(from);

        // A `from` with no raw form is never assignable, whichever way `nested` is set.
        SimpleAssignable simpleAssignable = from.rawForm();
        BundleManager manager = BundleManager.getInstance();

        // In nested position the type names must match exactly. Otherwise any type that
        // BundleManager reports as a subtype of this type is accepted.
        return simpleAssignable != null && (
                nested ?
                        isSame(rawForm(), from.rawForm())
                        :
                        manager.isSubtype(simpleAssignable.typeName, this.typeName));
    }

    @Nonnull
    public SimpleAssignable rawForm() {
        return this;
    }

    @Override
    public boolean isRaw() {
        return true;
    }

    /**
     * Two nulls count as the same type, but a single null never matches.
     */
    public static boolean isSame(@Nullable SimpleAssignable to, @Nullable SimpleAssignable from) {
        if (to == null && from == null) return true;
        if (to == null || from == null) return false;

        return StringUtils.equals(to.typeName, from.typeName);
    }

    /**
     * this type means 'any' object, like 'void' in C languages
     */
    public boolean isObject() {
        return "java.lang.Object".equals(typeName);
    }
}
