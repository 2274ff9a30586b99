/*
 * Builds completion options for a target type and keeps the best one per type key, while also
 * serving as the class resolver for the contributors it drives. calculateOptions sends a resolved
 * declaration down either the simple-type path or the normal path. Each path runs a fixed sequence
 * of contributors against one AccessOptionsCollector. create then ranks the results and caches the
 * top choice per key in opts. The depth counter, the inParameters and insideStaticCache flags and
 * the invocation context are shared mutable state read along those paths, so they must be set
 * before options are requested.
 */
package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.AccessOptionCache;
import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.UnknownClass;
import com.huawei.code.complete.context.collectors.AccessOptionsCollector;
import com.huawei.code.complete.context.collectors.ConstructorsContributor;
import com.huawei.code.complete.context.collectors.DirectChainContributor;
import com.huawei.code.complete.context.collectors.ExtensionContributor;
import com.huawei.code.complete.context.collectors.FieldContributor;
import com.huawei.code.complete.context.collectors.ListGenericMethodsContributor;
import com.huawei.code.complete.context.collectors.MethodContributor;
import com.huawei.code.complete.context.collectors.OptionsComparator2;
import com.huawei.code.complete.context.collectors.ReferencesContributor;
import com.huawei.code.complete.context.collectors.TemplateRefsContributor;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.ConstantAccess;
import com.huawei.code.complete.context.options.FieldAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.parameters.ParameterEnchanter;
import com.huawei.code.complete.features.roles.IRoleAccess;
import com.huawei.code.complete.features.roles.ObjectRolesComputer;
import com.huawei.code.complete.suggestions.impl.BasicCallSuggester;
import com.huawei.code.complete.util.BoundUtil;
import com.huawei.code.data.collection.ProposalEvaluator;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Resolves a key to a set of options.
 * It is used for building a tree of call options for a given target type.
 *
 */
public class InstanceAccessCollector implements IClassResolver {

    /**
     * Nesting level of create calls in progress. create raises it around option computation and
     * restores it in finally, and contributors are gated on it, with 0 meaning the top level.
     */
    public int depth = 0;

    protected final BundleManager localManager;

    /**
     * Per-key cache filled by create. It holds an empty list while a key is being computed and a
     * single best option afterwards.
     */
    protected Map<String, List<IAccessOption>> opts = new HashMap<>();
    /**
     * Read by calculateOptions and its helpers without a null check. The two-argument constructor
     * leaves it null, so init or setContext must run before options are computed.
     */
    private ExecutableInvocationContext context;
    private ParameterEnchanter enchanter;
    // number of selected Proposals.
    private int count;
    private final BasicCallSuggester basicSuggester = new BasicCallSuggester(this);
    private boolean isUserAsBase;
    private final FieldContributor fieldContributor = new FieldContributor(this);

    private List<String> varNames;

    private LocalFileData data;
    /**
     * Process-wide override set through setLocalData. While it is non-null, getLocalFileData
     * returns it whenever data is still unset, and it is never stored into data.
     */
    private static LocalFileData debugData;


    public void setUserAsBase(boolean userAsBase) {
        this.isUserAsBase = userAsBase;
    }

    public ParameterEnchanter getEnchanter() {
        if (enchanter == null) {
            enchanter = new ParameterEnchanter(this);
        }
        return enchanter;
    }

    public static void setLocalData(@Nullable LocalFileData data) {
        debugData = data;
    }

    /**
     * Lazily resolves the file data for the scope's current path through the manager and caches it
     * in data. With no path, an empty LocalFileData is cached instead.
     */
    public LocalFileData getLocalFileData() {
        if (data == null) {
            if (debugData != null) {
                return debugData;
            }
            String currentPath = scope.getCurrentPath();
            if (currentPath != null) {
                this.data = localManager.resolveLocalFile(currentPath);
            } else {
                data = new LocalFileData();
            }
        }
        return data;
    }
    //region Java part

    private IRoleAccess access;

    public IRoleAccess roleAccess() {
        return access;
    }

    /**
     * A null manager falls back to the shared BundleManager instance. Unlike the one-argument
     * constructor, this one leaves context unset.
     */
    public InstanceAccessCollector(@Nonnull IScope scope, @Nullable BundleManager manager) {
        this.scope = Objects.requireNonNull(scope);
        this.access = new ObjectRolesComputer(scope);
        if (manager == null) manager = BundleManager.getInstance();
        this.localManager = manager;
        this.methodsContributor = new MethodContributor(localManager);
    }


