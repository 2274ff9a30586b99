/*
 * Builds a ReferenceSelectionFeatures record for each candidate reference offered for a method
 * declaration. The constructor captures the declaration, its name, the rated option list, the
 * invocation context and the proposal evaluator. createOption then combines scope facts, the
 * evaluated type kind, word and name matches against the declaration, and argument value ratios
 * into one record.
 */
package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.ProposalEvaluator;
import com.huawei.code.words.BasicWordExtractor;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ReferenceSelectionFeatureBuilder {
    protected List<RatedOption> ratedOptions;
    protected ExecutableInvocationContext use;

    private final String mName;
    private final MethodDeclaration declaration;
    protected ProposalEvaluator proposalEvaluator;

    /**
     * Only the declaration is checked; ratedOptions, use and proposalEvaluator are dereferenced by
     * createOption, so they must be non-null before it is called.
     */
    public ReferenceSelectionFeatureBuilder(@Nonnull MethodDeclaration declaration,
                                            @Nullable List<RatedOption> ratedOptions,
                                            @Nullable ExecutableInvocationContext use,
                                            @Nullable ProposalEvaluator proposalEvaluator) {
        Objects.requireNonNull(declaration);
        this.ratedOptions = ratedOptions;
        this.use = use;
        this.declaration = declaration;
        this.mName = declaration.getName();
        this.proposalEvaluator = proposalEvaluator;
    }

    public ReferenceSelectionFeatures createOption(@Nullable ArgumentValuesInfo argumentValuesInfo,
                                                   @Nonnull IAccessOption accessOption, boolean isGood) {
        Objects.requireNonNull(accessOption);
        final String resultType = accessOption.resultType();
        final String refName = accessOption.toString();
        final ReferenceSelectionFeatures selectionFeatures = new ReferenceSelectionFeatures();
        // Every option built by this builder gets the same alternative count, the size of the
        // rated list.
        selectionFeatures.numberOfAlternatives = ratedOptions.size();
        // isGood becomes the selected label.
        selectionFeatures.selected = isGood;
        selectionFeatures.kind = use.scope().getReferenceKind(refName);
        selectionFeatures.distance = use.scope().distance(refName);
        selectionFeatures.typeKind = proposalEvaluator.getType(resultType);
        selectionFeatures.maxDistance = use.scope().maxDistance();
        // Scores above 0.2 count as a word match between the reference text, the method name and
        // the context's result type.
        final double match = BasicWordExtractor.match(refName, mName, use.getResultType());
        if (match > 0.2) selectionFeatures.matchesWords = true;
        // True when the method name begins with the reference text, ignoring case, e.g. method
        // "sizeOf" with reference "size".
        if (StringUtils.startsWithIgnoreCase(mName, refName)) selectionFeatures.matchesStart = true;
        // For method accesses, matchMethod needs the same name as the declaration and matchClass
        // an equal declaring class.
        if (accessOption instanceof MethodAccess) {
            selectionFeatures.isMethod = true;
            if (((MethodAccess) accessOption).declaration().getName().equals(mName)) selectionFeatures.matchMethod = true;
            if (((MethodAccess) accessOption).declaration().declaringClass().equals(declaration.declaringClass()))
                selectionFeatures.matchClass = true;
        }
        if (accessOption.toString().equals(use.getBaseName())) selectionFeatures.matchesBaseName = true;
        // Each ratio divides a count by totalCount as a double, e.g. 3 references of 4 values give
        // 0.75; a totalCount of 0 gives NaN or Infinity.
        if (argumentValuesInfo != null) {
            selectionFeatures.refPercent = argumentValuesInfo.referenceCount / (double) argumentValuesInfo.totalCount;
            selectionFeatures.litPercent = argumentValuesInfo.literalCount / (double) argumentValuesInfo.totalCount;
            selectionFeatures.mathPercent = argumentValuesInfo.mathExpressionCount / (double)
                    argumentValuesInfo.totalCount;
        } else {
            // Without argument info, refPercent, litPercent and maxDistance are set to -1,
            // replacing the distance read above; mathPercent keeps its default 0.
            selectionFeatures.refPercent = -1;
            selectionFeatures.litPercent = -1;
            selectionFeatures.maxDistance = -1;
        }
        return selectionFeatures;
    }
}
