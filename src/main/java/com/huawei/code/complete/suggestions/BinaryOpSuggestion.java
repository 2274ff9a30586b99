/*
 * Renders a whole binary expression "left op right"; for example "a", "+" and "b" give "a + b".
 * Its score is fixed at construction, not derived from the operands. Exceptions and imports are
 * unions of both operands' sets.
 */
package com.huawei.code.complete.suggestions;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BinaryOpSuggestion implements ICompositeSuggestion {
  private static final long serialVersionUID = 4175878189016291779L;

  private final double score;
  private final ISuggestion leftOperand;
  private final String operation;
  private final ISuggestion rightOperand;

  public BinaryOpSuggestion(@Nonnull String leftOperand, @Nullable String operation, @Nonnull String rightOperand, double score) {
    // Both operands get the same score as the whole expression.
    this(new IdentifierSuggestion(leftOperand, score, false),
           operation,
           new IdentifierSuggestion(rightOperand, score, false),
           score);
  }

  public BinaryOpSuggestion(
          @Nonnull ISuggestion leftOperand,
          @Nullable String operation,
          @Nonnull ISuggestion rightOperand,
          double score) {
    Objects.requireNonNull(leftOperand);
    Objects.requireNonNull(rightOperand);
    this.leftOperand = leftOperand;
    this.operation = operation;
    this.rightOperand = rightOperand;
    this.score = score;
  }

  @Override
  public List<ISuggestion> getChildSuggestions() {
    // Fixed-size list holding the left operand, then the right.
    return Arrays.asList(leftOperand, rightOperand);
  }

  @Override
  public double score() {
    return score;
  }

  @Override
  public Set<String> exceptions() {
    // Returns an unmodifiable view over both operands' exception sets, not a copy.
    return Sets.union(this.leftOperand.exceptions(), this.rightOperand.exceptions());
  }

  @Override
  public Set<String> imports() {
    // Like exceptions, this is an unmodifiable view over both operands' sets, not a copy.
    return Sets.union(this.leftOperand.imports(), this.rightOperand.imports());
  }

  @Override
  public String suggestionString() {
    return leftOperand.suggestionString() + " " + operation + " " + rightOperand.suggestionString();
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
