/*
 * DataNode subtype for constructor calls; CycleAnalyser numbers these names separately from
 * methods, variables and fields.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.ast.Node;

import javax.annotation.Nullable;

public class ConstructorNode extends DataNode {
	public ConstructorNode(@Nullable String name, @Nullable Node node) {
		super(name, node);
	}

	public ConstructorNode(@Nullable String name, @Nullable String simpleName, @Nullable Node node) {
		super(name, simpleName, node);
	}
}
