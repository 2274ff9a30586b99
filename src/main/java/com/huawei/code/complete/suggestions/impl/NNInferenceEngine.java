/*
 * Loads a neural network computation graph from a classpath resource once, at construction, and
 * runs it on one feature matrix per call.
 */
package com.huawei.code.complete.suggestions.impl;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.cpu.nativecpu.NDArray;

public class NNInferenceEngine implements ICallSuggestionInference {
	protected final ComputationGraph graph;

	public NNInferenceEngine(@Nullable String resource) {
		try {
		// The resource name is resolved from the classpath root, and an IOException while
		// restoring becomes an IllegalStateException.
		this.graph = ModelSerializer.restoreComputationGraph(NNInferenceEngine.class.getResourceAsStream("/"+resource));
		} catch (IOException iox) {
			throw new IllegalStateException(iox);
		}
	}

	@Override
	public float[] probabilities(@Nonnull float[][] features) {
		Objects.requireNonNull(features);
		// Features are reshaped into one batch of 42 by 30, so they must hold 1260 values in
		// total; the first output is returned flattened.
		INDArray[] predicted = graph.output(new NDArray(features).reshape(1L, 42L, 30L));
		return predicted[0].toFloatVector();
	} 
}
