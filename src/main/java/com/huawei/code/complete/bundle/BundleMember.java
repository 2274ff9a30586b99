package com.huawei.code.complete.bundle;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Base for members stored in a {@link Bundle}
 */
public class BundleMember {

  protected final Bundle bundle;
  protected final int address;

  public BundleMember(@Nullable Bundle bundle, int address) {
    this.bundle = bundle;
    this.address = address;
  }

  @Override
  public int hashCode() {
    // Identity is bundle plus address only, so two members at the same address in the same bundle
    // are equal whatever their subclass.
    return Objects.hash(bundle, address);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BundleMember)) {
      return false;
    }
    BundleMember that = (BundleMember) o;
    return address == that.address &&
        Objects.equals(bundle, that.bundle);
  }

  /**
   * Helper function to retrieve a string stored relative to this member
   *
   * @param offset Offset to {@link #address} to retrieve info
   * @return string from the bundle
   */
  final String getString(int offset) {
    Objects.requireNonNull(bundle);
    return bundle.getString(address + offset);
  }

  final boolean getModifier(int offset, byte modifierFlag) {
    Objects.requireNonNull(bundle);
    return bundle.getFlag(address + offset, modifierFlag);
  }

  final int getByte(int offset) {
    Objects.requireNonNull(bundle);
    // Unlike getString, the offset and the address go to the bundle as separate arguments, offset
    // first.
    return bundle.getByte(offset, address);
  }

  final int getShort(int offset) {
    Objects.requireNonNull(bundle);
    return bundle.getShort(offset, address);
  }
}
