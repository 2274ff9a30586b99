/*
 * Holds a count limit and a builder of type-use features. buildUse returns a new CompactTypes
 * without reading its arguments, and both arguments may be null.
 */
package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.List;

import javax.annotation.Nullable;

public class TypeUseFeatureExtractor {
    public static final int MAX_COUNT = 30;

    public static CompactTypes buildUse(@Nullable List<IClassDeclaration> subList, @Nullable ExecutableInvocationContext ctx) {
        return new CompactTypes();
    }
}
