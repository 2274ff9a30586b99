/*
 * Serializable holder pairing a possibly null suggestion list with the optional name of an
 * exception class to rethrow; the one-argument constructor leaves that name null.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.suggestions.ISuggestion;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class SuggestionsInfo implements Serializable {
    private static final long serialVersionUID = -42621861400948594L;
    /**
     * Stored as given, so the caller's list is shared rather than copied.
     */
    public final List<ISuggestion> suggestions;
    public final String exceptionToRethrow;

    public SuggestionsInfo(@Nullable List<ISuggestion> suggestions, @Nullable String exceptionToRethrow) {
        this.suggestions = suggestions;
        this.exceptionToRethrow = exceptionToRethrow;
    }

    public SuggestionsInfo(@Nullable List<ISuggestion> suggestions) {
        this(suggestions, null);
    }
}
