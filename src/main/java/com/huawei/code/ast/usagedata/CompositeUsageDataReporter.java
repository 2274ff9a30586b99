/*
 * Fans every reporter call out to a fixed array of child reporters, in array order, so one report
 * can reach several sinks. Each method loops over the children synchronously and passes its
 * arguments through unchanged. Nothing is caught, so an exception from one child keeps the
 * children after it from receiving that call.
 */
package com.huawei.code.ast.usagedata;

import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CompositeUsageDataReporter implements IUsageDataReporter {

    /**
     * Held as given rather than copied, so if a caller passes an explicit array and later changes
     * it, the set of receiving reporters changes too.
     */
    private final IUsageDataReporter[] children;

    public CompositeUsageDataReporter(@Nonnull IUsageDataReporter... children) {
        // An explicit null array is rejected; calling with no arguments yields an empty array,
        // which makes every method a no-op.
        this.children = Objects.requireNonNull(children);
    }

    @Override
    public void reportError(@Nullable String message) {
        // A null element in the array throws NullPointerException here, as in every method of this
        // class.
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportError(message);
        }

    }

    @Override
    public void shutdown() {
        // Children are shut down in order; if one throws, the children after it are not shut down.
        for (IUsageDataReporter iUsageDataReporter : children) {
            iUsageDataReporter.shutdown();
        }
    }

    @Override
    public void reportError(@Nullable Throwable throwable) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportError(throwable);
        }
    }

    @Override
    public void reportError(@Nullable Throwable throwable, @Nullable ExecutableInvocationContext invocationContext) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportError(throwable, invocationContext);
        }
    }

    @Override
    public void reportError(@Nullable Throwable throwable, @Nullable String suggestion) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportError(throwable, suggestion);
        }
    }

    @Override
    public void reportError(@Nullable Throwable throwable, @Nullable ExecutableInvocationContext invocationContext,
                            @Nullable String suggestion) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportError(throwable, invocationContext, suggestion);
        }
    }

    @Override
    public void reportRequest(@Nullable ExecutableInvocationContext invocationContext) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportRequest(invocationContext);
        }
    }

    @Override
    public void reportResult(@Nullable ExecutableInvocationContext invocationContext,
                             @Nullable List<String> suggestions) {
        // The same suggestions list object goes to each child, so a child that changes it affects
        // the children after it.
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportResult(invocationContext, suggestions);
        }
    }

    @Override
    public void reportApply(@Nullable ExecutableInvocationContext invocationContext, @Nullable String suggestion) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportApply(invocationContext, suggestion);
        }
    }

    @Override
    public void reportInfo(@Nullable String message) {
        for (IUsageDataReporter usageDataReporter : children) {
            usageDataReporter.reportInfo(message);
        }
    }
}
