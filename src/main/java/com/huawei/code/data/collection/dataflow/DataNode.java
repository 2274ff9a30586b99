/*
 * Represents one node of a data-flow graph, optionally tied to a JavaParser AST node, with direct
 * producer and consumer edges kept in insertion-ordered sets. Edges are added only through
 * package-private methods, and each side is updated separately. Transitive producers or consumers
 * come from a depth-first walk over those edges. getAstView renders the surrounding source
 * construct as text.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.Statement;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class DataNode {
    private final Set<DataNode> consumers = new LinkedHashSet<>();
    private final Set<DataNode> producers = new LinkedHashSet<>();
    private final Node astNode;
    private final String name;
    private String simpleName;
    /**
     * Nullable; setScope accepts null.
     */
    private DataNode scope;

    /**
     * The simple name starts equal to the full name.
     */
    DataNode(String name, Node astNode) {
        this(name, name, astNode);
    }

    DataNode(String name, String simpleName, Node astNode) {
        this.name = name;
        this.astNode = astNode;
        this.simpleName = simpleName;
    }

    public DataNode getScope() {
        return this.scope;
    }

    public void setScope(@Nullable DataNode scope) {
        this.scope = scope;
    }

    public Set<DataNode> getDirectConsumers() {
        return this.consumers;
    }

    /**
     * ret serves as both visited set and result, and current is added before recursing, so cycles
     * end. Null neighbours are dropped before the walk.
     */
    private void goDfs(DataNode current, Function<DataNode, Set<DataNode>> getChilds, Set<DataNode> ret) {
        if (ret.contains(current)) {
            return;
        }
        ret.add(current);
        for (DataNode dn : getChilds.apply(current).stream().filter(Objects::nonNull).collect(Collectors.toList())) {
            goDfs(dn, getChilds, ret);
        }
    }

    public Set<DataNode> getDirectProducers() {
        return this.producers;
    }

    public Set<DataNode> getConsumers() {
        LinkedHashSet<DataNode> ret = new LinkedHashSet<>();
        goDfs(this, DataNode::getDirectConsumers, ret);
        // The walk always inserts the start node first; removing it also excludes it when a cycle
        // leads back.
        ret.remove(this);
        return ret;
    }

    /**
     * Keeps consumers in depth-first order up to the first equal to stopNode, or all if it is
     * absent. For a→b→c→d, a.getConsumers(c) gives {b}. The HashSet result does not keep that
     * order.
     */
    Set<DataNode> getConsumers(DataNode stopNode) {
        HashSet<DataNode> ret = new HashSet<>();
        for (DataNode dn : getConsumers()) {
            if (dn.equals(stopNode)) {
                break;
            }
            ret.add(dn);
        }

        return ret;
    }

    public Set<DataNode> getProducers() {
        LinkedHashSet<DataNode> ret = new LinkedHashSet<>();
        goDfs(this, DataNode::getDirectProducers, ret);
        ret.remove(this);
        return ret;
    }

    public Node getAstNode() {
        return astNode;
    }

    void addConsumer(DataNode consumer) {
        this.consumers.add(consumer);
    }

    void addProducer(DataNode producer) {
        this.producers.add(producer);
    }

    public String getName() {
        return name;
    }

    void setSimpleName(String s) {
        this.simpleName = s;
    }

    public String getSimpleName() {
        return this.simpleName;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getAstView() {
        Node ast = astNode;
        // With no AST node, the name is returned.
        if (ast == null) {
            return name;
        }
        // Tests the node itself, then ancestors, stopping at the first listed kind or the root.
        // For y inside `x = y + 1;`, the AssignExpr `x = y + 1` is printed.
        while (!(ast instanceof AssignExpr)
                && !(ast instanceof MethodCallExpr)
                && !(ast instanceof FieldDeclaration)
                && !(ast instanceof Statement)
                && !(ast instanceof VariableDeclarationExpr)
                && ast.getParentNode().isPresent()) {
            ast = ast.getParentNode().get();
        }
        return ast.toString();
    }
}
