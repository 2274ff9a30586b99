/*
 * Builds an add-one smoothed unigram distribution over full type strings and ranks the stored
 * types whose short name starts with a prefix. Either fit overload fills the counts and the trie
 * of short names with their locations. It then computes probabilities with the number of distinct
 * types as the vocabulary size. predict reads those probabilities for each rebuilt candidate name
 * and normalizes them.
 */
package com.huawei.code.models;

import com.huawei.code.complete.util.StatsUtil;
import com.huawei.code.other.Smoothing;
import com.huawei.code.other.TrieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.collections4.trie.PatriciaTrie;

/***
 * P(x) = (C(x) + 1) / (total + |V|)
 *
 */
public class UnigramAddOne {

    private Map<String, Integer> counts;
    private Map<String, Double> probas = new HashMap<>();
    private PatriciaTrie<List<String>> trie = new PatriciaTrie<>();
    private List<String> uniqueTypes = new ArrayList<>();

    /**
     * buildTrie sets uniqueTypes as a side effect, so it must run before addOneSmoothing reads
     * uniqueTypes.size().
     */
    void fit(List<List<String>> data) {

        counts = calculateCounts(data);
        trie = buildTrie(data);
        probas = Smoothing.addOneSmoothing(counts, uniqueTypes.size());
    }

    /**
     * Keeps a reference to the given map rather than a copy; its keys become both the vocabulary
     * and the trie entries.
     */
    void fit(Map<String, Integer> counts) {

        this.counts = counts;
        uniqueTypes = new ArrayList<>(counts.keySet());
        trie = buildTrie(counts.keySet());
        probas = Smoothing.addOneSmoothing(counts, uniqueTypes.size());

    }

    Map<String, Double> predict(String prefix) {

        SortedMap<String, List<String>> prefixMatches = trie.prefixMap(prefix);
        final HashMap<String, Double> candidate2Score = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : prefixMatches.entrySet()) {
            // Each location of a short name gives its own candidate: location.shortName, or the
            // bare short name when the location is empty.
            for (String location : entry.getValue()) {
                String candidate = entry.getKey();
                if (!location.isEmpty()) {
                    candidate = location + "." + entry.getKey();
                }

                candidate2Score.put(candidate, probas.get(candidate));
            }
        }

        return StatsUtil.normalize(candidate2Score);
    }

    private Map<String, Integer> calculateCounts(List<List<String>> data) {
        // count
        Map<String, Integer> resMap = new HashMap<>();

        // For example, data [[A, B], [A]] gives A=2 and B=1. With V=2 and total 3, add-one
        // smoothing makes A 3/5 and B 2/5.
        for (List<String> sequence : data) {
            for (String type : sequence) {
                Integer val = resMap.getOrDefault(type, 0);
                resMap.put(type, val + 1);
            }
        }

        return resMap;
    }

    private PatriciaTrie<List<String>> buildTrie(Set<String> data) {
        return TrieHelper.buildPrefixTreeForTypes(data);
    }

    /**
     * Replaces uniqueTypes with the distinct types of data, in HashSet iteration order.
     */
    private PatriciaTrie<List<String>> buildTrie(List<List<String>> data) {
        // build tree
        uniqueTypes = Text.getUniqueTypes(data);
        return TrieHelper.buildPrefixTreeForTypes(uniqueTypes);
    }
}
