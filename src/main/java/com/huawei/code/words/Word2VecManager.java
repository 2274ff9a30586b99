/*
 * Finds embedding files in a "wvectors" folder under the default configuration area and loads them
 * on demand as WVectors, through one shared manager instance. getVectors resolves "*" to the first
 * sorted non-.bld file, loads it once and caches the result by name. getDimensionality scans the
 * same folder once: it downloads a default file if the folder is empty, deletes archives, and
 * reads each file's header to record its dimension. The static distance methods use the default
 * vectors to compare two words by cosine over their full feature arrays.
 */
package com.huawei.code.words;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class Word2VecManager {
    private final File word2VecFolder;
    /**
     * Lazily filled map from file name to dimension, where null means not yet scanned;
     * LinkedHashMap keeps the sorted scan order, with "*" added last.
     */
    public Map<String, Integer> dimensions;

    Word2VecManager() {
        String defaultConfigurationArea = ModelExecutor.getDefaultConfigurationArea();
        word2VecFolder = new File(defaultConfigurationArea, "wvectors");
    }

    /**
     * Cache of loaded vectors keyed by the resolved file name; a failed load is stored as null, so
     * it is not retried.
     */
    private final Map<String, WVectors> vectors = new HashMap<>();

    public WVectors defaultVectors() {
        return getVectors("*");
    }

    WVectors getVectors(String name) {
        if (name.equals("*")) {
            // "*" resolves to the first non-.bld name in sorted order, as in getDimensionality.
            // An empty or missing folder resolves to "".
            name = Arrays.stream(ArrayUtils.nullToEmpty(word2VecFolder.list())).filter(x -> !x.endsWith(".bld")).sorted().findFirst().orElse("");
        }
        if (vectors.containsKey(name)) {
            return vectors.get(name);
        }
        WVectors wVectors = null;
        try {
            // unigramNum 0 means no unigram slots, so getWordVector arrays from these vectors are
            // len + 5 long.
            wVectors = new WVectors(new File(word2VecFolder, name).getCanonicalPath(), null, 0);
        } catch (IOException e) {
            // Only a failure to resolve the canonical path is caught here; read errors inside
            // WVectors surface as IllegalStateException.
            LoggerFactory.getLogger(Word2VecManager.class).error(e.getMessage());
        }
        vectors.put(name, wVectors);
        return wVectors;
    }

    static double distance(String s1, String s2) {
        WVectors defaultVectors = Word2VecManager.getDefault().defaultVectors();
        if (defaultVectors == null) {
            throw new IllegalStateException("Unable to get default vectors.");
        }
        // Both arrays come from the same WVectors and have equal length, so the flag slots take
        // part in the cosine too.
        return distance(defaultVectors.getWordVector(s1), defaultVectors.getWordVector(s2));
    }

    /**
     * Returns 1.0 when either array is null; otherwise the loop runs over the first array, so the
     * second must be at least as long.
     */
    static double distance(float[] wordVector, float[] wordVector1) {
        if (wordVector == null || wordVector1 == null) {
            return 1.0;
        }
        double n1 = norm(wordVector);
        double n2 = norm(wordVector1);
        double mm = 0;
        for (int i = 0; i < wordVector.length; i++) {
            mm += wordVector[i] * wordVector1[i];
        }
        return (mm) / (n1 * n2);
    }

    private static double norm(float[] s) {
        double ss = 0;
        for (float v : s) {
            ss += v * v;
        }
        return Math.sqrt(ss);
    }


    /**
     * Scans once per manager: later calls only read the cached map until dimensions is reset.
     */
    int getDimensionality(String vectorName) {
        if (dimensions == null) {
            dimensions = new LinkedHashMap<>();
            String[] files = ArrayUtils.nullToEmpty(word2VecFolder.list());
            if (ArrayUtils.isEmpty(files)) {
                try {
                    // forceMkdir creates the folder before the download writes into it; download
                    // itself logs failures and does not throw.
                    FileUtils.forceMkdir(word2VecFolder);
                    System.out.println("Pretrained  wordvectors not found! Downloading lex vectors...");
                    File file = new File(word2VecFolder, "glove.6B.50d.txt");
                    download("https://www.kaggle.com/rtatman/glove-global-vectors-for-word-representation/downloads/glove.6B.50d.txt", file);
                    files = ArrayUtils.nullToEmpty(word2VecFolder.list());
                } catch (Exception e) {
                    throw new IllegalStateException("Can not download ww", e);
                }
            }
            // .bld files are skipped, and sorting matches the order getVectors uses to resolve
            // "*".
            List<String> collect = Arrays.stream(files).filter(x -> !x.endsWith(".bld")).sorted().collect(Collectors.toList());
            for (String s : collect) {
                try {
                    if (s.endsWith(".gzip")) {
                        FileUtils.forceDelete(new File(word2VecFolder, s));
                        // After deleting an archive the map is cleared and the scan restarts,
                        // because the listing in files is now stale; each restart removes one
                        // archive, so the recursion depth is bounded by the number of archives.
                        dimensions = null;
                        return getDimensionality(vectorName);
                    }
                    if (s.endsWith(".zip")) {
                        FileUtils.forceDelete(new File(word2VecFolder, s));
                        dimensions = null;
                        return getDimensionality(vectorName);
                    }
                    String readFirstLineFromFile = readFirstLineFromFile(new File(word2VecFolder, s));
                    if (StringUtils.isEmpty(readFirstLineFromFile)) {
                        continue;
                    }
                    // The first line is read as a header whose second token is the dimension, so
                    // "400000 50" records 50; files whose first line is empty or has only one
                    // token are left out.
                    String[] split = readFirstLineFromFile.split(" ");
                    if (split.length < 2) {
                        continue;
                    }
                    dimensions.put(s, Integer.parseInt(split[1]));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // "*" mirrors the first sorted file, and if that file was left out "*" maps to null.
            dimensions.put("*", dimensions.get(collect.get(0)));
        }
        return dimensions.get(vectorName);
    }

    private static void download(String url, File destination) {
        try {
            Utils.FileDownloader.download(url, destination.getCanonicalPath());
        } catch (Exception exception) {
            LoggerFactory.getLogger(Word2VecManager.class).error("Couldn't download URL: {}", url, exception);
        }
    }

    private static String readFirstLineFromFile(File path) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            return br.readLine();
        }
    }

    private static class LazyHolder {
        /**
         * The holder class is initialised on the first getDefault call, and JVM class
         * initialisation builds the instance only once.
         */
        private static final Word2VecManager INSTANCE = new Word2VecManager();
    }

    public static Word2VecManager getDefault() {
        return LazyHolder.INSTANCE;
    }
}
