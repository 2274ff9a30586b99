/*
 * Counts how often each string is recorded, and can be serialized.
 */
package com.huawei.code.data.collection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StringIntStat implements Serializable{
    private static final long serialVersionUID = -945792416110740630L;
    protected Map<String, Integer> map = new HashMap<>();

    /*package*/ void record(String name) {
        map.put(name, map.getOrDefault(name, 0) + 1);
    }

    public List<Map.Entry<String, Integer>> get() {
        // Sorted by count in ascending order, so the rarest names come first.
        return map.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toList());
    }

    /*package*/ void purge(int min) {
        // Drops rare names: with min 2, every name seen only once is removed.
        map.values().removeIf(value -> value < min);
    }

    /*package*/ int get(String key) {
        // Unseen names count as zero.
        return map.getOrDefault(key, 0);
    }
}
