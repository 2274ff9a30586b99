/*
 * Builds a batched dataset iterator over a list of annotated beans, using the list size as the
 * example count.
 */
package com.huawei.code.trainers;

import com.huawei.musket.core.extractors.BeanFetcher;

import java.util.List;

public class BeanIteration {
    public static <T> DimensionAwareDataSetIterator create(List<T> inputs, Class<T> clazz, int batchSize){
        return new DimensionAwareDataSetIterator(batchSize, inputs.size(), new BeanFetcher<>(inputs, clazz));
    }
}
