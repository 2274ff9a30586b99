/*
 * Renders "throw " followed by the wrapped suggestion, always completes a statement and never
 * moves the caret.
 */
package com.huawei.code.complete.suggestions;

import javax.annotation.Nonnull;

public class ThrowSuggestion extends DelegateSuggestion {
    static final long serialVersionUID = 42;

    public ThrowSuggestion(@Nonnull ISuggestion toThrow) {
        super(toThrow);
    }

    @Override
    public String suggestionString() {
        return "throw " + getWrappedSuggestion().suggestionString();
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
