package com.huawei.code.complete.util;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

public class TempFileUtil {
    private static File rootTempFolder;
    static {
        try {
            rootTempFolder = Files.createTempDirectory("smartassist").toFile();

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    FileUtils.forceDelete(rootTempFolder);
                } catch (IOException e) {
                    UsageDataService.reportError(e);
                }
            }, "SmartAssist Cleanup"));
        } catch (IOException e) {
            UsageDataService.reportError(e);
        }
    }

    /**
     * Creates temporary file in the HiCode temp directory
     * @param preffix temporary file name preffix
     * @return new empty temporary file, ready to write
     * @throws IllegalStateException if failed to create temp file
     */
    public static File createTempFile(@Nullable String preffix) {
        // An empty suffix gives no extension; a null suffix would make the JDK use '.tmp'.
        return createTempFile(preffix, "");
    }

    /**
     * Creates temporary file in the HiCode temp directory
     * @param preffix temporary file name preffix
     * @param suffix temporary file name suffix
     * @return new empty temporary file, ready to write
     * @throws IllegalStateException if failed to create temp file
     */
    public static File createTempFile(@Nullable String preffix, @Nullable String suffix) {
        try {
            return Files.createTempFile(rootTempFolder.toPath(), preffix, suffix).toFile();
        } catch (IOException e) {
            throw new IllegalStateException("Can't create temp file", e);
        }
    }

    /**
     * Creates temporary directory in the HiCode temp directory
     * @return path to the created temp directory
     * @throws IllegalStateException if the temp dir can't be created
     */
    public static File createTempDirectory() {
        return createTempDirectory("");
    }

    /**
     * Creates temporary directory in the HiCode temp directory with the given prefix
     * @param preffix to the temp dir
     * @return path to the created temp directory
     * @throws IllegalStateException if the temp dir can't be created
     */
    public static File createTempDirectory(@Nullable String preffix) {
        try {
            return Files.createTempDirectory(rootTempFolder.toPath(), preffix).toFile();
        } catch (IOException e) {
            throw new IllegalStateException("Can't create temp dir", e);
        }
    }
}
