package com.huawei.code.data.collection.diff;

import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.data.collection.services.MethodUse;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.LoggerFactory;

/**
 * Logs a prediction of comparisons
 */
public class ComparisonLogs {

    /**
     * Must not be null; every log and data file is written directly into this folder.
     */
    private final File dir;
    /**
     * Grows with every append and is never cleared, so each commit saves all records since
     * construction.
     */
    private final PredictionComparisons current = new PredictionComparisons();

    /**
     * creates the log folder if it does not exist yet
     *
     * @param dir folder with existing proposals
     */
    public ComparisonLogs(@Nonnull File dir) {
        Objects.requireNonNull(dir);
        this.dir = dir;
        try {
            // A failure here is only logged, so a missing folder shows up later as an exception
            // from update.
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            LoggerFactory.getLogger(ComparisonLogs.class).error(e.getMessage(), e);
        }
    }

    /**
     * writes a diff log against the newest saved comparisons and saves the given comparisons
     *
     * @param comparisons resulting changes from earlier predictions
     */
    public void update(@Nonnull PredictionComparisons comparisons) {
        Objects.requireNonNull(comparisons);
        try {
            File child = null;
            for (File file : ArrayUtils.nullToEmpty(dir.listFiles(), File[].class)) {
                // Only saved ".dat" snapshots count as earlier runs. Of those, the most recently
                // modified wins, and on equal times the first one listed is kept.
                if (file.getName().endsWith(".dat")) {
                    if (child == null)
                        child = file;
                    else if (child.lastModified() < file.lastModified()) {
                        child = file;
                    }
                }
            }
            // On the first run there is no earlier snapshot, so no diff log is written and only
            // the new data is saved.
            if (child != null && child.exists()) {
                String childPath = child.getCanonicalPath();
                PredictionComparisons old = PredictionComparisons.load(childPath);
                ComparisonsDiff comparisonsDiff = new ComparisonsDiff(old, comparisons);
                Date date = new Date();
                // A colon or slash cannot appear in a file name, so each becomes a dot. The short
                // format stops at minutes, so two updates in the same minute overwrite the same
                // log.
                File file = new File(dir, "log" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(date).replaceAll("[:/]", ".") + ".txt");
                try (PrintStream stream = new PrintStream(file)) {
                    comparisonsDiff.print(stream);
                }
            }
            // The snapshot is saved only after the diff, so the diff compares against the previous
            // run and not against itself.
            File newTxt = new File(dir, "dta" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date()).replaceAll("[:/]", ".") + ".txt");
            comparisons.toTxt(newTxt.getCanonicalPath());
            File newData = new File(dir, "dta" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date()).replaceAll("[:/]", ".") + ".dat");
            comparisons.save(newData.getCanonicalPath());
        } catch (Exception e) {
            // Every failure, including I/O and load errors, reaches the caller as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * appends a proposals
     *
     * @param use         the method call that was given to data collection
     * @param suggestions the proposals that were computed for the into method use
     */
    public void append(@Nonnull MethodUse use, @Nonnull List<ISuggestion> suggestions) {
        Objects.requireNonNull(use);
        Objects.requireNonNull(suggestions);
        current.record(use, suggestions);
    }

    /**
     * calls update with the current prediction data
     */
    public void commit() {
        update(current);
    }

}
