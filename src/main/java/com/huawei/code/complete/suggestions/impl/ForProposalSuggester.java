/*
 * Proposes up to five for-each loop completions built from the references visible in the
 * completion scope. suggest hands the scope to createForSuggestion. A reference that is itself an
 * array or Iterable becomes a direct loop. Otherwise the suggester looks for parameterless
 * instance methods on the reference's type that return something iterable, and builds a loop over
 * a call chain such as map.values(). The element type comes from getIteratedType for direct
 * candidates and from patchType and getString for method results, and a null element type drops
 * the candidate. Each proposal is wrapped in a ForSuggestionHolder, the holders are sorted by
 * score and call count, and the first five are returned.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.naming.LoopVarNaming;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ForSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The only field is the collector, which resolves types, lists methods and answers every subtype
 * check; per-request state lives in local variables of createForSuggestion.
 */
public class ForProposalSuggester implements ISuggestionService {


    /**
     * Holds a for-suggestion together with the data used to rank it.
     */
    static class ForSuggestionHolder implements Comparable<ForSuggestionHolder>, Serializable {

        private static final long serialVersionUID = -2330217592377687915L;

        /**
         * Zero for direct candidates. For method-based ones it is the method's call count, divided
         * by four when it came from the declaration's own usage data rather than the resolved
         * class's usage table.
         */
        final private int callCount; //scaled call count of the method the loop is based on, used to break ties

        /**
         * Name of variable loop is based upon
         */
        String basedOn;
        /**
         * Scope used for scoring
         */
        IScope scope;

        /**
         * A flag that is true when the for loop is based on a collection returned by a method in the scope
         */
        boolean isComposite;

        /**
         * Generated for-suggestion proposal
         */
        ForSuggestion suggestion;


        ForSuggestionHolder(IScope scope, String basedOn, boolean isComposite, ForSuggestion suggestion, int callCount) {
            this.basedOn = basedOn;
            this.isComposite = isComposite;
            this.suggestion = suggestion;
            this.scope = scope;
            this.callCount = callCount;
        }

        /**
         * Lower is better. The score starts from the scope's distance to the based-on variable,
         * adds 1 for a loop over a method result, and adds 4 when the variable already serves as a
         * loop base. For example, distance 2, composite and already looped over gives 2 + 1 + 4 =
         * 7.
         */
        int score() {
            int distance = this.scope.distance(this.basedOn);
            if (isComposite) {
                distance++;
            }
            if (this.scope.isUsedAsLoopBase(basedOn)) {
                distance += 4;
            }
            return distance;
        }

        @Override
        public int compareTo(@Nonnull ForSuggestionHolder o) {
            Objects.requireNonNull(o);
            // Orders ascending by score, so Collections.sort puts the best holder first. On equal
            // scores the larger callCount wins: with counts 10 for this and 2 for o, the result is
            // 2 - 10 = -8, placing this ahead.
            int diff = score() - o.score();
            if (diff == 0) {
                return o.callCount - this.callCount;
            }
            return diff;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // Compares all five fields, while compareTo looks only at score and callCount, so
            // holders that differ can still sort as equal.
            if (this == o) return true;
            if (!(o instanceof ForSuggestionHolder)) return false;
            ForSuggestionHolder that = (ForSuggestionHolder) o;
            return callCount == that.callCount &&
                    isComposite == that.isComposite &&
                    Objects.equals(basedOn, that.basedOn) &&
                    Objects.equals(scope, that.scope) &&
                    Objects.equals(suggestion, that.suggestion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(callCount, basedOn, scope, isComposite, suggestion);
        }
    }

    private final InstanceAccessCollector collector;

