/*
 * Works out the argument types a code-completion suggestion should target for a method call,
 * starting from the declared parameter types and narrowing them. A static table keyed by
 * declaring-class name maps method names and argument positions to type replacements, so that int
 * parameters of String.indexOf and of Character's static one-int methods are treated as char.
 * getParameterTypes first fills in generic arguments from the receiver through fixTemplateArgs. It
 * then narrows collection constructors, Arrays.asList, Collections methods and equals(Object) from
 * the expected result type or receiver, and applies the table last. getParameterType runs this for
 * every candidate overload and keeps a type only when all matching positions agree.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ParameterTypeOverrides {
    /**
     * Filled once in the static initializer and only read afterwards; keys are fully qualified
     * names as returned by Class.getName, so lookups must use that form.
     */
    private static final Map<String, ParameterTypeOverride> TYPE_OVERRIDES = new HashMap<>();

    // Parameters declared as int that are really meant to take a char.
    static {
        ParameterTypeOverride value = new ParameterTypeOverride();
        value.add("indexOf", 0, "int", "char");
        TYPE_OVERRIDES.put(String.class.getName(), value);
        value = new ParameterTypeOverride();
        // getMethods includes inherited public methods; only static ones with exactly one int
        // parameter get an index-0 override, e.g. Character.isDigit(int). The char overloads of
        // the same name are unaffected because the replacement fires only when the resolved type
        // is "int".
        for (Method m : Character.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                Class<?>[] parameterTypes = m.getParameterTypes();
                if (parameterTypes.length == 1 && parameterTypes[0].equals(int.class)) {
                    value.add(m.getName(), 0, "int", "char");
                }
            }
        }
        TYPE_OVERRIDES.put(Character.class.getName(), value);
    }

    /**
     * Only a call whose parent is a reference with template arguments resolvable in the scope uses
     * those arguments to patch the declared types; everything else falls back to the declaration's
     * own generic argument types, or to the plain declared names when it has none.
     */
    private static ParameterizedType[] fixTemplateArgs(
            IClassResolver resolver,
            MethodDeclaration declaration, MethodAccess use, String[] parameterTypes, IScope scope) {
        if (use instanceof CallAccess) {
            CallAccess ca = (CallAccess) use;
            IAccessOption parent = ca.parent();
            if (parent instanceof RefAccess) {
                TemplateArgs templateArgs = ((RefAccess) parent).resolve(scope);
                if (templateArgs != null) {
                    String parentType = parent.resultType();
                    // When the receiver's type is not the declaring class itself, its template
                    // arguments are first mapped onto the declaring class, so a call on a subtype
                    // patches with the declaring class's parameters.
                    if (!parentType.equals(declaration.declaringClass().getName())) {
                        IClassDeclaration resolve = resolver.resolve(parentType);
                        templateArgs = declaration.declaringClass().adaptTemplateArgs(templateArgs, resolve);
                    }
                    return templateArgs.patch(declaration, parameterTypes);
                }
            }
        }
        ParameterizedType[] genericArgumentTypes = declaration.getGenericArgumentTypes(null);
        return genericArgumentTypes.length > 0 ? genericArgumentTypes : ParameterizedType.from(parameterTypes);
    }

    /**
     * For each overload and each position whose declared type equals resultType, builds a static
     * or instance access (the instance base comes from outerBase split into type and template
     * arguments) and resolves the parameter types in an assignment context. A null resultType
     * never matches, so the method then returns null.
     */
    public static String getParameterType(
            @Nullable IClassResolver resolver,
            @Nonnull
            OverloadsCalculator.EstimatedDeclarations estimatedDeclarations, @Nullable String resultType, @Nullable String outerBase) {
        Objects.requireNonNull(estimatedDeclarations);
        List<EstimatedDeclaration> declarations = estimatedDeclarations.declarations;
        // Insertion-ordered and de-duplicated, so overloads that agree on the same text count as
        // one option.
        Set<String> options = new LinkedHashSet<>();
        for (EstimatedDeclaration declaration : declarations) {
            MethodDeclaration declaration1 = declaration.declaration;
            String[] parameterTypes = declaration1.parameterTypes();
            int num = 0;
            for (String type : parameterTypes) {
                if (type.equals(resultType)) {
                    MethodAccess ma;
                    if (declaration1.isStatic()) {
                        ma = AccessOptions.newStatic(declaration1);
                    } else {
                        BasicScope.TypeAndArg cleanup = BasicScope.cleanup(outerBase);
                        BaseRef baseRef = new BaseRef(cleanup.type, cleanup.templateArgs == null ? null : new TemplateArgs(cleanup.templateArgs), null);
                        ma = AccessOptions.newCall(baseRef, declaration1);
                    }
                    BasicScope basicScope = new BasicScope();
                    ParameterizedType[] parameterTypes1 =
                            getParameterTypes(resolver, ma, declaration1, ExecutableInvocationContext.createAssignmentWithBaseType(resultType, type, basicScope));
                    // Guards against a resolved array shorter than the declared parameter list,
                    // since the generic fallback may differ in length.
                    if (parameterTypes1.length > num) {
                        options.add(parameterTypes1[num].canonicalText());
                    }
                }
                // Advanced for every parameter, matched or not, so num always tracks the position
                // within the current overload.
                num++;
            }
        }
        // Only an unambiguous answer is returned: {"java.util.List<String>"} yields that text,
        // while zero options or {"A", "B"} fall back to resultType.
        if (options.size() == 1) {
            return options.iterator().next();
        }
        return resultType;
    }

    static class ReplacementPair {
        public final String what;
        public final String on;

        ReplacementPair(String what, String on) {
            this.what = what;
            this.on = on;
        }
    }

    /**
     * Maps method name to argument index to a single replacement pair; a later add for the same
     * name and index replaces the earlier pair.
     */
    static class ParameterTypeOverride {
        Map<String, Map<Integer, ReplacementPair>> overrides = new HashMap<>();

        /**
         * Mutates the given array in place. A pair applies only when the current type string
         * equals what, so indexes past the array end or differing types are left alone, and the
         * replacement carries no bounds.
         */
        void overrideIfNeeded(MethodDeclaration declaration, ParameterizedType[] types) {
            String name = declaration.getName();
            if (overrides.containsKey(name)) {
                Map<Integer, ReplacementPair> replacements = overrides.get(name);
                for (int i = 0; i < types.length; i++) {
                    if (replacements.containsKey(i)) {
                        ReplacementPair pair = replacements.get(i);
                        if (pair.what.equals(types[i].type)) {
                            types[i] = new ParameterizedType(pair.on);
                        }
                    }
                }
            }
        }

        void add(String methodName, int index, String what, String on) {
            Map<Integer, ReplacementPair> replacements = overrides.computeIfAbsent(methodName, k -> new HashMap<>());
            replacements.put(index, new ReplacementPair(what, on));
        }
    }

    /**
     * The order matters: template arguments are resolved first, then the result-type narrowing,
     * then equals, and the override table last so it sees the final types. The equals step may
     * change name, which also changes the table lookup key.
     */
    @Nonnull
    static ParameterizedType[] getParameterTypes(IClassResolver resolver, MethodAccess use, MethodDeclaration declaration, ExecutableInvocationContext ctx) {
        String[] parameterTypes = declaration.parameterTypes();
        ParameterizedType[] parameterizedTypes = fixTemplateArgs(resolver, declaration, use, parameterTypes, ctx.scope());
        String resultType = ctx.getResultType();
        String name = declaration.declaringClass().getName();
        String methodName = declaration.getName();
        if (resultType != null) {
            // Constructor of a Collection subtype taking one Collection, e.g. new ArrayList<>(c)
            // assigned to a List<String>: the argument keeps its declared type but takes the
            // bounds of the expected result's template arguments.
            if (use instanceof NewAccess
                    && resolver.isSubtype(use.declaration().declaringClass().getName(), Collection.class.getName())
                    && parameterTypes.length == 1 && resolver.isSubtype(parameterTypes[0], Collection.class.getName())) {
                BasicScope.TypeAndArg cleanup = BasicScope.cleanup(resultType);
                if (cleanup.templateArgs != null) {
                    parameterizedTypes[0] = new ParameterizedType(parameterTypes[0], new TemplateArgs(cleanup.templateArgs).bound());
                }
            }

            // For Arrays.asList the first argument becomes an array of the expected result's
            // template arguments, obtained by appending [] and running the text through cleanup
            // again.
            if (methodName.equals("asList") && name.equals(Arrays.class.getName())) {
                BasicScope.TypeAndArg cleanup = BasicScope.cleanup(resultType);
                if (cleanup.templateArgs != null) {
                    parameterizedTypes[0] = new ParameterizedType(BasicScope.cleanup(cleanup.templateArgs + "[]").type);
                }
            }

            // Same narrowing as for collection constructors, applied to static Collections methods
            // with a single Collection parameter, such as wrapping a collection assigned to a
            // typed variable.
            if (name.equals(Collections.class.getName()) && resolver != null &&
                    parameterTypes.length == 1 && resolver.isSubtype(parameterTypes[0], Collection.class.getName())) {
                BasicScope.TypeAndArg cleanup = BasicScope.cleanup(resultType);
                if (cleanup.templateArgs != null) {
                    parameterizedTypes[0] = new ParameterizedType(parameterTypes[0], new TemplateArgs(cleanup.templateArgs).bound());
                }
            }
        }
        IAccessOption base = use.base();
        // equals(Object) is targeted at the receiver's result type, or at the declaring class when
        // there is no base, so suggestions favour values of the same type.
        if (methodName.equals("equals") && parameterTypes.length > 0 && Types.isJavaLangObject(parameterTypes[0])) {
            if (base != null) {
                name = base.resultType();
            }
            parameterizedTypes[0] = new ParameterizedType(name);
        }

        if (TYPE_OVERRIDES.containsKey(name)) {
            ParameterTypeOverride parameterTypeOverride = TYPE_OVERRIDES.get(name);
            parameterTypeOverride.overrideIfNeeded(declaration, parameterizedTypes);
        }
        return parameterizedTypes;
    }

    /**
     * Context-free variant: declared types plus the override table only, with no template-argument
     * patching or result-type narrowing.
     */
    static ParameterizedType[] getParameterTypes(MethodDeclaration declaration) {
        ParameterizedType[] parameterizedTypes = ParameterizedType.from(declaration.parameterTypes());
        String name = declaration.declaringClass().getName();
        if (TYPE_OVERRIDES.containsKey(name)) {
            ParameterTypeOverride parameterTypeOverride = TYPE_OVERRIDES.get(name);
            parameterTypeOverride.overrideIfNeeded(declaration, parameterizedTypes);
        }
        return parameterizedTypes;
    }

}
