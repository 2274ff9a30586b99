package com.huawei.code.complete.naming;

import com.huawei.code.complete.bundle.JavaLanguageConstants;
import com.huawei.code.complete.context.IVisibleVariablesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Name suggester for identifiers
 */
public class VariableNameGuesser {
    private static final Set<String> SKIP_WORDS = SetUtils.hashSet("get", "set", "put", "add", "create", "delete", "update", "to", "new", "remove", "append");
    private static final Map<String, String> PASSIVES = new HashMap<>();

    static {
        PASSIVES.put("add", "added");
        PASSIVES.put("create", "created");
        PASSIVES.put("delete", "deleted");
        PASSIVES.put("update", "updated");
        PASSIVES.put("remove", "removed");
        PASSIVES.put("append", "appended");
        PASSIVES.put("new", "newItem");
    }

    /**
     * Suggest names that fit for method
     * @param callName method name, dot in name means static method class name
     * @return list of candidates, empty list when candidates are not available
     */
    public static List<String> suggestForMethod(@Nonnull String callName) {
        Objects.requireNonNull(callName);
        return suggestForMethod(callName, null);
    }

    /**
     * Suggest names that fit for method
     * @param callName method name, dot in name means static method class name
     * @param provider function associated with scope that checks if the variable in visible
     * @return list of candidates, empty list when candidates are not available
     */
    public static List<String> suggestForMethod(@Nonnull String callName, @Nullable IVisibleVariablesProvider provider) {
        Objects.requireNonNull(callName);
        // Strips a class qualifier and an argument list: "Util.getUserName(x)" becomes
        // "getUserName".
        if (callName.indexOf('.') >= 0) {
            callName = StringUtils.substringAfterLast(callName, ".");
        }
        if (callName.indexOf('(') >= 0) {
            callName = StringUtils.substringBeforeLast(callName, "(");
        }
        String[] words = StringUtils.splitByCharacterTypeCamelCase(callName);
        // A name with an inner underscore drops the underscore tokens of the camel-case split, e.g.
        // "get_user".
        if (callName.indexOf('_') > 0) {
            words = Arrays.stream(words)
                    .filter(word -> !StringUtils.containsOnly(word, '_'))
                    .toArray(String[]::new);
        }
        List<String> filteredWords = Arrays.stream(words)
                .filter(word -> !SKIP_WORDS.contains(StringUtils.lowerCase(word)))
                .collect(Collectors.toList());
        if (!filteredWords.isEmpty()) {
            List<String> result = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            // Builds tail combinations from the last word, e.g. [User, Name] gives "name" then
            // "userName". Reversing puts the longest first. A rejected option still extends the
            // builder.
            for (int i = 0; i < filteredWords.size(); ++i) {
                String curWord = filteredWords.get(filteredWords.size() - 1 - i);
                String newOption = StringUtils.lowerCase(curWord) + builder.toString();
                if (!JavaLanguageConstants.isJavaKeyword(newOption) && (provider == null || !provider.isVisible(newOption))) {
                    result.add(newOption);
                }
                builder.insert(0, curWord);
            }
            Collections.reverse(result);
            return result;
        }
        // Only reached when every word is a skip word. The first verb with a passive form wins,
        // e.g. "add" gives "added". The lookup is case-sensitive.
        for (String word : words) {
            String passive = PASSIVES.get(word);
            if (passive != null && !(provider != null && provider.isVisible(passive))) {
                return Collections.singletonList(passive);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Return number of segments
     * @param name full type name
     * @return number of segments
     */
    public static int segmentCount(@Nonnull String name) {
        Objects.requireNonNull(name);
        // Takes the segment after the last '.' or '$', so "java.util.Map$Entry" gives "Entry", one
        // segment.
        int idx = name.lastIndexOf(".");
        idx = Math.max(idx, name.lastIndexOf("$"));
        // skip the separator itself
        String lastSegment = name.substring(idx + 1);
        return StringUtils.splitByCharacterTypeCamelCase(lastSegment).length;
    }

    /**
     * Suggest name for field with given type
     * @param typeName type full name
     * @param provider function associated with scope that checks if the variable in visible
     * @return new name
     */
    public static String suggestName(@Nonnull String typeName, @Nullable IVisibleVariablesProvider provider) {
        Objects.requireNonNull(typeName);
        String cleared = clearTypeName(typeName);
        String[] words = StringUtils.splitByCharacterTypeCamelCase(cleared);
        List<String> options = getPossibleOptions(words);
        // When no word can start an identifier, e.g. digits only, "param" is the fallback.
        if (options.isEmpty()) {
            options.add("param");
        }
        StringBuilder suffix = new StringBuilder();
        // Each round appends another "1", so candidates go "list", "list1", "list11". The loop
        // ends once any option is neither a keyword nor visible.
        while (true) {
            for (String name : options) {
                String current = name + suffix.toString();
                if (!JavaLanguageConstants.isJavaKeyword(current) && (provider == null || !provider.isVisible(current))) {
                    return current;
                }
            }
            suffix.append("1");
        }
    }

    /**
     * Return names in order by priority
     * @param words type name splitted into words
     * @return proposed option
     */
    private static List<String> getPossibleOptions(String[] words) {
        List<String> result = new ArrayList<>();
        // Every tail of the word list that starts with an identifier-start character becomes an
        // option, longest first, with its first letter lowercased: [Array, List] gives
        // "arrayList", "list".
        for (int i = 0; i < words.length; ++i) {
            if (Character.isJavaIdentifierStart(words[i].charAt(0))) {
                StringBuilder builder = new StringBuilder();
                for (int j = i; j < words.length; ++j) {
                    String word = words[j];
                    if (j == i && Character.isUpperCase(word.charAt(0))) {
                        word = Character.toLowerCase(word.charAt(0)) + word.substring(1);
                    }
                    builder.append(word);
                }
                result.add(builder.toString());
            }
        }
        return result;
    }

    /**
     * Remove full package section
     * @param typeName full type name
     * @return cleared type name
     */
    private static String clearTypeName(String typeName) {
        int idx = typeName.lastIndexOf('.');
        if (idx >= 0) {
            typeName = typeName.substring(idx + 1);
        }
        if (typeName.length() > 2) {
            if (typeName.startsWith("I") && Character.isUpperCase(typeName.charAt(1))) {
                typeName = typeName.substring(1);
            }
            typeName = typeName.replace("_", "");
        }
        return typeName;
    }
}
