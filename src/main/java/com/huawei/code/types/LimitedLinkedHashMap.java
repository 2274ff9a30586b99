/*
 * A LinkedHashMap capped at maxSize entries: after each insertion the eldest entry is dropped once
 * the size passes the cap, and with accessOrder true that means least recently used.
 */
package com.huawei.code.types;

import com.huawei.code.complete.util.BoundUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 8773982713843564295L;
    private final int maxSize;

    public LimitedLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder, int maxSize) {
        super(BoundUtil.checkIndex(initialCapacity), BoundUtil.checkPositive(loadFactor), accessOrder);
        BoundUtil.checkIndex(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Example: with maxSize 2, adding a third key makes size 3, which exceeds 2, so the eldest
        // entry is removed.
        return size() > maxSize;
    }
}