    public ForProposalSuggester(@Nonnull InstanceAccessCollector collector) {
        this.collector = Objects.requireNonNull(collector);
    }

    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);
        // Only the scope of the invocation context is used.
        return createForSuggestion(ctx.scope());
    }

    /**
     * Prefix, written without a space, that getIteratedType strips from a template-argument string
     * before using it as the element type.
     */
    private static final String EXTENDS_MARK = "?extends";
    /**
     * Searched for in a '?'-led bound by patchType; the element type is whatever follows the last
     * space, provided that space comes after this keyword.
     */
    private static final String EXTENDS_KEYWORD = "extends";

    private List<ISuggestion> createForSuggestion(
            IScope scope
    ) {

        List<ForSuggestionHolder> suggestions = new ArrayList<>();

        // Holds method name concatenated with variable name, so the same method reached twice
        // through one variable yields only one proposal.
        HashSet<String> used = new HashSet<>();

        // Each entry maps a reference name in scope to its type name.
        Collection<Map.Entry<String, String>> allTypes = scope.getAllReferences().entrySet();
        allTypes.forEach(
                typeEntry -> {
                    String value = typeEntry.getValue();
                    //this is to the direct candidate to loop base: variable with iterable return
                    if (looksLikePotentialLoopVariable(value)) {
                        BasicScope basicScope = (BasicScope)scope;
                        // References rated above 0.8 by isBrandNew are skipped entirely, neither
                        // looped over directly nor through their methods, because the lambda
                        // returns before either branch.
                        if(scope.isBrandNew(typeEntry.getKey())>0.8) {
                            return; //Avoid creating loop over a new instance.
                        }
                        String iteratedType = getIteratedType(typeEntry, basicScope);
                        // an iterated type was found, so a for-loop over the variable is possible
                        if (isOkToCreateSuggestion(iteratedType)) {
                            // LoopVarNaming chooses the loop variable name from the scope, the
                            // element type and the collection name.
                            String variable = LoopVarNaming.getForeachVariableName(scope, iteratedType, typeEntry.getKey());
                            IdentifierSuggestion suggestion = new IdentifierSuggestion(typeEntry.getKey(), 1, false);
                            ForSuggestion fs = createForSuggestion(suggestion, iteratedType, variable);
                            // Direct loops are not composite and carry call count 0, so when
                            // scores tie, method-based loops with any recorded calls rank ahead of
                            // them.
                            suggestions.add(new ForSuggestionHolder(scope, typeEntry.getKey(), false, fs, 0));
                        }
                    } else { // processing a non-direct candidate loop target - variable in scope with method returning iterable
                        // For a reference that is not itself iterable, its type is resolved and
                        // every method the collector lists for it is considered.
                        IClassDeclaration resolve = collector.resolve(value);
                        MethodDeclaration[] allMethods = resolve.getAllMethods(collector);
                        for (MethodDeclaration methodDeclaration : allMethods) {
                            // A method declared on an interface passes this test even when it is
                            // not flagged public.
                            boolean processIt = methodDeclaration.isPublic() ||
                                    methodDeclaration.declaringClass().isInterface();
                            //we cannot handle methods with parameters
                            processIt = processIt && methodDeclaration.parameterTypes().length == 0;
                            //method is not static
                            processIt = processIt && !methodDeclaration.isStatic();
                            //method return type is iterable
                            processIt = processIt && looksLikePotentialLoopVariable(methodDeclaration.getType());
                            //the case when variable has the same name as method or method appears twice with the same type
                            processIt = processIt && used.add(methodDeclaration.getName() + typeEntry.getKey());
                            if (processIt) {
                                // patchType derives the element type from the method's return
                                // type; null means the type is unknown and the method is dropped.
                                String iteratedType = patchType(methodDeclaration, typeEntry, scope);


                                if (isOkToCreateSuggestion(iteratedType)) {
                                    String variable = LoopVarNaming.getForeachVariableName(scope, iteratedType, typeEntry.getKey());
                                    ArrayList<ISuggestion> elements = new ArrayList<>();
                                    elements.add(new IdentifierSuggestion(typeEntry.getKey(), 1, false));
                                    // The chain is the variable followed by a call with no
                                    // arguments, for example map then values().
                                    elements.add(new InvocationSuggestion(methodDeclaration.getName(), Collections.emptyList(), Collections.emptyList(), true, 1, false));
                                    ChainSuggestion chainSuggestion = new ChainSuggestion(elements, 1);
                                    ForSuggestion fs = createForSuggestion(chainSuggestion, iteratedType, variable);
                                    // Call counts come first from the resolved class's usage
                                    // table, keyed by method name. When that entry is absent, the
                                    // method's own usage data is used but divided by four, so 10
                                    // calls becomes 10 / 4 = 2 with integer division.
                                    MethodUsageFeatures methodUsageFeatures = resolve.usage().usages.get(methodDeclaration.getName());
                                    int scale = 1;
                                    if (methodUsageFeatures == null) {
                                        scale = 4;
                                    }
                                    methodUsageFeatures = Optional
                                            .ofNullable(methodUsageFeatures)
                                            .orElseGet(methodDeclaration::usage);
                                    suggestions.add(new ForSuggestionHolder(scope, typeEntry.getKey(), true, fs,
                                            methodUsageFeatures.callCount / scale));
                                }
                            }
                        }
                    }
                }
        );
        // Stable sort: holders with equal score and call count keep the order in which the scope's
        // references were visited.
        Collections.sort(suggestions);

        // At most five proposals are returned; fewer when fewer candidates survived, and an empty
        // list when none did.
        return suggestions.stream().map(x -> x.suggestion).limit(5).collect(Collectors.toList());
    }

    private String patchType(MethodDeclaration methodDeclaration, Map.Entry<String, String> typeEntry, IScope scope) {
        String type = methodDeclaration.getType();
        // Arrays first. A JVM descriptor such as "[Ljava.lang.String;" becomes "java.lang.String"
        // by dropping the first two characters and the trailing ';'. A source form such as
        // "int[][]" loses one "[]" and gives "int[]". Any other string containing '[' is returned
        // unchanged.
        if (type.indexOf('[') != -1) {
            if (type.startsWith("[") && type.length() > 3) {
                type = type.substring(2, type.length() - 1);
            } else if (type.endsWith("[]")) {
                type = type.substring(0, type.length() - 2);
            }
            return type;
        } else { // processing the case when method returns something with template arguments
            int angleIdx = type.indexOf('<');
            // Template arguments of the variable's own declared type, for example the two
            // arguments of a Map<String, Integer>. They are used both to resolve a type-variable
            // return and by getString for keySet and values.
            TemplateArgs templateArgs = scope.templateArgs(typeEntry.getKey(), typeEntry.getValue());
            if (angleIdx == -1) {
                // extract value if the return type is for example T extends List<String>
                ParameterizedType genericReturnType = methodDeclaration.getGenericReturnType(templateArgs);
                if (genericReturnType != null) {
                    String[] bounds = genericReturnType.getBounds();
                    if (bounds != null && bounds.length == 1) {
                        String candidate = bounds[0];
                        if (candidate.startsWith("?")) { // we have '?extends List<Something1>' at the moment
                            if (candidate.length() == 1) {
                                return null; // for-proposal with '?' is not expected
                            } else {
                                // For "?extends List<X>", extends sits at index 1 and the last
                                // space at index 8, so "List<X>" is returned. A bound with no
                                // space, or whose last space lies before extends, gives null.
                                int idx1 = candidate.indexOf(EXTENDS_KEYWORD);
                                int idx2 = candidate.lastIndexOf(' ');
                                if (idx2 > idx1) {
                                    return candidate.substring(idx2).trim();
                                } else {
                                    return null;
                                }
                            }
                        } else {
                            return candidate;
                        }
                    }
                }
            }
            return getString(methodDeclaration, type, angleIdx, templateArgs);
        }
    }

    @Nullable
    private String getString(MethodDeclaration methodDeclaration, String type, int angleIdx, TemplateArgs templateArgs) {
        if (angleIdx != -1) {
            int close = type.lastIndexOf('>');
            if (close > 0) {
                TemplateArgs ownArgs = new TemplateArgs(type.substring(angleIdx + 1, close));
                String[] bound = ownArgs.bound();
                // A return type with several arguments, such as Map<K, V>, is not resolved by this
                // step and falls through to the Map check.
                if (bound != null && bound.length == 1) {
                    return bound[0];
                }
            }
        }
        //the case of known class Map
        if (collector.isSubtype(methodDeclaration.declaringClass().getName(), Map.class.getName())) {
            // For a variable typed Map<String, Integer>, keySet gives String here and values gives
            // Integer below; any other Map method gives null.
            if (methodDeclaration.getName().equals("keySet") && templateArgs != null) {
                String[] bound = templateArgs.bound();
                if (bound != null && bound.length > 0) {
                    return bound[0];
                }
            }
            if (methodDeclaration.getName().equals("values") && templateArgs != null) {
                String[] bound = templateArgs.bound();
                if (bound != null && bound.length > 0) {
                    return bound[bound.length - 1];
                }
            }
        }
        // Null makes isOkToCreateSuggestion reject the candidate, so no proposal is made.
        return null;
    }

    private boolean looksLikePotentialLoopVariable(String value) {
        // True for Iterable subtypes, or for any type name of at least three characters that
        // contains '[' as array names do.
        return collector.isSubtype(value, Iterable.class.getName()) ||
                (value.contains("[") && value.length() > 2);
    }

    /**
     * Uses the variable's template-argument text first. If there is none, a "[L...;" style
     * descriptor is unwrapped instead. A leading "?extends" is removed, so
     * "?extendsjava.lang.Number" becomes "java.lang.Number". Returns null when neither form
     * applies.
     */
    private String getIteratedType(Map.Entry<String, String> typeEntry, BasicScope basicScope) {
        TemplateArgs templateArgs = basicScope.templateArgs(typeEntry.getKey(),
                typeEntry.getValue()); // extract template arguments from the variable type like List<Integer>
        String value = typeEntry.getValue();
        String templateArgsStr = templateArgs != null ?
                templateArgs.originalStr() : null;
        if (templateArgsStr == null) { //in case of array declarations like String[]
            if (value.startsWith("[") && value.length() > 3) {
                templateArgsStr = value.substring(2, value.length() - 1);
            }
        }
        if (templateArgsStr != null) {
            if (templateArgsStr.startsWith(EXTENDS_MARK)) {
                templateArgsStr = templateArgsStr.substring(EXTENDS_MARK.length());
            }
        }
        return templateArgsStr;
    }

    private boolean isOkToCreateSuggestion(String templateArgsStr) {
        return templateArgsStr != null;
    }

    private ForSuggestion createForSuggestion(ISuggestion iteratedVariable, String templateArgsStr, String variable) {
        // Bundles the loop variable name, the element type and the iterated expression, which is
        // either a plain identifier or a variable-plus-call chain.
        return new ForSuggestion(
                variable, // variable name
                new IdentifierSuggestion(templateArgsStr, 0, true), // type of the loop variable
                iteratedVariable);
    }

}
