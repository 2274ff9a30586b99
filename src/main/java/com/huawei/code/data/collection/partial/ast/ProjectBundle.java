/*
 * Holds the parsed units of one project with a shared name table, and resolves short type names
 * written in those units to qualified names. write and read serialize the name table first and
 * then the unit array, so the two must keep that order. lookup searches the project's own declared
 * types through a map built on first use. resolveExternal handles array and generic suffixes,
 * imports, the workspace's known types and java.lang classes, and caches java.lang outcomes in a
 * map shared by all instances. The remaining methods flatten the units into method-body elements,
 * import lists and declared type names.
 */
package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.NameStorage;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.util.ClassUtil;
import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.services.KnownTypes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProjectBundle extends ModelElement {
    /**
     * Shared across instances: maps a simple name to its java.lang class name, or to null once
     * loading that class failed, so a null value means the load is skipped next time.
     */
    private static final Map<String, String> LANG_TYPES = Collections.synchronizedMap(new HashMap<>());
    protected File folder;
    private final Workspace workspace;

    protected NameStorage storage = new NameStorage();
    /**
     * Set by withUnits or read; the methods below iterate it without a null check, so one of those
     * must run first.
     */
    protected UnitDeclaration[] units;
    private Map<String, LocalFileData> localFileDataMap = new HashMap<>();
    /**
     * Qualified name to declaration, used by lookup; filled on lookup's first call from the units
     * present at that time and kept afterwards.
     */
    protected Map<String, TypeDeclaration> types;

    /**
     * folder is set only here; the Workspace constructor leaves it null.
     */
    public ProjectBundle(@Nonnull Project project) {
        folder = Objects.requireNonNull(project).getPath();
        this.workspace = project.workspace();
    }

    /**
     * The workspace may be null, but resolveExternal and getRoot dereference it.
     */
    public ProjectBundle(@Nullable Workspace w) {
        this.workspace = w;
    }

    public Map<String, LocalFileData> getLocalFileDataMap() {
        // Returns a copy, so changes made by the caller do not reach this bundle's map.
        return new HashMap<>(localFileDataMap);
    }

    public ProjectBundle withUnits(@Nonnull Collection<UnitDeclaration> newUnits) {
        // Copies the collection into a new array, so later changes to the collection are not seen.
        this.units = Objects.requireNonNull(newUnits).toArray(new UnitDeclaration[0]);
        return this;
    }

    @Override
    public void write(@Nonnull DataOutputStream dataOutputStream) throws IOException {
        Objects.requireNonNull(dataOutputStream);
        // The name table goes out before the units, matching the order in which read consumes
        // them.
        storage.write(dataOutputStream);
        writeArray(units, dataOutputStream);
    }

    @Override
    public void read(@Nonnull DataInputStream dataInputStream) throws IOException {
        Objects.requireNonNull(dataInputStream);
        // A fresh table replaces the old one before the units are read, and the factory creates
        // each unit with this bundle as its owner.
        storage = new NameStorage();
        storage.read(dataInputStream);
        units = readArray(dataInputStream, UnitDeclaration.class,
                () -> new UnitDeclaration(this));
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ProjectBundle that = (ProjectBundle) obj;

        // Equality and hashCode look only at units and the name table; folder, workspace and the
        // file-data map take no part.
        if (!Arrays.equals(units, that.units)) return false;
        return Objects.equals(storage, that.storage);
    }

    public UnitDeclaration[] getUnits() {
        return units;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(units);
        result = 31 * result + (storage != null ? storage.hashCode() : 0);
        return result;
    }

    @Override
    public NameStorage nameStorage() {
        return storage;
    }

    public Collection<ASTElement> ast() {
        ArrayList<ASTElement> elements = new ArrayList<>();
        for (UnitDeclaration unitDeclaration : units) {

            // Only method bodies with at least one element contribute, and elements keep unit,
            // type, method and body order.
            for (TypeDeclaration typeDeclaration : unitDeclaration.types)
                for (MethodDeclaration methodDeclaration : typeDeclaration.methods) {
                    if (methodDeclaration.body.length > 0)
                        elements.addAll(Arrays.asList(methodDeclaration.body));
                }
        }
        return elements;
    }

    public Collection<String> allImports() {
        ArrayList<String> elements = new ArrayList<>();
        for (UnitDeclaration u : units) {
            // Imports are concatenated per unit, so a name imported in two units appears twice.
            elements.addAll(Arrays.asList(u.getImports()));
        }
        return elements;

    }

    protected TypeDeclaration lookup(String scope, UnitDeclaration decl) {
        // packageName is an index into the name table, and zero is treated as no package.
        int packageName = decl.packageName;
        if (types == null) {
            types = new LinkedHashMap<>();
            for (UnitDeclaration unitDeclaration : units) {
                for (TypeDeclaration typeDeclaration : unitDeclaration.getDeclaredTypes()) {
                    types.put(typeDeclaration.getQualifiedName(), typeDeclaration);
                }
            }
        }
        // First tries scope as an already qualified name, then with the unit's package prefixed,
        // so "Foo" in package "a.b" is found as "a.b.Foo"; null if neither key exists.
        if (types.containsKey(scope))
            return types.get(scope);
        String pName = "";
        if (packageName != 0) {
            pName = nameStorage().get(packageName);
        }
        String qualifiedName = pName + "." + scope;
        if (types.containsKey(qualifiedName))
            return types.get(qualifiedName);
        return null;
    }

    protected String resolveExternal(String scope, UnitDeclaration decl) {
        if (scope == null)
            return null;
        // An array type is resolved through its element type and gets the suffix back, e.g.
        // "List[]" becomes "java.util.List[]" when List resolves; if the element fails, resolution
        // continues on the full string.
        if (scope.endsWith("[]")) {
            String resolved = resolveExternal(scope.substring(0, scope.length() - 2), decl);
            if (resolved != null) {
                return resolved + "[]";
            }
        }
        // For a generic type the raw part before '<' is resolved and returned without its
        // arguments, so "Map<K,V>" gives the result for "Map".
        int idx = scope.indexOf('<');
        if (idx != -1) {
            String s = resolveExternal(scope.substring(0, idx), decl);
            if (s != null) {
                return s;
            }
        }
        String[] imports = decl.getImports();
        int dotIdx = scope.indexOf(".");
        // A dotted name in a unit with no imports is taken as already qualified.
        if (imports.length == 0 && dotIdx > 0) return scope;
        KnownTypes knownTypes = workspace.getKnownTypes();
        boolean tryLoad = true;
        // A cached non-null entry answers at once, while a cached null turns off the java.lang
        // load in getString.
        if (LANG_TYPES.containsKey(scope)) {
            String type = LANG_TYPES.get(scope);
            if (type != null) return type;
            else tryLoad = false;
        }
        // A dotted name that the workspace knows is returned unchanged.
        if (knownTypes.knows(scope) && dotIdx != -1) {
            return scope;
        }
        return getString(scope, imports, knownTypes, tryLoad);
    }

    private String getString(String scope, String[] imports, KnownTypes knownTypes, boolean tryLoad) {
        // Imports are tried in order and the first match wins.
        for (String curImport : imports) {
            int pos = curImport.lastIndexOf('.');
            // Exact single-type import: "java.util.List" matches scope "List".
            if (curImport.endsWith("." + scope)) {
                return curImport;
            }
            // When the part after the last dot starts lowercase, checkKnownName treats the import
            // as a package and tries the combined name, e.g. "java.util" with "List" tries
            // "java.util.List"; an import that starts with a dot runs neither branch.
            if (pos > 0
            ) {
                String scope1 = checkKnownName(scope, knownTypes, curImport, pos + 1);
                if (scope1 != null) return scope1;
            }
            // An import with no dot is checked from its first character.
            if (pos == -1) {
                String scope1 = checkKnownName(scope, knownTypes, curImport, 0);
                if (scope1 != null) return scope1;
            }
        }
        // Falls back to java.lang and records the outcome, success or failure, in the shared cache
        // so later calls skip the load.
        if (tryLoad) {
            try {
                Class<?> aClass = ClassUtil.forName("java.lang." + scope);


                synchronized (this) {
                    LANG_TYPES.put(scope, aClass.getName());
                }
                return aClass.getName();
            } catch (ClassNotFoundException ignored) {
                synchronized (this) {
                    LANG_TYPES.put(scope, null);
                }
            }
        }
        // A bare "T" that nothing else resolved is mapped to java.lang.Object.
        if (scope.equals("T")) {
            return "java.lang.Object";
        }
        return null;
    }

    private String checkKnownName(String scope, KnownTypes knownTypes, String name, int idx) {
        // Accepts name + "." + scope if the known types contain it or the bundle manager resolves
        // it to a class declaration; a name whose character at idx is not lowercase is skipped.
        if (Character.isLowerCase(name.charAt(idx))) {
            String newScope = name + "." + scope;
            if (knownTypes.knows(newScope)) {
                return newScope;
            }
            if (BundleManager.getInstance().resolve(newScope) instanceof ClassDeclaration) {
                return newScope;
            }
        }
        return null;
    }

    public Set<String> allTypeNames() {
        // Keeps declaration order and drops duplicate qualified names.
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (UnitDeclaration unitDeclaration : units) {
            for (TypeDeclaration typeDeclaration : unitDeclaration.getDeclaredTypes()) {
                types.add(typeDeclaration.getQualifiedName());
            }
        }
        return types;
    }

    public File getRoot() {
        return workspace.root();
    }

    public void setLocalFileDataMap(@Nullable Map<String, LocalFileData> localFileDataMap) {
        // A null map is replaced by an empty one so getLocalFileDataMap can copy it; a non-null
        // map is stored as passed, not copied.
        this.localFileDataMap = localFileDataMap == null ? new HashMap<>() : localFileDataMap;
    }

    public File getFolder() {
        return folder;
    }
}
