// Small stand-in for the maker's unavailable musket library, written from the project's callers.
package com.huawei.musket.core.extractors;

import java.util.Objects;

/** One bean seen as a network input row, encoded exactly as {@link BeanFetcher} encodes training rows. */
public class BeanSample<T> {
    private final T bean;

    public BeanSample(T bean) {
        this.bean = Objects.requireNonNull(bean);
    }

    /** The flattened {@code @In} features of the bean. */
    public float[] getInputFeatures() {
        return BeanEncoder.inputs(bean.getClass(), bean);
    }
}
