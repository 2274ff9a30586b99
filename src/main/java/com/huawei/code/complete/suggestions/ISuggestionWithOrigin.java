package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.suggestions.impl.RatedOption;

/**
 * Marks suggestion that has its last element correspond to some member
 */
public interface ISuggestionWithOrigin {

  RatedOption origin();

  /**
   * Returns null when there is no origin instead of failing.
   */
  default IAccessOption originAsOption() {
    RatedOption origin = origin();
    return origin != null ? origin.getOption() : null;
  }
}
