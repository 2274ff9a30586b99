/*
 * Proposes completion options that produce a target type from what is in scope: local references
 * themselves, call chains on them, public fields of their types, and public static methods
 * returning the target. contribute or contributeFromSet copies prefix, base name, base type and
 * context from the collector into fields. suggestLocalOptions then picks a path: a capitalized
 * base name leads to static suggestions, a base type to a chain search from that base, and no base
 * to a walk over references in scope. findReferencesFrom, addBaseMethods and handleType recurse
 * into each other, bounded by two level counters and wall-clock budgets, and the resulting options
 * are handed to collector.add.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.UnknownClass;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.FieldOnBase;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.util.DebugUtil;
import com.huawei.code.words.BasicWordExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.Type;

/**
 * Suggests local references, chained calls and public fields on them, and static methods
 * that lead to the target type.
 */
public class DirectChainContributor implements IAccessContributor {

    /**
     * Bound on localLevel. A reference of another type starts at level 1, so under restriction
     * only one call on it is followed, unless the method name matches the result name; a level-2
     * search returns empty at once.
     */
    private static final int MAX_LEVEL = 1;
    /**
     * Bound on actualLevel, which grows by one on every recursive step even when localLevel does
     * not, so chains of result-name getters stop after 5 steps.
     */
    private static final int MAX_ACTUAL_LEVEL = 5;
    /**
     * Milliseconds for the reference loop and for each addBaseMethods walk; the budget is ignored
     * when DebugUtil.isDebug() is true.
     */
    public static final int MAX_FIND_REFS_TIMEOUT = 600;
    /**
     * Milliseconds for the loop over static methods in suggestStatic, also ignored in debug mode.
     */
    public static final int MAX_STATIC_SUGGEST_TIMEOUT = 200;

    /**
     * Public fields are consulted only while methods gave fewer than 3 options, and they are added
     * only until the set holds 3.
     */
    private static final int MIN_RESULTS = 3;

    protected ExecutableInvocationContext context;
    protected AccessOptionsCollector collector;
    /**
     * When true (the no-argument default), a non-matching method is followed only if it has no
     * parameters and was accepted by prefix or result name. When false, every non-matching method
     * is followed, and non-simple targets are searched even in parameter position.
     */
    protected boolean restricted;
    /**
     * Lets a java.lang.String target be searched even in parameter position.
     */
    private boolean allowString;
    protected String prefix;
    protected String baseType;
    protected String baseName;
    /**
     * Name-to-type pairs given to contributeFromSet; when null, the scope's references are used.
     * The field keeps its value for later calls on the same instance.
     */
    private Collection<Map.Entry<String, String>> vars;

    public void setAllowString(boolean allowString) {
        this.allowString = allowString;
    }

    public boolean isAllowString() {
        return allowString;
    }

    public DirectChainContributor(boolean restricted) {
        this.restricted = restricted;
    }

    public DirectChainContributor() {
        this.restricted = true;
    }

    /**
     * A base name starting with an upper-case letter is taken as a type name, so static methods
     * are proposed (e.g. "Paths."). Otherwise a known base type starts a chain search at level 0
     * from a BaseRef. Without a base, each reference is tried, and static methods are added only
     * when a prefix is typed.
     */
    private List<IAccessOption> suggestLocalOptions(IClassDeclaration declaration) {
        List<IAccessOption> localOptions = new ArrayList<>();

        if (baseType != null || baseName != null) {
            if (baseName != null && baseName.length() > 0 && Character.isUpperCase(baseName.charAt(0))) {
                suggestStatic(declaration, localOptions);
            } else if (baseType != null) {
                RefAccess refAccess = new BaseRef(baseType, scope().templateArgs(baseName, baseType), baseName);
                localOptions.addAll(findReferencesFrom(refAccess, declaration, 0, 0));
            }
        } else {

            Collection<Map.Entry<String, String>> all;
            if (vars != null) {
                all = vars;
            } else {
                all = scope().getAllReferences().entrySet();
            }

            // The budget is checked after each reference, so the reference in progress when time
            // runs out still contributes its options.
            long start = System.currentTimeMillis();
            for (Map.Entry<String, String> entry : all) {
                List<IAccessOption> x = suggestForTheRef(declaration, localOptions, entry);
                if (System.currentTimeMillis() - start > MAX_FIND_REFS_TIMEOUT && !DebugUtil.isDebug()) {
                    break;
                }
                if (x != null) {
                    return x;
                }
            }
            if (prefix != null && prefix.length() > 0) {
                suggestStatic(declaration, localOptions);
            }
        }

        return localOptions;
    }

