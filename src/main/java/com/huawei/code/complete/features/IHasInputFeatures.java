package com.huawei.code.complete.features;

/**
 * Represents instance the may return input features for neural network
 */
public interface IHasInputFeatures {
}
