/*
 * Node applying one nullable operation string to a single child operand.
 */
package com.huawei.code.ast;

import java.util.Collections;

import javax.annotation.Nullable;

public class UnaryExpression extends CompositeExpression {

    private static final long serialVersionUID = 8301364360840496023L;

    private final String operation;

    public UnaryExpression(@Nullable String operation, @Nullable IExpression operand) {
        // The operand is the only child; a null operand throws NullPointerException when the
        // superclass sets its parent.
        super(Collections.singletonList(operand));
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public IExpression getOperand() {
        return getChildExpressions().get(0);
    }

}
