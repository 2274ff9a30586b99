/*
 * buildUse ignores both arguments and returns a new CompactTypes, whose input features are an
 * all-zero 30-by-1 matrix.
 */
package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.List;

import javax.annotation.Nullable;

public class NewUseFeatureExtractor {

    public static CompactTypes buildUse(@Nullable List<IClassDeclaration> subList,
                                        @Nullable ExecutableInvocationContext ctx) {
        return new CompactTypes();
    }
}
