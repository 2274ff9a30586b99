/*
 * Turns parsed project units into sequences of type names. TypesCollectingVisitor walks one unit
 * and gathers resolved types from field types, return types, parameters, their generic arguments
 * and method bodies; getTypesSequencesFromBundle runs it once per unit. The other two entry points
 * read only method bodies, through the overloaded resolveName methods. They resolve static call
 * targets and declared variable types, and they replace names that Text classifies as CUSTOM with
 * "<unk>". One writes a space-separated line per unit to a file; the other returns name and flag
 * pairs per unit.
 */
package com.huawei.code.inference;

import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.DefaultUnitDeclarationVisitor;
import com.huawei.code.data.collection.partial.ast.FieldDeclaration;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.Project;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.RefToDecl;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclarationProcessor;
import com.huawei.code.models.Text;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class Fetcher {

    /*
    Collects type names after resolving them from declarations in classes and from candidates used in method bodies
     */
    private static class TypesCollectingVisitor extends DefaultUnitDeclarationVisitor {
        /**
         * Names are appended in visit order, and duplicates are kept.
         */
        List<String> typesInUnit = new ArrayList<>();
        /**
         * Set only in startVisitType and never reset. Later callbacks resolve names through it, so
         * they rely on a type visit having started first, and they use whichever type started most
         * recently.
         */
        private TypeDeclaration typeDeclaration;

        @Override
        public void startVisitType(@Nonnull TypeDeclaration type) {
            typeDeclaration = Objects.requireNonNull(type);
        }

        @Override
        public void visitField(@Nonnull FieldDeclaration field) {
            Objects.requireNonNull(field);
            String rawType = field.getType();
            String resolvedType = field.resolvedType();
            // A field contributes its resolved type with array markers flattened, when one exists,
            // plus the resolved generic arguments of its raw type.
            if (resolvedType != null) {
                typesInUnit.add(TypeNameUtil.flattenArrayMarker(resolvedType));
            }
            typesInUnit.addAll(getResolvedGenericTypes(typeDeclaration, rawType));
        }

        @Override
        public void startVisitMethod(@Nonnull MethodDeclaration method) {
            Objects.requireNonNull(method);
            String rawRetType = method.getReturnType();
            String resolvedReturnType = method.getResolvedReturnType();
            // The resolved return type is added only when the raw type passes Types.canBeReturned.
            // Its generic arguments are added regardless.
            if (Types.canBeReturned(rawRetType) && resolvedReturnType != null)
                typesInUnit.add(TypeNameUtil.flattenArrayMarker(resolvedReturnType));
            typesInUnit.addAll(getResolvedGenericTypes(typeDeclaration, rawRetType));
        }

        @Override
        public void visitMethodParam(@Nonnull MethodDeclaration.Parameter parameter) {
            Objects.requireNonNull(parameter);
            // Parameters carry only a raw type, so it is resolved through the enclosing type. A
            // failed lookup adds nothing for the parameter itself.
            String qualifiedName = typeDeclaration.lookupQualifiedName(parameter.type, false);
            if (qualifiedName != null) {
                typesInUnit.add(TypeNameUtil.flattenArrayMarker(qualifiedName));
            }
            typesInUnit.addAll(getResolvedGenericTypes(typeDeclaration, parameter.type));
        }

        @Override
        public void visitMethodBodyElement(@Nonnull ASTElement bodyElement) {
            Objects.requireNonNull(bodyElement);
            // Only static call references and variable declarations yield a name; every other body
            // element adds nothing. Unlike the file and pair paths, names here are neither
            // flattened nor replaced by "<unk>".
            String resolvedName = "";
            if (bodyElement.isCallRef()) {
                RefToDecl reference = bodyElement.reference();
                if (reference instanceof RefToDecl.StaticCallReference) {
                    resolvedName = reference.resolve();
                }
            } else if (bodyElement.isVarDeclaration()) {
                String unresolvedType = bodyElement.getUnresolvedType();
                resolvedName = typeDeclaration.getUnit().lookupExternal(unresolvedType);
            }
            // Null and empty results are both skipped.
            if (resolvedName != null && !resolvedName.equals("")) {
                typesInUnit.add(resolvedName);
            }
        }

        public List<String> getTypesInUnit() {
            return typesInUnit;
        }
    }

    /**
     *  Fetch types names from declarations in classes and from candidates used in method bodies
     *
     *  @param bundle      single project bundle
     *  @return list of type name sequences, one per non-empty unit
     */
    @Nonnull
    static List<List<String>> getTypesSequencesFromBundle(ProjectBundle bundle) {
        UnitDeclaration[] units = bundle.getUnits();
        List<List<String>> typesInProject = new ArrayList<>();
        for (UnitDeclaration unitDeclaration : units) {
            // A fresh visitor per unit keeps each unit's names in its own list.
            TypesCollectingVisitor collectingVisitor = new TypesCollectingVisitor();
            UnitDeclarationProcessor.visitUnitDeclaration(unitDeclaration, collectingVisitor);
            List<String> typesInUnit = collectingVisitor.getTypesInUnit();
            // Units that yield no names are left out, so the result can have fewer entries than
            // the bundle has units.
            if (!typesInUnit.isEmpty())
                typesInProject.add(typesInUnit);
        }
        return typesInProject;
    }

    static void writeTypesSequencesToFile(List<Project> projects,
                                                               String path) throws FileNotFoundException {
        // try-with-resources closes the writer even if resolution throws. The file is overwritten,
        // and FileNotFoundException propagates when it cannot be opened.
        try (PrintWriter printWriter = new PrintWriter(new FileOutputStream(path))) {
            for (Project project : projects) {
                for (UnitDeclaration unitDeclaration : project.bundle().getUnits()) {
                    List<String> bufferUnit = new ArrayList<>();
                    for (TypeDeclaration typeDeclaration : unitDeclaration.getDeclaredTypes()) {
                        for (MethodDeclaration methodDeclaration : typeDeclaration.getMethods()) {
                            // Names follow unit, declared type, method and body order. The filter
                            // drops both empty and null results of resolveName.
                            Arrays.stream(methodDeclaration.body())
                                    .map(astElement -> resolveName(unitDeclaration, astElement))
                                    .filter(StringUtils::isNotEmpty)
                                    .forEach(bufferUnit::add);
                        }
                    }
                    // Units with no names produce no line, so lines do not map one-to-one onto
                    // units.
                    if (bufferUnit.size() > 0)
                        printWriter.println(String.join(" ", bufferUnit));
                }
            }
        }
    }

    /**
     * Returns "" when the element yields nothing, and passes on a null from resolve or
     * lookupExternal. Non-empty names are interned so repeated names share one string, and CUSTOM
     * names collapse to "<unk>".
     */
    private static String resolveName(UnitDeclaration unitDeclaration, ASTElement astElement) {
        String resolvedName = "";
        if (astElement.isCallRef()) {
            RefToDecl reference = astElement.reference();
            if (reference instanceof RefToDecl.StaticCallReference) {
                resolvedName = reference.resolve();
            }
        } else if (astElement.isVarDeclaration()) {
            resolvedName = unitDeclaration.lookupExternal(astElement.getUnresolvedType());
        }
        if (StringUtils.isNotEmpty(resolvedName)) {
            resolvedName = resolvedName.intern();
            if (Text.getTokenType(resolvedName) == Text.TypesKind.CUSTOM) {
                resolvedName = "<unk>";
            }
        }
        return resolvedName;
    }

    /**
     * Project boundaries are not kept: the result is one flat list of per-unit lists across all
     * projects. Example: two projects with units of 3, 0 and 2 names give two inner lists.
     */
    static List<List<Pair<String, boolean[]>>> getLimitedDataFromProjects(List<Project> projects) {
        List<List<Pair<String, boolean[]>>> result = new ArrayList<>();
        for (Project project : projects) {
            List<List<Pair<String, boolean[]>>> bufferProject = new ArrayList<>();
            for (UnitDeclaration unitDeclaration : project.bundle().getUnits()) {
                List<Pair<String, boolean[]>> bufferUnit = new ArrayList<>();
                for (TypeDeclaration typeDeclaration : unitDeclaration.getDeclaredTypes()) {
                    for (MethodDeclaration methodDeclaration : typeDeclaration.getMethods()) {
                        for (ASTElement astElement : methodDeclaration.body()) {
                            resolveName(astElement, unitDeclaration, bufferUnit);
                        }
                    }
                }
                if (bufferUnit.size() > 0)
                    bufferProject.add(bufferUnit);
            }
            if (bufferProject.size() > 0)
                result.addAll(bufferProject);
        }
        return result;
    }

    /**
     * Same resolution as the String-returning overload, but it appends a pair when a name is
     * found. The pair holds six flags in this fixed order: assignment, in assign, in condition,
     * nested call, constructor call and throw. Readers of the array depend on that order.
     */
    private static void resolveName(ASTElement astElement, UnitDeclaration unitDeclaration, List<Pair<String, boolean[]>> bufferUnit) {
        String resolvedName = "";
        if (astElement.isCallRef()) {
            RefToDecl reference = astElement.reference();
            if (reference instanceof RefToDecl.StaticCallReference) {
                resolvedName = reference.resolve();
            }
        } else if (astElement.isVarDeclaration()) {
            String unresolvedType = astElement.getUnresolvedType();
            resolvedName = unitDeclaration.lookupExternal(unresolvedType);
        }
        if (resolvedName != null && !resolvedName.equals("")) {
            resolvedName = resolvedName.intern();
            if (Text.getTokenType(resolvedName) == Text.TypesKind.CUSTOM) {
                resolvedName = "<unk>";
            }
            bufferUnit.add(Pair.of(resolvedName, new boolean[]{astElement.isAssignment(), astElement.isInAssign(), astElement.isInCondition(),
                    astElement.isNestedCall(), astElement.isConstructorCall(), astElement.isThrow()}));
        }
    }

    /**
     * Skips the first atomic part of the split and resolves the rest through the type declaration.
     * Unresolved parts are dropped, and array markers are flattened. splitToAtomic must return at
     * least one element, since subList(1, 0) on an empty list throws.
     */
    private static List<String> getResolvedGenericTypes(TypeDeclaration typeDeclaration, String rawType) {
        List<String> atomicTypes = TypeNameUtil.splitToAtomic(rawType);
        return atomicTypes.subList(1, atomicTypes.size())
                .stream()
                .map(curType -> typeDeclaration.lookupQualifiedName(curType, false))
                .filter(Objects::nonNull)
                .map(TypeNameUtil::flattenArrayMarker)
                .collect(Collectors.toList());
    }
}
