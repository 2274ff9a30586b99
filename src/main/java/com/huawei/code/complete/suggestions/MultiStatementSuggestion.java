/*
 * Holds an ordered list of statements followed by an optional final part. Score, cursor shift,
 * statement completion and the rendered text all come from the last entry only, while exceptions
 * and imports are merged from every entry. InvocationSuggestion.expand builds one from extracted
 * assignments and then calls setLastPart with the rewritten call, so the order of calls matters:
 * statements first, last part last.
 */
package com.huawei.code.complete.suggestions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MultiStatementSuggestion implements IMultiStatementSuggestion {
    private static final long serialVersionUID = -1686964298188559274L;
    protected List<ISuggestion> suggestions = new ArrayList<>();

    /**
     * Each statement is wrapped in a StatementSuggestion unless it already is one, so every entry
     * added here reports that it completes a statement.
     */
    public MultiStatementSuggestion(@Nonnull List<ISuggestion> statements) {
        Objects.requireNonNull(statements);
        suggestions.addAll(statements.stream()
                .map(suggestion -> suggestion instanceof StatementSuggestion ?
                        suggestion :
                        new StatementSuggestion(suggestion))
                .collect(Collectors.toList()));
    }

    public MultiStatementSuggestion() {
        // statements are added later
    }

    /**
     * Adds a statement, wrapping it into a statement suggestion if needed
     *
     * @param statement statement to add
     */
    @SuppressWarnings("unused")
    void addStatement(ISuggestion statement) {
        if (statement instanceof StatementSuggestion) {
            suggestions.add(statement);
        } else {
            suggestions.add(new StatementSuggestion(statement));
        }
    }

    /**
     * Appends the final part after the statements
     *
     * @param suggestion Part suggestion itself
     */
    public void setLastPart(@Nullable ISuggestion suggestion) {
        // Unlike the statements, the last part is appended without wrapping, so its own
        // completesStatement decides whether a ';' follows it.
        suggestions.add(suggestion);
    }

    protected ISuggestion getLastSuggestion() {
        if (suggestions.isEmpty()) {
            return null;
        }
        return suggestions.get(suggestions.size() - 1);
    }

    @Override
    public List<ISuggestion> getStatements() {
        return suggestions;
    }

    @Override
    public double score() {
        if (!suggestions.isEmpty()) {
            return getLastSuggestion().score();
        }
        return 0;
    }

    @Override
    public Set<String> exceptions() {
        Set<String> exceptions = new HashSet<>();
        for (ISuggestion suggestion : suggestions) {
            exceptions.addAll(suggestion.exceptions());
        }
        return exceptions;
    }

    @Override
    public Set<String> imports() {
        Set<String> imports = new HashSet<>();
        for (ISuggestion suggestion : suggestions) {
            imports.addAll(suggestion.imports());
        }
        return imports;
    }

    @Override
    public String suggestionString() {
        // Only the last entry is rendered, with ';' added when it completes a statement; without
        // setLastPart that entry is a StatementSuggestion and always gets the ';'. An empty list
        // gives null.
        if (!suggestions.isEmpty()) {
            ISuggestion lastSuggestion = getLastSuggestion();
            if (lastSuggestion.completesStatement()) {
                return lastSuggestion.suggestionString() + ";";
            } else {
                return lastSuggestion.suggestionString();
            }
        }
        return null;
    }

    @Override
    public int cursorShift() {
        if (!suggestions.isEmpty()) {
            return getLastSuggestion().cursorShift();
        }
        return 0;
    }

    @Override
    public boolean completesStatement() {
        if (!suggestions.isEmpty()) {
            return getLastSuggestion().completesStatement();
        }
        return false;
    }

    @Override
    public List<ISuggestion> getChildSuggestions() {
        return suggestions;
    }
}
