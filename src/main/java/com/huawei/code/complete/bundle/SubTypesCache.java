/*
 * Index from a supertype name to the classes that name it directly as superclass or as an
 * interface. Only direct links are stored, not transitive ones. A class registered twice, or
 * listing the same supertype twice, appears twice in that list.
 */
package com.huawei.code.complete.bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class SubTypesCache {
    protected final Map<String, List<ClassDeclaration>> classes = new HashMap<>();

    /**
     * @return list of subtypes for name, empty list - if no subtypes, all subtypes otherwise
     */
    public List<ClassDeclaration> findSubtypes(@Nullable String name) {
        // An unknown or null name gets the shared immutable empty list. A known name gets the live
        // stored list.
        return classes.getOrDefault(name, Collections.emptyList());
    }

    public void register(@Nullable ClassDeclaration declaration) {
        if (declaration == null) {
            return;
        }

        String superClass = declaration.getSuperClass();

        if (superClass != null) {
            registerSuper(superClass, declaration);
        }

        for (String s : declaration.getSuperInterfaces()) {
            registerSuper(s, declaration);
        }
    }

    private void registerSuper(String superClass, ClassDeclaration declaration) {
        List<ClassDeclaration> classDeclarations = classes.computeIfAbsent(superClass, k -> new ArrayList<>());
        classDeclarations.add(declaration);
    }
}