    /**
     * Skips untyped references and, outside parameters, names not starting with the prefix. A
     * reference whose type casts to the target becomes an option itself, and chains from it are
     * searched at level 0 only if Conditions.acceptSameType allows. Other references are searched
     * from level 1. Options go into localOptions, not the return value.
     */
    private List<IAccessOption> suggestForTheRef(IClassDeclaration declaration, List<IAccessOption> localOptions, Map.Entry<String, String> entry) {
        String key = entry.getKey();
        String type = entry.getValue();
        if (type == null) {
            return null;
        }
        if (!collector.inParameters() && prefix != null && !key.startsWith(prefix)) {
            return null;
        }
        RefAccess refAccess = AccessOptions.ref(key, type, context);
        if (Types.castsPrimitive(type, declaration.getName())) {
            localOptions.add(refAccess);

            if (Conditions.acceptSameType(declaration, collector)) {
                localOptions.addAll(findReferencesFrom(refAccess, declaration, 0, 0));
            }
        } else {
            localOptions.addAll(findReferencesFrom(refAccess, declaration, 1, 1));
        }
        return null;
    }

    /**
     * Only public static methods that pass acceptStatic are offered, and the time budget is
     * checked before each method.
     */
    private void suggestStatic(IClassDeclaration declaration, List<IAccessOption> localOptions) {
        Collection<MethodDeclaration> allReturning = collector.findAllReturning(declaration);

        long start = System.currentTimeMillis();
        for (MethodDeclaration methodDeclaration : allReturning) {
            if (System.currentTimeMillis() - start > MAX_STATIC_SUGGEST_TIMEOUT && !DebugUtil.isDebug()) {
                return;
            }
            if (methodDeclaration.isPublic() && methodDeclaration.isStatic() && acceptStatic(methodDeclaration)) {
                StaticCallAccess staticCallAccess = new StaticCallAccess(methodDeclaration, new ArrayList<>());
                if (context.getBaseName() != null) {
                    staticCallAccess = staticCallAccess.withNoBase();
                }
                localOptions.add(staticCallAccess);
            }
        }
    }

    /**
     * When the declaring class's simple name equals the base name, methods are filtered by the
     * prefix alone. Otherwise the prefix must be non-empty and not start with a lower-case letter,
     * and the class name must start with it. So "Col" admits the methods of Collections, while
     * "col" admits none.
     */
    private boolean acceptStatic(MethodDeclaration methodDeclaration) {
        String simpleName = methodDeclaration.declaringClass().getSimpleName();
        if (StringUtils.equals(simpleName, baseName)) {
            return StringUtils.isEmpty(prefix) || methodDeclaration.getName().startsWith(prefix);
        } else {
            return StringUtils.isNotEmpty(prefix) && simpleName.startsWith(prefix)
                    && !Character.isLowerCase(prefix.charAt(0));
        }
    }

    private IScope scope() {
        return context.scope();
    }

    /**
     * Creates list of options by given base name. Can loop if internal reference cycles found. Level
     * parameter controls that cycles is not too big.
     */
    Collection<? extends IAccessOption> findReferencesFrom(IAccessOption refAccess, IClassDeclaration declaration, int localLevel, int actualLevel) {
        // name is the target type that each call or field found here must return.
        String name = declaration.getName();

        if (localLevel > MAX_LEVEL) {
            return Collections.emptyList();
        }

        if (actualLevel > MAX_ACTUAL_LEVEL) {
            return Collections.emptyList();
        }

        LinkedHashSet<IAccessOption> results = new LinkedHashSet<>();
        // For a reference, the base is its own type; for a call, it is the called method's return
        // type, so each recursion continues from the previous step's result. Any other option kind
        // leaves base null and yields no options.
        IClassDeclaration base = null;
        if (refAccess instanceof RefAccess) {
            base = collector.resolve(refAccess.baseType());
        } else if (refAccess instanceof MethodAccess) {
            final MethodDeclaration methodDeclaration = ((MethodAccess) refAccess).declaration();
            base = collector.resolve(resolveMethodType(refAccess, methodDeclaration));
        }
        if (base != null) {
            // base is passed twice: once as the class being walked, and once as the starting type
            // handed to resolveMethodType.
            addBaseMethods(refAccess, declaration, localLevel, name, results, base, base, actualLevel);

            // The LinkedHashSet drops duplicate options while keeping the order in which they were
            // found.
            if (results.size() < MIN_RESULTS) {
                FieldDeclaration[] fields = base.getFields();
                for (FieldDeclaration f : fields) {
                    if (f.isPublic() && results.size() < MIN_RESULTS && matchType(name, f.getType())) {
                        results.add(new FieldOnBase(refAccess, declaration, refAccess.toString(), f.getName(), 10));
                    }
                }
            }
        }
        return results;
    }

