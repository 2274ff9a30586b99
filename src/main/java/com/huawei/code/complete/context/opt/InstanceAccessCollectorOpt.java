/*
 * Gathers completion candidates for a target type into an AccessOptionsCollector by overriding
 * contributeNormal of InstanceAccessCollector. In order it adds extensions, constructors,
 * references, list generic methods, the target's static members, method chains from scope
 * variables to the target, static members and chains from subtypes, direct name matches and
 * template references. Static options go through adaptStatic, which walks a call chain up through
 * its parents and either clones it with adjusted arguments and flags or drops it. addType searches
 * method paths from each candidate start type to a class, and isGoodPath and handleGoodPath filter
 * them and attach a base reference. The inherited depth, localManager and contributor fields are
 * shared by all these steps.
 */
package com.huawei.code.complete.context.opt;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.collectors.AccessOptionsCollector;
import com.huawei.code.complete.context.collectors.ConstructorsContributor;
import com.huawei.code.complete.context.collectors.DirectChainContributor;
import com.huawei.code.complete.context.collectors.ListGenericMethodsContributor;
import com.huawei.code.complete.context.collectors.MethodContributor;
import com.huawei.code.complete.context.collectors.OptionsComparator2;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.ClassBasedNewAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.words.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Оптимизированная версия сборщика доступов
 */
public class InstanceAccessCollectorOpt extends InstanceAccessCollector {

    /**
     * Time budget in milliseconds, measured from the single start time taken in doAddSubtypes.
     * Both appendSubtypes passes share it, and the check runs only after a subtype is handled, so
     * each non-empty pass handles at least one subtype even when the budget is already spent.
     */
    private static final int MAX_SUBTIME_ITER_TIME = 200;

    /**
     * The recursive subtype set is used only when it has fewer than 23 entries, so at most 22.
     */
    private static final int MAX_SUBTYPES = 23;

    /**
     * The recursive subtype search runs only when the collector holds fewer than 5 options after
     * the direct subtypes are added.
     */
    private static final int MAX_COUNT_TO_ADD_SUBTYPES = 5;

    /**
     * <p>Constructor for InstanceAccessCollectorOpt.</p>
     *
     * @param scope    Scope of variables
     * @param manager  a {@link BundleManager} object. May be null
     */
    public InstanceAccessCollectorOpt(@Nonnull IScope scope, @Nullable BundleManager manager) {
        super(scope, manager);
    }

    public InstanceAccessCollectorOpt(@Nonnull IScope scope) {
        super(scope);
    }


    /**
     * The flow depends on skipNormal. When it is true, only extensions and constructors are
     * contributed and the whole reference, static, chain and subtype part is skipped.
     */
    @Override
    protected void contributeNormal(AccessOptionsCollector collector) {
        boolean skipNormal = false;
        ExecutableInvocationContext context = collector.getContext();

        // In a direct constructor position, normal options are skipped when the prefix is null or
        // empty or starts with an uppercase letter. For example, prefix "Str" sets skipNormal,
        // while "str" leaves it false.
        if (isInDirectConstructor(collector)) {
            String prefix = context.prefix();
            if (prefix != null && prefix.length() > 0) {
                skipNormal = Character.isUpperCase(prefix.charAt(0));
            } else {
                skipNormal = true;
            }
        }

        extensionsContributor.contribute(collector);

        // Constructors are offered at depth 0 outside a binary operation, or inside parameters
        // while depth is 0, 1 or 2, since && binds tighter than ||.
        boolean topLevelConstrPassed = depth == 0 && !context.isInBinaryOp();

        if (topLevelConstrPassed || inParameters() && depth < 3) {
            // skipNormal is handed on as the contributor's notNeedsNew flag before it contributes.
            constructorsContributor.setNotNeedsNew(skipNormal);
            constructorsContributor.contribute(collector);
        }

        if (!skipNormal && !collector.getContext().isInMemberDeclaration()) {
            referencesContributor.contribute(collector);
            new ListGenericMethodsContributor().contribute(collector);

            IClassDeclaration target = collector.getTarget();

            // This snapshot lets count measure only the options added by the target's statics and
            // the direct chains.
            int size = collector.size();
            appendStaticOptions(collector, skipNormal, target, true);

            // Direct chains from scope variables are left out when the context has a static base.
            if (!context.hasStaticBase()) {
                contributeDirect(collector);
            }

            int count = collector.size() - size;

            // Reads as (empty prefix and at least 2 new options) or a nested collector level. For
            // example, an empty prefix with 3 new options at level 0 gives true. Subtypes are then
            // still added if the context has a base type and the collector is not in parameters.
            boolean notAddSubTypes =
                    StringUtils.isEmpty(context.prefix()) &&
                    count >= 2
                    || collector.level() != 0;

            if (!notAddSubTypes || context.getBaseType() != null && !collector.inParameters()) {
                doAddSubtypes(collector, skipNormal, target);
            }

            // Name-based direct chains are tried only outside parameter positions.
            if (!collector.inParameters()) {
                doAddDirectNameMatches(collector, context);
            }

            templateRefsContributor.contribute(collector);

            // The extended template contributor runs only at level 0 and when fewer than 10
            // options have been gathered so far.
            if (collector.size() < 10 && collector.level() == 0) {
                templateRefsWithExtendContributor.contribute(collector);
            }

            // Arrays of simple types: add direct chains
            if( target.isArray() && Types.isSimple(Types.fromArray(target.getName()))  ) {
                new DirectChainContributor(false).contribute(collector);
            }
        }
    }

