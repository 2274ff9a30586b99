/*
 * Serializable record describing one candidate reference for an argument, with scope facts, type
 * kind, name matches, argument value ratios and the selected label. The static createOption fills
 * it from explicit result type and reference text; the match flags matchesBaseName, matchesWords,
 * matchesStart, matchMethod, matchClass and isMethod are left false there and are set only by
 * ReferenceSelectionFeatureBuilder.
 */
package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.ProposalEvaluator;
import com.huawei.musket.core.extractors.annotations.In;
import com.huawei.musket.core.extractors.annotations.Out;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReferenceSelectionFeatures implements Serializable {
    private static final long serialVersionUID = 7898120016417290476L;

    @In
    public IScope.ReferenceKind kind;
    @In
    public ProposalEvaluationFeatures.TypeKind typeKind;
    @In
    public double distance;

    @In
    public int numberOfAlternatives;

    @Out
    public boolean selected;

    @In
    public int maxDistance;
    @In
    public double refPercent;
    @In
    public double litPercent;
    @In
    public double mathPercent;
    @In
    public boolean matchesBaseName;
    @In
    public boolean matchesWords;

    @In
    public boolean matchesStart;
    @In
    public boolean matchMethod;
    @In
    public boolean matchClass;
    @In
    public boolean isMethod;

    /**
     * Unlike the builder, takes resultType and refName directly, and they may be null.
     */
    public static ReferenceSelectionFeatures createOption(@Nonnull ExecutableInvocationContext use,
                                                          @Nonnull ProposalEvaluator proposalEvaluator,
                                                          @Nonnull List<RatedOption> ratedOptions,
                                                          @Nullable ArgumentValuesInfo argumentValuesInfo,
                                                          @Nullable String resultType, @Nullable String refName,
                                                          boolean isGood) {
        Objects.requireNonNull(proposalEvaluator);
        Objects.requireNonNull(use);
        Objects.requireNonNull(ratedOptions);
        final ReferenceSelectionFeatures features = new ReferenceSelectionFeatures();
        features.numberOfAlternatives = ratedOptions.size();
        features.selected = isGood;
        features.kind = use.scope().getReferenceKind(refName);
        features.typeKind = proposalEvaluator.getType(resultType);
        features.distance = use.scope().distance(refName);
        // Read before the argument branch, so the -1 set in the else branch replaces it.
        features.maxDistance = use.scope().maxDistance();
        // Ratios are counts over totalCount as doubles, e.g. 1 literal of 4 values gives 0.25.
        if (argumentValuesInfo != null) {
            features.refPercent = argumentValuesInfo.referenceCount / (double) argumentValuesInfo.totalCount;
            features.litPercent = argumentValuesInfo.literalCount / (double) argumentValuesInfo.totalCount;
            features.mathPercent = argumentValuesInfo.mathExpressionCount / (double)
                    argumentValuesInfo.totalCount;
        } else {
            // Missing argument info marks refPercent, litPercent and maxDistance with -1, while
            // mathPercent stays 0.
            features.refPercent = -1;
            features.litPercent = -1;
            features.maxDistance = -1;
        }
        return features;
    }

}
