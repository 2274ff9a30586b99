/*
 * Base state shared by expression nodes: a nullable type string, an index and a back-link to the
 * parent node, which composite nodes set on their children.
 */
package com.huawei.code.ast;

import javax.annotation.Nullable;

public abstract class AbstractExpression implements IExpression {

    private static final long serialVersionUID = -8967962285757543005L;

    private String type;

    private int idx;

    private IExpression parent;

    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    public int getIdx() {
        return idx;
    }

    /**
     * Package-private, so only classes in this package can assign the index.
     */
    void setIdx(int idx) {
        this.idx = idx;
    }

    public IExpression getParent() {
        return parent;
    }

    public void setParent(@Nullable IExpression parent) {
        this.parent = parent;
    }

}
