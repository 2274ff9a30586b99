/*
 * Represents a chain of accesses joined by dots; for example parts "a", "b()" and "c" render as
 * "a.b().c". Cursor shift, statement completion, origin and result information all come from the
 * last part. Exceptions and imports merge every part's sets in order. expand() pulls extra
 * statements out of invocation parts, so one chain can become a multi-statement suggestion.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.suggestions.impl.RatedOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ChainSuggestion implements ISuggestion, ISuggestionWithOrigin, IExpandableSuggestion, ISuggestionWithResult, ICompositeSuggestion {

  protected final List<ISuggestion> suggestions;
  /**
   * Set once in the constructor and carried over to any chain that expand() rebuilds.
   */
  protected double score;

  static final long serialVersionUID = 42L;

  public ChainSuggestion(@Nonnull List<ISuggestion> elements, double score) {
    Objects.requireNonNull(elements);
    // Copied so later changes to the caller's list do not change the chain; getParts and
    // getChildSuggestions return this internal copy itself.
    this.suggestions = new ArrayList<>(elements);
    this.score = score;
  }

  @Override
  public double score() {
    return this.score;
  }

  @Override
  public Set<String> exceptions() {
    // A LinkedHashSet keeps the order of first appearance across parts and drops duplicates.
    Set<String> result = new LinkedHashSet<>();
    this.suggestions.forEach(v -> {
      result.addAll(v.exceptions());
    });
    return result;
  }

  @Override
  public Set<String> imports() {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    this.suggestions.forEach(v -> {
      result.addAll(v.imports());
    });
    return result;
  }

  @Override
  public String suggestionString() {
    return suggestions.stream().map(ISuggestion::suggestionString).collect(Collectors.joining("."));
  }

  @Override
  public int cursorShift() {
    return getLastSuggestion().cursorShift();
  }

  /**
   * An empty chain is not rejected by the constructor, but this call then throws
   * IndexOutOfBoundsException, and so does every method that uses it.
   */
  public ISuggestion getLastSuggestion() {
    return suggestions.get(suggestions.size() - 1);
  }

  @Override
  public boolean completesStatement() {
    return getLastSuggestion().completesStatement();
  }

  @Override
  public RatedOption origin() {
    ISuggestion lastSuggestion = getLastSuggestion();
    if (lastSuggestion instanceof ISuggestionWithOrigin) {
      return ((ISuggestionWithOrigin)lastSuggestion).origin();
    }
    return null;
  }

  public List<ISuggestion> getParts() {
    return suggestions;
  }

  @Override
  public IMultiStatementSuggestion expand() {
    // For each invocation part whose expansion has more than one statement, all statements but the
    // last become leading statements and the last replaces that part. For example, an expansion
    // [s1, s2, s3] adds s1 and s2 to the leading list, and s3 takes the invocation's place in the
    // chain.
    List<ISuggestion> localVars = new ArrayList<>();
    List<ISuggestion> patchedSuggestions = new ArrayList<>();
    for (ISuggestion suggestion : suggestions) {
      if (suggestion instanceof InvocationSuggestion) {
        IMultiStatementSuggestion expanded = ((InvocationSuggestion) suggestion).expand();
        if (expanded != null && expanded.getStatements().size() > 1) {
          List<ISuggestion> statements = expanded.getStatements();
          localVars.addAll(statements.subList(0, statements.size() - 1));
          patchedSuggestions.add(statements.get(statements.size() - 1));
        } else {
          patchedSuggestions.add(suggestion);
        }
      } else {
        patchedSuggestions.add(suggestion);
      }
    }
    // Returns null when no part expanded into more than one statement; otherwise the rebuilt chain
    // keeps the original score.
    if (!localVars.isEmpty()) {
      ChainSuggestion patched = new ChainSuggestion(patchedSuggestions, score);
      MultiStatementSuggestion expanded = new MultiStatementSuggestion(localVars);
      // The rebuilt chain becomes the final, completing statement after the lifted ones.
      expanded.setLastPart(patched);
      return expanded;
    }
    return null;
  }

  @Override
  public String getResultType() {
    ISuggestion lastSuggestion = getLastSuggestion();
    if (lastSuggestion instanceof ISuggestionWithResult) {
      return ((ISuggestionWithResult) lastSuggestion).getResultType();
    }
    return null;
  }

  @Override
  public List<String> getPossibleResultNames() {
    ISuggestion lastSuggestion = getLastSuggestion();
    if (lastSuggestion instanceof ISuggestionWithResult) {
      return ((ISuggestionWithResult) lastSuggestion).getPossibleResultNames();
    }
    // An empty list, not null, when the last part carries no result information.
    return Collections.emptyList();
  }

  @Override
  public boolean canExtractResult() {
    ISuggestion lastSuggestion = getLastSuggestion();
    if (lastSuggestion instanceof ISuggestionWithResult) {
      return ((ISuggestionWithResult) lastSuggestion).canExtractResult();
    }
    return false;
  }

  @Override
  public List<ISuggestion> getChildSuggestions() {
    return suggestions;
  }
}
