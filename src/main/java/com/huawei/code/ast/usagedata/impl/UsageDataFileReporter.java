/*
 * Appends each line, prefixed with a timestamp, to one of two files: action lines to the usage
 * file and error lines to the error file. Each write opens the file in append mode, writes one
 * line and closes it, and write failures are logged rather than thrown.
 */
package com.huawei.code.ast.usagedata.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

public class UsageDataFileReporter extends AbstractUsageDataReporter {

    private final File usageFile;

    private final File errorFile;

    public UsageDataFileReporter(@Nonnull File usageFile, @Nonnull File errorFile) {
        this.errorFile = Objects.requireNonNull(errorFile);
        this.usageFile = Objects.requireNonNull(usageFile);
        // A failure to create parent directories is only logged; later writes then fail and are
        // logged one by one.
        try {
            // Make sure directories are there
            FileUtils.forceMkdirParent(usageFile);
            FileUtils.forceMkdirParent(errorFile);
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage());
        }
        // Session start mark
        reportActionString("-------Session started--------");
        reportErrorString("-------Session started--------");
    }

    protected void writeStringToFile(String string, File file) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            writer.write(string);
            writer.newLine();
        } catch (Exception e) {
            // getCanonicalPath can itself throw, so the nested fallback logs just the original
            // message.
            try {
                LoggerFactory.getLogger(getClass()).error("Error writing to file " + file.getCanonicalPath(), e);
            } catch (IOException ioException) {
                LoggerFactory.getLogger(getClass()).error(e.getMessage());
            }
        }
    }

    @Override
    protected void reportErrorString(String errorString) {
        writeStringToFile(getTimestampStr() + errorString, errorFile);
    }

    @Override
    protected void reportActionString(String actionString) {
        writeStringToFile(getTimestampStr() + actionString, usageFile);
    }

}
