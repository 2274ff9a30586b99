/*
 * Combines two caches over the same bundle manager: AccessiblePathsCache for chains of instance
 * methods and StaticPathsCache for static access options. findPaths delegates to directPaths,
 * which restarts the search time budget on every call.
 */
package com.huawei.code.complete.context.opt;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.IAccessOption;

import java.util.List;

import javax.annotation.Nullable;

public class FastPathFinder {

    private final AccessiblePathsCache directCache;
    private final StaticPathsCache staticCache;


    public FastPathFinder(@Nullable BundleManager manager) {
        directCache = new AccessiblePathsCache(manager);
        staticCache = new StaticPathsCache(manager);
    }

    IAccessOption[] findStatic(IClassDeclaration target) {
        return staticCache.options(target);
    }

    public List<MethodDeclaration[]> findPaths(@Nullable IClassDeclaration from, @Nullable IClassDeclaration target,
                                               int maxLevel) {
        return directCache.directPaths(from, target, maxLevel);
    }

    boolean hasPath(IClassDeclaration from, IClassDeclaration to) {
        // The static check ignores from; any static option for the target counts as a path.
        return directCache.hasWay(from, to) || staticCache.options(to).length > 0;
    }

}
