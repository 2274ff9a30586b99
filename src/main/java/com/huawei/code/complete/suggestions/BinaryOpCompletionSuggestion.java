/*
 * Completes a binary expression whose left side is already written. It renders as space, operator,
 * space and then the right operand; for example "+" and "b" give " + b". Everything else is
 * delegated to the right operand.
 */
package com.huawei.code.complete.suggestions;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BinaryOpCompletionSuggestion extends DelegateSuggestion {

  private static final long serialVersionUID = -6288944728718738528L;

  private final String operation;

  public BinaryOpCompletionSuggestion(
          @Nullable String operation,
          @Nonnull ISuggestion rightOperand) {
    super(rightOperand);
    this.operation = operation;
  }

  public BinaryOpCompletionSuggestion(
          @Nullable String operation,
          @Nonnull String rightOperand,
          double score) {
    // The string form wraps the right operand in an IdentifierSuggestion that carries the given
    // score.
    super(new IdentifierSuggestion(Objects.requireNonNull(rightOperand), score, false));
    this.operation = operation;
  }

  @Override
  public String suggestionString() {
    return " " + operation + " " + super.suggestionString();
  }
}
