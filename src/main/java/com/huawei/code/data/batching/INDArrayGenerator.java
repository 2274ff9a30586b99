/*
 * Turns feature arrays, and optional target arrays aligned with them by index, into batched
 * INDArrays. Samples are visited in an order shuffled once at construction with a SecureRandom
 * built from a fixed seed. Each next call gathers the samples for the current window of that
 * order, copies them into zero-filled tensors shaped by height and width, and advances the
 * counter. Calling hasNext and next in turn covers every sample once.
 */
package com.huawei.code.data.batching;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

public class INDArrayGenerator {
    private final List<INDArray> features;
    private final List<INDArray> targets;
    private final int batchSize;
    /**
     * A permutation of feature positions. Only the positions are shuffled, so the caller's lists
     * keep their order.
     */
    private final List<Integer> accessOrder;
    private int counter = 0;
    private final int height;
    private final int width;

    public INDArrayGenerator(@Nonnull List<INDArray> features, @Nullable List<INDArray> targets,
                             int batchSize, int height, int width) {
        Objects.requireNonNull(features);
        this.features = features;
        this.targets = targets;
        this.batchSize = batchSize;
        this.height = height;
        this.width = width;
        accessOrder = IntStream.range(0, features.size()).boxed().collect(Collectors.toList());
        Collections.shuffle(accessOrder, new SecureRandom(new byte[] { 42 }));
    }

    public boolean hasNext() {
        return counter < features.size();
    }

    public Pair<INDArray, INDArray> next() {
        // The last batch holds the rest: 5 features with batchSize 2 give batches of 2, 2 and 1.
        int toReturn = Math.min(features.size() - counter, batchSize);
        List<INDArray> bufferX = new ArrayList<>();
        List<INDArray> bufferY = new ArrayList<>();
        for (int i = counter; i < counter + toReturn; i++) {
            int idxInData = accessOrder.get(i);
            bufferX.add(features.get(idxInData));
            // targets may be null, otherwise index-aligned with features.
            if (targets != null) {
                bufferY.add(targets.get(idxInData));
            }
        }

        // Inputs get a singleton second axis, shape [batch, 1, height, width]. Targets are built
        // as [batch, height, 1] and reshaped to [batch, height] on return, so with null targets
        // the second result is all zeros.
        INDArray batchX = Nd4j.zeros(new int[] {toReturn, 1, height, width});
        INDArray batchY = Nd4j.zeros(new int[] {toReturn, height, 1});
        for (int i = 0; i < toReturn; i++) {
            batchX.slice(i).putRow(0L, bufferX.get(i));
            if (targets != null) {
                batchY.putRow(i, bufferY.get(i));
            }
        }
        counter += toReturn;

        return Pair.of(batchX, batchY.reshape(toReturn, height));
    }
}
