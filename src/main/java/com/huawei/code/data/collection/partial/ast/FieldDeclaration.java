package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.NameStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field of a parsed type; one per declarator.
 */
public class FieldDeclaration extends ModelElement {
  /**
   * Null for fields of top-level enums and records.
   */
  protected TypeDeclaration declaration;
  /**
   * The unit that holds the names of a field without a declaring type.
   */
  protected UnitDeclaration unit;
  protected int name;
  protected int type;
  protected byte modifiers;

  public FieldDeclaration(@Nullable TypeDeclaration owner) {
    this.declaration = owner;
  }

  public String getName() {
    return nameStorage().get(name);
  }

  /**
   * The type as written, e.g. "Map<String, Integer>".
   */
  public String getType() {
    return nameStorage().get(type);
  }

  /**
   * The qualified raw type, or null when it cannot be resolved.
   */
  public String resolvedType() {
    return (declaration != null ? declaration.getUnit() : unit).lookupQualifiedName(getType());
  }

  public TypeDeclaration getDeclaringType() {
    return declaration;
  }

  /**
   * Maps the stored flags to java.lang.reflect.Modifier bits.
   */
  public int getModifiers() {
    return reflectModifiers(modifiers);
  }

  @Override
  NameStorage nameStorage() {
    return declaration != null ? declaration.nameStorage() : unit.nameStorage();
  }

  @Override
  public void write(@Nonnull DataOutputStream ds) throws IOException {
    Objects.requireNonNull(ds);
    ds.writeInt(name);
    ds.writeInt(type);
    ds.writeByte(modifiers);
  }

  @Override
  public void read(@Nonnull DataInputStream ds) throws IOException {
    Objects.requireNonNull(ds);
    name = ds.readInt();
    type = ds.readInt();
    modifiers = ds.readByte();
  }

  /**
   * The declaring type is left out: TypeDeclaration's equality already compares its fields.
   */
  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    final FieldDeclaration that = (FieldDeclaration) other;
    return name == that.name && type == that.type && modifiers == that.modifiers;
  }

  @Override
  public int hashCode() {
    int result = name;
    result = 31 * result + type;
    result = 31 * result + modifiers;
    return result;
  }
}
