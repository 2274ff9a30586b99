/*
 * Serializable pair of a type name and its TypeFlags; both must be non-null at construction and
 * are public final, so an instance never changes afterwards.
 */
package com.huawei.code.complete.context;

import com.huawei.code.types.TypeFlags;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;

public class TypeWithFlags implements Serializable {

  private static final long serialVersionUID = -6628837581432425062L;
  public final String type;
  public final TypeFlags flags;

  public TypeWithFlags(@Nonnull String type, @Nonnull TypeFlags flags) {
    this.type = Objects.requireNonNull(type);
    this.flags = Objects.requireNonNull(flags);
  }
}
