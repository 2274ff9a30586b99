/*
 * Inference stub that gives the first feature row probability 1 and every other row 0, returning
 * an empty array for no rows.
 */
package com.huawei.code.complete.suggestions.impl;

import java.util.Objects;

import javax.annotation.Nonnull;

public class TrivialInferenceEngine implements ICallSuggestionInference {
    @Override
    public float[] probabilities(@Nonnull float[][] features) {
        Objects.requireNonNull(features);
        float[] floats = new float[features.length];
        if (floats.length > 0) {
            floats[0] = 1;
        }
        return floats;
    }
}
