/*
 * Scores completion candidates for a name prefix by how often each full type name followed the
 * previous type in training sequences. It uses single counts when there is no previous type or the
 * previous type never started a pair. fit must run first, since it fills the counts and the trie
 * of short names. predict walks trie entries under the matcher's first prefix, filters them with
 * the matcher, rebuilds each name from its stored location and normalizes the scores.
 */
package com.huawei.code.models;

import com.huawei.code.complete.matching.CamelHumpMatcher;
import com.huawei.code.complete.util.StatsUtil;
import com.huawei.code.other.Smoothing;
import com.huawei.code.other.TrieHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.trie.PatriciaTrie;

/***
 * Scores candidates by bigram counts; falls back to single counts
 * when there is no previous type or it was never seen.
 */
public class BigramWithUnigramFallback {

    /**
     * Maps each short name to the locations it was seen under; an empty location yields the bare
     * short name as the candidate.
     */
    private PatriciaTrie<List<String>> trie = new PatriciaTrie<>();

    private final UnigramAddOne unigramModel = new UnigramAddOne();

    /**
     * The outer key is the earlier type, the inner key is the type right after it, and the value
     * is how many times that pair occurred.
     */
    private Map<String, Map<String, Integer>> pairCounts = new HashMap<>();
    /**
     * Occurrences of each full type string across all sequences.
     */
    private Map<String, Integer> singleCounts = new HashMap<>();

    /**
     * Each call replaces all fitted state. predict rebuilds candidates as location + "." + short
     * name, so a candidate scores above zero only if that string equals a key counted here.
     */
    public void fit(@Nonnull List<List<String>> data) {
        Objects.requireNonNull(data);
        // add-1 unigram model
        unigramModel.fit(data);
        singleCounts = Smoothing.getSingleCounts(data);

        pairCounts = Smoothing.getCountsForPairOccurrences(data);

        trie = buildTrie(data);

    }

    Map<String, Double> predict(String prefix, String previous) {
        return this.predict(new CamelHumpMatcher(prefix), previous);
    }

    public Map<String, Double> predict(@Nonnull CamelHumpMatcher matcher, @Nonnull String previous) {
        Objects.requireNonNull(previous);
        Objects.requireNonNull(matcher);

        // Only names starting with the matcher's first prefix are read from the trie; matches()
        // then applies the full camel-hump test.
        SortedMap<String, List<String>> prefixMatches =
                trie.prefixMap(matcher.getFirstPreffix());
        HashMap<String, Double> candidate2Score = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : prefixMatches.entrySet()) {
            String candidate = entry.getKey();
            if (!matcher.matches(candidate)) {
                continue;
            }
            // One short name can have several locations, giving one candidate per location under
            // the same trie key.
            for (String location : entry.getValue()) {
                candidate = entry.getKey();
                if (!location.isEmpty()) {
                    candidate = location + "." + entry.getKey();
                }
                // Candidates the counts never saw score 0 but are still put in the map before
                // normalizing.
                double value = predictBase(previous, candidate);
                candidate2Score.put(candidate, value);
            }
        }

        return StatsUtil.normalize(candidate2Score);
    }

    /**
     * A previous type that never began a pair falls back to single counts, but a known previous
     * type with an unseen next type returns 0. For example, if A was only seen before B, then (A,
     * C) scores 0, while an unseen previous Z returns C's single count.
     */
    private double predictBase(String previous, String next) {
        if (previous.equals("")) {
            return singleCounts.getOrDefault(next, 0);
        } else if (pairCounts.containsKey(previous)) {
            Map<String, Integer> hashMap = pairCounts.get(previous);
            return hashMap.getOrDefault(next, 0);
        } else {
            return singleCounts.getOrDefault(next, 0);
        }
    }

    private PatriciaTrie<List<String>> buildTrie(List<List<String>> data) {
        // build tree
        final List<String> uniqueTypes = Text.getUniqueTypes(data);
        return TrieHelper.buildPrefixTreeForTypes(uniqueTypes);
    }
}
