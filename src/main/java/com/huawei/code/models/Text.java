package com.huawei.code.models;

import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.types.TypeName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.deeplearning4j.models.word2vec.Word2Vec;

public class Text {

    public static final String TYPE_RECORD_DELIMITER = ":";

    /**
     * There are two kinds of types: standard and custom.
     */
    public enum TypesKind {
        /**
         * JDK-standard types.
         */
        CORE,
        /**
         * Not JDK-standard types.
         */
        CUSTOM
    }

    private Text() {
    }

    /**
     * Sequences left empty after filtering are dropped, so the result may have fewer sequences
     * than data and its indices need not line up with it.
     */
    static List<List<String>> stripTypes(List<List<String>> data,
                                         TypesKind typesKind) {
        List<List<String>> result = new ArrayList<>();

        for (List<String> sequence : data) {
            List<String> buffer = new ArrayList<>();
            for (String type : sequence) {
                boolean isCore = Types.isJDKType(type);
                boolean isCustom = !isCore;

                // keeps the types of the kind opposite to typesKind
                if ((typesKind == TypesKind.CUSTOM && isCore)
                        || (typesKind == TypesKind.CORE && isCustom)) {
                    buffer.add(type);
                }
            }

            if (buffer.size() > 0) {
                result.add(buffer);
            }
        }

        return result;
    }

    /**
     * Creates context of size {@code contextLen} for every type in {@code data}
     * replaces absent values with {@code padToken}.
     * <p>
     * Example: (note that some targets do not have context of size {@code contextLen}.
     * and have some {@code padToken}.
     * <p>
     * data = {[foo, bar]}, contextLen = 4, padTo = 4, padToken = 'em'
     * <p>
     * result
     * contexts = {[bar, em, em, em], [foo, em, em, em]}
     * targets = {foo, bar}
     *
     * @param data       data to build context and targets list
     * @param contextLen length of context to form
     * @param padTo      length to which to pad
     * @param padToken   token for padding
     * @return contexts, targets
     */
    static Pair<List<List<String>>, List<String>> prepareContextAndTarget(List<List<String>> data,
                                                                          int contextLen,
                                                                          int padTo,
                                                                          String padToken) {
        List<List<String>> contexts = new ArrayList<>();
        List<String> targets = new ArrayList<>();

        for (List<String> sequence : data) {
            for (int i = 0; i < sequence.size(); i += 1) {
                String target = sequence.get(i);
                List<String> context = contextAndPad(sequence, i, contextLen, padTo, padToken);

                contexts.add(context);
                targets.add(target);
            }
        }

        return Pair.of(contexts, targets);
    }

    /**
     * Takes window/2 tokens before index and window - window/2 - 1 after it, because the exclusive
     * end includes index and index itself is skipped. For example, window 4 at index 5 of 10
     * tokens takes 3, 4 and 6. The result is then padded up to padTo but never trimmed.
     */
    private static List<String> contextAndPad(List<String> data, int index, int window,
                                              int padTo, String padToken) {
        int left = window / 2;
        int right = window - left;
        int min = Math.max(index - left, 0);
        int max = Math.min(data.size(), index + right);
        List<String> result = new ArrayList<>(max - min + 1);
        for (int i = min; i < max; i += 1) {
            if (i == index) {
                continue;
            }
            result.add(data.get(i));
        }

        while (result.size() < padTo) {
            result.add(padToken);
        }
        return result;
    }

    /**
     * Replaces types which have not appeared in the W2V dictionary with an UNK token.
     *
     * @param data     text data
     * @param unkToken token
     * @param word2Vec model
     * @return data with UNKs
     */
    static List<List<String>> replaceUnknownTokens(List<List<String>> data,
                                                   String unkToken,
                                                   Word2Vec word2Vec) {
        List<List<String>> result = new ArrayList<>();

        for (List<String> sequence : data) {
            // The replacement keeps the length of each sequence, so only sequences that were
            // already empty are dropped.
            List<String> buffer = replaceUnknownTokensInList(sequence, unkToken, word2Vec);

            if (buffer.size() > 0) {
                result.add(buffer);
            }
        }

        return result;
    }

    private static List<String> replaceUnknownTokensInList(List<String> data,
                                                           String unkToken,
                                                           Word2Vec word2Vec) {
        List<String> result = new ArrayList<>();

        for (String token : data) {
            String toAdd = token;

            // A negative index means the token is not in the Word2Vec vocabulary.
            if (word2Vec.indexOf(token) < 0) {
                toAdd = unkToken;
            }
            result.add(toAdd);
        }

        return result;
    }

    /**
     * Checks type kind - core or custom.
     *
     * @param token type
     * @return type kind
     */
    public static TypesKind getTokenType(@Nullable String token) {
        boolean isCore = Types.isJDKType(token);
        if (isCore) {
            return TypesKind.CORE;
        }
        return TypesKind.CUSTOM;
    }

