/*
 * Builds data-flow nodes for one invocation by walking its access options (RefAccess, FieldAccess,
 * MethodAccess) and parsed expressions, and hands each node to the consumer carried in an
 * ArgContainer. The pair baseName and mAfterBaseName names the access being visited and keys
 * method nodes as baseName + "." + mAfterBaseName. Argument and base handling overwrite that pair,
 * and each visit restores it before returning. ArgContainer.isLeft picks read or write access, and
 * name words from Utils decide purity and staticness. Nodes take the guard's range when a guard is
 * set, otherwise currentRange.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Range;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.options.FieldAccess;
import com.huawei.code.complete.context.options.FieldOnBase;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 解析Java代码字符串，记录其中的数据流
 */
public class FlowVisitorWithOptions extends FlowVisitorAdapter {
    private final ExecutableInvocationContext executionInvocationContext;
    private final JavaParser javaParser = new JavaParser();
    /**
     * The call given to the guard constructor; setBaseAccessOption compares against it by identity
     * to decide whether the base is re-parsed from baseName.
     */
    private MethodAccess startMethod;
    private String baseName;
    /**
     * Holds the container received when the guard call is reached with no replacement set; null
     * until then.
     */
    private ArgContainer guardContainer;
    private Node guard;
    /**
     * Text of the current access after its base and the separating dot, e.g. add(x) for
     * list.add(x).
     */
    private String mAfterBaseName;
    private MethodAccess replace;
    /**
     * Fallback range used when guard is null; the single-argument constructor leaves it unset, so
     * call setPosition before visiting there.
     */
    private Optional<Range> currentRange;

    /**
     * 构造函数，null guard和MA
     */
    public FlowVisitorWithOptions(@Nonnull ExecutableInvocationContext executableInvocationContext) {
        // Only the base name comes from the context here; startMethod, mAfterBaseName, guard and
        // currentRange stay unset.
        Objects.requireNonNull(executableInvocationContext);
        this.executionInvocationContext = executableInvocationContext;
        this.baseName = this.executionInvocationContext.getBaseName();
    }

    /**
     * 包含guard的构造函数
     *
     * @param executableInvocationContext 上下文对象
     * @param mc                          方法节点
     * @param astNode                     AST语法树节点
     */
    public FlowVisitorWithOptions(@Nonnull ExecutableInvocationContext executableInvocationContext
            , @Nonnull MethodAccess mc
            , @Nullable Node astNode) {
        Objects.requireNonNull(mc);
        Objects.requireNonNull(executableInvocationContext);

        this.executionInvocationContext = executableInvocationContext;
        this.guard = astNode;
        // With no context base name, the names are split out of mc itself.
        if (this.executionInvocationContext.getBaseName() == null) {
            if (mc.base() == null) {
                this.baseName = null;
                this.mAfterBaseName = mc.toString();
            } else {
                String mcBase = mc.base().toString();
                // A guard written with a this. prefix gets the same prefix on baseName, so a call
                // on list under guard this.list... is keyed this.list.add(x).
                if (guard != null && guard.toString().startsWith("this.")) {
                    this.baseName = "this." + mcBase;
                } else {
                    this.baseName = mcBase;
                }
                // Skips the base text plus one dot, e.g. list.add(x) with base list leaves add(x).
                this.mAfterBaseName = mc.toString().substring(mcBase.length() + 1);
            }
        } else {
            this.baseName = this.executionInvocationContext.getBaseName();
            // With a context base name, only the first character of mc's text is dropped.
            this.mAfterBaseName = mc.toString().substring(1);
        }
        this.startMethod = mc;
        currentRange = astNode != null ? astNode.getRange() : Optional.empty();
    }

    /**
     * 设置guard
     */
    void setGuard(Node guard) {
        this.guard = guard;
    }

    /**
     * 方法调用节点逻辑
     */
    @Override
    public void visit(@Nonnull final MethodCallExpr expr, @Nonnull final Object arg) {
        Objects.requireNonNull(expr);
        Objects.requireNonNull(arg);
        // Equal calls can occur at several places, so the range must match too, not just the
        // structure.
        if (expr.equals(guard) && expr.getRange().equals(guard.getRange())) {
            if (replace == null) {
                // Records the container and stops, so the guard's children are not visited.
                guardContainer = (ArgContainer) arg;
                return;
            } else {
                // Visits the replacement access in place of the guard call, with the same
                // container.
                replace.accept(this, (ArgContainer) arg);
            }
            return;
        }
        super.visit(expr, arg);
    }

