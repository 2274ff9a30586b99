/*
 * Resolves class declarations for a locally indexed project by layering three sources: the
 * declarations of the file being edited (kept in overrides and taken from a MicroManager), the
 * bundle files under root together with the build-path cache, and the global BundleManager
 * instance. Bundles are read lazily from "<bucket>.bndl" files. Each one is wired with a template
 * resolver, a parameter-name map and a usage resolver that merges this index's usage statistics
 * with those of the current file. Several views (the class list, the returning-method cache, the
 * subtype cache and the simple-name set) are built from types on first use and kept afterwards.
 * Single source files are parsed on demand, cached by path and modification time, and retried with
 * one line dropped when parsing fails.
 */
package com.huawei.code.complete.local;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseException;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Problem;
import com.github.javaparser.Range;
import com.github.javaparser.TokenRange;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.ClassInformationBundle;
import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.ReflectionBuilder;
import com.huawei.code.complete.bundle.ReturningCacheFull;
import com.huawei.code.complete.bundle.SubTypesCache;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.bundle.UnknownClass;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.data.collection.BundlesBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Used during indexing, optimized for local code indexing.
 * May contain read only class declarations/ libraries
 * Not a singleton
 */
public class LocalBundleManager extends BundleManager {
    /**
     * Memo of findAllSubTypes results, keyed by the queried declaration; entries are never removed
     * in this class.
     */
    private final Map<IClassDeclaration, Collection<IClassDeclaration>> subtypeMap = new HashMap<>();
    private final File root;
    /**
     * Null until all() first runs, then the cached list of every name in types that resolved.
     */
    private List<ClassDeclaration> all;
    /**
     * Qualified names known to this index; localResolve only resolves a name through doResolve
     * when the name, or its nested-class form, is in this set.
     */
    protected Set<String> types = new HashSet<>();
    /**
     * Simple names of all local classes, built by hasSimpleName on first call; null means not
     * built yet.
     */
    protected Set<String> stypes = null;
    /**
     * Occurrence count per resolved thrown-exception name, read by getTopException.
     */
    private final Map<String, Integer> throwStat;
    /**
     * Per-bucket parameter-name data, handed to each bundle when getBundle loads it.
     */
    private final Map<String, IntObjectHashMap<IntArrayList>> parameterNamesStore;
    /**
     * Qualified name to declaration for the current file; setMicro replaces the whole map.
     */
    protected Map<String, IClassDeclaration> overrides = new HashMap<>();
    /**
     * The builder replaces this default with a collector it has filled, so usage lookups normally
     * see the built statistics.
     */
    protected LocalCodeUsageCollector collector = new LocalCodeUsageCollector();
    protected BuildPathCache jarsCache;
    private final Map<String, ReflectionBuilder.GenericsInfoStore> generics;
    private SubTypesCache cache;
    protected CurrentFileCache.MicroManager micro;
    private long buildTime;
    /**
     * Built by findAllReturning on its first call, from positions in the all() list.
     */
    private ReturningCacheFull rc;

    protected LocalBundleManager(File root, Collection<String> types, BuildPathCache cache,
                                 BundlesBuilder localBuilder,
                                 Map<String, Integer> throwStat) {
        this.root = root;
        this.types.addAll(types);
        this.jarsCache = cache;
        generics = localBuilder.getGenerics();
        parameterNamesStore = localBuilder.getParameterNamesStore();
        // The usage-resolver lambda reads collector and micro each time it is called, so later
        // replacement of either field is seen by bundles wired here.
        cache.transformStoredMap(this::initUsageResolver);
        this.throwStat = throwStat;
    }

    public long getBuildTime() {
        return buildTime;
    }

    void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    /**
     * How many times we use 3dp code somewhere in our code
     */
    @Override
    public int getThirdsPartyUsageCount(@Nonnull IClassDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // The count is looked up by the declaration's qualified name in the build-path cache.
        return jarsCache.getExternalCalls(declaration.getName());
    }
    /**
     * How many times the package of the declaration is used in local code
     */
    @Override
    public int getPackageUsageCount(@Nonnull IClassDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // A package with no recorded usage yields 0, the default value of the primitive map.
        return collector.packageToUsage.get(declaration.getPackage());
    }

