/*
 * Finds chains of instance methods that lead from one class to another, and caches them.
 * directPaths resets the time budget and the incomplete-result flag, then directPathsInner checks
 * hasWay first as a quick reachability filter. If that passes, fillPaths collects one-step methods
 * and recurses on the return type of each other method. Paths are memoized per (from, to) pair in
 * pathMap. The set of types each class can reach is memoized in accessibleMap, built recursively
 * by getKnownTypes and innerAdd. startTime, badExit and level are instance state shared across the
 * whole recursion, so each top-level search must enter through directPaths.
 */
package com.huawei.code.complete.context.opt;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.LRUCache;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.collectors.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AccessiblePathsCache {

    /**
     * Budget in nanoseconds (0.3 s) measured from the startTime set by directPaths.
     */
    private static final int MAX_TIME = 300000000;

    /**
     * fillPaths stops adding options for one pair once the list grows past this count.
     */
    private static final int MAX_OPTIONS = 100000;
    /**
     * Larger path lists are cut to this many, keeping the shortest first.
     */
    private static final int MAX_PATHS = 500;
    /**
     * Recursive lookups use this limit regardless of the caller's maxLength, so a combined path
     * has at most one method plus four.
     */
    private static final int DEFAULT_MAX_LENGTH = 4;
    /**
     * A null value means the class is in progress or reaches nothing. Up to 32 reachable types are
     * stored as an IClassDeclaration[], and more as a HashSet.
     */
    private final Map<IClassDeclaration, Object> accessibleMap = new LRUCache<>(10000);
    /**
     * A null value means no path, or a search still in progress. A single path is stored as a
     * MethodDeclaration[], and several as a List of arrays.
     */
    private final Map<FromTo, Object> pathMap = new LRUCache<>(10000);
    /**
     * Holds the length-one filtered lists, keyed only by the pair, since maxLength 1 is the only
     * filter that gets memoized.
     */
    private final Map<FromTo, List<MethodDeclaration[]>> pathMap1length = new LRUCache<>(10000);

    protected BundleManager manager;

    public AccessiblePathsCache(@Nullable BundleManager manager) {
        this.manager = manager;
    }

    /**
     * Cache key that compares its two classes with equals and tolerates nulls on either side.
     */
    private static class FromTo {
        private final IClassDeclaration from;
        private final IClassDeclaration to;

        FromTo(IClassDeclaration from, IClassDeclaration to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FromTo fromTo = (FromTo) o;

            if (from != null ? !from.equals(fromTo.from) : fromTo.from != null) return false;
            return to != null ? to.equals(fromTo.to) : fromTo.to == null;
        }

        @Override
        public int hashCode() {
            int result = from != null ? from.hashCode() : 0;
            result = 31 * result + (to != null ? to.hashCode() : 0);
            return result;
        }
    }

    private long startTime = 0;
    private boolean badExit;
    /**
     * Recursion depth used only by getKnownTypes. The level parameter of directPathsInner is a
     * separate value that shadows this field.
     */
    private int level;

    List<MethodDeclaration[]> directPaths(IClassDeclaration from, IClassDeclaration to, int maxLength) {
        startTime = System.nanoTime();
        badExit = false;
        return directPathsInner(from, to, maxLength, 0);
    }

    private List<MethodDeclaration[]> directPathsInner(IClassDeclaration from, IClassDeclaration to, int maxLength,
                                                       int level) {
        FromTo key = new FromTo(from, to);
        Object computedPaths = null;
        final long time = System.nanoTime();
        if (time - startTime > MAX_TIME) {
            // time budget exhausted: abort the search and mark the result as incomplete
            badExit = true;
            return Collections.emptyList();
        }
        // Storing null first marks the pair as in progress. A recursive request for the same pair,
        // such as A to B to A, then finds the key and gets an empty list, which ends cycles.
        if (!pathMap.containsKey(key)) {
            pathMap.put(key, null);
            if (hasWay(from, to)) {
                List<List<MethodDeclaration>> options = new ArrayList<>();
                fillPaths(from, to, options, level);
                if (!options.isEmpty()) {
                    if (options.size() > 1) {
                        List<MethodDeclaration[]> results = new ArrayList<>(options.size());
                        for (List<MethodDeclaration> option : options) {
                            MethodDeclaration[] methods = option.toArray(new MethodDeclaration[option.size()]);
                            results.add(methods);
                        }
                        if (results.size() > MAX_PATHS) {
                            results = results.stream()
                                    .sorted(Comparator.comparingInt(res -> res.length))
                                    .limit(MAX_PATHS)
                                    .collect(Collectors.toList());
                            // Truncation marks the whole search incomplete only when it happens
                            // deeper than the first recursive level.
                            badExit |= level > 1;
                        }
                        computedPaths = results;
                    } else {
                        computedPaths = options.get(0).toArray(new MethodDeclaration[options.size()]);
                    }
                }
            }
            // Results from a timed-out or truncated search are removed rather than cached, so a
            // later search computes them again.
            if (!badExit) {
                pathMap.put(key, computedPaths);
            } else {
                pathMap.remove(key);
            }
        } else {
            computedPaths = pathMap.get(key);
        }
        if (computedPaths == null) {
            return Collections.emptyList();
        }
        // A single cached path is returned only if it fits within maxLength.
        if (computedPaths instanceof MethodDeclaration[]) {
            MethodDeclaration[] singlePath = (MethodDeclaration[]) computedPaths;
            if (singlePath.length <= maxLength) {
                return Collections.singletonList(singlePath);
            }
            return Collections.emptyList();
        }
        if (computedPaths instanceof List) {
            List<MethodDeclaration[]> pathList = (List<MethodDeclaration[]>) computedPaths;
            if (maxLength == 1) {
                return pathMap1length.computeIfAbsent(key, (k) -> filterredByLength(pathList, maxLength));
            }
            return filterredByLength(pathList, maxLength);
        }

        // Only reachable if the map holds a value other than null, an array or a list.
        throw new IllegalStateException("Should not happen");
    }

    private static List<MethodDeclaration[]> filterredByLength(List<MethodDeclaration[]> methodDeclarations, int maxLength) {
        return methodDeclarations.stream().filter(x -> x.length <= maxLength).collect(Collectors.toList());
    }

    private void fillPaths(IClassDeclaration from, IClassDeclaration to, List<List<MethodDeclaration>> options,
                           int level) {
        final MethodDeclaration[] allMethods = from.getAllMethods(manager);
        //from -> to
        //from -m1()-> X with type t -> to  => f -m1-> t -> to
        ArrayList<MethodDeclaration> nextLevel = new ArrayList<>();
        for (MethodDeclaration m : allMethods) { //searching for to in methods
            // Constructors and static methods are skipped because a path must continue from an
            // existing instance.
            if (m.isConstructor() || m.isStatic()) {
                continue;
            }
            IClassDeclaration resolve = manager.resolve(m.getType());
            if (accept(resolve, to)) {
                ArrayList<MethodDeclaration> way = new ArrayList<>();
                way.add(m);
                options.add(way);
            } else {
                nextLevel.add(m);
            }
        }
        for (MethodDeclaration m : nextLevel) {
            String type = m.getType();
            if (badExit) {
                return;
            }
            final IClassDeclaration resolve = manager.resolve(type);
            // For example, if m returns X and X has n returning to, the recursion yields [n] and
            // the loop below builds [m, n].
            List<MethodDeclaration[]> paths = directPathsInner(resolve, to, DEFAULT_MAX_LENGTH, level + 1);
            for (MethodDeclaration[] p : paths) { //fill all these paths with that method intermediate
                ArrayList<MethodDeclaration> way = new ArrayList<>(p.length + 1);
                way.add(m);
                Collections.addAll(way, p);
                options.add(way);
                if (options.size() > MAX_OPTIONS) {
                    return;
                }
            }
        }

    }

    private static boolean accept(IClassDeclaration resolved, IClassDeclaration target) {
        boolean equals = target.equals(resolved);
        // Two different array classes still match when their element names after fromArray are
        // equal.
        if (!equals && resolved.isArray() && target.isArray()) {
            String s = Types.fromArray(resolved.getName());
            String s1 = Types.fromArray(target.getName());
            if (s.equals(s1)) {
                return true;
            }
        }
        return equals;
    }

    boolean hasWay(IClassDeclaration declaration, IClassDeclaration anotherDeclaration) {
        final Object knownTypes = getKnownTypes(declaration);
        // null covers a class with no instance methods, one still being computed, the depth limit,
        // or a null declaration.
        if (knownTypes == null) {
            return false;
        }
        if (knownTypes instanceof IClassDeclaration[]) {
            IClassDeclaration[] declarations = (IClassDeclaration[]) knownTypes;
            for (IClassDeclaration classDeclaration : declarations) {
                if (classDeclaration != null && classDeclaration.equals(anotherDeclaration)) {
                    return true;
                }
            }
            return false;
        }
        if (knownTypes instanceof HashSet) {
            Set<IClassDeclaration> set = (HashSet<IClassDeclaration>) knownTypes;
            return set.contains(anotherDeclaration);
        }
        return false;
    }

    private Object getKnownTypes(IClassDeclaration declaration) {
        if (level > 3) {
            return null;
        }

        if (declaration == null) {
            return null;
        }
        if (!accessibleMap.containsKey(declaration)) {

            // A null placeholder marks the class as in progress, so recursion that reaches it
            // again gets null, and cycles terminate.
            accessibleMap.put(declaration, null);
            final Set<IClassDeclaration> result = new HashSet<>();
            final MethodDeclaration[] allMethods = declaration.getAllMethods(manager);

            for (MethodDeclaration m : allMethods) {
                if (m.isStatic() || m.isConstructor()) {
                    continue; //we seek for real paths, not for static ways
                }
                String type = m.getType();
                innerAdd(result, type);
                // An array return type also adds its descriptor spelling, so "Foo[]" adds "[LFoo;"
                // as well.
                if (type.endsWith("[]")) {
                    String substring = type.substring(0, type.lastIndexOf('['));
                    innerAdd(result, "[L" + substring + ";");
                }
            }
            if (result.isEmpty()) {
                accessibleMap.put(declaration, null); //nothing accessible
            } else {
                // Small sets are stored as arrays for linear scans, and larger ones as a HashSet
                // for lookup.
                if (result.size() > 32) {
                    accessibleMap.put(declaration, result); //use hashSet
                } else {
                    IClassDeclaration[] iClassDeclarations = result.toArray(new IClassDeclaration[result.size()]);
                    accessibleMap.put(declaration, iClassDeclarations);
                }
            }
        }
        return accessibleMap.get(declaration);
    }

    /**
     * Adds the resolved type and, only when it is new, merges that type's own reachable set, so
     * the result is transitive. level rises around the nested call and is restored in finally,
     * even if resolution throws.
     */
    private void innerAdd(Set<IClassDeclaration> result, String type) {
        final IClassDeclaration resolve = manager.resolve(type);
        if (result.add(resolve)) {
            level++;
            try {
                final Object knownTypes = getKnownTypes(resolve);
                if (knownTypes != null) {
                    if (knownTypes instanceof IClassDeclaration[]) {
                        IClassDeclaration[] declarations = (IClassDeclaration[]) knownTypes;
                        Collections.addAll(result, declarations);
                    } else {
                        Set<IClassDeclaration> set = (Set<IClassDeclaration>) knownTypes;
                        result.addAll(set);
                    }
                }
            } finally {
                level--;
            }
        }
    }

}
