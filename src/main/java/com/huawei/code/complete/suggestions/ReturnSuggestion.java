/*
 * Renders "return " followed by the wrapped suggestion, always completes a statement and never
 * moves the caret.
 */
package com.huawei.code.complete.suggestions;

import javax.annotation.Nonnull;

public class ReturnSuggestion extends DelegateSuggestion {
    static final long serialVersionUID = 42;

    public ReturnSuggestion(@Nonnull ISuggestion toRet) {
        super(toRet);
    }

    @Override
    public String suggestionString() {
        return "return " + getWrappedSuggestion().suggestionString();
    }

    @Override
    public int cursorShift() {
        return 0;
    }

    @Override
    public boolean completesStatement() {
        return true;
    }
}
