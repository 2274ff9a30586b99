/*
 * A suggestion that can become a multi-statement form; ChainSuggestion returns null from expand
 * when nothing expands.
 */
package com.huawei.code.complete.suggestions;

public interface IExpandableSuggestion extends ISuggestion {

  IMultiStatementSuggestion expand();

}
