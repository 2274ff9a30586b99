/*
 * Builds a LocalBundleManager from source folders and jars. It cleans the index directory,
 * refreshes the build-path cache for the jars, parses the sources into one ProjectBundle, and
 * writes one "<bucket>.bndl" file per reflection bucket under the workspace root. It then wraps
 * everything in a manager whose usage collector is filled by resolving through that same manager.
 * Two helpers count thrown exception types per resolved name, and the jar helper records every jar
 * type name into a caller-supplied set.
 */
package com.huawei.code.complete.local;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.ReflectionBuilder;
import com.huawei.code.data.collection.BundlesBuilder;
import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Constructs a new BundleManager, used for e.g. building indexes
 */
public class LocalBundleManagerBuilder extends BundlesBuilder {

    /**
     * Builds LocalIndex manager
     * @param localIndexDir where all the temporary files go
     * @param jars jars on the build path
     * @param sourcePaths list of source folders we want to parse
     * @return LocalIndexManager
     */
    public static LocalBundleManager build(@Nonnull String localIndexDir,@Nonnull
                                                     Collection<String> jars,
                                           @Nonnull String... sourcePaths) {
        Objects.requireNonNull(sourcePaths);
        Objects.requireNonNull(jars);
        Objects.requireNonNull(localIndexDir);
        // Delegates with a fresh BuildPathCache and no listener.
        return build(localIndexDir, new BuildPathCache(), jars, null, sourcePaths);
    }

    /**
     * Builds LocalIndex manager
     * @param localIndexDir where all the temporary files go
     * @param sourcePaths list of source folders we want to parse
     * @param jars jars on the build path
     * @param cache used to speed up the build
     * @param projectBundleListener collected by the lambda to be used in other places
     * @return LocalIndexManager
     */
    public static synchronized LocalBundleManager build(@Nonnull String localIndexDir,
                                                        @Nonnull BuildPathCache cache,
            @Nonnull Collection<String> jars, @Nullable Consumer<ProjectBundle> projectBundleListener,
            @Nonnull String... sourcePaths) {
        Objects.requireNonNull(jars);
        Objects.requireNonNull(sourcePaths);
        Objects.requireNonNull(cache);
        Objects.requireNonNull(localIndexDir);
        // The method is static synchronized, so at most one build runs at a time for the whole
        // class.
        long startTime = System.currentTimeMillis();
        LocalWorkpace localWorkpace = new LocalWorkpace(new File(localIndexDir));
        localWorkpace.clean();
        cache.invalidate(jars, localWorkpace);

        LocalProject defaultProject = localWorkpace.createDefaultProject();
        for (String path : sourcePaths) {
            defaultProject.addSourceEntry(new File(path));
        }
        ProjectBundle bundle = defaultProject.bundle();
        // A bundle with null units stops the build with an IllegalStateException that has no
        // message.
        if (bundle.getUnits() == null) {
            throw new IllegalStateException();
        }
        if (projectBundleListener != null) {
            // The listener receives the bundle before any bucket file is written.
            projectBundleListener.accept(bundle);
        }
        ArrayList<ProjectBundle> allBundles = new ArrayList<>();
        allBundles.add(bundle);
        Map<String, Integer> throwStat = gatherThrowStat(bundle);
        System.out.println("Indexing started, index dir: " + localIndexDir
                + " jars to process: " + jars.size() + ", source paths: " + sourcePaths.length);
        // The set holds the cache's type names plus the local source type names. The same set
        // becomes both the workspace's known types and the manager's types.
        Set<String> types = cache.cloneTypes();
        types.addAll(bundle.allTypeNames());
        localWorkpace.setKnownTypes(types);
        BundlesBuilder bundlesBuilder = buildLocal(localWorkpace.root(), allBundles, localWorkpace, new BundlesBuilder());
        // The manager takes its generics and parameter-name data from the builder that just wrote
        // the buckets.
        LocalBundleManager bundleManager = new LocalBundleManager(localWorkpace.root(), types, cache,
                bundlesBuilder, throwStat);
        // Collection needs the finished manager because it resolves names through it. It replaces
        // the manager's default collector, and usage resolvers set earlier read the field at call
        // time.
        LocalCodeUsageCollector collector = new LocalCodeUsageCollector();
        bundleManager.collector = collector;
        collector.collect(localWorkpace, bundleManager);
        long endTime = System.currentTimeMillis();
        System.out.println("Local bundle manager is ready:" + (endTime - startTime));
        return bundleManager;
    }

