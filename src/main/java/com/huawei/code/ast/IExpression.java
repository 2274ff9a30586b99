/*
 * Contract for serializable expression nodes, each exposing a settable type string and parent
 * link.
 */
package com.huawei.code.ast;

import java.io.Serializable;

public interface IExpression extends Serializable {

    String getType();

    void setType(String type);

    IExpression getParent();

    void setParent(IExpression parent);

}
