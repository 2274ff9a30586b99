/*
 * Counterpart of ProposalEvaluationFeatures without resultType, baseType and isBaseStatic, adding
 * a rating input and reusing ProposalEvaluationFeatures.ArgFeatures for each argument.
 */
package com.huawei.code.complete.features;

import com.huawei.musket.core.extractors.annotations.In;
import com.huawei.musket.core.extractors.annotations.Len;
import com.huawei.musket.core.extractors.annotations.Out;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProposalEvaluationFeaturesUnknownType implements Serializable {
    private static final long serialVersionUID = -7298012192203632497L;
    @In
    public int parameterCount;


    @In
    @Len(2)
    public List<ProposalEvaluationFeatures.ArgFeatures> argFeatures = new ArrayList<>();
    @In
    public double score;
    @In
    public double originalScore;
    @In
    public int num = 0;
    @Out
    public boolean successFull;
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
    @In
    public double rating;


}
