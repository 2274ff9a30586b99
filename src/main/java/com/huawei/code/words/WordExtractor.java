/*
 * Splits identifier-like text into words that the default embedding vocabulary can represent.
 * extractVectorWords first cuts the text at delimiters, case changes and digits. It runs each
 * piece through the overridable preprocess hook and keeps pieces that have a vector. A piece
 * without one goes to trySeparate, which recursively splits it into known prefixes and picks the
 * split that scores highest on unigram counts and piece lengths. Short resulting pieces are marked
 * with a trailing '~'.
 */
package com.huawei.code.words;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WordExtractor {
    /**
     * Loaded during class initialisation, so the first use of WordExtractor triggers reading the
     * default embedding file.
     */
    protected static final WVectors VECTORS = Word2VecManager.getDefault().defaultVectors();
    private final UnigramTable unigrams = UnigramTable.getInstance();

    List<String> extractVectorWords(String readLine) {
        List<String> words = separateWords(readLine);
        ArrayList<String> postProcess = new ArrayList<>();
        for (String w : words) {
            w = preprocess(w);
            // separateWords emits empty strings between adjacent delimiters, and they are dropped
            // here.
            if (w.isEmpty()) {
                continue;
            }
            boolean hasVector = VECTORS.hasVector(w);
            if (!hasVector) {
                List<String> trySeparate = trySeparate(VECTORS, w, unigrams, 0);
                // When no split is found, trySeparate returns the word itself as one element, so
                // this loop also handles that case; an empty result keeps the word unchanged.
                if (!trySeparate.isEmpty()) {
                    for (String m : trySeparate) {
                        // Pieces of three characters or fewer get '~' appended, so "getvalue"
                        // split into "get" and "value" yields "get~", "value".
                        if (m.length() <= 3) {
                            postProcess.add(m + '~');
                        } else {
                            postProcess.add(m);
                        }

                    }
                    continue;
                } else {
                    postProcess.add(w);
                    continue;
                }
            }
            postProcess.add(w);
        }
        return postProcess;
    }

    protected String preprocess(String w) {
        return w;
    }

    private static List<String> trySeparate(WVectors vectors, String w, UnigramTable unigrams, int level) {
        StringBuilder bld = new StringBuilder();
        ArrayList<List<String>> options = new ArrayList<>();
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            bld.append(c);
            String prefix = bld.toString();
            if (vectors.hasVector(prefix)) {
                // Only known prefixes longer than two characters are candidates.
                if (prefix.length() > 2) {
                    ArrayList<String> op = new ArrayList<>();
                    op.add(prefix);
                    String substring = w.substring(i + 1);
                    // A prefix covering the whole word forms a one-piece option, while a
                    // one-character remainder yields no option.
                    if (substring.length() > 0) {
                        if (substring.length() > 1) {
                            // if substring has only one char, separate is not allowed
                            List<String> trySeparate = trySeparate(vectors, substring, unigrams, level + 1);
                            if (trySeparate != null) {
                                op.addAll(trySeparate);
                                options.add(op);
                            }
                        }
                    } else {
                        options.add(op);
                    }
                }
            }
        }
        // For each piece, an option scores its unigram count (tried as given, then lowercased,
        // else 0, and fixed at 1 for pieces of three characters or fewer) plus its squared length,
        // so longer pieces dominate. For example, [get, value] with count(value)=C scores
        // (1+9)+(C+25).
        long max = 0;
        List<String> maxS = null;
        for (List<String> s : options) {
            long score = 0;
            for (String m : s) {
                if (m.length() < 2) {
                    // A piece shorter than two characters rejects the whole word, not just this
                    // option.
                    return Collections.emptyList();
                }
                Integer integer = unigrams.get(m);
                if (integer == null) {
                    integer = unigrams.get(StringUtils.lowerCase(m));
                }
                if (integer == null) {
                    integer = 0;
                }
                if (m.length() <= 3) {
                    integer = 1;
                }
                score += (integer + m.length() * m.length());
            }
            // The strict comparison keeps the earliest option, the one with the shorter first
            // prefix, on ties.
            if (score > max) {
                maxS = s;
                max = score;
            }
        }
        // With no option the word comes back unsplit as a one-element list.
        return Optional.ofNullable(maxS).orElse(Collections.singletonList(w));
    }

    private static List<String> separateWords(String readLine) {
        ArrayList<String> list = new ArrayList<>();
        StringBuilder cword = new StringBuilder();
        // Starting true keeps a leading capital from emitting an empty word first.
        boolean prevUpper = true;
        for (int i = 0; i < readLine.length(); i++) {
            char c = readLine.charAt(i);
            // Each delimiter closes the current word, even when it is empty.
            if (c == '-' || c == '_' || c == '/' || c == ':' || c == '$' || c == '.' || c == '@' || c == '#' || c == '{' || c == '}') {
                list.add(cword.toString());
                cword = new StringBuilder();
            } else {
                if (Character.isUpperCase(c)) {
                    // A capital after a lowercase letter starts a new word at the camelCase
                    // boundary.
                    if (!prevUpper) {
                        list.add(cword.toString());
                        cword = new StringBuilder();
                    }
                    prevUpper = true;
                } else {
                    // A lowercase letter after a run of capitals moves the last capital into the
                    // new word, so "HTTPResponse" gives "HTTP" then "Response".
                    if (cword.length() > 1 && prevUpper && !Character.isDigit(c)) {
                        String substring = cword.substring(0, cword.length() - 1);
                        list.add(substring);
                        String sm = cword.substring(cword.length() - 1, cword.length());
                        cword = new StringBuilder();
                        cword.append(sm);
                    }
                    prevUpper = false;
                }
                // A digit after other characters closes the word and is itself discarded, while a
                // digit at the start of an empty word is kept, so "abc12" gives "abc" and "2".
                if (Character.isDigit(c) && cword.length() > 0) {
                    list.add(cword.toString());
                    cword = new StringBuilder();
                } else {
                    cword.append(c);
                }
            }
        }
        if (cword.length() > 0) {
            list.add(cword.toString());
        }
        return list;
    }

}
