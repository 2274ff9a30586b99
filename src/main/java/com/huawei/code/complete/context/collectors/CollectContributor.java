/*
 * For each local variable of type java.util.stream.Stream found in the collector's scope, offers a
 * call of the given collect method with the given arguments, each with an extra cost of -1.
 */
package com.huawei.code.complete.context.collectors;

import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.AccessOptions;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.RefAccess;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collect context aware contributor. For every local reference of type Stream, creates a call of the
 * specified collect method with the specified arguments on it.
 */
public class CollectContributor implements IAccessContributor {
  protected List<IAccessOption> arguments;
  protected MethodDeclaration collect;

  /**
   * Both values may be null; they are passed unchanged into every CallAccess created.
   */
  public CollectContributor(@Nullable List<IAccessOption> arguments, @Nullable MethodDeclaration collect) {
    this.arguments = arguments;
    this.collect = collect;
  }

  @Override
  public void contribute(@Nonnull AccessOptionsCollector collector) {
    Objects.requireNonNull(collector);
    String typeName = Stream.class.getName();
    IScope scope = collector.scope();
    ExecutableInvocationContext ctx = collector.getContext();
    // Only LOCAL references are searched, and the collector serves as the class resolver for the
    // lookup.
    List<String> strings = scope.lookup(Collections.singleton(typeName), collector, IScope.ReferenceKind.LOCAL);
    for (String s : strings) {
      RefAccess base = AccessOptions.ref(s, typeName, ctx);
      if (isOk(base)) {
        CallAccess call = new CallAccess(base, collect, arguments);
        call.setExtraCost(-1);
        collector.add(call);
      }
    }
  }

  private boolean isOk(RefAccess base) {
    return true;
  }
}
