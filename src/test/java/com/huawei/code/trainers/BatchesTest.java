/*
 * Tests BeanIteration.create, which encodes ReferenceSelectionFeatures beans into the DataSets of
 * a DimensionAwareDataSetIterator. Five beans in batches of 2 give batches of 2, 2 and 1. Each row
 * is checked for the FIELD one-hot column, the number of alternatives and the selected label, and
 * after reset the iterator starts again from a full batch.
 */
package com.huawei.code.trainers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.features.ProposalEvaluationFeatures;
import com.huawei.code.complete.features.ReferenceSelectionFeatures;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nd4j.linalg.dataset.DataSet;

class BatchesTest {

    private static ReferenceSelectionFeatures features(int alternatives, boolean selected) {
        // Only kind, typeKind, numberOfAlternatives and selected are set; every other field keeps
        // its default.
        ReferenceSelectionFeatures f = new ReferenceSelectionFeatures();
        f.kind = IScope.ReferenceKind.FIELD;
        f.typeKind = ProposalEvaluationFeatures.TypeKind.STRING;
        f.numberOfAlternatives = alternatives;
        f.selected = selected;
        return f;
    }

    @Test
    void beanIterationGivesDataSetsOfTheEncodedBeans() {
        List<ReferenceSelectionFeatures> beans = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Bean i has i + 1 alternatives and is selected when i is even, giving labels 1, 0, 1,
            // 0, 1.
            beans.add(features(i + 1, i % 2 == 0));
        }
        DimensionAwareDataSetIterator iterator = BeanIteration.create(beans, ReferenceSelectionFeatures.class, 2);

        // kind and typeKind one-hot, distance, numberOfAlternatives, maxDistance, three percentages, six flags
        int inputs = IScope.ReferenceKind.values().length + ProposalEvaluationFeatures.TypeKind.values().length + 12;
        assertEquals(inputs, iterator.getInputSize());
        assertEquals(1, iterator.getOutputSize());
        assertEquals(inputs, iterator.inputColumns());
        assertEquals(1, iterator.totalOutcomes());

        List<Integer> sizes = new ArrayList<>();
        List<Float> alternatives = new ArrayList<>();
        List<Float> labels = new ArrayList<>();
        // The two one-hot blocks come first, then distance, so numberOfAlternatives is at one past
        // their combined width.
        int alternativesColumn = IScope.ReferenceKind.values().length + ProposalEvaluationFeatures.TypeKind.values().length + 1;
        while (iterator.hasNext()) {
            DataSet batch = iterator.next();
            sizes.add(batch.numExamples());
            assertArrayEquals(new long[] {batch.numExamples(), inputs}, batch.getFeatures().shape());
            for (int i = 0; i < batch.numExamples(); i++) {
                // The kind block starts at column 0, so FIELD's ordinal is its column.
                assertEquals(1f, batch.getFeatures().getFloat(i, IScope.ReferenceKind.FIELD.ordinal()));
                alternatives.add(batch.getFeatures().getFloat(i, alternativesColumn));
                labels.add(batch.getLabels().getFloat(i, 0));
            }
        }
        assertEquals(List.of(2, 2, 1), sizes);
        assertEquals(List.of(1f, 2f, 3f, 4f, 5f), alternatives);
        assertEquals(List.of(1f, 0f, 1f, 0f, 1f), labels);
        // The arrays hold all 5 rows, not just the last batch.
        assertEquals(5, iterator.getFeatures().length);
        assertEquals(5, iterator.getTargets().length);

        iterator.reset();
        // After reset, the first batch is again full.
        assertEquals(2, iterator.next().numExamples());
    }
}
