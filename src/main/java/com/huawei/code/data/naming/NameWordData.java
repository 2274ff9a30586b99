/*
 * Pairs a word, fixed at construction, with four int counters named inField, inMethod, asFirst and
 * asLast. All counters start at zero. Callers raise a counter by one through its inc method or
 * overwrite it through its setter, and the class applies no checks or links between the counters.
 */
package com.huawei.code.data.naming;

import javax.annotation.Nullable;

public class NameWordData {
    private final String word;
    private int inField;
    private int inMethod;
    private int asFirst;
    private int asLast;

    /**
     * The word may be null. It is stored as given, and in that case toString prints it as null
     * inside the quotes.
     */
    public NameWordData(@Nullable String word) {
        this.word = word;
    }

    public void incFirst() {
        this.asFirst++;
    }

    public void incLast() {
        this.asLast++;
    }

    public void incField() {
        this.inField++;
    }

    public void incMethod() {
        this.inMethod++;
    }

    public String getWord() {
        return word;
    }

    public int getInField() {
        return inField;
    }

    public int getInMethod() {
        return inMethod;
    }

    public int getAsFirst() {
        return asFirst;
    }

    public int getAsLast() {
        return asLast;
    }

    public void setInField(int inField) {
        this.inField = inField;
    }

    public void setInMethod(int inMethod) {
        this.inMethod = inMethod;
    }

    public void setAsFirst(int asFirst) {
        this.asFirst = asFirst;
    }

    public void setAsLast(int asLast) {
        this.asLast = asLast;
    }

    @Override
    public String toString() {
        return "NameWordData{" +
            "word='" + word + '\'' +
            ", inField=" + inField +
            ", inMethod=" + inMethod +
            ", asFirst=" + asFirst +
            ", asLast=" + asLast +
            '}';
    }
}
