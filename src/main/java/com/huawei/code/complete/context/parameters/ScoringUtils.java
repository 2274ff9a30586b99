/*
 * Adjusts ranking scores of completion options. adjustScore applies the repeatability adjustment
 * to top-level method accesses, then scales by how well the suggestion text matches the expected
 * result name. It finally adds a small boost when a static call's declaring class name starts with
 * the expected type's simple name. Repeatability uses the declaration's repeatCount and callCount
 * together with the method names already used on the same base in the scope, and either boosts or
 * damps a call that is about to be repeated.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.data.collection.StringIntStat;
import com.huawei.code.words.BasicWordExtractor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ScoringUtils {
    /**
     * reusesArgs returns false whenever this is null, so the loaded statistics act only as an
     * on/off switch there.
     */
    private static final StringIntStat STAT = (StringIntStat) ObjectUtil.loadFromStreamQuietly(ScoringUtils.class.getResourceAsStream("/repeatability.dat"));

    private static final Set<String> ALWAYS_PASS = new HashSet<>(Arrays.asList("min", "max"));

    /**
     * Returns null rather than an empty set when no option is a reference, so callers must check
     * for null.
     */
    static Set<RefAccess> extractReferences(List<RatedOption> ratedOptions) {
        Set<RefAccess> references = null;
        for (RatedOption m : ratedOptions) {
            if (m.getOption() instanceof RefAccess) {
                if (references == null) {
                    references = new HashSet<>();
                }
                references.add((RefAccess) m.getOption());
            }
        }
        return references;
    }

    static boolean shouldPassEmpty(MethodDeclaration use) {
        return ALWAYS_PASS.contains(use.getName());
    }

    /**
     * Exact match: ×1.2 in a nested call outside parameters that is not the right side of an
     * assignment, halved inside parameters. Partial match: a "name." prefix gives
     * (score+1)*7*match, a weak match below 0.6 gives (score+1)*2*match, and a stronger one gives
     * (score+1)*2000*match, doubled above 3. With score 1 and match 0.8 that is 2*2000*0.8 = 3200.
     * The +1 keeps a zero score from staying zero.
     */
    private static double adjustNameMatches(String resultName, InstanceAccessCollector icollector, String suggestion, double score) {
        double match = BasicWordExtractor.match(resultName, suggestion, icollector.context().getResultType());
        if (suggestion.equals(resultName)) {
            if (!icollector.inParameters()) {
                if (icollector.context().isInNestedCall() && !icollector.context().isAsRightSideOfAssignment()) {
                    score *= 1.2;
                }
            } else {
                score /= 2.;
            }
        } else if (match > 0) {
            if (suggestion.startsWith(resultName + ".")) {
                score = (score + 1) * 7 * match;
            } else if (match < 0.6) {
                score = (score + 1) * 2 * match;
            } else {
                score = (score + 1) * 2000 * match;
                if (match > 3) {
                    score *= 2;
                }
            }
        } else if (StringUtils.lowerCase(suggestion).startsWith(resultName)) {
            score *= 2;
        }
        return score;
    }

    /**
     * A method repeated in more than a third of its calls that is already used on the same base
     * gets ×10, except in a return statement. An empty parentText stands for the implicit base and
     * is replaced by the context's base name.
     */
    public static double adjustScoreOfRepeatable(@Nonnull InstanceAccessCollector icollector, @Nonnull MethodAccess option, double score) {
        Objects.requireNonNull(icollector);
        Objects.requireNonNull(option);
        MethodUsageFeatures usage = option.declaration().usage();
        if (usage.repeatCount * 3 > usage.callCount) {
            String bn = option.parentText();
            if (bn != null && bn.isEmpty()) {
                bn = icollector.context().getBaseName();
            }
            Set<String> usages = icollector.context().scope().usages(bn);
            if (usages.contains(option.declaration().getName())) {
                if (!icollector.context().isInReturnStatement()) {
                    score *= 10;
                }
            }
        }

        boolean beanAccessor = isBeanAccessor(option);
        String bn = option.parentText();
        if (bn != null) {
            if (bn.isEmpty()) {
                bn = icollector.context().getBaseName();
            }
        }
        double scale = 10;
        if (beanAccessor) {
            scale = 20;
        }
        // Damping for calls already used on this base: a set-prefixed method with fewer than 50
        // calls is divided by 10, and a rarely repeated method is divided by scale. For example,
        // repeatCount 0 and callCount 200 on a non-setter gives 0 < 200, so the score is divided
        // by 10.
        if (beanAccessor && usage.callCount < 50) {
            Set<String> usages = icollector.context().scope().usages(bn);
            boolean contains = usages.contains(option.declaration().getName());
            if (contains) {
                score /= 10;
            }
        } else if (usage.repeatCount * 100 < usage.callCount) {
            Set<String> usages = icollector.context().scope().usages(bn);
            if (usages.contains(option.declaration().getName())) {
                score /= scale;
            }
        } else if (usage.repeatCount * 10 < usage.callCount) {
            if (usage.callCount > 50) {
                Set<String> usages = icollector.context().scope().usages(bn);
                if (usages.contains(option.declaration().getName())) {
                    if (beanAccessor) {
                        score /= scale;
                    }
                }
            }
        }
        return score;
    }

    /**
     * Any name beginning with "set" counts, including names that are not setters.
     */
    private static boolean isBeanAccessor(MethodAccess call) {
        return call.declaration().getName().startsWith("set");
    }

    public static double adjustScore(@Nullable String resultName, @Nonnull InstanceAccessCollector icollector, boolean topLevel, @Nonnull IAccessOption option, @Nullable String suggestionStr, double score) {
        Objects.requireNonNull(option);
        Objects.requireNonNull(icollector);


        if (option instanceof MethodAccess && topLevel) {
            MethodAccess method = (MethodAccess) option;
            score = adjustScoreOfRepeatable(icollector, method, score);
        }
        if (resultName != null) {
            if (suggestionStr != null) {
                score = adjustNameMatches(resultName, icollector, suggestionStr, score);
            }

            // For example, an expected type with simple name "List" and a static call on a class
            // named "Lists" gives (score+1)*1.1; this runs only when resultName is non-null.
            IAccessOption root = option.root();
            if (root instanceof StaticCallAccess) {
                StaticCallAccess callAccess = (StaticCallAccess) root;
                String resultType = icollector.context().getResultType();
                if (resultType != null) {
                    String simpleName = icollector.resolve(resultType).getSimpleName();
                    IClassDeclaration classDeclaration = callAccess.declaration().declaringClass();
                    if (classDeclaration.getSimpleName().startsWith(simpleName)) {
                        score = (score + 1) * 1.1;
                    }
                }
            }
        }
        return score;
    }

    /**
     * pNum is not used; the result is true only when the statistics loaded and either callCount is
     * negative or the method is min or max.
     */
    static boolean reusesArgs(MethodDeclaration use, int pNum) {
        return STAT != null && (use.usage().callCount < 0 || ALWAYS_PASS.contains(use.getName()));
    }
}
