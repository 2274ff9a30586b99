/*
 * Splits a dotted type name into its last segment (the short name) and everything before the last
 * dot (the path).
 */
package com.huawei.code.types;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TypeName {
    private final String shortName;
    private final String path;

    public TypeName(@Nullable String shortName, @Nullable String path) {
        this.shortName = shortName;
        this.path = path;
    }

    public String getShortName() {
        return shortName;
    }

    public String getPath() {
        return path;
    }

    public static TypeName fromString(@Nonnull String name) {
        Objects.requireNonNull(name);
        int idx = name.lastIndexOf(".");
        // Example: "java.util.List" gives path "java.util" and short name "List"; "a." gives path
        // "a" and an empty short name.
        if (idx >= 0) {
            String path = name.substring(0, idx);
            String shortName = name.substring(idx + 1);
            return new TypeName(shortName, path);
        }
        // With no dot the whole string is the short name, and the path is empty rather than null.
        return new TypeName(name, "");
    }
}
