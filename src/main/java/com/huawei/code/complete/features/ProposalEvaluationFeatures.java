/*
 * Serializable feature record for one completion proposal, with per-argument details held in
 * ArgFeatures and type categories in TypeKind. Fields tagged @In are the record's inputs and the
 * two tagged @Out, successFull and allSuccessFull, its outputs. TypeKind is also used by
 * ReferenceSelectionFeatures and its builder.
 */
package com.huawei.code.complete.features;

import com.huawei.musket.core.extractors.annotations.In;
import com.huawei.musket.core.extractors.annotations.Len;
import com.huawei.musket.core.extractors.annotations.Out;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProposalEvaluationFeatures implements Serializable {
    private static final long serialVersionUID = 8527994959895081142L;
    @In
    public int parameterCount;

    public enum ArgType {
        NEW, PARAMETER, LOCAL, FIELD, BASE_METHOD, METHOD, OTHER, NO_ARG
    }

    /**
     * Features for one argument of a proposal; score is package-private while the other fields are
     * public.
     */
    public static class ArgFeatures implements Serializable {
        private static final long serialVersionUID = -820802289531094967L;
        @In
        public ArgType type;
        @In
        public TypeKind argTypeKind;
        @In
        public double nnEstimate;
        @In
        double score;
    }

    public enum TypeKind {
        STRING, UNKNOWN, VOID, ARRAY, USER, SIMPLE, OTHER_SIMPLE, LIB, JAVA
    }

    @In
    public TypeKind resultType;
    @In
    public TypeKind baseType;
    public boolean isBaseStatic;


    @In
    @Len(2)
    public List<ArgFeatures> argFeatures = new ArrayList<>();
    @In
    public double score;
    @In
    public double originalScore;
    @In
    public int num = 0;
    @Out
    public boolean successFull;
    @Out
    public boolean allSuccessFull;
    @In
    public double maxScore;
    @In
    public double complexity;
    @In
    public double minComplexity;
    @In
    public double with;
    @In
    public double without;
    @In
    public double all;


}
