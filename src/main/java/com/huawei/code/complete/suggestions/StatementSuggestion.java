/*
 * Wraps content as a complete statement and shifts the caret one extra place back when the content
 * moves it at all.
 */
package com.huawei.code.complete.suggestions;

import javax.annotation.Nonnull;

public class StatementSuggestion extends DelegateSuggestion {
    private static final long serialVersionUID = -7878553390281668805L;

    public StatementSuggestion(@Nonnull ISuggestion content) {
        super(content);
    }

    @Override
    public boolean completesStatement() {
        return true;
    }

    @Override
    public int cursorShift() {
        // The extra step covers the ';' that follows a completed statement: an incomplete "foo("
        // call reports -1, which becomes -2 in "foo();" and leaves the caret inside the
        // parentheses. Zero stays zero.
        int cursorShift = getContent().cursorShift();
        if (cursorShift != 0) {
            cursorShift--;
        }
        return cursorShift;
    }

    public ISuggestion getContent() {
        return getWrappedSuggestion();
    }
}
