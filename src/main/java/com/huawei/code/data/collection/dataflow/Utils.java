/*
 * Splits camel-case names into lowercase words and tests them against fixed word lists for labels,
 * staticness and purity.
 */
package com.huawei.code.data.collection.dataflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class Utils {
    private static final List<String> KNOWN_WORDS = Arrays.asList(
            "get", "is", "check", "contains", "remove", "clear", "put", "set", "with", "to", "as", "build", "add", "subtract", "plus", "minus", "append",
            "reset", "of", "valueof", "from", "parse");
    private static final List<String> STATIC_WORDS = Arrays.asList("of", "valueof", "from", "parse");
    private static final List<String> PURE_WORDS = Arrays.asList("equals", "contains", "get", "is", "check", "to", "as", "of", "valueof", "from");

    static boolean containsStatic(String expr) {
        List<String> words = extractWords(expr, STATIC_WORDS);
        return !words.isEmpty();
    }

    static List<String> extractKnownWords(String expr) {
        return extractWords(expr, KNOWN_WORDS);
    }

    /**
     * Words keep their order and duplicates; only those found in the given list remain.
     */
    private static List<String> extractWords(String expr, List<String> knownWords) {
        List<String> words = splitStringByUpper(expr);
        filter(words, knownWords);
        return words;
    }

    private static void filter(List<String> words, List<String> knownWords) {
        words.retainAll(knownWords);
    }

    /**
     * A new word starts at each uppercase letter, e.g. getValueOf gives get, value, of; a leading
     * capital adds an empty first word, which no list matches; toURL gives to, u, r, l.
     */
    private static List<String> splitStringByUpper(String input) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            if (Character.isUpperCase(input.charAt(i))) {
                result.add(StringUtils.lowerCase(sb.toString()));
                sb.setLength(0);
            }
            sb.append(input.charAt(i));
        }
        if (sb.length() > 0) {
            result.add(StringUtils.lowerCase(sb.toString()));
        }
        return result;
    }

    /**
     * E.g. isEmpty matches is and counts as pure; valueOf matches through of, since the split
     * never yields valueof.
     */
    public static boolean containsPure(@Nonnull String expr) {
        Objects.requireNonNull(expr);
        List<String> words = extractWords(expr, PURE_WORDS);
        return !words.isEmpty();
    }
}
