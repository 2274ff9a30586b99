/*
 * Ten mutable booleans describing where and how a type reference occurs. The factory methods start
 * from all-false flags and set exactly one location flag. getBasicFlags exports only the six usage
 * flags as a fixed-order vector, leaving out the four location flags (body, member type, parameter
 * type, generics).
 */
package com.huawei.code.types;

import java.io.Serializable;

public class TypeFlags implements Serializable, Cloneable {
    private static final long serialVersionUID = 4628624501777423400L;
    public boolean isAssignment = false;
    public boolean isInAssign = false;
    public boolean isNestedCall = false;
    public boolean isConstructorCall = false;
    public boolean isInCondition = false;
    public boolean isThrow = false;
    public boolean isInBody = false;
    public boolean isInMemberType = false;
    public boolean isInParamType = false;
    public boolean isInGenerics = false;

    public TypeFlags() {
    }

    /**
     * Each factory returns a new object, so callers can set further flags without affecting other
     * records.
     */
    public static TypeFlags inMemberType() {
        var flags = new TypeFlags();
        flags.isInMemberType = true;
        return flags;
    }

    public static TypeFlags inBody() {
        var flags = new TypeFlags();
        flags.isInBody = true;
        return flags;
    }

    public static TypeFlags inParameters() {
        var flags = new TypeFlags();
        flags.isInParamType = true;
        return flags;
    }

    /**
     * Position is each flag's only label in this array: index 0 is assignment and index 5 is
     * throw, so reordering changes what every vector built from it means.
     */
    public boolean[] getBasicFlags() {
        return new boolean[]{isAssignment, isInAssign, isNestedCall, isConstructorCall, isInCondition, isThrow};
    }

    /**
     * super.clone copies each field, and since all ten are booleans the copy shares no state with
     * the original.
     */
    @Override
    public TypeFlags clone() throws CloneNotSupportedException {
        return (TypeFlags) super.clone();
    }

    @Override
    public String toString() {
        return "TypeFlags{" +
                "isAssignment=" + isAssignment +
                ", isInAssign=" + isInAssign +
                ", isNestedCall=" + isNestedCall +
                ", isConstructorCall=" + isConstructorCall +
                ", isInCondition=" + isInCondition +
                ", isThrow=" + isThrow +
                ", isInBody=" + isInBody +
                ", isInMemberType=" + isInMemberType +
                ", isInParamType=" + isInParamType +
                ", isInGenerics=" + isInGenerics +
                '}';
    }
}
