/*
 * Loads a set of class names from a resource once, at class initialization, and answers membership
 * tests on it.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.util.ObjectUtil;

import java.util.Set;

import org.apache.commons.collections4.SetUtils;

class ExtraGenericsInfo {
    private final static String SRC = "/generics.dat";
    private static final Set<String> HAS_GENERICS;

    static boolean hasGenerics(String name) {
        return HAS_GENERICS.contains(name);
    }

    static {
        // A null load result becomes an empty set, so every lookup then returns false.
        HAS_GENERICS = SetUtils.emptyIfNull((Set<String>) ObjectUtil.loadFromStreamQuietly(ExtraGenericsInfo.class.getResourceAsStream(SRC)));
    }
}
