/*
 * A suggestion whose result has a type, candidate names, and an extractability flag.
 */
package com.huawei.code.complete.suggestions;

import java.util.List;

public interface ISuggestionWithResult extends ISuggestion {

  String getResultType();

  List<String> getPossibleResultNames();

  boolean canExtractResult();
}
