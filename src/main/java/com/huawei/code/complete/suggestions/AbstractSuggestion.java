/*
 * Base class with neutral defaults: score 0, no cursor shift, and not completing a statement.
 */
package com.huawei.code.complete.suggestions;

public abstract class AbstractSuggestion implements ISuggestion {

  private static final long serialVersionUID = 412461785675142012L;

  @Override
  public double score() {
    return 0;
  }

  @Override
  public int cursorShift() {
    return 0;
  }

  @Override
  public boolean completesStatement() {
    return false;
  }
}
