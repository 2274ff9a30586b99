/*
 * Predicts the class to instantiate for a `new` expression and returns at most one suggestion.
 * Classes whose names start with the prefix are filtered down to concrete, non-enum types with a
 * public constructor, then sorted by BasicNewInstanceSorter. Features are built for at most the
 * first 30 of them, the model is asked to rank their names, and the top entry it returns becomes
 * the single identifier suggestion.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.BasicNewInstanceSorter;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.features.CompactTypes;
import com.huawei.code.complete.features.NewUseFeatureExtractor;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.NameAndProb;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * suggester to predict obj creation
 *
 */
public class BasicNewSuggester extends AbstractMLSuggester implements ISuggestionService {
    private final InstanceAccessCollector collector;
    public BasicNewSuggester(@Nonnull ICallSuggestionInference nnInferenceEngine, @Nonnull InstanceAccessCollector collector) {
        super(nnInferenceEngine);
        this.collector = Objects.requireNonNull(collector);
    }

    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);
        List<IClassDeclaration> allStarting = collector.findAllStarting(ctx.prefix());
        allStarting = allStarting.stream().filter(x -> !x.isAbstract() && !x.isInterface() && !x.isEnum() &&
            hasPublicConstructor(x)
        ).collect(Collectors.toList());// keep only instantiable classes with public constructors

        allStarting.sort(new BasicNewInstanceSorter());

        // Caps both the names and the feature rows at 30, so they stay aligned row for row.
        int min = Math.min(allStarting.size(), 30);

        List<String> names = allStarting.stream().limit(min).map(IClassDeclaration::getName).collect(Collectors.toList());
        CompactTypes ct = NewUseFeatureExtractor.buildUse(allStarting.subList(0, min), ctx);
        float[][] features = ct.getInputFeatures();
        ArrayList<ISuggestion> results = new ArrayList<>();
        // The prefix is passed so the inference can filter the names by it.
        List<NameAndProb> nameAndProbs = doInfer(features, names, ctx.prefix());
        // With no candidates the result is empty. Otherwise only the first entry of the inference
        // result is used, with its probability as the rating.
        if(!allStarting.isEmpty()) {
            NameAndProb nameAndProb = nameAndProbs.get(0);
            results.add(new IdentifierSuggestion(nameAndProb.name, nameAndProb.prob, true));
        }
        return results;
    }

    /**
     * True when at least one declared method is a public constructor; a class with no constructor
     * listed among its methods is rejected.
     */
    private boolean hasPublicConstructor(IClassDeclaration x) {
        for (MethodDeclaration d : x.getMethods()) {
            if(d.isConstructor() && d.isPublic()) return true;
        }
        return false;
    }
}
