/*
 * Java-serialization helpers for single objects. Every read path ends in loadFromStream, which
 * wraps the stream in SecureObjectInputStream so only allow-listed class names resolve; file
 * loading first checks the name through validPath. Strict methods wrap checked failures in
 * IllegalStateException, while the Quietly variants catch any exception, report it as usage data
 * and return null.
 */
package com.huawei.code.complete.util;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectUtil {

    /**
     * Returns null on any failure, including a missing file, a rejected name or a class outside
     * the allow-list.
     */
    public static <T> T loadFromFileQuietly(@Nonnull File filePath) {
        Objects.requireNonNull(filePath);
        try {
            return loadFromFile(filePath);
        } catch (Exception e) {
            UsageDataService.reportError(e);
            return null;
        }
    }

    /**
     * Loads and deserializes object from file
     *
     * @param filePath File path to load object from
     * @return new de-serialized object from file
     * @throws IllegalStateException if any exception caused during loading
     */
    public static <T> T loadFromFile(@Nonnull File filePath) {
        Objects.requireNonNull(filePath);
        try {
            // The opened FileInputStream is closed by loadFromStream.
            return loadFromStream(new FileInputStream(validPath(filePath)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T loadFromStreamQuietly(@Nonnull InputStream inputStream){
        Objects.requireNonNull(inputStream);
        try {
            return loadFromStream(inputStream);
        } catch (Exception e) {
            UsageDataService.reportError(e);
            return null;
        }
    }

    /**
     * Loads an object from stream
     *
     * @param inputStream Stream with serialized object
     * @return new de-serialized object from stream
     * @throws IllegalStateException if any exception occurred during loading
     */
    public static <T> T loadFromStream(@Nonnull InputStream inputStream) {
        Objects.requireNonNull(inputStream);
        // Closing the buffered wrapper also closes the caller's stream, so this call consumes and
        // owns it.
        try (InputStream buf = new BufferedInputStream(inputStream);
             SecureObjectInputStream input = new SecureObjectInputStream(buf)) {
            // The cast is unchecked; a mismatch with T shows up as ClassCastException where the
            // caller uses the result.
            return (T) readObject(input);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object readObject(@Nonnull SecureObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        Objects.requireNonNull(objectInputStream);
        return objectInputStream.readObject();
    }

    /**
     * Save object to the file path
     *
     * @param filePath File Path
     * @throws IllegalStateException if IO exception occurred when writing file
     */
    public static void saveToFile(@Nonnull Object object, @Nonnull String filePath) {
        // Creates or truncates the file and writes with a plain ObjectOutputStream, so every class
        // in the graph must be Serializable and must pass the allow-list to be read back.
        Objects.requireNonNull(object);
        Objects.requireNonNull(filePath);
        try (OutputStream fOut = new FileOutputStream(filePath);
             ObjectOutputStream oOut = new ObjectOutputStream(fOut)) {
            oOut.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File validPath(File filePath) {
        // A substring test on the last path component, so a name like model..v2.ser is rejected
        // too.
        if (filePath.getName().contains("..")) {
            throw new IllegalArgumentException("Invalid filePath: " + filePath.getName());
        }
        return filePath;
    }

    public static class SecureObjectInputStream extends ObjectInputStream {
        private static final Logger logger = LoggerFactory.getLogger(SecureObjectInputStream.class);
        /**
         * Name prefixes resolveClass accepts: object arrays, int arrays, and the java. and
         * com.huawei.code. packages.
         */
        private static final List<String> ALLOWS = Arrays.asList("[L", "[I", "java.", "com.huawei.code.");

        public SecureObjectInputStream(@Nullable InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            // For example java.util.HashMap passes, while long[] (descriptor [J) or another
            // package is refused with ClassNotFoundException, which loadFromStream turns into
            // IllegalStateException.
            if (ALLOWS.stream().noneMatch(c -> desc.getName().startsWith(c))) {
                logger.error("Class {} is not allowe to deserialization. Add into ALLOWS list if required.", desc.getName());
                throw new ClassNotFoundException(desc.getName() + " not found");
            }
            return super.resolveClass(desc);
        }
    }
}
