/*
 * Models a method call made on another access option, its base, so a chain like a.b().c() is a set
 * of nested CallAccess objects, each pointing at the link before it. The navigation methods (root,
 * parent, deepness, base) walk through that base. The scoring methods (scaleCoef, complexity,
 * biCount, usage) combine the base's values with this call's own. toPlain and simplifyBase expand
 * the alternatives of the base and the arguments into separate concrete calls. toSuggestion turns
 * the whole chain into one suggestion, and resultTypeWithGenerics resolves the return type from
 * the base's template arguments in the current scope.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.BiStatProvider;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.ContextProvider;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.parameters.ParameterizedType;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.features.roles.MethodRoles;
import com.huawei.code.complete.features.roles.SemanticMethodRole;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Invocation of MethodAccess with the base of either something,
 * base of current context or this class.
 * {@link MethodAccess}
 */
public class CallAccess extends MethodAccess {

    /**
     * The receiver of the call. It is not final only so that toPlain and simplifyBase can set it
     * on the clones they build. root, scaleCoef, toPlain and toSuggestion dereference it directly,
     * so they need a non-null base.
     */
    private IAccessOption base;

    /**
     * Cache filled by the first call to usage and returned by every later call. Clones start with
     * it empty.
     */
    private MethodUsageFeatures features;

    public CallAccess(@Nullable IAccessOption base, @Nullable MethodDeclaration declaration,
                      @Nullable List<IAccessOption> arguments) {
        super(declaration, arguments);
        this.base = base;
    }

    @Override
    public IAccessOption root() {
        return base.root();
    }

    @Override
    public double scaleCoef(@Nullable ExecutableInvocationContext context) {
        // Each call link scales its base's coefficient by 0.8. If a returns 1.0, then for
        // a.b().c() the value at c is 1.0 × 0.8 × 0.8 = 0.64.
        return base.scaleCoef(context) * 0.8;
    }

    @Override
    public String baseType() {
        // When the base is itself a method call, this call's receiver type is that call's declared
        // return type. Otherwise the base reports its own type.
        if (base instanceof MethodAccess) {
            MethodAccess ms = (MethodAccess) base;
            return ms.declaration.getType();
        }
        return base.baseType();
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.METHOD;
    }

    @Override
    public boolean equals(@Nullable Object objct) {
        if (this == objct) return true;
        if (objct == null || getClass() != objct.getClass()) return false;
        if (!super.equals(objct)) return false;
        CallAccess that = (CallAccess) objct;
        return base != null ? base.equals(that.base) : that.base == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (base != null ? base.hashCode() : 0);
        return result;
    }

    @Override
    public IAccessOption clone(@Nullable List<IAccessOption> arrayList) {
        // Keeps the same base and declaration and swaps only the argument list.
        return new CallAccess(base, declaration, arrayList);
    }

    @Override
    public IAccessOption clone(@Nullable MethodDeclaration methodDeclaration) {
        return new CallAccess(base, methodDeclaration, arguments);
    }

    @Override
    public List<IAccessOption> toPlain() {

        // Builds the cross product of plain bases and plain argument lists: with 2 plain bases and
        // 3 argument lists the result holds 6 calls. When there are no argument lists, each base
        // still gets one call with an empty argument list, so that base is not dropped.
        List<List<IAccessOption>> arrayList = plainParameterLists();
        ArrayList<IAccessOption> results = new ArrayList<>();
        for (IAccessOption o : base.toPlain()) {
            if (!arrayList.isEmpty()) {
                for (List<IAccessOption> iAccessOptions : arrayList) {
                    // The clone is built first and its base overwritten afterwards, so this
                    // instance's own receiver stays unchanged.
                    CallAccess clone = (CallAccess) clone(iAccessOptions);
                    clone.base = o;
                    results.add(clone);
                }
            } else {
                CallAccess clone = (CallAccess) clone(new ArrayList<>());
                clone.base = o;
                results.add(clone);
            }
        }

        return results;
    }

