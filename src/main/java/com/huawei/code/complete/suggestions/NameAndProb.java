package com.huawei.code.complete.suggestions;

/**
 * A proposed name with its probability. The natural order is the most probable first.
 */
public class NameAndProb implements Comparable<NameAndProb> {
    public final String name;

    public final float prob;

    public NameAndProb(String name, float prob) {
        this.name = name;
        this.prob = prob;
    }

    @Override
    public int compareTo(NameAndProb o) {
        return Float.compare(o.prob, prob);
    }

    @Override
    public String toString() {
        return name + ":" + prob;
    }
}
