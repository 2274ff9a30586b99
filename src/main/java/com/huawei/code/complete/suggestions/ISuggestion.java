package com.huawei.code.complete.suggestions;

import java.io.Serializable;
import java.util.Set;

public interface ISuggestion extends Serializable {

  /**
   * @return how much sure the service is
   */
  double score();

  /**
   * @return set of exceptions that might be thrown by the suggestion
   */
  Set<String> exceptions();

  /**
   * Canonical import names that might be used by suggestion
   * @return set of imports to be added before using the suggestion
   */
  Set<String> imports();

  /**
   * @return raw string representing a suggestion
   */
  String suggestionString();

  /**
   * @return how much to shift the cursor after completion applied
   */
  int cursorShift();

  /**
   * Assignments always return true; chains report the value of their last part.
   */
  boolean completesStatement();
}
