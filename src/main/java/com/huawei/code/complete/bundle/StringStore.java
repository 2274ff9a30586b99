/*
 * Abstract lookup from an integer number to a string.
 */
package com.huawei.code.complete.bundle;

public abstract class StringStore {
    abstract String get(int num);
}
