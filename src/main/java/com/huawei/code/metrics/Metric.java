/*
 * Computes two evaluation numbers for type predictions. One is a 0-or-1 hit telling whether the
 * answer is among the first topN predictions. The other is the shares of target tokens that are,
 * or are not, the unknown token.
 */
package com.huawei.code.metrics;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/***
 * Accuracy metrics.
 */
public class Metric {

    static int topNAcc(List<String> predictions, String answer, int topN) {
        List<String> candidates;
        // When the list is no longer than topN, the whole list is searched; for example, 3
        // predictions with topN 5 takes no sublist.
        if (predictions.size() > topN) {
            candidates = predictions.subList(0, topN);
        } else {
            candidates = predictions;
        }
        return (candidates.contains(answer)) ? 1 : 0;
    }

    static Pair<Double, Double> getTypesFraction(List<String> target, String unkToken) {
        int coreNum = 0;
        int customNum = 0;
        for (String t : target) {
            if (t.equals(unkToken)) {
                customNum += 1;
                continue;
            }
            coreNum += 1;
        }
        // An empty target divides 0 by 0 in double arithmetic, giving NaN for both shares.
        return Pair.of((double) coreNum / target.size(), (double) customNum / target.size());
    }
}
