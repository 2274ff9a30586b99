/*
 * Base for feature objects whose copying, updating and merging go through an Accessors built for
 * the runtime subclass. Each call looks up that Accessors in a shared static map and creates it on
 * first use.
 */
package com.huawei.code.complete.bundle;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base class for objects holding simple feature values
 */
public class SimpleFeatures {
    /**
     * One entry per concrete subclass, keyed by getClass(), so subclasses never share accessors.
     */
    private static final Map<Class<?>, Accessors<?>> ACCESSORS = new HashMap<>();

    public void init(@Nullable Object obj) {
        Accessors<?> acc = getOrCreateAccessors();
        acc.copy(obj, this);
    }

    public void updateUser() {
        Accessors<?> acc = getOrCreateAccessors();
        acc.updateUser(this);
    }

    public void shiftBackFromUser() {
        Accessors<?> acc = getOrCreateAccessors();
        acc.shiftBack(this);
    }

    private Accessors<?> getOrCreateAccessors() {
        Accessors<?> acc = ACCESSORS.get(getClass());
        if (acc == null) {
            acc = new Accessors<>(getClass());
            ACCESSORS.put(getClass(), acc);
        }
        return acc;
    }

    protected void mergeValues(Object typeUsageFeatures) {
        Accessors<?> acc = getOrCreateAccessors();
        acc.merge(this, typeUsageFeatures);
    }
}
