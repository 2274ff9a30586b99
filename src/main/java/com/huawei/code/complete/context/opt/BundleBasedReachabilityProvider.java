/*
 * Gives the reachability score of a type by asking a ReachabilityTester, built over the bundle
 * manager, for path options from the fixed scope to that type, then returning their maxScore.
 */
package com.huawei.code.complete.context.opt;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.context.IScope;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BundleBasedReachabilityProvider implements IReachabilityProvider{
    private final IScope scope;
    private final ReachabilityTester reachabilityTester;


    public BundleBasedReachabilityProvider(@Nullable BundleManager bundleManager, @Nonnull IScope scope) {
        Objects.requireNonNull(scope);
        this.scope = scope;
        reachabilityTester = new ReachabilityTester(bundleManager);
    }

    @Override
    public double getReachability(@Nonnull String type) {
        Objects.requireNonNull(type);
        ReachabilityTester.PathOptions options = reachabilityTester.getOptions(scope, type);
        return options.maxScore;
    }
}
