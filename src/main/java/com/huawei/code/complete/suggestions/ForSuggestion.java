/*
 * Renders an enhanced for loop with an empty body. For example, type "String", variable "s" and
 * collection "names" give "for (String s:names){}". The score comes from the collection, and
 * exceptions and imports come from the type.
 */
package com.huawei.code.complete.suggestions;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 *  Suggestion of "for" statement
 */
public class ForSuggestion implements ISuggestion {
  static final long serialVersionUID = 42L;

  private final String variable;
  private final ISuggestion collection;
  private final ISuggestion type;

  public ForSuggestion(@Nonnull String variable, @Nonnull ISuggestion type, @Nonnull ISuggestion collection) {
    this.variable = Objects.requireNonNull(variable);
    this.type = Objects.requireNonNull(type);
    this.collection = Objects.requireNonNull(collection);
  }

  @Override
  public double score() {
    return collection.score();
  }

  @Override
  public Set<String> exceptions() {
    return type.exceptions();
  }

  @Override
  public Set<String> imports() {
    return type.imports();
  }

  @Override
  public String suggestionString() {
    return "for (" + type.suggestionString() + " " + variable + ":" + collection.suggestionString() + "){}";
  }

  @Override
  public int cursorShift() {
    // Moving back one character places the cursor between the braces of the trailing "{}".
    return -1;
  }

  @Override
  public boolean completesStatement() {
    return false;
  }
}
