/*
 * Reads one class's record out of a Bundle, starting at this member's address: the name, the super
 * class, a modifier byte, the super interfaces, then the field and method tables. Flag queries
 * test bits of the modifier byte, and the name and super types are read at fixed offsets through
 * the BundleMember helpers. Field and method lookups start from bundle.getFieldOffset, because the
 * interface list before them varies in length. Generic return types, arguments and super-type
 * adaptation go to the bundle's template resolver when one is set. isJavaLangObject resolves
 * Object once through the BundleManager singleton and then compares bundle and address.
 */
package com.huawei.code.complete.bundle;

import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.parameters.ParameterizedType;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Compressed Class Declaration information.
 */
@SuppressWarnings("ConstantConditions")
public class ClassDeclaration extends BundleMember implements IClassDeclaration {

  /*
   * struct {
   *   int: name address
   *   int: super class address (may be null)
   *   byte: modifiers
   *   byte#: interfaces size
   *   int#: interfaces addresses
   *   short: fields size
   *   fields
   *   short: methods size
   *   methods
   * }
   */
  private static final int MODIFIER_OFFSET = 8;
  /**
   * Each field entry takes 9 bytes, and hasField and addReturning use this as their stride; the
   * field's name string sits at offset 0 of its entry.
   */
  static final int FIELD_SIZE = MODIFIER_OFFSET + 1;
  /**
   * The interface count byte follows the modifier byte, and the interface name addresses follow it
   * 4 bytes apart, at offsets 10, 14 and so on.
   */
  private static final int SUPER_INTERFACES_OFFSET = MODIFIER_OFFSET + 1;

  // modifiers
  static final byte IS_INTERFACE = 0b1;
  static final byte IS_ENUM = 0b10;
  static final byte IS_ABSTRACT = 0b100;
  static final byte IS_ANNOTATION = 0b1000;
  /**
   * When neither IS_USER nor IS_LIB is set, isBuiltin reports the class as built in.
   */
  static final byte IS_USER = 0b0001_0000;
  static final byte IS_LIB = 0b0010_0000;
  static final byte HAS_GENERICS = 0b0100_0000;

  @Override
  public boolean hasGenerics() {
    // Generics are reported if the flag bit is set or if ExtraGenericsInfo knows the class name,
    // so classes whose flag is missing can still count as generic.
    return ((getByte(MODIFIER_OFFSET) & HAS_GENERICS) != 0) || ExtraGenericsInfo.hasGenerics(getName());
  }

  public ClassDeclaration(@Nullable Bundle bundle, int address) {
    super(bundle, address);
  }

  @Override
  public boolean isInterface() {
    return (getByte(MODIFIER_OFFSET) & IS_INTERFACE) != 0;
  }

  @Override
  public boolean isAbstract() {
    return (getByte(MODIFIER_OFFSET) & IS_ABSTRACT) != 0;
  }

  @Override
  public boolean isEnum() {
    int flags = getByte(MODIFIER_OFFSET);
    // the enum bit only counts without the annotation bit
    return (flags & IS_ENUM) != 0 && (flags & IS_ANNOTATION) == 0;
  }

  public boolean isAnnotation() {
    int flags = getByte(MODIFIER_OFFSET);
    return (flags & IS_ANNOTATION) != 0 && (flags & IS_ENUM) == 0;
  }

  @Override
  public boolean isUserDefined() {
    return (getByte(MODIFIER_OFFSET) & IS_USER) != 0;
  }

  @Override
  public boolean isThirdPartyDefined() {
    return (getByte(MODIFIER_OFFSET) & IS_LIB) != 0;
  }

  @Override
  public boolean isBuiltin() {
    return !isUserDefined() && !isThirdPartyDefined();
  }

  @Override
  public boolean isAssignable(IAssignable from) {
    // Returns true for any argument, without checking the source type.
    return true;
  }

  @Override
  public String getName() {
    return getString(0);
  }

  @Override
  public FieldDeclaration[] getFields() {
    Objects.requireNonNull(bundle);
    return bundle.getFields(this, address);
  }

