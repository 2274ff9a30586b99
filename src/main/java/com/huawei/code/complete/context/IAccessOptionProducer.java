package com.huawei.code.complete.context;

/**
 * Creates an IAccessOption for a given invocation context.
 *
 */
@FunctionalInterface
public interface IAccessOptionProducer {

    IAccessOption create(ExecutableInvocationContext context, boolean isSimpleSuggestion, boolean isEnumeration, boolean isInstances);

}
