/*
 * Holds one process-wide inference engine for reference-selection features, built from a bundled
 * classpath model resource. The nested holder creates it on the first getInstance call, and JVM
 * class initialisation ensures that happens once.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.features.ReferenceSelectionFeatures;
import com.huawei.musket.core.extractors.BeanInferenceEngine;

import java.util.Objects;

public class RefEstimatorEngine extends BeanInferenceEngine<ReferenceSelectionFeatures> {

    private RefEstimatorEngine() {
        // getResource returns null for a missing resource, so requireNonNull fails construction
        // there.
        super(Objects.requireNonNull(RefEstimatorEngine.class.getResource("/checkpoint_13_ComputationGraph.zip")), ReferenceSelectionFeatures.class);
    }

    private static class LazyHolder {
        private static final RefEstimatorEngine INSTANCE = new RefEstimatorEngine();
    }

    public static RefEstimatorEngine getInstance() {
        return RefEstimatorEngine.LazyHolder.INSTANCE;
    }
}
