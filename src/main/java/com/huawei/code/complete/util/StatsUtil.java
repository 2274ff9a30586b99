/*
 * Scales a map's values so they sum to one, e.g. {a=1.0, b=3.0} becomes {a=0.25, b=0.75} in a new
 * map.
 */
package com.huawei.code.complete.util;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class StatsUtil {
    public static <T> Map<T, Double> normalize(@Nonnull Map<T, Double> probas) {
        Objects.requireNonNull(probas);
        double denominator = probas.values().stream().mapToDouble(d -> d).sum();
        if (denominator == 0) {
            // A zero sum returns the same map instance, unscaled.
            return probas; //can't divide by zero
        }
        return probas.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue() / denominator));
    }
}
