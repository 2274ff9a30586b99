package com.huawei.code.complete.bundle;

import java.util.Map;

/**
 * Supplies per-argument value info for a method, keyed by argument index.
 */
public interface IArgInfoProvider {
    /**
     * @param method method declaration
     * @return info about arguments of the method, keyed by argument index
     */
    Map<Integer, ArgumentValuesInfo> info(MethodDeclaration method);
}
