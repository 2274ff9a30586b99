/*
 * Carries the inputs of final scoring: the collector, the enchanted option list and three values
 * that build derives from the top option's parameter statistics. When the top option is a method
 * with known statistics, build attaches those statistics to every option. It then sets whether the
 * enchanted list is trusted and an optional rate for all options; otherwise it keeps the defaults.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.bundle.ParamEnchantmentData;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.MethodAccess;

import java.util.List;

public class FinalScoringContext {
    private final InstanceAccessCollector collector;
    /**
     * False when the statistics show the method more often without than with.
     */
    private final boolean trustEnchant;
    /**
     * The top option when it is a MethodAccess, else null.
     */
    private final MethodAccess topWithoutPars;
    /**
     * 0.01 only for a frequently seen method whose with and without values are both under 0.01,
     * else null.
     */
    private final Double rateAll;
    private List<RatedOption> enchant;

    FinalScoringContext(InstanceAccessCollector collector, boolean trustEnchant, MethodAccess topWithoutPars, Double rateAll, List<RatedOption> enchant) {
        this.collector = collector;
        this.trustEnchant = trustEnchant;
        this.topWithoutPars = topWithoutPars;
        this.rateAll = rateAll;
        this.enchant = enchant;
    }

    public InstanceAccessCollector getCollector() {
        return collector;
    }

    public boolean isTrustEnchant() {
        return trustEnchant;
    }

    public MethodAccess getTopWithoutPars() {
        return topWithoutPars;
    }

    public Double getRateAll() {
        return rateAll;
    }

    public List<RatedOption> getEnchant() {
        return enchant;
    }

    /**
     * Package-private, letting scorers replace the list for later stages.
     */
    void setEnchant(List<RatedOption> enchant) {
        this.enchant = enchant;
    }

    static FinalScoringContext build(InstanceAccessCollector collector, List<RatedOption> opts,
                                     List<RatedOption> enchant) {
        boolean trustEnchant = true;
        MethodAccess topWithoutPars = null;
        Double rateAll = null;
        // An empty list leaves the defaults: trusted, no top method and no rate.
        if (!opts.isEmpty()) {
            RatedOption option = opts.get(0);
            if (option.getOption() instanceof MethodAccess) {
                topWithoutPars = (MethodAccess) option.getOption();

                final MethodAccess methodAccess = (MethodAccess) option.getOption();
                final MethodDeclaration declaration = methodAccess.declaration();
                final ParamEnchantmentData.Stat stat = ParamEnchantmentData.getInstance().get(declaration);
                if (stat != null) {
                    for (RatedOption o : opts) {
                        // The top method's statistics go onto every option, not only the first.
                        o.setData(stat);
                    }
                    if (stat.without > stat.with) {
                        trustEnchant = false;
                    }
                    // e.g. all 20, with 0.005 and without 0.002 give a rate of 0.01, and
                    // trustEnchant stays true because 0.002 < 0.005.
                    if (stat.all > 10 && stat.with < 0.01 && stat.without < 0.01) {
                        rateAll = 0.01;
                    }
                }
            }
        }
        return new FinalScoringContext(collector, trustEnchant, topWithoutPars, rateAll, enchant);
    }

}
