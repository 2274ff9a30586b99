package com.huawei.code.complete.suggestions;

public interface IExtendedSuggestionService extends ISuggestionService {
  /**
   * Returns a full class name of an exception assuming it is used in rethrowing
   * @return exception class name
   */
  String getRethrowExceptionClass();
}
