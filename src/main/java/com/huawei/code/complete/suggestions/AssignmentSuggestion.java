/*
 * Builds an assignment "variable=expression", optionally prefixed with a type and a space. For
 * example, type "int", variable "x" and expression "5" give "int x=5". The expression is the
 * wrapped delegate, so exceptions and cursor shift come from it, while imports also include the
 * type's. The variable's score wins when it is positive.
 */
package com.huawei.code.complete.suggestions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssignmentSuggestion extends DelegateSuggestion {
  private static final long serialVersionUID = 6214004795735622065L;

  private final IdentifierSuggestion type;

  private final ISuggestion variable;

  public AssignmentSuggestion(
          @Nonnull ISuggestion variable,
          @Nonnull ISuggestion expression
  ) {
    // A null type yields a plain assignment with no declaration prefix.
    this(null, variable, expression);
  }

  public AssignmentSuggestion(
          @Nonnull String type,
          @Nonnull String variable,
          @Nonnull ISuggestion expression) {
    // The type gets score 1.0 and the variable -1.0, so score() for this form always falls back to
    // the expression's score.
    this(new IdentifierSuggestion(Objects.requireNonNull(type), 1.0, true),
            new IdentifierSuggestion(Objects.requireNonNull(variable), -1.0, false),
            expression);
  }

  public AssignmentSuggestion(
          @Nullable IdentifierSuggestion type,
          @Nonnull ISuggestion variable,
          @Nonnull ISuggestion expression) {
    super(expression);
    Objects.requireNonNull(variable);
    this.type = type;
    this.variable = variable;
  }

  /**
   * Always true, overriding the wrapped expression's answer, because an assignment is a whole
   * statement.
   */
  public boolean completesStatement() {
    return true;
  }

  public ISuggestion getVariable() {
    return variable;
  }

  public ISuggestion getExpression() {
    return getWrappedSuggestion();
  }

  @Override
  public double score() {
    // Example: a variable scored 0.7 gives 0.7, while a variable scored 0 or -1.0 gives the
    // expression's score.
    if (variable.score() > 0)
      return variable.score();
    else
      return super.score();
  }

  @Override
  public String suggestionString() {
    String assignement = variable.suggestionString() + '=' + getExpression().suggestionString();
    if (type != null)
      return type.suggestionString() + ' ' + assignement;
    else
      return assignement;
  }

  @Override
  public String toString() {
    return "AssignmentSuggestion{" +
            suggestionString() +
            '}';
  }

  public IdentifierSuggestion getType() {
    return type;
  }

  @Override
  public List<ISuggestion> getChildSuggestions() {
    // Children are ordered as the type (if present), then the variable, then the wrapped
    // expression.
    List<ISuggestion> result = new ArrayList<>();
    if (type != null)
      result.add(type);
    result.add(variable);
    result.addAll(super.getChildSuggestions());
    return result;
  }

  @Override
  public Set<String> imports() {
    // Copies into a new set so adding the type's imports never changes the expression's own set.
    Set<String> result = new HashSet<>(super.imports());
    if (type != null)
      result.addAll(type.imports());
    return result;
  }
}
