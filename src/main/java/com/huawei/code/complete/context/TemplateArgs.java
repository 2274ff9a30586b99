/*
 * Holds the text of a generic type's arguments, such as "K,V", and uses it to fill in concrete
 * types where a method declaration only knows raw or Object types. patch rewrites parameter types,
 * patchMethodReturn rewrites the return type, and potentiallyMatch tests whether a wanted type
 * could come from these arguments. All three read the same immutable args string, split either
 * naively on commas or by bound(), which respects nested angle brackets. Equality and hashing use
 * only that string, so two instances built from the same text are interchangeable as map keys.
 */
package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.parameters.ParameterizedType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TemplateArgs {
  private final String args;

  public TemplateArgs(@Nonnull String args) {
    // Spaces are removed here so that "K, V" and "K,V" compare equal; the array constructor joins
    // its bounds without this step.
    this.args = Objects.requireNonNull(args).replace(" ", "");
  }

  public TemplateArgs(@Nonnull String[] bounds) {
    this.args = String.join(",", Objects.requireNonNull(bounds));
  }

  public String originalStr() {
    return args;
  }

  boolean match(TemplateArgs args) {
    return equals(args);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TemplateArgs that = (TemplateArgs) o;
    return Objects.equals(args, that.args);
  }

  @Override
  public int hashCode() {
    return args != null ? args.hashCode() : 0;
  }

  /**
   * Maps a method name to the index of the template argument its single Object parameter stands
   * for; containsValue uses index 1, the value type of "K,V".
   */
  private static final Map<String, Integer> KNOWN_NAMES = new HashMap<>();
  private static final Set<String> KNOWN_COLLECTION_METHODS;
  private static final Set<String> KNOWN_MAP;

  static {
    KNOWN_NAMES.put("containsValue", 1);
    KNOWN_COLLECTION_METHODS = new HashSet<>();
    KNOWN_MAP = new HashSet<>();
    KNOWN_COLLECTION_METHODS.add("addAll");
    KNOWN_COLLECTION_METHODS.add("removeAll");
    KNOWN_COLLECTION_METHODS.add("retainAll");
    KNOWN_MAP.add("putAll");
  }

  public ParameterizedType[] patch(@Nonnull MethodDeclaration declaration, @Nonnull String[] strings) {
    Objects.requireNonNull(strings);
    Objects.requireNonNull(declaration);

    // Types the declaration itself resolves against these arguments win; the rules below are only
    // a fallback when it returns none.
    ParameterizedType[] genericArgumentTypes = declaration.getGenericArgumentTypes(this);
    if (genericArgumentTypes.length > 0) return genericArgumentTypes;

    String[] split = args.split(",");

    ParameterizedType[] result = new ParameterizedType[strings.length];

    // For containsValue(Object) on args "K,V", the parameter becomes V; with fewer arguments than
    // the index needs, the raw parameter strings are returned instead.
    if (KNOWN_NAMES.containsKey(declaration.getName()) && result.length == 1) {
      if (strings[0].equals("java.lang.Object")) {
        Integer integer = KNOWN_NAMES.get(declaration.getName());
        if (integer >= split.length) {
          return ParameterizedType.from(strings);
        }
        result[0] = new ParameterizedType(split[integer]);
      }
      return result;
    }

    int i = 0, j = 0;
    for (String s : strings) {
      result[i] = new ParameterizedType(s);
      switch (s) {
        case "java.util.Collection":
          if (KNOWN_COLLECTION_METHODS.contains(declaration.getName())) {
            String[] bound = bound();
            if (bound.length == 1) {
              result[i] = new ParameterizedType(s, bound);
            }
          }
          break;
        case "java.util.Map":
          if (KNOWN_MAP.contains(declaration.getName())) {
            String[] bound = bound();
            if (bound.length == 2) {
              result[i] = new ParameterizedType(s, bound);
            }
          }
          break;
        // Each Object parameter consumes the next template argument in order, so args "K,V" with
        // two Object parameters give [K, V]; extra Object parameters keep their raw type.
        case "java.lang.Object":
          if (j < split.length)
            result[i] = new ParameterizedType(split[j++].trim());
          break;
        default:
          break;
      }
      i++;
    }
    return result;
  }

  public boolean potentiallyMatch(@Nullable String resultType, @Nullable IClassResolver resolver) {
    if (resultType != null) {
      // A plain substring test comes first: args "java.util.List<java.lang.String>" matches
      // "java.lang.String".
      boolean contains = args.contains(resultType);
      if (contains) return true;
      String[] bound = bound();
      if (bound != null && bound.length == 1) {
        for (String b : bound) {
          if (resolver != null && resolver.isSubtype(b, resultType)) return true;
          // A one-letter upper-case bound such as "T" is a type variable, which can stand for
          // java.lang.Object.
          if (b.length() == 1 && Character.isUpperCase(b.charAt(0))) {
            if (resultType.equals("java.lang.Object")) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public String patchMethodReturn(@Nonnull MethodDeclaration m) {
    Objects.requireNonNull(m);
    // For get, one argument (as in a list) or two (as in a map, key then value) gives the element
    // type directly.
    if (m.getName().equals("get")) {
      String[] split = args.split(",");
      if (split.length == 1) {
        return split[0].trim();
      } else if (split.length == 2) {
        return split[1].trim();
      }
    }
    return Optional.ofNullable(m.getGenericReturnType(this)).map(ParameterizedType::type).orElse("");
  }

  public String[] bound() {
    int length = args.length();
    int level = 0, lastPos = 0;
    ArrayList<String> types = new ArrayList<>();
    // Commas split types only at bracket depth zero, so "java.util.Map<K,V>,T" gives
    // ["java.util.Map<K,V>", "T"]; empty args give an empty array.
    for (int i = 0; i < length; i++) {
      char c = args.charAt(i);
      if (c == '<') level++;
      if (c == '>') level--;
      if (c == ',' && level == 0) {
        types.add(args.substring(lastPos, i).trim());
        lastPos = i + 1;
      }
    }
    String substring = args.substring(lastPos).trim();
    if (!substring.isEmpty()) types.add(substring);
    return types.toArray(new String[0]);
  }

  public String firstBound() {
    String[] bound = bound();
    if (bound.length == 1) {
      String s = bound[0];
      // Only a qualified single bound is returned; since spaces were removed,
      // "?extendsjava.lang.Number" yields "java.lang.Number", and anything else yields null.
      if (s.indexOf('.') != -1) {
        int anExtends = s.indexOf("extends");
        if (anExtends != -1) {
          s = s.substring(anExtends + "extends".length()).trim();
        }
        return s;
      }
    }
    return null;
  }
}
