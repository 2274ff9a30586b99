/*
 * Contract for contributors that add completion options to the given collector.
 */
package com.huawei.code.complete.context.collectors;

public interface IAccessContributor {

    void contribute(AccessOptionsCollector collector);
}
