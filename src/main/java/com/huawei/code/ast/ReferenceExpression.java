/*
 * Leaf node naming something by a possibly null string, with no children and no other state.
 */
package com.huawei.code.ast;

import javax.annotation.Nullable;

public class ReferenceExpression extends AbstractExpression {

    private static final long serialVersionUID = 8122357707741673098L;

    private final String name;

    public ReferenceExpression(@Nullable String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
