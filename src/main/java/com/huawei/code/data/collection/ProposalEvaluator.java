/*
 * Turns one proposed method call for an invocation site into a record of numeric and categorical
 * features, filling either a typed or an unknown-type feature class. Both conversion methods copy
 * the proposal's rating, complexity and argument count, and mark success when the site is a
 * MethodUse whose actual method name matches. They also score every argument: the options for that
 * argument's text are filtered to references, paired with positional argument-value info and
 * passed to the reference estimator, whose output is stored with the argument's type kind and
 * origin. getType classifies type names, using the optional local bundle to pick out project
 * types.
 */
package com.huawei.code.data.collection;

import com.huawei.code.complete.bundle.ArgValueInfoProvider;
import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.bundle.ParamEnchantmentData;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.context.parameters.Options;
import com.huawei.code.complete.features.ProposalEvaluationFeatures;
import com.huawei.code.complete.features.ProposalEvaluationFeaturesUnknownType;
import com.huawei.code.complete.features.ReferenceSelectionFeatures;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.complete.suggestions.impl.RefEstimatorEngine;
import com.huawei.code.data.collection.services.MethodUse;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ProposalEvaluator {
    /**
     * May be null; getType then never reports USER.
     */
    protected LocalBundleManager localBundleManager;

    public ProposalEvaluator(@Nullable LocalBundleManager localBundleManager) {
        this.localBundleManager = localBundleManager;
    }

    public ProposalEvaluationFeatures toFeatures(@Nonnull ExecutableInvocationContext use, @Nonnull MethodAccess methodAccess, @Nonnull RatedOption score, double maxRating, double minComplexity) {
        Objects.requireNonNull(score);
        Objects.requireNonNull(methodAccess);
        Objects.requireNonNull(use);
        ProposalEvaluationFeatures features = new ProposalEvaluationFeatures();
        IScope scope = use.scope();
        // A match of names alone sets successFull; argument agreement is checked separately at the
        // end.
        if(use instanceof MethodUse && methodAccess.declaration().getName().equals(((MethodUse) use).methodName)) {
            features.successFull = true;
        }
        if (score.getData() != null) {
            // The rating's attached data must be a ParamEnchantmentData.Stat here, or the cast
            // throws ClassCastException.
            ParamEnchantmentData.Stat st = (ParamEnchantmentData.Stat) score.getData();
            features.with = st.with;
            features.without= st.without;
            features.all = st.all;
        }
        features.isBaseStatic = methodAccess instanceof StaticCallAccess;
        // Both kinds come from getType: a declaring class java.lang.String gives STRING, and a
        // result of void gives VOID.
        features.baseType = getType(methodAccess.declaration().declaringClass().getName());
        features.parameterCount = methodAccess.args().size();
        features.resultType = getType(use.getResultType());
        features.score = score.getRating();
        features.originalScore = score.getOriginalRating();
        features.maxScore = maxRating;
        features.complexity = methodAccess.complexity();
        features.minComplexity = minComplexity;
        List<IAccessOption> args = methodAccess.args();
        int num = 0;
        for (IAccessOption o : args) {
            // Only reference options for this argument's text are passed on; rated options of
            // other kinds are filtered out.
            List<RatedOption> ratedOptions = Options.getInstance().getOption(o.toString()).stream().filter(x -> x.getOption() instanceof RefAccess).collect(Collectors.toList());

            // Looked up for each argument, always for the same declaration. When it is null, every
            // argument gets null value info; otherwise num, the argument's position, is the key.
            Map<Integer, ArgumentValuesInfo> info =  ArgValueInfoProvider.getInstance().info(methodAccess.declaration());

            ArgumentValuesInfo argumentValuesInfo = info != null ? info.get(num) : null;

            ReferenceSelectionFeatures sf =
                ReferenceSelectionFeatures.createOption(use, this, ratedOptions, argumentValuesInfo, o.resultType(), o.toString(), false);
            num++;
            features.argFeatures.add(extractArgFeatures(o, scope, RefEstimatorEngine.getInstance().infer(sf)));
        }

        // allSuccessFull is set only when the real call has as many arguments as the proposal;
        // otherwise it keeps its default.
        if(use instanceof MethodUse && ((MethodUse) use).argNames.length == methodAccess.args().size()){
            boolean allSuccesffull = isAllSuccesfull((MethodUse) use, args);
            // Needs both the method name and every argument to match.
            features.allSuccessFull = allSuccesffull && features.successFull;
        }
        return features;
    }

    /**
     * Same flow as toFeatures, but with no base type, result type or static flag. The rating data
     * must be a Double here, and it is copied into rating.
     */
    ProposalEvaluationFeaturesUnknownType toFeaturesUnknownType(ExecutableInvocationContext use, MethodAccess methodAccess, RatedOption score, double maxRating, double minComplexity) {
        ProposalEvaluationFeaturesUnknownType features = new ProposalEvaluationFeaturesUnknownType();
        IScope scope = use.scope();
        if(use instanceof MethodUse && methodAccess.declaration().getName().equals(((MethodUse) use).methodName)) {
            features.successFull = true;
        }
        if (score.getData() != null) {
            features.rating = (Double) score.getData();
        }
        features.parameterCount = methodAccess.args().size();

        features.score = score.getRating();
        features.originalScore = score.getOriginalRating();
        features.maxScore = maxRating;
        features.complexity = methodAccess.complexity();
        features.minComplexity = minComplexity;
        List<IAccessOption> args = methodAccess.args();
        int num = 0;
        for (IAccessOption o : args) {
            List<RatedOption> ratedOptions = Options.getInstance().getOption(o.toString()).stream().filter(x -> x.getOption() instanceof RefAccess).collect(Collectors.toList());

            Map<Integer, ArgumentValuesInfo> info =  ArgValueInfoProvider.getInstance().info(methodAccess.declaration());

            ArgumentValuesInfo argumentValuesInfo = info != null ? info.get(num) : null;

            ReferenceSelectionFeatures sf = ReferenceSelectionFeatures.createOption(use, this, ratedOptions, argumentValuesInfo, o.resultType(), o.toString(), false);
            num++;
            features.argFeatures.add(extractArgFeatures(o, scope, RefEstimatorEngine.getInstance().infer(sf)));
        }

        if(use instanceof MethodUse && ((MethodUse) use).argNames.length == methodAccess.args().size()){
            boolean allSuccesffull = isAllSuccesfull((MethodUse) use, args);
            features.allSuccessFull = allSuccesffull && features.successFull;
        }
        return features;
    }

    /**
     * Compares the proposal's argument texts with the recorded names position by position and
     * stops at the first mismatch. Any string literal matches any literal, and a plain name also
     * matches the recorded name with a this. prefix. Args x and "a" against names this.x and "b"
     * give true, while x against y gives false, and differing lengths give false. Each argument
     * text must be non-empty, since its first character is read, and so must a recorded name
     * paired with a literal.
     */
    public static boolean isAllSuccesfull(@Nonnull MethodUse use, @Nonnull List<IAccessOption> args) {
        Objects.requireNonNull(use);
        Objects.requireNonNull(args);
        boolean allSuccesffull = true;
        if(args.size() == use.argNames.length) {
            for(int i = 0; i < args.size(); i++) {
                String s = args.get(i).toString();
                String argName = use.argNames[i];
                if(s.charAt(0) == '"') {
                    if(argName.charAt(0) != '"') {
                        allSuccesffull = false;
                        break;
                    }
                } else if(!s.equals(argName)) {
                    if(!("this." + s).equals(argName)) {
                        allSuccesffull = false;
                        break;
                    }
                }
            }
        } else {
            allSuccesffull = false;
        }
        return allSuccesffull;
    }

    /**
     * nnEstimate holds the estimator's output for this argument, argTypeKind classifies its result
     * type, and type tells where the value comes from.
     */
    private ProposalEvaluationFeatures.ArgFeatures extractArgFeatures(IAccessOption o, IScope scope, float infer) {
        ProposalEvaluationFeatures.ArgFeatures features = new ProposalEvaluationFeatures.ArgFeatures();
        features.argTypeKind = getKind(o);
        features.type = getArgType(o, scope);
        features.nnEstimate = infer;
        return features;
    }

    private ProposalEvaluationFeatures.ArgType getArgType(IAccessOption o, IScope scope) {
        if (o instanceof RefAccess) {
            // A name the scope cannot classify is treated as a field.
            IScope.ReferenceKind kind = scope.getReferenceKind(o.toString());
            if (kind == null) {
                kind = IScope.ReferenceKind.FIELD;
            }
            switch (kind) {
                case FIELD:
                    return ProposalEvaluationFeatures.ArgType.FIELD;
                case PARAMETER:
                    return ProposalEvaluationFeatures.ArgType.PARAMETER;
                case LOCAL:
                    return ProposalEvaluationFeatures.ArgType.LOCAL;
                case NO_ARG_METHOD:
                    return ProposalEvaluationFeatures.ArgType.NO_ARG;
                // Any other reference kind throws IllegalStateException.
                default:
                    throw new IllegalStateException();
            }

        } else if (o instanceof NewAccess) {
            return ProposalEvaluationFeatures.ArgType.NEW;
        } else if(o instanceof MethodAccess) {
            return ProposalEvaluationFeatures.ArgType.METHOD;
        } else {
            return ProposalEvaluationFeatures.ArgType.OTHER;
        }
    }

    private ProposalEvaluationFeatures.TypeKind getKind(IAccessOption o) {
        return getType(o.resultType());
    }

    /**
     * Checks run in order and the first match wins. Null gives UNKNOWN, and void gives VOID. Any
     * name with a bracket gives ARRAY, java.lang.String[] included. A name without a dot, such as
     * int, gives SIMPLE, and then java.lang.String gives STRING.
     */
    public ProposalEvaluationFeatures.TypeKind getType(@Nullable String type) {
        if (type == null) {
            return ProposalEvaluationFeatures.TypeKind.UNKNOWN;
        }
        if (type.equals("void")) {
            return ProposalEvaluationFeatures.TypeKind.VOID;
        }
        if (type.indexOf('[') != -1) {
            return ProposalEvaluationFeatures.TypeKind.ARRAY;
        } else {
            if (type.indexOf('.') == -1) {
                return ProposalEvaluationFeatures.TypeKind.SIMPLE;
            } else if (type.equals("java.lang.String")) {
                return ProposalEvaluationFeatures.TypeKind.STRING;
            } else if (Types.isSimple(type)) {
                return ProposalEvaluationFeatures.TypeKind.OTHER_SIMPLE;
            } else if (localBundleManager != null && localBundleManager.types().contains(type)) {
                return ProposalEvaluationFeatures.TypeKind.USER;
            } else if (Types.isJDKType(type)) {
                return ProposalEvaluationFeatures.TypeKind.JAVA;
            } else {
                return ProposalEvaluationFeatures.TypeKind.LIB;
            }
        }
    }
}
