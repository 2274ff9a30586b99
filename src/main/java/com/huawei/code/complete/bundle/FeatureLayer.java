/*
 * Declares an empty public class with no fields or methods.
 */
package com.huawei.code.complete.bundle;

public class FeatureLayer {
}
