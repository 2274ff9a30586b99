/*
 * One model sample: the fields marked In are the inputs (a probability, a word vector, a package
 * distance and five context flags), and the single Out field, rank, is the value to learn or
 * predict.
 */
package com.huawei.code.types;

import com.huawei.musket.core.extractors.annotations.In;
import com.huawei.musket.core.extractors.annotations.Out;

import java.io.Serializable;

public class L2TypeRankerSample implements Serializable {
    private static final long serialVersionUID = 3987501241436958927L;

    @In public double probability;
    @In public double[] wordVector;
    @In public double packageDist;

    @In public boolean isInBody = false;
    @In public boolean isInMemberType = false;
    @In public boolean isInParamType = false;
    @In public boolean isInGenerics = false;
    @In public boolean standardType = false;

    @Out public double rank;

    public double getProbability(){
        return this.probability;
    }

}