    public InstanceAccessCollector(@Nonnull IScope scope) {
        this.scope = Objects.requireNonNull(scope);
        this.access = new ObjectRolesComputer(scope);
        this.localManager = BundleManager.getInstance();
        this.methodsContributor = new MethodContributor(localManager);
        this.context = ExecutableInvocationContext.createPlain(null, scope);
    }


    public List<IAccessOption> options(@Nullable IClassDeclaration declaration) {
        return calculateOptions(declaration);
    }

    protected ExtensionContributor extensionsContributor = new ExtensionContributor();
    protected ReferencesContributor referencesContributor = new ReferencesContributor();

    protected ConstructorsContributor constructorsContributor = new ConstructorsContributor();
    protected TemplateRefsContributor templateRefsContributor = new TemplateRefsContributor();
    protected TemplateRefsContributor templateRefsWithExtendContributor = new TemplateRefsContributor(true);

    protected MethodContributor methodsContributor;

    private final DirectChainContributor directContributor = new DirectChainContributor();
    private final ConstantsContributor constantsContributor = new ConstantsContributor();
    /**
     * create returns null once depth exceeds this, so nested create calls only do work at depths 0
     * to 3.
     */
    protected static final int MAX_LEVEL = 3;
    /**
     * calculateOptions returns no options for type names in this set; the static block adds
     * java.io.FileDescriptor.
     */
    private static final Set<String> NO_ACCESS = new HashSet<>();

    static {
        NO_ACCESS.add(FileDescriptor.class.getName());
    }

    private List<IAccessOption> calculateOptions(IClassDeclaration declaration) {


        if (declaration == null) {
            return Collections.emptyList();
        }
        if (NO_ACCESS.contains(declaration.getName())) {
            return Collections.emptyList();
        }


        AccessOptionsCollector collector = new AccessOptionsCollector(declaration, this.context, this);

        // Simple types go through contributeSimple. At depth 0 or 1, directly inside a top-level
        // new, they yield nothing, and inside a member declaration no contributor runs.
        if (Types.isSimple(declaration)) {
            if (depth < 2 && isInDirectConstructor(collector)) {
                return Collections.emptyList();
            }
            if (!context.isInMemberDeclaration()) {
                contributeSimple(declaration, collector);
            }
        } else {

            contributeNormal(collector);

            // For non-simple targets, constants are offered only at top level and outside argument
            // positions.
            if (depth == 0 && !inParameters()) {
                constantsContributor.contribute(collector);
            }
        }

        return collector.results();
    }

    /**
     * At depth 0 or 1 this adds direct chains, generic list methods for a String target, and
     * constructors for a top-level array target outside parameters. Constants are added only at
     * depth 0, while references, template references and fields are added at every depth.
     */
    protected void contributeSimple(IClassDeclaration declaration, AccessOptionsCollector collector) {
        if (depth < 2) {
            String resultType = collector.getTarget().getName();
            if (resultType != null && resultType.equals("java.lang.String")) {
                new ListGenericMethodsContributor().contribute(collector);
            }
            directContributor.setAllowString(isUserAsBase);
            directContributor.contribute(collector);
            if (Types.isArray(declaration.getName()) && !collector.inParameters() && collector.level() == 0) {
                constructorsContributor.contribute(collector);
            }
        }

        if (depth == 0) {
            constantsContributor.contribute(collector);
        }

        referencesContributor.contribute(collector);
        templateRefsContributor.contribute(collector);

        fieldContributor.contribute(collector);
    }

    /**
     * When true, forces references, methods and template references in contributeNormal even
     * inside a member declaration or a direct new. setWorksInsideOfStaticCache sets it together
     * with the method contributor's flag.
     */
    private boolean insideStaticCache = false;

