/*
 * Builds a local index for a set of source paths in one run and hands the resulting
 * LocalBundleManager to an optional consumer. Empty source lists are skipped, and the build time
 * is recorded on the manager. Progress and failures are reported through the usage data reporter.
 * Each bundle the builder passes back triggers a background thread that refits local type usage
 * statistics.
 */
package com.huawei.code.complete.local;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.inference.TypeSuggestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class RebuildLocalIndexTask implements Runnable {

    private final Consumer<LocalBundleManager> resultConsumer;
    private final String localIndexDir;
    private final String[] sourcePaths;
    private final BuildPathCache cache;
    private final List<String> libList;

    public RebuildLocalIndexTask(@Nullable String localIndexDir, @Nullable List<String> libList,
                                 @Nonnull List<String> sourcePaths,
                                 @Nullable BuildPathCache cache,
                                 @Nullable Consumer<LocalBundleManager> resultConsumer) {
        Objects.requireNonNull(sourcePaths);
        this.resultConsumer = resultConsumer;
        this.localIndexDir = localIndexDir;
        this.libList = libList;
        // Source paths are copied into an array at construction, so later changes to the caller's
        // list do not affect the task.
        this.sourcePaths = sourcePaths.toArray(new String[sourcePaths.size()]);
        this.cache = cache;
    }

    @Override
    public void run() {

        try {

            if (sourcePaths.length == 0) {
                UsageDataService.getInstance().getUsageDataReporter().reportInfo("Skipping local index build - sources are empty");
                return;
            }

            long l0 = System.currentTimeMillis();
            UsageDataService.getInstance().getUsageDataReporter().reportInfo("Local index build started:" + localIndexDir);
            // The library list is passed as a fresh copy, or as an empty list when none was given.
            // fitTypeStats is handed to the builder as the per-bundle callback.
            final LocalBundleManager localBundleManager = LocalBundleManagerBuilder.build(localIndexDir,
                    cache,
                    libList == null ? new ArrayList<>() : new ArrayList<>(libList), this::fitTypeStats, sourcePaths);

            long l1 = System.currentTimeMillis();
            // Elapsed milliseconds of the build alone, set before the consumer sees the manager.
            localBundleManager.setBuildTime(l1 - l0);
            if (this.resultConsumer != null) {
                this.resultConsumer.accept(localBundleManager);
            }
            UsageDataService.getInstance().getUsageDataReporter().reportInfo("Local index build finished:" + localIndexDir);

        } catch (Throwable e) {
            LoggerFactory.getLogger(getClass()).error("Local index build failed", e);
            UsageDataService.getInstance().getUsageDataReporter().reportError(e, "Local index build failed:" + this.localIndexDir);
        }
    }

    /**
     * Starts a new named thread per call and holds the bundle's monitor during the fit, so fits on
     * the same bundle run one at a time.
     */
    private void fitTypeStats(ProjectBundle bundle) {
        new Thread(() -> {
            synchronized (bundle) {
                TypeSuggestService.getInstance().fitLocalUsageStats(bundle);
            }
        }, "Rebuilding local usage index").start();
    }
}
