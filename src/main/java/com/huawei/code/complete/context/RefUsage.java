/*
 * Immutable record of one use of a reference: a base, the method invoked, a name, and a before
 * flag that the three-argument constructor sets to true. equals and hashCode compare base, method
 * and name with null-safe checks and ignore before, so usages differing only in that flag are
 * equal and collapse in sets.
 */
package com.huawei.code.complete.context;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Usage of a variable (records invocations of methods on a certain reference).
 */
public class RefUsage implements Serializable {
    private static final long serialVersionUID = -7561529692824629947L;

    public final String base;
    public final String method;
    public final String name;
    public final boolean before;

    public RefUsage(@Nullable String base, @Nullable String method, @Nullable String name, boolean before) {
        this.base = base;
        this.method = method;
        this.name = name;
        this.before = before;
    }

    public RefUsage(@Nullable String base, @Nullable String method, @Nullable String name) {
        this(base, method, name, true);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefUsage refUsage = (RefUsage) o;

        if (base != null ? !base.equals(refUsage.base) : refUsage.base != null) return false;
        if (method != null ? !method.equals(refUsage.method) : refUsage.method != null) return false;
        return name != null ? name.equals(refUsage.name) : refUsage.name == null;
    }

    @Override
    public int hashCode() {
        // Each field contributes its hash, or 0 when null, combined with the multiplier 31, so all
        // three null gives 0.
        int result = base != null ? base.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

}