    protected void contributeNormal(AccessOptionsCollector collector) {

        // skipNormal is set only directly inside a top-level new. An empty prefix, or one starting
        // upper case such as "Arr", then limits output to extensions and constructors, while a
        // prefix like "arr" keeps the full set.
        boolean skipNormal = false;
        if (isInDirectConstructor(collector)) {
            String prefix = collector.getContext().prefix();

            if (prefix != null && prefix.length() > 0) {
                skipNormal = Character.isUpperCase(prefix.charAt(0));
            } else {
                skipNormal = true;
            }
        }
        extensionsContributor.contribute(collector);

        // Constructors are offered at depth 0 unless inside a binary operation, or inside
        // parameters at depths 0 to 2. skipNormal also tells the contributor that no new keyword
        // is needed.
        boolean topLevelConstrPassed = depth == 0 && !context.isInBinaryOp();
        if (topLevelConstrPassed || inParameters() && depth < 3) {
            constructorsContributor.setNotNeedsNew(skipNormal);
            constructorsContributor.contribute(collector);
        }
        // This parses as (!skipNormal && !inMember) || insideStaticCache, so the static-cache flag
        // overrides both exclusions.
        if (!skipNormal && !context.isInMemberDeclaration() || insideStaticCache) {
            referencesContributor.contribute(collector);

            new ListGenericMethodsContributor().contribute(collector);

            methodsContributor.contribute(collector);

            templateRefsContributor.contribute(collector);
            // Template references that allow extended types are a top-level fallback, used only
            // when nothing else has been collected.
            if (collector.results().isEmpty() && collector.level() == 0) {
                templateRefsWithExtendContributor.contribute(collector);
            }
        }
    }

    /**
     * True only for the top-level call, when the context is a direct new and the collector is not
     * filling parameters.
     */
    protected boolean isInDirectConstructor(AccessOptionsCollector collector) {
        return depth == 0 && collector.getContext().isInDirectNew() && !inParameters();
    }
    //endregion

    public List<IAccessOption> create(@Nonnull String key) {
        // Returns null past MAX_LEVEL. The key is resolved before depth is raised, and finally
        // keeps depth balanced on every return path.
        if (depth > MAX_LEVEL) {
            return null;
        }
        IClassDeclaration resolve = resolve(key);
        depth++;
        try {
            if (opts.containsKey(key)) {
                return opts.get(key);
            }
            // The placeholder marks the key as in progress, so a nested create for the same key
            // returns this empty list instead of recursing. If no options are found the
            // placeholder stays: this call returns null, but later calls for the key get the empty
            // list.
            opts.put(key, Collections.emptyList());
            List<IAccessOption> options = options(resolve);
            if (CollectionUtils.isEmpty(options)) {
                return null;
            }

            // Sorting is skipped for a single option. Only the top-ranked entry is cached, so
            // three candidates become a one-element list holding whichever sorts first.
            if (options.size() > 1) {
                options.sort(new CustomOptionsComparator2(key, this, options, this.context));
            }
            List<IAccessOption> value = Collections.singletonList(options.get(0));
            opts.put(key, value);
            return value;

        } finally {
            depth--;
        }
    }

    private static class CustomOptionsComparator2 extends OptionsComparator2 {
        private static final long serialVersionUID = -6720890892856118453L;

        CustomOptionsComparator2(String resultType, InstanceAccessCollector collector, List<IAccessOption> options, ExecutableInvocationContext ctx) {
            super(resultType, collector, options, ctx);
        }

        @Override
        protected void initContextDependent(InstanceAccessCollector collector, ExecutableInvocationContext ctx, List<IAccessOption> options) {
            // The context is intentionally not used by this comparator.
        }
    }

    /**
     * Flattens every option into its plain forms through toPlain and gathers them in one new list.
     */
    private Collection<IAccessOption> plainOptions(IClassDeclaration resolve) {
        ArrayList<IAccessOption> res = new ArrayList<>();
        Collection<IAccessOption> options = options(resolve);
        options.forEach(o -> res.addAll(o.toPlain()));
        return res;
    }

    Collection<IAccessOption> plainOptions(Class<?> resolve) {
        return plainOptions(resolve(resolve.getName()));
    }

    public void init(@Nullable ExecutableInvocationContext ctx) {
        this.context = ctx;
    }

    private ProposalEvaluator evaluator;

    protected IScope scope;

    public IScope scope() {
        return this.scope;
    }

    public ExecutableInvocationContext context() {
        return context;
    }

    public boolean inParameters() {
        return inParameters;
    }

    public void setInParameters(boolean inParameters) {
        this.inParameters = inParameters;
    }