    @Override
    protected ClassInformationBundle getBundle(String bucket) {
        // Loaded bundles are reused; a bucket with no file on disk gives null and is not cached.
        if (bundles.containsKey(bucket)) {
            return bundles.get(bucket);
        }
        // For example, bucket "foo" is read from "<root>/foo.bndl", the same name
        // LocalBundleManagerBuilder.buildLocal writes.
        File fs = new File(root, bucket + ".bndl");
        if (fs.exists()) {
            ClassInformationBundle reflectionBundle;
            try {
                 reflectionBundle = new ClassInformationBundle(fs);
                 reflectionBundle.bundle.setResolver(new DefaultTemplateResolver((generics)));
                // This is null for a bucket with no stored parameter names, and it is passed on
                // unchanged.
                IntObjectHashMap<IntArrayList> intObjectCursors = parameterNamesStore.get(bucket);
                reflectionBundle.bundle.setParameterMap(intObjectCursors);
                initUsageResolver(reflectionBundle);
            } catch (IOException e) {
                // A read failure becomes unchecked, and since nothing is put into bundles, a later
                // call tries the file again.
                throw new IllegalStateException(e);
            }
            bundles.put(bucket, reflectionBundle);
            return reflectionBundle;
        }
        return null;
    }

    /**
     * Initializes Usage/Resolution tools, this must be done in order to set correct compute time usage stats
     */
    protected void initUsageResolver(ClassInformationBundle reflectionBundle) {
        // For each queried declaration the resolver takes this index's features (or a fresh empty
        // set) and merges in the current file's features when its collector has an entry for that
        // declaration.
        reflectionBundle.bundle.setUsageResolver(x -> {
            TypeUsageFeatures orDefault = collector.declarationHashMap.getOrDefault(x, new TypeUsageFeatures());
            if (micro != null && micro.collector != null) {
                Map<IClassDeclaration, TypeUsageFeatures> microUsages = micro.collector.declarationHashMap;
                if (microUsages.containsKey(x)) {
                    return orDefault.merge(microUsages.get(x));
                }
            }
            return orDefault;
        });
    }

    public Collection<String> types() {
        return types;
    }

    public void cleanup() {
        // Deletes everything below root but keeps root itself. Reverse path order puts children
        // before their parents, so each directory is already empty when it is deleted.
        Path rootPath = root.toPath();
        try (Stream<Path> walk = Files.walk(rootPath)) {
            walk.sorted(Comparator.reverseOrder())
                    .filter(x -> !x.equals(rootPath))
                    .map(Path::toFile)
                    .forEach(FileUtils::deleteQuietly);
        } catch (NoSuchFileException e) {
            // A missing root directory is reported as IllegalStateException, while any other I/O
            // error during the walk is ignored.
            throw new IllegalStateException(e);
        } catch (@SuppressWarnings("unused") IOException e) {
            //ignore
        }

    }


    /**
     * If we have it in current file we prefer it instead ew indexed data
     */
    IClassDeclaration override(String typeName) {
        // Gives null when the current file does not declare the type.
        return overrides.get(typeName);
    }

    @Override
    public boolean isStale(@Nonnull MethodDeclaration access) {
        Objects.requireNonNull(access);
        IClassDeclaration declaration = access.declaringClass();
        // When the current file declares the class, a method counts as stale if no method with
        // that name exists there. Only the name is compared, and a match still falls through to
        // the base check.
        if (overrides.containsKey(declaration.getName())) {
            IClassDeclaration declaration1 = overrides.get(declaration.getName());
            MethodDeclaration byName = declaration1.getByName(access.getName());
            if (byName == null) {
                return true;
            }
        }
        return super.isStale(access);
    }

