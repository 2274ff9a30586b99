/*
 * Keeps the current invocation context per thread, so code on that thread can read it and its
 * scope without passing it along. Until setContext runs on a thread, and after it is given null,
 * the getters return null.
 */
package com.huawei.code.complete.context;

import javax.annotation.Nullable;

public class ContextProvider {

    private static final ThreadLocal<ExecutableInvocationContext> CONTEXT = new ThreadLocal<>();

    public static void setContext(@Nullable ExecutableInvocationContext context) {
        CONTEXT.set(context);
    }

    public static IScope getScope() {
        if (CONTEXT.get() != null) {
            return CONTEXT.get().scope();
        } else {
            return null;
        }
    }

    /**
     * Returns false when no context is set on this thread or the context has no scope.
     */
    boolean hasVariable(String varName) {
        IScope scope = getScope();
        if (scope != null)
            return scope.hasReference(varName);
        return false;
    }

    public static ExecutableInvocationContext getContext() {
        return CONTEXT.get();
    }
}
