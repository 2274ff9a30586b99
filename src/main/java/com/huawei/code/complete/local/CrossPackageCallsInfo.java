/*
 * Counts references to non-JDK classes made from outside the class's own package, keyed by the
 * dotted class name.
 */
package com.huawei.code.complete.local;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.huawei.code.complete.context.collectors.Types;

import org.apache.commons.codec.binary.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class CrossPackageCallsInfo {
    private final ObjectIntHashMap<String> counters = new ObjectIntHashMap<>();

    /**
     * Slash-separated names are converted to dots first, so owner "a/b/C" recorded from package
     * "x" adds one to "a.b.C". A class with no dot gets a null owner package, so it is counted
     * whenever currentPackage is not null.
     */
    void record(String currentPackage, @NonNull String owner) {
        if (!Types.isJDKType(owner)) {
            owner = owner.replace('/', '.');
            int i = owner.lastIndexOf('.');
            String ownerPackage = i >= 0 ? owner.substring(0, i) : null;
            if (!StringUtils.equals(ownerPackage, currentPackage)) {
                counters.addTo(owner, 1);
            }
        }
    }

    /**
     * Names that were never recorded yield 0.
     */
    int getExternalCalls(String clazz) {
        return counters.getOrDefault(clazz, 0);
    }

}