    @Override
    public boolean isStale(@Nullable FieldDeclaration access) {
        // A null field counts as stale.
        if (access == null) {
            return true;
        }
        IClassDeclaration declaration = access.declaringClass();
        // Unlike the method check, a declaration in the current file decides the result on its
        // own, based on a field-name match, with no fallback to the base check.
        if (overrides.containsKey(declaration.getName())) {
            IClassDeclaration declaration1 = overrides.get(declaration.getName());
            for (FieldDeclaration f : declaration1.getFields()) {
                if (f.getName().equals(access.getName())) {
                    return false;
                }
            }
            return true;
        }
        return super.isStale(access);
    }

    @Override
    protected ClassDeclaration doResolve(String qualifiedName) {
        // The build-path cache is tried before the base resolution.
        ClassDeclaration classDeclaration = jarsCache.doResolve(qualifiedName);
        if (classDeclaration != null) {
            return classDeclaration;
        }
        return super.doResolve(qualifiedName);
    }

    @Override
    protected List<IClassDeclaration> findAllLocal(String prefix) {
        List<ClassDeclaration> all = all();
        List<IClassDeclaration> collect = all.stream().filter(classNameFilterPredicate(prefix)).collect(Collectors.toList());
        // The global manager's matches are appended after the local ones without removing
        // duplicates.
        collect.addAll(BundleManager.getInstance().findAllStarting(prefix));
        return collect;
    }

    @Override
    public IClassDeclaration resolve(@Nonnull String resultType) {
        Objects.requireNonNull(resultType);
        // Never returns null: an unresolved name becomes an UnknownClass carrying that name.
        return ObjectUtils.getIfNull(localResolve(resultType), ()->new UnknownClass(resultType));
    }

    public IClassDeclaration localResolve(@Nonnull String resultType) {
        int dotIndex = resultType.lastIndexOf('.');
        // Lookup order is the current file's declaration, exact local name, nested-class form,
        // generic-stripped name, then the global manager.
        IClassDeclaration declaredInFile = override(resultType);
        if (declaredInFile != null) {
            return declaredInFile;
        }
        if (types.contains(resultType)) {
            return doResolve(resultType);
        }
        if (dotIndex != -1) {
            // Only the last dot is replaced, so "a.b.Outer.Inner" becomes "a.b.Outer$Inner", which
            // covers one level of nesting.
            String patchedName = resultType.substring(0, dotIndex) + "$" + resultType.substring(dotIndex + 1);
            if (types.contains(patchedName)) {
                return doResolve(patchedName);
            }
        }
        // A '<' at position 0 is not treated as generics. For "java.util.List<String>",
        // genericStart is 14 and resolve("java.util.List") is returned; that path goes through
        // resolve, so it yields UnknownClass rather than null on failure.
        if (resultType.indexOf('<', 1) > -1) {
            int genericStart = resultType.indexOf("<");
            int genericEnd = resultType.lastIndexOf(">");
            if (genericEnd  > genericStart) {
                return resolve(resultType.substring(0, genericStart));
            }
        }
        BundleManager instance = BundleManager.getInstance();
        IClassDeclaration resolve = instance.resolve(resultType);
        // The nested-class form is retried globally only when the plain name was unknown, and it
        // is used only if it gives a real ClassDeclaration; otherwise the first UnknownClass is
        // returned.
        if (resolve instanceof UnknownClass && dotIndex != -1) {
            String patchedName = resultType.substring(0, dotIndex) + "$" + resultType.substring(dotIndex + 1);
            IClassDeclaration patchedResolved = instance.resolve(patchedName);
            if (patchedResolved instanceof ClassDeclaration) {
                return patchedResolved;
            }
        }
        return resolve;
    }

