/*
 * Supplies count tables for the bigram models: add-one probabilities from a count map, single and
 * pair counts over type sequences, and a bigram Kneser-Ney table. kneseyNeySmoothing derives
 * continuation frequencies, bigrams started per type, distinct successors and lambdas from the
 * same data. It then calls computeProba for every ordered pair of distinct types. Pairs are formed
 * only inside one sequence, never across sequence boundaries.
 */
package com.huawei.code.other;

import com.huawei.code.models.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/***
 * Smoothing algorithms for language models.
 *
 * <p>Implemented methods:
 * <ul>
 * <li>Add-one (Laplace) smoothing
 * <li>Kneser-Ney smoothing
 *     <ul>
 *     <li>interpolation variant
 *     <li>bigram-version
 *     </ul>
 * </ul>
 */
public class Smoothing {

    /**
     * Adds one to every count.
     * Final formula is: (word_count + 1) / (total + V)
     *
     * @param counts    in format word: count
     * @param vocabSize vocabulary size V
     * @return smoothed probabilities
     */
    public static <T> Map<T, Double> addOneSmoothing(@Nonnull Map<T, Integer> counts, int vocabSize) {
        Objects.requireNonNull(counts);
        HashMap<T, Double> result = new HashMap<>();
        // The total counts every occurrence, so with vocabSize equal to the number of keys the
        // results sum to 1. For example, counts {a:1, b:3} with V=2 give total 4, a=2/6 and b=4/6.
        // Empty counts give an empty map.
        int total = counts.values().stream().mapToInt(integer -> integer).sum();
        for (Map.Entry<T, Integer> entry : counts.entrySet()) {
            result.put(entry.getKey(), (double) (entry.getValue() + 1) / (total + vocabSize));
        }
        return result;
    }

    /**
     * Counts the distinct predecessors of each token in the second slot of a bigram (index 1 and
     * up), then divides by the number of distinct bigrams, so the values sum to 1. With no bigrams
     * the map stays empty and no division happens.
     */
    private static Map<String, Double> getSingleFrequenciesForKN(List<List<String>> data) {
        HashMap<String, Double> result = new HashMap<>();
        HashMap<String, Set<String>> seenPrevious = new HashMap<>();
        int distinctBigrams = 0;
        for (List<String> list : data) {
            for (int i = 1; i < list.size(); i += 1) {
                String token = list.get(i);
                // Set.add returns false when this predecessor was already seen for the token, so
                // repeated bigrams count once. For example, [A,B], [A,B], [C,B] give B two
                // distinct predecessors over 2 distinct bigrams, so B becomes 1.0.
                if (!seenPrevious.computeIfAbsent(token, e -> new HashSet<>()).add(list.get(i - 1))) {
                    continue;
                }
                distinctBigrams += 1;
                if (result.containsKey(token)) {
                    result.put(token, result.get(token) + 1.);
                } else {
                    result.put(token, 1.);
                }
            }
        }
        // Copied into a final local because the lambda below can only capture effectively final
        // variables, and distinctBigrams is reassigned in the loop.
        final int bigramTypes = distinctBigrams;
        result.replaceAll((k, v) -> result.get(k) / bigramTypes);
        return result;
    }

    /**
     * Counts every occurrence of each token across all sequences, duplicates included; empty
     * sequences add nothing.
     */
    public static Map<String, Integer> getSingleCounts(@Nonnull List<List<String>> data) {
        Objects.requireNonNull(data);
        HashMap<String, Integer> result = new HashMap<>();
        for (List<String> list : data) {
            for (String token : list) {
                if (result.containsKey(token)) {
                    result.put(token, result.get(token) + 1);
                } else {
                    result.put(token, 1);
                }
            }
        }

        return result;
    }

    /**
     * Counts how many bigrams each token starts, so a sequence's last position is not counted. For
     * example, [A,B,A] gives A=1 and B=1.
     */
    private static Map<String, Integer> getPreviousTypeCounts(List<List<String>> data) {
        HashMap<String, Integer> result = new HashMap<>();
        for (List<String> list : data) {
            for (int i = 0; i < list.size() - 1; i += 1) {
                String prevType = list.get(i);
                if (result.containsKey(prevType)) {
                    result.put(prevType, result.get(prevType) + 1);
                } else {
                    result.put(prevType, 1);
                }
            }
        }
        return result;
    }

