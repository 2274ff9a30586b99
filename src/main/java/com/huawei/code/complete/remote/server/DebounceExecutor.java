package com.huawei.code.complete.remote.server;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Runs a task after a delay in ms, cancelling a previous task that is still pending.
 * When the executor is closed, pending tasks are not executed.
 */
public class DebounceExecutor implements Closeable {

    /**
     * A single thread, so scheduled tasks never run concurrently.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DebounceThreadFactory());
    private ScheduledFuture<?> future;

    /**
     * Run the task. If there is previous task in delay, cancel the task.
     */
    public void debounce(long delay, @Nonnull Runnable task) {
        Objects.requireNonNull(task);
        if (future != null && !future.isDone()) {
            // cancel(false) lets a task that has already started finish; only a still-waiting task
            // is dropped.
            future.cancel(false);
        }
        future = executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // shutdownNow discards waiting tasks and interrupts a running one.
        executor.shutdownNow();
    }

    private static class DebounceThreadFactory implements ThreadFactory {

        /**
         * Static, so thread names stay unique across all DebounceExecutor instances.
         */
        private static final AtomicInteger CUR_THREAD = new AtomicInteger(0);

        @Override
        public Thread newThread(@Nonnull Runnable r) {
            return new Thread(r, "Debounce-" + CUR_THREAD.getAndIncrement());
        }

    }

}