    @Override
    public Collection<MethodDeclaration> findAllReturning(@Nonnull IClassDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // Methods are registered with their index into all(), and findReturning gets the same list
        // back to map indices to classes. This relies on all() returning the one cached list.
        if (rc == null) {
            rc = new ReturningCacheFull();
            List<ClassDeclaration> classDeclaratinos = all();
            for (int i = 0; i < classDeclaratinos.size(); i++) {
                for (MethodDeclaration delegate : classDeclaratinos.get(i).getMethods()) {
                    rc.registerMethod(delegate, i);
                }
            }
        }
        // Global results come first, followed by local ones.
        ArrayList<MethodDeclaration> allReturning = new ArrayList<>(BundleManager.getInstance().findAllReturning(declaration));
        allReturning.addAll(rc.findReturning(declaration.getName(), all()));
        return allReturning;
    }

    /**
     * Reads all classes, needed before any big navigation operations
     */
    public void warmup() {
        all();
    }

    List<ClassDeclaration> all() {
        // Built once; names added to types afterwards do not appear in this list.
        if (all!=null) {
            return all;
        }
        all = new ArrayList<>();
        for (String s : types) {
            // Names that doResolve cannot find are left out of the list.
            ClassDeclaration res = doResolve(s);
            if (res!= null) {
                all.add(res);
            }
        }
        return all;
    }

    @Override
    public synchronized Collection<IClassDeclaration> findAllSubTypes(@Nonnull IClassDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // The cache is keyed through the declaration's equals and hashCode.
        if (subtypeMap.containsKey(declaration)) {
            return subtypeMap.get(declaration);
        }
        if(cache==null) {
            cache = new SubTypesCache();
            for(ClassDeclaration classDeclaration : all()) {
                cache.register(classDeclaration);
            }
        }
        String name = declaration.getName();
        // LinkedHashSet keeps the global subtypes first and drops any duplicate local ones.
        Set<IClassDeclaration> allSubTypes = new LinkedHashSet<>(BundleManager.getInstance().findAllSubTypes(declaration));
        allSubTypes.addAll(cache.findSubtypes(name));
        subtypeMap.put(declaration,allSubTypes);
        return allSubTypes;
    }

    @Override
    public Collection<IClassDeclaration> findAllSubTypesRecursively(@Nonnull
                                                                                     IClassDeclaration target) {
        Objects.requireNonNull(target);
        String className = target.getName();
        // cachedSubClasses is inherited state; a stored result is returned even if the local or
        // global indexes change later.
        if (cachedSubClasses.containsKey(className)) {
            return cachedSubClasses.get(className);
        }
        Set<IClassDeclaration> visited = new HashSet<>();
        Collection<IClassDeclaration> allSubTypesRecursively = super.findAllSubTypesRecursively(target);
        Collection<IClassDeclaration> coreSubtypes = BundleManager.getInstance().findAllSubTypesRecursively(target);
        // The union is a HashSet, so duplicates are dropped and no order is kept.
        visited.addAll(coreSubtypes);
        visited.addAll(allSubTypesRecursively);
        cachedSubClasses.put(className,visited);
        return visited;
    }

    public boolean hasSimpleName(@Nullable String simpleName) {
        // The set is filled from all() once and not refreshed.
        if (stypes == null) {
            stypes = new HashSet<>();
            for (IClassDeclaration m : all()) {
                stypes.add(m.getSimpleName());
            }
        }
        return stypes.contains(simpleName);
    }
    /**
     * Parses java file using java parser
     */
    @Override
    public synchronized LocalFileData resolveLocalFile(@Nonnull String currentPath) {
        Objects.requireNonNull(currentPath);
        // Data cached for the current file takes priority over reading from disk.
        if(micro!=null) {
            LocalFileData data = micro.getData(currentPath);
            if (data!= null) {
                return data;
            }
        }
        File file = new File(currentPath);
        // The last parse is reused only when both the path and the file's modification time match.
        if (StringUtils.equals(getLastPath(), currentPath) && file.lastModified() == getLastModified()) {
            return getLastData();
        }
        LocalFileData localFileData = new LocalFileData();
        JavaParser parser = new JavaParser();
        parser.getParserConfiguration().setDetectOriginalLineSeparator(true);
        try {
            // A read error or an unexpected parser failure is reported, and an empty LocalFileData
            // (with no unit) is still cached and returned.
            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            parseUnit(localFileData, parser, content);
        } catch (Exception e) {
            UsageDataService.reportError(e);
        }
        setLastData(localFileData);
        setLastPath(currentPath);
        setLastModified(file.lastModified());
        return localFileData;
    }

