/*
 * Flattens units of (name, flags) pairs into one list of descriptors, each tagged with its unit's
 * index, then serves them in batches following a shuffled order of positions. Each served item is
 * a TypeWithContext made from the target's name plus the names and flags of its neighbours in the
 * flattened order, restricted to the same unit. The shuffle only changes which target comes when,
 * not which neighbours it gets.
 */
package com.huawei.code.data.batching;

import com.huawei.code.types.ClassTypeDescriptor;
import com.huawei.code.types.TypeWithContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

public class ListBasedGenerator implements IBatchGenerator {
    private final List<ClassTypeDescriptor> data;
    /**
     * Shuffled positions into data. Data itself keeps the flattened order, which createCtx relies
     * on to find neighbours.
     */
    private final List<Integer> indices = new ArrayList<>();
    private final int batchSize;
    private final int windowSize;
    private int elementsUsed = 0;

    public ListBasedGenerator(@Nonnull List<List<Pair<String, boolean[]>>> dataset, int batchSize, int windowSize) {
        Objects.requireNonNull(dataset);
        this.windowSize = windowSize;
        int unitId = 0;
        data = new ArrayList<>();
        for (List<Pair<String, boolean[]>> unit : dataset) {
            for (Pair<String, boolean[]> pair : unit) {
                ClassTypeDescriptor classTypeDescriptor = new ClassTypeDescriptor(unitId, pair.getKey(), pair.getValue());
                data.add(classTypeDescriptor);
            }
            // The unit index advances even for empty units, so each id equals the unit's position
            // in the dataset.
            unitId++;
        }

        this.batchSize = batchSize;

        long startTime = System.currentTimeMillis();
        for (int i = 0; i < data.size(); i++) {
            indices.add(i);
        }
        System.out.println("List filling time: " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        Collections.shuffle(indices);
        System.out.println("Shuffling time: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns {@code true} if there are elements not yet returned.
     *
     * @return {@code true} if the iteration has more elements
     */
    @Override
    public boolean hasNext() {
        return elementsUsed < data.size();
    }

    /**
     * Returns the next batch in the iteration.
     *
     * @return the next batch, empty if all elements were used
     *
     */
    @Override
    public List<TypeWithContext> next() {
        List<TypeWithContext> batch = new ArrayList<>();

        // The final batch is cut to the remainder: 7 items with batchSize 3 give batches of 3, 3
        // and 1.
        int numElementsToReturn = batchSize;
        if (batchSize > data.size() - elementsUsed) {
            numElementsToReturn = data.size() - elementsUsed;
        }

        for (int i = elementsUsed; i < elementsUsed + numElementsToReturn; i++) {
            int idx = indices.get(i);
            batch.add(createCtx(idx));
        }

        elementsUsed += numElementsToReturn;
        return batch;
    }

    @Override
    public int getTotalNum() {
        // Equals the number of flattened pairs across all units.
        return indices.size();
    }

    private TypeWithContext createCtx(int idx) {
        ClassTypeDescriptor targetTypeDescriptor = data.get(idx);
        // Window split: windowSize 5 gives before 2 and after 3, so positions idx-2 to idx+2 are
        // scanned, since end is exclusive. windowSize 4 gives idx-2 to idx+1. Both bounds are
        // clamped to the list.
        int before = windowSize / 2;
        int after = windowSize - before;
        int start = Math.max(0,idx - before);
        int end = Math.min(data.size(), idx + after);

        List<Pair<String, boolean[]>> context = new ArrayList<>();
        for (int i = start; i < end; i++) {
            if (i == idx) {
                continue;
            }
            ClassTypeDescriptor curDescriptor = data.get(i);
            // Neighbours from another unit are dropped, so items near a unit's edge get fewer
            // context entries.
            if (curDescriptor.getUnitID() != targetTypeDescriptor.getUnitID()) {
                continue;
            }
            context.add(Pair.of(curDescriptor.getName(), curDescriptor.getFlags()));
        }
        return new TypeWithContext(targetTypeDescriptor.getName(), context);
    }
}
