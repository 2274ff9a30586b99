/*
 * Scores how much of the known call usage the top-ranked method-call options cover, and decides
 * from that score and the typed prefix whether plain references should also be inserted. evaluate
 * makes two passes over the rated options: the first builds the total usage of each distinct
 * receiver type, the second sums the call counts of the first three options. The ratio of the two
 * becomes the score.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.features.MethodUsageFeatures;

import java.util.HashSet;
import java.util.List;

public class BaselineBaseCallSuggestionsEvaluator {

    /**
     * Pairs the coverage ratio with the decision whether reference suggestions should be inserted.
     */
    static class EvaluationResult {
        public final double score;
        public final boolean insertRefs;

        public EvaluationResult(double score, boolean insertRefs) {
            this.score = score;
            this.insertRefs = insertRefs;
        }
    }

    /**
     * Expects each RefAccess base type to resolve through context, because the resolved
     * declaration's usage data is read directly.
     */
    EvaluationResult evaluate(InstanceAccessCollector context, List<RatedOption> options) {
        double allPotential = 0;
        HashSet<String> namesSet = new HashSet<String>();
        for (RatedOption option : options) {
            IAccessOption accessOption = option.getOption();
            IAccessOption base = accessOption.base();
            if (accessOption instanceof MethodAccess) {
                if (base instanceof RefAccess) {
                    // Each receiver, keyed by its string form, adds its type's total call count
                    // only once, however many options call methods on it.
                    if (namesSet.add(base.toString())) {
                        IClassDeclaration resolve = context.resolve(base.resultType());
                        TypeUsageFeatures usage = resolve.usage();
                        List<String> names = usage.usages.names();
                        for (String name : names) {
                            allPotential += usage.usages.get(name).callCount;
                        }
                    }
                }
            }
        }
        double sum = 0;
        int count = 0;
        HashSet<String> used = new HashSet<String>();
        for (RatedOption option : options) {
            IAccessOption accessOption = option.getOption();
            // The count rises for every option, not only method calls, so exactly the first three
            // options are looked at whatever their kind.
            if (count >= 3) break;
            count++;
            if(accessOption instanceof MethodAccess) {
                String key=null;
                if(accessOption instanceof StaticCallAccess) {
                    MethodDeclaration declaration = ((StaticCallAccess) accessOption).declaration();
                    key= declaration.declaringClass().getName()+"."+declaration.getName();
                }else {
                    key = accessOption.base().toString()+"."+ ((MethodAccess) accessOption).declaration().getName();
                }
                MethodUsageFeatures usage = ((MethodAccess) accessOption).declaration().usage();
                sum += usage.callCount;
                // A repeated key adds its call count to the denominator as well as to sum, which
                // keeps the same method counted twice from pushing the ratio up.
                if(!used.add(key)){
                    allPotential+=usage.callCount;
                }
            }
        }
        // With allPotential of 0 the double division gives NaN or infinity, and both comparisons
        // below are then false, so insertRefs is false.
        double ratio = sum / allPotential;
        String prefix = context.context().prefix();
        // References are inserted only with more than two options and a prefix; for a ratio of
        // 0.8, prefix "ab" gives false (0.8 is not below 0.7 and the length is not above 2), while
        // "abc" gives true.
        boolean insertRefs= options.size()>2 && prefix !=null &&((prefix.length() > 1 && ratio < 0.7) || (prefix.length() > 2 && ratio < 0.9));
        return new EvaluationResult(ratio,insertRefs);
    }
}
