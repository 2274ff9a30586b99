/*
 * A candidate tuple of argument options together with a combined rating. Its natural order is
 * highest rating first, so a PriorityQueue hands out the best tuple first. Equality and hash cover
 * both the options and the exact rating.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.RefAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class Args implements Comparable<Args>, Serializable {
    private static final long serialVersionUID = -4420936484503202378L;
    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    List<IAccessOption> opts = new ArrayList<>();
    /**
     * Starts at 1.0; fromList overwrites it with an option's rating or with the product of the
     * ratings.
     */
    double rating = 1.0;

    @Override
    public int compareTo(@Nonnull Args o) {
        Objects.requireNonNull(o);
        // Arguments are reversed, which sorts higher ratings first.
        return Double.compare(o.rating, rating);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Args)) { return false; }
        Args args = (Args) o;
        return Double.compare(args.rating, rating) == 0 && Objects.equals(opts, args.opts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(opts, rating);
    }

    /**
     * Also true for an empty tuple, because allMatch on an empty stream is true.
     */
    public boolean isRefOnly() {
        return opts.stream().allMatch(m -> m instanceof RefAccess);
    }
}
