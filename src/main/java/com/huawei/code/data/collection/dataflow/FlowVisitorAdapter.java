/*
 * Builds a versioned data-flow graph from a JavaParser syntax tree. Each write to a name, and each
 * first read of it, creates a DataNode under a key made of the name's text plus a version number.
 * Later reads resolve to the latest version recorded at or before their source position. Visitors
 * pass an ArgContainer down the tree: its optional callback links each child node to the enclosing
 * node as producer or consumer, and its left flag says whether the child is written. An if
 * statement runs each branch from the same versions and keeps the highest version per key, and the
 * positions of visited method calls are sorted once a compilation unit is finished.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ArrayAccessExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;
import com.github.javaparser.utils.Pair;
import com.huawei.code.ast.usagedata.UsageDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Most visit methods cast their argument to ArgContainer and require it to be non-null, so the
 * walk must be started with an ArgContainer rather than null.
 */
public class FlowVisitorAdapter extends VoidVisitorAdapter<Object> {

    /**
     * Every created node under its versioned key, such as "x 1" or "x 2", in creation order;
     * getDataNode skips any version already present here.
     */
    private final Map<NodeKey, DataNode> nodes;
    /**
     * Current version number per unversioned key. It is not final because the IfStmt visitor swaps
     * in per-branch copies and then the merged map.
     */
    private Map<NodeKey, Integer> versions;
    /**
     * Start and end positions of every method call visited; clear() keeps them, and they are
     * sorted by line then column after each compilation unit.
     */
    private final List<Position> methods = new ArrayList<>();
    /**
     * Begin position of each created version mapped to its versioned key, in recording order;
     * reads scan it backwards to find the version in effect at their position.
     */
    private final Map<Position, NodeKey> offsetToKey = new LinkedHashMap<>();

    public FlowVisitorAdapter() {
        this.nodes = new LinkedHashMap<>();
        this.versions = new LinkedHashMap<>();
    }

    public List<Position> getAstMethods() {
        return new ArrayList<>(methods);
    }

    /**
     * Children get arg unchanged, so it must be an ArgContainer whenever the unit holds
     * expressions that the casting visitors handle.
     */
    @Override
    public void visit(@Nonnull final CompilationUnit n, @Nullable final Object arg) {
        Objects.requireNonNull(n);
        n.getImports().forEach((importDecl -> importDecl.accept(this, arg)));
        n.getModule().ifPresent((module -> module.accept(this, arg)));
        n.getPackageDeclaration().ifPresent((pkg -> pkg.accept(this, arg)));
        n.getTypes().forEach((type -> type.accept(this, arg)));
        n.getComment().ifPresent((comment -> comment.accept(this, arg)));

        // Sorting after all children are visited orders calls by source position, e.g. (3,9)
        // before (3,12) before (4,1).
        methods.sort((x, y) -> x.line == y.line ? x.column - y.column : x.line - y.line);
    }

    /**
     * Creates a write node keyed by the whole creation text and hands it to the enclosing callback
     * first. Anonymous body members, arguments and scope are then visited so that each node they
     * yield becomes a producer of the constructor node, and they keep the caller's left flag.
     */
    @Override
    public void visit(@Nonnull final ObjectCreationExpr n, @Nonnull final Object arg) {
        Objects.requireNonNull(n);
        Objects.requireNonNull(arg);

        final ArgContainer argContainer = (ArgContainer) arg;
        final Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();

        final DataNode constructor = getNode(new NodeKey(n.toString(), NodeKind.CONSTRUCTOR),
                n.toString(), AccessType.WRITE, n.getRange(), n);
        opt.ifPresent(consumer -> consumer.accept(constructor));

        // If node construction failed, the constructor is null and this callback is empty, so the
        // children are walked without links.
        ArgContainer innerArgContainer = new ArgContainer(
                getDataNodeProducer(constructor, Optional.empty()), argContainer.isLeft());
        n.getAnonymousClassBody().ifPresent(body -> body.forEach(member -> member.accept(this, innerArgContainer)));
        n.getArguments().forEach(argument -> argument.accept(this, innerArgContainer));
        n.getScope().ifPresent(scope -> scope.accept(this, innerArgContainer));
    }

