/*
 * Per-method usage counters for one type member, serializable and built on SimpleFeatures. The
 * integer counters hold how often a method was called in each kind of position, argsCount is a
 * histogram of call sites indexed by argument count, and argTypesInformation holds per-position
 * argument type records. getTypicalArgumentCount and argTypeStat reduce these into the values the
 * feature extractors read; oftenTypes and getArgTypes always return an empty set.
 */
package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.SimpleFeatures;
import com.huawei.code.complete.bundle.TypeUsageFeatures;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class MethodUsageFeatures extends SimpleFeatures implements Serializable {
    private static final long serialVersionUID = 2L;
    public int callCount;
    public int constructorCount;
    public int methodCount;
    public int repeatCount;
    public int firstCount;
    public int boolCount;
    public int finallyCount;
    public int nestedCount;
    public int rightAssignSide;
    public int inReturn;
    public int[] argsCount = new int[5];

    public TypeUsageFeatures.ArgumentsInfo argTypesInformation = new TypeUsageFeatures.ArgumentsInfo();

    public Set<String> oftenTypes() {
        return Collections.emptySet();

    }

    public String method() {
        return "asas";
    }

    public Set<String> getArgTypes(int i) {
        return Collections.emptySet();

    }


    /**
     * Returns the index of the largest argsCount entry; the strict comparison keeps the lowest
     * index on ties, and an all-zero array gives 0, e.g. {3,7,7,0,0} gives 1.
     */
    public int getTypicalArgumentCount() {
        int typicalCount = 0;
        int maxCount = 0;
        for (int i = 0; i < argsCount.length; ++i) {
            if (argsCount[i] > maxCount) {
                maxCount = argsCount[i];
                typicalCount = i;
            }
        }
        return typicalCount;
    }

    public static class ArgTypeStat {
        public final Map<String, Integer> types = new LinkedHashMap<>();
        int all;

        /**
         * Returns the type's count divided by all, or 0 when the type is absent or all is 0.
         */
        public double probability(@Nullable String type) {
            if (types.containsKey(type) && all > 0) {
                return types.get(type) / (double) all;
            }
            return 0;
        }
    }

    /**
     * Collects every record for argument position num, e.g. (num 1,"int",3) and (num 1,"long",1)
     * give all 4 and probability("int") 0.75; a repeated value overwrites its map count while all
     * still adds both.
     */
    public ArgTypeStat argTypeStat(int num) {
        ArgTypeStat result = new ArgTypeStat();
        for (TypeUsageFeatures.ArgRecord r : argTypesInformation) {
            if (r.num == num) {
                result.all += r.count;
                result.types.put(r.value, r.count);
            }
        }
        return result;
    }

}
