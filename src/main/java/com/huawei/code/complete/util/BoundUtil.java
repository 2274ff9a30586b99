/*
 * Guards that return the argument unchanged, or throw IndexOutOfBoundsException when it is
 * negative; zero passes.
 */
package com.huawei.code.complete.util;

public class BoundUtil {
    public static int checkIndex(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }
        return index;
    }

    public static float checkPositive(float n) {
        if (n < 0) {
            throw new IndexOutOfBoundsException();
        }
        return n;
    }
}
