// Small stand-in for the maker's unavailable musket library, written from the project's callers.
package com.huawei.musket.core.extractors;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Objects;

import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

/** Runs a DL4J ComputationGraph on the {@code @In} features of one bean at a time. */
public class BeanInferenceEngine<T> {
    private final ComputationGraph graph;
    private final Class<T> beanClass;

    /** Loads the model once; a read failure is rethrown as an {@link UncheckedIOException}. */
    public BeanInferenceEngine(URL model, Class<T> beanClass) {
        this.beanClass = Objects.requireNonNull(beanClass);
        try (InputStream in = model.openStream()) {
            this.graph = ModelSerializer.restoreComputationGraph(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load model " + model, e);
        }
    }

    /** Encodes the bean as a [1, nIn] row and returns element 0 of the first output (the first {@code @Out}). */
    public float infer(T bean) {
        INDArray input = Nd4j.create(new float[][] {BeanEncoder.inputs(beanClass, bean)});
        INDArray output;
        synchronized (graph) {
            output = graph.outputSingle(input);
        }
        return output.getFloat(0);
    }
}
