/*
 * A reference option whose template arguments are fixed when it is built and whose display name
 * can be overridden. resolve ignores the scope it is given and returns the stored arguments.
 * Equality and hashing add those arguments to the inherited state.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BaseRef extends RefAccess {

    private final String actualName;

    protected TemplateArgs templateArgs;
    public BaseRef(@Nonnull String type, @Nullable TemplateArgs templateArgs, @Nullable String actualName) {
        super("", type, 2.0);
        this.templateArgs = templateArgs;
        this.actualName = actualName;
    }

    @Override
    public String actualName() {
        // A null override falls back to the inherited name, and toString shows the same text.
        if (actualName == null) {
            return super.actualName();
        }
        return actualName;
    }

    @Override
    public TemplateArgs resolve(@Nullable IScope scope) {
        // CallAccess.resultTypeWithGenerics gets the generic bindings for a call on this receiver
        // through this method.
        return templateArgs;
    }

    @Override
    public String toString() {
        return actualName();
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        return super.toSuggestion(Objects.requireNonNull(rating));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseRef)) return false;
        if (!super.equals(o)) return false;
        BaseRef baseRef = (BaseRef) o;
        return Objects.equals(templateArgs, baseRef.templateArgs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), templateArgs);
    }
}