    /**
     * Visits the condition, else and then parts from the same starting versions and keeps, per
     * key, the highest version any of them reached, so reads after the if resolve to the newest
     * write from either branch.
     */
    public void visit(@Nonnull IfStmt n, @Nullable Object arg) {
        Objects.requireNonNull(n);

        // oldVersions restarts the branches and resultVersions accumulates the maxima; both start
        // from the versions before the condition.
        final LinkedHashMap<NodeKey, Integer> oldVersions = new LinkedHashMap<>(versions);
        final LinkedHashMap<NodeKey, Integer> resultVersions = new LinkedHashMap<>(versions);

        n.getCondition().accept(this, arg);

        versions.forEach((key, value) -> resultVersions.merge(key, value, Math::max));
        // The else branch restarts from a copy of the pre-condition versions; the condition's
        // increments survive only in resultVersions.
        versions = new LinkedHashMap<>(oldVersions);

        n.getElseStmt().ifPresent((elseStmt -> elseStmt.accept(this, arg)));

        versions.forEach((key, value) -> resultVersions.merge(key, value, Math::max));
        // The then branch uses oldVersions itself because nothing restarts from it afterwards.
        // Example: x is at 1 before the if and else writes "x 2"; then restarts at 1, its write
        // merges to 2, finds "x 2" already in nodes and takes "x 3"; the result keeps 3.
        versions = oldVersions;

        n.getThenStmt().accept(this, arg);

        versions.forEach((key, value) -> resultVersions.merge(key, value, Math::max));
        versions = resultVersions;

        n.getComment().ifPresent((comment -> comment.accept(this, arg)));
    }

    /**
     * Links every node the value yields to every node yielded while visiting the target, then
     * hands the target's base node, found by a read lookup, to the enclosing callback.
     */
    public void visit(@Nonnull AssignExpr assignExpr, @Nonnull Object arg) {
        Objects.requireNonNull(assignExpr);
        Objects.requireNonNull(arg);

        final ArgContainer argContainer = (ArgContainer) arg;
        final Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();
        final List<DataNode> values = new ArrayList<>();

        // The value is visited first, as a read, collecting its top-level nodes; the target
        // callback below reads this list, so the order matters.
        assignExpr.getValue().accept(this, new ArgContainer(Optional.of(values::add), false));

        final Expression target = assignExpr.getTarget();
        // The target is visited as a left side: each node it yields becomes a consumer of every
        // value node, and all value nodes get it as scope. The scope lambda runs once per value
        // node.
        target.accept(this, new ArgContainer(
                getDataNodeConsumer(values, Optional.of(tgt -> values.forEach(val -> val.setScope(tgt)))), true));

        final DataNode targetDataNode;
        if (target.isNameExpr()) {
            // The read lookup finds the version the target visit just wrote at this position
            // instead of creating a new one.
            targetDataNode = getTargetNode(target, getKind(target));
        } else if (target.isFieldAccessExpr()) {
            targetDataNode = getTargetNode(target, NodeKind.FIELD);
        } else if (target.isArrayAccessExpr()) {
            // walk nested array accesses down to the array expression itself
            ArrayAccessExpr arrayAccessExpr = target.asArrayAccessExpr();
            Expression name;
            // For a[i][j] the loop steps from a[i] to a and stops there, so the node is keyed by
            // "a".
            for (name = arrayAccessExpr.getName(); name.isArrayAccessExpr(); name = arrayAccessExpr.getName()) {
                arrayAccessExpr = name.asArrayAccessExpr();
            }
            final NodeKind kind = getKind(name);
            targetDataNode = getTargetNode(name, kind);
        } else {
            // Any target that is not a name, field access or array access throws.
            throw new IllegalStateException("Should not happen");
        }

        opt.ifPresent(consumer -> consumer.accept(targetDataNode));
    }

