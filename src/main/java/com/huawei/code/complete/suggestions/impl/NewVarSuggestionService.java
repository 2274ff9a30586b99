/*
 * Suggests names for a new variable, parameter or method being declared, optionally paired with an
 * initializing expression. `suggest` takes one of three paths. For a non-field member with a known
 * result type, it asks `MemberNameSuggester` for names and drops any name that matches a method of
 * the enclosing class. For a declaration that is not a parameter, not in an interface and has no
 * initializer, it collects access options for the type through `InstanceAccessCollector`, and
 * `getSuggestions` may pair the first name with the best-rated option. Otherwise it falls back to
 * the raw names from `VarNamesInfo`, each scored 1.0.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.VarNamesInfo;
import com.huawei.code.complete.context.ContextType;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.NewMemberType;
import com.huawei.code.complete.context.collectors.OptionsComparator2;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.naming.MemberNameSuggester;
import com.huawei.code.complete.suggestions.AssignmentSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.collection.ProposalEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class NewVarSuggestionService implements ISuggestionService {
    // limits the number of options
    private final static int MAX_SUGGESTIONS = 6;
    private final BundleManager bundleManager;
    private final ProposalEvaluator evaluator;
    private final MemberNameSuggester memberNameSuggester = MemberNameSuggester.getInstance();

    /**
     * Package-private, so instances are created from within this package.
     */
    NewVarSuggestionService(BundleManager bundleManager, ProposalEvaluator evaluator) {
        this.bundleManager = bundleManager;
        this.evaluator = evaluator;
    }

    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext invocationContext) {
        Objects.requireNonNull(invocationContext);
        VarNamesInfo varNamesInfo = VarNamesInfo.getInstance();
        // Generic or array decoration is reduced to the base type. The value is null when the
        // context has no result type; then both branches below are skipped and the fallback query
        // receives null.
        String resultType = invocationContext.getResultType() != null ?
                TypeNameUtil.getBaseType(invocationContext.getResultType()) : null;
        NewMemberType newMemberType = invocationContext.getNewMemberType();
        // Fields skip member-name suggestion and go on to the option-based or fallback path.
        if (resultType != null && newMemberType != NewMemberType.FIELD) {
            List<String> suggestions = memberNameSuggester.suggest(invocationContext.prefix(), resultType, newMemberType);
            if (!suggestions.isEmpty()) {
                String targetClass = invocationContext.scope().getEnclosingClassName();
                // Without an enclosing class, names are checked against `Object`'s methods, so
                // candidates such as "hashCode" are still removed.
                if (targetClass == null) targetClass = Object.class.getName();
                IClassDeclaration resolvedDeclaration = bundleManager.resolve(targetClass);
                // An unresolved class yields an empty array, so no candidate is filtered out.
                MethodDeclaration[] methods = resolvedDeclaration != null ?
                        resolvedDeclaration.getAllMethods(bundleManager) : new MethodDeclaration[0];
                return suggestions
                        .stream()
                        .filter(name -> !methodExists(name, methods))
                        .map(sugg -> new IdentifierSuggestion(sugg, 1.0, false))
                        .collect(Collectors.toList());
            } else if (newMemberType == NewMemberType.METHOD) {
                // A method with no name candidates gets nothing; it never falls through to
                // variable names.
                return Collections.emptyList();
            }
        }
        if (resultType != null && !invocationContext.isInParametersDeclaration() &&
                !invocationContext.isInInterface() && !invocationContext.hasInitializer()) {
            // The child context models the right side of `name = ...`, so the collector looks for
            // expressions of the declared result types.
            ExecutableInvocationContext childContext = ExecutableInvocationContext.builder()
                    .withResultTypes(Arrays.asList(invocationContext.getResultTypes()))
                    .withScope(invocationContext.scope())
                    .withContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN)
                    .create();
            InstanceAccessCollector instanceAccessCollector = new InstanceAccessCollector(invocationContext.scope(), bundleManager);
            instanceAccessCollector.init(childContext);
            instanceAccessCollector.setEvaluator(evaluator);
            IClassDeclaration resolvedDeclaration = instanceAccessCollector.resolve(resultType);
            // The names are also handed to the collector, whose rating can depend on them.
            List<String> varNames = varNamesInfo.query(resultType, invocationContext.prefix(), invocationContext.scope(), false, invocationContext.isInConstant());
            instanceAccessCollector.setVarNames(varNames);
            if (!varNames.isEmpty()) {
                List<ISuggestion> result = getSuggestions(invocationContext, resultType, instanceAccessCollector, resolvedDeclaration, varNames);
                // An empty result, for example when no access option exists, falls through to the
                // plain name fallback below.
                if (result.size() > 0) {
                    return result;
                }
            }

        }
        // Repeats the query above. It is reached when any earlier condition failed, including a
        // null result type.
        List<String> query = varNamesInfo.query(resultType, invocationContext.prefix(), invocationContext.scope(), false, invocationContext.isInConstant());
        return toRated(query);
    }

    /**
     * Options for the resolved type are collected without `RefAccess` entries, sorted by
     * `OptionsComparator2` and cut to six. An empty option list returns an empty result, which
     * makes `suggest` fall back.
     */
    private List<ISuggestion> getSuggestions(ExecutableInvocationContext invocationContext, String resultType, InstanceAccessCollector instanceAccessCollector, IClassDeclaration resolvedDeclaration, List<String> varNames) {
        List<IAccessOption> options = instanceAccessCollector
                .options(resolvedDeclaration).stream()
                .filter(x -> !(x instanceof RefAccess)).collect(Collectors.toList());
        List<ISuggestion> result = new ArrayList<>();
        OptionsComparator2 optionsComparator2 = new OptionsComparator2(resultType, instanceAccessCollector, options, instanceAccessCollector.context());
        options.sort(optionsComparator2);
        options = options.subList(0, Math.min(options.size(), MAX_SUGGESTIONS));
        if (options.size() > 0) {
            // limiting # of suggestions
            int num = 0;
            for (String name : varNames) {
                // Renames clashing names first, so later checks see the final name.
                name = adoptNameToScope(instanceAccessCollector, name);
                // Only the first counted name may contain non-letters, such as the digit suffix
                // added by `adoptNameToScope`. Later ones like "list1" are skipped and do not
                // count toward the limit.
                if (num > 0 && !StringUtils.isAlpha(name)) continue;
                boolean hasAssignment = false;
                IdentifierSuggestion idSuggestion = new IdentifierSuggestion(name, 1.0d, false);
                // Options are re-rated for each name, because rating takes the name into account.
                List<RatedOption> ratedOptions = SuggestionService.rateAndScore(options, name, resultType, instanceAccessCollector, true, true);
                Collections.sort(ratedOptions);
                // Only the first counted name (num == 0) can receive an assignment, and never
                // inside a for-each header.
                if (!invocationContext.isInForEach() && ratedOptions.size() > 0)
                    if (num < 1) {
                        RatedOption bestOption = ratedOptions.get(0);
                        if (shouldSuggestAssignment(bestOption, resultType)) {
                            result.add(new AssignmentSuggestion(idSuggestion, bestOption.getOption().toSuggestion(bestOption)));
                            hasAssignment = true;
                        }
                    }
                if (!hasAssignment) result.add(idSuggestion);
                // Stops after six added suggestions.
                if (++num >= MAX_SUGGESTIONS) break;
            }
        }
        return result;
    }

    /**
     * Compares names only, so any overload of a method with that name counts as a clash.
     */
    private boolean methodExists(String name, MethodDeclaration[] methods) {
        for (MethodDeclaration method : methods) {
            if (method.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Appends an increasing counter to the original name until neither a reference nor a forward
     * reference uses it. For example, "list" becomes "list1", or "list2" if "list1" is also taken;
     * it is never "list12", because each try is built from `orig`.
     */
    private String adoptNameToScope(InstanceAccessCollector instanceAccessCollector, String initial) {
        IScope scope = instanceAccessCollector.scope();
        int snum = 0;
        String orig = initial;
        while (scope.hasReference(initial) || scope.hasForwardReference(initial)) {
            snum++;
            initial = orig + snum;
        }
        return initial;
    }

    /**
     * The threshold depends on the kind of option. A simple result type needs a rating above 3.0,
     * so 3.5 passes and 3.0 fails. Any other option kind passes with a rating above 2.0. Below
     * that, a static call passes only with no arguments and a rating above 0.6, an instance call
     * never passes, and other options need a rating above 0.5.
     */
    private boolean shouldSuggestAssignment(RatedOption bestOption, String resultType) {
        if (!bestOption.getOption().isCompleted()) return false;
        if (Types.isSimple(resultType)) return bestOption.getRating() > 3.0;
        // `RefAccess` is rejected only for non-simple types; simple types were already decided
        // above.
        if (bestOption.getOption() instanceof RefAccess) return false;
        if (bestOption.getRating() > 2.0) return true;
        if (bestOption.getOption() instanceof StaticCallAccess) {
            StaticCallAccess sc = (StaticCallAccess) bestOption.getOption();
            if (!sc.args().isEmpty()) return false;
            return bestOption.getRating() > 0.6;
        }
        if (bestOption.getOption() instanceof CallAccess) {
            CallAccess sc = (CallAccess) bestOption.getOption();
            if (!sc.args().isEmpty()) return false;
            return bestOption.getRating() > 2.0;
        }
        return bestOption.getRating() > 0.5;
    }

    /**
     * Wraps each name with score 1.0, keeping the query order.
     */
    private List<ISuggestion> toRated(List<String> query) {
        return query.stream()
                .map(x -> new IdentifierSuggestion(x, 1.0, false))
                .collect(Collectors.toList());
    }
}
