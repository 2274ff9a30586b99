/*
 * Models a constructor call or array creation on top of InvocationSuggestion. It renders an
 * optional "new ", the simple class name, an optional diamond, then either parenthesised arguments
 * or bracketed dimensions, plus "{}" for an anonymous subclass. noNew, isAnonymousSubClass and
 * isArray are not constructor parameters, start as false and are set afterwards through setters.
 * cloneWithArgs carries all of them into the copy made during expansion.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.context.collectors.Types;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class NewSuggestion extends InvocationSuggestion {
    private final boolean hasGenerics;
    static final long serialVersionUID = 42;
    private boolean noNew;
    private boolean isAnonymousSubClass;
    private boolean isArray;

    public NewSuggestion(@Nullable String name,
            @Nonnull List<ISuggestion> args,
            @Nonnull Collection<String> exceptions,
            boolean argsComplete,
            double score,
            boolean completesStatement,
            boolean hasGenerics) {
        super(name, Objects.requireNonNull(args), Objects.requireNonNull(exceptions),
                argsComplete, score, completesStatement);
        this.hasGenerics = hasGenerics;
    }

    public NewSuggestion(@Nullable String name,
            @Nonnull List<ISuggestion> args,
            @Nonnull List<String> argTypes,
            @Nonnull Collection<String> exceptions,
            boolean argsComplete,
            double score,
            boolean completesStatement,
            boolean hasGenerics) {
        super(name, Objects.requireNonNull(args), Objects.requireNonNull(argTypes),
                Objects.requireNonNull(exceptions), argsComplete, score, completesStatement);
        this.hasGenerics = hasGenerics;
    }

    /**
     * Example: name "java.util.ArrayList" with hasGenerics and no arguments renders "new
     * ArrayList<>()". Name "String" marked as an array with argument "n" renders "new String[n]".
     * With noNew set, the "new " prefix is omitted.
     */
    @Override
    public String suggestionString() {
        StringBuilder bld = new StringBuilder();
        if (!noNew)
            bld.append("new ");
        bld.append(getSimpleName());

        if (hasGenerics)
            bld.append("<>");

        if (isArray) {
            bld.append('[');
            bld.append(args.stream()
                    .map(ISuggestion::suggestionString)
                    .collect(Collectors.joining(", ")));
            bld.append(']');
        } else {
            bld.append('(');
            bld.append(args.stream()
                    .map(ISuggestion::suggestionString)
                    .collect(Collectors.joining(", ")));
            bld.append(')');
        }

        if (isAnonymousSubClass)
            bld.append("{}");

        return bld.toString();
    }

    public void setNoNew(boolean notNeedsNew) {
        this.noNew = notNeedsNew;
    }

    public boolean isAnonymousSubClass() {
        return isAnonymousSubClass;
    }

    @Override
    public Set<String> imports() {
        Set<String> result = new LinkedHashSet<>(super.imports());
        if (!Types.isSimple(name))
            result.add(normalizeType(name));
        return result;
    }

    private String normalizeType(String typeName) {
        return StringUtils.replace(typeName, "$", ".");
    }

    public void setAnonymousSubClass(boolean isAnon) {
        this.isAnonymousSubClass = isAnon;
    }

    @Override
    protected ISuggestion cloneWithArgs(List<ISuggestion> newArgs) {
        NewSuggestion newSuggestion = new NewSuggestion(
                name, newArgs, argTypes, exceptions, argComplete, score, completesStatement, hasGenerics);
        newSuggestion.setNoNew(noNew);
        newSuggestion.setAnonymousSubClass(isAnonymousSubClass);
        newSuggestion.setIsArray(isArray);
        return newSuggestion;
    }

    public void setIsArray(boolean isArray) {
        this.isArray = isArray;
    }
}