    /**
     * Number of distinct tokens that directly follow each token; for example, [A,B], [A,B], [A,C]
     * give A=2.
     */
    private static Map<String, Integer> getNextUniqueTypeCountsForPrevious(List<List<String>> data) {
        HashMap<String, Set<String>> buffer = new HashMap<>();
        for (List<String> list : data) {
            for (int i = 1; i < list.size(); i += 1) {
                final String prevType = list.get(i - 1);
                final String nextType = list.get(i);
                buffer.computeIfAbsent(prevType, e -> new HashSet<>()).add(nextType);
            }
        }

        return buffer.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size())
        );
    }

    /**
     * A type's lambda is discount × distinct successors ÷ bigrams it starts, and types that start
     * no bigram get 0. For example, with D=0.75 and A followed by B twice and C once, the lambda
     * is 0.75×2/3 = 0.5.
     */
    private static Map<String, Double> getLambdasForKN(List<String> uniqueTypes,
                                                       Map<String, Integer> previousTypeCounts,
                                                       Map<String, Integer> nextTypeCountsForPrevious,
                                                       double discount) {
        HashMap<String, Double> result = new HashMap<>();
        for (String key : uniqueTypes) {
            if (nextTypeCountsForPrevious.containsKey(key) && previousTypeCounts.containsKey(key)) {
                result.put(key, discount * nextTypeCountsForPrevious.get(key) / previousTypeCounts.get(key));
            } else {
                result.put(key, 0.);
            }
        }

        return result;
    }

    /**
     * Builds the nested map previous → next → how often next directly followed previous; a token
     * gets an outer entry only if it starts at least one pair.
     */
    public static Map<String, Map<String, Integer>> getCountsForPairOccurrences(@Nonnull List<List<String>> data) {
        Objects.requireNonNull(data);
        HashMap<String, Map<String, Integer>> result = new HashMap<>();
        for (List<String> list : data) {
            for (int i = 1; i < list.size(); i += 1) {
                final String previousType = list.get(i - 1);
                final String nextType = list.get(i);

                if (result.containsKey(previousType)) {
                    Map<String, Integer> hashMap = result.get(previousType);
                    if (hashMap.containsKey(nextType)) {
                        hashMap.put(nextType, hashMap.get(nextType) + 1);
                    } else {
                        hashMap.put(nextType, 1);
                    }
                } else {
                    HashMap<String, Integer> toPut = new HashMap<>();
                    toPut.put(nextType, 1);
                    result.put(previousType, toPut);
                }
            }
        }

        return result;
    }

    /**
     * The interpolated score is max(C(prev,next) − D, 0) / C(prev,·) + λ(prev) × P_cont(next). It
     * returns 0 when prev starts no bigram or next never appears in the second slot of a bigram.
     */
    private static double computeProba(String previousType,
                                    String nextType,
                                    Map<String, Double> singleFrequencies,
                                    Map<String, Integer> previousTypeCounts,
                                    Map<String, Double> lambdas,
                                    Map<String, Map<String, Integer>> counts,
                                    double discount) {
        // compute interpolated score
        // Prev can have no occurrences
        double result = 0.;
        double pairCount = 0.;

        // pairCount stays 0 when prev never preceded next; max() then drops the first term to 0,
        // leaving only the λ-weighted continuation share.
        if (counts.containsKey(previousType)) {
            // found pair occurrence count
            Map<String, Integer> hashMap = counts.get(previousType);
            if (hashMap.containsKey(nextType)) {
                pairCount = hashMap.get(nextType);
            }
        }

        // Worked case: data [[A,B],[A,B],[A,C]] with D=0.75 gives C(A,·)=3, λ(A)=0.5, and
        // P_cont(B)=P_cont(C)=1/2. Then (A,B) = 1.25/3 + 0.25 ≈ 0.667 and (A,C) = 0.25/3 + 0.25 ≈
        // 0.333, which sum to 1.
        if (previousTypeCounts.containsKey(previousType)
                && lambdas.containsKey(previousType)
                && singleFrequencies.containsKey(nextType)) {
            // interpolation
            result = Math.max(pairCount - discount, 0.)
                    / previousTypeCounts.get(previousType)
                    + lambdas.get(previousType) * singleFrequencies.get(nextType);
        }
        return result;
    }

    /**
     * Work and output grow with the square of the number of distinct types. Types that start no
     * bigram still get a row, holding only zeros.
     */
    static Map<String, Map<String, Double>> kneseyNeySmoothing(List<List<String>> data, double discount) {
        // bigram-only
        HashMap<String, Map<String, Double>> result = new HashMap<>();

        // get all unique types
        final List<String> uniqueTypes = Text.getUniqueTypes(data);

        // get probabilities for unigram model
        // count frequencies for every unique type
        // p(w_i) = |{w_i−1 : C(w_i−1, w_i) > 0}| / |{(wi−1, w′)C(wi−1, w') > 0}|
        final Map<String, Double> singleFrequencies = getSingleFrequenciesForKN(data);

        Map<String, Integer> previousTypeCounts = getPreviousTypeCounts(data);

        Map<String, Integer> nextTypeCountsForPrevious = getNextUniqueTypeCountsForPrevious(data);
        // λWi−1 = D / Σ{Wi−1: c(Wi−1, Wi) > 0} ∗ |{Wi : C(Wi−1Wi) > 0}|
        Map<String, Double> lambdas = getLambdasForKN(uniqueTypes, previousTypeCounts, nextTypeCountsForPrevious, discount);

        Map<String, Map<String, Integer>> counts = Smoothing.getCountsForPairOccurrences(data);

        for (String previousType : uniqueTypes) {
            for (String nextType : uniqueTypes) {
                // A row map is created on the first nextType of each previousType; both branches
                // compute the same score.
                if (result.containsKey(previousType)) {
                    Map<String, Double> hashMap = result.get(previousType);
                    double proba = computeProba(previousType, nextType, singleFrequencies, previousTypeCounts,
                            lambdas, counts, discount);
                    hashMap.put(nextType, proba);
                } else {
                    HashMap<String, Double> toPut = new HashMap<>();
                    double proba = computeProba(previousType, nextType, singleFrequencies, previousTypeCounts,
                            lambdas, counts, discount);
                    toPut.put(nextType, proba);
                    result.put(previousType, toPut);
                }
            }
        }

        return result;
    }
}
