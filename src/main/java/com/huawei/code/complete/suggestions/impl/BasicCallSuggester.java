/*
 * Ranks method-call completions for an invocation context and returns at most four suggestions.
 * suggest first collects field options when the reference "this" is in scope and matches.
 * handleBase then either predicts calls on the explicit base type through the neural engine in
 * process, or, without a base type, predicts calls on scope references and fields whose names
 * start with the prefix, falling back to plain methods of the type hierarchy. The candidates are
 * rescaled, cut to seven plus a few name-matched extras, optionally enchanted, re-rated by
 * postRate, sorted and evaluated, and adaptResultsToSignature picks the final list. An instance
 * keeps state between calls: lastSignature from the previous result, and a recursion depth counter
 * used by findMethod.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.collectors.AccessOptionsCollector;
import com.huawei.code.complete.context.collectors.FieldContributor;
import com.huawei.code.complete.context.collectors.OptionsComparator2;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.parameters.LiteralUtils;
import com.huawei.code.complete.context.parameters.ScoringUtils;
import com.huawei.code.complete.features.CompactedCallInfo;
import com.huawei.code.complete.features.MethodUseFeaturesExtractor;
import com.huawei.code.complete.features.roles.MethodRoles;
import com.huawei.code.complete.features.roles.ObjectRoles;
import com.huawei.code.complete.features.roles.SemanticMethodRole;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.NameAndProb;
import com.huawei.code.words.BasicWordExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class BasicCallSuggester extends AbstractMLSuggester implements ISuggestionService {
    /**
     * One inference engine shared by every instance of this suggester.
     */
    private final static NNInferenceEngineSingleton ENGINE = NNInferenceEngineSingleton.getInstance("callnn.zip");
    /**
     * Names of zero-argument methods whose rating postRate divides by 10.
     */
    private final static Set<String> PURE_NAMES = new HashSet<>();
    static {
        PURE_NAMES.add("size");
        PURE_NAMES.add("length");
        PURE_NAMES.add("kind");
        PURE_NAMES.add("type");
        PURE_NAMES.add("iterator");
        PURE_NAMES.add("contains");
    }

    /**
     * Only the first three methods with parameters found past the top seven candidates are checked
     * for a name match with a variable.
     */
    public static final int MAX_NAME_MATCH = 3;
    /**
     * Name matching is skipped entirely when the scope holds 10 or more parameter or local names.
     */
    private static final int MAX_VAR_TO_MATCH_COUNT = 10;
    /**
     * Multiplier for a forced name match; for example a rating of 0.001 becomes 0.2.
     */
    public static final int INITIAL_RESCALE_FOR_BASIC = 200;
    private final InstanceAccessCollector collector;
    /**
     * Concatenated suggestion strings of the previous result, compared by is_small_repeat to
     * detect a repeated request.
     */
    private String lastSignature;
    /**
     * Recursion depth of findMethod: it is incremented on entry and decremented in its finally
     * block, so it is back to 0 between calls.
     */
    private int level = 0;

    @SuppressWarnings("deprecation")
	public BasicCallSuggester(@Nonnull InstanceAccessCollector collector) {
        super(ENGINE);
        this.collector = Objects.requireNonNull(collector);
    }
    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
       Objects.requireNonNull(ctx);
       String baseType = BasicScope.cleanup(ctx.getBaseType()).type;
       ArrayList<RatedOption> suggestions = new ArrayList<>();

        // True when "this" is in scope and either "this" starts with the prefix (for example "th")
        // or the base name is exactly "this".
        boolean mustAddThis = ctx.scope().hasReference("this") && (
                StringUtils.startsWith("this", ctx.prefix()) ||
                        StringUtils.equals("this", ctx.getBaseName())
        );

       if(mustAddThis) {
           // This local collector shadows the field; FieldContributor fills it with field options,
           // and each option is rated by its score divided by the sum of all scores.
           AccessOptionsCollector collector = new AccessOptionsCollector(null, ctx, this.collector);
           FieldContributor contributor = new FieldContributor(this.collector);
           contributor.contribute(collector);

           OptionsComparator2 c1 = new OptionsComparator2(null, this.collector, collector.results(), ctx);
           double sum = c1.sum();
           for (IAccessOption iAccessOption : collector.results()) {
               double score = c1.score(iAccessOption);
               suggestions.add(new RatedOption(iAccessOption, score / sum));
           }
       }
       //if we can work on variables in scope
        // case where we have no either variables in scope or basetype
       Set<RefAccess> names = new HashSet<>();

       // A non-null return only happens for an uppercase prefix without a base type, and it is an
       // empty list that ends the request.
       List<ISuggestion> x = handleBase(ctx, baseType, suggestions, names);
       if(x != null) return x;

       // Returns a new sorted list; suggestions itself stays in insertion order and is reused
       // below as the source of extras and as the fallback result.
       List<RatedOption> afterRescale = adjustScores(suggestions);

       // Both lists have the same size. subList returns a view, so it is copied before name
       // matches are appended; otherwise the appends would be written into afterRescale.
       List<RatedOption> opts = afterRescale.subList(0, Math.min(suggestions.size(), 7));
       if(suggestions.size() > 7) {
           opts = new ArrayList<>(opts);
           // Extras are drawn from position 7 onward of the unsorted suggestions list, not from
           // the rescaled one.
           addPotentialNameMatches(ctx, suggestions, opts);
       }

       // The enchanter only runs when the global switch allows it.
       List<RatedOption> enchant = SuggestionService.isAllowEnchantment() ? this.collector.getEnchanter().enchant(opts): opts;


       enchant = postRate(enchant);
       Collections.sort(enchant);

       // The evaluation score is stamped on every option as data, and its insertRefs flag decides
       // whether the matched references are put at the front.
       BaselineBaseCallSuggestionsEvaluator.EvaluationResult evaluate = new BaselineBaseCallSuggestionsEvaluator().evaluate(this.collector, enchant);
       for (RatedOption o1 : enchant) {
           o1.setData(evaluate.score);
       }

       if(evaluate.insertRefs) {
           insertRefs(names, enchant);
       }

       // Lists with two or fewer entries are padded by LiteralUtils.
       if (enchant.size() <= 2) {
           enchant = LiteralUtils.enchantWithLiterals(enchant);
       }
       // The raw suggestions are passed along so a repeated request can fall back to them.
       return adaptResultsToSignature(ctx, suggestions, enchant);
    }

    /**
     * Walks the candidates after the first seven, passing the method accesses with a shared
     * running count so the MAX_NAME_MATCH cap spans the whole tail.
     */
    protected void addPotentialNameMatches(ExecutableInvocationContext ctx, List<RatedOption> suggestions, List<RatedOption> afterRescale) {
        List<RatedOption> ratedOptions = suggestions.subList(7, suggestions.size());
        int count = 0;
        Set<String> pNames = getParameterOrLocalVarNames(ctx.scope());
        for (RatedOption ratedOption : ratedOptions) {
            IAccessOption option = ratedOption.getOption();
            if(option instanceof MethodAccess) {
                count = addMethodIfWeHaveNameMatch(afterRescale, count, pNames, ratedOption, (MethodAccess) option);
            }
        }
    }

    /**
     * Only methods with parameters count towards the cap. Each parameter or local name with a
     * match score of at least 1.0 appends a copy of the option rated INITIAL_RESCALE_FOR_BASIC
     * times higher, so one method can be appended once per matching name.
     */
    private int addMethodIfWeHaveNameMatch(List<RatedOption> afterRescale, int count, Set<String> pNames, RatedOption ratedOption, MethodAccess option) {
        MethodDeclaration methodDeclaration = option.declaration();
        if(methodDeclaration.parameterCount() > 0) {
            String name = methodDeclaration.getName();
            if(count < MAX_NAME_MATCH && pNames.size() < MAX_VAR_TO_MATCH_COUNT) {
                for (String s : pNames) {
                    double matchScore = BasicWordExtractor.match(name, s, null);
                    if(matchScore >= 1.0) {
                        //force out
                        afterRescale.add(ratedOption.with(ratedOption.getRating() * INITIAL_RESCALE_FOR_BASIC));
                    }
                }
            }
            // The count grows for every method with parameters, whether or not it matched.
            count++;
        }
        return count;
    }

    /**
     * handle case when we are starting without base
     * @param ctx
     * @param baseType
     * @param suggestions
     * @param names
     * @return list of suggestions if we finished with this case
     */
    private List<ISuggestion> handleBase(ExecutableInvocationContext ctx, String baseType, List<RatedOption> suggestions, Set<RefAccess> names) {
        // Without a base type but with a prefix, names in scope are completed. With a base type,
        // that type's methods are predicted. With neither, nothing is added here.
        if(baseType == null && StringUtils.isNotEmpty(ctx.prefix())) {
            //prefixes starting with a capital are not completed here
            if (Character.isUpperCase(ctx.prefix().charAt(0))) {
                return new ArrayList<>();
            }
            IScope scope = ctx.scope();
            // A reference qualifies when its name starts with the prefix, its type is non-null and
            // not a simple type, and it is not marked NOT_ACCESSIBLE. Each one is recorded in
            // names for a later insertRefs, and its calls are predicted by process.
            Collection<Map.Entry<String, String>> all = scope.getAllReferences().entrySet();
            all.forEach(k -> {
                if(k.getKey().startsWith(ctx.prefix()) && k.getValue() != null && !Types.isSimple(k.getValue())) {
                    RefAccess ref = AccessOptions.ref(k.getKey(), k.getValue(), ctx);
                    if(!collector.roleAccess().hasRole(ref, ObjectRoles.NOT_ACCESSIBLE)) {
                        names.add(ref);
                        suggestions.addAll(process(ctx, k.getValue(), ref));
                    }
                }
            });
            //now also add fields
            if(suggestions.isEmpty()) {
                //go towards fields
                all = scope.fields().entrySet();
                all.forEach(k -> {
                    if (k.getKey().startsWith(ctx.prefix()) && k.getValue() != null) {
                        RefAccess ref = AccessOptions.ref(k.getKey(), k.getValue(), ctx);
                        if (!collector.roleAccess().hasRole(ref, ObjectRoles.NOT_ACCESSIBLE)) {
                            names.add(ref);
                            suggestions.addAll(process(ctx, k.getValue(), ref));
                        }
                    }
                });

                //now we need to add basic methods if missing
                if (suggestions.isEmpty()) {
                    // Last resort: hierarchy methods of every matching accessible field. Here the
                    // role check runs before the prefix check, so every field's role is looked up.
                    all.forEach(k -> {
                        RefAccess ref = AccessOptions.ref(k.getKey(), k.getValue(), ctx);
                        if (!collector.roleAccess().hasRole(ref, ObjectRoles.NOT_ACCESSIBLE)) {
                            if (k.getKey().startsWith(ctx.prefix()) && k.getValue() != null) {
                                addBasicSuggestionsFromSuperTypes(ctx, k.getValue(), suggestions, ref);
                            }
                        }
                    });
                }
            }
        } else {
            if(baseType != null) {
                // The base carries the template arguments that the scope records for the base name
                // and type.
                BaseRef base = new BaseRef(baseType, ctx.scope().templateArgs(ctx.getBaseName(), ctx.getBaseType()), ctx.getBaseName());
                suggestions.addAll(process(ctx, baseType, base));
                //now if we are missing anything we need just to add basic methods
                if(suggestions.isEmpty()) {
                    // Plain hierarchy methods are used only when the model produced nothing usable
                    // for the base type.
                    addBasicSuggestionsFromSuperTypes(ctx, baseType, suggestions, base);
                }
           }
        }
        // Null tells suggest to continue the pipeline, even when no candidate was added.
        return null;
    }

    /**
     * Each reference is rated 1.0, sorted, and inserted at index 0, so references rank ahead of
     * all calls; enchant is modified in place.
     */
    private static void insertRefs(Set<RefAccess> names, List<RatedOption> enchant) {

        ArrayList<RatedOption> refs = new ArrayList<>();
        for (IAccessOption na : names) {
            refs.add(new RatedOption(na, 1.0));
        }
        Collections.sort(refs);
        enchant.addAll(0, refs);
    }

    /**
     * Works only when the type resolves to a ClassDeclaration. It collects methods from up to six
     * levels of the hierarchy, filters them, and rates each by its OptionsComparator2 score
     * divided by the sum of the scores.
     */
    private void addBasicSuggestionsFromSuperTypes(ExecutableInvocationContext ctx, String baseType, List<RatedOption> suggestions, RefAccess base) {
        IClassDeclaration resolve = collector.resolve(baseType);

        List<MethodDeclaration> rs = new ArrayList<>();
        if (resolve instanceof ClassDeclaration) {
            addFromBase((ClassDeclaration) resolve, rs, 0);

            HashSet<String> noDuplicates = new HashSet<>();
            rs = rs.stream().filter(
                    x -> {
                        boolean constructor = x.isConstructor();
                        if(constructor) return false;
                        // The first method of each name wins. Since addFromBase adds a type's own
                        // methods before its supertypes' methods, the most derived one is kept.
                        // The name is recorded before acceptMethod runs, so a rejected first
                        // overload also hides later ones with that name.
                        if(!noDuplicates.add(x.getName())) return  false;
                        if(!acceptMethod(x, ctx)) return false;
                        String prefix = ctx.prefix();
                        if(prefix == null) return true;
                        // The prefix filter is skipped when there is neither a base name nor a
                        // base type.
                        return (ctx.getBaseName() == null && ctx.getBaseType() == null) || x.getName().startsWith(prefix);
                    }
            ).collect(Collectors.toList());

            List<IAccessOption> lst = rs.stream().map(x -> AccessOptions.newCall(base,
                    x)
            ).collect(Collectors.toList());

            OptionsComparator2 c1 = new OptionsComparator2(null, collector, lst, ctx);
            double sum = c1.sum();
            for (IAccessOption iAccessOption : lst) {
                double score = c1.score(iAccessOption);
                suggestions.add(new RatedOption(iAccessOption, score / sum));
            }
        }
    }

    /**
     * Takes the top four entries of enchant and skips stale options, which still use up one of the
     * four slots, so fewer than four may be returned. Their suggestion strings are joined into a
     * signature. If the signature repeats the previous one, the first four raw suggestions are
     * returned instead. The signature is stored in both cases.
     */
    private List<ISuggestion> adaptResultsToSignature(ExecutableInvocationContext ctx, List<RatedOption> suggestions, List<RatedOption> enchant) {
        ArrayList<ISuggestion> results = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < Math.min(4, enchant.size()); i++) {
            RatedOption ratedOption = enchant.get(i);
            if(!collector.isStale(ratedOption.getOption())) {
                ISuggestion suggestion = ratedOption.toSuggestion();
                results.add(suggestion);
                builder.append(suggestion.suggestionString());
            }
        }
        String lastSignature = builder.toString();
        if(is_small_repeat(ctx, lastSignature)) {
            //revert to basic suggestions
            results.clear();
            for (int i = 0; i < Math.min(4, suggestions.size()); i++) {
                ISuggestion suggestion = suggestions.get(i).toSuggestion();
                results.add(suggestion);
            }
        }


        this.lastSignature = lastSignature;
        return results;
    }

    /**
     * Method accesses are rated again through ScoringUtils.adjustScoreOfRepeatable; other options
     * keep their rating. The result is sorted by RatedOption's natural order.
     */
    private List<RatedOption> adjustScores(List<RatedOption> suggestions) {
        ArrayList<RatedOption> afterRescale = new ArrayList<>();
        for (RatedOption o : suggestions) {
            if(o.getOption() instanceof MethodAccess) {
                double v = ScoringUtils.adjustScoreOfRepeatable(collector, (MethodAccess) o.getOption(), o.getRating());
                afterRescale.add(o.with(v));
            } else {
                afterRescale.add(o);
            }
        }
        Collections.sort(afterRescale);
        return afterRescale;
    }
    /**
     * Keeps only names whose kind is PARAMETER or LOCAL, so fields and other references are
     * excluded.
     */
    protected Set<String> getParameterOrLocalVarNames(IScope iScope) {
        Map<String, String> all = iScope.getAllReferences();
        Set<String> pNames = new HashSet<>();
        for (String s : all.keySet()) {
            IScope.ReferenceKind referenceKind = iScope.getReferenceKind(s);
            if(referenceKind == IScope.ReferenceKind.PARAMETER || referenceKind == IScope.ReferenceKind.LOCAL) {
                pNames.add(s);
            }
        }
        return pNames;
    }
    /**
     * A repeat counts only when the signature equals the stored one, the collector count is above
     * 1, and the prefix is not empty.
     */
    private boolean is_small_repeat(ExecutableInvocationContext ctx, String lastSignature) {
        return  lastSignature.equals( this.lastSignature) &&
          collector.count() > 1 && StringUtils.isNotEmpty(ctx.prefix());

    }
    /**
     * After AdvancedProposalFilters.rerate, method accesses are adjusted: incomplete ones are
     * halved, modifying calls on an immutable reference are dropped, zero-argument methods are
     * scaled by name, and getters with parameters are halved. Other options pass through
     * unchanged.
     */
    private List<RatedOption> postRate(List<RatedOption> enchant) {
        enchant = AdvancedProposalFilters.rerate(collector, enchant, false);
        ArrayList<RatedOption> finalResult = new ArrayList<>();
        for (RatedOption o : enchant) {
            if(o.getOption() instanceof MethodAccess) {
                MethodDeclaration declaration = ((MethodAccess) o.getOption()).declaration();
                String name = declaration.getName();
                // An incomplete option is halved and skips every later check.
                if(!o.getOption().isCompleted()) {
                    double rating = o.getRating();
                    finalResult.add(o.with(rating / 2));
                    continue;
                } else {
                    //checked immutable
                    if(o.getOption() instanceof CallAccess) {
                        CallAccess ca = (CallAccess) o.getOption();
                        SemanticMethodRole role = MethodRoles.role(ca.declaration().getName(), ca.declaration().parameterCount());
                        if(role.isModifyRole()) {
                            // is modify role
                            IAccessOption root = ca.root();
                            if (root instanceof RefAccess) {
                                boolean hasRole = collector.roleAccess().hasRole(root, ObjectRoles.IMMUTABLE);
                                if(hasRole) {
                                    // Dropped from the result, not just down-rated.
                                    continue;
                                }
                            }
                        }
                    }

                }
                // The factors stack. A zero-argument "size" rated 0.5 becomes 0.05, "getName"
                // rated 0.5 becomes 0.1, and a zero-argument method starting with "set" gains 10%.
                if(declaration.parameterTypes().length == 0) {
                    // we have no parameters
                    double rating = o.getRating();
                    if(PURE_NAMES.contains(name)) {
                        rating /= 10;
                    }
                    if(name.startsWith("get")) {
                        rating /= 5;
                    }
                    if(name.startsWith("is")) {
                        rating /= 5;
                    }
                    if(name.startsWith("set")) {
                        rating *= 1.1;
                    }
                    finalResult.add(o.with(rating));
                    continue;
                } else {
                    // A getter with parameters is halved, for example 0.4 becomes 0.2.
                    if(name.startsWith("get")) {
                        //try to decrease
                        double rating = o.getRating() / 2;
                        finalResult.add(o.with(rating));
                        continue;
                    }
                }
            }
            finalResult.add(o);
        }
        return finalResult;
    }

    /**
     * Adds the type's own methods first, then those of its super-interfaces when it is an
     * interface, then those of its superclass. Levels 0 to 5 are included. A superclass that is
     * java.lang.Object is not walked, so Object's methods appear only when the starting type is
     * Object itself.
     */
    private void addFromBase(ClassDeclaration declaration, List<MethodDeclaration> rs, int level) {
        if(level > 5) return;
        rs.addAll(Arrays.asList(declaration.getMethods()));
        if(declaration.isInterface()) {
            String[] superInterfaces = declaration.getSuperInterfaces();
            for (String s : superInterfaces) {
                IClassDeclaration superInterface = collector.resolve(s);
                if(superInterface instanceof ClassDeclaration) {
                    addFromBase((ClassDeclaration)superInterface, rs, level + 1);
                }
            }
        }
        if(!declaration.isJavaLangObject()) {
            String s = declaration.getSuperClass();
            if(s != null) {
                IClassDeclaration superClass = collector.resolve(s);
                if(superClass instanceof ClassDeclaration) {
                    if(!superClass.isJavaLangObject())
                    {
                        addFromBase((ClassDeclaration) superClass, rs, level + 1);
                    }
                }
            }
        }
    }

    /**
     * Needs a resolved type with non-empty usage statistics, otherwise it returns an empty list.
     * The features built from those statistics go to the model, and each predicted name is mapped
     * to one accessible method of that name. The predicted probability becomes the rating.
     */
    private List<RatedOption> process(ExecutableInvocationContext ctx, String baseType, RefAccess base) {
        BasicScope.TypeAndArg cleanup = BasicScope.cleanup(baseType);
        IClassDeclaration resolve = cleanup.type == null ? null : collector.resolve(cleanup.type);
        TypeUsageFeatures.MethodUsageMap usages = resolve  == null ? null :resolve.usage().usages;
        ArrayList<RatedOption> suggestions = new ArrayList<>();
        if (resolve != null && usages != null && !usages.isEmpty()) {
            CompactedCallInfo compactedCallInfo = MethodUseFeaturesExtractor.getCompactedUse(ctx, usages, 0);
            boolean isUser = resolve.isUserDefined() || resolve.isThirdPartyDefined();
            float[][] inputFeatures = compactedCallInfo.getInputFeatures(usages, isUser);
            List<String> names = usages.names();

            // The prefix filters inference only when there is an explicit base type; otherwise an
            // empty prefix is passed.
            List<NameAndProb> lst = doInfer(inputFeatures, names, ctx.getBaseType() != null ? ctx.prefix(): "");

            ArrayList<RatedOption> options = new ArrayList<>();
            if(!lst.isEmpty()) {
                for (NameAndProb nameAndProb : lst) {
                    Objects.requireNonNull(nameAndProb.name);
                    // The prefix filter applies only when both a prefix and a base type exist.
                    // Names starting with "<" are always skipped.
                    if ((ctx.prefix() == null || ctx.getBaseType() == null) || nameAndProb.name.startsWith(ctx.prefix())) {
                        //non filtered case
                        if(nameAndProb.name.startsWith("<")) continue;
                        MethodDeclaration[] methods = resolve.getMethods();
                        boolean added = false;
                        // Stops at the first accepted overload with that name, so each predicted
                        // name gives at most one option.
                        for (MethodDeclaration methodDeclaration : methods) {
                            if (acceptMethod(methodDeclaration, ctx)) {
                                if (methodDeclaration.getName().equals(nameAndProb.name)) {
                                    IAccessOption iAccessOption = AccessOptions.newCall(base,
                                            methodDeclaration
                                    );
                                    options.add(new RatedOption(iAccessOption, nameAndProb.prob));
                                    added = true;
                                    break;
                                }
                            }
                        }
                        if(!added) {
                            // When the type does not declare the name itself, its supertypes are
                            // searched, and the method found still has to pass acceptMethod.
                            MethodDeclaration mn = findMethod(resolve, nameAndProb.name);
                            if(mn != null) {
                                if (acceptMethod(mn, ctx)) {
                                    IAccessOption iAccessOption = AccessOptions.newCall(base,
                                            mn
                                    );
                                    options.add(new RatedOption(iAccessOption, nameAndProb.prob));
                                }
                            }
                        }
                    }

                }
            }
            suggestions.addAll(options);
        }
        return suggestions;
    }

    /**
     * Searches supertypes only, not resolve itself, for the first non-static method with the given
     * name. For a class it walks the superclass chain and stops at Object; for an interface it
     * walks each super-interface depth first. The search gives up once level exceeds 4, which
     * happens on the fifth nested call when started from 0.
     */
    @SuppressWarnings("deprecation")
	private MethodDeclaration findMethod(IClassDeclaration resolve, String name) {
        level++;
        try {
            if (level > 4) {
                return null;
            }
            if (!resolve.isInterface()) {
                String superClass = resolve.getSuperClass();
                if (superClass == null) return null;
                IClassDeclaration superDeclaration = collector.resolve(superClass);
                if (superDeclaration == null) return null;
                MethodDeclaration[] methods = superDeclaration.getMethods();
                for (MethodDeclaration m : methods) {
                    if (!m.isStatic() && m.getName().equals(name)) {
                        return m;
                    }
                }
                // Stops after java.lang.Object has been searched, since it has no further
                // supertypes.
                if (superDeclaration.getName().equals("java.lang.Object")) return null;
                return findMethod(superDeclaration, name);
            } else {
                String[] superInterfaces = resolve.getSuperInterfaces();
                for (String s : superInterfaces) {
                    IClassDeclaration superDeclaration = collector.resolve(s);
                    MethodDeclaration[] methods = superDeclaration.getMethods();
                    for (MethodDeclaration m : methods) {
                        if (!m.isStatic() && m.getName().equals(name)) {
                            return m;
                        }
                    }
                    if (superDeclaration.getName().equals("java.lang.Object")) continue;
                    MethodDeclaration found = findMethod(superDeclaration, name);
                    if (found != null) return found;
                }
            }
            return null;
        } finally {
            level--;
        }
    }
    /**
     * Non-public methods of non-interface types are allowed only inside the declaring class, or
     * when they are protected and in the same package. Names that are empty or start with "<" are
     * rejected, as are void methods inside a boolean condition or a nested call. A base that names
     * the declaring class (for example base name "Math" for a class with simple name "Math") or a
     * static base allows only static methods; any other case allows only instance methods.
     */
    private static boolean acceptMethod(MethodDeclaration methodDeclaration, ExecutableInvocationContext ctx) {
        String name = methodDeclaration.getName();
        IClassDeclaration declaration = methodDeclaration.declaringClass();
        if(!methodDeclaration.isPublic() && !methodDeclaration.declaringClass().isInterface()) {
            //no public
            //check for protected in same package
            IScope scope = ctx.scope();
            boolean isOk = false;
            String enclosingClassName = scope.getEnclosingClassName();
            if(enclosingClassName != null) {
                if(enclosingClassName.equals(declaration.getName())) isOk = true;
            }
            String enclosingPackage = scope.getEnclosingPackage();
            if(enclosingPackage != null) {
                if(enclosingPackage.equals(declaration.getPackage()) && methodDeclaration.isProtected()) isOk = true;
            }
            if(!isOk) return false;
        }
        if(name.isEmpty() || name.charAt(0) == '<') return false;
        // A void result cannot serve as a condition or as an argument.
        if((ctx.isInBooleanCondition() || ctx.isInNestedCall()) && "void".equals(methodDeclaration.getType())) return false;
        String baseName = ctx.getBaseName();
        if(baseName != null) {
            if(baseName.equals(declaration.getSimpleName()) || ctx.hasStaticBase()) {
                return methodDeclaration.isStatic();
            }
        }
        return !methodDeclaration.isStatic();
    }
}
