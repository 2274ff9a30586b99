package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.NewSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates anonymous class from scope class bundles
 */
public class NewAnonAccess extends ClassBasedNewAccess {

    public NewAnonAccess(@Nonnull IClassDeclaration declaration) {
        super(declaration);
    }

    @Override
    public ClassBasedNewAccess withNotNeedsNew(boolean notNeedsNew) {
        // A fresh instance for the same class. The flag is stored as notNeedNew, so true drops the
        // new keyword.
        NewAnonAccess newAnonAccess = new NewAnonAccess(declaration);
        newAnonAccess.notNeedNew = notNeedsNew;
        return newAnonAccess;
    }

    @Override
    public String toString() {
        if (!notNeedNew) {
            return "new " + declaration.getName() + "()";
        } else {
            return declaration.getName() + "()";
        }
    }

    @Override
    public ISuggestion toSuggestion(@Nullable RatedOption rating) {//assume anon always has complete constructor call
        // The given rating is never read, so it may be null. The suggestion has no arguments or
        // parameter types and is marked as an anonymous subclass.
        NewSuggestion newSuggestion = new NewSuggestion(declaration.getName(), new ArrayList<>(), new ArrayList<>(), true, 1.0, true, declaration.hasGenerics());
        newSuggestion.setNoNew(notNeedNew);
        newSuggestion.setAnonymousSubClass(true);
        return newSuggestion;
    }

}
