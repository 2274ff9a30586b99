/*
 * Fills in the arguments of a method-call option and returns rated variants; callers here read a
 * null result as no answer.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.List;

public interface IParameterEnchanter {
    List<RatedOption> fixParameters(final MethodAccess option, double rating, int count);
}
