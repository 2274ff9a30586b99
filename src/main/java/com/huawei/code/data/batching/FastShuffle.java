/*
 * Builds a random permutation of 0..n-1: it fills the identity order, then walks down from the
 * end, swapping each slot with one drawn strictly below it by SecureRandom.
 */
package com.huawei.code.data.batching;

import java.security.SecureRandom;
import java.util.Random;

public class FastShuffle {
    static int[] generate(int n) {
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = i;
        }
        Random random = new SecureRandom();
        for (int i = n - 1; i > 0; i--) {
            int curIdx = random.nextInt(i); //from 0 to i - 1
            int tmp = result[i];
            result[i] = result[curIdx];
            result[curIdx] = tmp;
        }
        return result;
    }
}
