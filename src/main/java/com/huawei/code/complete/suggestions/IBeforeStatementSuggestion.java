/*
 * A suggestion that also exposes a separate string through getBeforeStatementStr.
 */
package com.huawei.code.complete.suggestions;

public interface IBeforeStatementSuggestion extends ISuggestion {

  String getBeforeStatementStr();
}
