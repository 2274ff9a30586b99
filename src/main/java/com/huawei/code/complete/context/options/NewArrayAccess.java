package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.NewSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates array instance from reference
 */
public class NewArrayAccess extends ClassBasedNewAccess {

    public NewArrayAccess(@Nonnull IClassDeclaration declaration) {
        super(declaration);
    }

    @Override
    public NewArrayAccess withNotNeedsNew(boolean notNeedsNew) {
        // A fresh instance for the same class. The flag is stored as notNeedNew, so true drops the
        // new keyword.
        NewArrayAccess newArrayAccess = new NewArrayAccess(declaration);
        newArrayAccess.notNeedNew = notNeedsNew;
        return newArrayAccess;
    }

    @Override
    public String toString() {
        if (!notNeedNew) {
            return "new " + declaration.getName() + "[]";
        } else {
            return declaration.getName() + "[]";
        }
    }

    @Override
    public ISuggestion toSuggestion(@Nullable RatedOption rating) {//array creation is always treated as complete
        // The class name is passed through Types.fromArray before building the suggestion. The
        // given rating is never read, so it may be null.
        String name = Types.fromArray(declaration.getName());
        NewSuggestion newSuggestion = new NewSuggestion(name, new ArrayList<>(), new ArrayList<>(), true, 1.0, true, declaration.hasGenerics());
        newSuggestion.setNoNew(notNeedNew);
        newSuggestion.setIsArray(true);
        return newSuggestion;
    }

}
