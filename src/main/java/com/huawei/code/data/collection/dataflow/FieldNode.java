/*
 * Marks data-flow nodes that represent fields, adding no behaviour beyond exposing the base
 * constructors publicly with nullable arguments.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.ast.Node;

import javax.annotation.Nullable;

public class FieldNode extends DataNode {
    public FieldNode(@Nullable String name, @Nullable Node astNode) {
        super(name, astNode);
    }

    public FieldNode(@Nullable String name, @Nullable String simpleName, @Nullable Node astNode) {
        super(name, simpleName, astNode);
    }
}
