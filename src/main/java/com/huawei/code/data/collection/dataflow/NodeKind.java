/*
 * Ties each data node kind to the DataNode subclass that stands for it.
 */
package com.huawei.code.data.collection.dataflow;

public enum NodeKind {
    METHOD(MethodNode.class), VARIABLE(VarNode.class), FIELD(FieldNode.class), CONSTRUCTOR(ConstructorNode.class);

    Class<? extends DataNode> clazz = null;

    NodeKind(Class<? extends DataNode> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends DataNode> getClazz() {
        return clazz;
    }

}