    @Override
    public void visit(@Nonnull ArrayAccessExpr n, @Nullable Object arg) {
        Objects.requireNonNull(n);
        // On the left side only the array is written; the index is a plain read.
        if (arg instanceof ArgContainer && BooleanUtils.isTrue(((ArgContainer) arg).isLeft())) {
            n.getIndex().accept(this, new ArgContainer(Optional.empty(), false));
        } else {
            // On a read the index is linked like the array, so in y = a[i] both a and i become
            // producers of y.
            n.getIndex().accept(this, arg);
        }
        n.getName().accept(this, arg);
        n.getComment().ifPresent(comment -> comment.accept(this, arg));
    }

    /**
     * Maps an expression to the kind it is keyed under, looking through casts, parentheses and
     * array accesses to the inner expression; any other form yields null.
     */
    private NodeKind getKind(Expression name) {
        final NodeKind kind;
        if (name.isNameExpr()) {
            kind = resolveKind(name.toString());
        } else if (name.isFieldAccessExpr()) {
            kind = NodeKind.FIELD;
        } else if (name.isMethodCallExpr()) {
            kind = NodeKind.METHOD;
        } else if (name.isCastExpr()) {
            kind = getKind(name.asCastExpr().getExpression());
        } else if (name.isEnclosedExpr()) {
            kind = getKind(name.asEnclosedExpr().getInner());
        } else if (name.isArrayAccessExpr()) {
            kind = getKind(name.asArrayAccessExpr().getName());
        } else if (name.isObjectCreationExpr()) {
            kind = NodeKind.CONSTRUCTOR;
        } else {
            kind = null;
        }
        return kind;
    }

    /**
     * A read lookup returns the version already current for that text and kind instead of creating
     * a new one.
     */
    private DataNode getTargetNode(Expression target, NodeKind field) {
        return getNode(new NodeKey(target.toString(), field), AccessType.READ, target.getRange(), target);
    }

    /**
     * Keys the node by the full access text, e.g. this.a.b, with b as the simple name; it is a
     * write only when the left flag is true, and a read when the flag is false or null.
     */
    public void visit(@Nonnull FieldAccessExpr expr, @Nonnull Object arg) {
        Objects.requireNonNull(expr);
        Objects.requireNonNull(arg);
        ArgContainer argContainer = (ArgContainer) arg;
        Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();

        DataNode fieldNode = getNode(new NodeKey(expr.toString(), NodeKind.FIELD),
                expr.getName().toString(), argContainer.isLeft() != null && argContainer.isLeft() ? AccessType.WRITE : AccessType.READ,
                expr.getRange(), expr);

        // When the flag is true or null, the scope nodes become consumers of the field, so a.b = v
        // records flow from b into a. On a read, the scope is only added as a producer of the
        // field, without a back link.
        if (argContainer.isLeft() == null || argContainer.isLeft()) {
            expr.getScope().accept(this, new ArgContainer(getDataNodeConsumer(fieldNode, Optional.of(fieldNode::setScope)), argContainer.isLeft()));
        } else {
            expr.getScope().accept(this, new ArgContainer(getDataNodeProducerOnly(fieldNode, Optional.of(fieldNode::setScope)), argContainer.isLeft()));
        }

        // The enclosing callback receives the field only after its scope is linked.
        opt.ifPresent(consumer -> consumer.accept(fieldNode));
    }

    /**
     * Models the loop variable as a declaration initialised from iterable[0], so the iterable
     * becomes a producer of the variable, and then visits the body. A loop without a token range
     * is skipped entirely, body included.
     */
    @Override
    public void visit(@Nonnull ForEachStmt n, @Nonnull Object arg) {
        Objects.requireNonNull(n);
        Objects.requireNonNull(arg);
        if (!n.getTokenRange().isPresent()) {
            return;
        }

        // A for-each declares exactly one variable, so index 0 is its only declarator.
        final SimpleName name = n.getVariable().getVariable(0).getName();
        NameExpr ne = new NameExpr(name);
        ne.setTokenRange(n.getTokenRange().get());
        ArrayAccessExpr value = new ArrayAccessExpr(n.getIterable(), new IntegerLiteralExpr("0"));
        value.setTokenRange(n.getTokenRange().get());
        VariableDeclarationExpr assignExpr = new VariableDeclarationExpr();
        VariableDeclarator variableDeclarator = new VariableDeclarator(n.getVariable().getCommonType(), name, value);
        // Giving the synthetic nodes the loop's token range gives them a range, so the variable's
        // version is recorded at the loop's start position.
        variableDeclarator.setTokenRange(n.getTokenRange().get());
        assignExpr.getVariables().add(variableDeclarator);
        // The declaration visitor is called directly with the caller's arg, so the enclosing
        // callback receives the loop variable node.
        visit(assignExpr, arg);
        n.getBody().accept(this, arg);
    }

