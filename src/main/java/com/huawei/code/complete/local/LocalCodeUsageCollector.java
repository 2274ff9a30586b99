/*
 * Gathers usage features for every type recorded in a workspace's statistics and sums each class's
 * total count per package. collect resolves each name through the given manager, and only results
 * that are real ClassDeclarations are counted; both maps are exposed live to callers.
 */
package com.huawei.code.complete.local;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.data.collection.UsageStatCreator;
import com.huawei.code.data.collection.services.TypeStatistics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LocalCodeUsageCollector {
    protected final Map<IClassDeclaration, TypeUsageFeatures> declarationHashMap = new HashMap<>();
    /**
     * addTo starts an absent package at 0, so two classes in one package with totals 3 and 4 give
     * 7.
     */
    protected final ObjectIntHashMap<String> packageToUsage = new ObjectIntHashMap<>() ;

    void collect(LocalWorkpace workspace, LocalBundleManager manager) {
        Collection<TypeStatistics.TypeStat> all = workspace.typeStatistics().getAll();
        UsageStatCreator usageStatCreator = new UsageStatCreator(workspace);
        for (TypeStatistics.TypeStat typeStat : all) {
            String qualifiedName = typeStat.qualifiedName;
            // An unresolved name comes back as UnknownClass and is skipped by the instanceof
            // check.
            IClassDeclaration resolve = manager.resolve(qualifiedName);
            if (resolve instanceof ClassDeclaration) {
                String aPackage = resolve.getPackage();
                TypeUsageFeatures usageFeatures = usageStatCreator.getUsageFeatures((ClassDeclaration) resolve);
                packageToUsage.addTo(aPackage, usageFeatures.totalCount);
                // If two statistics resolve to the same declaration, the map keeps the later
                // features while the package total adds both.
                declarationHashMap.put(resolve, usageFeatures);
            }
        }
    }

    public Map<IClassDeclaration, TypeUsageFeatures> getDeclarationHashMap() {
        return declarationHashMap;
    }

    public ObjectIntHashMap<String> getPackageToUsage() {
        return packageToUsage;
    }
}
