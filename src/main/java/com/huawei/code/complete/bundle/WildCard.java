/*
 * Wildcard type argument that decides assignability against its bound. With no bound, or a bound
 * whose raw form is Object, it accepts anything. With "extends", the bound must accept the source;
 * otherwise the source must accept the bound. A wildcard source must also be bounded in the same
 * direction, and its bound is compared the same way.
 */
package com.huawei.code.complete.bundle;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WildCard implements IAssignable {

    private final IAssignable bound;
    private final boolean extendz;

    public WildCard(@Nonnull IAssignable bound, boolean extendz) {
        Objects.requireNonNull(bound);
        this.bound = bound;
        this.extendz = extendz;
    }

    /**
     * An unbounded wildcard, with no bound, whose raw form is null.
     */
    public WildCard() {
        this.bound = null;
        this.extendz = false;
    }

    @Override
    public boolean isAssignable(@Nonnull IAssignable from, int level, boolean nested) {
        Objects.requireNonNull(from);
        if (bound == null) {
            return true;
        }
        final SimpleAssignable assignable = bound.rawForm();
        if (assignable != null && assignable.isObject()) {
            return true;
        }
        if (!(from instanceof WildCard)) {
            return extendz ? bound.isAssignableLimited(from, level, false) : from.isAssignableLimited(bound, level, false);
        }
        final WildCard wildCard = (WildCard) from;
        if (wildCard.bound == null) {
            return false;
        }
        if (wildCard.extendz != extendz) {
            return false;
        }
        return extendz ? bound.isAssignableLimited(wildCard.bound, level, false) : wildCard.bound.isAssignableLimited(bound, level, false);
    }

    @Override
    @Nullable
    public SimpleAssignable rawForm() {
        return bound == null ? null : bound.rawForm();
    }

    @Override
    public boolean isRaw() {
        // A wildcard is never reported as raw, even when unbounded.
        return false;
    }
}