    /**
     * Walks base and then its superclasses, up to 11 classes in all. Constructors are excluded. A
     * method is reachable if it is public or declared on an interface; otherwise it needs to be a
     * private method of the outer type, or a method whose class lies in the enclosing package.
     * Reachable methods that pass accept go to handleType.
     */
    private void addBaseMethods(IAccessOption refAccess, IClassDeclaration declaration, int localLevel, String name, Set<IAccessOption> results, IClassDeclaration base, IClassDeclaration initial, int actualLevel) {
        // From the second step on, chains may not lead from built-in types to non-built-in
        // targets, or from third-party types to user-defined targets.
        if (actualLevel > 0 && !declarationAllowForBaseInChain(base, declaration)) {
            return;
        }

        int level = 0;
        // Each recursive call gets its own start time, so nested walks each have the full budget.
        long start = System.currentTimeMillis();
        while (base != null) {
            for (MethodDeclaration methodDeclaration : base.getMethods()) {
                if (System.currentTimeMillis() - start > MAX_FIND_REFS_TIMEOUT && !DebugUtil.isDebug()) {
                    return;
                }
                boolean hasAccess = (methodDeclaration.isPublic() || base.isInterface()) && !methodDeclaration.isConstructor();

                if (!hasAccess) {
                    IClassDeclaration classDeclaration = methodDeclaration.declaringClass();
                    String declName = classDeclaration.getName();
                    if (methodDeclaration.isPrivate() && declName.equals(collector.scope().getOuterType())) {
                        hasAccess = true;
                    } else {
                        String aPackage = classDeclaration.getPackage();
                        if (aPackage != null && aPackage.equals(collector.scope().getEnclosingPackage())) {
                            hasAccess = true;
                        }
                    }
                }

                if (hasAccess && accept(methodDeclaration)) {
                    handleType(refAccess, declaration, localLevel, name, results, initial, actualLevel, methodDeclaration);
                }
            }
            base = getBaseSuper(refAccess, declaration, localLevel, name, results, base, initial, actualLevel);

            if (base != null) {
                level++;

                if (level > 10) {
                    break;
                }
            }
        }
    }

    /**
     * Interfaces end the loop with null after their super-interfaces are walked recursively.
     * Classes continue with their superclass until there is none or it is java.lang.Object.
     */
    private IClassDeclaration getBaseSuper(IAccessOption refAccess, IClassDeclaration declaration, int localLevel, String name, Set<IAccessOption> results, IClassDeclaration base, IClassDeclaration initial, int actualLevel) {
        if (base.isInterface()) {
            reportFromInterfaces(refAccess, declaration, localLevel, name, results, base, initial, actualLevel);
            return null;
        }

        String superClass = base.getSuperClass();
        if (superClass != null && !superClass.equals("java.lang.Object")) {
            return collector.resolve(superClass);
        } else {
            return null;
        }
    }

    /**
     * Super-interfaces are expanded only when the chain starts at a BaseRef, the explicit base
     * before the dot. Each one is walked with localLevel raised by one, so handleMatch accepts its
     * matching methods regardless of parameters or prefix.
     */
    private void reportFromInterfaces(IAccessOption refAccess, IClassDeclaration declaration, int localLevel, String name, Set<IAccessOption> results, IClassDeclaration base, IClassDeclaration initial, int actualLevel) {
        if (refAccess instanceof BaseRef) {
            String[] superInterfaces = base.getSuperInterfaces();
            for (String superInterface : superInterfaces) {
                IClassDeclaration interfaceDeclaration = collector.resolve(superInterface);
                addBaseMethods(refAccess, declaration, localLevel + 1, name, results, interfaceDeclaration, initial, actualLevel);
            }
        }
    }

