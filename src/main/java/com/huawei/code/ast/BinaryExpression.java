/*
 * A polyadic expression fixed at two operands and one operation, with getters that read fixed
 * positions of the parent's lists.
 */
package com.huawei.code.ast;

import com.google.common.collect.Lists;

import java.util.Collections;

import javax.annotation.Nullable;

public class BinaryExpression extends PolyadicExpression {

    private static final long serialVersionUID = -6791667093165101622L;

    public BinaryExpression(@Nullable IExpression lOperand, @Nullable String operation, @Nullable IExpression rOperand) {
        // A null operand makes the parent constructor throw NullPointerException when it sets that
        // child's parent.
        super(Lists.newArrayList(lOperand, rOperand), Collections.singletonList(operation));
    }

    public IExpression getLOperand() {
        return getOperands().get(0);
    }

    public IExpression getROperand() {
        return getOperands().get(1);
    }

    public String getOperation() {
        return getOperations().get(0);
    }

}
