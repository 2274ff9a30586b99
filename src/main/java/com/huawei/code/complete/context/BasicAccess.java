/*
 * Gives access options a self-contained default: each option is its own only plain form,
 * simplified base and root, with zero complexity, no contained options and a completed state.
 */
package com.huawei.code.complete.context;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Basic implementation of responses, just returning itself.
 */
public abstract class BasicAccess implements IAccessOption {

  @Override
  public List<IAccessOption> toPlain() {
    return Collections.singletonList(this);
  }

  @Override
  public int complexity() {
    return 0;
  }

  @Override
  public Collection<IAccessOption> simplifyBase() {
    return Collections.singletonList(this);
  }


  /**
   * A positive 1.0 keeps subclasses out of the complexity comparator's negative-coefficient
   * branch, so any option scaled below zero sorts after them.
   */
  @Override
  public double scaleCoef(@Nullable ExecutableInvocationContext context) {
    return 1.0;
  }

  @Override
  public boolean contains(@Nullable IAccessOption option) {
    return false;
  }

  @Override
  public IAccessOption root() {
    return this;
  }


  @Override
  public boolean isCompleted() {
    return true;
  }
}
