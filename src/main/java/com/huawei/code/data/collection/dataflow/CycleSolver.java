/*
 * Loads counts of correct and wrong cycles from two serialized resources. Once, at class load, it
 * picks a set of wrong cycles to ban, and isValid rejects exactly those. When a resource yields
 * null its map is empty, and with no wrong cycles nothing is banned.
 */
package com.huawei.code.data.collection.dataflow;

import com.huawei.code.complete.util.ObjectUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;

/**
 * Manager to exclude some cycles
 */
public class CycleSolver {
    private static final Map<Cycle<String>, Integer> CORRECT_CYCLE_MAP = MapUtils.emptyIfNull((Map) ObjectUtil.loadFromStreamQuietly(CycleSolver.class.getResourceAsStream("/correctCycleMap.ser")));
    private static final Map<Cycle<String>, Integer> WRONG_CYCLE_MAP = MapUtils.emptyIfNull((Map) ObjectUtil.loadFromStreamQuietly(CycleSolver.class.getResourceAsStream("/wrongCycleMap.ser")));
    private static final Set<Cycle<String>> BANNED = new HashSet<>();


    // bans the most frequent wrong cycles while that raises the share of correct ones
    static {
        // Greedy pass over the wrong cycles from most to least frequent. Removing a cycle's
        // correct and wrong counts is kept only if it raises the ratio of correct to all. With
        // corr 100, all 400 and start 0.25, a cycle with 40 wrong and 0 correct gives 100 / 360 ≈
        // 0.278 and is banned.
        double start = 0.217354;
        double corr = 91961.0;
        double all = 423094.0;
        List<Map.Entry<Cycle<String>, Integer>> wrongs = WRONG_CYCLE_MAP.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).collect(Collectors.toList());
        for (Map.Entry<Cycle<String>, Integer> cycleIntegerEntry : wrongs) {
            Cycle<String> wrongCycle = cycleIntegerEntry.getKey();

            int correct = CORRECT_CYCLE_MAP.getOrDefault(wrongCycle, 0);
            int wrong = cycleIntegerEntry.getValue();

            double newStart = (corr - correct) / (all - correct - wrong);
            if (newStart > start) {
                corr = corr - correct;
                all = all - (correct + wrong);
                start = newStart;
                BANNED.add(wrongCycle);
            }
        }
    }

    /**
     * Returns false if the cycle is banned
     */
	public static boolean isValid(@Nullable Cycle<String> cycle) {
		// A null cycle is never in the set, so it counts as valid.
		return !BANNED.contains(cycle);
	}
}
