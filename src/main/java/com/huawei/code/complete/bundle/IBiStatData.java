package com.huawei.code.complete.bundle;

/**
 * Interface representing counts of facts that actions were performed
 * based on 3 arguments that identify such action. E.g if we had stats about pairs of
 * letters occuring in the words of english language, category would be the first letter, action is the second letter and
 * label is the value of fact.
 */
public interface IBiStatData {
    /**
     * Returns the recorded count for the given category, action and label.
     */
    int getCount(String category, String action, String label);
}
