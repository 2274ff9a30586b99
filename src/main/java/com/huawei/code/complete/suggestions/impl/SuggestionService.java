/*
 * Produces ranked code-completion suggestions for an invocation context by routing each request to
 * a specialised suggester: for-loop declarations, variable names, expressions with an expected
 * result type, plain calls and assignments, or type names and constructor calls. Callers go
 * through suggest, which runs doSuggest under the instance lock, turns exceptions and linkage
 * errors into a report plus an empty list, and always clears the thread context in
 * ContextProvider. State is carried between requests: updateContext keeps the
 * InstanceAccessCollector while consecutive contexts differ only in prefix and counts rapid
 * repeats. lastSignature lets a repeated identical result list be replaced by a ranking without
 * parameter enchantment. All ranking goes through rateAndScore, which scores, optionally enchants
 * and, outside data collection, rerates the options.
 */
package com.huawei.code.complete.suggestions.impl;

import com.google.common.collect.Lists;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.BasicAccess;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ContextProvider;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.opt.InstanceAccessCollectorOpt;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.parameters.OverloadsCalculator;
import com.huawei.code.complete.context.parameters.ParameterTypeOverrides;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.suggestions.AssignmentSuggestion;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.IExtendedSuggestionService;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;
import com.huawei.code.complete.suggestions.VarExtractSuggestion;
import com.huawei.code.complete.util.DebugUtil;
import com.huawei.code.data.collection.ProposalEvaluator;
import com.huawei.code.inference.AITypeNameSuggester;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class SuggestionService implements IExtendedSuggestionService {
    /**
     * Cap on suggestions from the result-typed path, tryAddAssignSuggestions and degradeProposals;
     * in a boolean return statement the result-typed limit grows to 4.
     */
    private final static int MAX_SUGGESTIONS = 3;

    /**
     * adjustConditionsWithPrefix re-runs call suggestions for a boolean result only when even the
     * shallowest option has at least this deepness.
     */
    private static final int MIN_DEEPNESS_FOR_BOOLEANS = 3;
    /**
     * Serves two thresholds: null checks are appended while at most this many results exist, and a
     * lone String type in a binary op only widens to int, boolean and Object when fewer than this
     * many String options were found.
     */
    private static final int MAX_TO_SUGGEST_NULL_CHECKS = 4;
    private static final boolean PRINT = false;
    private static final String OBJECT_CLASS = "java.lang.Object";
    /**
     * Static, so it applies to every instance; when false, rateAndScore skips the collector's
     * enchanter even when enchantment is requested.
     */
    private static boolean allowEnchantment = true;
    private static final boolean ENABLE_ASSIGN_PROPOSALS = true;


    public static boolean isInDataCollection() {
        return inDataCollection;
    }

    static void setInDataCollection(boolean inDataCollection) {
        SuggestionService.inDataCollection = inDataCollection;
    }

    static void setAllowEnchantment(boolean allowEnchantment) {
        SuggestionService.allowEnchantment = allowEnchantment;
    }

    public static boolean isAllowEnchantment() {
        return allowEnchantment;
    }

    /**
     * Static flag; when true, the result-typed path returns up to ten rated options with no final
     * patch rating, null checks or degradation, and rateAndScore skips its final rerating.
     */
    private static boolean inDataCollection = false;

    protected LocalBundleManager localBundleManager;

    /**
     * Set through setPlain; when true, requests that are neither for-declarations, variable names
     * nor result-typed get null from doSuggest, which suggest turns into an empty list.
     */
    private boolean onlyMainFlow = false;
    /**
     * When true, the type-name branch only serves contexts inside new and offers no casts or type
     * names elsewhere.
     */
    private boolean noTypeName;

    private ProposalEvaluator evaluator;
    /**
     * Built by updateContext and reused while the context differs only in prefix;
     * setLocalBundleManager nulls it so the next request rebuilds it against the new manager.
     */
    private InstanceAccessCollector instanceAccessCollector;

    /**
     * Joined suggestion strings of the last result-typed answer, compared with the next answer to
     * detect a repeat; nulled whenever the context changes.
     */
    private String lastSignature;
    protected ExecutableInvocationContext lastContext;
    /**
     * Consecutive same-context requests arriving less than 2000 ms after the previous one; once it
     * exceeds 10, updateContext makes doSuggest return nothing.
     */
    private int count = 0;
    /**
     * Time in milliseconds of the last request that updateContext let through.
     */
    private long lastRequest;

    void setPlain(boolean plain) {
        this.onlyMainFlow = plain;
    }

    void setNoTypeName(boolean noTypeName) {
        this.noTypeName = noTypeName;
    }

    /**
     * A null manager is accepted: doSuggest then falls back to BundleManager.getInstance() for
     * variable names, and isOkImports accepts every option.
     */
    public SuggestionService(@Nullable LocalBundleManager localBundleManager) {
        this.localBundleManager = localBundleManager;
        evaluator = new ProposalEvaluator(localBundleManager);
    }

    public SuggestionService() {
        this.localBundleManager = null;
        evaluator = new ProposalEvaluator(null);
    }

    /**
     * Dropping lastContext makes the next request count as a new context, so updateContext
     * rebuilds the collector and resets count.
     */
    public void reset() {
        lastSignature = "";
        lastContext = null;
    }

    /**
     * Rejects null, drops the cached collector and creates a fresh evaluator for the new manager;
     * synchronized so it cannot interleave with a running suggest.
     */
    public synchronized void setLocalBundleManager(@Nonnull LocalBundleManager localBundleManager) {
        Objects.requireNonNull(localBundleManager);
        this.localBundleManager = localBundleManager;
        instanceAccessCollector = null;
        evaluator = new ProposalEvaluator(localBundleManager);
        System.out.println("SuggestionService: new local bundle manager obtained for: " + localBundleManager.getRoot().getAbsolutePath());
    }

    /**
     * Guarantees a non-null list and no exception: a null list is logged and replaced by an empty
     * one, Exception and LinkageError are reported to the usage data reporter, and the finally
     * block clears the context that updateContext set.
     */
    @Override
    public synchronized List<ISuggestion> suggest(@Nullable ExecutableInvocationContext invocationContext) {
        List<ISuggestion> suggestions = null;
        try {
            suggestions = doSuggest(invocationContext);
            if (suggestions != null) {
                return suggestions;
            }
            LoggerFactory.getLogger(getClass()).error("Service returned null suggestion list, which is incorrect!");
            return Collections.emptyList();
        } catch (Exception | LinkageError e) {
            UsageDataService.getInstance().getUsageDataReporter().reportError(e, invocationContext, "Error computing proposals, possibly some library malfunction");
            LoggerFactory.getLogger(getClass()).error("Error computing proposals, possibly some library malfunction", e);
            return suggestions != null ? suggestions : Collections.emptyList();
        } finally {
            ContextProvider.setContext(null);
        }
    }

    @SuppressWarnings(("unchecked"))
    protected synchronized List<ISuggestion> doSuggest(ExecutableInvocationContext invocationContext) {
        // updateContext must run first because it builds or refreshes instanceAccessCollector,
        // which every branch below uses; it returns true to throttle rapid repeats.
        if (updateContext(invocationContext)) return Collections.emptyList();
        // Order matters: for-declaration and variable-name contexts win over hasResultType, and
        // the type-name path below is reached only when call and assignment suggestions gave
        // nothing.
        if (invocationContext.isInForDeclaration()) {
            ForProposalSuggester forProposalSuggester = new ForProposalSuggester(instanceAccessCollector);
            return forProposalSuggester.suggest(invocationContext);
        } else if (invocationContext.isInVariableName()) {
            NewVarSuggestionService newVarSuggestionService = new NewVarSuggestionService(localBundleManager != null ? localBundleManager : BundleManager.getInstance(), evaluator);
            return newVarSuggestionService.suggest(invocationContext);
        } else if (invocationContext.hasResultType()) {
            List<String> resultTypes = calculateResultTypes(invocationContext);
            // Call with specified result type
            return doSuggestWithResultType(invocationContext, resultTypes);
        } else if (onlyMainFlow) {
            return null;
        }
        else {
            String baseType = invocationContext.getBaseType();
            String baseName = invocationContext.getBaseName();
            // Call suggestions need a qualifier type or a non-empty prefix; with neither,
            // doSuggestWithoutResultType would have no first prefix character to inspect.
            if (baseType != null || invocationContext.prefix() != null && invocationContext.prefix().length() > 0) {
                // Call without result type - mainly for assignments mode
                List<ISuggestion> suggest = doSuggestWithoutResultType(invocationContext, baseType);
                if (!suggest.isEmpty()) {
                    return suggest;
                }
            }
            if (invocationContext.hasPrefix() && invocationContext.looksLikeTypeStart()) {
                if (baseType != null && baseName != null) {
                    // When the qualifier type ends with the qualifier name, the name is folded
                    // into the prefix, e.g. baseName Map with prefix En becomes Map.En before the
                    // type suggesters run.
                    if (baseType.endsWith(baseName))
                        invocationContext.setPrefix(baseName + "." + invocationContext.prefix());
                }
                if (invocationContext.isInNew()) {
                    return new BasicNewSuggester(new TrivialInferenceEngine(), instanceAccessCollector).suggest(invocationContext);
                } else if (!noTypeName) {
                    // Cast suggestions come first, followed by AI type-name suggestions.
                    List resList = new ArrayList();
                    resList.addAll(new DynamicTypeCastSuggester().suggest(invocationContext));
                    resList.addAll(new AITypeNameSuggester(instanceAccessCollector, this.localBundleManager).suggest(invocationContext));
                    return resList;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Cleans each expected type and keeps first-seen order without duplicates via the
     * LinkedHashSet. A java.lang.Object type inside an outer call is narrowed from the parameter
     * types of that call's estimated overloads on the outer type; on any failure the error is
     * reported and Object is kept.
     */
    private List<String> calculateResultTypes(ExecutableInvocationContext invocationContext) {
        String[] resultTypes = invocationContext.getResultTypes();
        LinkedHashSet<String> resultList = new LinkedHashSet<>();
        for (String resultType : resultTypes) {
            String curType = BasicScope.cleanup(resultType).type;
            String outerCallName = invocationContext.scope().getOuterCallName();
            if (outerCallName != null && curType.equals(OBJECT_CLASS)) {
                // return type was object, so we have to determine more exact type here
                try {
                    String outerBase = invocationContext.scope().getOuterType();
                    if (outerBase != null) {
                        IClassDeclaration resolve = instanceAccessCollector.resolve(outerBase);
                        MethodDeclaration byName = resolve.getByName(outerCallName);
                        if (byName != null) {
                            OverloadsCalculator.EstimatedDeclarations estimatedDeclarations = new OverloadsCalculator(instanceAccessCollector).getEstimatedDeclarations(byName);
                            curType = ParameterTypeOverrides.getParameterType(instanceAccessCollector, estimatedDeclarations, curType, outerBase);
                        }
                        ;
                    }
                } catch (Throwable e) {
                    UsageDataService.reportError(e);
                }
            }
            resultList.add(curType);
        }
        return new ArrayList<>(resultList);
    }

    /**
     * Assignment proposals come first; call suggestions whose text equals a field the assignment
     * suggester already used are dropped. Without a qualifier, a prefix starting with an uppercase
     * letter gets no call suggestions, so doSuggest can fall through to type names. Assignment
     * suggester failures are reported and do not stop call suggestions.
     */
    private List<ISuggestion> doSuggestWithoutResultType(ExecutableInvocationContext invocationContext, String baseType) {
        // Assume we are in parameters declaration, where no results are possible
        if (invocationContext.isInParametersDeclaration()) return Collections.emptyList();
        BasicCallSuggester basicCallSuggester = instanceAccessCollector.getSuggester();
        ArrayList<ISuggestion> results = new ArrayList<>();
        Set<String> fields = new HashSet<>();
        try {
            AssignProposalSuggester assignProposalSuggester = new AssignProposalSuggester(instanceAccessCollector);
            List<ISuggestion> suggest = assignProposalSuggester.suggest(invocationContext);
            results.addAll(suggest);
            fields.addAll(assignProposalSuggester.usedFields());
        } catch (Throwable e) {
            UsageDataService.reportError(e);
        }
        List<ISuggestion> suggestions = null;
        if (baseType == null) {
            // A first character exists here: doSuggest only calls with a null baseType when the
            // prefix is non-empty.
            if (!Character.isUpperCase(invocationContext.prefix().charAt(0))) {
                suggestions = basicCallSuggester.suggest(invocationContext);
                suggestions = tryAddAssignSuggestions(suggestions, invocationContext, false);
            }
        } else {
            suggestions = basicCallSuggester.suggest(invocationContext);
            // With a qualifier, assignments are offered as VarExtractSuggestion instead of
            // AssignmentSuggestion.
            suggestions = tryAddAssignSuggestions(suggestions, invocationContext, true);
        }
        if (suggestions != null)
            for (ISuggestion suggestion : suggestions) {
                if (!fields.contains(suggestion.suggestionString()))
                    results.add(suggestion);
            }
        return results;
    }

    /**
     * Gathers options for the first expected type, then for the rest, rates them and keeps those
     * passing getRatedOptionPredicate up to the limit. Few results get null checks appended, a
     * lone boolean type may gain one call suggestion, and a list identical to the previous answer
     * is replaced by a degraded ranking after repeated rapid requests. resultTypes must be
     * non-empty, as the first element is read unconditionally.
     */
    private List<ISuggestion> doSuggestWithResultType(ExecutableInvocationContext invocationContext, List<String> resultTypes) {
        String firstType = resultTypes.get(0);
        IClassDeclaration resolvedDeclaration = instanceAccessCollector.resolve(firstType);
        List<IAccessOption> options = new ArrayList<>(instanceAccessCollector.options(resolvedDeclaration));
        boolean onlyBoolResults = resultTypes.size() == 1 && "boolean".equals(resultTypes.get(0));
        List<String> remainingTypes;
        // Widening only for a lone String type in a binary op with a non-empty prefix and fewer
        // than 4 options, e.g. [String], prefix na, 2 options searches int, boolean and Object
        // too; otherwise the rest of resultTypes is used.
        if (resultTypes.size() != 1 || !firstType.equals(String.class.getName()) || !invocationContext.isInBinaryOp() || StringUtils.isEmpty(invocationContext.prefix()) || options.size() >= MAX_TO_SUGGEST_NULL_CHECKS) {

            remainingTypes = resultTypes.subList(1, resultTypes.size());
        } else
            remainingTypes = Lists.newArrayList("int", "boolean", java.lang.Object.class.getName());

        try {
            long startTime = System.currentTimeMillis();
            for (String type : remainingTypes) {
                long now = System.currentTimeMillis();
                // Time budget: once 60 ms have passed since the loop began, remaining types are
                // skipped and only options gathered so far are rated.
                if (now - startTime > 60) break;
                IClassDeclaration resolvedClass = instanceAccessCollector.resolve(type);
                options.addAll(instanceAccessCollector.options(resolvedClass));
            }
        } catch (Throwable t) {
            UsageDataService.reportError(t);
        }
        List<RatedOption> rated = rateAndScore(options, invocationContext.getResultName(), invocationContext.getResultType(), instanceAccessCollector, true, true);
        // Data collection uses the plain rated order and a larger limit of ten, bypassing every
        // later adjustment and the lastSignature update.
        if (inDataCollection)
            return rated.stream().sorted().filter(getRatedOptionPredicate()).limit(10).map(RatedOption::toSuggestion).collect(Collectors.toList());
        rated = new FinalPatchRater().adjustOptions(rated, invocationContext);
        Collections.sort(rated);
        if (DebugUtil.isDebug()) {
            for (RatedOption option : rated) {
                System.out.println(option.getOption().toString() + ":" + option.getRating());
            }
        }
        // BooleanUtils.toInteger adds one slot for a boolean return statement, giving 4 there and
        // 3 elsewhere.
        int limit = MAX_SUGGESTIONS + BooleanUtils.toInteger(invocationContext.isInReturnStatement() && "boolean".equals(invocationContext.getResultType()));
        List<ISuggestion> result = rated.stream().filter(getRatedOptionPredicate()).limit(limit).map(RatedOption::toSuggestion).collect(Collectors.toList());
        if (result.size() <= MAX_TO_SUGGEST_NULL_CHECKS) {
            // with few results, also offer null checks
            List<ISuggestion> additional = new NullCheckSuggester(result, instanceAccessCollector).suggest(invocationContext);
            result.addAll(additional);
        }
        if (onlyBoolResults) {
            adjustConditionsWithPrefix(invocationContext, options, result);
        }
        String signature = result.stream().map(ISuggestion::suggestionString).collect(Collectors.joining(""));
        // Degrades only when the joined strings match the previous answer, count is at least 2 and
        // the prefix is longer than two characters, e.g. a third rapid request with prefix isE
        // returning the same list.
        if (signature.equals(lastSignature) && count > 1 && invocationContext.prefix() != null && invocationContext.prefix().length() > 2) {
            result = degradeProposals(invocationContext, options);
        }
        // The signature comes from the undegraded list, so the next comparison is against the
        // normal ranking.
        lastSignature = signature;
        return result;
    }

    /**
     * When the shallowest option has deepness of at least MIN_DEEPNESS_FOR_BOOLEANS and there is a
     * prefix and qualifier type, the untyped call path runs and its first suggestion is inserted
     * at index 0 for a String qualifier, else at index 1, or 0 when result is empty. With no
     * options minDeepness stays Integer.MAX_VALUE and passes the threshold.
     */
    private void adjustConditionsWithPrefix(ExecutableInvocationContext invocationContext, Collection<IAccessOption> options, List<ISuggestion> result) {
        int minDeepness = Integer.MAX_VALUE;
        for (IAccessOption o : options) {
            minDeepness = Math.min(o.deepness(), minDeepness);
        }

        if (minDeepness >= MIN_DEEPNESS_FOR_BOOLEANS && StringUtils.length(invocationContext.prefix()) > 0) {
            // we had boolean, and now we do have at least some deepness in suggestions - compute once more, but as we would in call suggestions
            if (invocationContext.getBaseType() != null) {
                List<ISuggestion> additionalSuggestions = doSuggestWithoutResultType(invocationContext, invocationContext.getBaseType());
                if (!additionalSuggestions.isEmpty()) {
                    // it is normal, to add just 1 here
                    // we add it to the beginning if this is a string or last actual suggestion otherwise
                    if (invocationContext.getBaseType().equals(java.lang.String.class.getName()))
                        result.add(0, additionalSuggestions.get(0));
                    else
                        result.add(Math.min(result.size(), 1), additionalSuggestions.get(0));
                }
            }
        }
    }

    /**
     * Acts only with one or two original suggestions outside the right side of an assignment. Each
     * invocation suggestion, direct or as a chain's last link, with a returnable type and text not
     * starting with set, gets an assignment per possible name not yet in scope. Mutates
     * originalSuggestions, so it must be modifiable; on overflow a copy of the first three is
     * returned, e.g. 2 calls with 2 free names each give 6 entries cut to 3.
     */
    private static List<ISuggestion> tryAddAssignSuggestions(List<ISuggestion> originalSuggestions, ExecutableInvocationContext invocationContext, boolean assignBeforeExisting) {
        if (!originalSuggestions.isEmpty() && originalSuggestions.size() < MAX_SUGGESTIONS && !invocationContext.isAsRightSideOfAssignment()) {
            List<ISuggestion> toAdd = new ArrayList<>();
            IScope scope = invocationContext.scope();
            for (ISuggestion suggestion : originalSuggestions) {
                List<String> possibleNames = Collections.emptyList();
                String resultType = null;
                if (suggestion instanceof InvocationSuggestion) {
                    possibleNames = ((InvocationSuggestion) suggestion).getPossibleResultNames();
                    resultType = ((InvocationSuggestion) suggestion).getResultType();
                } else {
                    if (suggestion instanceof ChainSuggestion && (((ChainSuggestion) suggestion).getLastSuggestion() instanceof InvocationSuggestion)) {
                        possibleNames = ((InvocationSuggestion) ((ChainSuggestion) suggestion).getLastSuggestion()).getPossibleResultNames();
                        resultType = ((InvocationSuggestion) ((ChainSuggestion) suggestion).getLastSuggestion()).getResultType();
                    }
                }
                if (Types.canBeReturned(resultType) && !suggestion.suggestionString().startsWith("set")) {
                    for (String possibleName : possibleNames) {
                        if (!scope.hasReference(possibleName) && !scope.hasForwardReference(possibleName)) {
                            ISuggestion assignSuggestion = assignBeforeExisting ? new VarExtractSuggestion(resultType, possibleName, suggestion) : new AssignmentSuggestion(resultType, possibleName, suggestion);
                            toAdd.add(assignSuggestion);
                        }
                    }
                }
            }
            originalSuggestions.addAll(toAdd);
            if (originalSuggestions.size() > MAX_SUGGESTIONS)
                return new ArrayList<>(originalSuggestions.subList(0, MAX_SUGGESTIONS));
        }
        return originalSuggestions;
    }

    /**
     * Same ranking as the normal path but without parameter enchantment, null checks or boolean
     * adjustment, capped at MAX_SUGGESTIONS; used when the same list came back again.
     */
    private List<ISuggestion> degradeProposals(ExecutableInvocationContext invocationContext, Collection<IAccessOption> options) {
        List<RatedOption> rated = rateAndScore(options, invocationContext.getResultName(), invocationContext.getResultType(), instanceAccessCollector, true, false);
        rated = new FinalPatchRater().adjustOptions(rated, invocationContext);
        Collections.sort(rated);
        return rated.stream().filter(getRatedOptionPredicate()).limit(MAX_SUGGESTIONS).map(RatedOption::toSuggestion).collect(Collectors.toList());
    }

    /**
     * Returns true to tell doSuggest to give up. A context differing beyond its prefix, or a
     * missing collector, gets a fresh InstanceAccessCollectorOpt and resets count and
     * lastSignature. A matching context reuses the collector: requests under 2000 ms apart raise
     * count and pass it on, the eleventh such repeat returns true, and slower ones reset count; a
     * BasicScope gets the new usages and cursor position.
     */
    private boolean updateContext(ExecutableInvocationContext invocationContext) {
        ContextProvider.setContext(invocationContext);
        boolean sameContext = lastContext != null && lastContext.equalsWithoutPrefix(invocationContext);
        if (!sameContext || instanceAccessCollector == null) {
            count = 0;
            instanceAccessCollector = new InstanceAccessCollectorOpt(invocationContext.scope(), localBundleManager);
            lastSignature = null;
            ContextProvider.setContext(invocationContext);
        } else {
            long time = System.currentTimeMillis();
            if ((time - lastRequest) < 2000) {
                count++;
                instanceAccessCollector.setCount(count);
                // Leaves before lastRequest and lastContext are updated, so throttled requests
                // keep measuring from the last served one.
                if (count > 10) return true;
            } else count = 0;
            IScope scope = instanceAccessCollector.scope();
            if (scope instanceof BasicScope) {
                BasicScope bs = (BasicScope) scope;
                bs.updateUsages(invocationContext.scope());
                instanceAccessCollector.roleAccess().positionUpdated();
                bs.setCurrentPosition(
                        invocationContext.scope().getCurrentOffset(),
                        invocationContext.scope().getCurrentLine(),
                        invocationContext.scope().getCurrentColumn());
            }
        }
        lastRequest = System.currentTimeMillis();
        lastContext = invocationContext;
        // init and setEvaluator run on both paths, whether the collector is new or reused.
        instanceAccessCollector.init(invocationContext);
        instanceAccessCollector.setEvaluator(evaluator);
        return false;
    }

    /**
     * Keeps a BasicAccess, an option rated above 0.01 whose imports pass isOkImports, or a method
     * access to a local declaration, and in every case only if the collector does not mark the
     * option stale.
     */
    private Predicate<RatedOption> getRatedOptionPredicate() {
        return x -> (((x.getOption() instanceof BasicAccess) || x.getRating() > 0.01 && isOkImports(x)) || isSimpleLocal(x)) && !instanceAccessCollector.isStale(x.getOption());
    }

    private static boolean isSimpleLocal(RatedOption x) {
        if (x.getOption() instanceof MethodAccess) {
            return ((MethodAccess) x.getOption()).declaration().isLocal();
        }
        return false;
    }

    /**
     * Rejects a non-JDK method whose declaring class's simple name is known to the local bundle
     * while its full name is not among the bundle's types; accepts everything when there is no
     * local manager or the option is not a MethodAccess.
     */
    private boolean isOkImports(RatedOption x) {
        if ((localBundleManager != null) && (x.getOption() instanceof MethodAccess)) {
            MethodAccess ms = (MethodAccess) (x.getOption());

            IClassDeclaration declaringClass = ms.declaration().declaringClass();
            if (!Types.isJDKType(declaringClass.getName())) {
                String simpleName = declaringClass.getSimpleName();
                return !localBundleManager.hasSimpleName(simpleName) || (localBundleManager.types().contains(declaringClass.getName()));
            }
        }
        return true;
    }

    /**
     * Scores options with DefaultInitialScorer, enchants them only when enchantWithParameters and
     * allowEnchantment are both true, and for top-level calls outside data collection reruns
     * AdvancedProposalFilters and OldScorer on the enchanted list. If that final step throws, the
     * error is reported and the enchanted list is returned unrerated.
     */
    public static List<RatedOption> rateAndScore(@Nonnull Collection<IAccessOption> options,
                                                 @Nullable String resultName,
                                                 @Nullable String resultType,
                                                 @Nonnull InstanceAccessCollector collector,
                                                 boolean topLevel,
                                                 boolean enchantWithParameters) {
        Objects.requireNonNull(options);
        Objects.requireNonNull(collector);
        List<RatedOption> opts = new DefaultInitialScorer(collector).score(options, topLevel, resultName, resultType);
        printOpts(opts);
        List<RatedOption> enchant = enchantWithParameters && allowEnchantment ? collector.getEnchanter().enchant(opts) : opts;
        printOpts(enchant);
        if (!inDataCollection && topLevel)
            try {
                FinalScoringContext build = FinalScoringContext.build(collector, opts, enchant);
                List<RatedOption> rerate = AdvancedProposalFilters.rerate(build.getCollector(), build.getEnchant(), false);
                build.setEnchant(rerate);
                enchant = new OldScorer().adjustOptions(build);
            } catch (Exception ex) {
                UsageDataService.reportError(ex);
            }
        return enchant;
    }

    private static void printOpts(List<RatedOption> opts) {
    }


    @Override
    public String getRethrowExceptionClass() {
        // Null without a local manager; otherwise the manager's top exception class name.
        return localBundleManager != null ? localBundleManager.getTopException() : null;
    }

    public synchronized LocalBundleManager getLocalBundleManager() {
        return localBundleManager;
    }
}
