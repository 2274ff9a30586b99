/*
 * Remembers, per class name, chains of static method declarations. Chains are stored back to back
 * in one list with a null between each pair. getOptionsChains splits them again and wraps each
 * declaration in a new static access option. For example, adding [a, b] and then [c] stores [a, b,
 * null, c], which comes back as [[a, b], [c]].
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.MethodAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticMethodsCache {
    // Class name -> method declarations of all chains, chains separated by null
    private final Map<String, ArrayList<MethodDeclaration>> cache = new HashMap<>();

    void addOptionChain(IClassDeclaration classDeclaration, Collection<MethodAccess> options) {
        List<MethodDeclaration> classCache = cache.computeIfAbsent(classDeclaration.getName(), k -> new ArrayList<>());
        // A separator is added only when the list is not empty. So a chain with no options, added
        // first, leaves nothing behind, and the next chain is not split from it.
        if (!classCache.isEmpty()) {
            // null separates this chain from the previous one
            classCache.add(null);
        }
        options.forEach(option -> classCache.add(option.declaration()));
    }

    List<List<IAccessOption>> getOptionsChains(IClassDeclaration classDeclaration) {
        String classDeclarationName = classDeclaration.getName();
        // A class that was never added gets an empty list, not a list holding one empty chain.
        if (!cache.containsKey(classDeclarationName))
            return Collections.emptyList();

        List<IAccessOption> optionsList = new ArrayList<>();
        List<List<IAccessOption>> result = new ArrayList<>();
        result.add(optionsList);

        for (MethodDeclaration declaration : cache.get(classDeclarationName)) {
            // Each null closes the current chain and opens a new one.
            if (declaration == null) {
                optionsList = new ArrayList<>();
                result.add(optionsList);
            } else {
                IAccessOption option = AccessOptions.newStatic(declaration);
                optionsList.add(option);
            }
        }

        return result;
    }
}