    public MethodUsageFeatures usage(@Nonnull InstanceAccessCollector collector) {
        // Returns the declared usage statistics unless the project's observed usage of the
        // receiver type is large enough to replace them.
        Objects.requireNonNull(collector);
        if (features != null)
            return features;
        MethodUsageFeatures usage = declaration.usage();
        /** Get real usage in the project */
        String baseType = baseType();
        TypeUsageFeatures actualUsage = collector.resolve(baseType).usage();
        // Take a type other than java.lang.Object with totalCount 40. If it records callCount 5
        // for this method name, the recorded stats are used. If there is no such record but
        // callBaseCount is 60, an empty MethodUsageFeatures is used. With totalCount 30 or less,
        // the declared stats always stay.
        if (actualUsage.totalCount > 30 && !baseType.equals("java.lang.Object")) {
            // the type was seen often enough to prefer its observed method usage
            MethodUsageFeatures methodUsageFeatures = actualUsage.usages.get(declaration.getName());
            if (methodUsageFeatures != null && methodUsageFeatures.callCount > 0) {
                usage = methodUsageFeatures;
            } else if (actualUsage.callBaseCount > 50) {
                usage = new MethodUsageFeatures();
            }
        }
        // Later calls return this cached value even if they pass a different collector.
        this.features = usage;
        return usage;
    }

    @Override
    public List<IAccessOption> simplifyBase() {
        ArrayList<IAccessOption> results = new ArrayList<>();

        // Each plain base that is not a MultiOption gets one clone with simplified arguments. If
        // every plain base is a MultiOption, the result is empty.
        for (IAccessOption o : base.toPlain()) {
            if (o instanceof MultiOption)
                continue; // multi-options are skipped
            CallAccess clone = (CallAccess) clone(simplifyArgs());
            clone.base = o;
            results.add(clone);
        }

        return results;
    }


    /**
     * Roles whose calls toSuggestion marks as complete statements, but only outside nested calls
     * and boolean conditions.
     */
    static final EnumSet<SemanticMethodRole> COMPLETE_STATEMENT_ROLES = EnumSet.of(
            SemanticMethodRole.ADD, SemanticMethodRole.REMOVE,
            SemanticMethodRole.CLOSE, SemanticMethodRole.WRITE,
            SemanticMethodRole.BUILD, SemanticMethodRole.COMMIT,
            SemanticMethodRole.SAVE, SemanticMethodRole.SAVE);

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        // The chain list starts with the receiver's suggestion, and the invocation is appended
        // after it.
        ArrayList<ISuggestion> base = new ArrayList<>();
        ISuggestion baseSuggestion = this.base.toSuggestion(rating);

        base.add(baseSuggestion);

        String declarationType = declaration.getType();
        // A missing or void return type means the call already forms a full statement on its own.
        boolean stComplete = declarationType == null || Types.isVoid(declarationType);

        ExecutableInvocationContext context = ContextProvider.getContext();
        boolean inNestedCall = context.isInNestedCall();
        boolean inBooleanCondition = context.isInBooleanCondition();

        // Inside a nested call or a boolean condition the value is used, so a role such as ADD
        // does not make the call a complete statement there.
        if (!inNestedCall && !inBooleanCondition &&
                COMPLETE_STATEMENT_ROLES.contains(MethodRoles.role(declaration.getName(), declaration.parameterCount()))) {
            stComplete = true;
        }

        InvocationSuggestion invocationSuggestion =
                new InvocationSuggestion(
                        declaration.getName(),
                        args().stream().map(argOption -> argOption.toSuggestion(rating)).collect(Collectors.toList()),
                            Arrays.asList(declaration.parameterTypes()),
                            Arrays.asList(declaration.throwTypes()),
                            isArgsComplete(),
                            rating.getRating(), stComplete);
        invocationSuggestion.setOrigin(rating.forOption(this));

