/*
 * Memoises, per class declaration, the options that reach that class through a chain rooted in a
 * static call. They are computed with the plain InstanceAccessCollector in an empty BasicScope
 * under an assignment context for the class name. Each cache value is null, a single option or an
 * array, and options() turns it into an array.
 */
package com.huawei.code.complete.context.opt;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.LRUCache;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.StaticCallAccess;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class StaticPathsCache {
    private static final IAccessOption[] NO_OPTIONS = new IAccessOption[0];
    /**
     * The cache is an LRUCache created with size 10000 and keyed by the declaration object.
     */
    private final Map<IClassDeclaration, Object> cache = new LRUCache<>(10000);
    protected BundleManager manager;


    public StaticPathsCache(@Nullable BundleManager manager) {
        this.manager = manager;
    }

    private Object compute(IClassDeclaration classDeclarationName) {
        BasicScope scope = new BasicScope();

        InstanceAccessCollector instanceAccessCollector = new InstanceAccessCollector(scope, manager);
        // compute runs in an empty scope with this flag set, so no variable references can be
        // roots.
        instanceAccessCollector.setWorksInsideOfStaticCache(true);
        ExecutableInvocationContext context = ExecutableInvocationContext.createAssignment(classDeclarationName.getName(), scope);

        instanceAccessCollector.setContext(context);
        List<IAccessOption> options = instanceAccessCollector.options(classDeclarationName);

        // Only options whose root is a StaticCallAccess are kept, so chains from references or
        // constructors are discarded.
        options = options.stream().filter(x -> x.root() instanceof StaticCallAccess).collect(Collectors.toList());

        if (options.isEmpty()) {
            return null;
        }
        if (options.size() == 1) {
            return options.get(0);
        }
        return options.toArray(new IAccessOption[options.size()]);
    }

    IAccessOption[] options(IClassDeclaration declaration) {
        // By the Map.computeIfAbsent contract, a null from compute records no mapping, so classes
        // with no static paths are recomputed on every call.
        Object cached = cache.computeIfAbsent(declaration, this::compute);
        if (cached == null) {
            return NO_OPTIONS;
        }
        if (cached instanceof IAccessOption[]) {
            return (IAccessOption[]) cached;
        }
        // Empty results share the NO_OPTIONS array, and several options return the cached array
        // itself. A single option is wrapped in a new one-element array on each call.
        return new IAccessOption[] {(IAccessOption) cached};
    }
}
