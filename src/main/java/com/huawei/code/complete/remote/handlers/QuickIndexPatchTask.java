/*
 * Runnable queued by RebuildLocalIndexHandler after workspace or document changes; it either
 * applies the changes pending in the CurrentFileCache to the current bundle manager or falls back
 * to the handler's debounced full reindex. It reads and resets the handler's lastFullIndex, so
 * every task from one handler shares that timer.
 */
package com.huawei.code.complete.remote.handlers;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.local.CurrentFileCache;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.suggestions.impl.SuggestionService;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * update index by delta
 */
public class QuickIndexPatchTask implements Runnable {

    /**
     * Five minutes: once this much time has passed since the last full index, a full rebuild is
     * queued instead of a patch.
     */
    private static final long FULL_REBUILD_DELAY = 300000L;

    private final SuggestionService service;
    private final RebuildLocalIndexHandler handler;
    private final CurrentFileCache cache;

    public QuickIndexPatchTask(@Nonnull CurrentFileCache cache,
                               @Nonnull RebuildLocalIndexHandler handler,
                               @Nonnull SuggestionService suggestionService) {
        Objects.requireNonNull(cache);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(suggestionService);

        this.service = suggestionService;
        this.handler = handler;
        this.cache = cache;
    }

    @Override
    public void run() {
        System.out.println("Running:" + System.currentTimeMillis());
        LocalBundleManager localBundleManager = service.getLocalBundleManager();
        try {
            // E.g. last full index at 0 and this run at 310000 ms: 310000 > 300000, so a full
            // rebuild is queued and the timer restarts; the cached changes are not applied in that
            // run.
            if (System.currentTimeMillis() - handler.lastFullIndex > FULL_REBUILD_DELAY) {
                handler.scheduleReindex();
                handler.lastFullIndex = System.currentTimeMillis();
            } else {
                // A false result from invalidate means the patch was not applied, so a full
                // rebuild is queued instead.
                if (!cache.invalidate(localBundleManager)) {
                    handler.scheduleReindex();
                }
            }
        } catch (Exception ex) {
            UsageDataService.reportError(ex);
            handler.scheduleReindex();
        }
    }
}