    static BundlesBuilder buildLocal(File file, List<ProjectBundle> bundles,
                                            Workspace workspace, BundlesBuilder bundlesBuilder) {
        // The finally block writes every bucket even if an exception escapes the loop; a failure
        // on a single type is only reported and skipped.
        try {
            for (ProjectBundle bundle : bundles) {
                UnitDeclaration[] units = bundle.getUnits();
                for (UnitDeclaration unitDeclaration : units) {
                    TypeDeclaration[] declaredTypes = unitDeclaration.getDeclaredTypes();
                    for (TypeDeclaration typeDeclaration : declaredTypes) {
                        ReflectionBuilder reflectionBuilder = bundlesBuilder.get(typeDeclaration.getQualifiedName(), workspace);
                        try {
                            reflectionBuilder.processClass(new LocalWrapper(typeDeclaration));
                        } catch (Exception e) {
                            UsageDataService.reportError(e);
                        }
                    }
                }

            }
        } finally {
            for(Map.Entry<ReflectionBuilder, String> entry : bundlesBuilder.getBuckets().entrySet()){
                // Files are named "<bucket>.bndl", the name LocalBundleManager.getBundle reads
                // back.
                entry.getKey().write(new File(file, entry.getValue() + ".bndl"));
            }
        }
        return bundlesBuilder;
    }

    static BundlesBuilder buildJars(Collection<String> jars, LocalWorkpace workspace,
                                           CrossPackageCallsInfo crossPackageCallsInfo, Set<String> types) {
        // The anonymous subclass creates each ReflectionBuilder without using the workspace.
        BundlesBuilder bundlesBuilder = new BundlesBuilder() {
            @Override
            protected ReflectionBuilder createReflectionBuilder(Workspace workspace) {
                return new ReflectionBuilder();
            }
        };
        for (String bundle : jars) {
            try {
                new JarLibrary(workspace, new File(bundle)).processJar(crossPackageCallsInfo, unitDeclaration -> {
                    TypeDeclaration[] declaredTypes = unitDeclaration.getDeclaredTypes();
                    for (TypeDeclaration typeDeclaration : declaredTypes) {
                        String type = typeDeclaration.getQualifiedName();

                        // Every jar type name is added to the caller's set, even if processing its
                        // class then fails.
                        types.add(type);
                        ReflectionBuilder reflectionBuilder = bundlesBuilder.get(type, workspace);
                        try {
                            reflectionBuilder.processClass(new ThirdPartyWrapper(typeDeclaration));
                        } catch (Exception e1) {
                            UsageDataService.reportError(e1);
                        }
                    }
                }, true);
            } catch (Exception e) {
                // A failing jar is reported, and the remaining jars are still processed.
                UsageDataService.reportError(e);
            }
        }
        return bundlesBuilder;
    }

    /**
     * Counts throw elements by the name that the declaring unit's lookupExternal gives for their
     * type; throws whose type does not resolve are skipped. For example, two throws resolving to
     * the same name give that name a count of 2.
     */
    protected static Map<String, Integer> gatherThrowStat(ProjectBundle bundle) {

        Collection<ASTElement> ast = bundle.ast();

        Map<String, Integer> throwStat = new HashMap<>();
        for (ASTElement e : ast) {
            if (e.isThrow()) {
                String unresolvedType = e.getUnresolvedType();
                String s = e.getMethod().getDeclaringType().getUnit().lookupExternal(unresolvedType);
                if (s != null) {
                    Integer orDefault = throwStat.getOrDefault(s, 0);
                    throwStat.put(s, orDefault + 1);
                }
            }
        }
        return throwStat;
    }
}
