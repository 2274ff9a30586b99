/*
 * Call node holding a nullable name and its argument expressions as children; its base type can be
 * set only from within this package.
 */
package com.huawei.code.ast;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CallExpression extends CompositeExpression {

    private static final long serialVersionUID = -4007435837758585281L;

    private final String name;

    private String baseType;

    public CallExpression(@Nullable String name, @Nonnull List<IExpression> args) {
        // Null args are rejected here, and the superclass then makes this node the parent of each
        // argument.
        super(Objects.requireNonNull(args));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the read-only child view, so arguments can't be added through it after construction.
     */
    public List<IExpression> getArgs() {
        return getChildExpressions();
    }

    public String getBaseType() {
        return baseType;
    }

    void setBaseType(String baseType) {
        this.baseType = baseType;
    }

}
