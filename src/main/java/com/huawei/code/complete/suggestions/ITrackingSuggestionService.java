package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.local.DocumentEvent;
import com.huawei.code.complete.local.LargeChangeEvent;

/**
 * Suggestion service that also tracks applied suggestions and document changes
 */
public interface ITrackingSuggestionService extends ISuggestionService {

    /**
     * Callbacks that let the service follow applied suggestions and edits; small edits arrive one
     * DocumentEvent at a time, large ones as a LargeChangeEvent.
     */
    void suggestionApplied(ISuggestion applied);

    void smallDocumentChange(DocumentEvent documentEvent);

    void largeDocumentChange(LargeChangeEvent event);

    /**
     * Provide document change event group to be processed
     *
     * @param event Source event group
     * @return {@code true} if change event is accepted for processing, {@code false} otherwise
     */
    boolean changeGroup(DocumentChangeEventGroup event);
}
