/*
 * Applies the last adjustment to rated options. In a binary operation, return statement, nested
 * call or new expression it delegates to adjustComplexOptions, which may restore original ratings
 * or boost some and then re-sorts. Otherwise it demotes options that do not fit a primitive result
 * type or that are references other than the assigned variable. When exactly one option remains,
 * it passes the list to LiteralUtils for literals.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.parameters.LiteralUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class FinalPatchRater implements IFinalScorer {

    @Override
    public List<RatedOption> adjustOptions(@Nonnull FinalScoringContext adjustOptions) {
        Objects.requireNonNull(adjustOptions);
        // The context comes from the collector and the list from the enchanted options of the
        // scoring context.
        ExecutableInvocationContext invocationContext = adjustOptions.getCollector().context();
        List<RatedOption> rated = adjustOptions.getEnchant();
        return adjustOptions(rated, invocationContext);
    }

    /**
     * Package-private entry point taking the list and context directly.
     */
    List<RatedOption> adjustOptions(List<RatedOption> rated, ExecutableInvocationContext invocationContext) {
        String resultType = invocationContext.getResultType();
        boolean inReturnStatement = invocationContext.isInReturnStatement();
        boolean isInComplex = invocationContext.isInBinaryOp() || inReturnStatement
                || invocationContext.isInNestedCall()
                || invocationContext.isInNew();

        if (isInComplex) {
            return adjustComplexOptions(rated, invocationContext);
        }

        String resultName = invocationContext.getResultName();

        boolean hasThis = false;
        // e.g. "this.count" becomes "count" with hasThis set.
        if (resultName != null && resultName.startsWith("this.")) {
            resultName = resultName.substring("this.".length());
            hasThis = true;
        }

        List<RatedOption> result = new ArrayList<>();
        for (RatedOption ratedOption : rated) {
            // skip empty results
            if (ratedOption.getOption().toString().isEmpty()) continue;
            // for a primitive result type, options of another type are pushed back
            if (Types.isNonArrayPrimitive(resultType) && !resultType.equals(ratedOption.getOption().resultType())) {
                // don't completely eliminate, just push back
                result.add(ratedOption.with(ratedOption.getRating() / 40));
                // e.g. result type "int" and an option of another type rated 0.8 is kept at 0.02;
                // the reference rules below are not applied to it.
                continue;
            }
            // A reference other than the assigned variable is kept at a twentieth of its rating,
            // e.g. 0.5 becomes 0.025.
            if (ratedOption.getOption() instanceof RefAccess) {
                if (!ratedOption.getOption().toString().equals(resultName)) {
                    // don't completely skip variables
                    result.add(ratedOption.with(ratedOption.getRating() / 20));
                    continue;
                } else {
                    // the assigned variable itself is only kept for an explicit this. target named like a parameter
                    if (hasThis) {
                        final IScope scope = invocationContext.scope();
                        // Only a parameter target keeps the variable at its rating, e.g. "name" in
                        // "this.name = name"; otherwise it is dropped.
                        final IScope.ReferenceKind referenceKind = scope.getReferenceKind(resultName);
                        if (referenceKind == IScope.ReferenceKind.PARAMETER) {
                            result.add(ratedOption.with(ratedOption.getRating()));
                        }
                    }
                    continue;
                }
            }
            result.add(ratedOption);

        }
        rated = result;
        // Literals are added only when exactly one option survives.
        if (rated.size() == 1) {
            rated = LiteralUtils.enchantWithLiterals(rated);
        }
        return rated;
    }

    private List<RatedOption> adjustComplexOptions(List<RatedOption> rated,
                                                   ExecutableInvocationContext invocationContext) {
        List<RatedOption> result = new ArrayList<>();
        // Needs a known result type and no base type; otherwise the list is returned unchanged and
        // unsorted.
        if (invocationContext.getResultType() != null && invocationContext.getBaseType() == null) {
            for (RatedOption ratedOption : rated) {
                final double originalRating = ratedOption.getOriginalRating();
                final IAccessOption base = ratedOption.getOption().base();
                // When the rating was raised above a positive original, the original is restored
                // if the base differs from the option itself and has the expected result type.
                if (originalRating > 0 && originalRating < ratedOption.getRating()) {
                    if (base != null && base != ratedOption.getOption()
                            && base.resultType().equals(invocationContext.getResultType())) {
                        result.add(ratedOption.with(originalRating));
                    } else {
                        result.add(ratedOption);
                    }
                } else {
                    if (invocationContext.isInReturnStatement()) {
                        // In a return statement, a base whose text starts with "res" gets a 10%
                        // boost, e.g. 0.5 becomes 0.55.
                        if (base != null && base.toString().startsWith("res")) {
                            result.add(ratedOption.with(ratedOption.getRating() * 1.1));
                        } else {
                            result.add(ratedOption);
                        }

                    } else {
                        result.add(ratedOption);
                    }
                }
            }

            // Reorders by the natural ordering of RatedOption.
            Collections.sort(result);
            return result;
        }
        return rated;
    }


}
