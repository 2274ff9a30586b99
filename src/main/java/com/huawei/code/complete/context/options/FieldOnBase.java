/*
 * A field read on another access option instead of on a plain qualifier string. The second
 * constructor takes the declaring class and field name from a FieldDeclaration and uses the
 * receiver's text as the qualifier. The suggestion chains the receiver's own suggestion with the
 * field name, and base exposes the receiver so callers can walk the chain.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FieldOnBase extends FieldAccess {
    private final IAccessOption option;

    public FieldOnBase(@Nullable IAccessOption accessOption,
                       @Nullable IClassDeclaration declaration, @Nullable String fieldName,
                       @Nullable String name, int count) {
        super(declaration, fieldName, name, count);
        this.option = accessOption;
    }

    public FieldOnBase(@Nonnull IAccessOption accessOption,
                       @Nonnull FieldDeclaration fieldDeclaration,
                       int count) {
        super(Objects.requireNonNull(fieldDeclaration).declaringClass(),
                Objects.requireNonNull(accessOption).toString(),
                fieldDeclaration.getName(), count);
        this.option = accessOption;
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        IdentifierSuggestion e = new IdentifierSuggestion(name, rating.getRating(), false);
        // A BaseRef receiver is omitted, so only the bare field name is suggested, matching how
        // CallAccess treats such receivers.
        if (option instanceof BaseRef)
            return e;
        ArrayList<ISuggestion> elements = new ArrayList<>();
        elements.add(option.toSuggestion(rating));
        elements.add(e);
        return new ChainSuggestion(elements, rating.getRating());
    }

    @Override
    public IAccessOption base() {
        return option;
    }

}
