/*
 * Represents one source unit: its package, imports and declared types, stored as name indices into
 * the owning bundle's name storage. read and write exchange the package index, the import indices
 * and the types in that fixed order, and each type read back is bound to this unit.
 * lookupQualifiedName turns a type name as written in source into a qualified one. It tries the
 * bundle's own types first, then array and generic forms, and finally primitives or the bundle's
 * external resolution.
 */
package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.NameStorage;
import com.huawei.code.complete.util.TypeNameUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class UnitDeclaration extends ModelElement {
  /**
   * Bundle that owns this unit; it provides name storage and both internal and external type
   * lookups, and TypeDeclaration reaches it directly.
   */
  protected final ProjectBundle owner;
  protected TypeDeclaration[] types;
  protected int[] imports;
  protected int packageName;


  public UnitDeclaration(@Nonnull ProjectBundle bundle) {
    owner = Objects.requireNonNull(bundle);
  }

  public TypeDeclaration[] getDeclaredTypes() {
    return types;
  }

  public String getPackage() {
    // Index 0 stands for no package and is reported as the empty string, which getQualifiedName
    // then leaves out.
    if (packageName == 0) {
      return "";
    }
    return nameStorage().get(packageName);
  }

  public String[] getImports() {
    final String[] imports = new String[this.imports.length];
    for (int i = 0; i < imports.length; i++) {
      imports[i] = nameStorage().get(this.imports[i]);
    }
    return imports;
  }

  @Override
  public void write(@Nonnull DataOutputStream dataOutputStream) throws IOException {
    Objects.requireNonNull(dataOutputStream);
    dataOutputStream.writeInt(packageName);
    writeIntArray(imports, dataOutputStream);
    writeArray(types, dataOutputStream);
  }

  @Override
  public void read(@Nonnull DataInputStream dataInputStream) throws IOException {
    Objects.requireNonNull(dataInputStream);
    packageName = dataInputStream.readInt();
    imports = readIntArray(dataInputStream);
    types = readArray(dataInputStream, TypeDeclaration.class, () -> new TypeDeclaration(this));
  }

  @Override
  public boolean equals(@Nullable final Object other) {
    if (this == other) {
      return true;
    }

    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    final UnitDeclaration that = (UnitDeclaration) other;
    if (this.packageName != that.packageName) {
      return false;
    }

    if (!Arrays.equals(this.types, that.types)) {
      return false;
    }

    return Arrays.equals(this.imports, that.imports);
  }

  @Override
  public int hashCode() {
    int result = Arrays.hashCode(types);
    result = 31 * result + Arrays.hashCode(imports);
    result = 31 * result + packageName;
    return result;
  }

  @Override
  protected NameStorage nameStorage() {
    return owner.nameStorage();
  }

  public TypeDeclaration lookupType(@Nullable String scope) {
    return this.owner.lookup(scope, this);
  }

  /**
   * Only one-dimensional primitive arrays are listed, so a name such as int[][] goes to the
   * bundle's external resolution.
   */
  private static final Set<String> BULTINS = new HashSet<>();

  /**
   * primitives.
   *
   @formatter:off */
  static {
    BULTINS.add("int");
    BULTINS.add("void");
    BULTINS.add("char");
    BULTINS.add("long");
    BULTINS.add("double");
    BULTINS.add("short");
    BULTINS.add("boolean");
    BULTINS.add("float");
    BULTINS.add("byte");
    BULTINS.add("int[]");
    BULTINS.add("char[]");
    BULTINS.add("long[]");
    BULTINS.add("double[]");
    BULTINS.add("short[]");
    BULTINS.add("boolean[]");
    BULTINS.add("float[]");
    BULTINS.add("byte[]");
  }
//@formatter:on

  public String lookupExternal(@Nullable String scope) {
    if (BULTINS.contains(scope)) {
      return scope;
    }
    return this.owner
        .resolveExternal(scope, this);
  }

  String lookupQualifiedName(String type) {
    return lookupQualifiedName(type, false);
  }

  /**
   * Resolution order is as follows. First a type known to the bundle. Then, for a name ending in
   * [], the element type with [] appended. Then, for a generic name, the resolved base, optionally
   * with resolved arguments. Otherwise lookupExternal is applied to the whole string.
   */
  String lookupQualifiedName(String type, boolean allowInnerTemplates) {
    final TypeDeclaration typeDeclaration = lookupType(type);
    if (typeDeclaration != null) {
      return typeDeclaration.getQualifiedName();
    }

    if (type.endsWith("[]")) {
      // Element types are resolved without template arguments; if the element is unknown, the code
      // falls through and the whole string, brackets included, can still reach lookupExternal.
      String qualifiedName = lookupQualifiedName(type.substring(0, type.length() - 2));
      if (qualifiedName != null) {
        return qualifiedName + "[]";
      }
    }

    int lIdx = type.indexOf('<');
    String qualifiedName = "";

    // Without '<', qualifiedName stays empty, so the name goes straight to lookupExternal.
    if (lIdx != -1) {
      qualifiedName = lookupQualifiedName(type.substring(0, lIdx));
    }

    if (StringUtils.isNotEmpty(qualifiedName)) {
      int rIdx = type.lastIndexOf('>');
      // Arguments are kept only when requested and a '>' follows the '<'; e.g. if Foo and Bar
      // resolve to a.Foo and a.Bar, Foo<Bar> gives a.Foo<a.Bar> with allowInnerTemplates and a.Foo
      // without it.
      if (allowInnerTemplates && rIdx > lIdx) {
        String bounds = type.substring(lIdx + 1, rIdx).trim();
        if (bounds.equals("?")) {
          return qualifiedName + "<?>";
        } else if (bounds.contains(",")) {
          List<String> split = TypeNameUtil.splitGenericsStr(bounds);
          StringBuilder result = new StringBuilder();
          result.append("<");
          int num = 0;
          for (String bound : split) {
            String res = lookupQualifiedName(bound.trim(), allowInnerTemplates);
            // If any argument fails to resolve, the whole argument list is dropped and only the
            // base name is returned.
            if (res == null) {
              return qualifiedName;
            }
            result.append(res);
            // A comma goes between arguments only, so a.A and a.B give <a.A,a.B> with no spaces.
            if (num != split.size() - 1) {
              result.append(",");
            }
            num++;
          }
          result.append(">");
          return qualifiedName + result;
        } else {
          String res = lookupQualifiedName(bounds, allowInnerTemplates);
          if (res == null) {
            return qualifiedName;
          } else {
            return qualifiedName + "<" + res + ">";
          }
        }
      } else {
        return qualifiedName;
      }
    } else {
      return lookupExternal(type);
    }
  }
}
