/*
 * Proposes `x == null` and `x != null` comparisons when a lowercase identifier prefix is typed
 * where a boolean is expected. `suggest` tries three kinds of candidate in turn: the prefix
 * itself, the identifier leading each existing suggestion, then scope references starting with the
 * prefix. It returns checks for the first candidate `canBeNullChecked` accepts. A candidate
 * qualifies when it is a non-primitive reference whose nullity is UNKNOWN and the local data-flow
 * graph does not prove it non-null. That proof recurses through producer nodes and consults
 * declared method return semantics. Without a collector both `localFileData` and `manager` are
 * null, which disables the data-flow proof and resolves classes from built-ins only.
 */
package com.huawei.code.complete.suggestions.impl;

import com.github.javaparser.Position;
import com.github.javaparser.Range;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.utils.Pair;
import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.SemanticDecider;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.context.Nullity;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.suggestions.BinaryOpSuggestion;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.data.collection.dataflow.AccessType;
import com.huawei.code.data.collection.dataflow.DataNode;
import com.huawei.code.data.collection.dataflow.FlowVisitorAdapter;
import com.huawei.code.data.collection.dataflow.MethodNode;
import com.huawei.code.data.collection.dataflow.NodeKey;
import com.huawei.code.data.collection.dataflow.NodeKind;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;

/**
 * This suggester proposes possible Null checks
 */
public class NullCheckSuggester implements ISuggestionService {

    /**
     * Suggestions produced by other services, possibly null; they are read only to find
     * identifiers and reuse their scores.
     */
    private final List<ISuggestion> existingSuggestions;
    private final LocalFileData localFileData;
    private final BundleManager manager;

