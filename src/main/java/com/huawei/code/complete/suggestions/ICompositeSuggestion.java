/*
 * A suggestion built from other suggestions, which getChildSuggestions returns as a list.
 */
package com.huawei.code.complete.suggestions;

import java.util.List;

public interface ICompositeSuggestion extends ISuggestion {

  List<ISuggestion> getChildSuggestions();

}