    /**
     * Records the call's position, then builds a method node. It is a write and impure when the
     * left flag is not false and isNotPure holds, otherwise a read and pure. Impure calls take
     * their arguments as producers and pass data on to their scope; pure calls take the scope as a
     * producer and also hand it to the enclosing callback.
     */
    @Override
    public void visit(@Nonnull MethodCallExpr expr, @Nonnull Object arg) {
        Objects.requireNonNull(expr);
        Objects.requireNonNull(arg);

        expr.getRange().ifPresent(r -> {
            Position p = new Position(r.begin.line, r.begin.column, r.end.line, r.end.column, expr);
            methods.add(p);
        });

        NodeList<Expression> arguments = expr.getArguments();
        MethodNode methodNode;
        ArgContainer argContainer = (ArgContainer) arg;
        // isNotFalse treats a null flag like true. Example: list.add(x) under a null flag is
        // impure when Utils.containsPure does not flag the name, giving x to add to list;
        // Math.max(a, b) has an upper-case scope, counts as static and is treated as pure.
        if (BooleanUtils.isNotFalse(argContainer.isLeft()) && isNotPure(expr)) {
            methodNode = (MethodNode) getNode(new NodeKey(expr.toString(), NodeKind.METHOD),
                    expr.getName().asString(), AccessType.WRITE, expr.getRange(), expr);
            methodNode.setPure(false);
        } else {
            methodNode = (MethodNode) getNode(new NodeKey(expr.toString(), NodeKind.METHOD),
                    expr.getName().asString(), AccessType.READ, expr.getRange(), expr);
            methodNode.setPure(true);
        }
        methodNode.setStatic(isStatic(expr));
        methodNode.setLabels(Utils.extractKnownWords(expr.getName().toString()));

        final Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();
        for (Expression ar : arguments) {
            if (BooleanUtils.isNotFalse(argContainer.isLeft()) && isNotPure(expr)) {
                ar.accept(this, new ArgContainer(getDataNodeProducer(methodNode, Optional.empty())
                        , argContainer.isLeft()));
            } else {
                // Arguments of a pure call are visited without a callback, so their nodes exist
                // but have no edge to the call.
                ar.accept(this, new ArgContainer(Optional.empty(), argContainer.isLeft()));
            }
        }

        if (BooleanUtils.isNotFalse(argContainer.isLeft()) && isNotPure(expr)) {
            expr.getScope().ifPresent(scopeExpr -> {
                scopeExpr.accept(this, new ArgContainer(
                        getDataNodeConsumer(methodNode, Optional.of(methodNode::setScope))
                        , argContainer.isLeft()));
            });
        } else {
            expr.getScope().ifPresent(scopeExpr -> {
                scopeExpr.accept(this, new ArgContainer(
                        getDataNodeProducerOnly(methodNode, Optional.of(scope -> {
                            methodNode.setScope(scope);
                            opt.ifPresent(o -> o.accept(scope));
                        })), argContainer.isLeft()));
            });
        }

        opt.ifPresent(consumer -> consumer.accept(methodNode));
    }

    /**
     * A call with no arguments is always pure; otherwise it needs a receiver that is not static
     * and a name that Utils.containsPure does not flag.
     */
    private static boolean isNotPure(MethodCallExpr expr) {
        return expr.getArguments().isNonEmpty() && !isStatic(expr) && !Utils.containsPure(expr.getName().toString());
    }

