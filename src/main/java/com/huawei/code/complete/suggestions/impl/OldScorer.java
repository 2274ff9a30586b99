/*
 * Filters and rescores the rated completion proposals held in a FinalScoringContext, writing the
 * surviving list back into the context and returning it. adjustOptions first scans every proposal
 * to find the lowest complexity (starting from 100), the highest rating among method accesses with
 * its declaration, whether any option is completed, and the set of all options. handleContext then
 * walks the same list again, dropping method accesses that are weak or redundant and possibly
 * changing their ratings. Options that are not method accesses pass through unchanged.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.UnknownMethod;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.parameters.OverloadsCalculator;
import com.huawei.code.complete.features.ProposalEvaluationFeatures;
import com.huawei.code.complete.util.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class OldScorer implements IFinalScorer {

    /**
     * Without an evaluator the existing rating is returned; otherwise the proposal is turned into
     * features and scored by the shared ProposalEstimatorEngine, so the result's scale is whatever
     * that engine produces.
     */
    private static double evaluate(InstanceAccessCollector context, MethodAccess access, RatedOption score, double maxRating, double minComplexity) {
        if (context.getEvaluator() == null) {
            return score.getRating();
        }
        var features = context.getEvaluator().toFeatures(context.context(), access, score, maxRating, minComplexity);
        return ProposalEstimatorEngine.getInstance().infer(features);
    }

    @Override
    public List<RatedOption> adjustOptions(@Nonnull FinalScoringContext adjustOptions) {
        Objects.requireNonNull(adjustOptions);

        var finalResult = new ArrayList<RatedOption>();

        // On an empty list these stay at 100, 0.0, null and false, and handleContext has nothing
        // to walk.
        int minComplexity = 100;
        var maxRating = 0.0;
        MethodDeclaration maxDecl = null;
        var hasCompleted = false;
        var added = new HashSet<IAccessOption>();

        for (var m : adjustOptions.getEnchant()) {
            minComplexity = Math.min(minComplexity, m.getOption().complexity());
            hasCompleted = hasCompleted || m.getOption().isCompleted();
            if (m.getRating() > maxRating && m.getOption() instanceof MethodAccess) {
                maxRating = m.getRating();
                maxDecl = ((MethodAccess) m.getOption()).declaration();
            }
            added.add(m.getOption());
        }

        handleContext(adjustOptions, finalResult, minComplexity, maxRating, maxDecl, hasCompleted, added);
        // The context's list is replaced, so callers that read getEnchant afterwards see the
        // filtered, rescored list.
        adjustOptions.setEnchant(finalResult);
        return adjustOptions.getEnchant();
    }

    private void handleContext(FinalScoringContext adjustOptions, List<RatedOption> finalResult, int minComplexity, double maxRating, MethodDeclaration maxDecl,
            boolean hasCompleted, Set<IAccessOption> added) {
        ExecutableInvocationContext context = adjustOptions.getCollector().context();
        String baseType = context.getBaseType();
        // The label lets the parent-chain check below skip the whole proposal, not only the inner
        // loop step.
        outer:
        for (var o : adjustOptions.getEnchant()) {
            if (o.getOption() instanceof MethodAccess) {
                // Drops proposals that are both much more complex and much weaker than the best;
                // e.g. with min complexity 1 and max rating 0.8, a complexity-6 option rated 0.3
                // goes, since 6 > 5 and 0.3 < 0.4.
                if (o.getOption().complexity() > minComplexity + 4 && o.getRating() < maxRating / 2) {
                    continue;
                }

                MethodAccess option = (MethodAccess) o.getOption();
                // Walks up through enclosing method accesses; if any of them is itself a proposal
                // and this one is rated more than a sixth below the best (e.g. 0.6 * 1.2 = 0.72 <
                // 0.8), the nested call is dropped.
                for (IAccessOption p = option.parent(); p instanceof MethodAccess; p = p.parent()) {
                    if (added.contains(p) && o.getRating() * 1.2 < maxRating) { // exclude do(it())
                        continue outer;
                    }
                }

                MethodDeclaration declaration = option.declaration();

                // The recursion check runs only when the proposed method has the same name as the
                // call being completed.
                if (declaration.getName().equals(context.scope().getOuterCallName())) {
                    if (checkBan(adjustOptions, context, option, declaration)) {
                        continue;
                    }
                }

                // With no base type, the top parameterless proposal may be boosted or demoted by
                // handleNullBase unless the context trusts its ratings.
                if (baseType == null) {
                    if (!adjustOptions.isTrustEnchant() && declaration.equals(adjustOptions.getTopWithoutPars().declaration())) {
                        o = handleNullBase(adjustOptions, maxRating, maxDecl, o);
                    }
                }

                if (!(declaration instanceof UnknownMethod) && !(option instanceof NewAccess)) {
                    Double evaluate = handleOther(adjustOptions, minComplexity, maxRating, o, option, declaration);
                    if (evaluate == null) {
                        continue;
                    }

                    // The evaluator's score replaces the rating only when there is a base type and
                    // some option is completed; otherwise it serves only as a filter.
                    if (baseType != null && hasCompleted) {
                        o = o.with(evaluate);
                    }
                }
            }
            // Reached by non-method options and by method options that passed every check,
            // possibly with a new rating.
            finalResult.add(o);
        }
    }

    private boolean checkBan(FinalScoringContext adjustOptions, ExecutableInvocationContext context, MethodAccess option, MethodDeclaration declaration) {
        return evaluatePotentiallyRecursiveCall(adjustOptions, context, context.scope().getOuterType(), option, declaration, false);
    }

    /**
     * If the top proposal's name differs from the best-rated declaration, its rating is doubled
     * but capped just above the best (max 0.8, rating 0.5 gives min(0.801, 1.0) = 0.801); if it is
     * the best and getRateAll is set, it is cut to a hundredth.
     */
    private RatedOption handleNullBase(FinalScoringContext adjustOptions, double maxRating, MethodDeclaration maxDecl, RatedOption o) {
        if (!adjustOptions.getTopWithoutPars().equalsByName(maxDecl)) {
            o = o.with(Math.min(maxRating + 0.001, o.getRating() * 2));
        } else if (adjustOptions.getRateAll() != null) {
            o = o.with(o.getRating() / 100);
        }
        return o;
    }

    /**
     * Returns null to tell handleContext to drop the proposal, or the evaluator's score otherwise.
     */
    private Double handleOther(FinalScoringContext adjustOptions, int minComplexity, double maxRating, RatedOption o, MethodAccess option,
            MethodDeclaration declaration) {
        double evaluate = evaluate(adjustOptions.getCollector(), option, o, maxRating, minComplexity);
        // A near-zero score drops the proposal unless it is a call on a reference to a local
        // declaration whose arguments are all references.
        if (evaluate < 0.0001) {
            var weKNowIf = false;
            if (option.base() instanceof RefAccess && declaration.isLocal()) {
                weKNowIf = option.args().stream().allMatch(o1 -> o1 instanceof RefAccess);
            }

            if (DebugUtil.isDebug()) {
                System.out.println("Banned by NN:" + o.getOption().toString() + ":" + evaluate);
            }
            if (!weKNowIf) {
                return null;
            }
        }
        return evaluate;
    }

    /**
     * Returns true when the proposal would call the enclosing method on this with the enclosing
     * method's own parameters in order, and only one declaration matches; e.g. inside foo(a, b) of
     * class X, proposing this.foo(a, b) is banned.
     */
    private boolean evaluatePotentiallyRecursiveCall(FinalScoringContext adjustOptions, ExecutableInvocationContext context, String outerType, MethodAccess option,
            MethodDeclaration declaration, boolean shouldBanRecursive) {
        if (declaration.declaringClass().getName().equals(outerType)) {
            var parameterNames = declaration.getParameterNames();
            var hasActualTypes = true;
            // Only call accesses are checked for their receiver; any other option kind is treated
            // as a call on this.
            if (option instanceof CallAccess) {
                IAccessOption root = option.parent();
                if (root instanceof BaseRef) {
                    if (!"this".equals(context.getBaseName())) {
                        hasActualTypes = false;
                    }
                } else if (!"this".equals(root.toString())) {
                    hasActualTypes = false;
                }
            }
            if (hasActualTypes) {
                List<IAccessOption> args = option.args();
                // Arguments are compared by their string form to parameter names position by
                // position, so a differing count or any mismatch keeps the proposal.
                if (args.size() == parameterNames.length) {
                    boolean allEqual = true;
                    int num = 0;
                    for (String s : parameterNames) {
                        if (!s.equals(args.get(num).toString())) {
                            allEqual = false;
                            break;
                        }
                        num++;
                    }
                    if (allEqual) {
                        OverloadsCalculator.EstimatedDeclarations estimatedDeclarations = new OverloadsCalculator(adjustOptions.getCollector())
                                .getEstimatedDeclarations(declaration);
                        // With more than one estimated declaration the call could reach an
                        // overload, so it is not banned.
                        if (estimatedDeclarations.declarations.size() == 1) {
                            shouldBanRecursive = true;
                        }
                    }
                }
            }
        }
        return shouldBanRecursive;
    }
}
