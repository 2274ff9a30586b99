/*
 * Computes per-type usage counters across the workspace and caches them in `.typeStat` with Java
 * serialization. When that file is absent, each project's units are walked, and a TypeUsage is
 * emitted for every supertype, method parameter, local variable, call base, constructor call and
 * field. Each usage's type is resolved first against declarations in the project, then through
 * external lookup. `processTypeUsage` then folds it into a TypeStat keyed by the resolved name.
 * `getTypes` answers simple-name prefix queries with up to 30 types ranked by total use, and
 * memoizes each prefix.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.FieldDeclaration;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.Project;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;

public class TypeStatistics {
    /**
     * Returns null for a name with no recorded usage.
     */
    public TypeStat resolve(@Nullable String s) {
        return this.types.get(s);
    }

    /**
     * Counters for one resolved type. `totalCount` rises once per usage, one kind counter rises
     * per usage, and the flag counters rise independently.
     */
    public static class TypeStat implements Serializable {
        private static final long serialVersionUID = 1481136542555279086L;
        public String qualifiedName;
        public int nestedCount;
        public int extendsCount;
        public int fieldCount;
        public int assignCount;
        public int ifCount;
        int finallyCount;
        public int localVariableCount;
        public int parameterCount;
        public int newCount;
        public int callBaseCount;
        public int totalCount;
        public int localCount;
        public int samePackage;

        public TypeStat(@Nullable String qualifiedName) {
            super();
            this.qualifiedName = qualifiedName;
        }
    }

    /**
     * Each kind maps to one TypeStat counter: EXTENDS to extendsCount, FIELD to fieldCount, LOCAL
     * to localVariableCount, PARAMETER to parameterCount, CALL_BASE to callBaseCount and NEW_EXPR
     * to newCount.
     */
    public enum UsageKind {
        EXTENDS,
        FIELD,
        LOCAL,
        PARAMETER,
        CALL_BASE,
        NEW_EXPR
    }

    /**
     * The context flags are set only for call-base and constructor usages. Every other kind keeps
     * them false.
     */
    public static class TypeUsage {
        public String type;
        public UsageKind kind;
        public boolean local;
        public boolean samePackage;
        public boolean nestedCall;
        public boolean inAssign;
        public boolean inCondition;
        public boolean inFinally;

        public TypeUsage(@Nullable String type, @Nullable UsageKind kind, boolean local, boolean samePackage) {
            this.type = type;
            this.kind = kind;
            this.local = local;
            this.samePackage = samePackage;
        }

        void setFlags(boolean nestedCall, boolean inAssign, boolean inCondition, boolean inFinally) {
            this.nestedCall = nestedCall;
            this.inAssign = inAssign;
            this.inCondition = inCondition;
            this.inFinally = inFinally;
        }
    }

    /**
     * When built here, entries keep the order in which each type was first seen, and `getAll`
     * returns them in that order.
     */
    protected Map<String, TypeStat> types = new LinkedHashMap<>();
    /**
     * A per-prefix cache of `getTypes` results. It is filled lazily and never cleared.
     */
    protected transient Map<String, List<TypeStat>> map = new HashMap<>();

    public Collection<TypeStat> getAll() {
        return types.values();
    }

    /**
     * Returns a cached list when present, so repeated prefixes skip the scan.
     */
    List<TypeStat> getTypes(String prefix) {
        if (map.containsKey(prefix)) {
            return map.get(prefix);
        }

        // Matches on the text after the last dot. For an undotted key, `lastIndexOf` gives -1, so
        // the whole key is used. "java.util.List" matches prefix "Li", and an empty prefix matches
        // every type. Sorting on the negated total gives descending order.
        List<TypeStat> results = types.entrySet().stream()
                .filter(entry -> entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1).startsWith(prefix))
                .map(Map.Entry::getValue)
                .sorted(Comparator.comparing(stat -> -stat.totalCount))
                .collect(Collectors.toList());
        // At most 30 entries are kept. A query matching 45 types returns the top 30, while one
        // matching 12 returns all 12.
        results = results.subList(0, Math.min(30, results.size()));
        map.put(prefix, results);
        return results;
    }

    public TypeStatistics(@Nonnull Workspace workspace) {
        Objects.requireNonNull(workspace);
        File rootPath = new File(workspace.root(), ".typeStat");

        // Builds the statistics and writes the file when it is absent. Otherwise it only loads.
        // The file is never refreshed here.
        if (!rootPath.exists()) {
            workspace.getProjects().forEach(project -> TypeStatistics.processProjectTypeStats(project, this::processTypeUsage));
            try {
                // Only the type map is serialized, not the prefix cache.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
                objectOutputStream.writeObject(types);
                objectOutputStream.close();
                Files.write(rootPath.toPath(), out.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // A quiet load that yields null leaves an empty map. The unchecked cast does not
            // verify the stored entry types.
            this.types = MapUtils.emptyIfNull((Map) ObjectUtil.loadFromFileQuietly(rootPath));
        }
    }

    private void processTypeUsage(TypeUsage typeUsage) {
        // Usages whose type resolved to null are ignored and counted nowhere.
        if (typeUsage.type != null) {
            TypeStat typeStat = this.types.get(typeUsage.type);
            if (typeStat == null) {
                typeStat = new TypeStat(typeUsage.type);
                this.types.put(typeUsage.type, typeStat);
            }

            typeStat.totalCount++;
            if (typeUsage.samePackage) {
                typeStat.samePackage++;
            }
            if (typeUsage.local) {
                typeStat.localCount++;
            }
            // Exactly one kind counter is incremented, chosen by the usage kind.
            switch (typeUsage.kind) {
                case FIELD:
                    typeStat.fieldCount++;
                    break;
                case LOCAL:
                    typeStat.localVariableCount++;
                    break;
                case PARAMETER:
                    typeStat.parameterCount++;
                    break;
                case CALL_BASE:
                    typeStat.callBaseCount++;
                    break;
                case NEW_EXPR:
                    typeStat.newCount++;
                    break;
                case EXTENDS:
                    typeStat.extendsCount++;
                    break;
                default:
                    break;
            }
            // если находится внутри finally
            if (typeUsage.inFinally) {
                typeStat.finallyCount++;
            }

            if (typeUsage.inCondition) {
                typeStat.ifCount++;
            }

            if (typeUsage.inAssign) {
                typeStat.assignCount++;
            }

            if (typeUsage.nestedCall) {
                typeStat.nestedCount++;
            }
        }

    }

    /**
     * Emits usages in this order per declared type: supertypes, then for each method its
     * parameters and body elements, then fields. One body element can yield several usages if more
     * than one check matches.
     */
    private static void processProjectTypeStats(Project project, Consumer<TypeUsage> consumer) {
        ProjectBundle bundle = project.bundle();
        for (UnitDeclaration unitDeclaration : bundle.getUnits()) {
            for (TypeDeclaration typeDeclaration : unitDeclaration.getDeclaredTypes()) {
                for (String superType : typeDeclaration.getSuperTypes()) {
                    TypeUsage usage = getTypeUsage(unitDeclaration, UsageKind.EXTENDS, superType);
                    consumer.accept(usage);
                }
                for (MethodDeclaration methodDeclaration : typeDeclaration.getMethods()) {
                    MethodDeclaration.Parameter[] parameters = methodDeclaration.getParameters();
                    for (MethodDeclaration.Parameter parameter : parameters) {
                        TypeUsage typeUsage = getTypeUsage(unitDeclaration, UsageKind.PARAMETER, parameter.type);
                        consumer.accept(typeUsage);
                    }
                    for (ASTElement astElement : methodDeclaration.body()) {
                        if (astElement.isVarDeclaration()) {
                            String scope = astElement.scope();
                            TypeUsage typeUsage = getTypeUsage(unitDeclaration, UsageKind.LOCAL, scope);
                            consumer.accept(typeUsage);
                        }
                        if (astElement.isCallRef()) {
                            String scope = astElement.scope();
                            TypeUsage typeUsage = getTypeUsage(unitDeclaration, UsageKind.CALL_BASE, scope);
                            typeUsage.setFlags(astElement.isNestedCall(), astElement.isInAssign(), astElement.isInCondition(), astElement.isInFinally());
                            consumer.accept(typeUsage);
                        }
                        if (astElement.isConstructorCall()) {
                            // For constructor calls, the element's name, not its scope, is the
                            // type name that gets looked up.
                            String scope = astElement.name();
                            TypeUsage typeUsage = getTypeUsage(unitDeclaration, UsageKind.NEW_EXPR, scope);
                            typeUsage.setFlags(astElement.isNestedCall(), astElement.isInAssign(), astElement.isInCondition(), astElement.isInFinally());
                            consumer.accept(typeUsage);
                        }
                    }
                }
                for (FieldDeclaration field : typeDeclaration.getFields()) {
                    TypeUsage typeUsage = getTypeUsage(unitDeclaration, UsageKind.FIELD, field.getType());
                    consumer.accept(typeUsage);
                }
            }
        }
    }

    /**
     * A type found by `lookupType` counts as local, takes its qualified name and is same-package
     * when its unit's package equals this unit's. Any other type goes through `lookupExternal`,
     * and both flags are false.
     */
    private static TypeUsage getTypeUsage(UnitDeclaration unitDeclaration, UsageKind kind, String typeName) {
        TypeDeclaration typeDeclaration = unitDeclaration.lookupType(typeName);
        boolean samePackage;
        boolean local;
        String resolvedName;
        if (typeDeclaration != null) {
            String aPackage = typeDeclaration.getUnit().getPackage();
            samePackage = aPackage.equals(unitDeclaration.getPackage());
            local = true;
            resolvedName = typeDeclaration.getQualifiedName();
        } else {
            resolvedName = unitDeclaration.lookupExternal(typeName);
            samePackage = false;
            local = false;
        }
        return new TypeUsage(resolvedName, kind, local, samePackage);
    }
}
