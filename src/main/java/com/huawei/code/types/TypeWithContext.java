/*
 * Plain holder that pairs a target type name with a list of context entries, each a string and its
 * flag array. The public fields and the getters return the same references, and both values may be
 * null.
 */
package com.huawei.code.types;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Substitute of pair (text, flag_vector)
 */
public class TypeWithContext {
    public final String targetType;
    public final List<Pair<String, boolean[]>> context;

    public TypeWithContext(@Nullable String targetType, @Nullable List<Pair<String, boolean[]>> context) {
        this.targetType = targetType;
        this.context = context;
    }

    public String getTargetType() {
        return targetType;
    }

    public List<Pair<String, boolean[]>> getContext() {
        return context;
    }
}
