/*
 * Serves contexts, each paired with its target when targets are given, in fixed-size batches that
 * follow one random order of positions chosen in the constructor. Each next call advances a cursor
 * over that order, so no context is served twice by one generator; another pass needs a new
 * generator.
 */
package com.huawei.code.data.batching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public class Generator {
    private final List<List<String>> contexts;
    private final List<String> targets;
    /**
     * Positions into contexts, shuffled once. Targets are read through the same positions, so each
     * context stays paired with its target.
     */
    private final List<Integer> indices = new ArrayList<>();
    private final int batchSize;
    /**
     * Cursor into indices: how many contexts have already been handed out.
     */
    private int elementsUsed = 0;

    public Generator(@Nonnull List<List<String>> contexts, @Nullable List<String> targets, int batchSize) {
        Objects.requireNonNull(contexts);
        this.contexts = contexts;
        this.targets = targets;
        this.batchSize = batchSize;

        long startTime = System.currentTimeMillis();
        for (int i = 0; i < contexts.size(); i++) {
            indices.add(i);
        }
        System.out.println("List filling time: " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        Collections.shuffle(indices);
        System.out.println("Shuffling time: " + (System.currentTimeMillis() - startTime));
    }

    public boolean hasNext() {
        // Counts against contexts; targets may be null, otherwise at least as long as contexts.
        return elementsUsed < contexts.size();
    }

    public Pair<List<List<String>>, List<String>> next() {
        List<List<String>> batchContexts = new ArrayList<>();
        List<String> batchTargets = new ArrayList<>();

        // The last batch is cut to what remains: 10 contexts with batchSize 4 give batches of 4, 4
        // and 2, and a call after that returns two empty lists.
        int numElementsToReturn = batchSize;
        if (batchSize > contexts.size() - elementsUsed) {
            numElementsToReturn = contexts.size() - elementsUsed;
        }

        for (int i = elementsUsed; i < elementsUsed + numElementsToReturn; i++) {
            batchContexts.add(contexts.get(indices.get(i)));
            if (targets != null) {
                batchTargets.add(targets.get(indices.get(i)));
            }
        }

        elementsUsed += numElementsToReturn;
        // With null targets the second list is empty, not null.
        return (Pair.of(batchContexts, batchTargets));
    }
}