    /**
     * Uses a contributor that also accepts subtypes when matching. Null or empty name collections
     * add nothing.
     */
    private void doAddDirectNameMatches(AccessOptionsCollector collector, ExecutableInvocationContext context) {
        Collection<Map.Entry<String, String>> potentiallyMatchingNames = context.getPotentiallyMatchingNames();
        if (potentiallyMatchingNames != null && !potentiallyMatchingNames.isEmpty()) {
            DirectChainContributor directChainContributor = new SubTypeAwareDirectChainContributor();
            directChainContributor.contributeFromSet(collector, potentiallyMatchingNames);
        }
    }


    /**
     * First the direct subtypes contribute their statics and one-step paths. If the collector then
     * holds fewer than 5 options, the recursive subtype set is tried as a second pass when it is
     * small enough. Both passes share startTime.
     */
    private void doAddSubtypes(AccessOptionsCollector collector, boolean skipNormal, IClassDeclaration target) {
        Collection<IClassDeclaration> allSubTypes = localManager.findAllSubTypes(target);
        long startTime = System.currentTimeMillis();

        appendSubtypes(collector, skipNormal, allSubTypes, startTime);

        if (collector.size() < MAX_COUNT_TO_ADD_SUBTYPES) {
            Collection<IClassDeclaration> allSubTypesRec = localManager.findAllSubTypesRecursively(target);
            if (allSubTypesRec.size() < MAX_SUBTYPES) {
                appendSubtypes(collector, skipNormal, allSubTypesRec, startTime);
            }
        }
    }

    /**
     * For each subtype, chain and constructor statics are excluded and addType searches paths of
     * length 1 only, since allowChains is false. The loop stops as soon as the elapsed time since
     * startTime exceeds the budget.
     */
    private void appendSubtypes(AccessOptionsCollector collector, boolean skipNormal, Collection<IClassDeclaration> allSubTypes, long startTime) {
        for (IClassDeclaration allSubType : allSubTypes) {
            appendStaticOptions(collector, skipNormal, allSubType, false);
            addType(collector, allSubType, false);

            long now = System.currentTimeMillis();
            if (now - startTime > MAX_SUBTIME_ITER_TIME) {
                break;
            }
        }
    }

    /**
     * When allowChains is false, CallAccess and NewAccess options are dropped before adaptation.
     * Every other option is adapted starting at level 0.
     */
    private void appendStaticOptions(AccessOptionsCollector collector, boolean skipNormal, IClassDeclaration target, boolean allowChains) {
        ExecutableInvocationContext context = collector.getContext();
        boolean completesStatement = ConstructorsContributor.isCompletesStatement(context);
        IAccessOption[] statics = localManager.getFinder().findStatic(target);

        // The same constructor rule as in contributeNormal, recomputed here because this method
        // also runs for subtypes.
        boolean topLevelConstrPassed = depth == 0 && !collector.getContext().isInBinaryOp();
        for (IAccessOption iAccessOption : statics) {
            if (allowChains || !(iAccessOption instanceof CallAccess) && !(iAccessOption instanceof NewAccess)) {
                IAccessOption newOption = adaptStatic(iAccessOption, completesStatement, skipNormal, collector, 0);

                // Constructor results, NewAccess or ClassBasedNewAccess, are kept only under the
                // top-level or shallow-parameter rule. Any other non-null result is always added.
                if (!(newOption instanceof NewAccess) && !(newOption instanceof ClassBasedNewAccess) ||
                        topLevelConstrPassed || inParameters() && depth < 3) {
                    if (newOption != null) {
                        collector.add(newOption);
                    }
                }
            }
        }
    }

