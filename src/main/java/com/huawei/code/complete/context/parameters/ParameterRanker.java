/*
 * Scores one candidate argument for one parameter slot of a call by adjusting the candidate's base
 * rating with facts about the call site. calculateRating first cuts the rating of a candidate
 * whose text equals the name receiving the call's result. Otherwise it adds a subtype bonus and
 * computes a name-match score, then passes both to getRating. getRating takes one of three
 * branches: a strong name match, a variable reference (scored by handleRefAccess with
 * isGoodReference), or any other option. No state is kept between calls.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.RefUsage;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.words.BasicWordExtractor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

public class ParameterRanker implements IParameterRanker {
    @Override
    public double calculateRating(@Nonnull ParameterSelectionFeatures features, @Nonnull RatedOption o) {
        Objects.requireNonNull(features);
        Objects.requireNonNull(o);
        IAccessOption option = o.getOption();
        String str = option.toString();
        String ptype = features.getPtype();
        String resultName = features.getResultName();
        String resultType = features.getResultType();
        // True for `x = f(x)` with candidate `x`, unless ScoringUtils.reusesArgs accepts the
        // declaration at this parameter index.
        boolean repeatResultName = str.equals(resultName) && !ScoringUtils.reusesArgs(features.getMethodUse().declaration(), features.getpNum());

        if (repeatResultName) {
            // Returns at once, skipping every other adjustment: a rating of 0.8 becomes 0.08 with
            // several references in scope, or 0.4 otherwise.
            if (features.getReferencesCount() > 1) {
                return o.getRating() * 0.1;
            } else {
                return o.getRating() * 0.5;
            }
        }

        boolean isBasedOnConstructor = o.getOption().base() instanceof NewAccess;

        // The shift is 0 unless getSubTypeShift's narrow conditions hold.
        double rating = o.getRating() + this.getSubTypeShift(ptype, features.getArgStat(), o, features.getLevel());
        double match = this.scoreNameMatch(features.getOftenNames(), features.getName(), str, ptype);

        rating = getRating(features, option, str, resultType, isBasedOnConstructor, rating, match);

        return rating;
    }

    private double getRating(ParameterSelectionFeatures features, IAccessOption option, String str, String resultType, boolean isBasedOnConstructor, double rating, double match) {
        // A strong match dominates: rating 0.5 with match 0.8 gives 0.5*0.8+0.7 = 1.1, and a
        // constructor-based option then drops to about 0.37.
        if (match > 0.3) {
            rating = (rating * match) + 0.7;
            if (isBasedOnConstructor) {
                rating /= 3;
            }
        } else if (option instanceof RefAccess && features.getReferencesCount() > 0) {
            ArgumentValuesInfo argValInfo = features.getArgValInfo();
            // Statistics count only above 100 recorded values. The first flag means constants are
            // under half as common as literals; the second means they are under 1% of all values.
            boolean trustFullArgValInfo = argValInfo != null && argValInfo.totalCount > 100;

            rating = this.handleRefAccess(features, (RefAccess) option, str, rating,
                    trustFullArgValInfo && argValInfo.constantCount * 2 < argValInfo.literalCount,
                    trustFullArgValInfo && argValInfo.constantCount * 100 < argValInfo.totalCount
            );
        } else {
            // Method-call candidates are divided by 3 when the statistics are large and calls are
            // under one eighth of the values: totalCount 20000 with callCount 2000 gives 16000 <
            // 20000.
            if (option instanceof MethodAccess
                    && features.getReferencesCount() > 0
                    && features.getArgValInfo() != null
                    && features.getArgValInfo().totalCount > 10000
                    && features.getArgValInfo().callCount * 8 < features.getArgValInfo().totalCount
            ) {
                rating /= 3;
            }

            String optionResultType = option.resultType();
            // A candidate with the same result type as the surrounding assignment is demoted, more
            // strongly when its rating is already above 1.
            if (optionResultType != null && optionResultType.equals(resultType)) {
                if (rating > 1) {
                    rating /= 3;
                } else {
                    rating /= 2;
                }
            }
        }
        return rating;
    }

    /**
     * Applies, in order, constant penalties, a proximity check, penalties for earlier uses in
     * same-named calls, and a bonus for unused fresh variables or parameters. The caller
     * guarantees referencesCount > 0, so the division below cannot be by zero.
     */
    private double handleRefAccess(ParameterSelectionFeatures features, RefAccess option,
                                   String str, double rating,
                                   boolean constantIsLessOftenThenLiteral, boolean constantsAreRare) {
        IScope scope = features.context().scope();
        int distance1 = scope.distance(str);
        boolean isGood = this.isGoodReference(str, scope);

        // When both flags hold, a constant ends up divided by 40.
        if (option.isConstant()) {
            if (constantsAreRare) {
                rating /= 10;
            }

            if (constantIsLessOftenThenLiteral) {
                rating /= 4;
            }
        }

        // A close (distance at most 1) good reference keeps 98% of its rating. Others are spread
        // over all references in scope.
        if (distance1 <= 1 && isGood) {
            rating *= 0.98;
        } else {
            rating /= features.getReferencesCount();
        }

        String name = option.name();
        List<RefUsage> usages = features.context().scope().allUsages(name);
        List<RefUsage> refUsages = usages;
        if (refUsages != null) {
            // Every earlier use in a call to the same method name compounds. With a different
            // receiver the factor is 0.6, or 0.03 when that receiver equals this call's receiver.
            // Two such uses give 0.36.
            for(RefUsage usage : refUsages) {
                if (usage.method != null && usage.base != null && usage.method.equals(features.getName())) {
                    if (!usage.base.equals(name)) {
                        rating *= 0.6;
                        String base = Optional.ofNullable(features.getMethodUse().base()).map(Object::toString).orElse("");
                        if (base.equals(usage.base)) {
                            rating *= 0.05;
                        }
                    } else {
                        rating *= 0.95;
                    }
                }
            }
        }

        boolean noUsages = usages == null || usages.isEmpty();
        boolean isParameter = scope.getReferenceKind(name) == IScope.ReferenceKind.PARAMETER;
        // An unused variable that is fresh (score above 0.5) or a parameter gets ×1.5, and ×4.5 in
        // total when it is also within distance 2.
        if ((features.context().scope().isBrandNew(name) > 0.5 || isParameter) && noUsages) {
            rating *= 1.5;
            int distance = features.context().scope().distance(name);
            if (distance < 2) {
                rating *= 3;
            }
        }
        return rating;
    }

    /**
     * A null usage list with a simple type counts as good. An empty list is not null, so it falls
     * through to the loop-variable check.
     */
    private boolean isGoodReference(String str, IScope scope) {
        List<RefUsage> usages = scope.allUsages(str);
        if (usages == null) {
            String referenceType = scope.getReferenceType(str);
            if (Types.isSimple(referenceType)) {
                return true;
            }
        }
        return scope.isUsedAsLoopIteration(str);
    }

    /**
     * Applies only at level 0, and only to a completed option whose result type differs from the
     * parameter type. Its rating must lie in (0.15, 1) and below that type's probability, and its
     * complexity must exceed 2. For example, a rating of 0.4 with probability 0.6 yields a shift
     * of 0.6.
     */
    private double getSubTypeShift(String ptype, MethodUsageFeatures.ArgTypeStat argTypeStat, RatedOption o, int level) {
        double goodSubTypeShift = 0;
        String resultType = o.getOption().resultType();
        if (!ptype.equals(resultType) && level == 0) {
            double probability = argTypeStat.probability(resultType);
            if (o.getRating() < probability && o.getOption().isCompleted() && o.getRating() > 0.15 && o.getRating() < 1 && o.getOption().complexity() > 2) {
                goodSubTypeShift = probability;
            }
        }
        return goodSubTypeShift;
    }

    /**
     * Adds 1.2 for each often-used name equal to the candidate, and the word match otherwise. The
     * sum is unbounded, so a few often names easily pass the 0.3 threshold.
     */
    private double scoreNameMatch(List<String> oftenNames, String name, String s, String resultType) {
        double match = BasicWordExtractor.match(name, s, resultType);
        if (oftenNames != null) {
            for (String nm : oftenNames) {
                double nameMatch;
                if (nm.equals(s)) {
                    nameMatch = 1.2;
                } else {
                    nameMatch = BasicWordExtractor.match(nm, s, null);
                }
                match += nameMatch;
            }
        }
        return match;
    }
}
