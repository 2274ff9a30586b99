/*
 * Forces ND4J to initialize its math backend and array compressor while the thread's context class
 * loader is temporarily the one that loaded ND4J, and reports each step as usage data. Any
 * exception is logged rather than thrown, so the return does not tell callers whether loading
 * worked.
 */
package com.huawei.code.complete.util;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.util.Objects;

import org.nd4j.linalg.compression.BasicNDArrayCompressor;
import org.nd4j.linalg.factory.Environment;
import org.nd4j.linalg.factory.Nd4j;
import org.slf4j.LoggerFactory;

public class DL4JUtil {
    public static void ensureLoad() {
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            UsageDataService.reportInfo("Got context class loader");
            Thread.currentThread().setContextClassLoader(Environment.class.getClassLoader());
            UsageDataService.reportInfo("Environment set up");
            Objects.requireNonNull(Nd4j.math());
            UsageDataService.reportInfo("Nd4j math available");
            Objects.requireNonNull(BasicNDArrayCompressor.getInstance());
            UsageDataService.reportInfo("Basic NDArray compressor instance available ");
            Thread.currentThread().setContextClassLoader(cl);
            UsageDataService.reportInfo("Context class loader set up");

        } catch (Exception e) {
            LoggerFactory.getLogger(DL4JUtil.class).error("Error initializing ND4J", e);
        } finally {
            // Restores the caller's loader even when a step throws, including errors the catch
            // does not handle.
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
}
