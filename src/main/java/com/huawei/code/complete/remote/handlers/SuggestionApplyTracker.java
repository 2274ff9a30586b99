package com.huawei.code.complete.remote.handlers;

import com.huawei.code.complete.suggestions.SuggestionApplyInfo;
import com.huawei.code.complete.util.DebugUtil;

import javax.annotation.Nullable;

/**
 * handler that receives suggestion which was applied by user
 * for debug purpose we just print this suggestion to console
 */
public class SuggestionApplyTracker implements IRequestHandler {

    @Override
    public Object processRequest(@Nullable Object requestObject) {
        // Always returns true for SuggestionApplyInfo, printing the suggestion only in debug mode.
        // Other messages return null.
        if (requestObject instanceof SuggestionApplyInfo) {
            if(DebugUtil.isDebug()) {
                System.out.println("Suggestion was applied: " + ((SuggestionApplyInfo) requestObject).suggestion.suggestionString());
            }
            return true;
        }
        return null;
    }
}
