/*
 * Specializes the shared call-statistics machinery for constructor calls, storing its data under
 * `.ncallStat` with `.nready` passed to `init`. `processAST` keeps only constructor calls that
 * have a base type and forwards them to `consumeUse`. `getSubClassMap` inverts the bucket
 * statistics into a map from result type to bucket name to summed count. It builds that map on the
 * first call and caches it.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.Scope;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Статистика использования экземпляров классов
 */
public class NewInstanceStatistics extends AbstractCallStatistics {
    private static final long serialVersionUID = 2L;

    /**
     * Null until the first `getSubClassMap` call. After that it is reused and never rebuilt.
     */
    private Map<String, Map<String, Integer>> types;

    public NewInstanceStatistics(@Nonnull Workspace workspace) {
        super(new File(Objects.requireNonNull(workspace).root(), ".ncallStat"), workspace);

        File file = new File(workspace.root(), ".nready");
        init(workspace, file);
    }

    @Override
    protected void processAST(IStatConsumer consumer, Scope scope, boolean inConstructor, ASTElement element) {
        if (!element.isConstructorCall()) {
            return;
        }

        String name = element.name();
        String baseType = element.getBaseType();
        // Constructor calls are always reported with both flags false.
        boolean firstTime = false;
        boolean repeated = false;
        // Elements without a base type are skipped entirely.
        if (baseType == null) {
            return;
        }
        // Interning makes equal base-type strings share one instance across many elements.
        baseType = baseType.intern();
        consumeUse(consumer, scope, inConstructor, element, name, baseType, firstTime, repeated);
    }

    public Map<String, Map<String, Integer>> getSubClassMap() {
        if (types != null) {
            return this.types;
        }
        this.types = new HashMap<>();
        for (String group : groups()) {
            // A failure in one group is reported and the loop moves on, so the cached map can be
            // partial.
            try {
                Bucket bucketByBucketName = getBucketByBucketName(group);
                for (Map.Entry<String, ClassCallStatistics> bucketEntry : bucketByBucketName.values().entrySet()) {
                    for (Map.Entry<String, MethodStatistics> entry : bucketEntry.getValue().entrySet()) {
                        for (Map.Entry<String, Integer> resultType : entry.getValue().resultType.entrySet()) {
                            updateTypes(resultType.getKey(), resultType.getValue(), bucketEntry.getKey());
                        }
                    }
                }
            } catch (Exception e) {
                UsageDataService.reportError(e);
            }
        }
        return types;
    }

    private void updateTypes(String resultType, Integer count, String bucket) {
        // Counts add up per bucket. Result type "A" seen with counts 3 and then 2 under bucket "B"
        // ends as A → {B: 5}.
        Map<String, Integer> inner = this.types.computeIfAbsent(resultType, k -> new HashMap<>());
        Integer orDefault = inner.getOrDefault(bucket, 0);
        inner.put(bucket, orDefault + count);
    }
}
