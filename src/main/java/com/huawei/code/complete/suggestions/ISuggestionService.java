/*
 * Single entry point that returns suggestions for one invocation context.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.List;

public interface ISuggestionService {

  List<ISuggestion> suggest(ExecutableInvocationContext invocationContext);
}
