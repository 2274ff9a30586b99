package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.NameStorage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A method or constructor of a parsed type. Constructors are named "<init>" and have the simple
 * class name as return type.
 */
public class MethodDeclaration extends ModelElement implements Serializable {
  private static final long serialVersionUID = -2306412869514713502L;

  private static final String CONSTRUCTOR_NAME = "<init>";
  private static final int[] NO_IDS = {};
  private static final String[] NO_STRINGS = {};

  /**
   * Null for members of top-level enums, records and annotations.
   */
  @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
  protected TypeDeclaration declaration;
  /**
   * The unit that holds the names of a method without a declaring type.
   */
  @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
  protected UnitDeclaration unit;
  protected int name;
  protected int returnType;
  protected byte modifiers;
  /**
   * Interleaved name and type ids, one pair per parameter.
   */
  protected int[] namesAndTypes = NO_IDS;
  /**
   * Thrown type ids; null when the method was built without them.
   */
  protected int[] thrownSignature;
  /**
   * Never null: empty until ASTProcessor sets the elements of the method's own body.
   */
  @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
  protected ASTElement[] body = new ASTElement[0];

  public MethodDeclaration(@Nullable TypeDeclaration owner) {
    this.declaration = owner;
  }

  public String getName() {
    return nameStorage().get(name);
  }

  /**
   * The return type as written, e.g. "List<String>".
   */
  public String getReturnType() {
    return nameStorage().get(returnType);
  }

  /**
   * The qualified raw return type, or null when it cannot be resolved.
   */
  public String getResolvedReturnType() {
    return declaration != null ? declaration.lookupQualifiedName(getReturnType(), false)
        : unit.lookupQualifiedName(getReturnType(), false);
  }

  public String[] getThrows() {
    if (thrownSignature == null || thrownSignature.length == 0) {
      return NO_STRINGS;
    }
    final String[] result = new String[thrownSignature.length];
    for (int i = 0; i < thrownSignature.length; i++) {
      result[i] = nameStorage().get(thrownSignature[i]);
    }
    return result;
  }

  public Parameter[] getParameters() {
    final Parameter[] result = new Parameter[namesAndTypes.length / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = new Parameter(this, nameStorage().get(namesAndTypes[2 * i]),
          nameStorage().get(namesAndTypes[2 * i + 1]));
    }
    return result;
  }

  public ASTElement[] body() {
    return body;
  }

  public TypeDeclaration getDeclaringType() {
    return declaration;
  }

  public boolean isStatic() {
    return (modifiers & 0x1) != 0;
  }

  public boolean isConstructor() {
    return CONSTRUCTOR_NAME.equals(getName());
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

  /**
   * Order must match read: name, return type, modifiers, parameters, thrown types, body.
   */
  @Override
  public void write(@Nonnull DataOutputStream ds) throws IOException {
    Objects.requireNonNull(ds);
    ds.writeInt(name);
    ds.writeInt(returnType);
    ds.writeByte(modifiers);
    writeIntArray(namesAndTypes, ds);
    writeIntArray(thrownSignature, ds);
    writeArray(body, ds);
  }

  @Override
  public void read(@Nonnull DataInputStream ds) throws IOException {
    Objects.requireNonNull(ds);
    name = ds.readInt();
    returnType = ds.readInt();
    modifiers = ds.readByte();
    namesAndTypes = readIntArray(ds);
    thrownSignature = readIntArray(ds);
    body = readArray(ds, ASTElement.class, () -> new ASTElement(this));
  }

  /**
   * The declaring type is left out: TypeDeclaration's equality already compares its methods.
   */
  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    final MethodDeclaration that = (MethodDeclaration) other;
    return name == that.name
        && returnType == that.returnType
        && modifiers == that.modifiers
        && Arrays.equals(namesAndTypes, that.namesAndTypes)
        && Arrays.equals(orNoIds(thrownSignature), orNoIds(that.thrownSignature))
        && Arrays.equals(body, that.body);
  }

  @Override
  public int hashCode() {
    int result = name;
    result = 31 * result + returnType;
    result = 31 * result + modifiers;
    result = 31 * result + Arrays.hashCode(namesAndTypes);
    result = 31 * result + Arrays.hashCode(orNoIds(thrownSignature));
    result = 31 * result + Arrays.hashCode(body);
    return result;
  }

  private static int[] orNoIds(@Nullable int[] ids) {
    return ids == null ? NO_IDS : ids;
  }

  /**
   * A parameter's name and type as written, built on demand from namesAndTypes.
   */
  public static class Parameter {
    public final String name;
    public final String type;
    final MethodDeclaration declaration;

    Parameter(MethodDeclaration declaration, String name, String type) {
      this.declaration = declaration;
      this.name = name;
      this.type = type;
    }
  }
}