        // A BaseRef receiver is not written out, so the invocation is returned alone instead of as
        // a chain.
        if (this.base instanceof BaseRef) {
            return invocationSuggestion;
        }

        base.add(invocationSuggestion);

        return new ChainSuggestion(base, rating.getRating());
    }

    @Override
    public String toString() {
        return base.toString() + "." + declaration().getName() + super.toString();
    }


    @Override
    public int complexity() {

        // A constructor receiver costs 4 instead of 2. For a base of complexity 1, new A().b()
        // scores 4 + 1 plus the inherited count, where a plain reference receiver scores 2 + its
        // own complexity.
        if (base instanceof NewAccess)
            return 4 + base.complexity() + super.complexity();
        return 2 + base.complexity() + super.complexity();
    }

    public int biCount() {
        // Asks the provider how often this method follows the base call's method on the base's
        // receiver type. When the base is not a method call, no lookup is made and -2 is returned.
        if (base instanceof MethodAccess) {
            String tpName = base.baseType();
            String name1 = ((MethodAccess) base).declaration.getName();
            String name2 = declaration.getName();
            return BiStatProvider.getInstance().getCount(tpName, name1, name2);
        }
        return -2;
    }

    @Override
    public boolean contains(@Nullable IAccessOption o) {
        return base.contains(o) || super.contains(o);
    }

    public boolean sameBase(@Nonnull CallAccess c2) {
        Objects.requireNonNull(c2);
        // True only when both receivers are method calls with equal receiver types and equal
        // method names. Arguments and this call's own method are not compared.
        if (base instanceof MethodAccess && c2.base instanceof MethodAccess) {
            if (base.baseType().equals(c2.base.baseType())) {
                return ((MethodAccess) base).declaration.getName().equals(((MethodAccess) c2.base).declaration.getName());
            }
            return false;
        }

        return false;
    }

    @Override
    public IAccessOption base() {
        // For a reference or constructor receiver, returns that receiver. For a call receiver, it
        // recurses, so a.b().c() reports a. Any other receiver kind gives null.
        if (base instanceof RefAccess)
            return base;
        if (base instanceof NewAccess)
            return base;

        if (base instanceof CallAccess)
            return base.base();
        return null;
    }

    @Override
    public IAccessOption parent() {
        return base;
    }

    @Override
    public String parentText() {
        return parent().toString();
    }

    @Override
    public int deepness() {
        // Each call link adds one to its receiver's depth.
        return 1 + parent().deepness();
    }

    @Override
    public String resultTypeWithGenerics() {
        String type = declaration.getType();

        // try resolving the return type from the declaration if a generic type was used
        IAccessOption base1 = base;
        TemplateArgs templateArgs = null;

        // Template arguments are only looked up when the receiver is a RefAccess and a scope is
        // active. Otherwise the generic return type is resolved with null.
        if (base1 instanceof RefAccess) {
            if (ContextProvider.getScope() != null)
                templateArgs = ((RefAccess) base1).resolve(ContextProvider.getScope());
        }

        ParameterizedType genericReturnType = declaration.getGenericReturnType(templateArgs);

        if (genericReturnType != null) {
            String s = genericReturnType.canonicalText();
            // A resolved generic return type whose text differs from the raw declared type is
            // preferred.
            if (!s.equals(type)) {
                return s;
            }
        }

        // If the declared type is java.lang.Object and the template arguments report exactly one
        // bound, that bound is returned instead.
        if (templateArgs != null && type.equals("java.lang.Object") && templateArgs.bound().length == 1) {
            return templateArgs.bound()[0];
        }

        return type;
    }

    /**
     * Rebuilds the call on a different receiver, keeping the declaration and arguments.
     */
    public CallAccess clone(@Nullable IAccessOption parent) {
        return new CallAccess(parent, declaration, arguments);
    }
}
