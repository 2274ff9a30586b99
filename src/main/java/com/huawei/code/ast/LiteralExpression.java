/*
 * Leaf node wrapping one final, possibly null value of any type; it has no children.
 */
package com.huawei.code.ast;

import javax.annotation.Nullable;

public class LiteralExpression<T> extends AbstractExpression {

    private static final long serialVersionUID = -4398888453515954680L;

    private final T value;

    public LiteralExpression(@Nullable T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

}
