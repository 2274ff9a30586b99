/*
 * Keeps the text of edited files current from incoming change events and decides, on each
 * invalidate, whether the pending file changes need a quick re-index. Callers queue resource
 * deltas with addDelta and event groups with addEvent. invalidate applies the events to the shared
 * text caches and checks whether the only change is to one Java file whose class and member
 * signatures are unchanged. Otherwise it parses the changed files into a MicroManager and installs
 * that on the LocalBundleManager. The delta and the queued events are reset after every
 * invalidate, whether or not it succeeds.
 */
package com.huawei.code.complete.local;

import com.github.javaparser.Position;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.ClassInformationBundle;
import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.LRUCache;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.context.parameters.ParameterizedType;
import com.huawei.code.data.collection.BundlesBuilder;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Patches the text of the file being edited. The five caches are static, so all instances share
 * them, and each is created with capacity 10. validDoc is per instance.
 */
public class CurrentFileCache {
    private final String localDir;
    /**
     * The single changed Java file seen by the previous invalidate; switching to a different file
     * forces a rebuild.
     */
    public String path;
    /**
     * Signature string of the last MicroManager built for path, used to recognise edits that leave
     * the declarations unchanged.
     */
    private String oldHash;
    /**
     * Latest edited text per path: either the whole file or the method body that the last event
     * touched.
     */
    private static final Map<String, BodyRange> CONTENT_MAP = Collections.synchronizedMap(new LRUCache<>(10));
    /**
     * Method body ranges per path. They are handed to DataFlowCacheProject in buildUnits, and
     * processEvent patches them only when an entry already exists.
     */
    private static final Map<String, List<BodyRange>> METHODS = Collections.synchronizedMap(new LRUCache<>(10));
    /**
     * Full current text per path, seeded by a LargeChangeEvent and patched by each later
     * DocumentEvent at its global offset.
     */
    private static final Map<String, String> LARGE_CONTENT_MAP = Collections.synchronizedMap(new LRUCache<>(10));
    private static final Map<String, CompilationUnit> UNITS = Collections.synchronizedMap(new LRUCache<>(10));
    private static final Map<String, UnitDeclaration> UNIT_DECLARATIONS = Collections.synchronizedMap(new LRUCache<>(10));
    /**
     * false marks a file whose events could not be applied.
     */
    private final Map<String, Boolean> validDoc = Collections.synchronizedMap(new LRUCache<>(10));

    public CurrentFileCache(@Nullable String localIndexDir) {
        this.localDir = localIndexDir;
    }


    /**
     * Changes merged by addDelta since the last invalidate.
     */
    private ResourceDelta delta = new ResourceDelta();
    private final List<DocumentChangeEventGroup> eventsToProcess = new ArrayList<>();

    public synchronized void addDelta(@Nonnull IResourceDelta delta) {
        Objects.requireNonNull(delta);
        this.delta = this.delta.merge(delta);
    }

    /**
     * Returns true when the pending changes can be ignored. When innerInvalidate says they can't,
     * a MicroManager is built for every changed path, including non-Java ones, and installed; with
     * a null manager nothing is built.
     */
    public synchronized boolean invalidate(@Nullable LocalBundleManager manager) {
        try {
            boolean canIgnoreDelta = innerInvalidate(delta, manager);
            if (!canIgnoreDelta) {
                long start = System.currentTimeMillis();
                MicroManager microManager = buildUnits(localDir, delta.changed(), manager);
                if (manager != null) {
                    manager.setMicro(microManager);
                }
                long end = System.currentTimeMillis();
                System.out.println("Quick patch:" + (end - start));
            }
            return canIgnoreDelta;
        } finally {
            // Runs in finally, so a parse failure still drops the delta and the events instead of
            // replaying them on the next call.
            this.delta = new ResourceDelta();
            eventsToProcess.clear();
        }
    }

