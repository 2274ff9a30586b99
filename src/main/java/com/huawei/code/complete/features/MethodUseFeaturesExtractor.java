/*
 * Builds a CompactedCallInfo for one invocation context against the call statistics of a single
 * type. For every method name the statistics know, calculateFlags produces a short bit mask that
 * compares that method with the context: result name, enclosing method, usages of the base name,
 * setter and getter names, argument candidates in scope, nested calls, return statements and
 * assignment type. Flags keep names() order, so flags[i] belongs to names().get(i), and the index
 * of the method actually invoked becomes the output label. Every consider helper takes the mask so
 * far and returns it with extra bits ORed in.
 */
package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.IClassCallStatistics;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.data.collection.services.MethodUse;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * This class compute features
 */
public class MethodUseFeaturesExtractor {

    /**
     * Feature bits of the mask; the highest, SET_CLEAR_NAME_MATCH, is 1 << 13 = 8192, so every bit
     * fits in 14 bits and the cast to short keeps the value non-negative.
     */
    private static final int MATCH_NAME_WITH_PARENT_METHOD = 0b0000000001;

    private static final int MATCH_RETURN_TYPE = 0b00010;
    private static final int MATCH_ASSIGN_TYPE = 0b00100;
    private static final int MATCH_ARG_TYPE = 0b001000;
    private static final int USED_IN_CONTEXT = 0b010000;

    private static final int SET_NAME_MATCH = 0b0000100000;
    private static final int HAS_ARG_TYPES = 0b0001000000;
    private static final int HAS_ARG_TYPES_NOT_USED = 0b0010000000;
    private static final int HAS_LOCALS_WITH_GOOD_TYPES = 0b0100000000;
    private static final int HAS_LOCALS_NOT_USED = 0b1000000000;
    private static final int HAS_ARGS = 0b10000000000;
    private static final int NAME_GOOD_MATCH = 0b100000000000;
    private static final int GET_NAME_MATCH = 0b1000000000000;
    private static final int SET_CLEAR_NAME_MATCH = 1 << 13;


    /**
     * Gets all known features for one reference node
     *
     * @param use        reference node
     * @param resolve    class call statistics for some known java type
     * @param typeIndex  index of type in index of known java types
     * @return calculated feature
     */
    public static CompactedCallInfo getCompactedUse(@Nonnull ExecutableInvocationContext use,
                                                    @Nonnull IClassCallStatistics resolve, int typeIndex) {
        Objects.requireNonNull(use);
        Objects.requireNonNull(resolve);
        final List<String> names = resolve.names();
        // Stays -1 when the context is not a MethodUse or its method name is not among the
        // statistics' names.
        int index = -1;
        if (use instanceof MethodUse) {
            index = names.indexOf(((MethodUse) use).methodName);
        }
        // One flag per known name, in the same order as names().
        final short[] flags = new short[names.size()];
        int position = 0;
        // Stays null for non-MethodUse contexts, which makes considerNestedCall set MATCH_ARG_TYPE
        // for any nested call.
        MethodUsageFeatures ownStat = null;
        if (use instanceof MethodUse) {
            ownStat = resolve.get(((MethodUse) use).methodName);
        }
        for (String name : names) {
            final MethodUsageFeatures methodStatistics = resolve.get(name);
            flags[position] = calculateFlags(methodStatistics, use, ownStat);
            ++position;
        }
        // The context's kind becomes the CompactedCallInfo kind; indices above 127 wrap when cast
        // to byte.
        return new CompactedCallInfo(use.context(), typeIndex, (byte) index, flags);
    }

    /**
     * Bits are only ever ORed, so the order of the helper calls does not change the result.
     */
    private static short calculateFlags(MethodUsageFeatures methodStatistics, ExecutableInvocationContext use,
                                        MethodUsageFeatures ownStat) {
        int result = 0;
        final String method = methodStatistics.method();
        if (isGoodMatch(use.getResultName(), method)) {
            result |= NAME_GOOD_MATCH;
        }
        if (StringUtils.equals(use.scope().getMethodName(), method)) {
            result |= MATCH_NAME_WITH_PARENT_METHOD;
        }
        result = considerMethod(use, method, use.scope().usages(use.getBaseName()), result);
        final Set<String> oftenTypes = methodStatistics.oftenTypes();
        result = considerSetter(use, oftenTypes, method, result);
        result = considerGetter(method, result);
        result = considerArgTypes(methodStatistics, use, result);
        result = considerNestedCall(use, ownStat, oftenTypes, result);
        result = considerReturnStatement(use, oftenTypes, result);

        // MATCH_ASSIGN_TYPE needs a non-empty result type that is not "void" and is among the
        // method's often types.
        if (use.getResultType() != null && use.getResultType().length() > 0
                && !use.getResultType().equals("void") && oftenTypes.contains(use.getResultType())) {
            result |= MATCH_ASSIGN_TYPE;
        }

        return (short) result;
    }

