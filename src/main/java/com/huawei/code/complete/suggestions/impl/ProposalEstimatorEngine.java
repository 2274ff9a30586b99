/*
 * Holds one process-wide inference engine for proposal features, built from the classpath resource
 * /nn2.zip. The holder class defers loading until getInstance is first called, and JVM class
 * initialisation makes that creation happen once; requireNonNull makes construction fail when the
 * resource is absent.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.features.ProposalEvaluationFeatures;
import com.huawei.musket.core.extractors.BeanInferenceEngine;

import java.util.Objects;

public class ProposalEstimatorEngine extends BeanInferenceEngine<ProposalEvaluationFeatures> {

    private ProposalEstimatorEngine() {
        super(Objects.requireNonNull(ProposalEstimatorEngine.class.getResource("/nn2.zip")), ProposalEvaluationFeatures.class);
    }

    private static class LazyHolder {
        private static final ProposalEstimatorEngine INSTANCE = new ProposalEstimatorEngine();
    }

    public static ProposalEstimatorEngine getInstance() {
        return LazyHolder.INSTANCE;
    }
}