    private void parseUnit(LocalFileData localFileData, JavaParser parser, String content) {
        // Recovery parse: when the first parse fails, one line is dropped and the text is parsed
        // again, and if that also fails, a different single line is dropped instead.
        ParseResult<? extends Node> unit = parser.parse(content);
        boolean hasProblem = isHasProblem(unit);
        int removedLine = 0;
        String removedString = "";
        List<String> lines = null;
        if (hasProblem) {
            // \R splits on any line break; the retries rejoin the lines with "\n" only.
            lines = Arrays.stream(content.split("\\R")).collect(Collectors.toList());
            removedLine = unit.getProblems().get(0).getLocation().isPresent() && unit.getProblems().get(0).getLocation().get().toRange().isPresent() ?
                    unit.getProblems().get(0).getLocation().get().toRange().get().begin.line
                    : lines.size();
            if (removedLine < lines.size()) {
                removedString = lines.remove(removedLine);
            }
            String newUnit = String.join("\n", lines);
            unit = parser.parse(newUnit);
            hasProblem = isHasProblem(unit);
        }
        if (lines != null && hasProblem) {
            lines.add(removedLine, removedString);
            removedLine--;
            if (removedLine < lines.size()) {
                lines.remove(removedLine);
            }
            String newUnit = String.join("\n", lines);
            unit = parser.parse(newUnit);
            hasProblem = isHasProblem(unit);
        }
        // A unit is stored only when the last parse has no ParseException-caused problem;
        // otherwise the unit stays unset.
        if (!hasProblem && unit.getResult().isPresent()){
            localFileData.setUnit((CompilationUnit) unit.getResult().get());
        }
    }

    private boolean isHasProblem(ParseResult<? extends Node> unit) {
        boolean hasProblem = false;
        for (Problem problem : unit.getProblems()) {
            // Only problems whose cause is a ParseException count; other problems do not block the
            // result.
            if (problem.getCause().isPresent() && problem.getCause().get() instanceof ParseException) {
                hasProblem = true;
                break;
            }
        }
        return hasProblem;
    }

    public Map<String, Integer> getThrowStat() {
        return throwStat;
    }

    /**
     * This is our guess base exception to throw, might not be accurate
     */
    public String getTopException() {
        // Picks the exception name with the highest count; an empty map gives null.
        Optional<String> first = throwStat.keySet().stream().max(Comparator.comparingInt(throwStat::get));
        return first.orElse(null);
    }

    /**
     * Marks current File index (MicroIndex we have different name)
     */
    void setMicro(CurrentFileCache.MicroManager microManager) {
        if (this.micro != null) {
            // The incoming manager takes over state from the current one through inheritUsefull
            // before it replaces it.
            microManager.inheritUsefull(this.micro);
        }
        // The map is rebuilt from scratch, so classes no longer in the current file stop shadowing
        // indexed ones.
        overrides = new HashMap<>();
        List<ClassDeclaration> classDeclarations = microManager.all();
        for (ClassDeclaration classDeclaration : classDeclarations) {
            overrides.put(classDeclaration.getName(), classDeclaration);
        }
        this.micro = microManager;
    }

    /**
     * Takes over the current file index of the manager this one replaces, so unsaved edits stay.
     */
    public void inheritMicro(@Nullable LocalBundleManager previous) {
        // Nothing happens when the previous manager or its micro is null.
        if (previous != null && previous.micro != null) {
            setMicro(previous.micro);
        }
    }

    public Map<IClassDeclaration, TypeUsageFeatures> getClassUsageFeatures() {
        // The live map is returned, not a copy.
        return collector.getDeclarationHashMap();
    }

    public File getRoot() {
        return root;
    }
}