    /**
     * A call is static when its scope text starts with an upper-case letter, as in Math.max, or
     * when Utils.containsStatic flags the method name; && binds before ||.
     */
    private static boolean isStatic(MethodCallExpr expr) {
        return expr.getScope().isPresent() && Character.isUpperCase(expr.getScope().get().toString().charAt(0)) ||
                Utils.containsStatic(expr.getName().toString());
    }

    /**
     * Creates a new version when the left flag is true; otherwise it takes the version in effect
     * at the name's position, and a read of a name not seen before creates version 1. The node is
     * then handed to the enclosing callback.
     */
    public void visit(@Nonnull NameExpr expr, @Nonnull Object arg) {
        Objects.requireNonNull(arg);
        Objects.requireNonNull(expr);

        final ArgContainer argContainer = (ArgContainer) arg;

        DataNode varNode;
        varNode = getNode(new NodeKey(expr.toString(), resolveKind(expr.toString())),
                argContainer.isLeft() != null && argContainer.isLeft() ? AccessType.WRITE : AccessType.READ, expr.getRange(), expr);

        final Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();
        opt.ifPresent(consumer -> consumer.accept(varNode));
    }

    /**
     * Every name is a variable here; subclasses may override this to classify names differently.
     */
    protected NodeKind resolveKind(String expr) {
        return NodeKind.VARIABLE;
    }

    /**
     * For each declarator, creates a write version first, then visits the initializer with a
     * callback that makes its nodes producers of the variable, and passes the variable up.
     */
    @Override
    public void visit(@Nonnull VariableDeclarationExpr variableDeclarationExpr, @Nonnull Object arg) {
        Objects.requireNonNull(variableDeclarationExpr);
        Objects.requireNonNull(arg);

        final ArgContainer argContainer = (ArgContainer) arg;
        final Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();

        NodeList<VariableDeclarator> variables = variableDeclarationExpr.getVariables();
        for (VariableDeclarator variableDeclarator : variables) {
            // Because the version exists before the initializer is visited, a read of the same
            // name inside the initializer resolves to this new version.
            DataNode varNode = getNode(new NodeKey(variableDeclarator.getName().toString(), NodeKind.VARIABLE),
                    AccessType.WRITE, variableDeclarator.getRange(), variableDeclarator);
            variableDeclarator.getInitializer().ifPresent((initializer -> initializer.accept(this,
                    new ArgContainer(getDataNodeProducer(varNode, Optional.empty()), false))));
            opt.ifPresent(consumer -> consumer.accept(varNode));
        }
    }

    /**
     * Works like local declarations but under the FIELD kind. Each declarator is recorded with the
     * whole declaration's range and node, so in int a = 1, b = 2 both versions share one start
     * position.
     */
    @Override
    public void visit(@Nonnull FieldDeclaration fieldDeclaration, @Nonnull Object arg) {
        Objects.requireNonNull(fieldDeclaration);
        Objects.requireNonNull(arg);

        final ArgContainer argContainer = (ArgContainer) arg;
        final Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();

        NodeList<VariableDeclarator> variables = fieldDeclaration.getVariables();
        for (VariableDeclarator variableDeclarator : variables) {

            DataNode fieldNode = getNode(new NodeKey(variableDeclarator.getName().toString(), NodeKind.FIELD),
                    AccessType.WRITE, fieldDeclaration.getRange(), fieldDeclaration);
            variableDeclarator.getInitializer().ifPresent((initializer -> initializer.accept(this,
                    new ArgContainer(getDataNodeProducer(fieldNode, Optional.empty()), false))));
            opt.ifPresent(consumer -> consumer.accept(fieldNode));
        }
    }

    /**
     * Parameters are visited before the body so each parameter already has a written version when
     * the body reads it; the remaining parts follow with the same arg.
     */
    @Override
    public void visit(@Nonnull final MethodDeclaration n, @Nullable final Object arg) {
        Objects.requireNonNull(n);
        n.getParameters().forEach(param -> param.accept(this, arg));
        n.getBody().ifPresent(body -> body.accept(this, arg));
        n.getType().accept(this, arg);
        n.getModifiers().forEach(modifier -> modifier.accept(this, arg));
        n.getName().accept(this, arg);
        n.getReceiverParameter().ifPresent(receiver -> receiver.accept(this, arg));
        n.getThrownExceptions().forEach(exception -> exception.accept(this, arg));
        n.getTypeParameters().forEach(typeParam -> typeParam.accept(this, arg));
        n.getAnnotations().forEach(annotation -> annotation.accept(this, arg));
        n.getComment().ifPresent(comment -> comment.accept(this, arg));
    }

