/*
 * Warms up a suggestion service on a background daemon thread by running two fixed sample
 * completion requests in sequence: one asking for a DocumentBuilder value in an empty scope, then
 * one asking for a Map value with a local HashMap variable "jf" in scope. RebuildLocalIndexHandler
 * starts it when the first local index result arrives.
 */
package com.huawei.code.complete.remote.handlers;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.suggestions.ISuggestionService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;

public class PushStater {

    /**
     * Counter giving each warmup thread a numeric suffix, shared across all calls.
     */
    private static final AtomicInteger CUR_THREAD = new AtomicInteger(0);

    static void warmup(ISuggestionService suggestionService) {
        Thread thread = new Thread(() -> doWarmup(suggestionService), "PushStater-" + CUR_THREAD.getAndIncrement());
        thread.setName("Suggestion service warmup");
        // Daemon so a running warmup does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void doWarmup(ISuggestionService suggestionService) {
        doSample1(suggestionService);
        doSample2(suggestionService);
    }

    private static void doSample1(ISuggestionService suggestionService) {
        ExecutableInvocationContext assignment =
                ExecutableInvocationContext.createAssignment(DocumentBuilder.class.getName(), new BasicScope());
        suggestionService.suggest(assignment);
    }

    private static void doSample2(ISuggestionService suggestionService) {
        BasicScope scope = new BasicScope();
        scope.register("jf", HashMap.class.getName(), IScope.ReferenceKind.LOCAL);
        ExecutableInvocationContext assignment =
                ExecutableInvocationContext.createAssignment(Map.class.getName(), scope);
        suggestionService.suggest(assignment);
    }

}
