/*
 * Checks that Word2VecManager's default vectors come from wvectors/small.txt under the directory
 * named by the "congigArea" system property, and how WVectors answers lookups, feature vectors and
 * distances. The file holds four words with three-dimensional embeddings; the property is set once
 * before all tests and cleared after them.
 */
package com.huawei.code.words;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordVectorsTest {
    @TempDir
    static Path configArea;

    @BeforeAll
    static void putVectorFile() throws IOException {
        Path folder = Files.createDirectories(configArea.resolve("wvectors"));
        Files.writeString(folder.resolve("small.txt"), "list 1 0 0\narray 2 0 0\nmap 0 3 0\nkey 0 1 1\n");
        System.setProperty("congigArea", configArea.toString());
    }

    @AfterAll
    static void dropConfigurationArea() {
        System.clearProperty("congigArea");
    }

    @Test
    void defaultVectorsAreReadFromTheConfigurationArea() {
        WVectors vectors = Word2VecManager.getDefault().defaultVectors();
        // A second call returns the same instance rather than a new one.
        assertSame(vectors, Word2VecManager.getDefault().defaultVectors());

        assertTrue(vectors.hasVector("map"));
        assertTrue(vectors.hasVector("Map"));
        assertFalse(vectors.hasVector("set"));
        // embedding, then the no-vector, upper-case, digit, alphabetic and empty flags
        assertArrayEquals(new float[] {0, 3, 0, 0, 1, 0, 1, 0}, vectors.getWordVector("Map"));
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 1, 0}, vectors.getWordVector("set"));
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, 1}, vectors.getWordVector(""));
        // The results follow the cosine between embeddings: list (1,0,0) and array (2,0,0) give 1,
        // orthogonal list and map give 0, map (0,3,0) and key (0,1,1) give 3/(3·√2) = √0.5.
        assertEquals(1.0, vectors.distance("list", "array"), 1e-9);
        assertEquals(0.0, vectors.distance("list", "map"), 1e-9);
        assertEquals(Math.sqrt(0.5), vectors.distance("map", "key"), 1e-6);
    }
}
