/*
 * Rates candidate access options such as calls, references, constants and constructors for a
 * completion. Each call to score builds a fresh Scorer. Its constructor expands every option
 * through simplifyBase, sorts the result with OptionsComparator2 and keeps that comparator's total
 * and ban set. score(topLevel) then walks the sorted options once: adjustScoreFromSemanticRoles
 * filters each option and sets its base score, ScoringUtils and the kind-specific rules adjust it,
 * and survivors become RatedOptions normalised by the total. The Scorer fields score and prev
 * carry state between the helper methods and across iterations, so the helpers depend on the order
 * in which score(topLevel) calls them.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.collectors.OptionsComparator2;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.context.options.IConstructorAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.context.parameters.ScoringUtils;
import com.huawei.code.complete.features.roles.HashesStorage;
import com.huawei.code.complete.features.roles.MethodRoles;
import com.huawei.code.complete.features.roles.ObjectRoles;
import com.huawei.code.complete.features.roles.SemanticMethodRole;
import com.huawei.code.words.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * DefaultInitialScorer class.
 * </p>
 *
 */
public class DefaultInitialScorer implements IInitialScorer {

    /**
     * A method option with no condition or assignment probability is skipped when its call
     * probability is below this.
     */
    private static final double MIN_PROBABILITY = 0.000007;
    /**
     * Options scoring at or above this are exempt from the falling-behind drop in score(topLevel).
     */
    private static final int MIN_SCORE_TO_BAN_ON_INITIAL_SCORING = 10000;
    /**
     * Multiplier applied to the semantic probability added to local methods.
     */
    private static final int LOCAL_SCORE_SEMANTIC_MAP_RATIO = 3;

    /**
     * Field collector.
     */
    protected InstanceAccessCollector collector;

    /**
     * <p>
     * Constructor for DefaultInitialScorer.
     * </p>
     *
     * @param collector a {@link InstanceAccessCollector} object.
     */
    public DefaultInitialScorer(@Nullable InstanceAccessCollector collector) {
         this.collector = collector;
    }


    /**
     * <p>
     * score.
     * </p>
     * @param options    a {@link java.util.Collection} object.
     * @param topLevel a boolean.
     *
     * @param resultName a {@link String} object.
     * @param resultType a {@link String} object.
     * @return a {@link java.util.List} object.
     */
    @Override
    public List<RatedOption> score(
            @Nonnull Collection<IAccessOption> options, boolean topLevel,
            @Nullable String resultName, @Nullable String resultType) {
        Objects.requireNonNull(options);

        // A new Scorer per call keeps the seen-strings set, kept list and prev score from leaking
        // between calls.
        return new Scorer(options, resultName, resultType).score(topLevel);
    }

    /**
     * One-shot state for scoring a single collection of options; it is built and used inside one
     * score call.
     */
    private class Scorer {
        private final String resultName;
        private final List<IAccessOption> accessOptions;
        private final ExecutableInvocationContext context;
        private final OptionsComparator2 optionsComparator;
        private final double sum;
        /**
         * Score of the last option actually kept, used to drop options that fall far behind it.
         */
        private double prev = 0;
        private final List<RatedOption> opts = new ArrayList<>();
        /**
         * String forms of options already accepted, so duplicates are skipped.
         */
        private final Set<String> sts = new HashSet<>();
        private final String outerClassName;
        /**
         * Options the comparator marks to ban.
         */
        private final Set<IAccessOption> iAccessOptions;
        /**
         * True when at least one option lies outside the ban set; when every option is banned,
         * only banned options rooted in a static call are still skipped.
         */
        private final boolean canBan;
        private boolean hasConstructor = false;
        /**
         * Working score of the current option, reset in adjustScoreFromSemanticRoles and then
         * changed by the later steps.
         */
        double score;


