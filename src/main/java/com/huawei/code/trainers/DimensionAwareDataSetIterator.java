/*
 * Extends the ND4J base dataset iterator so that, besides batching, it exposes the input and
 * output widths and the full feature and target matrices. One fetcher serves both roles: the
 * superclass pulls batches through it, while the getters here query it directly for dimensions and
 * all rows.
 */
package com.huawei.code.trainers;

import com.huawei.musket.core.extractors.BeanFetcher;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.nd4j.linalg.dataset.api.iterator.BaseDatasetIterator;
import org.nd4j.linalg.dataset.api.iterator.fetcher.DataSetFetcher;

public class DimensionAwareDataSetIterator extends BaseDatasetIterator {
    private static final long serialVersionUID = -2069499825724741219L;
    private final BeanFetcher<?> beanFetcher;

    public DimensionAwareDataSetIterator(int batch, int numExamples, @Nonnull BeanFetcher<?> fetcher) {
        // The cast requires the fetcher to also be a DataSetFetcher at runtime, or construction
        // throws ClassCastException.
        super(batch, numExamples, (DataSetFetcher) fetcher);
        this.beanFetcher = Objects.requireNonNull(fetcher);
    }

    public int getInputSize() {
        return beanFetcher.getInputDimension();
    }

    public int getOutputSize() {
        return beanFetcher.getOutputDimension();
    }

    public float[][] getFeatures(){
        return beanFetcher.getAllInputFeatures();
    }

    public float[][] getTargets(){
        return beanFetcher.getAllOutputFeatures();
    }

}
