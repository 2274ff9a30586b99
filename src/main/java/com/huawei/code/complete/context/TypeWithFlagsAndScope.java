/*
 * Adds a required IScope to the type-and-flags pair, read through getScope; like the parent's
 * fields, it is set once in the constructor.
 */
package com.huawei.code.complete.context;

import com.huawei.code.types.TypeFlags;

import java.util.Objects;

import javax.annotation.Nonnull;

public class TypeWithFlagsAndScope extends TypeWithFlags {

  private static final long serialVersionUID = -6734781128230653446L;
  private final IScope scope;

  public TypeWithFlagsAndScope(@Nonnull String type, @Nonnull TypeFlags flags, @Nonnull IScope scope) {
    super(type, flags);
    this.scope = Objects.requireNonNull(scope);
  }

  public IScope getScope() {
    return scope;
  }
}
