/*
 * Its calculateParameters always returns null, so only a name-specific enchanter such as toArray
 * yields argument variants. In enchant, any other method-call option produces nothing.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.List;

import javax.annotation.Nonnull;

public class NNParameterEnchanter extends AbstractParameterEnchanter {

    public NNParameterEnchanter(@Nonnull InstanceAccessCollector collector) {
        super(collector);
    }

    @Override
    protected List<RatedOption> calculateParameters(MethodAccess option, double rating, int count) {
        return null;
    }
}
