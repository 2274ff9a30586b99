/*
 * Turns reporter calls into prefixed strings for two subclass sinks, one for error lines and one
 * for action lines. Throwable errors, requests, results and applies with a context are formatted
 * on a single-thread executor, so they reach the sink one at a time in submit order. Plain error
 * strings, info and applies without a context are written on the calling thread. prevContext makes
 * a report carry the full context as JSON only when it differs, ignoring prefix, from the previous
 * one, and lastSubmit holds the newest queued task.
 */
package com.huawei.code.ast.usagedata.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.huawei.code.ast.usagedata.IUsageDataReporter;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.util.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.LoggerFactory;

public abstract class AbstractUsageDataReporter implements IUsageDataReporter {

    public static final char SEPARATOR_CHAR = '#';

    public static final String REQUEST_PREFIX = "request:";

    public static final String RESULT_PREFIX = "result:";

    public static final String APPLY_PREFIX = "apply:";

    public static final String INFO_PREFIX = "info:";

    protected final Gson gson;

    /**
     * Context of the last request, result or apply call; read on the caller thread at submit time,
     * and written without locking.
     */
    protected ExecutableInvocationContext prevContext;

    protected ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Newest submitted task, or null once a clearing task finishes with nothing newer submitted;
     * guarded by this object's monitor.
     */
    private Future<?> lastSubmit;

    public AbstractUsageDataReporter() {
        GsonBuilder builder = new GsonBuilder();
        // Lets Gson create IScope fields, an interface it can't instantiate itself, as BasicScope
        // when deserializing a context.
        builder.registerTypeAdapter(IScope.class, (InstanceCreator<IScope>) type -> new BasicScope());
        gson = builder.create();
    }

    public synchronized Future<?> getLastSubmit() {
        return lastSubmit;
    }

    @Override
    public void reportError(@Nullable String message) {
        reportErrorString(message);
    }

    @Override
    public void reportError(@Nullable Throwable throwable) {
        // The cast selects the context overload; a bare null would be ambiguous against the String
        // overload.
        reportError(throwable, (ExecutableInvocationContext) null);
    }

    @Override
    public void reportError(@Nullable Throwable throwable, @Nullable ExecutableInvocationContext invocationContext) {
        reportError(throwable, invocationContext, null);
    }

    @Override
    public void reportError(@Nullable Throwable throwable, @Nullable String message) {
        reportError(throwable, null, message);
    }

    @Override
    public void reportError(@Nullable Throwable throwable, @Nullable ExecutableInvocationContext invocationContext,
                            @Nullable String message) {
        if (throwable == null) {
            LoggerFactory.getLogger(getClass()).error("Reporting error - throwable shouldn't be null");
        } else {
            // In debug mode the error goes straight to stderr and the sink receives nothing.
            if (DebugUtil.isDebug()) {
                System.err.printf("Reporting error: '%s' ", message);
                throwable.printStackTrace(System.err);
            } else {
                // Snapshot taken on the caller thread, because the task runs later; this method
                // never updates prevContext itself.
                ExecutableInvocationContext previousContext = prevContext;
                submitClearing(() -> {
                    String stacktrace = ExceptionUtils.getStackTrace(throwable);
                    // Context is serialized only when present and different, ignoring prefix, from
                    // the last reported one; otherwise its field is empty.
                    boolean logCtx = invocationContext != null
                        && !invocationContext.equalsWithoutPrefix(previousContext);
                    String ctx = logCtx ? gson.toJson(invocationContext) : "";
                    String msg = StringUtils.stripToEmpty(message);
                    // E.g. a null message with a repeated context gives "##" followed by the stack
                    // trace; empty fields keep their separators, so message and context are always
                    // the first two fields.
                    reportErrorString(msg + SEPARATOR_CHAR + ctx + SEPARATOR_CHAR + stacktrace);
                });
            }
        }
    }

