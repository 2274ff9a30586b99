package com.huawei.code.complete.context;

import com.huawei.code.complete.context.options.CallAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Comparison of access options base on complexity first and probability next.
 */
public class AccessOptionComplexityComparator implements Comparator<IAccessOption>, Serializable {



    private static final long serialVersionUID = -1924668325330074908L;

    /**
     * Mapping of simple matches.
     */
    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    protected Map<IAccessOption, Integer> goodMatches = new HashMap<>();

    private final ExecutableInvocationContext ctx;

    /**
     * marks option as completed with usual restrictions.
     *
     * @param m marked expression.
     */
    void markAsGood(IAccessOption m) {
        // The -1 is added to complexity in getComplexity. For example, a marked option of
        // complexity 3 compares as 2 and ties with an unmarked option of complexity 2; the
        // coefficient then decides.
        goodMatches.put(m, -1); // marked options will be sorted as less complex
    }

    /**
     * Common.
     *
     * @param ctx context builder.
     */
    public AccessOptionComplexityComparator(@Nullable ExecutableInvocationContext ctx) {
        this.ctx = ctx;
    }


    @Override
    public int compare(@Nonnull IAccessOption o1, @Nonnull IAccessOption o2) {
        Objects.requireNonNull(o2);
        Objects.requireNonNull(o1);
        int co1 = getComplexity(o1);
        int co2 = getComplexity(o2);
        double c1 = o1.scaleCoef(ctx);
        double c2 = o2.scaleCoef(ctx);

        // multipliers could mean that option IS bad ( CANNOT be used or SHOULD not be used at all)
        if (c1 < 0 && c2 > 0) {
            return +1;
        }

        if (c2 < 0 && c1 > 0) {
            return -1;
        }

        // Lower adjusted complexity sorts first.
        if (co1 > co2) {
            return 1;
        }

        if (co2 > co1) {
            return -1;
        }
        if (o1 instanceof CallAccess && o2 instanceof CallAccess) {
            CallAccess c1Access = (CallAccess) o1;
            CallAccess c2Access = (CallAccess) o2;
            int bcount1 = c1Access.biCount();
            int bcount2 = c2Access.biCount();
            // This applies only when both calls have a positive biCount, share a base and at least
            // one count exceeds 20. The larger biCount then sorts first; otherwise the coefficient
            // decides.
            if (bcount1 > 0 && bcount2 > 0 && c1Access.sameBase(c2Access)) {  // they are located on the same objects , than could compare different complexitys
                // check only hypo-complex ones.
                if (bcount1 > 20 || bcount2 > 20) {
                    if (bcount1 > bcount2) {
                        return -1;
                    }

                    if (bcount2 > bcount1) {
                        return +1;
                    }
                }
            }
        }
        // The arguments are swapped, so the higher coefficient sorts first.
        return Double.compare(c2, c1);
    }

    /**
     * Returns complexity plus 'corrections'.
     *
     * @param o1 option.
     */
    private int getComplexity(IAccessOption o1) {
        int res = o1.complexity();
        // The lookup uses the options' equals and hashCode.
        if (goodMatches.containsKey(o1)) {
            res += goodMatches.get(o1);  // could be negative. needed to drop good maches to the actual complexity scale
        }
        return res;
    }

}
