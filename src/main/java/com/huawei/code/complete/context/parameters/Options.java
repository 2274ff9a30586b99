/*
 * A process-wide cache of rated options keyed by string, held in a lazily created singleton over a
 * concurrent map. A missing key reads as an empty list.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

public class Options {
    private final ConcurrentMap<String, List<RatedOption>> options = new ConcurrentHashMap<>();

    private Options() {

    }
    /**
     * The JVM initializes the holder class, and so creates INSTANCE, once, on the first
     * getInstance call.
     */
    private static class LazyHolder {
        private static final Options INSTANCE = new Options();
    }

    public static Options getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Nonnull
    public List<RatedOption> getOption(@Nonnull String key) {
        Objects.requireNonNull(key);
        return Optional.ofNullable(options.get(key)).orElse(Collections.emptyList());
    }

    void putOption(String key, List<RatedOption> value) {
        // The first value stored for a key wins; later puts for that key are ignored until
        // clearOptions. The stored list is a read-only view of the caller's list, so changes the
        // caller makes to that list still show through it.
        options.putIfAbsent(key, Collections.unmodifiableList(value));
    }

    public void clearOptions() {
        options.clear();
    }
}
