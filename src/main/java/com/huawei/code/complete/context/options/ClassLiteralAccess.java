/*
 * Represents a class literal of the form Name.class. It is shown as a two-part chain: the class
 * name, then the class keyword.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClassLiteralAccess extends NewAnonAccess {

    public ClassLiteralAccess(@Nonnull IClassDeclaration declaration) {
        super(declaration);
    }

    @Override
    public String toString() {
        return declaration.getName() + ".class";
    }

    @Override
    public ClassBasedNewAccess withNotNeedsNew(boolean notNeedsNew) {
        // The flag is not carried over: a new literal for the same declaration is returned.
        return new ClassLiteralAccess(declaration);
    }

    @Override
    public ISuggestion toSuggestion(@Nullable RatedOption rating) {

        // The rating is ignored. Both parts and the chain use a fixed 1.0, and only the class-name
        // part passes true as its third argument.
        ArrayList<ISuggestion> elements = new ArrayList<>();
        elements.add(new IdentifierSuggestion(declaration.getName(), 1.0, true));
        elements.add(new IdentifierSuggestion("class", 1.0, false));
        return new ChainSuggestion(elements, 1.0);
    }
}