    /**
     * Only MethodAccess options are adapted, and anything else is returned as given. Parameters
     * are checked first, then the binary-operation verb filter and accessibility, and finally the
     * option is dispatched by type. NewAccess is tested before StaticCallAccess, which is tested
     * before CallAccess, so the first matching branch wins.
     */
    private IAccessOption adaptStatic(IAccessOption option, boolean completes, boolean notNeedsNew, AccessOptionsCollector collector, int level) {
        if (option instanceof MethodAccess) {
            MethodAccess methodAccess = (MethodAccess) option;
            MethodDeclaration declaration = methodAccess.declaration();

            String[] parameterTypes = declaration.parameterTypes();

            // The option may be replaced by a clone with a scope variable as its argument, while
            // declaration still refers to the original method.
            option = withGoodParam(methodAccess, declaration, parameterTypes, collector, level);
            if (option == null) {
                return null;
            }

            // Inside a binary operation, methods whose name contains any entry of CREATE_VERBS are
            // rejected.
            if (collector.getContext().isInBinaryOp() &&
                    Utils.anyMatch(MethodContributor.CREATE_VERBS, declaration.getName()::contains)) {
                return null;
            }

            if (!MethodContributor.isAccessible(declaration, collector)) return null;

            if (option instanceof NewAccess) {
                return handleNewAccess((NewAccess) option, completes, notNeedsNew, collector, declaration);
            }  else if (option instanceof StaticCallAccess) {
                return handleStaticCallAccess((StaticCallAccess) option, collector, declaration);
            }  else if (option instanceof CallAccess) {
                return handleCallAccess((CallAccess) option, completes, notNeedsNew, collector, level);

            }
        }
        return option;
    }

    /**
     * Returns the option to use or null. With both levels at 0 or no parameters the access passes
     * unchanged. Otherwise only single-parameter methods of user or third-party classes qualify,
     * with a non-simple parameter type and a user or third-party target. Exactly one scope
     * variable of that type must exist, and it becomes the argument with weight 0.6.
     */
    private IAccessOption withGoodParam(MethodAccess methodAccess, MethodDeclaration declaration,
                                       String[] parameterTypes, AccessOptionsCollector collector, int level) {
        // Reads as (both collector level and local level at most 0) or no parameters. In that case
        // the access is returned unchanged.
        if (collector.level() <= 0 && level <= 0 || parameterTypes.length <= 0) {
            return methodAccess;
        }


        IClassDeclaration classDeclaration = declaration.declaringClass();
        if (!classDeclaration.isThirdPartyDefined() && !classDeclaration.isUserDefined() || parameterTypes.length != 1) {
            return null;
        }

        boolean isTargetUser = collector.getTarget().isUserDefined() || collector.getTarget().isThirdPartyDefined();

        String clazz = parameterTypes[0];
        if (isTargetUser && !Types.isSimple(clazz)) {
            // User-defined classes helpers only!
            List<String> lookup = collector.scope().lookup(Collections.singleton(clazz), localManager);
            // Zero matches or several matches both give null. For example, two Foo variables in
            // scope make the choice ambiguous.
            if (lookup.size() == 1) {
                String name = lookup.iterator().next();
                RefAccess paramOption = new RefAccess(name, parameterTypes[0], 0.6);
                return methodAccess.clone(Collections.singletonList(paramOption));
            }
            return null;
        }
        return null;
    }

    /**
     * Inside parameters, chains rooted at a static call are dropped. The parent is adapted with
     * level + 1, so it must pass the stricter parameter rule in withGoodParam. A rejected parent
     * rejects the whole chain.
     */
    private IAccessOption handleCallAccess(CallAccess option, boolean completes, boolean notNeedsNew, AccessOptionsCollector collector, int level) {
        IAccessOption parent = option.parent();
        if (collector.inParameters()) {
            IAccessOption root = option.root();
            if (root instanceof StaticCallAccess) {
                return null;
            }
        }
        // Each step up the parent chain raises the level by one, so every parent goes through the
        // single-parameter rule in withGoodParam.
        IAccessOption pclone = adaptStatic(parent, completes, notNeedsNew, collector, level + 1);
        if (pclone != null) {
            return option.clone(pclone);
        } else {
            return null;
        }
    }

