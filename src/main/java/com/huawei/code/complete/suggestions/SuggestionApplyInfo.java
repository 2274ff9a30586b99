/*
 * Message that carries a suggestion the user applied; a null suggestion is rejected with
 * IllegalArgumentException, so the final field is never null.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.remote.server.IAsyncMessage;

import java.io.Serializable;

import javax.annotation.Nullable;

public class SuggestionApplyInfo implements Serializable, IAsyncMessage {
    private static final long serialVersionUID = 1297102430447834934L;

    public final ISuggestion suggestion;

    public SuggestionApplyInfo(@Nullable ISuggestion suggestion) {
        if (suggestion == null) {
            throw new IllegalArgumentException("Suggestion could not be null");
        }
        this.suggestion = suggestion;
    }
}