        Scorer(Collection<IAccessOption> options, String resultName, String resultType) {
            // Blank names become null and a leading "this." is removed, e.g. " this.count " gives
            // "count".
            this.resultName = StringUtils.removeStart(
                    StringUtils.trimToNull(resultName), "this.");
            // simplify options
            this.accessOptions = new ArrayList<>();
            options.forEach(option -> this.accessOptions.addAll(option.simplifyBase()));
            this.context = collector.context();
            // sort options
            optionsComparator = new OptionsComparator2(resultType, collector, accessOptions, context);
            accessOptions.sort(optionsComparator);
            // A zero total is replaced by 1, so the score / sum normalisation never divides by
            // zero.
            sum = optionsComparator.sum() == 0 ? 1 : optionsComparator.sum();
            outerClassName = collector.scope().getEnclosingClassName();
            iAccessOptions = optionsComparator.toBan();
            canBan = iAccessOptions.size() < accessOptions.size();
        }

        List<RatedOption> score(boolean topLevel) {
            for (IAccessOption option : accessOptions) {
                // A true result skips the option; otherwise score now holds the comparator score
                // plus the semantic adjustments.
                if (adjustScoreFromSemanticRoles(option)) continue;

                score = ScoringUtils.adjustScore(resultName, collector, topLevel, option, option.toString(), score);

                // At top level, a constant whose name is not all upper-case gets its score fixed
                // at sum / 3, overriding earlier steps; this normalises to about 1/3.
                if (topLevel && option instanceof ConstantAccess
                        && !Utils.isAllUpperCaseLetters(((ConstantAccess) option).getName())) {
                    score = sum / 3;
                }


                // && binds tighter than ||, so the method rule runs only at top level with a known
                // enclosing class, while the reference rule applies at any level; both helpers may
                // also change score.
                if (topLevel && outerClassName != null && option instanceof MethodAccess && scoreMethodAccess((MethodAccess) option)
                        || option instanceof RefAccess && scoreRefAccess((RefAccess) option)) {
                    continue;
                }

                // True when the score is under 1% of the total and more than one option is already
                // kept; e.g. sum 500 and score 4 give 400 < 500.
                boolean ignoreNotUser = score * 100 < sum && opts.size() > 1;
                if (ignoreNotUser && handleScore(hasConstructor, option)) {
                    continue;
                }
                // Updated after handleScore, so the current option does not count; once a
                // constructor is kept, later local non-static methods can be dropped.
                hasConstructor = hasConstructor || option instanceof IConstructorAccess;
                // drop low-scored non-local methods and options falling far behind the previous one
                if (ignoreNotUser
                        && (option instanceof MethodAccess
                        && !((MethodAccess) option).declaration().isLocal())
                        || score * 5 < prev && opts.size() > 3
                        && score < MIN_SCORE_TO_BAN_ON_INITIAL_SCORING) {
                    // Grouped as (low and non-local method) or (score * 5 < prev, more than three
                    // kept, score below 10000); e.g. prev 100, score 15 and four kept give 75 <
                    // 100, so the option is dropped.
                    continue;
                }
                // prev tracks only kept options.
                prev = score;
                opts.add(new RatedOption(option, score / sum));
            }
            return opts;
        }

        /**
         * Returns true to drop. It drops non-method options and non-local methods; for a local
         * method it drops non-static ones after a constructor, or else only NewAccess.
         */
        private boolean handleScore(boolean hasConstructor, IAccessOption option) {
            if (!(option instanceof MethodAccess)) return true;

            final MethodAccess methodAccess = (MethodAccess) option;
            if (methodAccess.declaration().isLocal()) {
                if (hasConstructor)
                    return !methodAccess.declaration().isStatic();
                return !(methodAccess instanceof NewAccess);
            }
            return true;
        }

