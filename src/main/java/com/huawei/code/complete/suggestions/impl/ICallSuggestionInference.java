/*
 * Maps a two-dimensional feature matrix to an array of probabilities.
 */
package com.huawei.code.complete.suggestions.impl;

public interface ICallSuggestionInference {
	float[] probabilities(float[][] features);
}