    /**
     * Returns true when no rebuild is needed. Every queued event is applied first; an event that
     * throws marks its file invalid rather than aborting. Any added or removed Java file then
     * gives false. Anything other than exactly one changed Java file gives true; for example, two
     * edited .java files leave chPath empty. A file different from last time is remembered and
     * gives false. The same file is rebuilt, and if its signature string is unchanged the new
     * MicroManager is installed and true is returned.
     */
    protected boolean innerInvalidate(IResourceDelta delta, LocalBundleManager manager) {
        long start = System.currentTimeMillis();
        try {
            Set<String> strings = delta.changed().stream().filter(x -> x.endsWith(".java")).collect(Collectors.toSet());
            for (DocumentChangeEventGroup eventsToProces : eventsToProcess) {
                List<AbstractDocumentEvent> events = eventsToProces.getEvents();
                for (AbstractDocumentEvent event : events) {
                    try {
                        processEvent(event);
                    } catch (Exception e) {
                        validDoc.put(event.getPath(), false);
                    }
                }
            }
            if (hasJavaFiles(delta.added()) || hasJavaFiles(delta.removed())) {
                return false;
            }
            String chPath = strings.size() == 1 ? strings.iterator().next() : "";
            if (!chPath.endsWith(".java")) {
                return true;
            }
            if (!Objects.equals(chPath, this.path)) {
                this.path = chPath;
                return false;
            }
            MicroManager microManager = buildUnits(localDir, strings, manager);
            if (microManager != null) {
                String newHash = hash(microManager);
                if (Objects.equals(newHash, oldHash)) {
                    // manager cannot be null here, because buildUnits returns a MicroManager only
                    // when it is given one.
                    manager.setMicro(microManager);
                    return true;
                }
                // Storing the new hash means the next edit of the same file is compared against
                // this version.
                oldHash = newHash;
            }
            // strings holds one .java path at this point, so this is false.
            return !hasJavaFiles(delta.changed());
        } finally {
            long end = System.currentTimeMillis();
            System.out.println("Delta invalidation:" + (end - start));
        }
    }

    /**
     * A LargeChangeEvent replaces the file's whole text. Any other event is applied as a
     * DocumentEvent only when both the method ranges and the full text are cached for its path;
     * otherwise the file is marked invalid.
     */
    private void processEvent(AbstractDocumentEvent event) {
        String path = event.getPath();
        if (event instanceof LargeChangeEvent) {
            CONTENT_MAP.put(path, new BodyRange(((LargeChangeEvent) event).newText, null, null));
            LARGE_CONTENT_MAP.put(path, ((LargeChangeEvent) event).newText);
            validDoc.put(path, true);
            return;
        }
        List<BodyRange> declarations = METHODS.get(path);
        if (declarations != null && LARGE_CONTENT_MAP.containsKey(path)) {
            DocumentEvent documentEvent = (DocumentEvent) event;
            int line = documentEvent.getLine() + 1;//from 0 index to from 1 index
            int column = documentEvent.getColumn() + 1;//from 0 index to from 1 index
            int offset = documentEvent.getOffset();
            int globOffset = documentEvent.getGlobalOffset();
            BodyRange bodyRange = null;
            // Takes the first method range that strictly contains both the edit start and the end
            // of the replaced text.
            for (BodyRange decl : declarations) {
                Range declRange = decl.getRange();
                int newLines = (int) documentEvent.getNewText().chars().filter(x -> x == '\n').count();
                int newLinesOld = (int) documentEvent.getOldText().chars().filter(x -> x == '\n').count();
                // The end of the old text lies on the start line plus its newline count. Its
                // column is the start column plus the text's length, or, across lines, the length
                // after the last newline: "ab" at column 5 ends at 7, and "x\nyz" ends at 3.
                int startRemoveLine = line + newLinesOld;
                // last char
                int startRemoveCol = newLinesOld > 0 ? documentEvent.getOldText().length() - documentEvent.getOldText().lastIndexOf('\n') : column + documentEvent.getOldText().length();
                if (inRange(line, column, declRange) && inRange(startRemoveLine, startRemoveCol, declRange)) {
                    bodyRange = decl;
                    String content = bodyRange.getBody();
                    // offset is relative to this body, while globOffset below is relative to the
                    // whole file. For example, body "abcd" with offset 1, old "bc" and new "X"
                    // becomes "aXd".
                    bodyRange.setBody(content.substring(0, offset) + documentEvent.getNewText() + content.substring(offset + documentEvent.getOldText().length()));
                    Range range = bodyRange.getRange();
                    // Only the end line moves, by the net newline count; the end column is kept as
                    // it was.
                    int diff = newLines - newLinesOld;
                    bodyRange.setRange(new Range(range.begin, new Position(range.end.line + diff, range.end.column)));
                    if (diff != 0) {
                        declarations.forEach(dec -> {
                            if (line < dec.getRange().begin.line) {
                                dec.setRange(new Range(
                                        new Position(dec.getRange().begin.line + diff, dec.getRange().begin.column),
                                        new Position(dec.getRange().end.line + diff, dec.getRange().end.column)
                                ));
                            }
                        });
                    }
                    break;
                }
            }
            // The whole-file text is patched whether or not a method matched.
            String content = LARGE_CONTENT_MAP.get(path);
            LARGE_CONTENT_MAP.put(path, content.substring(0, globOffset) + documentEvent.getNewText() + content.substring(globOffset + documentEvent.getOldText().length()));
            // When no method matched, the patched whole file becomes the cached body, with no
            // range.
            bodyRange = Optional.ofNullable(bodyRange).orElseGet(() -> new BodyRange(LARGE_CONTENT_MAP.get(path), null, null));
            CONTENT_MAP.put(path, bodyRange);
            validDoc.put(path, true);
            return;
        }
        validDoc.put(path, false);
    }

