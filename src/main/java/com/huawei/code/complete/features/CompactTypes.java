/*
 * Holds a kind and flags; getInputFeatures always returns a zero-filled 30-by-1 matrix.
 */
package com.huawei.code.complete.features;

public class CompactTypes {

    protected short kind;
    protected short[] flags;

    public float[][] getInputFeatures() {
        return new float[30][1];
    }

}
