/*
 * Holds several alternative options for one argument position, standing for whichever of them is
 * eventually chosen. It is never completed, and its complexity is that of its cheapest
 * alternative. toPlain flattens every alternative's plain forms so MethodAccess can expand them
 * into separate invocations, while simplifyBase hands back the alternatives themselves. It has no
 * type or suggestion of its own: baseType and toSuggestion throw, and resultType is null.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Aggregates several alternative options
 */
public class MultiOption implements IAccessOption {
    protected Collection<IAccessOption> options;

    public MultiOption(@Nullable Collection<IAccessOption> options) {
        this.options = options;
    }

    public RefAccess base() {
        return null;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public IAccessOption root() {
        return this;
    }

    @Override
    public double scaleCoef(@Nullable ExecutableInvocationContext context) {
        return 1.0;
    }

    @Override
    public String resultType() {
        return null;
    }

    public boolean contains(@Nullable IAccessOption o) {
        return false;
    }

    @Override
    public String baseType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int complexity() {
        // Takes the minimum over the alternatives, e.g. alternatives of complexity 4 and 2 give 2;
        // an empty collection leaves Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        for (IAccessOption opt : options) {
            int complexity = opt.complexity();
            if (min > complexity) {
                min = complexity;
            }
        }
        return min;
    }

    @Override
    public Collection<IAccessOption> simplifyBase() {
        return options;
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.MULTI;
    }

    @Override
    public List<IAccessOption> toPlain() {
        ArrayList<IAccessOption> iAccessOptions = new ArrayList<>();
        // Each alternative contributes all of its own plain forms, in the collection's iteration
        // order.
        options.forEach(v -> iAccessOptions.addAll(v.toPlain()));
        return iAccessOptions;
    }

    @Override
    public ISuggestion toSuggestion(@Nullable RatedOption rating) {
        throw new IllegalStateException("Should not happen");
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MultiOption that = (MultiOption) obj;
        // Equality and hash delegate to the options collection, so they follow that collection
        // type's own equality rules.
        return (this.options != null) ? this.options.equals(that.options) : that.options == null;
    }

    @Override
    public int hashCode() {
        return (this.options != null) ? this.options.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Alternatives are joined with '|', giving for example MultiOption{a|b}.
        return "MultiOption{" + options.stream().map(Object::toString).collect(Collectors.joining("|")) + "}";
    }
}
