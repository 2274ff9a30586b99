/*
 * A DataNode for a method call, carrying a purity flag, a static flag and the name words used as
 * labels; the package-private setters let FlowVisitorWithOptions fill them in.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.ast.Node;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * 继承自数据节点，表示一个方法
 */
public class MethodNode extends DataNode {
    private boolean isPure;
    private boolean isStatic;
    private List<String> labels;

    public MethodNode(@Nullable String name, @Nullable Node node) {
        super(name, node);
    }

    public MethodNode(@Nullable String name, @Nullable String simpleName, @Nullable Node node) {
        super(name, simpleName, node);
    }

    void setPure(boolean aPure) {
        isPure = aPure;
    }

    public boolean isPure() {
        return isPure;
    }

    void setStatic(boolean aStatic) {
        isStatic = aStatic;
    }

    public boolean isStatic() {
        return isStatic;
    }

    void setLabels(List<String> aLabels) {
        labels = aLabels;
    }

    public List<String> getLabels() {
        return labels;
    }

    /**
     * Empty when labels were never set or the list is empty; otherwise the first matched word,
     * e.g. put for putAll.
     */
    public Optional<String> findFirstWord() {
        if (labels == null) {
            return Optional.empty();
        }
        return labels.stream().findFirst();
    }
}
