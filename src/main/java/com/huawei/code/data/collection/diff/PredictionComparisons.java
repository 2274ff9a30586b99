package com.huawei.code.data.collection.diff;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.data.collection.services.MethodUse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * this class holds all prediction comparisons for a given version of the algorithm
 */
public class PredictionComparisons implements Serializable {
    /**
     * This field is package-private because the diff reads entries by index; their order is the
     * recording order.
     */
    List<PredictionComparison> comparisons = new ArrayList<>();

    private static final long serialVersionUID = -945792416110740630L;

    /**
     * records a proposals
     *
     * @param use         method use that was the source of the prediction
     * @param suggestions suggstions from the data collection and prediction run
     */
    void record(MethodUse use, List<ISuggestion> suggestions) {
        // Only the first suggestion is kept, and an empty list becomes null, which is recorded as
        // nothing suggested. The size before the add becomes the entry's number, so numbers match
        // list positions.
        comparisons.add(new PredictionComparison(comparisons.size(), use,
                suggestions.stream().findFirst().orElse(null)));
    }

    /**
     * percent of the stored comparisons that had a correct method name
     *
     * @return percent of correct predictions
     */
    public double percentCorrect() {
        int correct = 0;
        for (PredictionComparison comparison : comparisons) {
            if (comparison.isWasCorrect())
                correct++;
        }
        // This returns a fraction: 3 correct out of 4 gives 0.75. With no comparisons, the result
        // is 0.0 / 0 and therefore NaN.
        return (double) correct / comparisons.size();
    }

    /**
     * percent of the stored comparisons that had a correct method name and correct arguments
     *
     * @return percent of correct predictions
     */
    public double percentAllCorrect() {
        int correct = 0;
        for (PredictionComparison comparison : comparisons) {
            if (comparison.isWasFullyCorrect())
                correct++;
        }
        // This has the same range and empty-list behaviour as percentCorrect; it is never above
        // it, because full correctness implies correctness.
        return (double) correct / comparisons.size();
    }

    /**
     * serialises the current state to a file
     *
     * @param file filename
     */
    void save(String file) {
        // The object is serialised in memory first, so a serialisation failure never leaves a
        // partly written file.
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream outputStream = new ObjectOutputStream(byteArrayOutputStream);) {
            outputStream.writeObject(this);
            FileUtils.writeByteArrayToFile(new File(file), byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * loads its contents From a file
     *
     * @param file filename
     * @return loaded PredictionComparisons
     */
    static PredictionComparisons load(String file) {
        return (PredictionComparisons) ObjectUtil.loadFromFile(new File(file));
    }

    /**
     * prints the current state to a human redabale format
     *
     * @param absolutePath filename
     */
    void toTxt(String absolutePath) {
        // Only a failure to open the file is reported; PrintWriter drops later write errors
        // silently.
        try (PrintWriter writer = new PrintWriter(absolutePath)) {
            writer.println("Nothing predicted");
            comparisons.stream().filter(PredictionComparison::isNothingSuggested).forEach(
                    comparison -> writer.println(
                            comparison.getBase() + ":" + comparison.getMethodName() + ":" + Arrays.toString(
                                    comparison.getArguments())));
            writer.println("Wrong predictions");
            // Entries with nothing suggested are also wrong, so they are listed in both sections.
            // Sorting throws an exception if any method name is null.
            comparisons.stream().sorted(Comparator.comparing(PredictionComparison::getMethodName))
                    .filter(comparison -> !comparison.isWasCorrect()).forEach(
                    comparison -> writer.println(
                            comparison.getBase() + ":" + comparison.getMethodName() + ":" + Arrays.toString(
                                    comparison.getArguments()) + ":" + comparison.getSuggestion()));
        } catch (FileNotFoundException e) {
            UsageDataService.reportError(e);
        }

    }

}