    /**
     * Records a write version for the parameter name as a variable; the node goes to no callback,
     * so it starts without edges.
     */
    public void visit(@Nonnull Parameter n, @Nullable Object arg) {
        Objects.requireNonNull(n);
        n.getAnnotations().forEach((annotation -> annotation.accept(this, arg)));
        n.getModifiers().forEach((modifier -> modifier.accept(this, arg)));
        getNode(new NodeKey(n.getName().toString(), NodeKind.VARIABLE),
                AccessType.WRITE, n.getRange(), n);

        n.getType().accept(this, arg);
        n.getVarArgsAnnotations().forEach((annotation -> annotation.accept(this, arg)));
        n.getComment().ifPresent((comment -> comment.accept(this, arg)));
    }

    /**
     * Returns a callback that makes each received node a producer of outerNode and outerNode its
     * consumer, then runs lambda on it. A null outerNode gives no callback, so children are walked
     * unlinked.
     */
    static Optional<Consumer<DataNode>> getDataNodeProducer(DataNode outerNode, Optional<Consumer<DataNode>> lambda) {
        if (outerNode == null) {
            return Optional.empty();
        }

        return Optional.of(dataNode -> {
            outerNode.addProducer(dataNode);
            dataNode.addConsumer(outerNode);
            lambda.ifPresent(next -> next.accept(dataNode));
        });
    }

    /**
     * Like getDataNodeProducer, but it records only the outerNode side, so the received node gets
     * no consumer edge.
     */
    static Optional<Consumer<DataNode>> getDataNodeProducerOnly(DataNode outerNode, Optional<Consumer<DataNode>> lambda) {
        if (outerNode == null) {
            return Optional.empty();
        }

        return Optional.of(dataNode -> {
            outerNode.addProducer(dataNode);
            lambda.ifPresent(next -> next.accept(dataNode));
        });
    }

    /**
     * Reverse direction: each received node becomes a consumer of outerNode, as for the receiver
     * of an impure call or the scope of a written field.
     */
    static Optional<Consumer<DataNode>> getDataNodeConsumer(DataNode outerNode, Optional<Consumer<DataNode>> lambda) {
        if (outerNode == null) {
            return Optional.empty();
        }

        return Optional.of(dataNode -> {
            outerNode.addConsumer(dataNode);
            dataNode.addProducer(outerNode);
            lambda.ifPresent(next -> next.accept(dataNode));
        });
    }

    /**
     * Links each received node as a consumer of every node in outerNodes; lambda runs once per
     * outer node, so an empty list gives neither links nor lambda calls.
     */
    private static Optional<Consumer<DataNode>> getDataNodeConsumer(List<DataNode> outerNodes, Optional<Consumer<DataNode>> lambda) {
        if (outerNodes == null) {
            return Optional.empty();
        }

        return Optional.of(dataNode -> {
            for (DataNode outerNode : outerNodes) {
                outerNode.addConsumer(dataNode);
                dataNode.addProducer(outerNode);
                lambda.ifPresent(next -> next.accept(dataNode));
            }
        });
    }

    /**
     * Builds a candidate node that carries a simple name and resolves it through getDataNode; the
     * candidate is stored only when a new version is created.
     */
    DataNode getNode(NodeKey key, String simpleName, AccessType access, Optional<Range> range, Node node) {
        return getDataNode(key, getValue(key, simpleName, node), access, range)
                .b;
    }

    public DataNode getNode(@Nonnull NodeKey key, @Nullable AccessType access,
                            @Nonnull Optional<Range> range, @Nullable Node node) {
        Objects.requireNonNull(key);
        return getDataNode(key, getValue(key, node), access, range).b;
    }

