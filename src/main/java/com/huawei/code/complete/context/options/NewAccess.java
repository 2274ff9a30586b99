/*
 * Represents a constructor call as a MethodAccess whose declaration is the constructor. It adds
 * whether the call completes a statement and whether the suggestion should omit the new keyword.
 * Each clone variant copies or explicitly sets both flags, and toSuggestion passes them into a
 * NewSuggestion along with the declaring class's name and generics. complexity is computed once
 * and cached, and heavily used constructors with fewer than two arguments are scored without the
 * constructor's own cost.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.NewSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NewAccess extends MethodAccess implements IConstructorAccess {
    private final boolean completesStatement;
    /**
     * Cached complexity: -1 means not yet computed, and complexity fills it on the first call.
     */
    private int cp = -1;
    //when set, the suggestion is produced without the `new` keyword
    private boolean notNeedsNew;

    public NewAccess(@Nullable MethodDeclaration methodDeclaration, @Nullable List<IAccessOption> parameters) {
        this(methodDeclaration, parameters, false);
    }

    public NewAccess(@Nullable MethodDeclaration methodDeclaration, @Nullable List<IAccessOption> parameters, boolean completesStatement) {
        super(methodDeclaration, parameters);
        this.completesStatement = completesStatement;
    }

    public NewAccess(@Nullable MethodDeclaration methodDeclaration) {
        this(methodDeclaration, false);
    }

    public NewAccess(@Nullable MethodDeclaration methodDeclaration, boolean completesStatement) {
        // Starts with an empty argument list rather than null, so complexity treats nothing as
        // missing instead of charging 2 per parameter.
        super(methodDeclaration, Collections.emptyList());
        this.completesStatement = completesStatement;
    }

    private void setNotNeedsNew(boolean notNeedsNew) {
        this.notNeedsNew = notNeedsNew;
    }

    @Override
    public NewAccess withNotNeedsNew(boolean notNeedsNew) {
        // Only the declaration and completesStatement are passed to the factory, and the flag is
        // then set on the new instance; this object is left unchanged.
        NewAccess access = AccessOptions.newConstructor(declaration, completesStatement);
        access.setNotNeedsNew(notNeedsNew);
        return access;
    }

    public boolean isCompletesStatement() {
        return completesStatement;
    }

    @Override
    public RefAccess base() {
        return null;
    }

    @Override
    public String baseType() {
        return declaration.declaringClass().getName();
    }

    @Override
    public int complexity() {
        // The first computed result is reused for every later call on this instance.
        if (cp == -1) {
            cp = innerComplexity();
        }
        return cp;
    }

    private int innerComplexity() {
        //heavily used constructors with fewer than 2 args get only the argument cost, without the constructor cost
        if (args().size() < 2) {
            // Above 20000 recorded calls the result is just the argument count plus the argument
            // complexities, skipping the +2 and extraCost; e.g. one argument of complexity 1
            // scores 2.
            int ct = declaration.usage().callCount;
            if (ct > 20000) {
                int result = this.arguments.size();
                for (IAccessOption iAccessOption : this.arguments) {
                    result += iAccessOption.complexity();
                }
                return result;
            }
        }
        // Otherwise a constructor costs 2 more than the equivalent method call, e.g. no arguments
        // and extraCost 0 give 2.
        return 2 + super.complexity();
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.NEW;
    }

    @Override
    public IAccessOption clone(@Nullable List<IAccessOption> parameters) {
        NewAccess newAccess = new NewAccess(declaration, parameters, completesStatement);
        newAccess.setNotNeedsNew(notNeedsNew);
        return newAccess;
    }

    @Override
    public String parentText() {
        return null;
    }

    @Override
    public IAccessOption clone(@Nullable MethodDeclaration declaration) {
        NewAccess newAccess = new NewAccess(declaration, args(), completesStatement);
        newAccess.setNotNeedsNew(notNeedsNew);
        return newAccess;
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        NewSuggestion newSuggestion = new NewSuggestion(declaration.declaringClass().getName(), args().stream().map(accessOption -> accessOption.toSuggestion(rating)).collect(Collectors.toList()), Arrays.asList(declaration.parameterTypes()), Arrays.asList(declaration.throwTypes()), isArgsComplete(), rating.getRating(), completesStatement, declaration.declaringClass().hasGenerics());
        newSuggestion.setOrigin(rating.forOption(this));
        newSuggestion.setNoNew(notNeedsNew);
        return newSuggestion;
    }

    @Override
    public String toString() {
        // '$' in the simple name becomes '.', so a nested class prints like new Outer.Inner(a,b).
        return "new " + declaration.declaringClass().getSimpleName().replace('$', '.') + super.toString();
    }

    /**
     * skipNormal becomes the copy's notNeedsNew flag, and the copy keeps the current arguments.
     */
    public NewAccess clone(boolean skipNormal, boolean completesStatement) {
        NewAccess newAccess = new NewAccess(declaration, args(), completesStatement);
        newAccess.setNotNeedsNew(skipNormal);
        return newAccess;
    }
}
