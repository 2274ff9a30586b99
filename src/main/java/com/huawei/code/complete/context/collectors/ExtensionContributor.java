/*
 * Keeps a static map from built-in collection types to extra contributors, and when the completion
 * target is one of them, runs those contributors against the same collector. The static block
 * registers a CollectContributor for List, built from Collectors.toList and Stream.collect, and
 * another for Set, built from Collectors.toSet. Lookup uses the declarations returned by
 * BundleManager.resolveBuildIn as keys, so it depends on their equals and hashCode.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.UnknownMethod;
import com.huawei.code.complete.context.options.StaticCallAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * В частности предлагает всякие .collect(toList()) и так далее
 */
public class ExtensionContributor implements IAccessContributor {

    /**
     * Filled only from the static initializer through addExtension, and only read afterwards.
     */
    private static final Map<IClassDeclaration, ArrayList<IAccessContributor>> EXTENSIONS = new HashMap<>();

    static {
        IClassDeclaration resolve = BundleManager.resolveBuildIn(Collectors.class.getName());
        MethodDeclaration toList = new UnknownMethod(resolve, "toList");
        MethodDeclaration toSet = new UnknownMethod(resolve, "toSet");


        IClassDeclaration stream = BundleManager.resolveBuildIn(Stream.class.getName());
        MethodDeclaration collect = new UnknownMethod(stream, "collect");

        addExtension(BundleManager.resolveBuildIn(List.class.getName()), new CollectContributor(Collections.singletonList(new StaticCallAccess(toList, new ArrayList<>())), collect));
        addExtension(BundleManager.resolveBuildIn(Set.class.getName()), new CollectContributor(Collections.singletonList(new StaticCallAccess(toSet, new ArrayList<>())), collect));
    }

    /**
     * A type may hold several contributors, kept in registration order.
     */
    private static void addExtension(IClassDeclaration resolve, IAccessContributor collectContributor) {
        ArrayList<IAccessContributor> iAccessContributors = EXTENSIONS.computeIfAbsent(resolve, k -> new ArrayList<>());
        iAccessContributors.add(collectContributor);
    }

    /**
     * Targets without an entry add nothing; registered contributors run in order.
     */
    @Override
    public void contribute(@Nonnull AccessOptionsCollector collector) {
        Objects.requireNonNull(collector);
        IClassDeclaration target = collector.getTarget();

        if (EXTENSIONS.containsKey(target)) {
            ArrayList<IAccessContributor> iAccessContributors = EXTENSIONS.get(target);
            for (IAccessContributor c : iAccessContributors) {
                c.contribute(collector);
            }
        }
    }
}