    /**
     * Strict at both ends: for range (3,1)-(5,2), position (3,1) is outside and (3,2) is inside.
     */
    private boolean inRange(int line, int column, Range declRange) {
        return (declRange.begin.line < line || (declRange.begin.line == line && declRange.begin.column < column)) &&
                (declRange.end.line > line || (declRange.end.line == line && declRange.end.column > column));
    }

    /**
     * Joins the signature strings of every class. Edits inside method bodies leave it unchanged,
     * while renaming a member or changing a parameter, a field type or a supertype changes it.
     * Method return types are not included.
     */
    private String hash(MicroManager microManager) {
        return microManager.all().stream().map(CurrentFileCache::hash).collect(Collectors.joining());
    }

    private static String hash(ClassDeclaration declaration) {
        StringBuilder builder = new StringBuilder();
        MethodDeclaration[] methods = declaration.getMethods();
        builder.append(declaration.getName());
        builder.append(declaration.getSuperClass());
        builder.append(Arrays.toString(declaration.getSuperInterfaces()));
        for (MethodDeclaration method : methods) {
            builder.append(hash(method));
        }
        for (FieldDeclaration fieldDeclaration : declaration.getFields()) {
            builder.append(fieldDeclaration.getName());
            builder.append(fieldDeclaration.getType());
        }
        return builder.toString();
    }

    private static String hash(MethodDeclaration method) {
        StringBuilder result = new StringBuilder();
        result.append(method.getName());
        result.append(Arrays.toString(method.getParameterNames()));
        // Generic argument types are used when the method reports any; otherwise the plain
        // parameter types are used.
        ParameterizedType[] genericArgumentTypes = method.getGenericArgumentTypes(null);
        result.append(Arrays.toString(genericArgumentTypes.length > 0 ? genericArgumentTypes :
                method.parameterTypes()));
        return result.toString();
    }


    /**
     * Queued until the next invalidate, which applies the events and then clears the list.
     */
    public synchronized void addEvent(@Nullable DocumentChangeEventGroup requestObject) {
        eventsToProcess.add(requestObject);
    }

    /**
     * Paths that were never recorded, and null, count as valid.
     */
    public boolean isValid(@Nullable String path) {
        return Optional.ofNullable(validDoc.get(path)).orElse(true);
    }

