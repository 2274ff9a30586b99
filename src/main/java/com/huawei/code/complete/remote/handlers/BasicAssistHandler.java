/*
 * Serves content-assist requests: an ExecutableInvocationContext is recorded with the usage-data
 * reporter, passed to the suggestion service, and the resulting suggestions are timed, logged,
 * reported back as strings and wrapped in a SuggestionsInfo together with the service's rethrow
 * exception class. Any other request object yields null, which by the IRequestHandler contract
 * means the request was not handled.
 */
package com.huawei.code.complete.remote.handlers;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.remote.server.RemoteServer;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.impl.SuggestionService;
import com.huawei.code.complete.suggestions.impl.SuggestionsInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class BasicAssistHandler implements IRequestHandler {

    private final SuggestionService suggestionService;

    protected ExecutableInvocationContext previous;

    public BasicAssistHandler(@Nonnull SuggestionService suggestionService) {
        Objects.requireNonNull(suggestionService);

        this.suggestionService = suggestionService;
    }

    @Override
    public Object processRequest(@Nullable Object requestObject) {
        if (requestObject instanceof ExecutableInvocationContext) {
            ExecutableInvocationContext message = (ExecutableInvocationContext) requestObject;
            LoggerFactory.getLogger(RemoteServer.class).debug("Received content assist request");

            UsageDataService.getInstance().getUsageDataReporter().reportRequest(message);

            long startTime = System.currentTimeMillis();
            List<ISuggestion> suggestions;
            try {
                suggestions = suggestionService.suggest(message);
                // Elapsed time covers the suggest call alone, e.g. 12 results taking 35 ms are
                // logged as "Computed 12 suggestions in 35 ms".
                String infoStr = "Computed " + suggestions.size() + " suggestions in " + (System.currentTimeMillis() - startTime) + " ms";
                LoggerFactory.getLogger(RemoteServer.class).info(infoStr);

                // Each suggestion is reported as its class simple name, a colon and its suggestion
                // string.
                UsageDataService.getInstance().getUsageDataReporter().reportResult(message, suggestions.stream()
                        .map(suggestion -> suggestion.getClass().getSimpleName() + ":" + suggestion.suggestionString())
                        .collect(Collectors.toList()));
            } catch (Exception e) {
                // Reached when suggest or the result report throws; in the latter case the already
                // computed suggestions are dropped too, so the caller still gets a
                // SuggestionsInfo, just with an empty list.
                suggestions = Collections.emptyList();
                LoggerFactory.getLogger(getClass()).error("Error computing Intellectual suggestions", e);
            }

            return new SuggestionsInfo(suggestions, suggestionService.getRethrowExceptionClass());
        }


        return null;
    }
}
