/*
 * Suggests type names at a completion point. It first gathers candidate class declarations that
 * fit the context: subtypes of an instanceof operand or names starting with the typed prefix, then
 * narrowed for implements, extends, throws and catch clauses. It orders them with a
 * BasicTypeSorter, then turns the leading ones into feature rows for the inherited inference. The
 * inference result is cut down to at most four IdentifierSuggestions. The collector given to the
 * constructor is used both to find the candidates and to sort them.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.BasicTypeSorter;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.features.CompactTypes;
import com.huawei.code.complete.features.TypeUseFeatureExtractor;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.NameAndProb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * BasicTypeNameSuggester class.
 * </p>
 */
public class BasicTypeNameSuggester extends AbstractMLSuggester implements ISuggestionService {

    /**
     * Resolves type names and enumerates subtypes and prefix matches; the sorter built in
     * sortBasicTypeSorter receives it too.
     */
    private final InstanceAccessCollector collector;


    /**
     * <p>
     * Constructor for BasicTypeNameSuggester.
     * </p>
     *
     * @param nnInferenceEngine a {@link ICallSuggestionInference} object.
     * @param collector         a {@link InstanceAccessCollector} object.
     */
    public BasicTypeNameSuggester(
            @Nonnull ICallSuggestionInference nnInferenceEngine, @Nonnull InstanceAccessCollector collector) {
        super(nnInferenceEngine);
        // Both arguments must be non-null; a null collector fails here with NullPointerException
        // instead of during a later suggest call.
        this.collector = Objects.requireNonNull(collector);
    }


    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);

        // Sorting happens before the MAX_COUNT cut below, so the sorter decides which candidates
        // reach the model at all.
        List<IClassDeclaration> allStarting = findAllMatchingCandidates(ctx);
        sortBasicTypeSorter(allStarting, ctx);

        // True only for a non-null, non-empty operand; it suppresses the "<>" suffix in
        // getSuggestionStr.
        final boolean isInstanceOf = StringUtils.isNotEmpty(ctx.getInstanceOfOperand());
        // Names and feature rows come from the same first min candidates, so they match by index;
        // for example 3 candidates give min 3 whatever MAX_COUNT is.
        int min = Math.min(allStarting.size(), TypeUseFeatureExtractor.MAX_COUNT);
        List<String> names = allStarting.stream().limit(min)
                .map(classDeclaration -> getSuggestionStr(classDeclaration, isInstanceOf)).collect(Collectors.toList());
        // build feature vector from type candidates
        CompactTypes ct = TypeUseFeatureExtractor.buildUse(allStarting.subList(0, min), ctx);
        float[][] features = ct.getInputFeatures();

        ArrayList<ISuggestion> results = new ArrayList<>();
        // Inference runs before the emptiness check, and an empty candidate list or an empty
        // inference result both yield an empty list.
        List<NameAndProb> nameAndProbs = doInfer(features, names, ctx.prefix());
        if (allStarting.isEmpty() || nameAndProbs.isEmpty()) {
            return results;
        }
        // At most four suggestions are kept, in the order doInfer returns them; for example 10
        // results give the first 4.
        for (int i = 0; i < Math.min(4, nameAndProbs.size()); i++) {
            NameAndProb nameAndProb = nameAndProbs.get(i);
            results.add(new IdentifierSuggestion(nameAndProb.name, nameAndProb.prob, true));
        }
        return results;
    }

    /**
     * A comparator failure is logged and swallowed, so suggest carries on with the list in
     * whatever order sort left it.
     */
    private void sortBasicTypeSorter(List<IClassDeclaration> declarations, ExecutableInvocationContext ctx) {
        try {
            declarations.sort(new BasicTypeSorter(ctx, collector));
        } catch (Exception exception) {
            LoggerFactory.getLogger(BasicTypeNameSuggester.class)
                    .error("Unexpected exception while sorting declarations", exception);
        }
    }


    private List<IClassDeclaration> findAllMatchingCandidates(ExecutableInvocationContext ctx) {
        List<IClassDeclaration> allStarting;
        // With an instanceof operand the prefix is ignored: candidates are all recursive subtypes
        // of the cleaned-up operand type, minus the one whose name equals the raw operand text.
        if (ctx.getInstanceOfOperand() != null) {
            IClassDeclaration resolve = collector.resolve(BasicScope.cleanup(ctx.getInstanceOfOperand()).type);
            IClassDeclaration[] allSubTypesRecursively = collector.findAllSubTypesRecursively(resolve);
            allStarting = Arrays.stream(allSubTypesRecursively).
                    filter(x -> !x.getName().equals(ctx.getInstanceOfOperand())).
                    collect(Collectors.toList());
        } else {
            allStarting = collector.findAllStarting(ctx.prefix());
        }
        // In an implements clause only interfaces stay; in an extends clause interfaces stay
        // inside an interface and only classes stay elsewhere.
        if (ctx.isInImplementClause()) {
            allStarting = allStarting.stream().filter(IClassDeclaration::isInterface).collect(Collectors.toList());
        } else if (ctx.isInExtendClause()) {
            if (ctx.isInInterface()) {
                allStarting = allStarting.stream().filter(IClassDeclaration::isInterface).collect(Collectors.toList());
            } else {
                allStarting = allStarting.stream().filter(s -> !s.isInterface()).collect(Collectors.toList());
            }
        }
        // In throws or catch the list built above is replaced, not filtered, by Throwable subtypes
        // whose simple name starts with the prefix.
        if (ctx.isInThrowsClause() || ctx.isInCatchClause()) {
            IClassDeclaration[] allSubTypesRecursively = collector.findAllSubTypesRecursively(collector.resolve("java.lang.Throwable"));
            allStarting = Arrays.stream(allSubTypesRecursively).
                    filter(x -> x.getSimpleName().startsWith(ctx.prefix())).
                    collect(Collectors.toList());
        }
        return allStarting;
    }


    private String getSuggestionStr(IClassDeclaration classDeclaration, boolean isInstanceOf) {
        // Nested-class separators become dots, e.g. "java.util.Map$Entry" gives
        // "java.util.Map.Entry"; a generic type outside instanceof gets "<>", e.g.
        // "java.util.ArrayList<>".
        String suggestionStr = classDeclaration.getName().replace('$', '.');
        if (classDeclaration.hasGenerics() && !isInstanceOf) {
            suggestionStr += "<>";
        }
        return suggestionStr;
    }
}