    /**
     * Bundle manager over just the reparsed files. owner links back to the full manager, whose
     * usage data is merged in.
     */
    static class MicroManager extends LocalBundleManager {
        private final UnitDeclaration[] units;
        public LocalBundleManager owner;
        /**
         * Stays null until setCompilationUnits is given a map, which buildUnits does only for
         * fewer than 10 files.
         */
        private Map<String, CompilationUnit> compilationUnitMap;
        private Map<String, UnitDeclaration> pathToUnit = Collections.emptyMap();

        MicroManager(File root, Collection<String> types, BuildPathCache cache, BundlesBuilder localBuilder, Map<String, Integer> throwStat, UnitDeclaration[] units, LocalBundleManager manager) {
            super(root, types, cache, localBuilder, throwStat);
            this.units = units;
            this.owner = manager;
        }

        public UnitDeclaration[] getUnits() {
            return units;
        }

        /**
         * Stores both maps first, so getData can build missing file data from them, then attaches
         * each declaration to its path's data.
         */
        void setCompilationUnits(Map<String, CompilationUnit> units, Map<String, UnitDeclaration> unitDeclarations) {
            compilationUnitMap = units;
            pathToUnit = unitDeclarations;
            for (Map.Entry<String, UnitDeclaration> path : unitDeclarations.entrySet()) {
                LocalFileData data = getData(path.getKey());
                if (data != null) {
                    data.setUnitDeclaration(path.getValue());
                }
            }
        }

        CompilationUnit getUnit(String path) {
            if (compilationUnitMap == null) {
                return null;
            }
            return compilationUnitMap.get(path);
        }

        protected Map<String, LocalFileData> fileData = new HashMap<>();

        /**
         * Builds file data lazily from the parsed unit map and caches it. Returns null when the
         * path is neither cached nor parsed.
         */
        LocalFileData getData(String currentPath) {
            if (fileData.containsKey(currentPath)) {
                return fileData.get(currentPath);
            }
            if (compilationUnitMap != null && compilationUnitMap.containsKey(currentPath)) {
                LocalFileData data = new LocalFileData();
                CompilationUnit compilationUnit = compilationUnitMap.get(currentPath);
                UnitDeclaration declaration = pathToUnit.get(currentPath);
                data.setUnit(compilationUnit);
                data.setUnitDeclaration(declaration);
                fileData.put(currentPath, data);
                return data;
            } else {
                return null;
            }
        }

        /**
         * Takes the other manager's units when this one has none. Otherwise, each unit of its own
         * that has no types or could not be parsed is replaced by the other manager's unit for the
         * same path, provided that unit has types.
         */
        void inheritUsefull(MicroManager micro) {
            if (compilationUnitMap == null) {
                if (micro.compilationUnitMap != null) {
                    compilationUnitMap = micro.compilationUnitMap;
                }
                return;
            }
            // replace empty or unparsable units with usable ones from the other manager
            for (Map.Entry<String, CompilationUnit> compilationUnit : compilationUnitMap.entrySet()) {
                String path = compilationUnit.getKey();
                CompilationUnit declaration = compilationUnit.getValue();
                if (declaration.getTypes().isEmpty() || declaration.getParsed() == Node.Parsedness.UNPARSABLE) {
                    CompilationUnit unit = micro.getUnit(path);
                    if (unit != null && !unit.getTypes().isEmpty()) {
                        compilationUnitMap.put(path, unit);
                        pathToUnit.put(path, micro.pathToUnit.get(path));
                        Optional.ofNullable(getData(path)).ifPresent(d -> d.setUnit(unit));
                    }
                }
            }
        }

