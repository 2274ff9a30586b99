package com.huawei.code.complete.bundle;

import com.huawei.code.complete.util.BoundUtil;
import com.huawei.code.types.LimitedLinkedHashMap;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The simplest class implementing LRU cache storage. Synchronized using
 * simple <b>synchronized</b> block and a single per-instance lock.
 *
 * @param <A> the key type
 * @param <B> the value type
 */
public class LRUCache<A, B> extends LimitedLinkedHashMap<A, B> {

    private static final long serialVersionUID = -4945513795511934396L;
    private final Object lock = new Object();

    /**
     * Default constructor
     *
     * @param maxSize the maximum size of the cache to prevent boundless
     *                memory usage.
     */
    public LRUCache(int maxSize) {
        // maxSize serves as both the initial capacity and the limit. Access order is true, so
        // reads reorder entries by recency.
        super(BoundUtil.checkIndex(maxSize), 0.75f, true, maxSize);
    }

    @Override
    public B get(@Nullable Object key) {
        // Reads need the lock too: in access-order mode a get relinks the entry, which mutates the
        // map.
        synchronized (lock) {
            return super.get(key);
        }
    }

    @Override
    public B put(@Nullable A key, @Nullable B value) {
        synchronized (lock) {
            return super.put(key, value);
        }
    }

    @Override
    public void putAll(@Nonnull Map<? extends A, ? extends B> map) {
        Objects.requireNonNull(map);
        synchronized (lock) {
            super.putAll(map);
        }
    }
}
