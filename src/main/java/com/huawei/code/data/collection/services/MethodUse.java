/*
 * Extends an invocation context with a method name, argument names, argument types and a repeat
 * flag. Instances are created only through the inner Builder, whose setters write straight into
 * the enclosing object. `clear_base` and `withPrefix` adjust inherited fields after the object is
 * built.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.complete.context.ExecutableInvocationContext;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MethodUse extends ExecutableInvocationContext {
    private static final long serialVersionUID = 4520923695228765987L;
    public String methodName;
    /**
     * Defaults to empty arrays, but the builder setters accept null, so these fields can still end
     * up null.
     */
    public String[] argNames = new String[0];
    public String[] argTypes = new String[0];
    public boolean isRepeat;

    private MethodUse() {

    }

    public static Builder builder() {
        // The constructor is private, so this is the only way in. The Builder is bound to a fresh
        // MethodUse, and each setter mutates that instance.
        return new MethodUse().new Builder();
    }

    /**
     * Resets both inherited base fields together, leaving the object with no base name and no base
     * type.
     */
    public void clear_base() {
        this.baseName = null;
        this.baseType = null;
    }

    public void withPrefix(@Nonnull String prefix) {
        Objects.requireNonNull(prefix);
        this.prefix = prefix;
    }

    public class Builder extends ExecutableInvocationContext.Builder {
        protected Builder() {
            super();
        }

        public Builder withMethodName(@Nullable String methodName) {
            MethodUse.this.methodName = methodName;
            return this;
        }

        public Builder withArgNames(@Nullable String[] argNames) {
            MethodUse.this.argNames = argNames;
            return this;
        }

        public Builder withRepeat(boolean repeat) {
            MethodUse.this.isRepeat = repeat;
            return this;
        }

        public Builder withArgTypes(@Nullable String[] argTypes) {
            MethodUse.this.argTypes = argTypes;
            return this;
        }
    }
}
