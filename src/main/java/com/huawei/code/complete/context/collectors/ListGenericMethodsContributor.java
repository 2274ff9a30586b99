/*
 * Offers completion options that turn a collection variable in scope into a value of its element
 * type. contribute works only at the top level outside argument positions, and when a base with a
 * known type is present it continues only if that type is a Collection subtype. For each scoped
 * reference with a Collection type and template arguments, the first bound is compared with the
 * expected result type. An array of the bound yields a toArray call (not inside a for-each), and
 * the bound itself on a List yields a get call. getRef picks the receiver for either call.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.RefAccess;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Tries to find a call in a suitable variable for a required method in an invocation like list.method().
 */
public class ListGenericMethodsContributor implements IAccessContributor {
  @Override
  public void contribute(@Nonnull final AccessOptionsCollector collector) {
    Objects.requireNonNull(collector);
    // Nested levels and parameter positions are left to other contributors, so the method returns
    // before scanning the scope.
    if (collector.level() != 0 || collector.inParameters()) {
      return;
    }
    if (collector.getContext().getBaseName() != null) {
      String baseType = collector.getContext().getBaseType();
      if (baseType != null) {
        baseType = BasicScope.cleanup(baseType).type;
        if (!collector.isSubtype(baseType, "java.util.Collection")) {
          return;
        }
      }
    }

    for (final Map.Entry<String, String> entry : collector.scope().getAllReferences().entrySet()) {
      final String name = entry.getKey();
      final String type = entry.getValue();
      if (type == null) {
        continue;
      }

      // The element type comes from the first bound, so references whose template arguments cannot
      // be found give no option.
      final TemplateArgs templateArgs = collector.scope().templateArgs(name, type);
      if (templateArgs == null) {
        continue;
      }

      if (collector.isSubtype(type, "java.util.Collection") &&
          collector.resolve(type) instanceof ClassDeclaration) {
        final ClassDeclaration collection = (ClassDeclaration) collector.resolve("java.util.Collection");
        final ClassDeclaration list = (ClassDeclaration) collector.resolve("java.util.List");
        final String bound = templateArgs.firstBound();
        if (bound == null) {
          continue;
        }
        // list -> array
        if ((bound + "[]").equals(collector.getContext().getResultType()) && getRef(collector, name, type) != null) {
          if (!collector.getContext().isInForEach()) {
            final IAccessOption option = AccessOptions.newCall(
                getRef(collector, name, type),
                collection.getByName("toArray")
            );
            collector.add(option);
          }
        }
        // list -> object
        if (bound.equals(collector.getContext().getResultType()) &&
            collector.isSubtype(type, "java.util.List") && getRef(collector, name, type) != null) {
          final IAccessOption option = AccessOptions.newCall(
              getRef(collector, name, type),
              list.getByName("get")
          );
          collector.add(option);
        }
      }
    }
  }

  /**
   * Returns a BaseRef built from the base type's template arguments when the reference is the
   * current base, null when some other base name is set, and an ordinary reference otherwise.
   */
  private RefAccess getRef(final AccessOptionsCollector collector, final String name, final String type) {
    final String baseName = collector.getContext().getBaseName();
    if (name.equals(baseName)) {
      return new BaseRef(
          type, collector.getContext().scope().templateArgs(name, collector.getContext().getBaseType()),
          baseName
      );
    } else if (baseName != null) {
      return null;
    }
    return AccessOptions.ref(name, type, collector.getContext());
  }
}