  @Override
  public boolean hasField(@Nullable String name) {
    Objects.requireNonNull(bundle);
    // The table starts with a 2-byte count, so entry i begins at relative + 2 + 9 * i; for
    // example, the third field (i = 2) starts at relative + 20.
    int relative = getFieldOffset();
    int length = getShort(relative);
    for (int i = 0; i < length; i++) {
      int address = this.address + relative + 2 + (i * FIELD_SIZE);
      String fieldName = bundle.getString(address + 0);
      if (fieldName.equals(name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getSuperClass() {
    // Object has no super class, so its offset 4 is never read; the first call here resolves
    // Object through BundleManager.
    if (isJavaLangObject()) {
      return null;
    }
    return getString(4);
  }

  @Override
  public String[] getSuperInterfaces() {
    int size = getByte(SUPER_INTERFACES_OFFSET);
    String[] res = new String[size];
    for (int i = 0; i < size; i++) {
      // With two interfaces, this reads the strings at offsets 10 and 14.
      res[i] = getString(SUPER_INTERFACES_OFFSET + 1 + (i * 4));
    }
    return res;
  }

  @Override
  public MethodDeclaration[] getMethods() {
    Objects.requireNonNull(bundle);
    return bundle.getMethods(this);
  }

  @Override
  public MethodDeclaration[] getAllMethods(@Nullable IClassResolver resolver) {
    Objects.requireNonNull(bundle);
    return bundle.getAllMethods(this, resolver);
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  /**
   * add all methods of this class whose return type equals {@code type}
   *
   * @param res  возвращаемый список
   * @param type тип возвращаемого значения
   */
  public void addReturning(@Nonnull Collection<MethodDeclaration> res, @Nullable String type) {
    Objects.requireNonNull(bundle);
    Objects.requireNonNull(bundle.store);
    Objects.requireNonNull(res);

    int relative = getFieldOffset();
    // 1. skip the fields
    int length = getShort(relative);
    // 2. for each method
    int i = relative + length * FIELD_SIZE + 2;
    length = getShort(i);
    i += 2;
    for (int j = 0; j < length; j++) {
      int origin = address + i;
      int retIndex = MemberDeclaration.getTypeInt(bundle, origin);
      String returnType = bundle.store.get(retIndex);
      if (returnType.equals(type)) {
        // j is the method's position in the class's method table, and the declaration stores it as
        // a short.
        MethodDeclaration declaration = new MethodDeclaration(this, bundle, origin, (short) j);
        res.add(declaration);
      }
      // Method entries have variable length, so the cursor advances by methodSize instead of a
      // fixed stride.
      i += MethodDeclaration.methodSize(bundle, origin);
    }
  }

  private int getFieldOffset() {
    Objects.requireNonNull(bundle);
    return bundle.getFieldOffset(address);
  }

  @Override
  public final TypeUsageFeatures usage() {
    // Usage is looked up in order: the bundle's usage resolver, then the features stored in the
    // owner; if the bundle or its owner is null, or both lookups return null, a fresh user-updated
    // TypeUsageFeatures is returned.
    if (bundle != null && bundle.owner != null) {
      if (bundle.getUsageResolver() != null) {
        TypeUsageFeatures accept = bundle.getUsageResolver().apply(this);
        if (accept != null) {
          return accept;
        }
      }
      TypeUsageFeatures usageFeatures = bundle.owner.get(this, TypeUsageFeatures.class);
      if (usageFeatures != null) {
        return usageFeatures;
      }
    }
    TypeUsageFeatures usageFeatures = new TypeUsageFeatures();
    usageFeatures.updateUser();
    return usageFeatures;
  }

  public MethodDeclaration findMethod(@Nullable String name) {
    // Returns the first match in getMethods order, so with overloads only one declaration comes
    // back; it returns null when no method has the name.
    for (MethodDeclaration m : getMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  @Override
  public boolean isPublic() {
    // not public only when both the enum and annotation bits are set
    int byteValue = getByte(MODIFIER_OFFSET);
    return !((byteValue & IS_ENUM) != 0 && (byteValue & IS_ANNOTATION) != 0);
  }

  @Override
  public String getPackage() {
    String name = getName();
    // For example, "java.util.Map" gives "java.util"; a name with no dot, or with its only dot at
    // index 0, gives "".
    int i = name.lastIndexOf('.');
    if (i > 0) {
      return name.substring(0, i);
    }
    return "";
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Because the field is volatile, a thread that sees it non-null in the double-checked
   * initialization below also sees the fully built instance.
   */
  private static volatile ClassDeclaration objectClass;

  ParameterizedType resolveMethodGenericReturnType(MethodDeclaration method, TemplateArgs context) {
    Objects.requireNonNull(bundle);
    // A non-null result from the resolver wins; with no resolver, or a null result, the method's
    // declared type is wrapped without resolving generics.
    if (bundle.getResolver() != null) {
      ParameterizedType resolve = bundle.getResolver().resolveMethodGenericReturnType(method, context);
      if (resolve != null) {
        return resolve;
      }
    }
    return new ParameterizedType(method.getType());
  }

  @Nonnull
  protected ParameterizedType[] resolveMethodGenericArguments(MethodDeclaration method, TemplateArgs context) {
    Objects.requireNonNull(bundle);
    // Optional.map also turns a null answer from the resolver into the empty-array fallback, so
    // this never returns null.
    return Optional.ofNullable(bundle.getResolver())
        .map(resolver -> resolver.resolveMethodGenericArguments(method, context))
        .orElseGet(() -> new ParameterizedType[0]);
  }

  @Override
  public TemplateArgs adaptTemplateArgs(@Nullable TemplateArgs resolved, @Nullable IClassDeclaration superType) {
    // The super type's own bundle resolver does the adapting; a super type that is not a
    // ClassDeclaration, or whose bundle has no resolver, gets the arguments back unchanged.
    if (superType instanceof ClassDeclaration) {
      ClassDeclaration classDeclaration = (ClassDeclaration) superType;
      Objects.requireNonNull(classDeclaration.bundle);
      if (classDeclaration.bundle.getResolver() != null) {
        return classDeclaration.bundle.getResolver().adaptToSuperType(resolved, this, superType);
      }
    }
    return resolved;
  }

  /**
   * Whether this is {@link java.lang.Object}, compared by bundle address
   */
  @Override
  public boolean isJavaLangObject() {
    if (objectClass == null) {
      synchronized (ClassDeclaration.class) {
        // double-checked lazy initialization
        if (objectClass == null) {
          objectClass = (ClassDeclaration) BundleManager.getInstance().resolve(Object.class.getName());
        }
      }
    }
    // Both the bundle and the address are compared.
    return objectClass.bundle == this.bundle && objectClass.address == this.address;
  }
}
