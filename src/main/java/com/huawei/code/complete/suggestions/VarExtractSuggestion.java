/*
 * Extracts a wrapped expression into a new local variable. The type and name become identifier
 * suggestions, and getBeforeStatementStr yields the declaration head placed before the statement.
 * The child suggestions and imports combine these with the wrapped expression's own.
 */
package com.huawei.code.complete.suggestions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A suggestion that extracts its expression into a local variable declared before the statement.
 */
public class VarExtractSuggestion extends DelegateSuggestion implements IBeforeStatementSuggestion {

    private static final long serialVersionUID = 3498859268995840643L;

    private final ISuggestion typeSuggestion;
    private final ISuggestion nameSuggestion;

    public VarExtractSuggestion(@Nonnull String type,
                                @Nonnull String name,
                                @Nonnull ISuggestion expression) {
        super(expression);
        Objects.requireNonNull(expression);
        Objects.requireNonNull(type);
        Objects.requireNonNull(name);
        // Both identifiers take the expression's score; only the third argument differs between
        // type and name.
        this.typeSuggestion = new IdentifierSuggestion(type, expression.score(), true);
        this.nameSuggestion = new IdentifierSuggestion(name, expression.score(), false);
    }

    public ISuggestion getExpression() {
        return super.getWrappedSuggestion();

    }

    @Override
    public String getBeforeStatementStr() {
        // For type "int" and name "count" this gives "int count = ".
        return typeSuggestion.suggestionString() + " " + nameSuggestion.suggestionString() + " = ";
    }

    @Override
    public List<ISuggestion> getChildSuggestions() {
        // The order is type, name, then the wrapped suggestion's own children.
        List<ISuggestion> result = new ArrayList<>();
        result.add(typeSuggestion);
        result.add(nameSuggestion);
        result.addAll(super.getChildSuggestions());
        return result;
    }

    @Override
    public Set<String> imports() {
        // Copied into a new set so that adding the type's imports leaves the wrapped suggestion's
        // set unchanged.
        Set<String> result = new HashSet<>(super.imports());
        if (typeSuggestion != null) {
            result.addAll(typeSuggestion.imports());
        }
        return result;
    }

}
