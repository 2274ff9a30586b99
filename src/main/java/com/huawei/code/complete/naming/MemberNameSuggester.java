package com.huawei.code.complete.naming;

import com.huawei.code.complete.context.NewMemberType;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.naming.NameWordData;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suggests names for members of a class being edited based on external statistics
 */
public class MemberNameSuggester {
    private static final Logger logger = LoggerFactory.getLogger(MemberNameSuggester.class);
    private static final int TOP_WORDS_COUNT = 20;
    private static final int MAX_SUGGESTIONS = 5;
    private static final double MIN_METHOD_TO_FIELD_RATE = 1.5;
    private static final double SIDE_WORD_THRESHOLD = 0.8;

    /**
     * The JVM initializes the holder class once, on the first getInstance call, so both CSV files
     * are read a single time without explicit locking.
     */
    private static class LazyHolder {//the instance is created only on first usage
        private static final MemberNameSuggester INSTANCE = new MemberNameSuggester();
    }

    public static MemberNameSuggester getInstance() {
        return LazyHolder.INSTANCE;
    }

    private final PatriciaTrie<NameWordData> patriciaTrie = new PatriciaTrie<>();
    private List<NameWordData> topWords;
    private final Map<String, NameWordData> wordsMap = new HashMap<>();
    private final Map<String, Map<String, Integer>> typeToMethodWord = new HashMap<>();

    private MemberNameSuggester() {
        // Rows are word, method count, field count, count as first word, count as last word. A row
        // that fails to parse is logged and skipped without stopping the load.
        try(CSVReader csvReader = new CSVReader(new BufferedReader(new InputStreamReader(MemberNameSuggester.class.getResourceAsStream("/names.csv"))))) {
            List<NameWordData> wordDataList = new ArrayList<>();
            List<String[]> descriptors = csvReader.readAll();
            for(String[] descriptor:descriptors) {
                try {
                    NameWordData nameWordData = new NameWordData(descriptor[0]);
                    nameWordData.setInMethod(Integer.parseInt(descriptor[1]));
                    nameWordData.setInField(Integer.parseInt(descriptor[2]));
                    nameWordData.setAsFirst(Integer.parseInt(descriptor[3]));
                    nameWordData.setAsLast(Integer.parseInt(descriptor[4]));
                    wordDataList.add(nameWordData);
                    patriciaTrie.put(nameWordData.getWord(), nameWordData);
                    wordsMap.put(nameWordData.getWord(), nameWordData);
                } catch (Exception e) {
                    logger.info("Skip descriptor. Cause: {}", e.getMessage());
                }
            }
            // Ordered by method count, highest first; the first 20 (or fewer) become topWords,
            // used when no letter of the last word is typed.
            wordDataList.sort((data1, data2) -> data2.getInMethod() - data1.getInMethod());
            topWords = new ArrayList<>(wordDataList.subList(0, Math.min(wordDataList.size(), TOP_WORDS_COUNT)));
        } catch (IOException | CsvException e) {
            logger.error("Error reading member name stats", e);
        }
        try(CSVReader csvReader = new CSVReader(new BufferedReader(new InputStreamReader(MemberNameSuggester.class.getResourceAsStream("/names_by_types.csv"))))) {
            List<String[]> descriptors = csvReader.readAll();
            for(String[] descriptor:descriptors) {
                try {
                    String typeWord = descriptor[0];
                    Map<String, Integer> wordCounts = new HashMap<>();
                    // After the type word come word/count pairs, e.g. "list,get,10,size,4" maps
                    // "list" to {get=10, size=4}. An unpaired last column is ignored, and a
                    // repeated type word replaces the earlier row.
                    for (int i = 2; i < descriptor.length; i += 2) {
                        String word = descriptor[i - 1];
                        int count = Integer.parseInt(descriptor[i]);
                        wordCounts.put(word, count);
                    }
                    typeToMethodWord.put(typeWord, wordCounts);
                } catch (Exception e) {
                    logger.info("Skip descriptor. Cause: {}", e.getMessage());
                }
            }
        } catch (IOException | CsvException e) {
            logger.error("Error reading member name stats", e);
        }
    }