    /**
     * A method whose return type matches is passed to handleMatch; in a binary operation with an
     * Object target, any non-void method counts as a match. Other methods may be extended into a
     * chain. With result name "user", a method getUser or user is followed without raising
     * localLevel.
     */
    private void handleType(IAccessOption refAccess, IClassDeclaration declaration, int localLevel, String name, Set<IAccessOption> results, IClassDeclaration initial, int actualLevel, MethodDeclaration methodDeclaration) {
        String type = resolveMethodType(refAccess, methodDeclaration, initial);

        boolean matchType = matchType(name, type);
        // && binds tighter than ||, so the Object case needs both isInBinaryOp and a non-void
        // type.
        if (matchType || context.isInBinaryOp() && name.equals("java.lang.Object") && !type.equals("void")) {
            handleMatch(refAccess, localLevel, results, methodDeclaration);
        } else {
            boolean accept = false;
            int increaseLevel = 1;

            // At level 0 with a typed prefix, a method on the explicit base must start with the
            // prefix. On any other reference the prefix alone marks the method as accepted.
            if (localLevel == 0 && prefix != null && prefix.length() > 0) {
                if (!methodDeclaration.getName().startsWith(prefix) && refAccess instanceof BaseRef) {
                    return;
                }
                accept = true;
            }

            if (!collector.inParameters() && localLevel <= MAX_LEVEL) {
                String resultName = collector.getContext().getResultName();
                if (resultName != null) {
                    String name1 = methodDeclaration.getName();
                    if (name1.equalsIgnoreCase("get" + resultName)
                            || name1.equalsIgnoreCase(resultName)) {
                        accept = true;
                        increaseLevel = 0;
                    }
                }
            }

            // Read as (accept && no parameters) || !restricted: an unrestricted contributor
            // follows every method.
            if (accept && methodDeclaration.parameterTypes().length == 0 || !restricted) {
                CallAccess e = new CallAccess(refAccess, methodDeclaration, new ArrayList<>());
                Collection<? extends IAccessOption> referencesFrom = findReferencesFrom(e, declaration, localLevel + increaseLevel, actualLevel + 1);
                results.addAll(referencesFrom);
            }
        }
    }

    /**
     * At level 0, a method with parameters is accepted only when a prefix is typed, when its name
     * scores above 0.3 against the result name, or when its usage count exceeds 2000. Deeper
     * levels accept every matching method. Static methods and constructors are never added.
     */
    private void handleMatch(IAccessOption refAccess, int localLevel, Set<IAccessOption> results, MethodDeclaration methodDeclaration) {

        boolean accept = methodDeclaration.parameterTypes().length == 0 || localLevel > 0;

        if (localLevel == 0) {
            if (prefix != null && prefix.length() > 0) {
                if (!methodDeclaration.getName().startsWith(prefix) && refAccess instanceof BaseRef) {
                    return;
                }
                accept = true;
            }

            if (!accept && context.getResultName() != null) {
                double match = BasicWordExtractor.match(context.getResultName(), methodDeclaration.getName(), context.getResultType());
                if (match > 0.3) {
                    accept = true;
                }
            }

            if (!accept && methodDeclaration.usage().callCount > 2000) {
                accept = true;
            }
        }

        if (accept && !methodDeclaration.isStatic() && !methodDeclaration.isConstructor()) {
            CallAccess callAccess = new CallAccess(refAccess, methodDeclaration, new ArrayList<>());
            results.add(callAccess);
        }
    }

    /**
     * True when the types are equal, or when the target is simple and Types.castsPrimitive allows
     * the cast. Otherwise it tries array descriptors both ways round.
     */
    protected boolean matchType(String name, String type) {
        boolean match = type.equals(name) || (Types.isSimple(name) && Types.castsPrimitive(type, name));
        return match || matchTypeArray(name, type) || matchTypeArray(type, name);
    }

