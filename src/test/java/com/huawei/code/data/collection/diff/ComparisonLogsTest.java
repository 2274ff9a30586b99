/*
 * Tests ComparisonLogs, which records method uses with the engine's predictions, saves them as a
 * snapshot and logs how the run compares with an earlier snapshot. The predictions are computed
 * once, with origin storing switched on only for that call. A commit on an empty folder writes a
 * .dat snapshot and a .txt report, and a later run logs its difference from that snapshot. The
 * second test builds snapshots directly with PredictionComparisons and back-dates their
 * modification times, so it can check which snapshot the diff is taken against.
 */
package com.huawei.code.data.collection.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.ContextType;
import com.huawei.code.complete.remote.server.TestServer;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;
import com.huawei.code.complete.suggestions.impl.SuggestionService;
import com.huawei.code.data.collection.services.MethodUse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComparisonLogsTest {

    /** The call int n = name.length() in void bar() of com.example.Foo, as data collection records it. */
    private static final MethodUse USE = (MethodUse) MethodUse.builder().withMethodName("length").withBaseName("name")
            .withBaseType("java.lang.String").withResultType("int").withResultName("n")
            .withContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN).withScope(TestServer.scopeOfBar("name", "java.lang.String"))
            .withPrefix("len").create();
    /** What the engine proposes for it, with the origins that data collection keeps. */
    private static List<ISuggestion> predicted;

    @BeforeAll
    static void predict() {
        // setStoreOrigin is static, so the finally sets it back to false even if suggest throws.
        InvocationSuggestion.setStoreOrigin(true);
        try {
            predicted = new SuggestionService().suggest(USE);
        } finally {
            InvocationSuggestion.setStoreOrigin(false);
        }
        // The first suggestion must be length() for the use to count as correctly predicted.
        assertEquals("length()", predicted.get(0).suggestionString());
    }

    private static List<String> names(Path dir) {
        // listFiles gives no order, so names are sorted; for two files with one base name, .dat
        // sorts before .txt.
        return Arrays.stream(dir.toFile().listFiles()).map(File::getName).sorted().collect(Collectors.toList());
    }

    private static String log(Path dir) throws Exception {
        // Exactly one log file is expected; the folder listing is the failure message.
        File[] logs = dir.toFile().listFiles((d, name) -> name.startsWith("log"));
        assertEquals(1, logs.length, names(dir).toString());
        return Files.readString(logs[0].toPath());
    }

    @Test
    void commitWritesADatedSnapshotAndTheNextRunItsDiffAgainstIt(@TempDir Path dir) throws Exception {
        ComparisonLogs first = new ComparisonLogs(dir.toFile());
        // With no earlier snapshot, the commit writes only the snapshot and the report, with no
        // log.
        first.append(USE, predicted);
        first.commit();
        List<String> files = names(dir);
        assertEquals(2, files.size(), files.toString());
        assertTrue(files.get(0).startsWith("dta") && files.get(0).endsWith(".dat"), files.toString());
        assertTrue(files.get(1).startsWith("dta") && files.get(1).endsWith(".txt"), files.toString());
        // Both section headings appear with nothing under them.
        assertEquals(List.of("Nothing predicted", "Wrong predictions"), Files.readAllLines(dir.resolve(files.get(1))));

        ComparisonLogs second = new ComparisonLogs(dir.toFile());
        // The same use, now with nothing predicted: the correct share falls from 1.0 to 0.0, which
        // is one worsening.
        second.append(USE, List.of());
        second.commit();
        String log = log(dir);
        assertTrue(log.contains("Was percent:1.0: all correct:1.0"), log);
        assertTrue(log.contains("Now percent:0.0: all correct:0.0"), log);
        assertTrue(log.contains("Improvements:0, Worsements:1"), log);
        // The worsened use is written as base type:method:parameter list->result type.
        assertTrue(log.contains("Became worse:" + System.lineSeparator() + "java.lang.String:length:[]->int:" + System.lineSeparator()), log);
    }

    /**
     * Saves a snapshot holding the one use, then back-dates its modification time by age ms; the
     * assert fails if the file system rejects the new time.
     */
    private static void snapshot(Path dir, String name, List<ISuggestion> suggestions, long age) {
        PredictionComparisons comparisons = new PredictionComparisons();
        comparisons.record(USE, suggestions);
        File file = dir.resolve(name).toFile();
        comparisons.save(file.getPath());
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
    }

    @Test
    void theDiffIsTakenAgainstTheMostRecentlyModifiedSnapshotOnly(@TempDir Path dir) throws Exception {
        // Two runs in separate folders swap which snapshot is newer.
        for (boolean predictedIsNewer : new boolean[] {false, true}) {
            Path run = Files.createDirectory(dir.resolve("run" + predictedIsNewer));
            // The newer snapshot is 10 s old and the older one 20 s old.
            snapshot(run, "predicted.dat", predicted, predictedIsNewer ? 10_000 : 20_000);
            snapshot(run, "missed.dat", List.of(), predictedIsNewer ? 20_000 : 10_000);
            // newer than both, but no snapshot
            Files.writeString(run.resolve("notes.txt"), "not a snapshot");

            PredictionComparisons current = new PredictionComparisons();
            current.record(USE, predicted);
            // The current run predicts correctly; update compares it with the newest .dat and
            // skips notes.txt even though that file is newer.
            new ComparisonLogs(run.toFile()).update(current);
            String log = log(run);
            // Against the predicted snapshot nothing changes; against the missed one the correct
            // share was 0.0, so this run is one improvement.
            assertTrue(log.contains(predictedIsNewer ? "Was percent:1.0" : "Was percent:0.0"), log);
            assertTrue(log.contains(predictedIsNewer ? "Improvements:0, Worsements:0" : "Improvements:1, Worsements:0"), log);
        }
    }
}
