/*
 * Indexes methods by return type name as flat (class address, method address) pairs, and rebuilds
 * MethodDeclaration objects over one bundle on lookup.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ReturningCache {

    protected Map<String, IntArrayList> methods = new HashMap<>();
    protected Bundle bundle;

    public ReturningCache(@Nullable Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns null for an unknown type. The loop advances i once in the body and once in the
     * header, consuming one pair per pass; -1 is passed as the short argument.
     */
    List<MethodDeclaration> findReturning(String name) {
        IntArrayList intCursors = methods.get(name);
        if (intCursors == null) {
            return null;
        }
        ArrayList<MethodDeclaration> ms = new ArrayList<>();
        for (int size = intCursors.size(), i = 0; i < size; i++) {
            int classAddr = intCursors.buffer[i++];
            int methodAddr = intCursors.buffer[i];
            MethodDeclaration md = new MethodDeclaration(new ClassDeclaration(bundle, classAddr), bundle, methodAddr, (short) -1);
            ms.add(md);
        }
        return ms;
    }

    protected void registerMethod(MethodDeclaration md) {
        String type = md.getType();
        IntArrayList arr = methods.get(type);
        if (arr == null) {
            arr = new IntArrayList();
            methods.put(type, arr);
        }
        // Both addresses are appended together, which keeps the list an even-length sequence of
        // pairs.
        arr.add(((ClassDeclaration) md.declaringClass()).address, md.address);
    }


}