    /**
     * name must be a JVM descriptor starting with "[". ASM maps "[I" to "int[]" and
     * "[Ljava/lang/String;" to "java.lang.String[]", and the result is compared with arrayName. A
     * malformed descriptor makes getType throw, which counts as no match.
     */
    private static boolean matchTypeArray(String name, String arrayName) {
        try {
            return StringUtils.startsWith(name, "[") && StringUtils.contains(arrayName, "[") && Type.getType(name).getClassName().equals(arrayName);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Array or primitive targets of UnknownClass always pass. Otherwise a built-in base needs a
     * built-in target, and a third-party base needs a target that is not user-defined.
     */
    private static boolean declarationAllowForBaseInChain(IClassDeclaration base, IClassDeclaration declaration) {
        if (declaration instanceof UnknownClass && (declaration.isArray() || declaration.isPrimitive())) {
            return true;
        }

        return (!base.isBuiltin() || declaration.isBuiltin()) && (!base.isThirdPartyDefined() || !declaration.isUserDefined());
    }

    /**
     * Hook for subclasses; here every method passes.
     */
    protected boolean accept(MethodDeclaration m) {
        return true;
    }

    /**
     * A StackOverflowError while resolving is reported to UsageDataService and yields null as the
     * type.
     */
    protected String resolveMethodType(IAccessOption refAccess, MethodDeclaration m) {
        try {
            IClassDeclaration resolve = collector.resolve(refAccess.baseType());
            return resolveMethodType(refAccess, m, resolve);
        } catch (StackOverflowError e) {
            UsageDataService.reportError(e);
            return null;
        }
    }

    /**
     * Here the starting class is ignored and the declared return type is returned.
     */
    protected String resolveMethodType(IAccessOption refAccess, MethodDeclaration m, IClassDeclaration starting) {
        return m.getType();
    }

    /**
     * Resets the per-call fields from the collector, keeping only the type part of
     * BasicScope.cleanup. Searching is skipped in parameter position, unless the target is String
     * with allowString set, or the contributor is unrestricted and the target is not simple.
     */
    @Override
    public void contribute(@Nonnull AccessOptionsCollector collector) {
        Objects.requireNonNull(collector);
        this.collector = collector;
        this.prefix = collector.getContext().prefix();
        this.context = collector.getContext();
        this.baseName = collector.getContext().getBaseName();
        BasicScope.TypeAndArg cleanup = BasicScope.cleanup(collector.getContext().getBaseType());
        this.baseType = cleanup.type;

        boolean stringTarget = allowString && collector.getTarget().getName().equals("java.lang.String");
        boolean fromMethodContributor = searchingFromMethodContributor(collector);

        if (!collector.inParameters() || stringTarget || fromMethodContributor) {
            List<IAccessOption> iAccessOptions = suggestLocalOptions(collector.getTarget());
            for (IAccessOption refAccess : iAccessOptions) {
                collector.add(refAccess);
            }
        }
    }

    /**
     * Same flow as contribute, but searches only the given pairs; with null it falls back to the
     * scope's references.
     */
    public void contributeFromSet(@Nonnull AccessOptionsCollector collector, @Nullable Collection<Map.Entry<String, String>> vars) {
        Objects.requireNonNull(collector);
        this.collector = collector;
        this.prefix = collector.getContext().prefix();
        this.context = collector.getContext();
        this.baseName = collector.getContext().getBaseName();
        this.vars = vars;
        BasicScope.TypeAndArg cleanup = BasicScope.cleanup(collector.getContext().getBaseType());
        this.baseType = cleanup.type;

        boolean stringTarget = allowString && collector.getTarget().getName().equals("java.lang.String");
        boolean fromMethodContributor = searchingFromMethodContributor(collector);

        if (!collector.inParameters() || stringTarget || fromMethodContributor) {
            List<IAccessOption> iAccessOptions = suggestLocalOptions(collector.getTarget());
            for (IAccessOption refAccess : iAccessOptions) {
                collector.add(refAccess);
            }
        }
    }

    /**
     * True only for unrestricted instances whose target Types.isSimple rejects.
     */
    private boolean searchingFromMethodContributor(AccessOptionsCollector collector) {
        boolean simple = Types.isSimple(collector.getTarget());
        return !restricted && !simple;
    }
}
