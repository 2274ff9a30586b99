/*
 * Holds one declared type of a unit as integer name indices plus a modifier bit set, and turns
 * them back into strings through the enclosing unit's name storage. read and write move the same
 * fields in the same order. Type parameters are present only when the HAS_GENERICS bit is set.
 * Supertype indices carry their kind in their sign, and the inherited-member and method-type
 * lookups walk the supertypes by resolving each name through the owning bundle. The three
 * recursive lookups share one per-instance flag that cuts cycles in the supertype graph.
 */
package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.NameStorage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TypeDeclaration extends ModelElement implements Serializable {
  private static final long serialVersionUID = 5763356362504918086L;
  /**
   * Bits of the modifiers byte; the values are distinct so several can be combined, e.g. 0x13
   * means interface, abstract and generic.
   */
  protected static final byte INTERFACE_MOD = 0x01;
  protected static final byte ABSTRACT_MOD = 0x02;
  protected static final byte NOT_PUBLIC = 0x04;
  public static final byte PRIVATE = 0x20;
  protected static final byte THIRD_PARTY = 0x08;
  static final byte HAS_GENERICS = 0x10;

  @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
  protected UnitDeclaration declaration;
  /**
   * Name indices of the supertypes: getSuperClasses treats values <= 0 as classes and negates
   * them, and getSuperInterfaces treats values >= 0 as interfaces.
   */
  public int[] superTypes;
  protected  int name;
  @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
  protected FieldDeclaration[] fields;
  protected MethodDeclaration[] methods;
  protected byte modifiers;
  protected int[] typeParameters;


  public MethodDeclaration[] getMethods() {
    return this.methods;
  }

  public FieldDeclaration[] getFields() {
    return this.fields;
  }

  public String getName() {
    return nameStorage().get(name);
  }

  public String getQualifiedName() {
    final String simpleName = nameStorage().get(name);
    final UnitDeclaration unit = getUnit();
    if (unit == null || StringUtils.isEmpty(unit.getPackage())) {
      return simpleName;
    }
    return unit.getPackage() + '.' + simpleName;
  }

  private static final String [] NO_TYPES = {};

  /**
   * Starts from public, clears it for NOT_PUBLIC, replaces it with private for PRIVATE, then ORs
   * in abstract and interface; e.g. 0x06 (NOT_PUBLIC|ABSTRACT_MOD) gives Modifier.ABSTRACT alone.
   */
  public int getModifiers() {
    int mode = Modifier.PUBLIC;
    if ((modifiers & NOT_PUBLIC) != 0) {
      mode = 0;
    }
    if ((modifiers & PRIVATE) != 0) {
      mode = Modifier.PRIVATE;
    }
    if ((modifiers & ABSTRACT_MOD) != 0) {
      mode |= Modifier.ABSTRACT;
    }
    if ((modifiers & INTERFACE_MOD) != 0) {
      mode |= Modifier.INTERFACE;
    }
    return mode;
  }

  public String[] getSuperTypes() {
    if (this.superTypes.length == 0) {
      return NO_TYPES;
    }

    final String[] result = new String[this.superTypes.length];
    for (int i = 0; i < this.superTypes.length; i++) {
      int superType = this.superTypes[i];
      // The sign only marks class versus interface, so the absolute value is the name index; e.g.
      // {-5, 7} yields the names at 5 and 7.
      if (superType < 0) {
        superType = -superType;
      }
      result[i] = nameStorage().get(superType);
    }
    return result;
  }

  public String[] getSuperInterfaces() {
    if (this.superTypes.length == 0) {
      return NO_TYPES;
    }

    final ArrayList<String> interfaces = new ArrayList<>();
    for (int superType : this.superTypes) {
      if (superType >= 0) {
        interfaces.add(nameStorage().get(superType));
      }
    }
    return interfaces.toArray(new String[interfaces.size()]);
  }

  public String[] getSuperClasses() {
    if (superTypes.length == 0) {
      return NO_TYPES;
    }

    final ArrayList<String> classes = new ArrayList<>();
    for (int superType : this.superTypes) {
      // With {-5, 7} only the name at index 5 is returned here, while getSuperInterfaces returns
      // the one at 7.
      if (superType <= 0) {
        classes.add(nameStorage().get(-superType));
      }
    }
    return classes.toArray(new String[classes.size()]);
  }

  /**
   * nameStorage delegates to this unit, so the name getters need a non-null unit.
   */
  public TypeDeclaration(@Nullable UnitDeclaration unitDeclaration) {
    this.declaration = unitDeclaration;
  }

  @Override
  public void write(@Nonnull DataOutputStream ds) throws IOException {
    Objects.requireNonNull(ds);
    ds.writeInt(name);
    ds.writeByte(modifiers);
    writeIntArray(superTypes, ds);
    writeArray(fields, ds);
    writeArray(methods, ds);
    // Type parameters follow only when the HAS_GENERICS bit of the already written modifiers is
    // set, which is how read knows whether to expect them.
    if (hasGenerics()) {
      writeIntArray(typeParameters, ds);
    }
  }

  public boolean hasGenerics() {
    return (modifiers & HAS_GENERICS) != 0;
  }

  @Override
  public void read(@Nonnull DataInputStream ds) throws IOException {
    Objects.requireNonNull(ds);
    name = ds.readInt();
    modifiers = ds.readByte();
    superTypes = readIntArray(ds);
    // Children are created with this type as their parent, so they resolve names through the same
    // unit.
    fields = readArray(ds, FieldDeclaration.class, () -> new FieldDeclaration(this));
    methods = readArray(ds, MethodDeclaration.class, () -> new MethodDeclaration(this));
    if (hasGenerics()) {
      typeParameters = readIntArray(ds);
    }
  }

  /**
   * Compares name, supertypes, fields and methods; hashCode mixes the same four values, so equal
   * instances hash alike.
   */
  @Override
  public boolean equals(@Nullable final Object other) {
    if (this == other) {
      return true;
    }

    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    final TypeDeclaration that = (TypeDeclaration) other;
    if (this.name != that.name) {
      return false;
    }

    if (!Arrays.equals(this.superTypes, that.superTypes)) {
      return false;
    }

    if (!Arrays.equals(this.fields, that.fields)) {
      return false;
    }

    return Arrays.equals(this.methods, that.methods);
  }

  @Override
  public int hashCode() {
    int result = Arrays.hashCode(superTypes);
    result = 31 * result + name;
    result = 31 * result + Arrays.hashCode(fields);
    result = 31 * result + Arrays.hashCode(methods);
    return result;
  }

  @Override
  NameStorage nameStorage() {
    return declaration.nameStorage();
  }

  public UnitDeclaration getUnit() {
    return declaration;
  }

  public String[] getTypeParameters() {
    if (hasGenerics()) {
      final String[] result = new String[typeParameters.length];
      for (int i = 0; i < typeParameters.length; i++) {
        result[i] = nameStorage().get(typeParameters[i]);
      }
      return result;
    }
    return NO_TYPES;
  }

  /**
   * Set while getAllFields, getAllMethods or resolveMethodType runs on this instance, so a
   * re-entry through a cyclic supertype chain returns an empty result or null instead of recursing
   * without end; finally clears it even when a lookup throws.
   */
  private boolean inLookup = false;

  /**
   * Collects inherited fields depth-first in supertype order, followed by this type's own fields;
   * supertypes the bundle cannot find are skipped.
   */
  public FieldDeclaration[] getAllFields() {
    if (inLookup) {
      return new FieldDeclaration[0];
    }
    inLookup = true;
    try {
      if (this.superTypes.length > 0) {
        String[] superTypes = getSuperTypes();
        ArrayList<FieldDeclaration> result = new ArrayList<>();
        for (String s : superTypes) {
          final TypeDeclaration lookup = this.declaration.owner.lookup(s, this.declaration);
          if (lookup != null) {
            result.addAll(Arrays.asList(lookup.getAllFields()));
          }
        }
        result.addAll(Arrays.asList(getFields()));
        return result.toArray(new FieldDeclaration[result.size()]);
      } else {
        // With no supertypes the own array itself is returned, not a new one.
        return fields;
      }
    } finally {
      inLookup = false;
    }
  }
  /**
   * Same traversal as getAllFields, but for methods: inherited ones first, then this type's own.
   */
  public MethodDeclaration[] getAllMethods() {
    if (inLookup) {
      return new MethodDeclaration [0];
    }
    inLookup = true;
    try {
      if (this.superTypes.length > 0) {
        String[] superTypes = getSuperTypes();
        ArrayList<MethodDeclaration> result = new ArrayList<>();
        for (String s : superTypes) {
          final TypeDeclaration lookup = this.declaration.owner.lookup(s, this.declaration);
          if (lookup != null) {
            result.addAll(Arrays.asList(lookup.getAllMethods()));
          }
        }
        result.addAll(Arrays.asList(getMethods()));
        return result.toArray(new MethodDeclaration[result.size()]);
      } else {
        return methods;
      }
    } finally {
      inLookup = false;
    }
  }

  /**
   * Returns the qualified return type of the first own method with the given name. Failing that,
   * it returns the first non-null result from the supertypes in their stored order, or null if
   * none matches.
   */
  String resolveMethodType(String name) {
    if (inLookup) {
      return null;
    }
    inLookup = true;
    try {
      for (MethodDeclaration methodDeclaration : methods) {
        if (methodDeclaration.getName().equals(name)) {
          return getUnit().lookupQualifiedName(methodDeclaration.getReturnType());
        }
      }

      String[] superTypes = getSuperTypes();
      for (String s : superTypes) {
        final TypeDeclaration lookup = this.declaration.owner.lookup(s, this.declaration);
        if (lookup != null) {
          String found = lookup.resolveMethodType(name);
          if (found != null) {
            return found;
          }
        }
      }
      return null;
    } finally {
      inLookup = false;
    }
  }

  /**
   * Tries the type name as given, then as a nested type of this one; e.g. in type Outer, Entry is
   * retried as Outer$Entry.
   */
  public String lookupQualifiedName(@Nullable String returnType, boolean resolveTemplate) {
    String s = getUnit().lookupQualifiedName(returnType, resolveTemplate);
    if (s == null) {
      s = getUnit().lookupQualifiedName(getName() + '$' + returnType, resolveTemplate);
    }
    return s;
  }

  public final boolean isThirdParty() {
    return (modifiers & THIRD_PARTY) != 0;
  }
}
