/*
 * Holds a type name with optional type-argument bounds, renders it as source-like text, and
 * compares by both name and bounds.
 */
package com.huawei.code.complete.context.parameters;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ParameterizedType {
    protected String type;
    /**
     * Stays null with the one-argument constructor; the two-argument constructor always sets it,
     * to a copy of the given array or to an empty array when given null.
     */
    protected String[] bounds;

    public ParameterizedType(@Nullable String type) {
        this.type = type;
    }

    public ParameterizedType(@Nullable String type, @Nullable String[] bound) {
        this.type = type;
        String[] srcBound = Optional.ofNullable(bound).orElseGet(() -> new String[0]);
        bounds = Arrays.copyOf(srcBound, srcBound.length);
    }

    public String type() {
        return type;
    }

    public static ParameterizedType[] from(@Nonnull String[] strings) {
        Objects.requireNonNull(strings);
        ParameterizedType[] result = new ParameterizedType[strings.length];
        int num = 0;
        for (String string : strings) {
            result[num++] = new ParameterizedType(string);
        }
        return result;
    }

    /**
     * Null bounds give the bare name, while an empty bounds array gives "T<>"; for example, type
     * "java.util.List" with bounds {"String"} renders as "java.util.List<String>".
     */
    public String canonicalText() {
        if (bounds == null) {
            return type;
        }
        return type + "<" + String.join(",", bounds) + ">";
    }

    /**
     * Returns the stored array itself, so callers that modify it change this object.
     */
    public String[] getBounds() {
        return bounds;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ParameterizedType that = (ParameterizedType) other;
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        // Null bounds and empty bounds are unequal here, so the two constructors can build unequal
        // values for the same name.
        return Arrays.equals(bounds, that.bounds);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(bounds);
        return result;
    }

    @Override
    public String toString() {
        return "ParameterizedType{" +
                "type='" + type + '\'' +
                ", bounds=" + Arrays.toString(bounds) +
                '}';
    }
}
