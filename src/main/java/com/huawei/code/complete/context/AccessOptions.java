package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.MultiOption;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.words.BasicWordExtractor;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic constructor of access options.
 */
public class AccessOptions {

  /**
   * Create new constructor from declaration.
   *
   * @param constructorDeclaration declaration of constructor.
   * @param completesStatement     if '(' was added.
   * @return expression.
   */
  public static NewAccess newConstructor(@Nullable MethodDeclaration constructorDeclaration, boolean completesStatement) {
    return new NewAccess(constructorDeclaration, completesStatement);
  }

  /**
   * Creates new static access.
   *
   * @param clsDeclaration declaration of called method.
   * @return created instance
   */
  public static StaticCallAccess newStatic(@Nullable MethodDeclaration clsDeclaration) {
    return new StaticCallAccess(clsDeclaration, Collections.emptyList());
  }

  /**
   * Create call access.
   *
   * @param base       base for call.
   * @param methodDecl canon method with given name and signature.
   * @return created access instance without arguments.
   */
  public static CallAccess newCall(@Nullable IAccessOption base, @Nullable MethodDeclaration methodDecl) {
    return new CallAccess(base, methodDecl, Collections.emptyList());
  }

  /**
   * Creates ref to basic instance.
   *
   * @param name reference name.
   * @param type reference type.
   * @param ctx  base context.
   * @return created instance.
   */
  public static RefAccess ref(@Nonnull String name, @Nonnull String type, @Nonnull ExecutableInvocationContext ctx) {
    Objects.requireNonNull(name);
    Objects.requireNonNull(type);
    Objects.requireNonNull(ctx);
    String resultName = ctx.getResultName();
    // Array types start at 5.0 and others at 2.0. A name match above 0.1 raises the base by (1 +
    // match). For example, an array with match 0.4 gives 5.0 * 1.4 = 7.0, while a match of 0.05
    // leaves it at 2.0.
    double scale = 2.0;
    if (type.indexOf('[') != -1) {
      scale = 5.0;
    }
    double match = BasicWordExtractor.match(resultName, name, ctx.getResultType());
    if (match > 0.1) {
      scale *= 1.0 + match;
    }
    return new RefAccess(name, type, scale);
  }

  /**
   * Joins options into one: a multi option for several, the single one for one, null for none.
   *
   * @param inner options to join.
   * @return joined option or null.
   */
  public static IAccessOption fromCollection(@Nullable Collection<IAccessOption> inner) {
    // Null and empty both yield null. A single element is returned unwrapped, so MultiOption only
    // ever holds two or more options.
    if (inner != null && !inner.isEmpty()) {
      IAccessOption joined;
      if (inner.size() > 1) {
        joined = new MultiOption(inner);
      } else {
        Iterator<IAccessOption> it = inner.iterator();
        joined = it.next();
      }
      return joined;
    } else {
      return null;
    }
  }
}
