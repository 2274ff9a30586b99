/*
 * Suggests variable names for a declared type and a typed prefix, ranked by usage counts loaded
 * once from the "/vn.dt" resource into the static NAMES table. query builds a cache key and, on a
 * miss, compute gathers candidate weights from NAMES, boosts prefixes of variables already in
 * scope and words derived from the type and its single template argument, then filterResults ranks
 * and reshapes the top matches. NAMES is keyed as "SimpleTypeName:wordCount", and results are
 * cached in a 400-entry CACHE shared by all callers.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.words.BasicWordExtractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.atteo.evo.inflector.English;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarNamesInfo implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(VarNamesInfo.class);
    private static final long serialVersionUID = 3181459405035187835L;
    /**
     * Maps a "SimpleName:wordCount" key to candidate names and their weights; static, so every
     * instance and add call writes to the same table.
     */
    private static final Map<String, Map<String, Integer>> NAMES = new HashMap<>();

    private static final LRUCache<String, List<String>> CACHE = new LRUCache<>(400);

    public List<String> query(@Nullable String type, @Nullable String prefix) {
        return query(type, prefix, new BasicScope(), true, false);
    }

    private static class VarNamesInfoHolder {
        private static final VarNamesInfo INFO = new VarNamesInfo();

        static {
            // Runs once, when getInstance first touches the holder, so the resource is read lazily
            // and only once. Each line has a key, a name and a count separated by commas; text
            // from the first '<' to the last '>' is cut out first, so generic arguments holding
            // commas cannot break the split.
            try (final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(VarNamesInfo.class.getResourceAsStream("/vn.dt")))) {
                bufferedReader.lines().forEach(dataStr -> {
                    final int i = dataStr.indexOf('<');
                    if (i != -1) {
                        dataStr = dataStr.substring(0, i) + dataStr.substring(dataStr.lastIndexOf('>') + 1);
                    }

                    final String[] split = dataStr.split(",");
                    final String pref = split[0];
                    final String name = split[1];
                    try {
                        final int count = Integer.parseInt(split[2]);
                        INFO.add(pref, name, count);
                    } catch (final NumberFormatException ex1) {
                        logger.trace("Variable info can not be parsed.", ex1);
                    }
                });
            } catch (final IOException ex) {
                logger.error("Variable name file read exception", ex);
            }
        }
    }

    public static VarNamesInfo getInstance() {
        return VarNamesInfo.VarNamesInfoHolder.INFO;
    }

    public void add(@Nonnull String typeAndSubWord, @Nonnull String suggestion, int count) {
        Objects.requireNonNull(typeAndSubWord);
        Objects.requireNonNull(suggestion);
        // Keys and names are interned because the same strings repeat across many lines; an
        // existing name under the same key has its count replaced, not summed.
        NAMES.computeIfAbsent(typeAndSubWord.intern(), k -> new HashMap<>())
                .put(suggestion.intern(), count);
    }

    public List<String> query(@Nullable String type, @Nullable String prefix, @Nonnull IScope scope) {
        Objects.requireNonNull(scope);
        return query(type, prefix, scope, true, false);
    }

    public List<String> query(@Nullable String type0, @Nullable String prefix0, @Nonnull IScope scope,
                              boolean allowKeywords, boolean constant) {
        Objects.requireNonNull(scope);
        // The key includes every in-scope variable name, because those names change the
        // common-prefix boosts; without them, two scopes would share a stale result.
        final String key = type0 + prefix0 + allowKeywords + constant + String.join("", scope.getAllReferences().keySet());
        return CACHE.computeIfAbsent(key, k -> compute(type0, prefix0, scope, allowKeywords, constant));
    }

    private List<String> compute(String type0, String prefix0, IScope scope, boolean allowKeywords,
                                 boolean constant) {
        final BasicScope.TypeAndArg typeAndArg = BasicScope.cleanup(StringUtils.stripToEmpty(type0));
        Objects.requireNonNull(typeAndArg.type);
        // Array descriptors are turned into source form through ASM, for example "[I" becomes
        // "int[]", so that the later suffix and name checks see a readable type.
        final String type = typeAndArg.type.startsWith("[") ? Type.getType(typeAndArg.type).getClassName() : typeAndArg.type;
        final String templateArgs = typeAndArg.templateArgs;
        final Set<String> commonPrefixes = extractCommonPrefixes(prefix0, scope);
        boolean isMultiple = Types.isArray(type);
        // Arrays and types ending in List, Map or Set count as collections; later, plural
        // candidates for them get triple weight.
        isMultiple = isMultiple || type.endsWith("List");
        isMultiple = isMultiple || type.endsWith("Map");
        isMultiple = isMultiple || type.endsWith("Set");

        final boolean isSimple = Types.isSimple(type);
        final String typeSimpleName = simpleName(type);
        final String prefix = StringUtils.stripToEmpty(prefix0);
        final ArrayList<String> words = new ArrayList<>(BasicWordExtractor.getWords(prefix, false, constant));
        // wordCnt 表示prefix 经过驼峰分割后的，前面单词的个数
        final int wordCnt = Math.max(0, words.size() - 1);
        final Map<String, Integer> variableNamesMap = getVariableNamesMap(prefix, typeSimpleName, templateArgs, wordCnt);
        // 从变量名映射表中取出前缀匹配的最大权值
        int maxCount = variableNamesMap.entrySet().stream().filter(x -> x.getKey().startsWith(prefix)).map(Entry::getValue).max(Integer::compareTo).orElse(0);
        // If nothing starts with the whole prefix, the weight is taken from names that start with
        // its last word only.
        if (maxCount == 0 && words.size() > 1) {
            final String pc = words.get(wordCnt);
            maxCount = variableNamesMap.entrySet().stream().filter(x -> x.getKey().startsWith(pc)).map(Entry::getValue).max(Integer::compareTo).orElse(0);
        }
        for (String commonPrefix : commonPrefixes) {
            final Integer orDefault = variableNamesMap.getOrDefault(commonPrefix, 0);
            // Each common prefix found in scope gets half the best weight added to its own. For
            // example, with maxCount 10 and "user" absent, "user" is stored with 5.
            variableNamesMap.put(commonPrefix, maxCount / 2 + orDefault);
        }

        if (!isSimple) {
            addSubWords(typeSimpleName, variableNamesMap, maxCount, constant);
            if (templateArgs != null && templateArgs.indexOf(',') == -1) {
                String simpleName = simpleName(templateArgs);
                final boolean endsWith = simpleName.endsWith("s");
                if (!endsWith) {
                    // A single template argument is made plural, so List<User> offers "users". It
                    // gets maxCount + 1 as its base, so its words outrank the container's own
                    // words by one.
                    simpleName = English.plural(simpleName);
                }
                if (StringUtils.isNotEmpty(simpleName)) {
                    addSubWords(simpleName, variableNamesMap, maxCount + 1, constant);
                }
            }
        }
        if (isMultiple) {
            for (Entry<String, Integer> entry : variableNamesMap.entrySet()) {
                if (entry.getKey().endsWith("s")) {
                    // Only values change here, never keys, so writing back during the iteration is
                    // allowed.
                    variableNamesMap.put(entry.getKey(), entry.getValue() * 3);
                }
            }
        }
        Set<Entry<String, Integer>> entries = variableNamesMap.entrySet();
        if (wordCnt > 0 && "boolean".equals(typeSimpleName)) {
            entries = new HashSet<>(entries);
            // Boolean names after a leading word, such as "is" plus a noun, borrow the String
            // names for zero leading words.
            entries.addAll(NAMES.get("String:0").entrySet());
        }
        final List<String> strings = filterResults(prefix, entries, words, wordCnt, allowKeywords, constant);
        if (prefix.isEmpty()) {
            // With an empty prefix, names of two or more letters only are preferred, and the full
            // list is kept only when that filter leaves nothing.
            final List<String> another = strings.stream().filter(x -> x.length() > 1 && StringUtils.isAlpha(x)).collect(Collectors.toList());
            if (!another.isEmpty()) {
                return another;
            }
        }
        return strings;
    }

    /**
     * Returns the first camel-case word of each scope variable that has two or more words, if that
     * word is longer than two characters and starts with prefix0. For example, "userName" yields
     * "user". Any exception is reported and gives an empty set, so suggestions still proceed.
     */
    protected Set<String> extractCommonPrefixes(String prefix0, IScope scope) {
        try {
            final Map<String, String> map = scope.getAllReferences();
            final LinkedHashSet<String> commonPrefixes = new LinkedHashSet<>();
            for (String varName : map.keySet()) {
                final List<String> strings = splitByCamelCase(varName);
                if (strings.size() > 1) {
                    final String s = strings.get(0);
                    if (s.startsWith(prefix0) && s.length() > 2) {
                        commonPrefixes.add(s);
                    }
                }
            }
            return commonPrefixes;
        } catch (final Throwable t) {
            UsageDataService.reportError(t);
            return new LinkedHashSet<>();
        }
    }

    private static String getFirstNameWord(String word, boolean constant) {
        return constant ? StringUtils.toRootUpperCase(word) : StringUtils.lowerCase(word);
    }

    private static String getFollowNameWord(String word, boolean constant) {
        if (StringUtils.isEmpty(word)) {
            return "";
        }
        if (constant) {
            return "_" + StringUtils.toRootUpperCase(word);
        }
        // Capitalizes only the first letter, so "NAME" becomes "Name", while constant mode gives
        // "_NAME".
        return Character.toUpperCase(word.charAt(0)) + StringUtils.lowerCase(word.substring(1));
    }

    /**
     * Keeps keys that are longer than the normalized prefix, start with it when lowercased, start
     * with a letter and are alphanumeric; constants also need three or more characters. The
     * heaviest five are kept before keywords are removed, so fewer than five may come back.
     */
    private static List<String> filterResults(String prefix, Set<Entry<String, Integer>> entries,
                                              List<String> words, int wordCnt, boolean allowKeywords, boolean constant) {
        final String normalizedPrefix = getNormalizedPrefix(prefix, words, constant);

        return entries.stream()
                .filter(entry -> StringUtils.lowerCase(entry.getKey()).startsWith(normalizedPrefix) &&
                        entry.getKey().length() > normalizedPrefix.length() && StringUtils.isAlphanumeric(entry.getKey()) &&
                        StringUtils.isNotEmpty(entry.getKey()) && (!constant || entry.getKey().length() > 2) && Character.isLetter(entry.getKey().charAt(0)))
                .sorted(Comparator.comparing(x -> -x.getValue())).limit(5)
                .map(entry -> constructResult(entry.getKey(), prefix, words, wordCnt, constant))
                .filter(str -> allowKeywords || !JavaLanguageConstants.isJavaKeyword(str))
                .collect(Collectors.toList());
    }

    @Nonnull
    private static String getNormalizedPrefix(String prefix, List<String> words, boolean constant) {
        // A constant prefix ending in "_" is complete, so the empty string matches every key.
        if (constant && prefix.endsWith("_")) {
            return "";
        }
        return StringUtils.lowerCase(words.size() > 1 ? words.get(words.size() - 1) : prefix);
    }

    private static String constructResult(String key, String prefix, List<String> words, int wordCount, boolean constant) {
        // With no leading words, the key is returned whole, upper-cased for constants, and kept
        // after a prefix that ends in "_".
        if (wordCount == 0) {
            if (constant) {
                if (prefix.endsWith("_")) {
                    return prefix + StringUtils.toRootUpperCase(key);
                }
                return StringUtils.toRootUpperCase(key);
            } else {
                return key;
            }
        } else {
            final StringBuilder stringBuilder = new StringBuilder();
            if (constant) {
                final String start = words.subList(0, wordCount).stream().map(StringUtils::toRootUpperCase).collect(Collectors.joining("_"));
                stringBuilder.append(start);
            } else {

                words.subList(0, wordCount).forEach(stringBuilder::append);
            }
            // The leading part is copied from the prefix itself to keep its original case. With
            // words "user" and "Na" and prefix "userNa", the builder holds "user", and key "name"
            // gives "user" + "Name" = "userName". If the prefix is no longer than the joined
            // words, the bare key is returned.
            if (stringBuilder.length() < prefix.length()) {
                final String substring = prefix.substring(0, stringBuilder.length());
                return substring + getFollowNameWord(key, constant);
            } else {
                return key;
            }
        }
    }

    private static Map<String, Integer> getVariableNamesMap(String prefix, String typeSimpleName, String templateArgs, int wordCnt) {
        final Map<String, Integer> result = new HashMap<>();
        if (typeSimpleName != null) {
            final Map<String, Integer> cachedMap = NAMES.get(typeSimpleName + ":" + wordCnt);
            if (cachedMap != null) {
                result.putAll(cachedMap);
                if (templateArgs != null) {
                    for (Entry<String, Integer> entry : cachedMap.entrySet()) {
                        final Integer orDefault = result.getOrDefault(entry.getKey(), 0);
                        // This adds every weight a second time, so a parameterized type doubles
                        // the weights of its own table.
                        result.put(entry.getKey(), orDefault + entry.getValue());
                    }
                }
            }
        }
        // When the type has no table, or none of its names fits the prefix, the summed weights
        // across all types are merged in, replacing values for keys they share.
        if (result.isEmpty() || result.keySet().stream().noneMatch(x -> x.startsWith(prefix))) {
            final Map<String, Integer> all = getAll();
            result.putAll(all);
        }
        return result;
    }

    private static List<String> splitByCamelCase(String s) {
        final StringBuilder separatedWords = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);

            if (i > 0) {
                final char previousC = s.charAt(i - 1);

                // A word break comes before a non-lowercase character that follows a non-uppercase
                // one, after any non-alphanumeric character, and before an uppercase letter
                // followed by lowercase. For example, "HTTPServer" splits into "HTTP" and
                // "Server", and "userName" into "user" and "Name". Separators are dropped.
                if ((!Character.isLowerCase(c) && !Character.isUpperCase(previousC)) || !Character.isLetterOrDigit(previousC)
                        || (i < s.length() - 1 && Character.isLowerCase(s.charAt(i + 1)) && Character.isUpperCase(c))) {
                    separatedWords.append(" ");
                }
            }

            if (Character.isLetterOrDigit(c)) {
                separatedWords.append(c);
            }
        }

        final List<String> tokens = new ArrayList<>();

        final StringTokenizer tokenizer = new StringTokenizer(separatedWords.toString());

        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }

        return tokens;
    }

    private static void addSubWords(String type, Map<String, Integer> variableNamesMap, int maxCount, boolean constant) {
        final ArrayList<String> myWords = new ArrayList<>(splitByCamelCase(type));
        // Each trailing run of words becomes a candidate; "ArrayList" gives "arrayList" and
        // "list", or "ARRAY_LIST" and "LIST" for constants. Runs of fewer than three words get
        // maxCount + 1, and longer runs get maxCount - 1.
        for (int i = 0; i < myWords.size(); i++) {
            final List<String> wordsSubList = myWords.subList(i, myWords.size());
            final StringBuilder stringBuilder = new StringBuilder();
            int wordCount = 0;
            for (String m : wordsSubList) {
                if (m.equals("i")) {
                    continue;
                }
                if (wordCount == 0) {
                    stringBuilder.append(getFirstNameWord(m, constant));
                } else {
                    stringBuilder.append(getFollowNameWord(m, constant));
                }
                wordCount++;
            }
            variableNamesMap.put(stringBuilder.toString(), wordCount < 3 ? maxCount + 1 : maxCount - 1);
        }
    }

    private static String simpleName(String type) {
        final int beginIndex = type.lastIndexOf('.');
        // "java.util.List" gives "List"; a name without a dot is returned unchanged.
        if (beginIndex >= 0 && type.length() > 1) {
            type = type.substring(beginIndex + 1);
        }
        return type;
    }

    private static Map<String, Integer> getAll() {
        final Map<String, Integer> map = new HashMap<>();
        // Sums each name's weights over every type key, so names common across many types rise.
        for (Map<String, Integer> nameMap : NAMES.values()) {
            nameMap.forEach((key, value) -> {
                final Integer orDefault = map.getOrDefault(key, 0);
                map.put(key, orDefault + value);
            });
        }
        return map;
    }
}
