/*
 * Represents a candidate method invocation for completion as a resolved declaration plus argument
 * options, some of which may be MultiOption sets of alternatives. toPlain expands the alternatives
 * into every concrete argument combination through plainParameterLists and collect. simplifyBase
 * instead keeps one alternative per position through simplifyArgs, and both rebuild invocations
 * with the subclass's clone(List). complexity scores the invocation for ranking, and toSuggestion
 * turns it into an InvocationSuggestion by converting each argument in turn. Subclasses supply the
 * two clone variants and parentText.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptionComplexityComparator;
import com.huawei.code.complete.context.ContextProvider;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.parameters.OverloadsCalculator;
import com.huawei.code.complete.context.parameters.ParameterizedType;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.dataflow.ArgContainer;
import com.huawei.code.data.collection.dataflow.FlowVisitorWithOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base impl for method invocation
 */
public abstract class MethodAccess implements IAccessOption {
    /**
     * Resolved declaration whose name, parameter types, throw types and usage statistics drive
     * completeness checks, suggestion building and complexity.
     */
    protected MethodDeclaration declaration;
    /**
     * Argument options in parameter order. In complexity, null counts as every argument still
     * missing, while an empty list adds nothing.
     */
    protected List<IAccessOption> arguments;
    protected int extraCost;//additional cost added to complexity

    /**
     * construct class base access info
     * @param declaration  method declaration, since we already resolved methods
     * @param parameters - arguments
     */
    public MethodAccess(@Nullable MethodDeclaration declaration, @Nullable List<IAccessOption> parameters) {
        this.declaration = declaration;
        // A null declaration aborts construction, so every other method can dereference
        // declaration without a check.
        if (declaration == null) {
            throw new IllegalArgumentException();
        }
        this.arguments = parameters;
    }