        /**
         * True only when the call has a modifying role and its root is a reference with the
         * IMMUTABLE role.
         */
        private boolean handleCallAccess(CallAccess option) {
            // a modifying call (set, add etc) on a reference with an immutable role is dropped
            final SemanticMethodRole role = MethodRoles.role(option.declaration().getName(), option.declaration().parameterCount());
            if (role.isModifyRole()) {
                final IAccessOption root = option.root();
                if (root instanceof RefAccess) {
                    return collector.roleAccess().hasRole(root, ObjectRoles.IMMUTABLE);
                }
            }
            return false;
        }
        /**
         * Order matters here: the ban and BaseRef checks return before sts.add, so a skipped
         * option does not reserve its string for later duplicates.
         */
        private boolean adjustScoreFromSemanticRoles(IAccessOption option) {
            if (option instanceof CallAccess && handleCallAccess((CallAccess) option)) {
                return true;
            }

            final double condProb;
            final double assignProb;
            // Inside a boolean condition only the condition probability counts; elsewhere only the
            // assignment probability does.
            if (context.isInBooleanCondition()) {
                condProb = HashesStorage.getInstance().condProb(option);
                assignProb = 0;
            } else {
                condProb = 0;
                assignProb = HashesStorage.getInstance().assignProb(option);
            }
            final double callProb = HashesStorage.getInstance().callProb(option);
            // This applies in both contexts, and only to method options.
            if (condProb == 0 && assignProb == 0 && callProb < MIN_PROBABILITY && option instanceof MethodAccess) {
                return true;
            }
            if (iAccessOptions.contains(option) && (canBan || option.root() instanceof StaticCallAccess)) return true;
            String string = option.toString();
            if (option instanceof BaseRef) return true;
            // skip empty, nested-class and duplicate options
            if (string.isEmpty() || string.contains("$") || !sts.add(string)) return true;

            final double sumProb = condProb + assignProb + callProb;

            // Overwrites the value left from the previous option.
            score = optionsComparator.score(option);

            // In a nested call, a parameter probability under 0.01 scales the score down, e.g.
            // 0.005 turns 200 into 1; at 0.01 or above the score is unchanged.
            if (context.isInNestedCall()) {
                final double pProb = HashesStorage.getInstance()
                        .parameterProb(context.scope().getOuterCallName(), option);
                if (pProb < 0.01) {
                    score *= pProb;
                }
            }
            // Only methods receive the summed probability; local ones get three times as much,
            // e.g. 0.2 adds 0.6.
            if (option instanceof MethodAccess) {
                final MethodAccess methodAccess = (MethodAccess) option;
                final boolean local = methodAccess.declaration().isLocal();
                if (!local) {
                    score += sumProb;
                } else {
                    score += sumProb * LOCAL_SCORE_SEMANTIC_MAP_RATIO;
                }
            }
            return false;
        }

        /**
         * Triples the score when the enclosing class name starts with the declaring package as a
         * string prefix. Returns true, which skips the option, for a parameterless call to the
         * enclosing method inside its return statement on the same object.
         */
        private boolean scoreMethodAccess(MethodAccess option) {
            final MethodDeclaration methodDeclaration = option.declaration();
            final IClassDeclaration declaration = methodDeclaration.declaringClass();
            if (outerClassName.startsWith(declaration.getPackage())) {
                score *= 3;
            }
            // a parameterless call to the enclosing method itself inside its return statement
            if (context.isInReturnStatement() && methodDeclaration.parameterTypes().length == 0
                    && StringUtils.equals(outerClassName, declaration.getName())
                    && StringUtils.equals(methodDeclaration.getName(), context.scope().getMethodName())) {

                // For a CallAccess, the base counts as the same object when the context base name
                // or the base text is "this"; other options, or a null base, count as the same
                // object.
                boolean sameBase = true;
                if (option instanceof CallAccess) {
                    final IAccessOption base = option.base();
                    if (base instanceof BaseRef) {
                        sameBase = "this".equals(context.getBaseName());
                    } else if (base != null) sameBase = "this".equals(base.toString());
                }
                return sameBase;
            }
            return false;
        }

        /**
         * Outside parameters and nested calls, a reference whose isBrandNew value is above 0.6 is
         * skipped on the right of an assignment and has its score divided by 3 in a boolean
         * condition.
         */
        private boolean scoreRefAccess(RefAccess option) {
            if (!collector.inParameters() && !context.isInNestedCall()&& collector.scope().isBrandNew(option.toString()) > 0.6) {
                if (context.isAsRightSideOfAssignment()) {
                    return true;
                } else if (context.isInBooleanCondition()) {
                    score /= 3;
                }
            }
            return false;
        }
    }

}