    /**
     * 返回guard容器
     */
    public ArgContainer getGuardContainer() {
        return guardContainer;
    }

    /**
     * Note: methods with at least one argument are treated as modifying unless they are static
     * or their name contains a pure word
     */
    private boolean isNotPure(MethodAccess methodAccess) {
        // E.g. list.add(x) is not pure: one argument, lowercase base, and add is no pure word;
        // map.get(k) is pure because of get, and a call with no arguments is always pure.
        return !methodAccess.args().isEmpty() && !isStatic(methodAccess)
                && !Utils.containsPure(methodAccess.declaration().getName());
    }

    /**
     * static method: base starts with an upper-case letter (class name) or the method name contains a static word
     *
     * @param methodAccess ma
     * @return true if static
     */
    private boolean isStatic(MethodAccess methodAccess) {
        // Reads the baseName field, not the access's own base, so the result depends on which
        // names are current; baseName Collections or a name like valueOf counts as static.
        return (baseName != null && baseName.length() > 0 && Character.isUpperCase(baseName.charAt(0)))
                || Utils.containsStatic(methodAccess.declaration().getName());
    }

    /**
     * 解析类型
     */
    @Override
    protected NodeKind resolveKind(String expr) {
        // Anything the scope does not report as a field, including unknown names, is treated as a
        // variable.
        if (this.executionInvocationContext.scope().getReferenceKind(expr) == IScope.ReferenceKind.FIELD) {
            return NodeKind.FIELD;
        }
        return NodeKind.VARIABLE;
    }

    public void visit(@Nonnull RefAccess refAccess, @Nonnull ArgContainer argContainer) {
        Objects.requireNonNull(refAccess);
        Objects.requireNonNull(argContainer);
        Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();
        NodeKind field = resolveKind(refAccess.name());
        // WRITE only when isLeft is true; null and false both give READ.
        DataNode fieldNode = getNode(new NodeKey(refAccess.toString(), field), argContainer.isLeft() != null && argContainer.isLeft() ? AccessType.WRITE : AccessType.READ, guard == null ? currentRange : guard.getRange(), null);
        opt.ifPresent(consumer -> consumer.accept(fieldNode));
    }

    public void visit(@Nonnull MethodAccess methodAccess, @Nonnull ArgContainer argContainer) {
        Objects.requireNonNull(argContainer);
        Objects.requireNonNull(methodAccess);
        List<IAccessOption> arguments = methodAccess.args();
        MethodNode methodNode;
        // isNotFalse holds for null and true; a modifying method seen on the read side (isLeft
        // false) still gets READ and is marked pure.
        if (BooleanUtils.isNotFalse(argContainer.isLeft()) && isNotPure(methodAccess)) {
            methodNode = (MethodNode) getNode(new NodeKey(baseName + "." + mAfterBaseName, NodeKind.METHOD), methodAccess.declaration().getName(), AccessType.WRITE, guard == null ? currentRange : guard.getRange(), null);
            methodNode.setPure(false);
        } else {
            methodNode = (MethodNode) getNode(new NodeKey(baseName + "." + mAfterBaseName, NodeKind.METHOD), methodAccess.declaration().getName(), AccessType.READ, guard == null ? currentRange : guard.getRange(), null);
            methodNode.setPure(true);
        }
        methodNode.setStatic(isStatic(methodAccess));
        // Labels come from the remainder text, e.g. putAll(m) splits into put and all(m) and keeps
        // put.
        methodNode.setLabels(Utils.extractKnownWords(mAfterBaseName));
        Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();

        // Saved because each argument overwrites the name pair; handleBase puts them back.
        String oldBase = baseName;
        String oldMethodName = mAfterBaseName;
        for (IAccessOption ar : arguments) {
            // 处理参数
            handleArgument(argContainer, methodNode, ar);
        }

        handleBase(methodAccess, argContainer, methodNode, oldBase, oldMethodName);
        // The consumer gets the node only after its arguments and base have been linked to it.
        opt.ifPresent(consumer -> consumer.accept(methodNode));
    }

