/*
 * Base for nodes with child expressions: the constructor links each child back to this node, and
 * readers reach the children only through an unmodifiable view.
 */
package com.huawei.code.ast;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public abstract class CompositeExpression extends AbstractExpression {

    private static final long serialVersionUID = -3186014282499565584L;

    private final List<IExpression> childExpressions;

    public CompositeExpression(@Nonnull List<IExpression> childExpressions) {
        this.childExpressions = Objects.requireNonNull(childExpressions);
        // A null element throws NullPointerException here, so child lists must contain no nulls.
        for (IExpression childExpression : childExpressions) {
            childExpression.setParent(this);
        }
    }

    public List<IExpression> getChildExpressions() {
        return Collections.unmodifiableList(childExpressions);
    }

}