    /**
     * Replaces custom types in {@code data} with {@code replacement} token.
     *
     * @param data        sequences of types
     * @param replacement token
     * @return sequences of types where all custom types replaced by {@code replacement} token
     */
    static List<List<String>> replaceCustomTypesWithToken(List<List<String>> data, String replacement) {
        // Unlike stripTypes, this keeps every sequence, including empty ones, and keeps their
        // lengths, so positions stay aligned with the input.
        List<List<String>> result = new ArrayList<>();
        for (List<String> list : data) {
            List<String> buffer = new ArrayList<>();
            for (String token : list) {
                if (getTokenType(token) == TypesKind.CORE) {
                    buffer.add(token);
                    continue;
                }
                buffer.add(replacement);
            }
            result.add(buffer);
        }
        return result;
    }

    static List<String> concatData(List<List<String>> data) {
        List<String> result = new ArrayList<>();
        for (List<String> list : data) {
            // Each sequence becomes one space-separated string.
            result.add(String.join(" ", list));
        }
        return result;
    }

    /**
     * A longer context keeps its last len items. A shorter one is padded at the end with padToken,
     * which may be null. len must not be negative.
     */
    public static List<String> padContext(@Nonnull List<String> context, int len, @Nullable String padToken) {
        Objects.requireNonNull(context);
        List<String> result = new ArrayList<>(context);

        if (result.size() == len) {
            return result;
        }

        if (result.size() > len) {
            return new ArrayList<>(result.subList(result.size() - len, result.size()));
        }

        while (result.size() != len) {
            result.add(padToken);
        }

        return result;
    }

    /**
     * Extracts prefixes of the short name for every type in {@code data}.
     *
     * @param data data
     * @param len  length of prefix to extract
     * @return prefixes
     */
    static List<String> extractPrefixes(List<List<String>> data, int len) {
        // Produces one entry per token, in the same flattened order as extractTargets and
        // extractPreviousTokens. A short name no longer than len is kept whole.
        List<String> result = new ArrayList<>();

        for (List<String> list : data) {
            for (String token : list) {
                TypeName typeName = TypeName.fromString(token);
                String shortName = typeName.getShortName();

                if (len < shortName.length()) {
                    result.add(shortName.substring(0, len));
                } else {
                    result.add(shortName);
                }
            }
        }

        return result;
    }

    /**
     * @param data data
     * @return {@code data} converts to 1D list
     */
    static List<String> extractTargets(List<List<String>> data) {
        List<String> result = new ArrayList<>();
        for (List<String> list : data) {
            result.addAll(list);
        }
        return result;
    }

    static List<String> extractPreviousTokens(List<List<String>> data) {
        List<String> result = new ArrayList<>();
        for (List<String> list : data) {
            for (int i = 0; i < list.size(); i += 1) {
                // The empty string marks the start of a sequence. BigramWithUnigramFallback treats
                // an empty previous type as "use single counts".
                if (i == 0) {
                    result.add("");
                } else {
                    result.add(list.get(i - 1));
                }
            }
        }
        return result;
    }

    public static List<String> getUniqueTypes(@Nonnull List<List<String>> data) {
        Objects.requireNonNull(data);
        // The HashSet removes duplicates, and the order of the returned list is unspecified.
        Set<String> result = new HashSet<>();

        for (List<String> list : data) {
            result.addAll(list);
        }

        return new ArrayList<>(result);
    }

    /**
     * Loads strings into string-boolean pairs.
     *
     * Input format:
     * {@code type:flag|flag|...}
     *
     * Example:
     * <pre>
     *     Object Proxy:0|1
     *     ArithmeticException:0|1
     *     </pre>
     *
     * @param strings strings to load
     * @return pairs of types and boolean vectors (corresponds to next columns)
     */
    static List<Pair<String, boolean[]>> loadFromStrings(String[] strings) {
        List<Pair<String, boolean[]>> records = new ArrayList<>();

        for (String ctxType : strings) {
            if (ctxType.isEmpty()) {
                continue;
            }

            // Only the first two parts are read, so anything after a second delimiter is ignored.
            // A record such as "X:" splits into one part, because trailing empty strings are
            // removed, and is skipped.
            String[] parts = ctxType.split(TYPE_RECORD_DELIMITER);

            if (parts.length < 2) {
                continue;
            }

            String[] flagStr = parts[1].split("\\|");
            boolean[] flags = new boolean[flagStr.length];

            for (int i = 0; i < flagStr.length; i += 1) {
                // Only the exact string "1" is true. For example, "0|1" gives [false, true].
                flags[i] = "1".equals(flagStr[i]);
            }

            records.add(
                    Pair.of(
                            parts[0].intern(),
                            flags
                    )
            );
        }

        return records;
    }
}