    /**
     * Outside parameters, acceptMethod may reject the method. Inside parameters every static call
     * passes this check.
     */
    private static IAccessOption handleStaticCallAccess(StaticCallAccess staticCallAccess, AccessOptionsCollector collector, MethodDeclaration declaration) {
        ExecutableInvocationContext executableInvocationContext = collector.getContext();
        if (!collector.inParameters()) {
            if (!MethodContributor.acceptMethod(declaration, executableInvocationContext)) {
                return null;
            }
        }
        // The class qualifier is left out only when the context names a base and the collector is
        // at level 0.
        boolean noBase = (collector.getContext().getBaseName() != null && collector.level() == 0);
        return staticCallAccess.clone(noBase);
    }

    /**
     * The access check on the declaring class always applies, while acceptConstructor is consulted
     * only outside parameters. The accepted option is cloned with the notNeedsNew and completes
     * flags.
     */
    private static IAccessOption handleNewAccess(NewAccess newAccess, boolean completes, boolean notNeedsNew,
                                                 AccessOptionsCollector collector, MethodDeclaration declaration) {
        ExecutableInvocationContext executableInvocationContext = collector.getContext();

        IClassDeclaration classDeclaration = declaration.declaringClass();
        if (!ConstructorsContributor.isAccessOk(classDeclaration, executableInvocationContext)) {
            return null;
        }
        if (!collector.inParameters()) {
            if (!ConstructorsContributor.acceptConstructor(declaration, executableInvocationContext)) {
                return null;
            }
        }
        return newAccess.clone(notNeedsNew, completes);
    }

    /**
     * Looks for chains of up to three calls, or one call inside parameters, that lead from the
     * scope's variables to the target itself.
     */
    private void contributeDirect(AccessOptionsCollector collector) {
        IClassDeclaration classDeclaration = collector.getTarget();
        addType(collector, classDeclaration, true);
    }

    /**
     * The start types are the declared types of all scope references. When the context has a base
     * type outside parameters, the only start type is that base type. For each start type, paths
     * to classDeclaration are searched and filtered.
     */
    private void addType(AccessOptionsCollector collector, IClassDeclaration classDeclaration, boolean allowChains) {
        IScope scope = collector.getContext().scope();
        Map<String, String> allReferences = scope.getAllReferences();
        Set<String> types = new HashSet<>(allReferences.values());
        ExecutableInvocationContext context = collector.getContext();
        String baseType = context.getBaseType();
        if (baseType != null && !collector.inParameters()) {
            types = new HashSet<>();
            types.add(baseType);
        }

        // This call also adds template bound types to types, so bounds become start types even in
        // the base-type case, and it must run before the loop.
        Set<String> templateBounds = getTemplateBounds(scope, allReferences, types);

        for (String type : types) {
            // Null, simple and array types are never used as path starts.
            if (type == null || Types.isSimple(type) || Types.isArray(type)) continue;

            List<MethodDeclaration[]> paths = localManager.getFinder()
                    .findPaths(localManager.resolve(type), classDeclaration, allowChains && !inParameters() ? 3 : 1);

            for (MethodDeclaration[] path : paths) {
                // Stops trying paths for this type at the first good path where handleGoodPath
                // returns true. That happens only for a template-bound type that has no usable
                // base or whose base is an all-uppercase reference. Otherwise every good path is
                // used.
                if (isGoodPath(path, collector, context) && handleGoodPath(collector, scope, allReferences, context, baseType, templateBounds, type, path)) {
                    break;
                }
            }

        }
    }

    /**
     * For every scope reference with template arguments, each bound not already in types is added
     * to types and also recorded. For example, types {List, Foo} with bounds {Foo, Bar} gets Bar
     * added, and {Bar} is returned.
     */
    private Set<String> getTemplateBounds(IScope scope, Map<String, String> allReferences, Set<String> types) {
        Set<String> templateBounds = new HashSet<>();
        for (Map.Entry<String, String> entry : allReferences.entrySet()) {
            TemplateArgs templateArgs = scope.templateArgs(entry.getKey(), entry.getValue());
            if (templateArgs != null) {
                String[] bound = templateArgs.bound();
                for (String string : bound) {
                    if (types.add(string)) {
                        templateBounds.add(string);
                    }
                }
            }
        }
        return templateBounds;
    }

