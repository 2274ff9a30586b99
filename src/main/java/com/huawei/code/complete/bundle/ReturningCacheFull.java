/*
 * Indexes methods by return type name, storing the position of each declaring class in a
 * caller-held list plus the method address. Because entries point into that list instead of a
 * single bundle, results can come from several bundles. findReturning resolves positions against
 * the list it is given.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ReturningCacheFull {

    protected Map<String, IntArrayList> methods = new HashMap<>();

    /**
     * classDeclarationIndex must be a valid position in the list later passed to findReturning.
     */
    public void registerMethod(@Nonnull MethodDeclaration declaration, int classDeclarationIndex) {
        Objects.requireNonNull(declaration);
        String type = declaration.getType();
        methods.computeIfAbsent(type, key -> new IntArrayList())
                .add(classDeclarationIndex, declaration.address);
    }

    public List<MethodDeclaration> findReturning(@Nonnull String name, @Nonnull List<ClassDeclaration> classDeclarations) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(classDeclarations);
        IntArrayList intCursors = methods.get(name);
        if (intCursors == null) {
            // Unlike ReturningCache, an unknown type yields an empty list, not null.
            return Collections.emptyList();
        }
        ArrayList<MethodDeclaration> ms = new ArrayList<>();
        // Entries are stored as pairs, so i steps by 2: buffer[i] is the list position and
        // buffer[i + 1] the method address.
        for (int size = intCursors.size(), i = 0; i < size; i += 2) {
            int classDeclarationIndex = intCursors.buffer[i];
            ClassDeclaration classDeclaration = classDeclarations.get(classDeclarationIndex);
            int methodAddress = intCursors.buffer[i + 1];
            ms.add(new MethodDeclaration(classDeclaration, classDeclaration.bundle, methodAddress, (short) -1));
        }
        // Nested class names are also looked up in dotted form, so "a.B$C" adds matches for
        // "a.B.C". The recursion ends because the replacement leaves no '$'.
        if (name.indexOf('$') != -1) {
            ms.addAll(findReturning(name.replace('$', '.'), classDeclarations));
        }
        return ms;
    }


}
