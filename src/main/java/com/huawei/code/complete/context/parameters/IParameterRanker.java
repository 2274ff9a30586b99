package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.suggestions.impl.RatedOption;

/**
 * Computes a rating for ratedOption from the parameter selection features.
 */
public interface IParameterRanker {
    double calculateRating(ParameterSelectionFeatures features, RatedOption ratedOption);
}
