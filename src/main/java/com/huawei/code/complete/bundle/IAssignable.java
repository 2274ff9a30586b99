package com.huawei.code.complete.bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface used for checking if given object can assign
 */
public interface IAssignable {

    /**
     * Entry point: starts the depth count at zero in non-nested mode.
     */
    default boolean isAssignable(@Nonnull IAssignable from) {
        return isAssignableLimited(from, 0, false);
    }

    /**
     * Checks if given type is assignable to current type
     *
     * @param from type to be checked
     * @param level current recursion level. Recursion is limited to prevent StackOverflows
     * @param nested indicates that current function invokation is 'nested' one, e.g is a member of GenericType::isAssignable
     *               such calls may have more relaxed rules to mitigate non-termination issues
     * @return true if current type is assignable
     */
    default boolean isAssignableLimited(@Nonnull IAssignable from, int level, boolean nested) {
        // Levels 0 through 5 recurse and anything deeper answers false, so a cyclic type structure
        // ends as not assignable instead of overflowing the stack.
        if (level > 5) {
            return false;
        }
        return isAssignable(from, level + 1, nested);
    }

    boolean isAssignable(@Nonnull IAssignable from, int level, boolean nested);

    /**
     * Gets raw type of object, e.g. for SomeCons<Arg> it is SomeCons, for <T> it is null
     *
     * @return raw type of object or <code>null</code> if there is no raw type
     */
    @Nullable
    SimpleAssignable rawForm();

    /**
     * @return <code>true</code> if current type has no type arguments
     */
    boolean isRaw();

}
