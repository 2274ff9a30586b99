/*
 * A variable node that adds nothing to DataNode; NodeKind.VARIABLE refers to this class.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.ast.Node;

import javax.annotation.Nullable;

/**
 * 继承自数据节点，表示一个变量
 */
public class VarNode extends DataNode {
    public VarNode(@Nullable String name, @Nullable Node node) {
        super(name, node);
    }

    public VarNode(@Nullable String name, @Nullable String simpleName, @Nullable Node node) {
        super(name, simpleName, node);
    }
}
