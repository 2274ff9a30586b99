package com.huawei.code.complete.suggestions;

import java.util.List;

/**
 * Represents suggestions that consist of multiple statements. The last statement is treated as completing one
 */
public interface IMultiStatementSuggestion extends ISuggestion, ICompositeSuggestion {

  /**
   * ChainSuggestion hoists all but the last of these as locals and keeps the last one in the
   * chain.
   */
  List<ISuggestion> getStatements();

}