    /**
     * Points the name pair at the argument so nested visits key their nodes by it; other argument
     * kinds keep the previous argument's names.
     */
    private void handleArgument(ArgContainer argContainer, MethodNode methodNode, IAccessOption ar) {
        // args are only read
        if (ar instanceof RefAccess) {
            baseName = "";
            mAfterBaseName = ar.toString();
        } else if (ar instanceof FieldAccess) {
            // The field text must contain a dot; otherwise indexOf gives -1 and substring throws.
            // E.g. this.count gives base this.
            baseName = ar.toString().substring(0, ar.toString().indexOf("."));
            mAfterBaseName = ((FieldAccess) ar).name();
        } else if (ar instanceof MethodAccess) {
            baseName = ar.base() == null ? "" : ar.base().toString();
            mAfterBaseName = baseName.equals("") ? ar.toString() : ar.toString().substring(baseName.length()
                    + 1);
        }
        // Only a non-pure method on the write or unknown side links its arguments into the method
        // node; otherwise each argument is visited with no consumer.
        if ((argContainer.isLeft() == null || argContainer.isLeft()) && !methodNode.isPure()) {
            ar.accept(this, new ArgContainer(getDataNodeProducer(methodNode, Optional.empty()), argContainer.isLeft()));
        } else {
            ar.accept(this, new ArgContainer(Optional.empty(), argContainer.isLeft()));
        }
    }

    private void handleBase(MethodAccess methodAccess, ArgContainer argContainer, MethodNode methodNode, String
            oldBase, String oldMethodName) {
        // Restored before isNotPure, since isStatic reads baseName and would otherwise judge by
        // the last argument's base.
        baseName = oldBase;
        boolean notPure = isNotPure(methodAccess);
        Object base = setBaseAccessOption(methodAccess, oldBase, oldMethodName);
        // Pure calls and absent or empty bases are never visited.
        if ((base != null) && (!base.toString().isEmpty()) && notPure) {
            // Both branches pass setScope, so the base node becomes the method node's scope; they
            // differ only in the consumer or producer-only link.
            if ((argContainer.isLeft() == null || argContainer.isLeft()) && !methodNode.isPure()) {
                if (base instanceof IAccessOption) {
                    ((IAccessOption) base).accept(this, new ArgContainer(getDataNodeConsumer(methodNode, Optional.of(methodNode::setScope)), argContainer.isLeft()));
                } else {
                    ((Expression) base).accept(this, new ArgContainer(getDataNodeConsumer(methodNode, Optional.of(methodNode::setScope)), argContainer.isLeft()));
                }
            } else {
                if (base instanceof IAccessOption) {
                    ((IAccessOption) base).accept(this, new ArgContainer(getDataNodeProducerOnly(methodNode, Optional.of(methodNode::setScope)), argContainer.isLeft()));
                } else {
                    ((Expression) base).accept(this, new ArgContainer(getDataNodeProducerOnly(methodNode, Optional.of(methodNode::setScope)), argContainer.isLeft()));
                }
            }
        }
        baseName = oldBase;
        mAfterBaseName = oldMethodName;
    }

    /**
     * Sets the name pair to the access's base and returns what to visit for it; for bases of any
     * other kind it returns null and leaves the names unchanged.
     */
    private Object setBaseAccessOption(IAccessOption methodAccess, String oldBaseName, String oldMethodName) {
        Object base = null;
        if (methodAccess.base() instanceof RefAccess) {
            if (methodAccess == startMethod) {
                baseName = oldBaseName;
                mAfterBaseName = oldMethodName;
                // The outer base is re-parsed from its text so it can carry currentRange; if
                // parsing fails or no range is set, null is returned and the base is skipped.
                ParseResult<Expression> expressionParseResult = javaParser.parseExpression(baseName);
                if (expressionParseResult.isSuccessful() && expressionParseResult.getResult().isPresent()
                        && currentRange.isPresent()) {
                    expressionParseResult.getResult().get().setRange(currentRange.get());
                    base = expressionParseResult.getResult().get();
                }
            } else {
                // A nested plain reference has an empty base and its own text as the name.
                baseName = "";
                mAfterBaseName = methodAccess.base().toString();
                base = new RefAccess(mAfterBaseName, "", 2.0);
            }
        } else if (methodAccess.base() instanceof FieldAccess) {
            // E.g. base this.items gives baseName this and the field name, wrapped as a field on a
            // reference to that prefix.
            baseName = methodAccess.base().toString().substring(0, methodAccess.base().toString().indexOf("."));
            mAfterBaseName = ((FieldAccess) methodAccess.base()).name();
            base = new FieldOnBase(new RefAccess(baseName, "", 2.0), null, baseName, mAfterBaseName, 2);
        } else if (methodAccess.base() instanceof MethodAccess) {
            baseName = methodAccess.base().base() == null ? "" : methodAccess.base().base().toString();
            mAfterBaseName = baseName.equals("") ? methodAccess.base().toString() : methodAccess.base().toString()
                    .substring(baseName.length() + 1);
            // A method base is returned as is, after the same split handleArgument uses.
            base = methodAccess.base();
        }
        return base;
    }

