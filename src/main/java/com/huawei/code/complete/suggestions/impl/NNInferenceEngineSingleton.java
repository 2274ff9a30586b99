/*
 * Shares one loaded computation graph per resource name, so repeated requests for the same model
 * reuse it instead of reloading. getInstance is the only way to obtain an instance because the
 * constructor is private; inference works as in NNInferenceEngine.
 */
package com.huawei.code.complete.suggestions.impl;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.cpu.nativecpu.NDArray;

public class NNInferenceEngineSingleton implements ICallSuggestionInference {
    /**
     * Keyed by resource name; this class never removes entries.
     */
    private static final ConcurrentMap<String, NNInferenceEngineSingleton> INSTANCES = new ConcurrentHashMap<>();

    protected final ComputationGraph graph;

    public static NNInferenceEngineSingleton getInstance(@Nonnull String resource) {
        Objects.requireNonNull(resource);
        // The first check skips the lock once a model is cached. The second, under the class lock,
        // keeps two callers from both loading the same resource. Loading runs while the lock is
        // held, so a first load of one model delays first loads of others.
        if (!INSTANCES.containsKey(resource)) {
            synchronized (NNInferenceEngineSingleton.class) {
                if (!INSTANCES.containsKey(resource)) {
                    INSTANCES.put(resource, new NNInferenceEngineSingleton(resource));
                }
            }
        }
        return INSTANCES.get(resource);
    }

    private NNInferenceEngineSingleton(String resource) {
        try {
            this.graph = ModelSerializer
                    .restoreComputationGraph(NNInferenceEngineSingleton.class.getResourceAsStream("/" + resource));
        } catch (IOException iox) {
            // When loading fails, nothing is put in the map, so a later getInstance call for the
            // same resource tries again.
            throw new IllegalStateException(iox);
        }
    }

    @Override
    public float[] probabilities(@Nonnull float[][] features) {
        Objects.requireNonNull(features);
        // Same input contract as NNInferenceEngine: one batch of 42 by 30, so 1260 values in
        // total.
        INDArray[] predicted = graph.output(
                new NDArray(features).reshape(1L, 42L, 30L));
        return predicted[0].toFloatVector();
    }
}
