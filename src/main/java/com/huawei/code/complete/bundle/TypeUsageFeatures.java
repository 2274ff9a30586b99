/*
 * Usage counters and records for one type. These are plain int counters, lists of instantiation
 * and chain records, and per-method usage keyed by method name. merge gives back a fresh object,
 * building it by folding this and then the argument through the inherited Accessors merge. The
 * nested list types and record types are the element holders for those lists. Each record type
 * keeps a no-argument constructor next to the one that fills it.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.features.MethodUsageFeatures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TypeUsageFeatures
        extends SimpleFeatures
{
    /**
     * Counters start at zero and have no merge code of their own; they are combined only through
     * the Accessors merge.
     */
    public int nestedCount;
    public int extendsCount;
    public int fieldCount;
    public int assignCount;
    public int ifCount;
    public int finallyCount;
    public int localVariableCount;
    public int parameterCount;
    public int newCount;
    public int callBaseCount;
    public int totalCount;
    public int localCount;
    public int samePackage;


    public InstantiationInfo instantiationInfo = new InstantiationInfo();
    public ChainInfos chainInfos = new ChainInfos();

    public MethodUsageMap usages = new MethodUsageMap();

    /**
     * The result starts empty, so the receiver's values go in first and the argument's values are
     * merged on top of them.
     */
    public TypeUsageFeatures merge(@Nullable TypeUsageFeatures typeUsageFeatures) {
        TypeUsageFeatures features = new TypeUsageFeatures();
        features.mergeValues(this);
        features.mergeValues(typeUsageFeatures);
        return features;
    }


    public static class MethodUsageMap
            extends HashMap<String, MethodUsageFeatures>
            implements IClassCallStatistics {
        private static final long serialVersionUID = 7078977833748790262L;

        @Override
        public List<String> names() {
            // Sorts by callCount from highest to lowest by negating it, then keeps at most
            // MAX_METHOD_COUNT_IN_NAMES names. Counts a=5 and b=9 give [b, a]. Ties follow the
            // map's iteration order.
            return entrySet().stream()
                    .sorted(Comparator.comparing(x -> -x.getValue().callCount))
                    .limit(MAX_METHOD_COUNT_IN_NAMES).map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }

        /**
         * Override for interface compatibility
         */
        @Override
        public MethodUsageFeatures get(@Nullable String s) {
            // A plain lookup by method name. It returns null for a name with no entry.
            return super.get(s);
        }
    }

    public static class ArgumentsInfo extends ArrayList<ArgRecord> {
        private static final long serialVersionUID = -3556553836429434685L;
    }

    public static class InstantiationInfo extends ArrayList<NewRecord> {
        private static final long serialVersionUID = 4146771809055241360L;
    }

    public static class ChainInfos extends ArrayList<ChainRecord> {
        private static final long serialVersionUID = 4437064452426175110L;
    }

    public static class ArgRecord extends SimpleFeatures implements Serializable {
        private static final long serialVersionUID = 6535146946144715526L;
        public int num;
        public String value;
        public int count;

        public ArgRecord(int num, @Nullable String tpName, int count) {
            this.num = num;
            this.value = tpName;
            this.count = count;
        }

        public ArgRecord() {
        }
    }

    public static class NewRecord extends SimpleFeatures {
        public String value;
        public int count;

        public NewRecord(@Nullable String tpName, int count) {
            this.value = tpName;
            this.count = count;
        }

        public NewRecord() {
        }
    }

    public static class ChainRecord extends SimpleFeatures {
        public String value;
        public int count;

        public ChainRecord(@Nullable String tpName, int count) {
            this.value = tpName;
            this.count = count;
        }

        public ChainRecord() {
        }
    }
}