    /**
     * 返回方法节点
     */
    public MethodNode getMethodNode() {
        // Same key as visit(MethodAccess), but the simple name is the remainder text rather than
        // the declaration's name.
        return (MethodNode) getNode(new NodeKey(baseName + "." + mAfterBaseName, NodeKind.METHOD), mAfterBaseName, AccessType.READ, guard == null ? currentRange : guard.getRange(), null);
    }

    public void visit(@Nonnull FieldAccess expr, @Nonnull ArgContainer argContainer) {
        Objects.requireNonNull(expr);
        Objects.requireNonNull(argContainer);
        Optional<Consumer<DataNode>> opt = argContainer.getDataNodeFunc();
        // Keyed by the full field text; written only when isLeft is true.
        DataNode fieldNode = getNode(new NodeKey(expr.toString(), NodeKind.FIELD), expr.name(),
                (argContainer.isLeft() != null && argContainer.isLeft()) ? AccessType.WRITE : AccessType.READ,
                (guard == null) ? currentRange : guard.getRange(), null);
        String oldBase = baseName;
        String oldMethodName = mAfterBaseName;
        Object base = setBaseAccessOption(expr, baseName, mAfterBaseName);
        if ((base != null) && (!base.toString().isEmpty())) {
            // True only when isLeft is false, giving a producer-only link; null and true link the
            // base as consumer. Unlike methods, the base is visited whatever the purity.
            if ((argContainer.isLeft() == null || argContainer.isLeft()) == false) {
                if (base instanceof IAccessOption) {
                    ((IAccessOption) base).accept(this, new ArgContainer(getDataNodeProducerOnly(fieldNode, Optional
                            .of(fieldNode::setScope)), argContainer.isLeft()));
                } else {
                    ((Expression) base).accept(this, new ArgContainer(getDataNodeProducerOnly(fieldNode, Optional
                            .of(fieldNode::setScope)), argContainer.isLeft()));
                }
            } else {
                if (base instanceof IAccessOption) {
                    ((IAccessOption) base).accept(this, new ArgContainer(getDataNodeConsumer(fieldNode, Optional
                            .of(fieldNode::setScope)), argContainer.isLeft()));
                } else {
                    ((Expression) base).accept(this, new ArgContainer(getDataNodeConsumer(fieldNode, Optional.of
                            (fieldNode::setScope)), argContainer.isLeft()));
                }
            }
        }
        baseName = oldBase;
        mAfterBaseName = oldMethodName;
        // The consumer runs after the base has been linked to the field node.
        opt.ifPresent(consumer -> consumer.accept(fieldNode));
    }

    /**
     * 传入方法
     */
    public void setMa(@Nullable MethodAccess mc) {
        // Passing null brings back the capture of the guard container.
        replace = mc;
    }

    /**
     * 设置当前位置（起止相同的范围）
     */
    public void setPosition(int line, int column) {
        // Lowest accepted values are line -2 and column -1; setPosition(5, 3) gives the empty
        // range 5:3 to 5:3.
        if (line < -2) {
            throw new IllegalArgumentException();
        }
        if (column < -1) {
            throw new IllegalArgumentException();
        }
        currentRange = Optional.of(new Range(new com.github.javaparser.Position(line, column),
                new com.github.javaparser.Position(line, column)));
    }

    /**
     * After visit(MethodAccess) or visit(FieldAccess) returns, this is back to the value it had
     * before the call.
     */
    public String getBaseName() {
        return baseName;
    }
}
