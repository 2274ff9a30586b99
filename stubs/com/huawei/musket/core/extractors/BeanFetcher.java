// Small stand-in for the maker's unavailable musket library, written from the project's callers.
package com.huawei.musket.core.extractors;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.api.iterator.fetcher.BaseDataFetcher;
import org.nd4j.linalg.factory.Nd4j;

/** Serves a list of beans as DataSets: {@code @In} fields are features, {@code @Out} fields are labels. */
public class BeanFetcher<T> extends BaseDataFetcher {
    private static final long serialVersionUID = 1L;

    private final float[][] inputs;
    private final float[][] outputs;

    /** Encodes every bean once, through the fields of {@code beanClass}; all rows must have the same width. */
    public BeanFetcher(List<T> beans, Class<T> beanClass) {
        inputs = new float[beans.size()][];
        outputs = new float[beans.size()][];
        for (int i = 0; i < beans.size(); i++) {
            inputs[i] = BeanEncoder.inputs(beanClass, beans.get(i));
            outputs[i] = BeanEncoder.outputs(beanClass, beans.get(i));
        }
        totalExamples = beans.size();
        inputColumns = width(inputs);
        numOutcomes = width(outputs);
    }

    private static int width(float[][] rows) {
        int width = rows.length == 0 ? 0 : rows[0].length;
        for (float[] row : rows) {
            if (row.length != width) {
                throw new IllegalArgumentException("Beans encode to rows of different widths: " + width + ", " + row.length);
            }
        }
        return width;
    }

    public int getInputDimension() {
        return inputColumns;
    }

    public int getOutputDimension() {
        return numOutcomes;
    }

    /** One row per bean; the arrays are shared, not copied. */
    public float[][] getAllInputFeatures() {
        return inputs;
    }

    /** One row per bean; the arrays are shared, not copied. */
    public float[][] getAllOutputFeatures() {
        return outputs;
    }

    /** Puts the next (at most) {@code numExamples} rows into {@code curr} and advances the cursor. */
    @Override
    public void fetch(int numExamples) {
        if (!hasMore()) {
            throw new NoSuchElementException();
        }
        int to = Math.min(cursor + numExamples, totalExamples);
        curr = new DataSet(Nd4j.create(Arrays.copyOfRange(inputs, cursor, to)),
                Nd4j.create(Arrays.copyOfRange(outputs, cursor, to)));
        cursor = to;
    }
}
