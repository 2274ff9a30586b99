/*
 * Holds what is known about the file being completed: its full parse tree or a lighter unit
 * declaration, a data-flow adapter, and import sets that are derived lazily. setUnit runs the flow
 * analysis over the whole unit, while setBlockStmt swaps one block into the tree and reruns the
 * analysis over the enclosing method only. Every import-based query goes through hasImport, which
 * fills importedTypes once from whichever unit is present.
 */
package com.huawei.code.complete.context;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.data.collection.dataflow.ArgContainer;
import com.huawei.code.data.collection.dataflow.FlowVisitorAdapter;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data of the current file being parsed.
 */
public class LocalFileData {
    private CompilationUnit unit;
    protected UnitDeclaration dietUnit;

    public FlowVisitorAdapter flowVisitorAdapter;
    private BlockStmt blockStmt;

    public void setUnit(@Nonnull CompilationUnit compilationUnit) {
        Objects.requireNonNull(compilationUnit);
        unit = compilationUnit;
        // Unlike setOnlyUnit, this rebuilds the flow adapter by visiting the whole unit.
        flowVisitorAdapter = new FlowVisitorAdapter();
        flowVisitorAdapter.visit(compilationUnit, new ArgContainer());
    }


    public void setOnlyUnit(@Nullable CompilationUnit unit) {
        this.unit = unit;
    }

    public void setUnitDeclaration(@Nullable UnitDeclaration declaration) {
        this.dietUnit = declaration;
    }


    public FlowVisitorAdapter getFlowVisitorAdapter() {
        return flowVisitorAdapter;
    }


    private Set<String> importedTypes;
    /**
     * Stays empty until imports are loaded, which is why hasImportWithOtherSimpleName calls
     * hasImport first.
     */
    private Set<String> importedSimpleNames = Collections.emptySet();

    public boolean hasImport(@Nullable IClassDeclaration declaration) {

        // Imports are loaded only once. The unit declaration's imports win over the parse tree's,
        // with neither the sets become empty, and units set later do not reload them.
        if (importedTypes == null) {
            if (dietUnit != null) {
                String[] imports = dietUnit.getImports();
                setImports(imports);
            } else if (unit != null) {
                NodeList<ImportDeclaration> imports = unit.getImports();
                ArrayList<String> allImports = new ArrayList<>();
                for (ImportDeclaration decl : imports) {
                    allImports.add(decl.getName().asString());
                }
                setImports(allImports.toArray(new String[0]));
            } else {
                setImports();
            }

        }

        // A null declaration is accepted so that callers can trigger loading alone.
        if (declaration == null) {
            return false;
        }
        return importedTypes.contains(declaration.getName());
    }

    public void setImports(@Nonnull String... imported) {
        Objects.requireNonNull(imported);
        importedTypes = new HashSet<>();
        importedSimpleNames = new HashSet<>();
        for (String myImport : imported) {
            int dotIndex = myImport.lastIndexOf('.');
            String simpleName = myImport.substring(dotIndex + 1);
            // Only imports whose last segment starts upper case are kept as types. "java.util.*"
            // and "java.lang.Math.max" are dropped, while "java.util.List" adds "java.util.List"
            // and "List".
            if (Character.isUpperCase(simpleName.charAt(0))) {
                importedTypes.add(myImport);
                importedSimpleNames.add(simpleName);
            }
        }
    }


    public boolean hasImportWithOtherSimpleName(@Nonnull IClassDeclaration declaration) {
        Objects.requireNonNull(declaration);
        // True for a name clash, for example java.awt.List imported while the declaration is
        // java.util.List.
        return  !hasImport(declaration) &&
                importedSimpleNames.contains(declaration.getSimpleName());
    }


    public CompilationUnit getUnit() {
        return unit;
    }

    /**
     * Counts the imported types under each enclosing name that itself contains a dot, so
     * "com.a.b.C" adds one to "com.a.b" and to "com.a" but not to "com".
     */
    public Map<String, Integer> importedPackageMap() {
        HashMap<String, Integer> importedPackageMap = new HashMap<>();
        // Forces the lazy import load before importedTypes is read.
        hasImport(null);
        if (importedTypes != null) {
            for (String clazzName : importedTypes) {

                int dotIndex = clazzName.lastIndexOf('.');
                while (dotIndex > 0) {
                    clazzName = clazzName.substring(0, dotIndex);
                    if (clazzName.indexOf('.') != -1) {
                        Integer orDefault = importedPackageMap.getOrDefault(clazzName, 0);
                        importedPackageMap.put(clazzName, orDefault.intValue() + 1);
                    }
                    dotIndex = clazzName.lastIndexOf('.');
                }

            }
        }
        return importedPackageMap;
    }


    public void setBlockStmt(@Nonnull BlockStmt block, @Nonnull BlockStmt oldBlock) {
        Objects.requireNonNull(block);
        Objects.requireNonNull(oldBlock);
        // Replacing the block in its parent first gives the new block its ancestry, which
        // findAncestor needs to find the method. Without an enclosing method, the new adapter
        // stays unvisited.
        Optional<Node> parentNode = oldBlock.getParentNode();
        parentNode.ifPresent(node -> node.replace(oldBlock, block));
        flowVisitorAdapter = new FlowVisitorAdapter();
        Optional<MethodDeclaration> methodDeclaration = block.findAncestor(MethodDeclaration.class);
        methodDeclaration.ifPresent(m -> flowVisitorAdapter.visit(m, new ArgContainer()));

        blockStmt = block;

    }

    public BlockStmt getBlockStmt() {
        return blockStmt;
    }


    public UnitDeclaration getUnitDeclaration() {
        return dietUnit;
    }

}
