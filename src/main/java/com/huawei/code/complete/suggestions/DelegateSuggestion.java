/*
 * Base for suggestions that wrap exactly one other. Every ISuggestion method forwards to the
 * wrapped one, and subclasses override only what they change. Equality and hashing depend on the
 * concrete class and the wrapped suggestion.
 */
package com.huawei.code.complete.suggestions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class DelegateSuggestion implements ICompositeSuggestion {
  private static final long serialVersionUID = -8451151146967642621L;

  private final ISuggestion wrappedSuggestion;

  public DelegateSuggestion(@Nonnull ISuggestion wrappedSuggestion) {
    // The wrapped suggestion is required, so every forwarding method can call it without a null
    // check.
    Objects.requireNonNull(wrappedSuggestion);
    this.wrappedSuggestion = wrappedSuggestion;
  }

  @Override
  public double score() {
    return wrappedSuggestion.score();
  }

  @Override
  public Set<String> exceptions() {
    return wrappedSuggestion.exceptions();
  }

  @Override
  public Set<String> imports() {
    return wrappedSuggestion.imports();
  }

  @Override
  public String suggestionString() {
    return wrappedSuggestion.suggestionString();
  }

  @Override
  public int cursorShift() {
    return wrappedSuggestion.cursorShift();
  }

  @Override
  public boolean completesStatement() {
    return wrappedSuggestion.completesStatement();
  }

  public ISuggestion getWrappedSuggestion() {
    return wrappedSuggestion;
  }

  @Override
  public List<ISuggestion> getChildSuggestions() {
    return Collections.singletonList(wrappedSuggestion);
  }

  @Override
  public boolean equals(@Nullable Object objct) {
    if (this == objct) return true;
    // Uses getClass rather than instanceof, so two different subclasses wrapping equal suggestions
    // are not equal.
    if (objct == null || getClass() != objct.getClass()) return false;
    DelegateSuggestion that = (DelegateSuggestion) objct;
    return wrappedSuggestion.equals(that.wrappedSuggestion);
  }

  @Override
  public int hashCode() {
    // Hashes only the wrapped suggestion, which matches the fields equals compares.
    return Objects.hash(wrappedSuggestion);
  }
}
