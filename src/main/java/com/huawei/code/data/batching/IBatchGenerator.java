/*
 * Iterates batches of TypeWithContext items and reports the total element count.
 */
package com.huawei.code.data.batching;

import com.huawei.code.types.TypeWithContext;

import java.util.List;

public interface IBatchGenerator {
    boolean hasNext();
    List<TypeWithContext> next();
    int getTotalNum();
}
