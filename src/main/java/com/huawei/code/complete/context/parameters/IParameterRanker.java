package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.suggestions.impl.RatedOption;

/**
 * Computes a rating for option o from the parameter selection features p.
 */
public interface IParameterRanker {
    double calculateRating(ParameterSelectionFeatures p, RatedOption o);
}
