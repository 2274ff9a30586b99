package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.context.IAccessOption;

import java.util.Collection;
import java.util.List;

public interface IInitialScorer {
	/**
	 * Rates access options using the top-level flag, result name and result type.
	 */
	List<RatedOption> score(Collection<IAccessOption> options,
							boolean topLevel, String resultName, String resultType);
}
