/*
 * Wraps another suggestion service, adding timing, logging and usage reporting around each
 * request. It routes workspace, build-path and document-group events to a local index rebuild
 * handler. The handler exists only when the wrapped service is a SuggestionService; with any other
 * delegate those events are dropped and changeGroup returns false. An exception thrown while
 * computing or reporting suggestions yields an empty list rather than reaching the caller.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.local.BuildPathEvent;
import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.local.DocumentEvent;
import com.huawei.code.complete.local.IResourceDelta;
import com.huawei.code.complete.local.LargeChangeEvent;
import com.huawei.code.complete.local.WorkspaceEvent;
import com.huawei.code.complete.remote.handlers.RebuildLocalIndexHandler;
import com.huawei.code.complete.suggestions.IExtendedSuggestionService;
import com.huawei.code.complete.suggestions.IProjectBasedService;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.ITrackingSuggestionService;
import com.huawei.code.complete.util.DebugUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSuggestionService implements IExtendedSuggestionService, ITrackingSuggestionService, IProjectBasedService {

    private static final Logger logger = LoggerFactory.getLogger(LocalSuggestionService.class);

    private final ISuggestionService suggestionService;
    /**
     * Null unless the delegate is a SuggestionService; every event method checks it before use.
     */
    private final RebuildLocalIndexHandler indexHandler;

    public LocalSuggestionService(@Nonnull ISuggestionService suggestionService) {
        this.suggestionService = Objects.requireNonNull(suggestionService);
        if (suggestionService instanceof SuggestionService) {
            this.indexHandler = new RebuildLocalIndexHandler((SuggestionService) suggestionService);
        } else {
            this.indexHandler = null;
        }
    }

    /**
     * The default setup wraps a new SuggestionService, so the index handler is always present.
     */
    public LocalSuggestionService() {
        this(new SuggestionService());
    }

    @Override
    public String getRethrowExceptionClass() {
        // Forwards only when the delegate supports the extended interface; otherwise returns null.
        return suggestionService instanceof IExtendedSuggestionService
                ? ((IExtendedSuggestionService) suggestionService).getRethrowExceptionClass() : null;
    }

    @Override
    public void sourcesChanged(@Nonnull String sourcesPath, @Nullable IResourceDelta resourceDelta) {
        Objects.requireNonNull(sourcesPath);
        if (indexHandler != null) {
            // Changes are wrapped as a WorkspaceEvent carrying the path and the possibly null
            // delta.
            indexHandler.processRequest(
                    new WorkspaceEvent(sourcesPath, resourceDelta));
        }
    }

    @Override
    public void setLibraries(@Nonnull String sourcesPath, @Nonnull Collection<String> libraryPaths) {
        if (indexHandler != null) {
            indexHandler.processRequest(
                    new BuildPathEvent(sourcesPath, libraryPaths)
            );
        }
    }

    @Override
    public List<ISuggestion> suggest(ExecutableInvocationContext ctx) {
        logger.debug("Received content assist request");
        // The request is reported before the try block, so a failure here reaches the caller
        // instead of becoming an empty list.
        UsageDataService.getInstance().getUsageDataReporter().reportRequest(ctx);

        // Wall-clock start time for the duration written to the info log.
        long startTime = System.currentTimeMillis();
        List<ISuggestion> suggestions;
        try {
            suggestions = suggestionService.suggest(ctx);

            String infoStr = "Computed " + suggestions.size() + " suggestions in " + (System.currentTimeMillis() - startTime) + " ms";
            logger.info(infoStr);

            // Each result is reported as simple class name, a colon, then its suggestion string,
            // for example "ForSuggestion:" followed by the loop text.
            UsageDataService.getInstance().getUsageDataReporter()
                    .reportResult(ctx, suggestions.stream()
                            .map(suggestion ->
                                    suggestion.getClass().getSimpleName()
                                            + ":" + suggestion.suggestionString()
                            ).collect(Collectors.toList()));
        } catch (Exception e) {
            // Any exception from the delegate or from the reporting calls inside the try gives an
            // empty list and an error log entry.
            suggestions = Collections.emptyList();
            logger.error("Error computing Intellectual suggestions", e);
        }

        return suggestions;
    }

    @Override
    public void suggestionApplied(ISuggestion suggestion) {
        // Applied suggestions are only echoed to standard output in debug mode; nothing else is
        // recorded.
        if (DebugUtil.isDebug()) {
            System.out.println("Suggestion was applied: " + suggestion.suggestionString());
        }
    }

    /**
     * Single document changes are ignored here; only grouped changes reach the index handler,
     * through changeGroup.
     */
    @Override
    public void smallDocumentChange(DocumentEvent event) {
        // DO NOTHING
    }

    @Override
    public void largeDocumentChange(LargeChangeEvent event) {
        // DO NOTHING
    }

    @Override
    public boolean changeGroup(DocumentChangeEventGroup group) {
        if (indexHandler != null) {
            Object result = indexHandler.processRequest(group);
            // Only a Boolean TRUE result counts; null or any other object gives false.
            return Boolean.TRUE.equals(result);
        } else {
            return false;
        }
    }
}
