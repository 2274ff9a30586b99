/*
 * Picks the declared type and a free variable name for storing a suggestion's result in a new
 * local variable.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.context.IVisibleVariablesProvider;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class LocalVarExtractor {
    private final ISuggestionWithResult suggestion;

    public LocalVarExtractor(@Nonnull ISuggestionWithResult suggestion) {
        this.suggestion = Objects.requireNonNull(suggestion);
    }

    public ISuggestion getTypeSuggestion() {
        return new IdentifierSuggestion(suggestion.getResultType(), 1, true);
    }

    /**
     * The first candidate name that is not visible wins. Otherwise numbered names built on the
     * first candidate, or on "var" when there is none, are tried from 0 upward: with candidate
     * "list" and both "list" and "list0" visible, the result is "list1". The loop runs until a
     * free name is found.
     */
    public String suggestLocalVarName(@Nonnull IVisibleVariablesProvider visibleVariablesProvider) {
        Objects.requireNonNull(visibleVariablesProvider);
        List<String> possibleResultNames = suggestion.getPossibleResultNames();

        for (String possibleResultName : possibleResultNames)
            if (!visibleVariablesProvider.isVisible(possibleResultName))
                return possibleResultName;

        String toTry = !possibleResultNames.isEmpty() ? possibleResultNames.get(0) : "var";

        for (int i = 0; ; i++) {
            String current = toTry + i;
            if (!visibleVariablesProvider.isVisible(current))
                return current;
        }
    }
}
