/*
 * Produces an adjusted list of rated options from a final scoring context.
 */
package com.huawei.code.complete.suggestions.impl;

import java.util.List;

public interface IFinalScorer {
	List<RatedOption> adjustOptions(FinalScoringContext ctx);
}
