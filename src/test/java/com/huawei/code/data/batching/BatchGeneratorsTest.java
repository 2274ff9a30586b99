/*
 * Tests three batch generators, each drained through hasNext and next. Generator pairs context
 * lists with their targets. INDArrayGenerator stacks feature matrices into arrays with a batch
 * axis and a single channel axis, and stacks target vectors into matrices. ListBasedGenerator
 * turns units of named items into TypeWithContext entries, each with a window of neighbours taken
 * from its own unit. The checks expect every batch to be full except the last one. They also
 * expect every item to come out exactly once with its own target. They make no assumption about
 * order, because results are collected into maps and sets keyed by target or by an index encoded
 * in the data.
 */
package com.huawei.code.data.batching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.types.TypeWithContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.nd4j.linalg.api.buffer.DataType;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

class BatchGeneratorsTest {

    @Test
    void generatorGivesEveryContextWithItsTargetInBatches() {
        // Item i has context [ci, di] and target ti, so each target names its own context.
        List<List<String>> contexts = IntStream.range(0, 10).mapToObj(i -> List.of("c" + i, "d" + i))
                .collect(Collectors.toList());
        List<String> targets = IntStream.range(0, 10).mapToObj(i -> "t" + i).collect(Collectors.toList());
        // 10 items in batches of 4 give batches of 4, 4 and 2.
        Generator generator = new Generator(contexts, targets, 4);

        List<Integer> sizes = new ArrayList<>();
        Map<String, List<String>> seen = new HashMap<>();
        while (generator.hasNext()) {
            Pair<List<List<String>>, List<String>> batch = generator.next();
            sizes.add(batch.getRight().size());
            for (int i = 0; i < batch.getRight().size(); i++) {
                // Keyed by target, so the check holds whatever order the items come out in.
                seen.put(batch.getRight().get(i), batch.getLeft().get(i));
            }
        }
        assertEquals(List.of(4, 4, 2), sizes);
        assertEquals(10, seen.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(contexts.get(i), seen.get("t" + i));
        }
    }

    @Test
    void indArrayGeneratorStacksFeaturesAndTargetsPerBatch() {
        int height = 3;
        int width = 2;
        List<INDArray> features = new ArrayList<>();
        List<INDArray> targets = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Feature i is arange(6) shaped 3x2 plus 100*i, so its first cell is 100*i; for i = 3
            // that cell is 300, and 300 / 100 gives back 3.
            features.add(Nd4j.arange(height * width).reshape(height, width).castTo(DataType.FLOAT).add(100 * i));
            // Target i is [0, 1, 2] plus 100*i, which ties it to feature i.
            targets.add(Nd4j.arange(height).castTo(DataType.FLOAT).add(100 * i));
        }
        // 5 items in batches of 2 give batches of 2, 2 and 1; height and width let each batch be
        // shaped n x 1 x 3 x 2.
        INDArrayGenerator generator = new INDArrayGenerator(features, targets, 2, height, width);

        List<Integer> sizes = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        while (generator.hasNext()) {
            Pair<INDArray, INDArray> batch = generator.next();
            INDArray x = batch.getLeft();
            INDArray y = batch.getRight();
            int n = (int) x.size(0);
            sizes.add(n);
            assertArrayEquals(new long[] {n, 1, height, width}, x.shape());
            assertArrayEquals(new long[] {n, height}, y.shape());
            for (int r = 0; r < n; r++) {
                // Recovers the source index from the first cell, using the 100*i offset.
                int i = x.getInt(r, 0, 0, 0) / 100;
                // The two slices drop the batch axis and then the channel axis, leaving the
                // original 3x2 matrix.
                assertEquals(features.get(i), x.slice(r).slice(0));
                assertEquals(targets.get(i), y.slice(r));
                seen.add(i);
            }
        }
        assertEquals(List.of(2, 2, 1), sizes);
        assertEquals(Set.of(0, 1, 2, 3, 4), seen);
    }

    @Test
    void listBasedGeneratorGivesEachTypeWithItsWindowInsideItsUnit() {
        boolean[] flags = {true, false};
        // Two units, of four items and of two items; every item shares one flags array, so each
        // context entry can be checked to carry it unchanged.
        List<List<Pair<String, boolean[]>>> dataset = List.of(
                List.of(Pair.of("A", flags), Pair.of("B", flags), Pair.of("C", flags), Pair.of("D", flags)),
                List.of(Pair.of("E", flags), Pair.of("F", flags)));
        ListBasedGenerator generator = new ListBasedGenerator(dataset, 4, 4);
        // The total counts items across units: 4 + 2 = 6.
        assertEquals(6, generator.getTotalNum());

        List<Integer> sizes = new ArrayList<>();
        Map<String, List<String>> contexts = new HashMap<>();
        while (generator.hasNext()) {
            List<TypeWithContext> batch = generator.next();
            sizes.add(batch.size());
            for (TypeWithContext t : batch) {
                // Records each target's context as a list of neighbour names.
                contexts.put(t.getTargetType(), t.getContext().stream().map(Pair::getKey).collect(Collectors.toList()));
                t.getContext().forEach(p -> assertArrayEquals(flags, p.getValue()));
            }
        }
        // 6 items in batches of 4 give batches of 4 and 2.
        assertEquals(List.of(4, 2), sizes);
        // window 4: two before, one after, never across the unit edge
        assertEquals(List.of("B"), contexts.get("A"));
        // C sits at position 2 of A..D: the two before are A and B, the one after is D; for D at
        // position 3 nothing follows it, and for A at position 0 nothing precedes it.
        assertEquals(List.of("A", "B", "D"), contexts.get("C"));
        assertEquals(List.of("B", "C"), contexts.get("D"));
        // E and F form a unit of two, so each sees only the other.
        assertEquals(List.of("F"), contexts.get("E"));
        assertEquals(List.of("E"), contexts.get("F"));
        // After the last batch, next returns an empty list instead of throwing.
        assertTrue(generator.next().isEmpty());
    }

    @Test
    void batchEdges() {
        // batch larger than the data: one batch of everything
        Generator all = new Generator(List.of(List.of("a"), List.of("b")), List.of("x", "y"), 5);
        assertEquals(2, all.next().getRight().size());
        assertFalse(all.hasNext());
        // exact multiple: no empty trailing batch
        Generator exact = new Generator(List.of(List.of("a"), List.of("b")), List.of("x", "y"), 1);
        assertEquals(1, exact.next().getRight().size());
        assertEquals(1, exact.next().getRight().size());
        assertFalse(exact.hasNext());
        // no data: nothing to give
        assertFalse(new Generator(List.of(), List.of(), 3).hasNext());
        assertFalse(new INDArrayGenerator(List.of(), List.of(), 3, 1, 1).hasNext());
        // A single unit with no items has a total of 0 and yields no batch.
        ListBasedGenerator empty = new ListBasedGenerator(List.of(List.of()), 3, 2);
        assertFalse(empty.hasNext());
        assertEquals(0, empty.getTotalNum());
    }
}