    @Override
    public boolean isCompleted() {
        // A method with no parameters counts as completed even when arguments is null.
        String[] strings = declaration.parameterTypes();
        if(strings.length == 0) {
            return true;
        }
        // Past the zero-parameter case, null arguments or a count mismatch means some
        // arguments are still missing.
        if (this.arguments == null || strings.length != this.arguments.size()) {
            return false;
        }
        // Each supplied argument must itself be completed, so a MultiOption argument, which never
        // is, keeps the whole invocation incomplete.
        for (IAccessOption o : this.arguments) {
            if (!o.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    public IAccessOption root() {
        return this;
    }

    @Override
    public double scaleCoef(@Nullable ExecutableInvocationContext context) {
        return 1.0;
    }

    @Override
    public String resultType() {
        return declaration.getType();
    }

    public String resultTypeWithGenerics() {
        // When getGenericReturnType(null) gives nothing, the plain declared type from getType is
        // returned instead.
        ParameterizedType resolved = declaration.getGenericReturnType(null);
        if(resolved == null) {
            return declaration.getType();
        } else {
            return resolved.canonicalText();
        }
    }

    public MethodDeclaration declaration() {
        return declaration;
    }

    @Override
    public List<IAccessOption> simplifyBase() {
        // Rebuilds this invocation with each MultiOption argument reduced to a single alternative;
        // null arguments stay null in the clone.
        List<IAccessOption> sArgs = simplifyArgs();
        return Collections.singletonList(clone(sArgs));
    }

    List<IAccessOption> simplifyArgs() {
        ArrayList<IAccessOption> args = new ArrayList<>();
        if(arguments == null) {
            return null;
        }
        for (IAccessOption o : arguments) {
            // A MultiOption argument is replaced by the first of all its alternatives' simplified
            // forms after sorting with AccessOptionComplexityComparator; other arguments are kept
            // unchanged.
            if(o instanceof MultiOption) {
                Comparator<IAccessOption> cmp = new AccessOptionComplexityComparator(null);
                ArrayList<IAccessOption> ms = new ArrayList<>();
                for (IAccessOption op : ((MultiOption) o).options) {
                    ms.addAll(op.simplifyBase());
                }
                ms.sort(cmp);
                args.add(ms.get(0));
            } else {
                args.add(o);
            }
        }
        return args;
    }

    /**
     * complexity of invocation: extra cost plus argument count and the complexity of each argument
     */
    @Override
    public int complexity() {
        // Example: three parameters, extraCost 0 and no arguments yet give 0 + 3 * 2 = 6.
        if(this.arguments == null) {
            return extraCost + this.declaration.parameterTypes().length * 2; //always weight of unprovided args is `2`, so if has none right now - maximum
        }
        // Each supplied argument adds 1 plus its own complexity, e.g. two arguments of complexity
        // 1 with extraCost 0 give 2 + 1 + 1 = 4; RefAccess arguments of non-simple qualified types
        // add -3 and can lower the total.
        int result = this.arguments.size() + extraCost;
        for (IAccessOption iAccessOption : this.arguments) {
            result += iAccessOption.complexity();
        }
        return result;
    }

    public List<IAccessOption> args() {
        // Never returns null, so toSuggestion, contains and isArgsComplete can stream or iterate
        // without a null check.
        return (this.arguments != null)? this.arguments : Collections.emptyList();
    }

    @Override
    public List<IAccessOption> toPlain() {
        // Produces one invocation per concrete argument combination, each built with clone(List).
        List<List<IAccessOption>> arrayList = plainParameterLists();
        // With no arguments, or when some argument has no plain form so the product is empty, this
        // invocation is returned alone in a mutable list.
        if(arrayList.isEmpty()) {
            return new ArrayList<>(Collections.singletonList(this));
        }
        ArrayList<IAccessOption> results = new ArrayList<>();
        for (List<IAccessOption> iAccessOptions : arrayList) {
            results.add(clone(iAccessOptions));
        }
        return results;
    }

    /**
     * Each inner list holds one concrete argument per parameter position, and the outer list is
     * the cartesian product of every argument's plain forms; null or empty arguments yield an
     * empty outer list.
     */
    protected List<List<IAccessOption>> plainParameterLists() {
        List<List<IAccessOption>> arrayList = new ArrayList<>();
        if (arguments == null) {
            return arrayList;
        }
        for (IAccessOption o : arguments) {
            List<IAccessOption> iAccessOptions = o.toPlain();
            arrayList.add(iAccessOptions);
        }
        // collect reads position 0 first, so it runs only on a non-empty list.
        if (!arrayList.isEmpty()) {
            arrayList = collect(arrayList, 0);
        }
        return arrayList;
    }

    public abstract IAccessOption clone(@Nullable List<IAccessOption> parameters);

    public abstract IAccessOption clone(@Nullable MethodDeclaration declaration);

    /**
     * collect all possible combinations of args: for 2 args A and B with 2 variants for A and 3 variants for B
     * the result will be six combinations
     * @param arrayList args
     * @param i shift
     */
    private List<List<IAccessOption>> collect(List<List<IAccessOption>> arrayList, int i) {
        // Builds the combinations for positions i onward by prepending each option at position i
        // to every combination of the remaining positions.
        ArrayList<List<IAccessOption>> res = new ArrayList<>();
        for (IAccessOption opt : arrayList.get(i)) {
            if (i < arrayList.size() - 1) {
                // collect is called afresh for each option at i, so each prepended option goes
                // into its own new lists and branches never share a list.
                List<List<IAccessOption>> collect = collect(arrayList, i + 1);
                for (List<IAccessOption> list : collect) {
                    list.add(0, opt);
                }
                res.addAll(collect);
            } else {
                // At the last position each option is expanded again through toPlain and wrapped
                // in a mutable ArrayList, because earlier levels insert at index 0 and a bare
                // singletonList would reject that.
                opt.toPlain().forEach(v -> res.add(new ArrayList(Collections.singletonList(v))));
            }
        }
        return res;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass makes instances of different subclasses unequal even with the same declaration
        // and arguments; extraCost is not compared.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MethodAccess that = (MethodAccess) obj;
        return Objects.equals(this.declaration, that.declaration) &&
                Objects.equals(this.arguments, that.arguments);
    }

    @Override
    public int hashCode() {
        int result = (this.declaration != null) ? this.declaration.hashCode() : 0;
        result = 31 * result + ((this.arguments != null) ? this.arguments.hashCode() : 0);
        return result;
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        String declarationType = declaration.getType();
        boolean inNestedCall = ContextProvider.getContext().isInNestedCall();
        // The suggestion completes a statement only outside a nested call and only when the method
        // returns void or has no known return type.
        boolean stComplete = !inNestedCall && (declarationType == null || Types.isVoid(declarationType));
        InvocationSuggestion invocationSuggestion = new InvocationSuggestion(declaration.getName(), args().stream().map(argOption -> argOption.toSuggestion(rating)).collect(Collectors.toList()), Arrays.asList(declaration.parameterTypes()), Arrays.asList(declaration.throwTypes()), isArgsComplete(), rating.getRating(), stComplete);
        invocationSuggestion.setOrigin(rating.forOption(this));
        return invocationSuggestion;
    }

    @Override
    public String toString() {
        return "(" + argListToString() + ")";
    }

    private String argListToString() {
        if(this.arguments == null) {
            return "";
        }
        if(this.arguments.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        final int size = this.arguments.size();
        for(int i = 0; i < size; i++) {
            IAccessOption a = this.arguments.get(i);
            builder.append(a);
            if(i < size - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    public void setExtraCost(int cost) {
        // Only the first non-zero cost sticks: later calls are ignored once extraCost is non-zero,
        // while setting 0 leaves it open for a later value.
        if(extraCost != 0) {
            return;
        }
        this.extraCost = cost;
    }

    public boolean containsSelf() {
        // Matches by name and declaring class only, so an argument calling any overload of the
        // same method counts as self.
        for (IAccessOption o : arguments) {
            if (o instanceof MethodAccess) {
                if (((MethodAccess) o).declaration.getName().equals(declaration.getName()) && ((MethodAccess) o).declaration.declaringClass().equals(declaration.declaringClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean contains(@Nullable IAccessOption o) {
        for (IAccessOption a : args()) {
            if (a.equals(o))
                return true;
        }
        return false;
    }

    protected boolean isArgsComplete() {
        // An exact count match is complete; otherwise fewer arguments still pass if they reach the
        // larger of the overloads' minimum parameter count and the typical argument count.
        // Example: three parameters, overload minimum 1, typical count 2 and two arguments give
        // max(1, 2) = 2 <= 2, so complete.
        boolean argsComplete = args().size() == declaration.parameterTypes().length;
        if (!argsComplete) {
            OverloadsCalculator.EstimatedDeclarations estimatedDeclarations = new OverloadsCalculator(LocalBundleManager.getInstance()).getEstimatedDeclarations(declaration);
            int minAllowedCount = Math.max(estimatedDeclarations.minParameterCount, declaration.usage().getTypicalArgumentCount());
            argsComplete = minAllowedCount <= args().size();
        }
        return argsComplete;
    }

    public abstract String parentText();

    /**
     * Overload-insensitive match on declaring class and method name, ignoring parameter types;
     * null never matches.
     */
    public boolean equalsByName(@Nullable MethodDeclaration maxDecl) {
        if(maxDecl == null) return false;
        return declaration.declaringClass().equals(maxDecl.declaringClass()) && declaration.getName().equals(maxDecl.getName());
    }

    @Override
    public void accept(@Nonnull FlowVisitorWithOptions base, @Nonnull ArgContainer argContainer) {
        Objects.requireNonNull(argContainer);
        Objects.requireNonNull(base);
        base.visit(this,argContainer);
    }
}
