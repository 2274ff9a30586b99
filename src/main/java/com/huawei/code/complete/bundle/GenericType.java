/*
 * Models a parameterized type as a raw SimpleAssignable plus an array of type arguments, and
 * decides whether another GenericType may be assigned to it by recursing into the arguments with
 * the nested flag set.
 */
package com.huawei.code.complete.bundle;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class describes generic type, e.g. HashMap(String). A raw type is a generic type without arguments.
 */
public class GenericType implements IAssignable {

    private final SimpleAssignable raw;
    private final IAssignable[] bounds;

    public GenericType(@Nonnull SimpleAssignable raw, @Nullable IAssignable[] bounds) {
        this.raw = Objects.requireNonNull(raw);
        this.bounds = bounds;
    }



    @Override
    public boolean isAssignable(@Nonnull IAssignable from, int level, boolean nested) {
        Objects.requireNonNull(from);
        if (!(from instanceof GenericType)) return false;
        // Outside nested checks, a raw type on either side drops the arguments, and only this raw
        // type is tested against from.
        if (!nested && (isRaw() || from.isRaw())) return raw.isAssignableLimited(from, level, false);
        GenericType genericType = (GenericType) from;
        if (!nested && !raw.isAssignableLimited(genericType.rawForm(), level, false)) return false;
        // Inside type arguments the raw forms must be identical rather than merely assignable.
        if (nested && !SimpleAssignable.isSame(raw, genericType.rawForm())) return false;
        return isAssignable(bounds, genericType.bounds, level);
    }

    @Override
    @Nonnull
    public SimpleAssignable rawForm() {
        return raw;
    }

    @Override
    public boolean isRaw() {
        return ArrayUtils.isEmpty(bounds);
    }

    private static boolean isAssignable(IAssignable[] to, IAssignable[] from, int level) {
        // ArrayUtils treats null as length 0, so two raw types match here, while a raw type and a
        // two-argument type do not.
        if (!ArrayUtils.isSameLength(to, from)) return false;
        boolean assignable = true;
        for (int i = 0, length = ArrayUtils.getLength(to); i < length && assignable; ++i) {
            assignable = to[i].isAssignableLimited(from[i], level, true);
        }

        return assignable;
    }
}
