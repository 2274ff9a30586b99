/*
 * Builds reflection bundles per bucket. BundleManager maps each type name to a bucket, and each
 * bucket gets one ReflectionBuilder, created on first use with a usage-statistics meta layer.
 * build feeds every type from the workspace statistics to its bucket's builder, then writes each
 * builder to a .bndl file named after its bucket. The two maps are kept as inverses of each other,
 * and the getters and toArrays read them to expose generics, parameter names and serialized bytes
 * keyed by bucket.
 */
package com.huawei.code.data.collection;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ReflectionBuilder;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.data.collection.services.TypeStatistics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class BundlesBuilder {
    /**
     * Maps bucket name to builder. get keeps it in step with buckets, which is its inverse.
     */
    private final Map<String, ReflectionBuilder> builderHashMap = new HashMap<>();

    protected Map<ReflectionBuilder, String> buckets = new HashMap<>();

    public Map<ReflectionBuilder, String> getBuckets() {
        return buckets;
    }

    public Map<String, ReflectionBuilder.GenericsInfoStore> getGenerics () {
        Map<String, ReflectionBuilder.GenericsInfoStore> result = new HashMap<>();
        // The maps from all builders are merged, so when two builders hold the same key, whichever
        // is visited last wins.
        builderHashMap.values().forEach(v -> result.putAll(v.generics()));
        return result;
    }

    public Map<String, IntObjectHashMap<IntArrayList>> getParameterNamesStore() {
        return builderHashMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().parametersMap()));
    }

    /**
     * The workspace is used only when the bucket has no builder yet. Later calls for the same
     * bucket return the existing builder, whatever workspace is passed.
     */
    public ReflectionBuilder get(@Nullable String type, @Nullable Workspace workspace) {
        String bucket = BundleManager.getBucket(type);
        if (builderHashMap.containsKey(bucket)) {
            return builderHashMap.get(bucket);
        } else {
            ReflectionBuilder reflectionBuilder = createReflectionBuilder(workspace);
            builderHashMap.put(bucket, reflectionBuilder);
            buckets.put(reflectionBuilder, bucket);
            return reflectionBuilder;
        }
    }

    /**
     * Builds the class bundles of the Java projects under the Workspace root (env DS_PATH) into
     * the folder given as the only argument.
     */
    public static void main(String[] args) {
        try {
            buildBundles(new File(args[0]));
        } finally {
            // The reporter's thread would otherwise keep the process alive after a reported failure.
            UsageDataService.getInstance().getUsageDataReporter().shutdown();
        }
    }

    /*package*/
    static void buildBundles(File parent) {
        Workspace workspace = Workspace.getInstance();
        TypeStatistics ts = workspace.typeStatistics();
        build(parent, ts, workspace);
    }

    private static void build(File parent, TypeStatistics ts, Workspace workspace) {
        BundlesBuilder bundlesBuilder = new BundlesBuilder();

        try {
            for (TypeStatistics.TypeStat t : ts.getAll()) {

                // Types under this package prefix are skipped and never reach a bundle.
                if(t.qualifiedName.startsWith("sun.tools.jconsole")){
                    continue;
                }
                ReflectionBuilder reflectionBuilder = bundlesBuilder.get(t.qualifiedName, workspace);
                reflectionBuilder.process(t.qualifiedName);
            }
        } finally {
            for (Map.Entry<ReflectionBuilder, String> entry : bundlesBuilder.buckets.entrySet()) {
                File fl = new File(parent, entry.getValue() + ".bndl");
                entry.getKey().write(fl);
            }
        }
    }

    /**
     * Protected so a subclass can supply builders differently. The default attaches the result of
     * UsageStatCreator for the workspace as the TypeUsageFeatures layer.
     */
    protected ReflectionBuilder createReflectionBuilder(Workspace workspace) {
        ReflectionBuilder reflectionBuilder = new ReflectionBuilder();
        reflectionBuilder.addMetaLayer(TypeUsageFeatures.class, new UsageStatCreator(workspace).invoke());
        return reflectionBuilder;
    }

    public Map<String, byte[]> toArrays() {
        // Bucket names are unique values here because each bucket gets one builder, so toMap sees
        // no duplicate keys.
        return buckets.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, e -> e.getKey().toByteArray()));
    }
}