    /**
     * Returns true only to stop the caller's path loop. A template-bound type first gets its own
     * base built from collector.create, and then the base-type or reference branch below still
     * runs.
     */
    private boolean handleGoodPath(AccessOptionsCollector collector, IScope scope, Map<String, String> allReferences,
                                   ExecutableInvocationContext context, String baseType, Set<String> templateBounds, String type, MethodDeclaration[] path) {
        if (templateBounds.contains(type) ) {
            Collection<IAccessOption> base = collector.create(type);
            IAccessOption accessOption = AccessOptions.fromCollection(base);
            if (accessOption == null) {
                return true;
            }
            if (accessOption instanceof RefAccess && Utils.isAllUpperCaseLetters(((RefAccess) accessOption).name())) {
                return true;
            }

            addElementFromPath(collector, path, accessOption);
        }

        // With a base type outside parameters, exactly one chain is built, rooted at the context's
        // base name.
        if (baseType != null && !collector.inParameters()) {
            IAccessOption base = new BaseRef(type, context.scope().templateArgs(context.getBaseName(), baseType), context.getBaseName());
            addElementFromPath(collector, path, base);
        } else {
            List<IAccessOption> refs = new ArrayList<>();
            String prefix = context.prefix();

            for (Map.Entry<String, String> entry : allReferences.entrySet()) {
                String name = entry.getKey();
                // Outside parameters, only variables whose name starts with the prefix qualify.
                // For example, prefix "us" keeps "user" and drops "name".
                if (!collector.inParameters() && prefix != null) {
                    if (!name.startsWith(prefix)) continue;
                }
                // Variables rated above 0.7 by scope.isNull are not used as chain roots.
                if (scope.isNull(name) > 0.7) continue;
                if (StringUtils.equals(type, entry.getValue())) {
                    refs.add(AccessOptions.ref(name, type, context));
                }
            }

            refs.sort(new OptionsComparator2(collector.getTarget().getName(), this, refs, context));
            // After sorting, at most the two best references are kept, and each gets its own
            // chain.
            refs = refs.subList(0, Math.min(refs.size(), 2));

            for (IAccessOption ref : refs) {
                addElementFromPath(collector, path, ref);
            }
        }
        return false;
    }

    /**
     * Wraps the base in one call per method in path order, so path [m1, m2] on base b yields
     * b.m1().m2(), and the result is added once.
     */
    private void addElementFromPath(AccessOptionsCollector collector, MethodDeclaration[] path, IAccessOption base) {
        for (MethodDeclaration methodDeclaration : path) {
            base = AccessOptions.newCall(base, methodDeclaration);
        }
        collector.add(base);
    }

    /**
     * A path is rejected if any method is inaccessible, or if it has parameters without being the
     * last method. It is also rejected if a create verb is used inside a binary operation, or if
     * it calls a target method unless that is the only step outside parameters. With a base type
     * and a prefix, the first method's name must start with the prefix.
     */
    private boolean isGoodPath(MethodDeclaration[] path, AccessOptionsCollector collector, ExecutableInvocationContext context) {
        for (MethodDeclaration m : path) {
            if (!MethodContributor.isAccessible(m, collector)) {
                return false;
            }
            IClassDeclaration declaringClass = m.declaringClass();
            if (declaringClass.equals(collector.getTarget())) {
                if (path.length != 1 || collector.inParameters()) {
                    return false;
                }
            }
            if (m.parameterTypes().length > 0  && m != path[path.length - 1]) {
                return false;
            }
            if (collector.getContext().isInBinaryOp() &&
                    Utils.anyMatch(MethodContributor.CREATE_VERBS, m.getName()::contains)) {
                return false;
            }
        }
        if (context.getBaseType() != null) {
            String prefix = context.prefix();
            if (prefix != null) {
                return path[0].getName().startsWith(prefix);
            }
        }
        return true;
    }

    /**
     * Accepts a name and type pair when the collector reports a subtype relation, and otherwise
     * falls back to the plain match of DirectChainContributor.
     */
    private static class SubTypeAwareDirectChainContributor extends DirectChainContributor {
        public SubTypeAwareDirectChainContributor() {
            super(false);
        }

        @Override
        protected boolean matchType(String name, String type) {
            boolean subtype = collector.isSubtype(type, name);
            return subtype || super.matchType(name, type);
        }
    }
}
