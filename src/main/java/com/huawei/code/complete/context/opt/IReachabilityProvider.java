/*
 * Gives a numeric reachability score for a type name.
 */
package com.huawei.code.complete.context.opt;

public interface IReachabilityProvider {
    double getReachability(String type);
}
