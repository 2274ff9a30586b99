/*
 * Holds an identifier, a name and a flag vector; the constructor stores a copy of the given flags,
 * or an empty array when flags is null, so the caller's later writes to its array don't reach this
 * object.
 */
package com.huawei.code.types;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

public class ClassTypeDescriptor {
    private final int unitID;
    private final String name;
    private final boolean[] flags;

    public ClassTypeDescriptor(int unitID, @Nullable String name, @Nullable boolean[] flags) {
        this.unitID = unitID;
        this.name = name;
        var srcFlags = Optional.ofNullable(flags).orElseGet(() -> new boolean[]{});
        this.flags = Arrays.copyOf(srcFlags, srcFlags.length);
    }

    public int getUnitID() {
        return unitID;
    }

    public String getName() {
        return name;
    }

    public boolean[] getFlags() {
        return flags;
    }
}
