package com.huawei.code.data.collection.diff;

import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionWithOrigin;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.ProposalEvaluator;
import com.huawei.code.data.collection.services.MethodUse;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the result of one completion prediction
 */
public class PredictionComparison implements Serializable {
    private int num;
    private boolean wasCorrect;
    private boolean wasFullyCorrect;

    private boolean nothingSuggested;
    private String[] arguments;
    private String base;
    private String methodName;
    private String resultType;

    private String suggestion;

    /**
     * Snapshots written by earlier runs are read back by update, so keep this value unless old
     * ".dat" files may stop loading.
     */
    private static final long serialVersionUID = -945792416110740630L;

    /**
     * constructor
     *
     * @param num        number of comparison
     * @param use        the method use that was made during data collection
     * @param suggestion the proposal that was computed
     */
    public PredictionComparison(int num, @Nonnull MethodUse use, @Nullable ISuggestion suggestion) {
        Objects.requireNonNull(use);
        // A null suggestion, or one without an origin, counts as nothing suggested and gets an
        // empty suggestion string. A suggestion with an origin that is not a method access is
        // neither correct nor marked as nothing suggested.
        if (suggestion instanceof ISuggestionWithOrigin) {
            ISuggestionWithOrigin or = (ISuggestionWithOrigin) suggestion;
            RatedOption origin = or.origin();
            if (origin != null && origin.getOption() instanceof MethodAccess) {
                MethodAccess access = (MethodAccess) origin.getOption();
                // Correctness compares the method name only, so any overload or declaring type
                // with that name counts as a hit.
                if (access.declaration().getName().equals(use.methodName)) {
                    wasCorrect = true;
                    // Full correctness is only checked after the name matched, so every fully
                    // correct entry is also correct.
                    if (ProposalEvaluator.isAllSuccesfull(use, access.args())) {
                        wasFullyCorrect = true;
                    }
                }
            }
            this.suggestion = suggestion.suggestionString();
        } else {
            this.suggestion = "";
            nothingSuggested = true;
        }
        this.methodName = use.methodName;
        // The array is shared with the method use, not copied, so later changes to it show up
        // here.
        this.arguments = use.argNames;
        this.base = use.getBaseType();
        this.resultType = use.getResultType();
        // This is the position in the owning list, and the diff pairs old and new entries by that
        // order.
        this.num = num;
    }

    /**
     * getter
     *
     * @return the number of this comparison
     */
    protected int getNum() {
        return num;
    }

    /**
     * setter
     *
     * @param num number of this comparison
     */
    protected void setNum(int num) {
        this.num = num;
    }

    /**
     * did the comparison predicted the real method name
     *
     * @return was it correctly predicted
     */
    protected boolean isWasCorrect() {
        return wasCorrect;
    }

    /**
     * s setter
     *
     * @param wasCorrect boolean result
     */
    protected void setWasCorrect(boolean wasCorrect) {
        this.wasCorrect = wasCorrect;
    }

    /**
     * getter
     *
     * @return was it correctly predicted in all arguments
     */
    boolean isWasFullyCorrect() {
        return wasFullyCorrect;
    }

    /**
     * setter
     *
     * @param wasFullyCorrect were all arguments correct
     */
    protected void setWasFullyCorrect(boolean wasFullyCorrect) {
        this.wasFullyCorrect = wasFullyCorrect;
    }

    /**
     * getter of info if this comparison returned no suggestion
     *
     * @return does this comparison return no suggestion
     */
    boolean isNothingSuggested() {
        return nothingSuggested;
    }

    /**
     * setter
     *
     * @param nothingSuggested should this comparison return no suggestion
     */
    protected void setNothingSuggested(boolean nothingSuggested) {
        this.nothingSuggested = nothingSuggested;
    }

    /**
     * getter
     *
     * @return argument names of the method call
     */
    protected String[] getArguments() {
        return arguments;
    }

    /**
     * setter
     *
     * @param arguments argument names of the method call
     */
    protected void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * getter
     *
     * @return the base type of the method call
     */
    protected String getBase() {
        return base;
    }

    /**
     * setter
     *
     * @param base the base type of the method call
     */
    protected void setBase(String base) {
        this.base = base;
    }

    /**
     * getter
     *
     * @return the method name the method call
     */
    protected String getMethodName() {
        return methodName;
    }

    /**
     * setter
     *
     * @param methodName the method name the method call
     */
    protected void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * getter
     *
     * @return the result type of the method call
     */
    protected String getResultType() {
        return resultType;
    }

    /**
     * setter
     *
     * @param resultType the result type of the method call
     */
    protected void setResultType(String resultType) {
        this.resultType = resultType;
    }

    /**
     * getter
     *
     * @return the computed suggestion
     */
    protected String getSuggestion() {
        return suggestion;
    }

    /**
     * setter
     *
     * @param suggestion the computed suggestion
     */
    protected void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * Equality ignores nothingSuggested and resultType; hashCode uses the same fields, so both
     * stay consistent.
     */
    @Override public boolean equals(@Nullable Object objct) {
        if (this == objct)
            return true;
        if (objct == null || getClass() != objct.getClass())
            return false;
        PredictionComparison that = (PredictionComparison) objct;
        if (num != that.num)
            return false;
        if (wasCorrect != that.wasCorrect)
            return false;
        if (wasFullyCorrect != that.wasFullyCorrect)
            return false;
        if (!Arrays.equals(arguments, that.arguments))
            return false;
        if (!Objects.equals(base, that.base))
            return false;
        if (!Objects.equals(methodName, that.methodName))
            return false;
        return Objects.equals(suggestion, that.suggestion);
    }

    @Override public int hashCode() {
        int result = num;
        result = 31 * result + (wasCorrect ? 1 : 0);
        result = 31 * result + (wasFullyCorrect ? 1 : 0);
        result = 31 * result + Arrays.hashCode(arguments);
        result = 31 * result + (base != null ? base.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (suggestion != null ? suggestion.hashCode() : 0);
        return result;
    }
}
