/*
 * Renders a wrapped suggestion as a Java cast using the type suggestion's text. Whether the result
 * completes a statement is either copied from the wrapped expression or given explicitly.
 */
package com.huawei.code.complete.suggestions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TypeCastSuggestion extends DelegateSuggestion {
    private static final long serialVersionUID = -263812207219324033L;
    private final IdentifierSuggestion type;
    private boolean completesStatement = false;

    public TypeCastSuggestion(@Nullable IdentifierSuggestion type,
            @Nonnull ISuggestion expression) {
        super(expression);
        this.type = type;
        // Read from the expression once at construction, so later changes to it are not reflected
        // here.
        this.completesStatement = expression.completesStatement();
    }

    public TypeCastSuggestion(@Nullable IdentifierSuggestion type,
            @Nonnull ISuggestion expression, boolean completesStatement) {
        super(expression);
        this.type = type;
        this.completesStatement = completesStatement;
    }

    @Override
    public String suggestionString() {
        String castStr = "(" + type.suggestionString() + ")";
        // A wrapped text containing a dot gets the whole cast parenthesised: type "Foo" with
        // "a.b()" gives "((Foo) a.b())", while "x" gives "(Foo) x".
        if (getWrappedSuggestion().suggestionString().contains(".")) {
            return "(" + castStr + " " + getWrappedSuggestion().suggestionString() + ")";
        } else {
            return castStr + " " + getWrappedSuggestion().suggestionString();
        }
    }

    @Override
    public boolean completesStatement() {
        return completesStatement;
    }
}
