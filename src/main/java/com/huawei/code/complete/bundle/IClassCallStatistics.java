package com.huawei.code.complete.bundle;

import com.huawei.code.complete.features.MethodUsageFeatures;

import java.util.List;

/**
 * Per-name method usage statistics, where names() lists the keys accepted by get.
 */
public interface IClassCallStatistics {
    int MAX_METHOD_COUNT_IN_NAMES = 30;
    /**
     * Names covered by these statistics.
     */
    List<String> names();
    /**
     * Method usage features for the given name.
     */
    MethodUsageFeatures get(String methodName);
}