    /**
     * Returns list of name variants that fit the context
     * @param prefix value that fixated in UI
     * @param resultType full canonical type (may be null)
     * @param newMemberType may be unknown, method, field…
     * @return variants to be displayed in UI, may be empty
     */
    @Nonnull
    public List<String> suggest(@Nonnull String prefix, @Nullable String resultType, @Nullable NewMemberType newMemberType) {
        Objects.requireNonNull(prefix);
        NewMemberType curMemberType = newMemberType;
        String lastPrefix = prefix;
        Set<String> existing = new HashSet<>();
        if (prefix.length() > 0) {//analyze previous parts
            // Only the last word is completed; the earlier words, lowercased, are the ones already
            // used.
            String[] prefixParts = StringUtils.splitByCharacterTypeCamelCase(prefix);
            lastPrefix = prefixParts[prefixParts.length - 1];
            for (int i = 0; i < prefixParts.length - 1; ++i) {
                existing.add(StringUtils.lowerCase(prefixParts[i]));
            }
            if (curMemberType == NewMemberType.UNKNOWN) {
                // Any known word with method uses makes the rate positive, so the name is treated
                // as a method. The lookup uses the word's case as typed.
                double rate = 0;
                for (String word : prefixParts) {
                    NameWordData nameWordData = wordsMap.get(word);
                    if (nameWordData != null) {
                        rate += nameWordData.getInMethod() * 1.0 / nameWordData.getInField();
                    }
                }
                if (rate > 0) {
                    curMemberType = NewMemberType.METHOD;
                }
            }
        }
        // A null or non-method member type gets no suggestions.
        if (curMemberType != NewMemberType.METHOD) return Collections.emptyList();// only methods are supported
        List<String> result = new ArrayList<>();
        // Everything before the last typed word, kept verbatim in each suggestion. E.g. "getUs"
        // gives "get"; an empty prefix gives "".
        String constPart = prefix.substring(0, prefix.lastIndexOf(lastPrefix));
        String lastTypeWord = getLastTypeWord(resultType);
        if (!lastTypeWord.isEmpty()) {//by type first if it's possible
            List<String> suggestions = getByType(StringUtils.lowerCase(lastPrefix), existing, constPart, lastTypeWord);
            result.addAll(suggestions);
        }
        // Type-based suggestions are not capped. Frequency ones only top the list up to
        // MAX_SUGGESTIONS and skip duplicates.
        if (result.size() < MAX_SUGGESTIONS) {//append suggestions by word frequency
            List<String> byFrequency = getByFrequency(lastPrefix, existing, constPart);
            for(String string:byFrequency) {
                if (!result.contains(string)) {
                    result.add(string);
                }
                if (result.size() == MAX_SUGGESTIONS) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Return variants by word frequency (most popular words with given prefix)
     * @param lastPrefix part of new method name
     * @param existing words for the prefix
     * @param constPart value constant part that not intended for recommendation but should be a part of the result
     * @return suggestions
     */
    @Nonnull
    private List<String> getByFrequency(String lastPrefix, Set<String> existing, String constPart) {
        List<NameWordData> candidates;
        // With no typed letters the top words are used without the method-to-field filter.
        if (lastPrefix.isEmpty()) {
            candidates = topWords;
        } else {
            SortedMap<String, NameWordData> wordDataMap = patriciaTrie.prefixMap(StringUtils.lowerCase(lastPrefix));
            // Keeps words used more than 1.5 times as often in method names as in field names.
            candidates = wordDataMap.values().stream()
                    .filter(data -> data.getInMethod() * 1.0 / data.getInField() > MIN_METHOD_TO_FIELD_RATE)
                    .sorted((data1, data2) -> data2.getInMethod() - data1.getInMethod())
                    .collect(Collectors.toList());
        }
        return candidates.stream()
                .filter(data -> !existing.contains(data.getWord()) && isGoodCandidateHere(data, existing))
                .map(data -> computeFullWord(constPart, data.getWord()))
                .limit(MAX_SUGGESTIONS)
                .collect(Collectors.toList());
    }

    /**
     * Return variants by type names
     * @param prefix method name fixated in UI
     * @param existing words already entered for the prefix
     * @param constPart constant part that is not recommended but should be a part of the result
     * @param lastTypeWord last word of the type the recommendation is made for
     * @return recommendations
     */
    @Nonnull
    protected List<String> getByType(String prefix, Set<String> existing, String constPart, String lastTypeWord) {
        Map<String, Integer> typeWordStats = typeToMethodWord.get(lastTypeWord);
        if (typeWordStats != null && !typeWordStats.isEmpty()) {
            List<String> suggestions = typeWordStats.keySet().stream()
                    .filter(word -> isGoodCandidateHere(word, prefix, existing))
                    .sorted((key1, key2) -> typeWordStats.get(key2) - typeWordStats.get(key1))
                    .map(word -> computeFullWord(constPart, word))
                    .collect(Collectors.toList());
            if (!suggestions.isEmpty()) {
                return suggestions;
            }
        }
        return Collections.emptyList();
    }

    private String computeFullWord(String constPart, String word) {
        // The word is capitalized when joined, e.g. "get" and "user" give "getUser".
        if (constPart.isEmpty()) {
            return word;
        } else return constPart + Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    private boolean isGoodCandidateHere(String word, String prefix, Set<String> existing) {
        if (existing.contains(word)) return false;
        if (!word.startsWith(prefix)) return false;
        NameWordData wordData = wordsMap.get(word);
        // Words without statistics pass the side-word check.
        return wordData == null || isGoodCandidateHere(wordData, existing);
    }

    private boolean isGoodCandidateHere(NameWordData wordData, Set<String> existing) {
        // A word that starts over 80% of its method names is offered only as the first word, and
        // one that ends over 80% only after another word. For example, asFirst 90 of inMethod 100
        // gives 0.9.
        if (wordData.getAsFirst() * 1.0 / wordData.getInMethod() > SIDE_WORD_THRESHOLD) return existing.isEmpty();
        if (wordData.getAsLast() * 1.0 / wordData.getInMethod() > SIDE_WORD_THRESHOLD) return !existing.isEmpty();
        return true;
    }

    /**
     * Returns last word of the result type (for predictions in method)
     * @param resultType method result type
     * @return last type word in lowercase
     */
    private String getLastTypeWord(String resultType) {
        // Lowercased last camel-case word, e.g. a shortened "ArrayList" gives "list". This key
        // selects the names_by_types row.
        String[] splitted = StringUtils.splitByCharacterTypeCamelCase(TypeNameUtil.shorten(TypeNameUtil.withoutGenerics(resultType)));
        if (splitted.length > 0 && !StringUtils.isEmpty(splitted[splitted.length - 1])) {
            return StringUtils.lowerCase(splitted[splitted.length - 1]);
        }
        return "";
    }
}
