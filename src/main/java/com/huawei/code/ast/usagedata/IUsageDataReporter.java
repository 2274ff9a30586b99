/*
 * Contract for usage-data sinks: error overloads combining a message, throwable and invocation
 * context, events for a request, its result list and an applied suggestion, free-form info, and
 * shutdown.
 */
package com.huawei.code.ast.usagedata;

import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.List;

public interface IUsageDataReporter {

    void reportError(String message);

    void reportError(Throwable throwable);

    void reportError(Throwable throwable, ExecutableInvocationContext invocationContext);

    void reportError(Throwable throwable, String message);

    void reportError(Throwable throwable, ExecutableInvocationContext invocationContext, String message);

    void reportRequest(ExecutableInvocationContext invocationContext);

    void reportResult(ExecutableInvocationContext invocationContext, List<String> suggestions);

    void reportApply(ExecutableInvocationContext invocationContext, String suggestion);

    void reportInfo(String message);

    void shutdown();
}
