/*
 * Node for a chain of operands joined by operations, kept as two parallel lists that callers see
 * only read-only.
 */
package com.huawei.code.ast;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class PolyadicExpression extends CompositeExpression {

    private static final long serialVersionUID = 1145350838951197706L;

    private final List<String> operations;

    public PolyadicExpression(@Nonnull List<IExpression> operands, @Nonnull List<String> operations) {
        super(operands);
        this.operations = Objects.requireNonNull(operations);
        // Operands must outnumber operations by exactly one, e.g. a + b - c gives three operands
        // and two operations; this check runs after the parent links are already set.
        if (operands.size() - operations.size() != 1) {
            throw new IllegalArgumentException("Operations and operands list do not match!");
        }
    }

    public List<IExpression> getOperands() {
        return getChildExpressions();
    }

    public List<String> getOperations() {
        return Collections.unmodifiableList(operations);
    }

}
