/*
 * Loads a word-embedding text file into memory and turns words into fixed-length feature arrays.
 * The constructor reads each line as a word followed by space-separated numbers into w and records
 * the longest row in len. When a unigram source is given, it also numbers the most frequent
 * unigrams so they can fill one-hot slots. hasVector, onlyVector and getWordVector look a form up
 * as given and then lowercased. getWordVector appends unigram and surface-shape features after the
 * embedding, and distance compares two embeddings by cosine.
 */
package com.huawei.code.words;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class WVectors implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int FEATURE_COUNT = 5;     // 5 syntax features
    /**
     * Maps each word to its row as read; rows may differ in length, since len only tracks the
     * longest.
     */
    protected Map<String, float[]> w = new HashMap<>();
    /**
     * Top unigrams mapped to their rank 0..n-1, used as offsets into the one-hot block that
     * follows the embedding.
     */
    protected Map<String, Integer> unigram = new HashMap<>();
    private int len;
    private final int unigramNum;

    public int getLen() {
        return len;
    }

    public Collection<String> getKeys() {
        return w.keySet();
    }

    public WVectors(@Nonnull String path, @Nullable String unigrams, int unigramNum) {
        Objects.requireNonNull(path);
        try (Reader reader = new FileReader(path);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            len = 0;
            this.unigramNum = unigramNum;
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                // Tokens are separated by single spaces; a line holding only a word yields an
                // empty row.
                String[] split = readLine.split(" ");
                String word = split[0];
                float[] rs = new float[split.length - 1];
                // len is the widest row seen, so every array built later has room for any stored
                // row.
                len = Math.max(len, rs.length);
                for (int i = 1; i < split.length; i++) {
                    rs[i - 1] = (float) Double.parseDouble(split[i].trim());
                }
                w.put(word, rs);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("Word Vectors loaded from:" + path + " size:" + len);
        if (unigrams != null) {
            String[] topN = new UnigramTable(unigrams).topN(unigramNum);
            for (String s : topN) {
                // Each new key gets the current map size, so ranks run 0, 1, 2, ... in topN order.
                unigram.put(s, unigram.size());
            }
        }
    }

    public boolean hasVector(@Nonnull String form) {
        Objects.requireNonNull(form);
        return w.containsKey(form) || w.containsKey(StringUtils.lowerCase(form));
    }

    /**
     * Returns the stored row itself; an unknown form gets a fresh zero array of length len.
     */
    public float[] onlyVector(@Nonnull String form) {
        Objects.requireNonNull(form);
        float[] result = w.get(form);
        if (result == null){
            result = w.get(StringUtils.lowerCase(form));
        }
        if (result == null) {
            result = new float[len];
        }
        return result;
    }

    public float[] getWordVector(@Nonnull String form) {
        Objects.requireNonNull(form);
        // Layout: [0,len) embedding, then unigramNum one-hot slots, then five flags: unknown word,
        // leading uppercase, leading digit, leading letter, empty form. With len=50 and
        // unigramNum=0 the array has 55 slots, and a known form "Paris" sets slots 51 and 53.
        float[] sm = new float[len + unigramNum + FEATURE_COUNT];
        float[] ds = w.get(form);
        if (ds == null) {
            ds = w.get(StringUtils.lowerCase(form));
        }
        if (ds != null) {
            System.arraycopy(ds, 0, sm, 0, ds.length);
        }
        if (unigram != null) {
            // The unigram slot is looked up with the exact form only, unlike the embedding lookup.
            Integer integer = unigram.get(form);
            if (integer != null) {
                sm[len + integer] = 1f;
            }
        }
        if (ds == null) {
            sm[len + unigramNum] = 1f;
        }
        if (form.length() > 0) {
            char charAt = form.charAt(0);
            sm[len + unigramNum + 1] = (Character.isUpperCase(charAt)) ? 1f : 0f;
            sm[len + unigramNum + 2] = Character.isDigit(charAt) ? 1f : 0f;
            sm[len + unigramNum + 3] = Character.isAlphabetic(charAt) ? 1f : 0f;
        } else {
            sm[len + unigramNum + 4] = 1f;
        }
        return sm;
    }

    public double distance(@Nonnull String base, @Nonnull String another) {
        float[] baseVector = onlyVector(base);
        float[] anotherVector = onlyVector(another);
        double n1 = norm(anotherVector);
        double n2 = norm(baseVector);
        double mm = 0;
        // Only the shared prefix of the two rows is multiplied, while each norm covers its full
        // row.
        for (int i = 0; i < Math.min(anotherVector.length, baseVector.length); i++) {
            mm += anotherVector[i] * baseVector[i];
        }
        // The result is the cosine of the angle between the rows: 1 for the same direction, 0 for
        // orthogonal rows.
        return (mm) / (n1 * n2);
    }

    private static double norm(float[] s) {
        double ss = 0;
        for (int i = 0; i < s.length; i++) {
            ss += s[i] * s[i];
        }
        return Math.sqrt(ss);
    }
}
