/*
 * A literal's text with an optional result type and an occurrence count. It is suggested as a
 * single identifier with the option's rating. It has no base and no base type. Equality and
 * hashing use the type and the text and ignore the count.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.BasicAccess;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LiteralAccess extends BasicAccess {

    protected final String literal;
    protected final int count;

    private final String type;

    public LiteralAccess(@Nonnull String literal, @Nullable String type, int count) {
        // The text must be non-null, because toString, hashCode and the suggestion use it
        // directly.
        this.literal = Objects.requireNonNull(literal);
        this.type = type;
        this.count = count;
    }

    @Override
    public String toString() {
        return literal;
    }

    public int getCount() {
        return count;
    }

    @Override
    public RefAccess base() {
        return null;
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        return new IdentifierSuggestion(literal, rating.getRating(), false);
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.LITERAL;
    }

    @Override
    public String baseType() {
        return null;
    }

    @Override
    public String resultType() {
        return type;
    }

    @Override
    public boolean equals(@Nullable Object objct) {
        if (this == objct) return true;
        // Comparing getClass keeps a subclass instance from equalling a plain LiteralAccess.
        if (objct == null || getClass() != objct.getClass()) return false;
        LiteralAccess that = (LiteralAccess) objct;

        if (!Objects.equals(type, that.type)) return false;
        return Objects.equals(literal, that.literal);
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0, in line with the null-tolerant type check in equals.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + literal.hashCode();
        return result;
    }
}