    /**
     * Submits the report as lastSubmit, which the task clears when it ends unless a newer task
     * has been submitted meanwhile.
     */
    private void submitClearing(Runnable report) {
        // One-element array lets the task compare lastSubmit with its own future, which exists
        // only after submit returns.
        Future<?>[] self = new Future<?>[1];
        // The lock is held across submit and assignment, so a fast task's clearing block waits
        // until self[0] is set.
        synchronized (this) {
            lastSubmit = self[0] = executorService.submit(() -> {
                report.run();
                synchronized (this) {
                    if (lastSubmit == self[0]) {
                        lastSubmit = null;
                    }
                }
            });
        }
    }

    protected abstract void reportErrorString(String errorString);

    protected abstract void reportActionString(String actionString);

    @Override
    public void reportRequest(@Nullable ExecutableInvocationContext invocationContext) {
        if (invocationContext != null) {
            // Compare against the context seen before this call, not the one set below
            ExecutableInvocationContext previousContext = prevContext;
            // Assigned under the same lock as in submitClearing, but this task never resets
            // lastSubmit, so it stays set until a later clearing task replaces it.
            synchronized (this) {
                lastSubmit = executorService.submit(() -> {
                    if (!invocationContext.equalsWithoutPrefix(previousContext)) {
                        reportActionString(REQUEST_PREFIX + gson.toJson(invocationContext));
                    } else {
                        reportActionString(REQUEST_PREFIX + invocationContext.prefix());
                    }
                });
            }
            // Updated on the caller thread right after submitting, so the next call compares
            // against this context even before this task runs.
            prevContext = invocationContext;
        } else {
            LoggerFactory.getLogger(getClass()).error("Reporting error - invocationContext shouldn't be null");
        }
    }

    @Override
    public void reportResult(@Nullable ExecutableInvocationContext invocationContext,
                             @Nullable List<String> suggestions) {
        if (suggestions == null) {
            suggestions = Collections.emptyList();
        }
        if (invocationContext != null) {
            List<String> finalSuggestions = suggestions;
            // Compare against the context seen before this call, not the one set below
            ExecutableInvocationContext previousContext = prevContext;
            submitClearing(() -> {
                String contextStr = gson.toJson(invocationContext);
                // E.g. ["foo", "bar"] joins to "foo,bar": a repeated context gives
                // "result:foo,bar", a new one "result:" + JSON + "#foo,bar"; null suggestions give
                // an empty list here.
                String suggestionsLst = String.join(",", finalSuggestions);
                if (!invocationContext.equalsWithoutPrefix(previousContext)) {
                    reportActionString(RESULT_PREFIX + contextStr + SEPARATOR_CHAR + suggestionsLst);
                } else {
                    reportActionString(RESULT_PREFIX + suggestionsLst);
                }
            });
            prevContext = invocationContext;
        } else {
            LoggerFactory.getLogger(getClass()).error("Reporting error - invocationContext shouldn't be null");
        }
    }

    @Override
    public void reportApply(@Nullable ExecutableInvocationContext invocationContext, @Nullable String suggestion) {
        if (suggestion == null) {
            LoggerFactory.getLogger(getClass()).error("Reporting error - suggestion shouldn't be null");
        } else {
            if (invocationContext != null) {
                // Compare against the context seen before this call, not the one set below
                ExecutableInvocationContext previousContext = prevContext;
                submitClearing(() -> {
                    String contextStr = gson.toJson(invocationContext);
                    if (!invocationContext.equalsWithoutPrefix(previousContext)) {
                        reportActionString(APPLY_PREFIX + suggestion + SEPARATOR_CHAR + contextStr);
                    } else {
                        reportActionString(APPLY_PREFIX + suggestion);
                    }
                });
                prevContext = invocationContext;
            } else {
                // Written on the caller thread, bypassing the executor, so this line may reach the
                // sink before earlier queued reports.
                reportActionString(APPLY_PREFIX + suggestion);
            }
        }
    }

    protected String getTimestampStr() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which isn't thread-safe,
        // between caller and executor threads; the result is bracketed local time with
        // milliseconds and zone offset, plus a space.
        String timeStamp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSSZ").format(new Date());
        return "[" + timeStamp + "] ";
    }

    @Override
    public void reportInfo(@Nullable String message) {
        reportActionString(INFO_PREFIX + message);
    }

    @Override
    public void shutdown() {
        // Interrupts the running task and discards queued reports; later submissions throw
        // RejectedExecutionException.
        executorService.shutdownNow();
    }
}
