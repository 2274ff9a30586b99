/*
 * Compares two sets of prediction results entry by entry, by list position, and reports which
 * entries switched between correct and incorrect. The constructor walks both lists only up to the
 * shorter length, so entries present in just one set are ignored. print then writes the old and
 * new success rates, followed by the entries that got worse and those that got better.
 */
package com.huawei.code.data.collection.diff;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * diff for two prediction comparisons
 */
public class ComparisonsDiff {

    private final PredictionComparisons old;
    private final PredictionComparisons newC;

    /**
     * Entries that were wrong before and are right now go in toCorrect, and the reverse go in
     * toBad; both are filled only in the constructor and hold the entries from the new set.
     */
    protected List<PredictionComparison> toCorrect = new ArrayList<>();
    protected List<PredictionComparison> toBad = new ArrayList<>();

    ComparisonsDiff(@Nonnull PredictionComparisons oldComparisons, @Nonnull PredictionComparisons newComparisons) {
        Objects.requireNonNull(newComparisons);
        Objects.requireNonNull(oldComparisons);

        this.old = oldComparisons;
        this.newC = newComparisons;
        // Entries are paired by index, so the same method use must sit at the same position in
        // both runs; for example, an old size of 5 and a new size of 7 compares indices 0 to 4
        // only.
        for (int i = 0; i < Math.min(oldComparisons.comparisons.size(), newComparisons.comparisons.size()); i++) {
            PredictionComparison fp = oldComparisons.comparisons.get(i);
            PredictionComparison sp = newComparisons.comparisons.get(i);
            if (fp.isWasCorrect() != sp.isWasCorrect()) {
                if (sp.isWasCorrect()) {
                    toCorrect.add(sp);
                } else {
                    toBad.add(sp);
                }
            }
        }
    }

    /**
     * prints result to the stream
     *
     * @param stream the stream the result is printed to
     */
    void print(PrintStream stream) {
        // The percentages divide by the list size, so an empty set prints NaN.
        stream.println("Was percent:" + old.percentCorrect() + ": all correct:" + old.percentAllCorrect());
        stream.println("Now percent:" + newC.percentCorrect() + ": all correct:" + newC.percentAllCorrect());
        stream.println("Improvements:" + toCorrect.size() + ", Worsements:" + toBad.size());
        stream.println("Became worse:");
        for (PredictionComparison comparison : toBad) {
            // Each line is built from the new entry, so the suggestion shown is the new one.
            stream.println(comparison.getBase() + ":" + comparison.getMethodName() + ":" + Arrays.toString(
                    comparison.getArguments()) + "->" + comparison.getResultType() + ":" + comparison.getSuggestion());
        }
        stream.println("Became better:");
        for (PredictionComparison comparison : toCorrect) {
            stream.println(comparison.getBase() + ":" + comparison.getMethodName() + ":" + Arrays.toString(
                    comparison.getArguments()) + "->" + comparison.getResultType() + ":" + comparison.getSuggestion());
        }
    }

}