        @Override
        protected void initUsageResolver(ClassInformationBundle bundle) {
            // This manager's own usage features for a declaration, or empty features when it has
            // none, are merged with the owner's features when the owner has any for the same
            // declaration.
            bundle.bundle.setUsageResolver(x -> {
                TypeUsageFeatures orDefault = this.collector.declarationHashMap.getOrDefault(x, new TypeUsageFeatures());
                if (owner != null) {
                    Map<IClassDeclaration, TypeUsageFeatures> microUsages = owner.collector.declarationHashMap;
                    if (microUsages.containsKey(x)) {
                        return orDefault.merge(microUsages.get(x));
                    }
                }
                return orDefault;
            });
        }
    }

    /**
     * Returns null without a manager. Otherwise parses the changed files in a fresh workspace, from
     * their cached editor text when one of them has any, and shares the manager's jar cache.
     */
    private static MicroManager buildUnits(String localDir, Collection<String> changes, LocalBundleManager manager) {
        long start = System.currentTimeMillis();
        if (manager == null) {
            return null;
        }
        // A fresh workspace in localDir is cleaned before use.
        LocalWorkpace localWorkpace = new LocalWorkpace(new File(localDir));
        if (manager.types != null) {
            localWorkpace.setKnownTypes(manager.types);
        } else {
            Set<String> hashSet = new HashSet<>();
            localWorkpace.setKnownTypes(hashSet);
        }
        localWorkpace.clean();
        // The four shared caches go to DataFlowCacheProject only when some changed path has cached
        // text.
        LocalProject defaultProject = changes.stream().anyMatch(CONTENT_MAP::containsKey)
                ? new DataFlowCacheProject(localWorkpace.root(), localWorkpace, CONTENT_MAP, METHODS, UNITS, UNIT_DECLARATIONS)
                : new LocalProject(localWorkpace.root(), localWorkpace);
        for (String change : changes) {
            defaultProject.addSourceEntry(new File(change));
        }
        HashMap<String, CompilationUnit> units = null;
        HashMap<String, UnitDeclaration> unitDeclarations = new HashMap<>();
        // Compilation units are kept only for fewer than 10 changed files. With 10 or more, units
        // stays null, so getUnit on the result returns null.
        if (changes.size() < 10) {
            units = new HashMap<>();
        }
        ProjectBundle bundle = defaultProject.parse(units, unitDeclarations);
        ArrayList<ProjectBundle> allBundles = new ArrayList<>();
        allBundles.add(bundle);
        Map<String, Integer> throwStat = LocalBundleManagerBuilder.gatherThrowStat(bundle);
        Set<String> types = bundle.allTypeNames();
        System.out.println("Indexing is done...");

        // A bundle without units aborts with IllegalStateException; invalidate's finally still
        // clears the pending state.
        if (bundle.getUnits() == null) {
            throw new IllegalStateException();
        }

        BundlesBuilder bundlesBuilder = LocalBundleManagerBuilder.buildLocal(localWorkpace.root(), allBundles, localWorkpace, new BundlesBuilder());

        // Reuses the full manager's jarsCache, so library bundles are not rebuilt.
        MicroManager localBundleManager = new MicroManager(localWorkpace.root(), types, manager.jarsCache, bundlesBuilder, throwStat, bundle.getUnits(), manager);

        // Starts from the file data produced by the parse; setCompilationUnits then attaches
        // declarations to it.
        localBundleManager.fileData = bundle.getLocalFileDataMap();
        LocalCodeUsageCollector collector = new LocalCodeUsageCollector();
        // The collector is set before collect runs, so the usage resolver, which reads
        // this.collector when it is called, sees the same instance.
        localBundleManager.collector = collector;
        localBundleManager.setCompilationUnits(units, unitDeclarations);
        collector.collect(localWorkpace, localBundleManager);

        long end = System.currentTimeMillis();
        System.out.println("Micro manager is ready:" + (end - start));
        return localBundleManager;
    }

    /**
     * Matches by the ".java" suffix only; an empty collection gives false.
     */
    private static boolean hasJavaFiles(Collection<String> files) {
        for (String file : files) {
            if (file.endsWith(".java")) {
                return true;
            }
        }
        return false;
    }


}
