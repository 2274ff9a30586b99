/*
 * Holds class-information bundles built from library jars and keyed by bucket name, together with
 * the cross-package call counts, known type names and generics data produced by the same build.
 * invalidate rebuilds all of these only when the existing library files, or their modification
 * times, differ from the last build. doResolve then maps a qualified name to its bucket and looks
 * the class up. Every read and the rebuild lock on BuildPathCache.class, so all instances share a
 * single lock.
 */
package com.huawei.code.complete.local;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.ClassInformationBundle;
import com.huawei.code.complete.bundle.ITemplateResolver;
import com.huawei.code.complete.bundle.ReflectionBuilder;
import com.huawei.code.data.collection.BundlesBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BuildPathCache {
    private Map<String, ClassInformationBundle> storedMap = new HashMap<>();
    private BuildPath path;
    private CrossPackageCallsInfo crossPackageCallsInfo = new CrossPackageCallsInfo();
    /**
     * Null until the first invalidate; after that it is filled by the jar build.
     */
    private Set<String> types;
    private Map<String, ReflectionBuilder.GenericsInfoStore> generics;

    /**
     * Each call creates a new resolver over the current generics map, which is still null before
     * the first invalidate.
     */
    public ITemplateResolver getResolver() {
        synchronized (BuildPathCache.class) {
            return new DefaultTemplateResolver(generics);
        }
    }

    /**
     * Returns null when the name's bucket has no stored bundle, for example before the first
     * invalidate, because storedMap starts empty.
     */
    ClassDeclaration doResolve(String qualifiedName) {
        String bucket = BundleManager.getBucket(qualifiedName);
        ClassInformationBundle bundle = getStoredBundle(bucket);
        if (bundle != null) {
            return bundle.get(qualifiedName);
        }
        return null;
    }

    /**
     * Identity of one library file: two entries are equal only when both the path and the
     * last-modified time match, so rewriting a jar makes its entry differ.
     */
    public static class PathEntry {
        protected String file;
        protected long lastModified;

        public PathEntry(@Nullable String path, long lastModified) {
            this.file = path;
            this.lastModified = lastModified;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            PathEntry pathEntry = (PathEntry) obj;

            if (lastModified != pathEntry.lastModified) return false;
            return Objects.equals(file, pathEntry.file);
        }

        @Override
        public int hashCode() {
            int result = file != null ? file.hashCode() : 0;
            // Folds the 64-bit time into an int by XORing its high and low halves.
            result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
            return result;
        }
    }

    /**
     * Snapshot of a library list. Paths that don't exist on disk are dropped, so adding or
     * removing a missing path leaves the snapshot equal. Equality depends on order because it
     * compares the entry lists.
     */
    public static class BuildPath {
        private final List<PathEntry> entries = new ArrayList<>();

        public BuildPath(@Nonnull Collection<String> paths) {
            Objects.requireNonNull(paths);
            for (String s : paths) {
                File file = new File(s);
                if (file.exists()) {
                    this.entries.add(new PathEntry(s, file.lastModified()));
                }
            }
        }


        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            BuildPath buildPath = (BuildPath) obj;
            return Objects.equals(entries, buildPath.entries);
        }

        @Override
        public int hashCode() {
            return entries.hashCode();
        }
    }

    void invalidate( Collection<String> libraries, LocalWorkpace localWorkpace) {
        BuildPath newPath = new BuildPath(libraries);
        // path is null before the first rebuild, so the first call always rebuilds.
        if (Objects.equals(newPath, path)) {
            return;
        }
        // Inside the lock all the fields are replaced together, so readers, which take the same
        // lock, see either the old set or the new set and never a mix.
        synchronized (BuildPathCache.class) {
            crossPackageCallsInfo = new CrossPackageCallsInfo();
            types = new LinkedHashSet<>();
            // crossPackageCallsInfo and types are created empty just above and are filled by the
            // jar build.
            BundlesBuilder bundlesBuilder = LocalBundleManagerBuilder.buildJars(libraries, localWorkpace, crossPackageCallsInfo, types);
            Map<String, IntObjectHashMap<IntArrayList>> parameterNamesStore = bundlesBuilder.getParameterNamesStore();
            storedMap = new HashMap<>();
            generics = bundlesBuilder.getGenerics();
            ITemplateResolver resolver = new DefaultTemplateResolver(generics);
            // Each serialized bundle gets the shared resolver and the parameter-name table for its
            // bucket; a bucket that has no names gets null from the map.
            for (Map.Entry<String, byte[]> entry : bundlesBuilder.toArrays().entrySet()) {
                ClassInformationBundle bundle = new ClassInformationBundle(entry.getValue());
                bundle.bundle.setResolver(resolver);
                bundle.bundle.setParameterMap(parameterNamesStore.get(entry.getKey()));
                storedMap.put(entry.getKey(), bundle);
            }
            // path is recorded last, so a later call is skipped only after the new bundles are in
            // place.
            this.path = newPath;
        }
    }

    private ClassInformationBundle getStoredBundle(String bucket) {
        synchronized (BuildPathCache.class) {
            return storedMap.get(bucket);
        }
    }

    /**
     * Runs the action on every stored bundle while holding the lock, so a rebuild cannot swap
     * storedMap partway through.
     */
    void transformStoredMap(Consumer<ClassInformationBundle> t) {
        synchronized (BuildPathCache.class) {
            this.storedMap.values().forEach(t);
        }
    }

    int getExternalCalls(String name) {
        synchronized (BuildPathCache.class) {
            return crossPackageCallsInfo.getExternalCalls(name);
        }
    }

    /**
     * Returns an insertion-ordered copy, so callers can iterate it without holding the lock.
     */
    public Set<String> cloneTypes() {
        synchronized (BuildPathCache.class) {
            return new LinkedHashSet<>(types);
        }
    }
}
