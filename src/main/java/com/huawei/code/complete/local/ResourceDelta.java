/*
 * Collects added, changed and removed paths in three sets, so a path reported several times is
 * kept once per category. The accessors return the live sets, and merge unions another delta into
 * this one in place.
 */
package com.huawei.code.complete.local;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class ResourceDelta implements Serializable, IResourceDelta {

    private final Set<String> addedList = new HashSet<>();
    private final Set<String> changedList = new HashSet<>();
    private final Set<String> removedList = new HashSet<>();
    static final long serialVersionUID = 42L;

    public void pathAdded(@Nullable String path) {
        addedList.add(path);
    }

    public void pathRemoved(@Nullable String path) {
        removedList.add(path);
    }

    public void pathChanged(@Nullable String path) {
        changedList.add(path);
    }

    @Override
    public Collection<String> added() {
        return addedList;
    }

    @Override
    public Collection<String> changed() {
        return changedList;
    }

    @Override
    public Collection<String> removed() {
        return removedList;
    }

    /**
     * Returns this for chaining. Paths present in both deltas end up once per category, and a
     * single path can sit in several categories at once.
     */
    ResourceDelta merge(IResourceDelta delta) {
        addedList.addAll(delta.added());
        removedList.addAll(delta.removed());
        changedList.addAll(delta.changed());
        return this;
    }
}