    public NullCheckSuggester(@Nullable List<ISuggestion> existingSuggestions, @Nullable InstanceAccessCollector collector) {
        this.existingSuggestions = existingSuggestions;
        localFileData = collector != null ? collector.getLocalFileData() : null;
        manager = collector != null ? collector.manager() : null;
    }

    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);
        String prefix = ctx.prefix();
        // Qualified accesses such as `a.b` never get null checks.
        if (ctx.hasBase()) return Collections.emptyList();
        if (prefix != null && prefix.length() > 0 && Character.isLowerCase(prefix.charAt(0)) &&
                ArrayUtils.contains(ctx.getResultTypes(), "boolean") && !ctx.isInUnaryOp()) {
            IScope scope = ctx.scope();
            if (canBeNullChecked(prefix, scope)) {
                // The prefix itself is a complete checkable identifier, so it wins with full
                // score.
                return createChecksFor(prefix, 1.0);
            }
            if (existingSuggestions != null) {
                for (ISuggestion existingSuggestion : existingSuggestions) {
                    String identifier = null;
                    if (existingSuggestion instanceof IdentifierSuggestion) {
                        identifier = existingSuggestion.suggestionString();
                    } else if (existingSuggestion instanceof ChainSuggestion) {
                        List<ISuggestion> childSuggestions = ((ChainSuggestion) existingSuggestion).getChildSuggestions();
                        // For a chain, only its first element is checked; for a chain like `a.b`
                        // the candidate is `a`.
                        if (childSuggestions.get(0) instanceof IdentifierSuggestion)
                            identifier = childSuggestions.get(0).suggestionString();
                    }
                    // Reuses the existing suggestion's score so the checks rank alongside it.
                    if (identifier != null && canBeNullChecked(identifier, scope))
                        return createChecksFor(identifier, existingSuggestion.score());
                }
            }
            Map<String, String> allReferences = scope.getAllReferences();
            // The first match in the map's iteration order wins.
            for (String reference : allReferences.keySet()) {
                if (reference.startsWith(prefix) && canBeNullChecked(reference, scope)) return createChecksFor(reference, 1.0);
            }
        }
        return Collections.emptyList();
    }

    private boolean canBeNullChecked(String identifier, IScope scope) {
        // `this` can never be null.
        if ("this".equals(identifier)) return false;
        String referenceType = scope.getReferenceType(identifier);
        if (referenceType == null) return false;
        // Variables already known to be null or non-null are excluded, since only UNKNOWN
        // qualifies.
        return !Types.isNonArrayPrimitive(referenceType) && scope.getNullityInfo(identifier) == Nullity.UNKNOWN && !isNotNullDataFlow(identifier, scope);
    }

    /**
     * Looks up the read node of the variable at the cursor. The scope's line and column are raised
     * by one to form JavaParser's 1-based `Position`. Without file data or a matching node,
     * nothing is proven and the variable stays checkable.
     */
    private boolean isNotNullDataFlow(String identifier, IScope scope) {
        if (localFileData != null && localFileData.getFlowVisitorAdapter() != null) {
            FlowVisitorAdapter flowVisitorAdapter = localFileData.getFlowVisitorAdapter();
            DataNode identNode = flowVisitorAdapter.getNode(new NodeKey(identifier, NodeKind.VARIABLE), AccessType.READ,
                    Optional.of(new Range(new Position(scope.getCurrentLine() + 1, scope.getCurrentColumn() + 1),
                            new Position(scope.getCurrentLine() + 1, scope.getCurrentColumn() + 1))), null);
            if (identNode == null) return false;
            return isNotNull(identNode, flowVisitorAdapter, scope);
        }
        return false;
    }

    /**
     * A node counts as non-null in any of three cases. It may be a method call declared to return
     * non-null. The same variable may have served as the base of an access such as `x.foo()` that
     * begins before the cursor. Otherwise every direct producer must be non-null, so `a = b` with
     * non-null `b` makes `a` non-null. A node with no producers, or without an AST node, is not
     * proven.
     */
    private boolean isNotNull(DataNode node, FlowVisitorAdapter flowVisitorAdapter, IScope scope) {
        if (node instanceof MethodNode && checkMethodNotNull(node, scope)) {
            return true;
        } else if (node.getAstNode() == null) {
            return false;
        }
        // `a` holds the resolved key and `b` the node for the read at this node's range; the
        // filter compares other nodes' bases against them.
        Pair<NodeKey, DataNode> nodePair = flowVisitorAdapter.getNodeForRead(new NodeKey(node.getName(), NodeKind.VARIABLE), node.getAstNode().getRange());
        Map<NodeKey, DataNode> nodes = flowVisitorAdapter.getNodes();
        Optional<DataNode> nodeWithBase = nodes.values().stream().filter(x -> {
            return x.getScope() != null && x.getName().startsWith(nodePair.b.getName())
                    && flowVisitorAdapter.getNodeForRead(new NodeKey(x.getScope().getName(), NodeKind.VARIABLE), x.getScope().getAstNode().getRange()).a.getName().equals(nodePair.a.getName())
                    && x.getAstNode().getRange().isPresent() && node.getAstNode().getRange().isPresent()
                    && (x.getAstNode().getRange().get().begin.line < scope.getCurrentLine() + 1
                    || (x.getAstNode().getRange().get().begin.line == scope.getCurrentLine() + 1
                    && x.getAstNode().getRange().get().begin.column < scope.getCurrentColumn() + 1));
        }).findAny();
        if (nodeWithBase.isPresent()) return true;

        for (DataNode dataNode : node.getDirectProducers()) {
            if (!isNotNull(dataNode, flowVisitorAdapter, scope)) return false;
        }
        // The loop alone would accept a node with no producers, so that case is rejected here.
        return !node.getDirectProducers().isEmpty();
    }

    /**
     * Searches only the first type declared in the file, for a method named like the current one.
     * The receiver expression of the call must start in lowercase, treating it as a variable
     * rather than a class name.
     */
    private boolean checkMethodNotNull(DataNode node, IScope scope) {
        UnitDeclaration unitDeclaration = localFileData.getUnitDeclaration();
        if (unitDeclaration != null && unitDeclaration.getDeclaredTypes().length > 0) {
            TypeDeclaration declaredType = unitDeclaration.getDeclaredTypes()[0];
            // Matches by name only, so an arbitrary overload may be chosen.
            Optional<MethodDeclaration> methodDeclaration = Arrays.stream(declaredType.getMethods()).filter(x -> x.getName().equals(scope.getMethodName())).findAny();
            Optional<Expression> expression = ((MethodCallExpr) node.getAstNode()).getScope();
            if (expression.isPresent() && methodDeclaration.isPresent()) {
                if (Character.isLowerCase(expression.get().toString().charAt(0))) {
                    return checkAstElement(node, methodDeclaration.get(), expression.get());
                }
            }
        }
        return false;
    }

    /**
     * Finds the body element named like the receiver and resolves its base type, through the
     * manager or the built-in classes. It then looks up the called method by simple name and asks
     * `SemanticDecider` whether it returns non-null. Unresolved types, or declarations that are
     * not `ClassDeclaration`, give false.
     */
    private boolean checkAstElement(DataNode node, MethodDeclaration methodDeclaration, Expression expression) {
        Optional<ASTElement> astElement = Arrays.stream(methodDeclaration.body()).filter(x -> x.name().equals(expression.toString())).findAny();
        if (astElement.isPresent()) {
            String type = astElement.get().getBaseType();
            IClassDeclaration classDeclaration = manager != null ? manager.resolve(type) : BundleManager.resolveBuildIn(type);
            if (classDeclaration instanceof ClassDeclaration) {
                com.huawei.code.complete.bundle.MethodDeclaration method = ((ClassDeclaration) classDeclaration).findMethod(node.getSimpleName());
                if (method != null) return SemanticDecider.returnsNotNull(method);
            }
        }
        return false;
    }

    /**
     * Both comparisons share the same score, the equality check first.
     */
    private List<ISuggestion> createChecksFor(String identifier, double score) {
        List<ISuggestion> suggestions = new ArrayList<>();
        suggestions.add(new BinaryOpSuggestion(identifier, "==", "null", score));
        suggestions.add(new BinaryOpSuggestion(identifier, "!=", "null", score));
        return suggestions;
    }
}
