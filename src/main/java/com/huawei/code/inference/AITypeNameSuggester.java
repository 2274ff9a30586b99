/*
 * Suggests type names at a completion point, using a learned model with a simpler suggester as
 * fallback. When TypeSuggestService is ready, suggest picks a required supertype from an
 * instanceof operand or from a throws/catch position and asks the service for scored predictions.
 * It keeps predictions that fit bundle declarations and the declaration context, orders them by
 * score and caps them at MAX_SUGGESTIONS. getSuggestions then tops the list up with basic
 * suggestions. The basic suggester's output is cached in a field that suggest clears on each call,
 * so the basic suggester runs at most once per call.
 */
package com.huawei.code.inference;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.ITypesInformation;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.NameAndProb;
import com.huawei.code.complete.suggestions.impl.BasicTypeNameSuggester;
import com.huawei.code.complete.suggestions.impl.TrivialInferenceEngine;
import com.huawei.code.complete.util.TypeNameUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AITypeNameSuggester implements ISuggestionService {
    /**
     * Bound used both by the stream limit in suggest and by the top-up loop in getSuggestions.
     */
    public static final int MAX_SUGGESTIONS = 4;

    private final InstanceAccessCollector instanceAccessCollector;
    private final BundleManager bundleManager;
    /**
     * Lazily filled by getBasicTypeNameSuggestions and reset at the start of every suggest call,
     * so results from an earlier context are never reused.
     */
    private List<ISuggestion> basicTypeNameSuggestions;

    public AITypeNameSuggester(
        @Nullable InstanceAccessCollector instanceAccessCollector,
        @Nullable BundleManager bundleManager
    ) {
        this.instanceAccessCollector = instanceAccessCollector;
        // A null manager is replaced by the shared BundleManager instance, so later resolve calls
        // have a manager to use.
        this.bundleManager = bundleManager == null ? BundleManager.getInstance() : bundleManager;
    }

    @Override
    public List<ISuggestion> suggest(
        @Nonnull ExecutableInvocationContext ctx
    ) {
        Objects.requireNonNull(ctx);

        basicTypeNameSuggestions = null;

        // When the service is not ready, the whole model branch is skipped and only basic
        // suggestions are returned.
        if (TypeSuggestService.isReady()) {
            boolean isInstanceOf = StringUtils.isNotEmpty(ctx.getInstanceOfOperand());
            String supertype = null;
            if (isInstanceOf) {
                // For an instanceof check the cleaned operand type becomes the supertype, so only
                // its subtypes count as candidates. In throws and catch positions
                // java.lang.Throwable plays that role. Otherwise supertype stays null and
                // candidates come from the prefix.
                supertype = BasicScope.cleanup(ctx.getInstanceOfOperand()).type;
            } else if (ctx.isInThrowsClause() || ctx.isInCatchClause()) {
                supertype = Throwable.class.getName();
            }

            ITypesInformation typesInformation = ctx.scope().getTypesInformation();
            // The prefix is stripped of surrounding whitespace, and a null prefix becomes an empty
            // string. Only a LocalBundleManager supplies a root path; any other manager passes an
            // empty string.
            TypeSuggestService.TypeSuggestionsResult suggestionsResult = TypeSuggestService.getInstance()
                    .suggestAndRerank(
                            StringUtils.stripToEmpty(ctx.prefix()),
                            this.instanceAccessCollector,
                            typesInformation,
                            this.bundleManager instanceof LocalBundleManager
                                    ? ((LocalBundleManager) this.bundleManager).getRoot().getAbsolutePath()
                                    : "",
                            ctx.scope().getEnclosingPackage()
                    );

            Map<String, Double> suggested = suggestionsResult.predictions;

            Set<String> matchingCandidates = findAllMatchingCandidates(ctx, supertype, suggested);

            // supertype is assigned more than once, so it is not effectively final and cannot be
            // captured by the lambdas below; this copy can be.
            String superClass = supertype;
            // Steps: drop entries rejected by checkGoodCandidate, sort by score descending, drop
            // types that fail checkContextMatch, append "<>" to generic types and keep the first
            // four. Example: scores A=0.5, B=0.3, C=0.2, D=0.1, E=0.05, with C failing the context
            // check, yield A, B, D, E.
            List<ISuggestion> suggestions = suggested.entrySet().stream()
                .filter(entry -> checkGoodCandidate(matchingCandidates, entry, superClass, suggestionsResult.locallyKnownTypes))
                .map(entry -> new NameAndProb(entry.getKey(), entry.getValue().floatValue()))
                .sorted((e1, e2) -> Float.compare(e2.prob, e1.prob))
                .filter(currentOption -> checkContextMatch(currentOption.name, ctx))
                .map(item -> new IdentifierSuggestion(checkGeneric(item.name, isInstanceOf), item.prob, true))
                .limit(MAX_SUGGESTIONS)
                .collect(Collectors.toList());

            List<ISuggestion> patchedSuggestions = getSuggestions(ctx, isInstanceOf, suggestionsResult, matchingCandidates, suggestions);
            // A null result means nothing survived, so control falls through to the cached basic
            // suggestions.
            if (patchedSuggestions != null) return patchedSuggestions;

        }

        return getBasicTypeNameSuggestions(ctx);
    }

    /**
     * Tops up the model list. For unpatched results it adds the best basic suggestion when that
     * suggestion is new, not a JDK type and fits the context. It then fills free slots from basic
     * suggestions if the result is unpatched or the list is empty. It returns null when the list
     * stays empty.
     */
    private List<ISuggestion> getSuggestions(ExecutableInvocationContext ctx, boolean isInstanceOf, TypeSuggestService.TypeSuggestionsResult suggestionsResult, Set<String> matchingCandidates, List<ISuggestion> suggestions) {
        // Identifiers already offered. These may carry the "<>" added by checkGeneric, so they are
        // compared as written.
        Set<String> suggestedIds = suggestions.stream()
                        .map(current -> current instanceof IdentifierSuggestion
                                ? ((IdentifierSuggestion) current).getIdentifier()
                                : current.suggestionString())
                        .collect(Collectors.toSet());

        // Only unpatched results get the top basic suggestion inserted. It must be new, outside
        // the JDK and accepted by checkContextMatch on its name without generics.
        if (!suggestionsResult.isPatched) {
            List<ISuggestion> basicSuggestions = getBasicTypeNameSuggestions(ctx);
            if (!basicSuggestions.isEmpty() &&
                    basicSuggestions.get(0) instanceof IdentifierSuggestion) {
                IdentifierSuggestion basicSuggestion = (IdentifierSuggestion) basicSuggestions.get(0);
                String identifier = basicSuggestion.getIdentifier();
                if (!suggestedIds.contains(identifier) && !Types.isJDKType(identifier)
                        && checkContextMatch(TypeNameUtil.withoutGenerics(identifier), ctx)) {
                    suggestedIds.add(identifier);
                    suggestions.add(basicSuggestion);
                }
            }
        }

        // Free slots are filled when the result is unpatched. A patched result is filled only when
        // the model produced nothing at all.
        if (suggestions.size() < MAX_SUGGESTIONS &&
            (!suggestionsResult.isPatched || suggestions.isEmpty())
        ) {
            for (ISuggestion suggestion : getBasicTypeNameSuggestions(ctx)) {
                if (suggestion instanceof IdentifierSuggestion) {
                    IdentifierSuggestion identifierSuggestion = (IdentifierSuggestion) suggestion;
                    String identifier = identifierSuggestion.getIdentifier();

                    // Set.add returns false for an identifier already present, so each one is
                    // considered once. It stays in the set even if the checks below reject it.
                    if (suggestedIds.add(identifier)) {
                        // Generics are stripped only for the checks; the suggestion added keeps
                        // its original identifier.
                        identifier = TypeNameUtil.withoutGenerics(identifier);
                        if (isInstanceOf) {
                            // In an instanceof context a basic suggestion must also be one of the
                            // bundle subtypes of the operand.
                            if (!matchingCandidates.contains(identifier)) {
                                continue;
                            }
                        }
                        if (checkContextMatch(identifier, ctx)) {
                            suggestions.add(suggestion);
                        }
                        // Stops once the cap is reached, so the remaining basic suggestions are
                        // not examined.
                        if (suggestions.size() == MAX_SUGGESTIONS) {
                            break;
                        }
                    }
                }
            }
        }

        if (suggestions.size() > 0) {
            return suggestions;
        }
        return null;
    }

    /**
     * Accepts every prediction when no bundle candidates were found. With no supertype, a name
     * found in the service's locally known types is accepted even if it is not a candidate.
     * Otherwise the name must be a candidate. Example: candidates {a.Foo}, no supertype, local
     * {b.Bar}: b.Bar and a.Foo pass, c.Baz fails.
     */
    private static boolean checkGoodCandidate(Set<String> matchingCandidates,
                                              Map.Entry<String, Double> entry,
                                              String superClass,
                                              Set<String> localSuggestions) {
        if (matchingCandidates.isEmpty()) return true;
        if (StringUtils.isEmpty(superClass) && localSuggestions.contains(entry.getKey()))
            return true;
        if (!matchingCandidates.isEmpty()) {
            return matchingCandidates.contains(entry.getKey());
        }
        return true;
    }

    /**
     * Outside member and parameter declarations, any type fits. Inside them, types that cannot be
     * resolved, interfaces and abstract classes are accepted. A concrete class must also have a
     * non-private constructor and at least one instance method or instance field. A class whose
     * only constructor is private, or whose members are all static, is rejected.
     */
    private boolean checkContextMatch(String typeName, ExecutableInvocationContext ctx) {
        if (!ctx.isInMemberDeclaration() && !ctx.isInParametersDeclaration()) return true;

        IClassDeclaration classDeclaration = this.bundleManager.resolve(typeName);

        if (classDeclaration == null || classDeclaration.isInterface() || classDeclaration.isAbstract()) {
            return true;
        }

        MethodDeclaration[] methods = classDeclaration.getMethods();
        boolean hasConstructor = false;
        boolean hasMethodOrField = false;
        for (MethodDeclaration methodDeclaration : methods) {
            if (methodDeclaration.isConstructor()) {
                if (!methodDeclaration.isPrivate()) {
                    hasConstructor = true;
                }
            } else if (!methodDeclaration.isStatic()) {
                hasMethodOrField = true;
            }
        }
        for (FieldDeclaration f : classDeclaration.getFields()) {
            if (!f.isStatic()) {
                hasMethodOrField = true;
            }
        }

        return hasConstructor && hasMethodOrField;
    }

    /**
     * Adds "<>" to a type that the bundle resolves as generic, turning for example a.Box into
     * a.Box<>. instanceof operands are left bare, and names that do not resolve are returned
     * unchanged.
     */
    private String checkGeneric(final String className, boolean isInstanceOf) {
        if (this.bundleManager != null) {
            IClassDeclaration classDeclaration = this.bundleManager.resolve(className);
            if (classDeclaration != null && classDeclaration.hasGenerics()) {
                if (!isInstanceOf) {
                    return className + "<>";
                }
            }
        }
        return className;
    }

    /**
     * Builds the set of bundle types allowed for this context. With a parent type, it takes all
     * recursive subtypes except one whose name equals the raw operand string. Without a parent
     * type, it takes every declaration starting with the prefix. An implements clause keeps
     * interfaces only. An extends clause keeps interfaces inside an interface and classes
     * elsewhere.
     */
    private Set<String> findAllMatchingCandidates(final ExecutableInvocationContext ctx, final String parentType, Map<String, Double> suggested) {
        if (this.bundleManager == null) return Collections.emptySet();

        List<IClassDeclaration> allStarting;

        if (parentType != null) {
            IClassDeclaration resolve = this.bundleManager.resolve(parentType);
            Collection<IClassDeclaration> subTypes = this.bundleManager.findAllSubTypesRecursively(resolve);
            allStarting = subTypes.stream()
                    .filter(type -> !type.getName().equals(ctx.getInstanceOfOperand()))
                    .collect(Collectors.toList());
        } else {
            allStarting = this.bundleManager.findAllStarting(ctx.prefix());
        }

        if (ctx.isInImplementClause()) {
            allStarting = allStarting.stream()
                    .filter(IClassDeclaration::isInterface)
                    .collect(Collectors.toList());
        } else if (ctx.isInExtendClause()) {
            if (ctx.isInInterface()) {
                allStarting = allStarting.stream()
                        .filter(IClassDeclaration::isInterface)
                        .collect(Collectors.toList());
            } else {
                allStarting = allStarting.stream()
                        .filter(classDeclaration -> !classDeclaration.isInterface())
                        .collect(Collectors.toList());
            }
        }

        // Keeps declarations the model also predicted, either by plain name or as an array of that
        // name.
        Set<String> collect = allStarting.stream()
            .filter(declaration -> suggested.containsKey(declaration.getName()) || suggested.containsKey(declaration.getName() + "[]"))
            .map(IClassDeclaration::getName)
            .collect(Collectors.toSet());

        if (collect.isEmpty()) {
            // If the model predicted none of them, all allowed declarations are returned.
            // checkGoodCandidate then filters predictions against this full set instead of
            // accepting everything.
            return allStarting.stream()
                    .map(IClassDeclaration::getName)
                    .collect(Collectors.toSet());
        }
        return collect;
    }

    private List<ISuggestion> getBasicTypeNameSuggestions(ExecutableInvocationContext ctx) {
        // Built on the first call after suggest resets the cache. Later calls in the same suggest
        // return the same list object, so items added to the returned list stay in the cache.
        if (this.basicTypeNameSuggestions == null)
            this.basicTypeNameSuggestions = new BasicTypeNameSuggester(new TrivialInferenceEngine(), this.instanceAccessCollector).suggest(ctx);
        return this.basicTypeNameSuggestions;
    }
}