    /**
     * A read lookup without a syntax node; if the key has no version yet, version 1 is created
     * with a node built from a null Node.
     */
    public Pair<NodeKey, DataNode> getNodeForRead(@Nonnull NodeKey key, @Nonnull Optional<Range> range) {
        Objects.requireNonNull(key);
        return getDataNode(key, getValue(key, null), AccessType.READ, range);
    }

    /**
     * A write, or the first sight of a key, creates the next version. Otherwise the latest version
     * recorded at or before the range start is returned, falling back to the current version when
     * there is no range or no match. The stored node in the returned pair may be null.
     */
    private Pair<NodeKey, DataNode> getDataNode(NodeKey key, DataNode value, AccessType access, Optional<Range> range) {
        NodeKey versionKey = null;
        if (!versions.containsKey(key) || access == AccessType.WRITE) {
            try {
                // merge starts an unseen key at 1 and otherwise adds one, so the first write of x
                // gives "x 1" and a second write gives "x 2".
                Integer curVersion = versions.merge(key, 1, Integer::sum);
                versionKey = new NodeKey(key.getName() + " " + curVersion, key.getKind());
                // Skips versions already present in nodes, which happens after the if visitor
                // resets the counts for a branch.
                while (nodes.containsKey(versionKey)) {
                    curVersion = versions.merge(key, 1, Integer::sum);
                    versionKey = new NodeKey(key.getName() + " " + curVersion, key.getKind());
                }
                nodes.put(versionKey, value);
                NodeKey finalVersionKey = versionKey;
                range.ifPresent(r -> offsetToKey.put(new Position(r.begin.line, r.begin.column), finalVersionKey));
            } catch (Exception e) {
                UsageDataService.reportError(e);
            }
        } else {
            versionKey = new NodeKey(key.getName() + " " + versions.get(key), key.getKind());
            // Reversing the recording order makes the most recently recorded match win.
            ArrayList<Position> keys = new ArrayList<>(offsetToKey.keySet());
            Collections.reverse(keys);
            if (range.isPresent()) {
                // latest version of this name written at or before the read position
                for (Position curKey : keys) {
                    if (curKey.getLine() < range.get().begin.line ||
                            (curKey.getLine() == range.get().begin.line && curKey.getColumn() <= range.get().begin.column)) {
                        if (offsetToKey.get(curKey).getName().startsWith(key.getName() + " ")) {
                            versionKey = offsetToKey.get(curKey);
                            break;
                        }
                    }
                }
            }
        }
        return new Pair<>(versionKey, nodes.get(versionKey));
    }

    /**
     * Reflectively calls the (String, String, Node) constructor of the kind's class with the
     * unversioned name; any failure, including a missing constructor, is reported and yields null.
     */
    private static DataNode getValue(NodeKey key, String simpleName, Node node) {
        try {
            return key.getKind().getClazz().getConstructor(String.class, String.class, Node.class)
                    .newInstance(key.getName(), simpleName, node);
        } catch (Exception e) {
            UsageDataService.reportError(e);
            return null;
        }
    }

    /**
     * Same, with the (String, Node) constructor; it is protected so subclasses can build nodes the
     * same way.
     */
    protected static DataNode getValue(NodeKey key, Node node) {
        try {
            return key.getKind().getClazz().getConstructor(String.class, Node.class).newInstance(key.getName(), node);
        } catch (Exception e) {
            UsageDataService.reportError(e);
            return null;
        }
    }

    /**
     * Returns every method node across all versions, in creation order.
     */
    public List<DataNode> getMethods() {
        return nodes.values().stream()
                .filter(x -> x instanceof MethodNode)
                .collect(Collectors.toList());
    }

    /**
     * Nodes, versions and version positions are reset; the recorded call positions are kept.
     */
    public void clear() {
        nodes.clear();
        versions.clear();
        offsetToKey.clear();
    }

    static MethodCallExpr getMethodNode(int offset) {
        return null;
    }

    /**
     * Returns a copy of the map, so callers cannot change it; the DataNode objects themselves are
     * shared.
     */
    public Map<NodeKey, DataNode> getNodes() {
        return new LinkedHashMap<>(nodes);
    }

}
