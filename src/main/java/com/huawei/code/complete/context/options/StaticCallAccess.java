/*
 * Represents a call to a static method as a completion option. Its suggestion is either the bare
 * invocation or a chain that puts the declaring class's qualified name in front of the invocation,
 * and the noBase flag picks which one. There is no receiver reference, so parent text and base
 * type both come from the declaring class. The clone overloads build new instances and copy
 * noBase, except clone(boolean), which sets it from its argument; withNoBase instead changes this
 * instance in place.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StaticCallAccess extends MethodAccess {


    /**
     * When true, toSuggestion returns the invocation alone instead of a ChainSuggestion that
     * starts with the class name.
     */
    protected boolean noBase;

    public StaticCallAccess(@Nullable MethodDeclaration declaration, @Nullable List<IAccessOption> parameters) {
        super(declaration, parameters);
    }

    @Override
    public RefAccess base() {
        // A static call has no receiver, so there is no reference to report as its base.
        return null;
    }

    @Override
    public String parentText() {
        return declaration.declaringClass().getSimpleName();
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        // The class-name identifier goes in first so that, in the chained form, the invocation
        // follows it; the list is discarded when noBase is set.
        ArrayList<ISuggestion> base=new ArrayList<>();
        base.add(new IdentifierSuggestion(declaration.declaringClass().getName(), rating.getRating(), true));
        // The invocation is treated as a complete statement when the declaration has no return
        // type or a void one.
        final boolean stComplete = declaration.getType() == null || Types.isVoid(declaration.getType());
        // Each argument is turned into a suggestion with the same rating object as the call, so
        // the whole chain shares one rating.
        InvocationSuggestion e = new InvocationSuggestion(declaration.getName(), args().stream().map(x -> x.toSuggestion(rating)).collect(Collectors.toList()), Arrays.asList(declaration.throwTypes()), isArgsComplete(), rating.getRating(), stComplete);
        e.setOrigin(rating.forOption(this));
        if (noBase) {
            return  e;
        }
        base.add(e);
        return new ChainSuggestion(base, rating.getRating());
    }

    @Override
    public String baseType() {
        return declaration.declaringClass().getName();
    }

    @Override
    public int complexity() {
        // A static call counts one step more than the inherited method-call complexity.
        return 1 + super.complexity();
    }

    /**
     * Changes this instance rather than a copy and returns it so the call can be chained.
     */
    public StaticCallAccess withNoBase() {
        noBase = true;
        return this;
    }

    public StaticCallAccess clone(boolean noBase) {
        // Builds the copy from the arguments field, while the other overloads use their parameter
        // or args().
        StaticCallAccess e = new StaticCallAccess(declaration, arguments);
        e.noBase = noBase;
        return e;
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.STATIC;
    }

    @Override
    public IAccessOption clone(@Nullable List<IAccessOption> arrayList) {
        StaticCallAccess e = new StaticCallAccess(declaration, arrayList);
        e.noBase = noBase;
        return e;
    }

    @Override
    public IAccessOption clone(@Nullable MethodDeclaration declaration) {
        // Keeps the current arguments and swaps in another declaration.
        StaticCallAccess e = new StaticCallAccess(declaration, args());
        e.noBase = noBase;
        return e;
    }

    @Override
    public String toString() {
        return declaration.declaringClass().getSimpleName() + "." + declaration().getName() + super.toString();
    }
}
