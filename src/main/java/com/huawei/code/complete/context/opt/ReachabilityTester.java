/*
 * Runs InstanceAccessCollectorOpt for a target type in a given scope, rates the options with
 * SuggestionService, and summarises them in a PathOptions record. The flags show whether static
 * methods, constructors, references and completed calls exist and whether call arguments are only
 * references or literals. Numeric fields hold the shortest static-rooted and other chain lengths,
 * plus the highest rating.
 */
package com.huawei.code.complete.context.opt;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.options.IConstructorAccess;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.complete.suggestions.impl.SuggestionService;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class ReachabilityTester {
    private final BundleManager manager;
    protected InstanceAccessCollectorOpt collector;

    /**
     * Mutable summary record. Flags start false, maxScore starts at 0.0, and the minimum lengths
     * start at Integer.MAX_VALUE, which stays when no chain of that kind is found.
     */
    public static class PathOptions {
        public boolean hasStaticMethods;
        public boolean hasConstructor;
        public boolean hasDefaultConstructor;
        public boolean hasCompleteConstructor;
        public boolean hasCompleteConstructorWithGoodArgs;
        public boolean hasReferences;

        public boolean hasCompleteMethod;
        public boolean hasCompletemethodWithGoodArgs;

        /**
         * Lengths count every option in a chain, the last access included.
         */
        public int minStaticLength = Integer.MAX_VALUE;
        public int minDirectLenth = Integer.MAX_VALUE;

        public double maxScore;
    }

    public ReachabilityTester(@Nullable BundleManager manager) {
        this.manager = manager;
    }

    /**
     * Needs a non-null manager to resolve the name, and throws NullPointerException otherwise.
     */
    PathOptions getOptions(IScope scope, String targetType) {
        Objects.requireNonNull(manager);

        return getOptions(scope, manager.resolve(targetType));
    }

    PathOptions getOptions(IScope scope, IClassDeclaration target) {

        // A fresh collector per call, with a context that carries only the scope and the result
        // type.
        InstanceAccessCollectorOpt opt = new InstanceAccessCollectorOpt(scope, manager);
        opt.setContext(ExecutableInvocationContext.builder().withScope(scope).withResultType(target.getName()).create());


        List<IAccessOption> options = opt.options(target);

        MethodDeclaration[] methods = target.getMethods();

        PathOptions pathOptions = new PathOptions();

        // hasStaticMethods comes from the target's declared non-private static methods, regardless
        // of which options were found.
        for (MethodDeclaration m : methods) {
            if (m.isStatic() && !m.isPrivate()) {
                pathOptions.hasStaticMethods = true;
            }
        }

        List<RatedOption> rated = SuggestionService.rateAndScore(options, null, target.getName(), opt, false, true);

        for (RatedOption option : rated) {
            IAccessOption accessOption = option.getOption();
            if (accessOption instanceof RefAccess) {
                pathOptions.hasReferences = true;
            }
            // hasCompleteConstructorWithGoodArgs depends only on the argument kinds checked by
            // hasBadArgs, and a NewAccess with no arguments counts as good.
            if (accessOption instanceof IConstructorAccess) {
                pathOptions.hasConstructor = true;
                if (accessOption.isCompleted()) {
                    pathOptions.hasCompleteConstructor = true;
                }
                if (accessOption instanceof NewAccess) {
                    NewAccess newAccess = (NewAccess) accessOption;
                    if (newAccess.isCompleted() && newAccess.args().isEmpty()) {
                        pathOptions.hasDefaultConstructor = true;
                    }
                    boolean hasBadArgs = hasBadArgs(newAccess);
                    if (!hasBadArgs) {
                        pathOptions.hasCompleteConstructorWithGoodArgs = true;
                    }
                }
            } else if (accessOption instanceof MethodAccess) {
                MethodAccess ma = (MethodAccess) accessOption;
                boolean hasBadArgs = hasBadArgs(ma);
                if (!hasBadArgs) {
                    pathOptions.hasCompletemethodWithGoodArgs = true;
                }
                if (ma.isCompleted()) {
                    pathOptions.hasCompleteMethod = true;
                }

                int level = 0;
                boolean isStatic = false;

                // Counts the options from the access up through its parents, and isStatic ends up
                // describing the root. For example, a static call followed by two calls gives
                // level 3 with isStatic true, so minStaticLength becomes 3.
                IAccessOption parent = accessOption;
                while (parent != null) {
                    isStatic = parent instanceof StaticCallAccess;
                    level++;
                    parent = parent.parent();
                }
                if (isStatic) {
                    pathOptions.minStaticLength =
                            Math.min(pathOptions.minStaticLength, level);
                } else {
                    pathOptions.minDirectLenth =
                            Math.min(pathOptions.minDirectLenth, level);
                }
            }


            // Because maxScore starts at 0.0, ratings below zero never show up here.
            pathOptions.maxScore = Math.max(pathOptions.maxScore, option.getRating());
        }


        return pathOptions;
    }

    /**
     * Returns true as soon as one argument is neither a RefAccess nor a LiteralAccess. A call with
     * no arguments returns false.
     */
    protected boolean hasBadArgs(MethodAccess ma) {
        boolean hasBadArgs = false;
        for (IAccessOption arg : ma.args()) {
            if (arg instanceof RefAccess || arg instanceof LiteralAccess) {
                //OK
            } else {
                hasBadArgs = true;
                break;
            }
        }
        return hasBadArgs;
    }
}