    private boolean inParameters;

    @Override
    public IClassDeclaration resolve(@Nonnull String resultType) {
        Objects.requireNonNull(resultType);
        return localManager.resolve(resultType);
    }

    public Collection<MethodDeclaration> findAllReturning(@Nonnull IClassDeclaration declaration) {
        Objects.requireNonNull(declaration);
        Collection<MethodDeclaration> allReturning = localManager.findAllReturning(declaration);

        String name = declaration.getName();
        // array types in "[Lname;" form are also looked up as "name[]"
        if (name.startsWith("[L")) {
            ArrayList<MethodDeclaration> merged = new ArrayList<>();
            merged.addAll(allReturning);
            // For example, "[Ljava.lang.String;" loses its first two and last characters to give
            // "java.lang.String[]". Both lookups are concatenated without removing duplicates.
            merged.addAll(localManager.findAllReturning(new UnknownClass(name.substring(2, name.length() - 1) + "[]")));
            return merged;
        }
        return allReturning;
    }


    public List<IClassDeclaration> findAllStarting(@Nonnull String prefix) {
        Objects.requireNonNull(prefix);
        return localManager.findAllStarting(prefix);
    }

    public Collection<IClassDeclaration> findAllSubTypes(@Nonnull IClassDeclaration target) {
        Objects.requireNonNull(target);
        return localManager.findAllSubTypes(target);
    }

    public IClassDeclaration[] findAllSubTypesRecursively(@Nonnull IClassDeclaration target) {
        Objects.requireNonNull(target);
        Collection<IClassDeclaration> allSubTypesRecursively = localManager.findAllSubTypesRecursively(target);
        return allSubTypesRecursively.toArray(new IClassDeclaration[0]);
    }


    @Override
    public boolean isSubtype(@Nullable String type, @Nullable String superType) {
        return localManager.isSubtype(type, superType);
    }


    public void setContext(@Nullable ExecutableInvocationContext use) {
        this.context = use;
    }

    public void setEvaluator(@Nullable ProposalEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public ProposalEvaluator getEvaluator() {
        return this.evaluator;
    }

    public void setCount(int count) {
        this.count = BoundUtil.checkIndex(count);
    }

    public int count() {
        return count;
    }

    public BasicCallSuggester getSuggester() {
        return basicSuggester;
    }

    /**
     * True when the context has no result type or the result type is "void"; the context must be
     * set first.
     */
    public boolean no_result() {
        return this.context.getResultType() == null || this.context.getResultType().equals("void");
    }

    public boolean isUserAsBase() {
        return isUserAsBase;
    }

    public void setVarNames(@Nullable List<String> query) {
        this.varNames = query;
    }

    public List<String> getVarNames() {
        return varNames;
    }

    /**
     * A method option is stale when the manager marks its declaration stale. A call option is also
     * stale when its parent is stale by these same rules, and a null parent ends the check as not
     * stale. Constants are never stale, fields only when they have a declaration the manager marks
     * stale, and every other option is not stale.
     */
    public boolean isStale(@Nullable IAccessOption option) {
        if (option instanceof MethodAccess) {

            MethodDeclaration access = ((MethodAccess) option).declaration();
            if (localManager.isStale(access)) {
                return true;
            }
            if (option instanceof CallAccess) {
                IAccessOption parent = option.parent();
                if (isStale(parent)) {
                    return true;
                }
            }
        }
        if (option instanceof ConstantAccess) {
            return false;
        }
        if (option instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) option;
            if (fieldAccess.declaration() == null) {
                return false;
            }
            return this.localManager.isStale(fieldAccess.declaration());
        }
        return false;
    }

    /**
     * The manager keeps constructor caches chosen by whether options are being built for argument
     * positions.
     */
    public AccessOptionCache getConstructorCache() {
        return localManager.getConstructorCache(inParameters);
    }

    public BundleManager manager() {
        return localManager;
    }

    /**
     * The flag takes effect both here, where it forces the normal contributors in
     * contributeNormal, and in the method contributor.
     */
    public void setWorksInsideOfStaticCache(boolean allowOneArg) {
        this.insideStaticCache = allowOneArg;
        methodsContributor.setWorksInsideOfStaticCache(allowOneArg);
    }
}
