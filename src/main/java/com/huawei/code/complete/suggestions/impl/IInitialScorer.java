package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.context.IAccessOption;

import java.util.Collection;
import java.util.List;

public interface IInitialScorer {
	/**
	 * Rates access options using the static flag, prefix and return type.
	 */
	List<RatedOption> score(Collection<IAccessOption> options,
							boolean isStatic, String prefix, String returnType);
}