    /**
     * Strips a leading "this." and then matches case-insensitively, e.g. result "count" against
     * "getCount" matches through the suffix rule because its length 5 exceeds 4, while "Name"
     * against "getName" does not.
     */
    private static boolean isGoodMatch(String resultName, String methodName) {
        if (resultName == null || resultName.length() == 0) return false;
        if (resultName.startsWith("this.")) resultName = resultName.substring(5);
        if(StringUtils.equalsIgnoreCase(resultName, methodName)) return true;
        if(methodName.startsWith("get") && StringUtils.equalsIgnoreCase("get", resultName)) return true;
        if(methodName.startsWith("is") && StringUtils.equalsIgnoreCase("is", resultName)) return true;
        if((resultName.length() > 4 && StringUtils.endsWithIgnoreCase(methodName, resultName))) return true;
        return false;
    }

    /**
     * Examines argument positions 0 through the typical argument count inclusive, e.g. typical
     * count 2 looks up positions 0, 1 and 2. For each position it looks up scope names whose type
     * fits, once across all reference kinds and once among locals, and a candidate with no usages
     * marks the matching "not used" flag.
     */
    private static int considerArgTypes(MethodUsageFeatures methodStatistics, ExecutableInvocationContext use, int result) {
        final int typicalArgumentCount = methodStatistics.getTypicalArgumentCount();
        boolean hasTypes = false;
        boolean hasNotUsed = false;
        boolean hasLocals = false;
        boolean hasLocalsNotUsed = false;
        for (int i = 0; i < typicalArgumentCount + 1; ++i) {
            Set<String> argTypes = methodStatistics.getArgTypes(i);
            List<String> proposedNames = use.scope().lookup(argTypes, null);
            List<String> localNames = use.scope().lookup(argTypes, null, IScope.ReferenceKind.LOCAL);
            for (String name : proposedNames) {
                hasTypes = true;
                if (use.scope().usages(name).isEmpty()) {
                    hasNotUsed = true;
                }
            }
            for (String name : localNames) {
                hasLocals = true;
                if (use.scope().usages(name).isEmpty()) {
                    hasLocalsNotUsed = true;
                }
            }
        }
        // HAS_ARGS depends only on the typical count, not on whether any candidate was found.
        if (typicalArgumentCount > 0) {
            result |= HAS_ARGS;
        }
        if (hasTypes) {
            result |= HAS_ARG_TYPES;
        }
        if (hasNotUsed) {
            result |= HAS_ARG_TYPES_NOT_USED;
        }
        if (hasLocals) {
            result |= HAS_LOCALS_WITH_GOOD_TYPES;
        }
        if (hasLocalsNotUsed) {
            result |= HAS_LOCALS_NOT_USED;
        }
        return result;
    }

    /**
     * Only nested calls count: with no own statistics the bit is set outright, otherwise it needs
     * a non-null, non-"void" type shared by both often-type sets.
     */
    private static int considerNestedCall(ExecutableInvocationContext use, MethodUsageFeatures ownStat, Set<String> oftenTypes, int result) {
        if (use.isInNestedCall()) {
            if (ownStat != null) {
                Set<String> ownTypes = ownStat.oftenTypes();
                for (String type : ownTypes) {
                    if (oftenTypes.contains(type)) {
                        if (type != null && !type.equals("void")) {
                            result |= MATCH_ARG_TYPE;
                        }
                    }
                }
            } else {
                result |= MATCH_ARG_TYPE;
            }
        }

        return result;
    }

    /**
     * Sets MATCH_RETURN_TYPE inside a return statement when the enclosing method's resolved return
     * type is among the often types and is neither null nor "void".
     */
    private static int considerReturnStatement(ExecutableInvocationContext use, Set<String> oftenTypes,
                                               int result) {
        if (use.isInReturnStatement()) {
            String rtype = use.scope().getResolvedMethodReturnType();
            if (oftenTypes.contains(rtype)) {
                if (rtype != null && !rtype.equals("void")) {
                    result |= MATCH_RETURN_TYPE;
                }
            }
        }

        return result;
    }

    /**
     * Any name starting with "set" gets SET_CLEAR_NAME_MATCH; SET_NAME_MATCH also needs a "set"
     * reference in scope and a result type that is null, "void" or an often type.
     */
    private static int considerSetter(ExecutableInvocationContext use, Set<String> oftenTypes, String method, int result) {
        if (method.startsWith("set")) {
            if (use.scope().hasReference("set")) {
                if (use.getResultType() == null || use.getResultType().equals("void") || oftenTypes.contains(use.getResultType())) {
                    result |= SET_NAME_MATCH;
                }
            }
            result |= SET_CLEAR_NAME_MATCH;
        }
        return result;
    }

    private static int considerGetter(String method, int result) {
        if (method.startsWith("get")) {
            result |= GET_NAME_MATCH;
        }
        return result;
    }

    /**
     * Marks methods already called on the same base name; for a MethodUse the invoked method
     * itself counts only when the call is a repeat, so the current call alone does not flag its
     * own method. Null usages leave the mask unchanged.
     */
    private static int considerMethod(ExecutableInvocationContext use, String method, Set<String> usages, int result) {
        if (usages != null) {
            if (usages.contains(method)) {
                if (use instanceof MethodUse) {
                    if (!method.equals(((MethodUse) use).methodName) || ((MethodUse) use).isRepeat) {
                        result |= USED_IN_CONTEXT;
                    }
                } else {
                    result |= USED_IN_CONTEXT;
                }
            }
        }
        return result;
    }

}
