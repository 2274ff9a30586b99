/*
 * Process-wide holder of the active reporter, created lazily on first access and starting with an
 * in-memory string reporter. The static report methods forward to the reporter only when one is
 * set, and always write the same event to the SLF4J logger, so logging continues even after the
 * reporter is replaced with null.
 */
package com.huawei.code.ast.usagedata;

import com.huawei.code.ast.usagedata.impl.UsageDataStringReporter;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageDataService {

    private IUsageDataReporter usageDataReporter;

    private UsageDataService() {
        usageDataReporter = new UsageDataStringReporter();
    }

    private static class LazyHolder {

        /**
         * Initialization-on-demand holder: the JVM creates INSTANCE on the first getInstance call,
         * thread-safely and without explicit locking.
         */
        private static final UsageDataService INSTANCE = new UsageDataService();

    }

    private static final Logger logger = LoggerFactory.getLogger(UsageDataService.class);

    public static UsageDataService getInstance() {
        return LazyHolder.INSTANCE;
    }

    public static void reportError(@Nonnull Throwable exception) {
        // A null throwable is rejected before anything is reported or logged.
        Objects.requireNonNull(exception);
        UsageDataService instance = getInstance();
        if (instance.isReady()) {
            instance.getUsageDataReporter().reportError(exception);
        }
        logger.error(exception.getMessage(), exception);
    }

    public static void reportError(@Nullable String message) {
        UsageDataService instance = getInstance();
        if (instance.isReady()) {
            instance.getUsageDataReporter().reportError(message);
        }
        logger.error(message);
    }

    public static void reportInfo(@Nullable String message) {
        UsageDataService instance = getInstance();
        if (instance.isReady()) {
            instance.getUsageDataReporter().reportInfo(message);
        }
        logger.info(message);
    }

    public IUsageDataReporter getUsageDataReporter() {
        return usageDataReporter;
    }

    /**
     * Passing null disables forwarding; isReady then returns false and the static methods only
     * log.
     */
    public void setUsageDataReporter(@Nullable IUsageDataReporter usageDataReporter) {
        this.usageDataReporter = usageDataReporter;
    }

    public boolean isReady() {
        return usageDataReporter != null;
    }

}
