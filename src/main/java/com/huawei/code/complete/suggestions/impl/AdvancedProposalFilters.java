/*
 * Rerates completion options for a method-call position. rerate takes the method-access options
 * and removes those that a per-option data-flow run finds lead to a cycle (retainCycles). It also
 * removes those that repeat a call already made on the same base in the cursor's block
 * (retainRepeations), then classifies the rest through ProposalRoleMap. Inside a return statement
 * outside call parameters, when a builder-like option remains, constants and fields are dropped
 * and builder ratings are multiplied by ten. Both removal passes find the call enclosing the
 * cursor by binary search over the flow adapter's call positions, which the search needs ordered
 * by line and column.
 */
package com.huawei.code.complete.suggestions.impl;

import com.github.javaparser.Range;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.context.RefUsage;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.features.roles.MethodRoles;
import com.huawei.code.complete.features.roles.ObjectRoles;
import com.huawei.code.complete.features.roles.SemanticMethodRole;
import com.huawei.code.data.collection.dataflow.AccessType;
import com.huawei.code.data.collection.dataflow.ArgContainer;
import com.huawei.code.data.collection.dataflow.Cycle;
import com.huawei.code.data.collection.dataflow.CycleAnalyser;
import com.huawei.code.data.collection.dataflow.CycleSolver;
import com.huawei.code.data.collection.dataflow.DataNode;
import com.huawei.code.data.collection.dataflow.FlowVisitorAdapter;
import com.huawei.code.data.collection.dataflow.FlowVisitorWithOptions;
import com.huawei.code.data.collection.dataflow.NodeKey;
import com.huawei.code.data.collection.dataflow.NodeKind;
import com.huawei.code.data.collection.dataflow.Position;
import com.huawei.code.data.collection.dataflow.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AdvancedProposalFilters {

    /**
     * Different roles of proposal in context of completion target
     */
    public enum ProposalRole {
        BUILDER,
        PROVIDER, GETTER, ADD_REMOVE, SETTER, UNKNOWN_METHOD, CONSTRUCTOR, CONSTANT, FIELD, LOCAL,
        PARAMETER,
        UNKROLE,
    }

    /**
     * Classifies each option once at construction. roles holds the distinct roles seen, and
     * optionMap holds the role of every option in insertion order, which filterOut and downScale
     * look up later.
     */
    public static class ProposalRoleMap {

        private final IScope scope;

        EnumSet<ProposalRole> roles = EnumSet.noneOf(ProposalRole.class);

        Map<RatedOption, ProposalRole> optionMap = new LinkedHashMap<>();

        public ProposalRoleMap(@Nullable IScope scope,
                @Nonnull Collection<RatedOption> options) {
            Objects.requireNonNull(options);
            this.scope = scope;
            for (RatedOption ratedOption : options) {
                ProposalRole role = calculateRole(ratedOption);
                optionMap.put(ratedOption, role);
                roles.add(role);
            }

        }

        private ProposalRole calculateRole(RatedOption ratedOption) {
            IAccessOption option = ratedOption.getOption();
            return calculateRole(option);
        }

        private ProposalRole calculateRole(IAccessOption option) {
            if (option instanceof RefAccess) {
                // The reference kind is looked up by the option's text; a name the scope does not
                // know is treated as a local.
                IScope.ReferenceKind referenceKind = scope.getReferenceKind(option.toString());
                if (referenceKind == null) {
                    referenceKind = IScope.ReferenceKind.LOCAL;
                }

                switch (referenceKind) {
                    case LOCAL:
                        return ProposalRole.LOCAL;
                    case PARAMETER:
                        return ProposalRole.PARAMETER;
                    case FIELD:
                        // A field whose name passes isAllUpperCaseLetters counts as a constant;
                        // any other field counts as a field.
                        if (com.huawei.code.words.Utils.isAllUpperCaseLetters(option.toString())) {
                            return ProposalRole.CONSTANT;
                        } else {
                            return ProposalRole.FIELD;
                        }
                    // A no-argument method reference is grouped with fields.
                    case NO_ARG_METHOD:
                        return ProposalRole.FIELD;
                    // Other kinds fall through to the method check below and otherwise end as
                    // UNKROLE.
                    default:
                        break;
                }

            }
            // A method access is classified by its name first. When that yields nothing, the role
            // of its root access is used instead, provided the root is a different option.
            if (option instanceof MethodAccess) {
                ProposalRole getter = handleMethodAccess(((MethodAccess) option));

                if (getter != null) {
                    return getter;
                }else{
                    IAccessOption root = option.root();
                    if (root != option) {
                        ProposalRole role = calculateRole(root);
                        if (roles != null){
                            return role;
                        }
                    }
                }

            }
            return ProposalRole.UNKROLE;
        }

        /**
         * Name prefixes are checked in order before anything else, so "getInstance" is a GETTER
         * even on a factory class and "newList" is a BUILDER. Constructors reach CONSTRUCTOR only
         * when no prefix matches, and other methods become BUILDER when the declaring class name
         * ends in Builder, Creator or Factory. Returns null when nothing matches, which lets
         * calculateRole fall back to the root.
         */
        private ProposalRole handleMethodAccess(MethodAccess option) {
            MethodDeclaration declaration = option.declaration();
            String name = declaration.getName();
            if (name.startsWith("get") || name.startsWith("is")) {
                return ProposalRole.GETTER;
            } else if (name.startsWith("add") || name.startsWith("remove")) {
                return ProposalRole.ADD_REMOVE;
            } else if (name.startsWith("set")) {
                return ProposalRole.SETTER;
            } else if (name.startsWith("create") || name.startsWith("new")) {
                return ProposalRole.BUILDER;
            } else {
                if (declaration.isConstructor()) {
                    return ProposalRole.CONSTRUCTOR;
                } else {
                    String className = declaration.declaringClass().getName();
                    if (className.endsWith("Builder") || className.endsWith("Creator")
                            || className.endsWith("Factory")) {
                        return ProposalRole.BUILDER;
                    }
                }
            }
            return null;

        }

        /**
         * Keeps the options whose role is not among kinds, in the order of context. An option that
         * was never classified has a null role, which EnumSet.contains rejects, so it is kept.
         */
        List<RatedOption> filterOut(Collection<RatedOption> context, ProposalRole... kinds) {
            ArrayList<RatedOption> proposals = new ArrayList<>();

            EnumSet<ProposalRole> set = EnumSet.noneOf(ProposalRole.class);
            Collections.addAll(set, kinds);
            for (RatedOption ratedOption : context) {
                ProposalRole proposalRole = optionMap.get(ratedOption);
                if (!set.contains(proposalRole)) {
                    proposals.add(ratedOption);
                }
            }
            return proposals;
        }

        /**
         * Multiplies the rating of every option with the given role by scale and passes the others
         * through unchanged; with 10.0, a builder rated 0.3 becomes 3.0.
         */
        List<RatedOption> downScale(List<RatedOption> ratedOptions, ProposalRole parameter,
                double scale) {
            ArrayList<RatedOption> proposals = new ArrayList<>();

            for (RatedOption ratedOption : ratedOptions) {
                ProposalRole proposalRole = optionMap.get(ratedOption);
                if (proposalRole == parameter) {
                    proposals.add(ratedOption.with(ratedOption.getRating() * scale));
                } else {
                    proposals.add(ratedOption);
                }
            }
            return proposals;
        }
    }

    /**
     * Removes options leading to cycles or repeating existing calls and, inside a return
     * statement with builders available, drops constants and fields and rescales builders.
     */
    static List<RatedOption> rerate(InstanceAccessCollector collector,
            List<RatedOption> options, boolean inParameters) {
        try {
            // Only method accesses are checked for cycles and repeats; other options pass through
            // both removals.
            List<RatedOption> methodsAccesses = options.stream()
                    .filter(x -> x.getOption() instanceof MethodAccess).collect(Collectors.toList());
            List<RatedOption> cycles = retainCycles(methodsAccesses, collector);
            // Removes from the caller's list in place. The repeat check below still scans the full
            // methodsAccesses list, so an option may be found by both checks.
            options.removeAll(cycles);
            List<RatedOption> repeations = retainRepeations(methodsAccesses, collector);
            options.removeAll(repeations);
            // Roles are computed only for the options that survived both removals.
            ProposalRoleMap roleMap = new ProposalRoleMap(collector.scope(), options);
            // Applies only when not completing a call argument, and only once a BUILDER option
            // remains.
            if (collector.context().isInReturnStatement() && !inParameters) {

                if (roleMap.roles.contains(ProposalRole.BUILDER)) {
                    List<RatedOption> ratedOptions =
                            roleMap.filterOut(options, ProposalRole.CONSTANT, ProposalRole.FIELD);

                    return roleMap.downScale(ratedOptions, ProposalRole.BUILDER, 10.0);

                }
            }
        } catch (Throwable e) {
        	// Any failure, including errors, is reported, and the options are returned with
        	// whatever removals already happened.
        	UsageDataService.reportError(e);
        }
        return options;
    }

    private static List<RatedOption> retainRepeations(List<RatedOption> methodsAccesses,
            InstanceAccessCollector instanceAccessCollector) {
        List<RatedOption> toRemove = new ArrayList<>();
        ExecutableInvocationContext invocationContext = instanceAccessCollector.context();

        // The scope's line and column are shifted by one to match the one-based positions
        // JavaParser uses for the AST.
        int currentLine = invocationContext.scope().getCurrentLine() + 1;
        int currentColumn = invocationContext.scope().getCurrentColumn() + 1;
        LocalFileData localFileData = instanceAccessCollector.getLocalFileData();
        FlowVisitorAdapter flowVisitorAdapter = localFileData.getFlowVisitorAdapter();
        // Without flow data, nothing counts as a repeat.
        if (flowVisitorAdapter == null) {
            return toRemove;
        }
        List<Position> astMethods = getPositions(instanceAccessCollector, currentLine,
                currentColumn, localFileData, flowVisitorAdapter);

        for (RatedOption ratedOption : methodsAccesses) {
            IAccessOption base = ratedOption.getOption().base();
            String baseName;
            String methodName;
            // Splits the option text into base and method. With no base, the whole text is the
            // method. An empty base means the context's base name is used and the text loses its
            // first character. Otherwise the "base." prefix is stripped, so "list.size()" with
            // base "list" gives "list" and "size()".
            if (base == null) {
                baseName = "";
                methodName = ratedOption.getOption().toString();
            } else if (base.toString().isEmpty()) {
                baseName = StringUtils
                        .stripToEmpty(instanceAccessCollector.context().getBaseName());
                methodName = ratedOption.getOption().toString().substring(1);
            } else {
                baseName = base.toString();
                methodName = ratedOption.getOption().toString()
                        .substring(baseName.length() + 1);
            }
            // Keeps only the name before the parenthesis, so "size()" becomes "size"; a text
            // without "(" throws here, which rerate catches.
            methodName = methodName.substring(0, methodName.indexOf('('));
            for (Position pos : astMethods) {

                MethodCallExpr methodCallExpr = (MethodCallExpr) pos.getAstNode();

                // A call without a scope compares as the empty string, so it matches options that
                // have no base.
                String methodCallScope =
                        methodCallExpr.getScope().map(Node::toString).orElse("");
                if (baseName.equals(methodCallScope)
                        && methodName.equals(methodCallExpr.getName().toString())) {

                    SemanticMethodRole role = MethodRoles.role(methodCallExpr.getName().asString(),
                            methodCallExpr.getArguments().size());
                    // A matching earlier call makes the option a repeat unless the call's role is
                    // ADD or REMOVE or the option has the IO object role. A GET-role call counts
                    // only when it had no arguments, so a GET call with arguments never removes
                    // the option.
                    if (role != SemanticMethodRole.ADD && role != SemanticMethodRole.REMOVE
                            && !instanceAccessCollector.roleAccess().hasRole(ratedOption.getOption(),
                                    ObjectRoles.IO)) {
                        boolean noArgs = methodCallExpr.getArguments() == null
                                || methodCallExpr.getArguments().isEmpty();
                        if (noArgs || role != SemanticMethodRole.GET) {
                            toRemove.add(ratedOption);
                        }
                    }
                    // Only the first earlier call with the same base and name is considered for
                    // each option.
                    break;
                }
            }
        }
        return toRemove;
    }

    private static List<Position> getPositions(InstanceAccessCollector instanceAccessCollector,
            int currentLine, int currentColumn, LocalFileData localFileData,
            FlowVisitorAdapter flowVisitorAdapter) {
        List<Position> astMethods = flowVisitorAdapter.getAstMethods();

        // Descends from the block statement, or from the compilation unit when there is none, to
        // the deepest node containing the cursor.
        Node block = goDepth(ObjectUtils.defaultIfNull(localFileData.getBlockStmt(),
                localFileData.getUnit()), currentLine, currentColumn);
        BlockStmt blockStmt;
        if (block instanceof BlockStmt) {
            blockStmt = (BlockStmt) block;
        } else {
            // A non-block node is replaced by its nearest enclosing block, which may not exist.
            blockStmt = block.findAncestor(BlockStmt.class).orElse(null);
        }

        if (blockStmt != null && blockStmt.getRange().isPresent()) {
            Range range = blockStmt.getRange().get();
            // Keeps only calls whose start lies strictly inside the block's range, so a call
            // beginning exactly at a brace position is excluded.
            astMethods = astMethods.stream()
                    .filter(meth -> (range.begin.line < meth.getLine()
                            || range.begin.line == meth.getLine()
                                    && range.begin.column < meth.getColumn())
                            && (range.end.line > meth.getLine() || range.end.line == meth.getLine()
                                    && range.end.column > meth.getColumn()))
                    .collect(Collectors.toList());
            // Calls inside nested blocks are then dropped, so only calls made directly in this
            // block are compared.
            removeInDepth(blockStmt, astMethods);
        }

        // The probe carries only a line and column; the comparator ignores everything else.
        Position currentPosition = new Position(currentLine, currentColumn, 0, 0, null);
        int position = Collections.binarySearch(astMethods, currentPosition,
                positionComparator());
        if (position < 0) {
            // On a miss, binarySearch returns minus the insertion point minus one, so this gives
            // the last call starting before the cursor. For example, insertion point 3 returns -4,
            // giving index 2, and -1 means there is none.
            position = -position - 2;
        }

        int replacedPos = -1;
        // Walks back to the nearest earlier call whose end lies after the cursor, that is, a call
        // enclosing it. Its text must also start with the context's base name when one is set.
        for (; position >= 0; position--) {
            int endLine = astMethods.get(position).getEndLine();
            int endColumn = astMethods.get(position).getEndColumn();
            if (endLine > currentLine || endLine == currentLine && endColumn > currentColumn) {
                Node astNode = astMethods.get(position).getAstNode();
                String baseName = instanceAccessCollector.context().getBaseName();
                if (baseName == null || astNode.toString().startsWith(baseName)) {
                    replacedPos = position;
                    break;
                }
            }
        }
        if (replacedPos >= 0) {
            // The enclosing call is the one being completed, so it must not count as a repeat of
            // itself.
            astMethods.remove(replacedPos);
        }
        return astMethods;
    }

    /**
     * Removes methods located inside nested blocks of the given node.
     * Only the first enclosing block on each path is tested; its own children are not visited.
     */
    private static void removeInDepth(Node blockStmt, List<Position> astMethods) {
        for (Node child : blockStmt.getChildNodes()) {

            if (child instanceof BlockStmt && child.getRange().isPresent()) {
                Range range = child.getRange().get();
                astMethods.removeIf(meth -> (range.begin.line < meth.getLine()
                        || range.begin.line == meth.getLine() && range.begin.column < meth.getColumn())
                        && (range.end.line > meth.getLine()
                                || range.end.line == meth.getLine()
                                        && range.end.column > meth.getColumn()));
            } else {
                // Non-block children such as statements are searched further, so blocks nested
                // inside them are found too.
                removeInDepth(child, astMethods);
            }
        }
    }

    /**
     * Bounds here are inclusive, unlike the strict filters elsewhere. The first child whose range
     * contains the position is followed, and the node itself is returned when no child contains
     * it.
     */
    private static Node goDepth(Node block, int line, int column) {
        for (Node child : block.getChildNodes()) {
            if (child.getRange().isPresent()) {
                Range childRange = child.getRange().get();
                if ((childRange.begin.line < line
                        || childRange.begin.line == line && childRange.begin.column <= column)
                        && (childRange.end.line > line
                                || childRange.end.line == line && childRange.end.column >= column)) {
                    return goDepth(child, line, column);
                }
            }
        }
        return block;
    }

    /**
     * Basic test if we have direct cycle to this declaration
     */
    public static boolean leadsToCycle(@Nullable String name, @Nonnull IScope scope,
            @Nonnull MethodAccess declaration) {
        Objects.requireNonNull(declaration);
        Objects.requireNonNull(scope);
        // A null usage list means no known usages, so there is no cycle.
        List<RefUsage> refUsages = scope.allUsages(name);

        if (refUsages == null) {
            return false;
        }
        String declaredName = declaration.declaration().getName();

        for (RefUsage refUsage : refUsages) {
            // A usage counts only when its name and base are set and it calls the declared method.
            // It is a cycle when the usage's name is the completed name, or when its base is that
            // name and its name equals the actual name of the declaration's root reference.
            if (refUsage.name != null && refUsage.base != null
                    && refUsage.method.equals(declaredName)) {
                if (refUsage.name.equals(name)) {
                    return true;
                } else if (refUsage.base.equals(name)) {
                    IAccessOption root = declaration.root();
                    if (root instanceof RefAccess) {
                        RefAccess refAccess = (RefAccess) root;
                        if (refUsage.name.equals(refAccess.actualName())) {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    private static List<RatedOption> retainCycles(List<RatedOption> methodsAccesses,
            InstanceAccessCollector instanceAccessCollector) {
        List<RatedOption> toRemove = new ArrayList<>();
        ExecutableInvocationContext invocationContext = instanceAccessCollector.context();

        // Same one-based shift as in retainRepeations.
        int currentLine = invocationContext.scope().getCurrentLine() + 1;
        int currentColumn = invocationContext.scope().getCurrentColumn() + 1;

        LocalFileData localFileData = instanceAccessCollector.getLocalFileData();
        FlowVisitorAdapter flowVisitorAdapter = localFileData.getFlowVisitorAdapter();
        if (flowVisitorAdapter == null) {
            return toRemove;
        }

        // Unlike getPositions, this searches the whole call list, not only the calls in the
        // cursor's block.
        List<Position> astMethods = flowVisitorAdapter.getAstMethods();

        boolean replaced = false;
        Position currentPosition = new Position(currentLine, currentColumn, 0, 0, null);
        int position = Collections.binarySearch(astMethods, currentPosition,
                positionComparator());
        // Same insertion-point arithmetic as in getPositions, yielding the last call starting
        // before the cursor, or -1.
        if (position < 0) {
            position = -position - 2;
        }
        for (; position >= 0; position--) {
            int endLine = astMethods.get(position).getEndLine();
            int endColumn = astMethods.get(position).getEndColumn();
            if (endLine > currentLine || endLine == currentLine && endColumn > currentColumn) {
                Node astNode = astMethods.get(position).getAstNode();
                String baseName = instanceAccessCollector.context().getBaseName();
                if (baseName == null || astNode.toString()
                        .startsWith(instanceAccessCollector.context().getBaseName())) {
                    // enclosing call found: visit each access in its place

                    replaced = true;

                    for (RatedOption ratedOption : methodsAccesses) {
                        MethodAccess mc = (MethodAccess) ratedOption.getOption();
                        // Each option gets a new visitor, so the flow graph built for one option
                        // is separate from the next.
                        FlowVisitorWithOptions cloneVisitor = new FlowVisitorWithOptions(
                                invocationContext, mc, astNode);
                        cloneVisitor.setMa(mc);
                        if (localFileData.getBlockStmt() != null) {
                            cloneVisitor.visit(localFileData.getBlockStmt(),
                                    new ArgContainer());
                        } else {
                            cloneVisitor.visit(localFileData.getUnit(), new ArgContainer());
                        }
                        // Cycles are searched starting from the method node the visitor built for
                        // this access.
                        DataNode method = cloneVisitor.getMethodNode();

                        Map<Cycle<String>, List<List<DataNode>>> cycles =
                                getCyclesMap(method, cloneVisitor, mc, currentPosition);

                        if (hasGoodCycle(method, cycles)) {
                            toRemove.add(ratedOption);
                        }

                    }
                    // Only the nearest enclosing call is used; if none matched, replaced stays
                    // false and the fallback below runs.
                    break;
                }
            }
        }
        if (!replaced) {
            // no enclosing call: visit each access at the cursor position instead

            for (RatedOption ratedOption : methodsAccesses) {
                MethodAccess mc = (MethodAccess) ratedOption.getOption();
                FlowVisitorWithOptions cloneVisitor =
                        new FlowVisitorWithOptions(invocationContext, mc, null);

                // Without an enclosing call node, only the cursor position is given to the
                // visitor.
                cloneVisitor.setPosition(currentPosition.getLine(), currentPosition.getColumn());

                if (localFileData.getBlockStmt() != null) {
                    cloneVisitor.visit(localFileData.getBlockStmt(), new ArgContainer());
                } else {
                    cloneVisitor.visit(localFileData.getUnit(), new ArgContainer());
                }
                // The access itself is visited after the surrounding code, before its method node
                // is read.
                cloneVisitor.visit(mc, new ArgContainer());
                DataNode method = cloneVisitor.getMethodNode();

                Map<Cycle<String>, List<List<DataNode>>> cycles =
                        getCyclesMap(method, cloneVisitor, mc, currentPosition);

                if (hasGoodCycle(method, cycles)) {
                    toRemove.add(ratedOption);
                }

            }

        }
        return toRemove;
    }

    /**
     * True when any cycle found is invalid per CycleSolver, or, for a method whose simple name
     * passes Utils.containsPure, when any cycle was found at all. An empty map always gives false.
     */
    private static boolean hasGoodCycle(DataNode method,
            Map<Cycle<String>, List<List<DataNode>>> cycles) {
        return cycles.keySet().stream()
                .anyMatch(c -> !CycleSolver.isValid(c)
                        || Utils.containsPure(method.getSimpleName()));
    }

    private static Map<Cycle<String>, List<List<DataNode>>> getCyclesMap(DataNode targetMethod,
            FlowVisitorWithOptions flowVisitorAdapter, MethodAccess startMethod,
            Position currentPosition) {
        // The first search looks for minimal cycles from the target method back to itself, with
        // the path and the used set both starting at it.
        LinkedList<DataNode> curProd = new LinkedList<>();
        curProd.add(targetMethod);
        Set<DataNode> used = new HashSet<>();
        used.add(targetMethod);
        HashMap<Cycle<String>, List<List<DataNode>>> cycles = new HashMap<>();
        CycleAnalyser.findMinCycle(CycleAnalyser::getType, cycles, targetMethod, targetMethod,
                curProd, used);

        // For names passing containsPure that have a known base name, the base variable read at
        // the cursor becomes the method's scope. A further search then starts from each argument
        // read there, and every search adds to the same map.
        if (Utils.containsPure(targetMethod.getSimpleName())
                && flowVisitorAdapter.getBaseName() != null) {
            // The read position is a zero-width range at the cursor.
            DataNode baseNode = flowVisitorAdapter.getNode(
                    new NodeKey(flowVisitorAdapter.getBaseName(), NodeKind.VARIABLE),
                    AccessType.READ, Optional.of(new Range(
                            new com.github.javaparser.Position(currentPosition.getLine(),
                                    currentPosition.getColumn()),
                            new com.github.javaparser.Position(currentPosition.getLine(),
                                    currentPosition.getColumn()))),
                    null);
            targetMethod.setScope(baseNode);

            List<IAccessOption> arguments = startMethod.args();
            for (IAccessOption argOption : arguments) {
                DataNode argNode = flowVisitorAdapter.getNode(new NodeKey(argOption.toString(), NodeKind.VARIABLE),
                        AccessType.READ, Optional.of(new Range(
                                new com.github.javaparser.Position(currentPosition.getLine(),
                                        currentPosition.getColumn()),
                                new com.github.javaparser.Position(currentPosition.getLine(),
                                        currentPosition.getColumn()))),
                        null);
                // A fresh path and used set for each argument keep the nodes visited for one
                // argument from blocking the search for the next.
                curProd = new LinkedList<>(Arrays.asList(targetMethod, argNode));
                used = new HashSet<>(curProd);
                CycleAnalyser.findMinCycle(CycleAnalyser::getType, cycles, argNode, targetMethod,
                        curProd, used);
            }

        }
        return cycles;
    }

    /**
     * Orders by line, then column, so (3,5) comes before (3,9), which comes before (4,1); plain
     * subtraction suffices for non-negative line and column values.
     */
    private static Comparator<Position> positionComparator() {
        return (x, y) -> x.getLine() == y.getLine() ? x.getColumn() - y.getColumn()
                : x.getLine() - y.getLine();
    }

}
